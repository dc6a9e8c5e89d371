/*
 * Builds the recommendation tab: a header image with a daily quote, a two-page pager of children's
 * book categories, adult category links, and a "guess" section of five books and up to eight
 * readers. onActivityCreated sizes the layouts from the screen width. When the network state is
 * positive, it also asks the host UiMainPage for guess books, guess readers and the daily digest.
 * It then fills the section from backed-up JSON. The host later delivers results through
 * onTaskComplete and bitmaps through onLoadImageComplete, and each bitmap is matched to its view
 * by a tag holding the image URL. One shared click listener routes most taps to a book list, book
 * detail or other screen.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.model.Dailyword;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainTabTuiJianFragment extends Fragment {
	/**
	 * Pages handed to the pager adapter in order: page 0 is child_view1 and page 1 is child_view2.
	 */
	private List<View> listviews;
	private View mainView;
	private ViewPager vpager;
	private BaseFragmentUi mainActivity = null;
	private View child_view1,child_view2;
	
	private ImageView tab1HeadImg = null;
	private TextView tab1HeadTv = null;
	
	private ImageView img_child_scroll = null;
	
	private LinearLayout guess_book_parent_line_lay;
	private ImageView img_guess_book_1;
	/**
	 * Filled from backup or from task 1091; the guess-cover click cases read entries 0 to 4 of it.
	 */
	private ArrayList<Book> mGuessBookList = null;
	private ArrayList<ReaderInfo> mGuessReaderList = null;
	/**
	 * Set true when a guess list arrives and reset by onNetError; onNetChange refetches only while
	 * it is false.
	 */
	private boolean mLoadBookSuccess = false;
	
	/**
	 * One instance shared by every view wired in this fragment except the reader rows.
	 */
	private tab1ClickListerner listener = null;

	/**
	 * Seven header images indexed by day of week minus one; see setHeadLayout.
	 */
	private int[] head_img_id = { R.drawable.img_head_20, R.drawable.img_head_19, R.drawable.img_head_8,
	    R.drawable.img_head_17, R.drawable.img_head_11, R.drawable.img_head_13, R.drawable.img_head_2 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		listviews = new ArrayList<View>();
		mainView = inflater.inflate(R.layout.main_tab1, null);
		vpager = (ViewPager) mainView.findViewById(R.id.vpage_child);
		// With two pages and a limit of 1, both child pages stay instantiated, so their views keep
		// their listeners.
		vpager.setOffscreenPageLimit(1);

		child_view1 = inflater.inflate(R.layout.main_tab1_child_page_1, null);
		child_view2 = inflater.inflate(R.layout.main_tab1_child_page_2, null);

		listviews.add(child_view1);
		listviews.add(child_view2);

		img_child_scroll = (ImageView) mainView.findViewById(R.id.img_child_scroll);
		vpager.setAdapter(new MainViewPagerAdapter(listviews));
		vpager.setCurrentItem(0);
		
		vpager.setCurrentItem(0);
		vpager.setOnPageChangeListener(new ChildOnPageChangeListener());
		initViewPage1Head(mainView);		
		// setupAdultListenerClick creates listener, so it must run before setupChildListenerClick;
		// otherwise the child views would get a null listener.
		setupAdultListenerClick(mainView);
		setupChildListenerClick(child_view1, child_view2);
		return	mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Must be assigned before the layout methods, which read window metrics and convert dips
		// through it.
		mainActivity = (BaseFragmentUi)getActivity();
		// Also caches guess_book_parent_line_lay, which showGuessBooks needs, so this must run
		// before showGuessBackUpData.
		setUpGuessBookLayout(mainView);
		setHeadLayout(mainView);
		
		// Results of these requests come back later through onTaskComplete.
		if(PushApplication.getInstance().mNetWorkState > 0) {
			((UiMainPage)mainActivity).doGetGuessBooksReaders();
			((UiMainPage)mainActivity).doGetDailyDigest();
		}
		// Backed-up lists fill the section right away, so the last saved data shows even with no
		// network.
		showGuessBackUpData();
		
		super.onActivityCreated(savedInstanceState);
	}

	private void showGuessBackUpData() {
		BaseMessage message = new BaseMessage();		
		String backGuessBookInfo = PushApplication.getInstance().getBackUpInfoDB().getBackUpData("guess_book");
		try {
			message.setResult(backGuessBookInfo);
			// The null check keeps backup data from replacing a list that onTaskComplete has
			// already stored.
			if(mGuessBookList == null) {
				mGuessBookList = (ArrayList<Book>) message.getResultList("Book");
				if(mGuessBookList != null) {
					showGuessBooks(mGuessBookList, mainView);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			// A failure while parsing the book backup returns early, so the reader backup is
			// skipped as well.
			return;
		}
		
		
		String backReaderInfo = PushApplication.getInstance().getBackUpInfoDB().getBackUpData("guess_reader");
		try {
			message.setResult(backReaderInfo);
			
			if(mGuessReaderList == null) {
				mGuessReaderList = (ArrayList<ReaderInfo>) message.getResultList("ReaderInfo");
				if(mGuessReaderList != null) {
					setScrollViewData(R.id.main_tab1_guess_reader_scroll_line, mGuessReaderList, mainView);
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void setHeadLayout(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// The height keeps a 10:23 ratio to the width using integer division; for example, a
		// 1080-pixel-wide screen gives 1080*10/23 = 469 pixels.
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(screenWidth, screenWidth * 10 / 23);
		tab1HeadImg.setLayoutParams(layoutParam);

		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so weekDay - 1 indexes 0 to 6 of
		// head_img_id; Sunday picks the first entry.
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);
		tab1HeadImg.setImageResource(head_img_id[weekDay - 1]);

	}

	private void setUpGuessBookLayout(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// For example, a width of 1080 gives a 1080x771 container and a 324x462 first cover, since
		// 1080*5/7 = 771, 1080*3/10 = 324 and 1080*3/7 = 462.
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(screenWidth, screenWidth * 5 / 7);
		guess_book_parent_line_lay = (LinearLayout) view.findViewById(R.id.guess_book_parent_line_lay);
		guess_book_parent_line_lay.setLayoutParams(layoutParam);

		img_guess_book_1 = (ImageView) view.findViewById(R.id.img_guess_book_1);
		LinearLayout.LayoutParams layoutParam_img = new LinearLayout.LayoutParams(screenWidth * 3 / 10, screenWidth * 3 / 7);
		layoutParam_img.setMargins(DensityUtil.dip2px(mainActivity, 19.0F), DensityUtil.dip2px(mainActivity, 10.0F), DensityUtil.dip2px(mainActivity, 15.0F), 0);
		img_guess_book_1.setLayoutParams(layoutParam_img);

		// The section stays hidden behind the loading view until showGuessBooks swaps the two.
		guess_book_parent_line_lay.setVisibility(View.GONE);
		view.findViewById(R.id.guess_book_load).setVisibility(View.VISIBLE);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public class tab1ClickListerner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// After the switch, a non-null bookListTitle is what opens UiBookList; cases that open
			// other screens leave it null. queryCode defaults to A11, which only the guess-book
			// "more" case keeps, together with item 0.
			String bookListTitle = null;
			int launchMode = 0;
			int defaultItem = 0;
			String queryCode = "A11";
			switch (v.getId()) {
				case R.id.search:
					((BaseFragmentUi) getActivity()).overlay(UiBookSearchList.class);
					break;
				case R.id.sao:
					((BaseFragmentUi) getActivity()).overlay(CaptureActivity.class);
					break;

				// Each category case sets a title, a list mode, the item to preselect and the
				// query code passed to UiBookList.
				case R.id.img_adult_jindian_books_more:
					bookListTitle = "经典必读";
					launchMode = UiBookList.LAUNCH_MODE_ADULT_LIST;
					defaultItem = 1;
					queryCode = "A21";
					break;

				case R.id.img_adult_hot_books_more:
					bookListTitle = "热门好书";
					launchMode = UiBookList.LAUNCH_MODE_ADULT_LIST;
					defaultItem = 2;
					queryCode = "成人热门好书";
					break;
				case R.id.img_adult_new_books_more:
					bookListTitle = "热门新书";
					launchMode = UiBookList.LAUNCH_MODE_ADULT_LIST;
					defaultItem = 3;
					queryCode = "成人热门新书";
					break;
				case R.id.img_adult_other_more:
					bookListTitle = "好书更多";
					launchMode = UiBookList.LAUNCH_MODE_ADULT_LIST;
					defaultItem = 0;
					queryCode = "A20";
					break;

				case R.id.img_child_0_2_books:
					bookListTitle = "童书0-2岁";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 1;
					queryCode = "A01";
					break;
				case R.id.img_child_3_6_books:
					bookListTitle = "童书3-6岁";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 2;
					queryCode = "A02";

					break;
				case R.id.img_child_7_10_books:
					bookListTitle = "童书7-10岁";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 3;
					queryCode = "A03";
					break;

				case R.id.img_child_11_14_books:
					bookListTitle = "童书11-14岁";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 4;
					queryCode = "A04";
					break;
				case R.id.img_child_top_100_books:
					bookListTitle = "少儿热门";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 5;
					queryCode = "少儿热门好书";
					break;

				case R.id.img_child_new_books:
					bookListTitle = "少儿新书";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 6;
					queryCode = "少儿热门新书";
					break;
				case R.id.img_child_book_total:
					bookListTitle = "童书更多";
					launchMode = UiBookList.LAUNCH_MODE_CHILD_LIST;
					defaultItem = 0;
					queryCode = "A00";
					break;

				case R.id.tv_guess_book_more: {
					launchMode = UiBookList.LAUNCH_MODE_GUESS_BOOK;
					bookListTitle = "猜你喜欢的书";
					break;
				}
				// Guess cover N opens the detail of list entry N-1. These images get the listener
				// only in setUpBookData, so a list has already been shown when they are tapped.
				case R.id.img_guess_book_1: {
					startBookDetailInfo(mGuessBookList.get(0).getBookid(), mGuessBookList.get(0).getBook_name());
					break;
				}
				case R.id.img_guess_book_2: {
					startBookDetailInfo(mGuessBookList.get(1).getBookid(), mGuessBookList.get(1).getBook_name());
					break;
				}
				case R.id.img_guess_book_3: {
					startBookDetailInfo(mGuessBookList.get(2).getBookid(), mGuessBookList.get(2).getBook_name());
					break;
				}
				case R.id.img_guess_book_4: {
					startBookDetailInfo(mGuessBookList.get(3).getBookid(), mGuessBookList.get(3).getBook_name());
					break;
				}
				case R.id.img_guess_book_5: {
					startBookDetailInfo(mGuessBookList.get(4).getBookid(), mGuessBookList.get(4).getBook_name());
					break;
				}
				case R.id.tv_guess_reader_more: {
					Bundle bundle = new Bundle();
					bundle.putString("bookname", "猜你喜欢的人");
					mainActivity.overlay(UiReaderList.class, bundle, "reader list by guess");
					break;
				}

				case R.id.img_main_tab1_head:
					((BaseFragmentUi) getActivity()).overlay(UiGoodDigest.class);
					break;
				default:
					break;
			}

			if (bookListTitle != null) {
				Intent intent = new Intent(getActivity(), UiBookList.class);
				Bundle bundle = new Bundle();
				bundle.putString("actionTitle", bookListTitle);
				bundle.putString("query code", queryCode);
				bundle.putInt("search mode", launchMode);
				bundle.putInt("default selected item", defaultItem);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	private void startBookDetailInfo(String bookid, String bookName) {
		// The detail screen is opened with search type 5 and the book id as its keyword.
		Bundle Params = new Bundle();
		Params.putString("searchType", "5");
		Params.putString("keyword", bookid);
		Params.putString("bookname", bookName);
		mainActivity.overlay(UiBookInfoComment.class, Params);
	}

	public void showGuessBooks(ArrayList<Book> bookList, View view) {
		// Needs at least five books. Only the first book gets author and publisher; the other
		// calls pass 0 to skip those fields.
		setUpBookData(view, bookList.get(0), R.id.img_guess_book_1, R.id.tv_guess_book_1_name, R.id.tv_guess_book_1_author, R.id.tv_guess_book_1_publisher);
		setUpBookData(view, bookList.get(1), R.id.img_guess_book_2, R.id.tv_guess_book2_name, 0, 0);
		setUpBookData(view, bookList.get(2), R.id.img_guess_book_3, R.id.tv_guess_book3_name, 0, 0);
		setUpBookData(view, bookList.get(3), R.id.img_guess_book_4, R.id.tv_guess_book4_name, 0, 0);
		setUpBookData(view, bookList.get(4), R.id.img_guess_book_5, R.id.tv_guess_book5_name, 0, 0);

		guess_book_parent_line_lay.setVisibility(View.VISIBLE);
		view.findViewById(R.id.guess_book_load).setVisibility(View.GONE);
	}

	public void setUpBookData(View view, Book book, int imgID, int bookNameId, int bookAuthorId, int bookPublishID) {
		ImageView tempImgView = (ImageView) view.findViewById(imgID);
		tempImgView.setOnClickListener(listener);
		String bookUrl = "http://www.books.example:6002/images/small/book_cover/" + book.getCover_image();
		// The URL tag lets onLoadImageComplete find this view with findViewWithTag when the bitmap
		// arrives.
		tempImgView.setTag(bookUrl);
		mainActivity.loadImage(bookUrl, 0, "bookcover");

		TextView textBookName = (TextView) view.findViewById(bookNameId);
		textBookName.setText(book.getBook_name());

		// An id of 0 skips this field.
		if (bookAuthorId > 0) {
			TextView textAuthor = (TextView) view.findViewById(bookAuthorId);
			// The literal text "null" marks a missing author, and a fallback label is shown
			// instead.
			if (!book.getAuthor().equals("null")) {
				textAuthor.setText(book.getAuthor());
			} else {
				textAuthor.setText("作者未知");
			}
		}

		if (bookPublishID > 0) {
			TextView textBookPublish = (TextView) view.findViewById(bookPublishID);
			textBookPublish.setText(book.getPublisher());
		}
	}

	public void onTaskComplete(int taskId, BaseMessage message) {

		switch (taskId) {
		// Task 1055 is the daily digest. Only reply code 10000, after trimming, updates the header
		// text, which is indented with leading spaces.
		case 1055:{
			if (message.getCode().trim().equals("10000")) {
				try {
					Dailyword dailyshow = (Dailyword) message.getResult("Dailyword");
					tab1HeadTv.setText("        " + dailyshow.getContent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		// Task 1091 is guess books. A parsed list replaces the current one and is shown, and its
		// raw result is saved under guess_book for showGuessBackUpData on the next start.
		case 1091:{
			try {
				ArrayList<Book> tempGuessBookList = (ArrayList<Book>) message.getResultList("Book");
				if(tempGuessBookList != null) {
							mGuessBookList = tempGuessBookList;
							mLoadBookSuccess = true;
							showGuessBooks(mGuessBookList, mainView);
							//backUP
							PushApplication.getInstance().getBackUpInfoDB().saveData("guess_book", message.getResult());
				}				
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}			
			break;
		}
		// Task 1092 follows the same flow for readers, saving under guess_reader; it also sets
		// mLoadBookSuccess.
		case 1092:{
			try {
				ArrayList<ReaderInfo> tempGuessReaderList = (ArrayList<ReaderInfo>) message.getResultList("ReaderInfo");
				if(tempGuessReaderList != null) {
							mGuessReaderList = tempGuessReaderList;
							mLoadBookSuccess = true;
							setScrollViewData(R.id.main_tab1_guess_reader_scroll_line, mGuessReaderList, mainView);
							//backup
							PushApplication.getInstance().getBackUpInfoDB().saveData("guess_reader", message.getResult());
				}				
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}			
			break;
		}
		default:
			break;
		}
	}


	public void onLoadImageComplete(Message msg) {
		String type = msg.getData().getString("type");
		// Both types carry the requested URL in "data", matching the tag set when the load was
		// requested.
		if (type.equals("bookcover") || type.equals("guessFaces")) {
			String imgUrl = msg.getData().getString("data");
			Bitmap bookcover = (Bitmap) msg.obj;
			// A missing face falls back to the placeholder, while a missing book cover is set as
			// null.
			if(bookcover == null && type.equals("guessFaces")) {
				bookcover =  BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.photo_detail);
			}
			// A tag not found in mainView, for example after the rows were rebuilt, leaves the
			// bitmap unused.
			ImageView img = (ImageView) mainView.findViewWithTag(imgUrl);
			if (img != null) {
				img.setImageBitmap(bookcover);
			}
		}else if(type.equals("dailyDigest")) {
			if(msg.obj != null) {
				tab1HeadImg.setImageBitmap((Bitmap)msg.obj);
			}
		}
		
	}

	public class ChildOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		/**
		 * Switches the indicator image for the two child pages; any other index leaves it
		 * unchanged.
		 */
		@Override
		public void onPageSelected(int tabIndex) {
			if (tabIndex == 0) {
				img_child_scroll.setImageResource(R.drawable.page_1);
			} else if(tabIndex == 1){
				img_child_scroll.setImageResource(R.drawable.page_2);
			}
		}

	}


	private void setupAdultListenerClick(View view) {
		listener = new tab1ClickListerner();
		view.findViewById(R.id.search).setOnClickListener(listener);
		view.findViewById(R.id.sao).setOnClickListener(listener);
		view.findViewById(R.id.img_main_tab1_head).setOnClickListener(listener);

		view.findViewById(R.id.img_adult_jindian_books_more).setOnClickListener(listener);
		view.findViewById(R.id.img_adult_hot_books_more).setOnClickListener(listener);
		view.findViewById(R.id.img_adult_new_books_more).setOnClickListener(listener);
		view.findViewById(R.id.img_adult_other_more).setOnClickListener(listener);

		view.findViewById(R.id.tv_guess_book_more).setOnClickListener(listener);
		view.findViewById(R.id.tv_guess_reader_more).setOnClickListener(listener);
	}

	public void initViewPage1Head(View view) {

		tab1HeadImg = (ImageView) view.findViewById(R.id.img_main_tab1_head);
		tab1HeadTv = (TextView) view.findViewById(R.id.text_main_tab1_head);
	}

	private void setupChildListenerClick(View view1, View view2) {
		view2.findViewById(R.id.img_child_book_total).setOnClickListener(listener);
		view1.findViewById(R.id.img_child_0_2_books).setOnClickListener(listener);
		view1.findViewById(R.id.img_child_3_6_books).setOnClickListener(listener);
		view1.findViewById(R.id.img_child_7_10_books).setOnClickListener(listener);
		view1.findViewById(R.id.img_child_11_14_books).setOnClickListener(listener);
		view2.findViewById(R.id.img_child_top_100_books).setOnClickListener(listener);
		view2.findViewById(R.id.img_child_new_books).setOnClickListener(listener);
	}

	/*
	 * NETWORK!!!
	 */
	public void onNetChange(int status) {
		// Refetches when the network comes back, but only while no guess list has loaded.
		if(status > 0 && mLoadBookSuccess == false ) {
			((UiMainPage)mainActivity).doGetGuessBooksReaders();
			((UiMainPage)mainActivity).doGetDailyDigest();
		}
	}

	public void onNetError(int taskId) {
		switch (taskId) {
		case 1055:
		case 1091:
		case 1092:
			// A failed digest, book or reader task clears the flag, so the next onNetChange with a
			// positive status retries all three requests.
			mLoadBookSuccess = false;
			break;
		}			
	}

	public class horScroolViewClickListerner implements View.OnClickListener {
		int dataIndex = 0;

		@Override
		public void onClick(View v) {
			Bundle params = new Bundle();
			// createScrollView gives reader rows ids 0 to n-1, so the clicked view's id is its
			// index into mGuessReaderList.
			dataIndex = v.getId();
			if(mGuessReaderList != null) {
				String readerID = mGuessReaderList.get(dataIndex).getReader_id();
				String nickName = mGuessReaderList.get(dataIndex).getNickname();
				params.putString("readerid", readerID);
				params.putString("type", "localData");
				params.putString("nick", nickName);
				mainActivity.overlay(UiReaderInfo.class, params);
			}		
		}
	}

	private void initScrollView(View view, int num) {
		createScrollView(R.id.main_tab1_guess_reader_scroll_line, R.drawable.photo_detail, view, num);
	}

	private void createScrollView(int linelay_id, int book_pic_id, View view, int num) {

		horScroolViewClickListerner readerListener =  new horScroolViewClickListerner();

		LayoutInflater mInflater = PushApplication.getInstance().getMainActivity().getLayoutInflater();
		LinearLayout lineLay;
		LinearLayout tempLineLay = (LinearLayout) view.findViewById(linelay_id);
		// Clearing first keeps rows from piling up when readers are shown twice, for example from
		// backup and then from the network.
		tempLineLay.removeAllViews();

		for (int i = 0; i < num; i++) {
			lineLay = (LinearLayout) mInflater.inflate(R.layout.temp_reader_show_with_pic, null);
			// The row id doubles as the list index read by horScroolViewClickListerner and
			// setScrollViewData.
			lineLay.setId(i);
			lineLay.setOnClickListener(readerListener);
			tempLineLay.addView(lineLay);
		}
	}
	
	private void setScrollViewData(int linelay_id, ArrayList<ReaderInfo> readerList, View view) {
		
		// At most eight readers are shown: 3 readers give 3 rows, and 12 give 8.
		int shownum = 8;	
		if(shownum >= readerList.size()){
			shownum = readerList.size();
		}
		// Rebuilds the rows before filling them, so row i always exists for each i below shownum.
		initScrollView(mainView, shownum);
		LinearLayout tempLineLay = (LinearLayout) view.findViewById(linelay_id);

		for (int i = 0; i < shownum; i++) {
			LinearLayout lineLay = (LinearLayout) tempLineLay.findViewById(i);
			// The row's first child carries the sex background. Readers whose sex matches the
			// compared text get the girl background, and all others get the boy one.
			LinearLayout sex = (LinearLayout) lineLay.getChildAt(0);
			
			if(readerList.get(i).getSex().equals("女"))
				sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.girl_cirl));
			else
				sex.setBackgroundDrawable(getResources().getDrawable(R.drawable.boy_cirl));

			CircleImageView tempImgView = (CircleImageView) lineLay.findViewById(R.id.face);
			// The text "null" means there is no face image, so the placeholder is set directly
			// instead of downloading.
			if(!readerList.get(i).getFace_image().equals("null")) {
				String faceUrl = "http://www.books.example:6002/images/small/reader_face/" + readerList.get(i).getFace_image();
				tempImgView.setTag(faceUrl);
				mainActivity.loadImage(faceUrl, linelay_id, "guessFaces");
			}else {
				tempImgView.setImageResource(R.drawable.photo_detail);
			}
			
			TextView textReader = (TextView)lineLay.findViewById(R.id.name);
			textReader.setText(readerList.get(i).getNickname());
		}
	}
	
}
