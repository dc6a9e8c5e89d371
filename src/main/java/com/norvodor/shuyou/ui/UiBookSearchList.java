/*
 * Searches books by a keyword and shows the results page by page. A search click resets the list
 * and requests page 1 as task 1005. Each pull past the end (onLoad) requests the next page, and
 * onTaskComplete appends each successful page to the shared item list. Row covers arrive through
 * BookListHandler as message 5 and are matched to their ImageView by URL tag, while the results of
 * tasks 1014 to 1016 only show a toast.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按书名或作者搜索图书
 */
public class UiBookSearchList extends BaseUi implements
		UpPullReFlashListView.IReflashListener {

	private BaseHandler mHandler;
	private ImageView img_head_ico;
	private TextView tv_head_title;
	private EditText search_keyword;
	private Button search_button;
	private LinearLayout line_lay_book_list;
	private LinearLayout line_lay_no_result;

	private UpPullReFlashListView bookInfoListView;
	private BookInfoListViewAdapter listItemAdapter;
	private ArrayList<HashMap<String, Object>> bookInfoItems;
	private ArrayList<Book> mBookList;

	private String keyword;
	/**
	 * Page last requested; doSearchTask resets it to 1, and onLoad raises it before each request.
	 */
	private int pageId = 1;
	/**
	 * Records whether any page of the current search succeeded, which tells an empty search apart
	 * from the end of the results.
	 */
	private boolean hasResultData = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_search_list);

		mHandler = new BookListHandler(this);
		setHandler(mHandler);

		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
		tv_head_title.setText("搜索图书");

		search_keyword = (EditText) findViewById(R.id.search_book_keyword);
		search_button = (Button) findViewById(R.id.search_book_button);
		search_button.setOnClickListener(clickListener);
		line_lay_book_list = (LinearLayout) findViewById(R.id.linelayout_booklist);
		line_lay_no_result = (LinearLayout) findViewById(R.id.linelayout_no_result);

		setUpBookInfoList();
	}

	private void setUpBookInfoList() {
		bookInfoListView = (UpPullReFlashListView) findViewById(R.id.book_search_listview);
		bookInfoItems = new ArrayList<HashMap<String, Object>>();
		bookInfoListView.setInterface(this);
		// The adapter shares bookInfoItems, so adding to the list and notifying is all a new page
		// needs; the maps also carry book_id and book_type for the click handler.
		listItemAdapter = new BookInfoListViewAdapter(this, mHandler,
				this.taskPool, bookInfoItems, R.layout.book_info_list_item,
				new String[] { "cover_image", "name", "author",
						"recommend_index" }, new int[] { R.id.img_book_list_cover,
						R.id.text_list_book_name, R.id.text_list_book_author,
						R.id.rating_book });
		bookInfoListView.setAdapter(listItemAdapter);
		listItemAdapter.setListView(bookInfoListView);
		bookInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past the item count are ignored, so only data rows open a book.
				if (position < bookInfoItems.size()) {
					Bundle Params = new Bundle();
					String bookName = (String) bookInfoItems.get(position).get("name");
					String bookID = (String) bookInfoItems.get(position).get("book_id");
					// The detail screen is opened by book id with search type "5".
					Params.putString("searchType", "5");
					Params.putString("keyword", bookID);
					Params.putString("bookname", bookName);
					overlay(UiBookInfoComment.class, Params);
				}
			}
		});
	}

	/**
	 * 按关键字从第一页搜索
	 */
	private void doSearchTask() {
		keyword = search_keyword.getText().toString().trim();
		// Empty input, after trimming, stops before the old results are cleared.
		if (keyword.length() == 0) {
			toast("请输入书名或作者");
			return;
		}
		bookInfoItems.clear();
		listItemAdapter.notifyDataSetChanged();
		// Scrolls to the top so the new first page starts in view.
		bookInfoListView.setSelection(0);
		hasResultData = false;
		pageId = 1;
		showLoadBar("努力加载中...");
		doSearchPageTask();
	}

	private void doSearchPageTask() {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("searchType", "1");
		urlParams.put("keyword", keyword);
		urlParams.put("pageId", Integer.toString(pageId));
		doTaskAsync(1005, "http://api.bookshelf.example:6001/book/bookSearch", urlParams);
	}

	@Override
	public void onLoad() {
		// keyword stays null until the first search, so a pull before it requests nothing.
		if (keyword != null) {
			pageId++;
			doSearchPageTask();
		}
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1005:
			try {
				// Ends the list's loading state whatever the result.
				bookInfoListView.loadingComplete();
				hideLoadBar(null);
				if (message.getCode().equals("10000")) {
					hasResultData = true;
					mBookList = (ArrayList<Book>) message.getResultList("Book");
					ArrayList<HashMap<String, Object>> newItems = (ArrayList) AppUtil
							.dataToList(mBookList, new String[] {
									"cover_image", "name", "author",
									"recommend_index", "book_id",
									"book_type" });
					// Each page is appended and never replaces earlier pages.
					bookInfoItems.addAll(newItems);
					listItemAdapter.notifyDataSetChanged();
					line_lay_book_list.setVisibility(View.VISIBLE);
					line_lay_no_result.setVisibility(View.GONE);
				} else {
					// A failure after a good page is read as the end of the results: if page 1
					// succeeds and page 2 fails, allDataLoadingComplete is called; a failure on
					// page 1 shows the no-result panel.
					if (hasResultData) {
						bookInfoListView.allDataLoadingComplete();
					} else {
						line_lay_no_result.setVisibility(View.VISIBLE);
						line_lay_book_list.setVisibility(View.GONE);
					}
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
			break;
		// 行内“阅读”弹窗加入书架的结果
		case 1014:
		case 1015:
			if (message.getCode().equals("10000")) {
				toast("已加入书架！");
			} else {
				toast("加入书架失败！");
			}
			break;
		// Task 1016 is the children's shelf, with its own success toast.
		case 1016:
			if (message.getCode().equals("10000")) {
				toast("已加入少儿书架！");
			} else {
				toast("加入书架失败！");
			}
			break;
		default:
			break;
		}
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.search_book_button:
				doSearchTask();
				break;
			default:
				break;
			}
		}
	}

	private class BookListHandler extends BaseHandler {

		public BookListHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// 封面图片加载完成，"data" 为图片url
				case 5:
					String imgUrl = msg.getData().getString("data");
					// Searches only the list; the result is null when no row holds that URL any
					// more, as after recycling.
					ImageView imgV = (ImageView) bookInfoListView.findViewWithTag(imgUrl);
					if (imgV != null && msg.obj != null) {
						imgV.setImageBitmap((Bitmap) msg.obj);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here is shown as a toast with the exception message.
				ui.toast(e.getMessage());
			}
		}
	}
}
