/*
 * Shows a pageable list of books fetched from a remote service, and lets the owner of a bookshelf
 * delete entries or move them between shelves. onCreate reads the launch mode and query code from
 * the intent extras and builds the list adapter. It then calls one of the buildCommandFor methods,
 * each of which clears the list, starts an async request through doTaskAsync and saves the task
 * id, url and params in latestCommandMap. onLoad repeats that saved command for the next page, and
 * onTaskComplete appends results or reacts to shelf edits by task id. mCurrentPosition and
 * mCurrentBookShelfType are shared between the long-press menu, its dialog listener, the
 * completion handler and onActivityResult, so every shelf edit acts on the row last long-pressed.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Book;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;
import com.norvodor.shuyou.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements the list's refresh callback, so the list calls onLoad when it wants more rows.
 */
public class UiBookList extends BaseUi implements
		UpPullReFlashListView.IReflashListener {

	/**
	 * Extra keys read in onCreate; the COMMAND_ keys index the map saved in latestCommandMap.
	 */
	public static final String LAUNCH_MODE = "search mode";
	public static final String QUERY_CODE = "query code";
	public static final String DEFAULT_ITEM = "default selected item";
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_TASK_ID = "taskid";
	public static final String COMMAND_TASK_URL = "taskurl";
	/**
	 * Values of the LAUNCH_MODE extra; onCreate picks the request builder from them, and only
	 * LAUNCH_MODE_BOOK_SHELF can enable shelf editing.
	 */
	public static final int LAUNCH_MODE_CHILD_LIST = 3001;
	public static final int LAUNCH_MODE_ADULT_LIST = 3002;
	public static final int LAUNCH_MODE_BOOK_SHELF = 3003;
	public static final int LAUNCH_MODE_BOOK_CLASSFY = 3004;
	public static final int LAUNCH_MODE_GUESS_BOOK = 3005;

	private LinearLayout line_lay_no_result = null;
	private LinearLayout line_lay_book_list = null;
	/**
	 * Set once any page succeeds. It decides whether a non-success reply means the end of paging
	 * (the list is kept) or an empty result (the no-result layout is shown). The main and guess
	 * builders reset it to false.
	 */
	private boolean hasResultData = false;
	private ImageView img_head_link_1;
	private ImageView img_head_link_2;
	private ImageView img_head_ico;
	private TextView tv_head_title;
	private BaseHandler mHandler;
	/**
	 * Written by the date dialog's buttons and read in MyDatePickerDialog.onStop: 1 means the
	 * dialog was confirmed, 0 means it was cancelled.
	 */
	private int done;
	/**
	 * Set equal to queryCode; in shelf mode it is compared with the logged-in reader's id to
	 * decide whether editing is allowed.
	 */
	private String reader_id;
	private int launchmode = 0;
	private String queryCode = null;

	/**
	 * 保存最近一次的getbooklist的参数封装的map
	 */
	private HashMap<String, Object> latestCommandMap = null;

	/**
	 * 图片列表的构件
	 */
	private UpPullReFlashListView bookInfoListView = null;
	/**
	 * 图片列表的内部item实体类数组
	 */
	private ArrayList<HashMap<String, Object>> bookInfoItems;
	/**
	 * 列表的适配器
	 */
	private BookInfoListViewAdapter listItemAdapter;
	/**
	 * 上下文
	 */
	private Context mContext = null;
	/**
	 * Book数组
	 */
	private ArrayList<Book> mBookList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler must exist before setUpBookInfoList runs, because the adapter is given
		// mHandler when it is built.
		mHandler = new BookListHandler(this);
		setHandler(mHandler);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();

		// getExtras is assumed non-null. Missing ints read as 0, so a launchmode of 0 matches no
		// branch below and no request is sent.
		launchmode = data.getInt(LAUNCH_MODE);
		int defaultItem = data.getInt(DEFAULT_ITEM);
		queryCode = data.getString(QUERY_CODE);
		reader_id = queryCode;

		setContentView(R.layout.booklist_main);

		initHeadView();

		line_lay_no_result = (LinearLayout) findViewById(R.id.linelayout_no_result);
		line_lay_book_list = (LinearLayout) findViewById(R.id.linelayout_booklist);
		// Must be set before setUpBookInfoList, which passes mContext to the adapter.
		mContext = this;
		setHeadTitle(data.getString("actionTitle"));

		// The list and adapter are built before any builder runs, because the builders clear
		// bookInfoItems and move the list selection.
		setUpBookInfoList();
		if (launchmode == LAUNCH_MODE_CHILD_LIST) {
			buildCommandForMainUI(queryCode);
		} else if (launchmode == LAUNCH_MODE_ADULT_LIST) {
			buildCommandForMainUI(queryCode);
		} else if (launchmode == LAUNCH_MODE_BOOK_SHELF) {
			buildCommandForBookShelf(queryCode, defaultItem);
			// Remembers which shelf is shown, so the long-press menu and onTaskComplete can choose
			// their behaviour by shelf type.
			mCurrentBookShelfType = defaultItem;
		} else if (launchmode == LAUNCH_MODE_BOOK_CLASSFY) {
			buildCommandForBookClassfy(queryCode);
		} else if (launchmode == LAUNCH_MODE_GUESS_BOOK) {
			buildCommandForGuessBook();
		}
	}

	/**
	 * Wires the header icon, the title and the two link images to one MyClickListener, which
	 * dispatches on view id.
	 */
	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);

	}

	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// queryCode has the form "code=title"
	private void buildCommandForBookClassfy(String queryCode) {
		// queryCode must contain "=" or strings[1] is out of range. Example: "A12=Fiction" sets
		// the title "Fiction" and passes "A12", which contains "A" and so becomes a keyword
		// search.
		String[] strings = TextUtils.split(queryCode, "=");
		setHeadTitle(strings[1]);
		buildCommandForMainUI(strings[0]);
	}

	/**
	 * Starts page 1 of a shelf view for the given reader and shelf type and records the command
	 * for paging. It returns true whether or not the request started.
	 */
	private boolean buildCommandForBookShelf(String reader_id, int bookShelfType) {
		int pageID = 1;
		HashMap<String, String> urlParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();

		bookInfoItems.clear();
		// The null check avoids touching the list or the adapter if they have not been built yet;
		// otherwise the adapter learns of the cleared data and the list scrolls to the top.
		if (bookInfoListView != null && listItemAdapter != null) {
			listItemAdapter.notifyDataSetChanged();
			bookInfoListView.setSelection(0);
		}
		showLoadBar("努力加载");

		String taskUrl = "http://api.bookshelf.example:6001/book/shelfView";
		int taskID = 1035;
		String type = Integer.toString(bookShelfType);
		urlParams.put("readerId", reader_id);
		urlParams.put("type", type);
		urlParams.put("pageId", Integer.toString(pageID));

		// CommandMap 封装 TaskID TaskUrl 请求参数params

		try {
			// The command is saved only if doTaskAsync returns without throwing, so a failed start
			// leaves the previous command in place for onLoad.
			doTaskAsync(taskID, taskUrl, urlParams);
			commandMap.put(COMMAND_PARAMS, urlParams);
			commandMap.put(COMMAND_TASK_ID, taskID);
			commandMap.put(COMMAND_TASK_URL, taskUrl);
			setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Maps a query code to a request. Any code containing "A" becomes a keyword search with
	 * searchType 3, and four fixed list labels choose the top or new list for the child or adult
	 * type. Returns true only on the search path; the fixed lists still send a request but return
	 * false. A null code sends nothing.
	 */
	private boolean buildCommandForMainUI(String queryCode) {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();

		String taskUrl = null;
		int taskID = 0;
		int pageID = 1;
		boolean ret = false;
		if (queryCode != null && !queryCode.equals(null)) {
			Log.e("---dev--------", "buildCommandForMainUI queryCode="
					+ queryCode);

			bookInfoItems.clear();// 清空列表
			bookInfoListView.setSelection(0);
			showLoadBar("努力加载中...");
			// Cleared so that a non-success reply to this new query shows the no-result layout
			// instead of ending paging.
			hasResultData = false;

			// Checked before the fixed labels, so a label that contained "A" would be treated as a
			// search.
			if (queryCode.contains("A")) {
				urlParams.put("searchType", "3");
				urlParams.put("keyword", queryCode);
				taskID = 1005;
				taskUrl = "http://api.bookshelf.example:6001/book/bookSearch";
				ret = true;
			} else {
				String type = null;
				if (queryCode.equals("少儿热门好书")) {
					type = "child";
					taskUrl = "http://api.bookshelf.example:6001/book/top100Book";
					taskID = 1008;
					urlParams.put("type", type);
				} else {
					if (queryCode.equals("少儿热门新书")) {
						type = "child";
						taskUrl = "http://api.bookshelf.example:6001/book/hotNewBook";
						taskID = 1006;
						urlParams.put("type", type);
					} else {
						if (queryCode.equals("成人热门好书")) {
							type = "shanghui";
							taskUrl = "http://api.bookshelf.example:6001/book/top100Book";
							taskID = 1009;
							urlParams.put("type", type);
						} else {
							if (queryCode.equals("成人热门新书")) {
								type = "shanghui";
								taskUrl = "http://api.bookshelf.example:6001/book/hotNewBook";
								taskID = 1007;
								urlParams.put("type", type);
							}
						}
					}
				}
			}

			// Every path starts at page 1; onLoad increments this same entry in place.
			urlParams.put("pageId", Integer.toString(pageID));
			try {
				doTaskAsync(taskID, taskUrl, urlParams);
				commandMap.put(COMMAND_PARAMS, urlParams);
				commandMap.put(COMMAND_TASK_ID, taskID);
				commandMap.put(COMMAND_TASK_URL, taskUrl);
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Requests the first page of interest-based suggestions. readerId is the logged-in reader's
	 * id, or an empty string when no reader is logged in.
	 */
	private void buildCommandForGuessBook() {

		int pageID = 1;
		String readerId = "";
		HashMap<String, String> urlParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();

		if (bookInfoItems != null) {
			bookInfoItems.clear();
		}
		bookInfoListView.setSelection(0);
		showLoadBar("努力加载");
		hasResultData = false;

		if (BaseAuth.isLogin()) {
			readerId = ReaderInfo.getInstance().getReader_id();
		}
		urlParams.put("readerId", readerId);
		urlParams.put("pageId", Integer.toString(pageID));

		String taskUrl = "http://api.bookshelf.example:6001/interest/interestBookList";
		int taskID = 1091;
		// CommandMap 封装 TaskID TaskUrl 请求参数params

		try {
			doTaskAsync(taskID, taskUrl, urlParams);
			commandMap.put(COMMAND_PARAMS, urlParams);
			commandMap.put(COMMAND_TASK_ID, taskID);
			commandMap.put(COMMAND_TASK_URL, taskUrl);
			setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Asks for a want-to-read date and, once it is confirmed, adds bookID to the shelf through
	 * myOnDateSetListener. done is reset first so that an earlier confirmation cannot carry over.
	 */
	private void wantReadOnClick(String bookID) {
		Calendar cal = Calendar.getInstance();
		done = 0;
		MyDatePickerDialog dialog = new MyDatePickerDialog(mContext,
				new myOnDateSetListener(bookID), cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// The buttons only set done; the request is sent from MyDatePickerDialog.onStop, which
		// reads it.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						done = 1;
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						done = 0;
					}
				});
		dialog.show();
		dialog.setTitle("选择想读时间：");
	}

	/**
	 * Sends one shelfAdd request with type 2 and the chosen date. isSendCommand stops a second
	 * send once a call has returned without throwing, even if onDateSet runs again.
	 */
	class myOnDateSetListener implements DatePickerDialog.OnDateSetListener {
		private String bookid;
		private boolean isSendCommand = false;

		myOnDateSetListener(String bookID) {
			this.bookid = bookID;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			HashMap<String, String> urlParams = new HashMap<String, String>();

			// monthOfYear is zero-based and nothing is zero-padded, so month index 2 and day 7 end
			// the string with "-3-7".
			String dateTime = new StringBuilder().append(year).append("-")
					.append((monthOfYear + 1)).append("-").append(dayOfMonth)
					.toString();
			if (!isSendCommand) {
				urlParams.put("bookId", bookid);
				urlParams.put("type", "2");
				urlParams.put("toreadTime", dateTime);
				try {
					((BaseUi) mContext).doTaskAsync(1015,
							"http://api.bookshelf.example:6001/book/shelfAdd", urlParams);
					// Set only after doTaskAsync returns, so a call that throws lets a later
					// onDateSet try again.
					isSendCommand = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Keeps its own reference to the listener so that onStop can deliver the picked date itself.
	 */
	class MyDatePickerDialog extends DatePickerDialog {
		OnDateSetListener mCallback;

		public MyDatePickerDialog(Context context, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			mCallback = callBack;

		}

		// Only delivers the chosen date when the dialog was confirmed
		@Override
		protected void onStop() {
			// done is 1 only when the positive button was pressed after wantReadOnClick reset it,
			// so a cancelled dialog sends nothing.
			if (done == 1) {
				if (mCallback != null) {
					DatePicker datePicker = getDatePicker();
					datePicker.clearFocus();
					mCallback.onDateSet(datePicker, datePicker.getYear(),
							datePicker.getMonth(), datePicker.getDayOfMonth());
				}
			}
		}

	}

	/**
	 * 适配器
	 */
	private void setUpBookInfoList() {
		// Builds the list, its backing bookInfoItems and the adapter. The adapter binds the keys
		// cover_image, name, author and recommend_index to the row views and also gets the handler
		// and task pool.
		bookInfoListView = (UpPullReFlashListView) findViewById(R.id.list_view_book);
		bookInfoItems = new ArrayList<HashMap<String, Object>>();
		bookInfoListView.setInterface(this);
		listItemAdapter = new BookInfoListViewAdapter(mContext, mHandler,
				this.taskPool, bookInfoItems, R.layout.book_info_list_item,
				new String[] { "cover_image", "name", "author",
						"recommend_index" }, new int[] { R.id.img_book_list_cover,
						R.id.text_list_book_name, R.id.text_list_book_author,
						R.id.rating_book });
		// Shelf editing (adapter type 1 and the long-press menu) is enabled only on the logged-in
		// reader's own shelf. launchmode is checked first, so reader_id is dereferenced only in
		// shelf mode.
		if (launchmode == LAUNCH_MODE_BOOK_SHELF && reader_id.equals(ReaderInfo.getInstance().getReader_id())) {
			listItemAdapter.setType(1);
			bookInfoListView.setOnItemLongClickListener(new mOnItemLongClickListener());
		}
		bookInfoListView.setAdapter(listItemAdapter);
		listItemAdapter.setListView(bookInfoListView);
		bookInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opens the comment screen with searchType 5 and the book id as the keyword;
				// clicks at positions beyond bookInfoItems do nothing.
				if (position < bookInfoItems.size()) {
					Bundle Params = new Bundle();
					String bookName = (String) bookInfoItems.get(position).get("name");
					String bookID = (String) bookInfoItems.get(position).get("book_id");
					Params.putString("searchType", "5");
					Params.putString("keyword", bookID);
					Params.putString("bookname", bookName);
					overlay(UiBookInfoComment.class, Params);
				}
			}
		});
	}

	/**
	 * Shelf type taken from DEFAULT_ITEM, and 0 in other modes. Type 2 also makes results carry
	 * toread_time.
	 */
	private int mCurrentBookShelfType;
	/**
	 * The row last long-pressed. The delete, move and date flows all act on it, including in
	 * onTaskComplete and onActivityResult.
	 */
	private int mCurrentPosition;

	/**
	 * Handles a long-press menu choice by comparing label text, so these labels must match the
	 * ones built in mOnItemLongClickListener.
	 */
	public class DialogClickListner implements
			DialogInterface.OnClickListener {
		private CharSequence[] menuItems;

		public DialogClickListner(CharSequence[] items) {
			menuItems = items;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			HashMap<String, String> urlParams = new HashMap<String, String>();
			// Deletes the book through task 1036; the row is removed only when that reply
			// succeeds.
			if (menuItems[which].equals("删除")) {
				urlParams.put("bookId",
						(String) bookInfoItems.get(mCurrentPosition).get("book_id"));
				doTaskAsync(1036,
						"http://api.bookshelf.example:6001/book/shelfDel", urlParams);
			} else if (menuItems[which].equals("移到读过")) {
				Bundle Params = new Bundle();
				String bookId = (String) bookInfoItems.get(mCurrentPosition).get("book_id");
				String bookType = (String) bookInfoItems.get(mCurrentPosition).get("book_type");
				Params.putString("bookID", bookId);
				Params.putString("bookType", bookType);
				Intent intent = new Intent();
				intent.setClass(UiBookList.this, UiBookRecommend.class);
				intent.putExtras(Params);
				startActivityForResult(intent, 1);
			} else if (menuItems[which].equals("移到在读")) {
				urlParams.put("bookId",
						(String) bookInfoItems.get(mCurrentPosition).get("book_id"));
				urlParams.put("type", "1");
				try {
					doTaskAsync(1014,
							"http://api.bookshelf.example:6001/book/shelfAdd", urlParams);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (menuItems[which].equals("移到想读")) {
				wantReadOnClick((String) bookInfoItems.get(mCurrentPosition).get("book_id"));
			}
		}
	}

	/**
	 * Offers delete plus moves to the shelves other than the current one. For a shelf type outside
	 * 0 to 3, items stays null. Returning true consumes the long press so that the item click does
	 * not also fire.
	 */
	private class mOnItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		public mOnItemLongClickListener() {
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCurrentPosition = position;
			CharSequence[] items = null;
			switch (mCurrentBookShelfType) {
			case 0:
				items = new CharSequence[] { "删除", "移到在读", "移到想读" };
				break;
			case 1:
				items = new CharSequence[] { "删除", "移到读过", "移到想读" };
				break;
			case 2:
				items = new CharSequence[] { "删除", "移到读过", "移到在读" };
				break;
			case 3:
				items = new CharSequence[] { "删除" };
				break;
			default:
				break;
			}
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					UiBookList.this);
			dialogBuilder.setTitle((String) bookInfoItems.get(mCurrentPosition).get("name"));
			dialogBuilder.setItems(items, new DialogClickListner(items));
			dialogBuilder.show();
			return true;
		}
	}

	/**
	 * Dispatches results by task id. List requests append a page, 1014, 1015 and 1036 update the
	 * row at mCurrentPosition, and 1100 writes a changed toread_time into an adapter item. An
	 * exception inside a case is printed and the rest of that case is skipped.
	 */
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {

		ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();

		super.onTaskComplete(taskId, message);

		switch (taskId) {

		case 1005:
		case 1006:
		case 1007:
		case 1008:
		case 1009:
		case 1035:
		case 1091: {
			try {
				// Ends the list's loading state before the reply is checked, so a failed page does
				// not leave the list loading.
				this.bookInfoListView.loadingComplete();
				if (message.getCode().equals("10000")) {
					hasResultData = true;
					mBookList = (ArrayList<Book>) message
							.getResultList("Book");
					// On the logged-in reader's shelf of type 2, rows also carry toread_time and
					// the adapter is told to show it.
					if (mCurrentBookShelfType == 2 && reader_id.equals(ReaderInfo.getInstance().getReader_id())) {
						newItems = AppUtil
								.dataToList(mBookList, new String[] {
										"cover_image", "name", "author",
										"recommend_index", "book_id",
										"book_type", "toread_time" });
						bookInfoItems.addAll(newItems);
						listItemAdapter.setmIsToRead(true);
					} else {
						newItems = AppUtil
								.dataToList(mBookList, new String[] {
										"cover_image", "name", "author",
										"recommend_index", "book_id",
										"book_type" });
						bookInfoItems.addAll(newItems);
					}

					listItemAdapter.notifyDataSetChanged();

					// With fewer than 10 rows, the list is scrolled back to the top.
					if (listItemAdapter.getCount() < 10) {
						bookInfoListView.setSelection(0);
					}
				} else {
					// A non-success reply after a successful page marks all data loaded and keeps
					// the list; with no page yet, the no-result layout replaces the list.
					if (hasResultData) {
						bookInfoListView.allDataLoadingComplete();
						line_lay_book_list.setVisibility(View.VISIBLE);
						line_lay_no_result.setVisibility(View.GONE);
					} else {
						line_lay_no_result.setVisibility(View.VISIBLE);
						line_lay_book_list.setVisibility(View.GONE);
					}
				}
				// Runs for both kinds of reply, but is skipped if anything earlier in the block
				// throws.
				hideLoadBar(null);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
			break;
		case 1014:
		case 1015: {
			try {

				if (message.getCode().equals("10000")) {
					toast("已加入书架！");
					// Only in shelf mode does a successful move remove the row at
					// mCurrentPosition, since the book has left the shelf being shown.
					if (launchmode == LAUNCH_MODE_BOOK_SHELF) {
						bookInfoItems.remove(mCurrentPosition);
						listItemAdapter.notifyDataSetChanged();
					}
				} else {
					toast("加入书架失败！");
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
			break;
		case 1016: {
			try {

				if (message.getCode().equals("10000")) {
					toast("已加入少儿书架！");
				} else {
					toast("加入书架失败！");
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
			break;
		case 1036: {
			try {
				if (message.getCode().equals("10000")) {
					toast("删除成功！");
					// The row is removed only after the server reply, so mCurrentPosition must
					// still point at the deleted book.
					bookInfoItems.remove(mCurrentPosition);
					listItemAdapter.notifyDataSetChanged();
				} else {
					toast("删除失败！");
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
			break;
		case 1100: {
			try {

				if (message.getCode().equals("10000")) {
					// The adapter holds the edited position and the new time. The item map is
					// updated in place and only that row is redrawn.
					int position = listItemAdapter.getPosition();
					String time = listItemAdapter.getTime();
					Log.i("devlog", position + "");
					HashMap<String, Object> map = (HashMap<String, Object>) listItemAdapter
							.getItem(position);
					map.put("toread_time", time);
					Log.i("devlog", time + "");
					listItemAdapter.updateView(position);
					toast("修改成功！");
				} else {
					toast("修改失败！");
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
			break;
		}
	}

	/**
	 * Holds the command that onLoad repeats; onLoad changes the params map inside it in place.
	 */
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}

	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}

	// Requests the next page of the most recent query
	@Override
	public void onLoad() {
		// Does nothing until a builder has stored a command. Example: after page 1, pageId "1"
		// becomes "2", and the same map is stored back, so the next call sends "3".
		HashMap<String, Object> commandMap = getLatestCommandMap();
		if (commandMap != null) {
			HashMap<String, String> urlParams = (HashMap<String, String>) commandMap
					.get(COMMAND_PARAMS);

			int pageId = Integer.parseInt(urlParams.get("pageId"));
			pageId++;
			urlParams.put("pageId", Integer.toString(pageId));
			try {
				doTaskAsync((Integer) commandMap.get(COMMAND_TASK_ID),
						commandMap.get(COMMAND_TASK_URL).toString(), urlParams);
				setLatestCommandMap(commandMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The icon and the title both close the screen; the two link images open the search list and
	 * the barcode capture screen.
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.img_head_bar_1:
				overlay(UiBookSearchList.class);
				break;
			case R.id.img_head_bar_2:
				overlay(CaptureActivity.class);
				break;
			}
		}
	}

	/**
	 * Receives loaded cover bitmaps; message types other than 5 are left to the base handler.
	 */
	private class BookListHandler extends BaseHandler {

		private String imgUrl;
		private ImageView imgV;

		public BookListHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// a cover image has been loaded for the url in "data"
				case 5: {
					imgUrl = msg.getData().getString("data");
					// The bitmap is dropped if no view in the list currently has the url as its
					// tag.
					imgV = (ImageView) bookInfoListView.findViewWithTag(imgUrl);
					if (imgV != null && msg.obj != null) {
						imgV.setImageBitmap((Bitmap) msg.obj);
					}
				}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
				return;
			}
		}

	}

	/**
	 * Request 1 comes from the move-to-read menu choice; on RESULT_OK the moved row is removed
	 * from this shelf. Other request codes are only passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1: {
					bookInfoItems.remove(mCurrentPosition);
					listItemAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
