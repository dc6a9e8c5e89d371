/*
 * Shows a small popup menu for one book, with rows for reading, adding as reading and adding as
 * want-to-read. Every row click goes through itemsOnClick, which either opens another screen
 * through the BaseUi host or sends a shelf-add request with a type and task code. For want-to-read
 * it can instead open a date dialog, whose confirmed date is sent later by myOnDateSetListener.
 * Book types starting with A0 get a narrower menu without the reading row. The popup dismisses
 * itself after a row click and on taps above its content.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.DensityUtil;

import java.util.Calendar;
import java.util.HashMap;

//书籍列表阅读弹出菜单
public class BookListPopupWindow extends PopupWindow {

	private Context mContext;
	/** 书的ID */
	private String bookid;
	private String booktype;
	/** 布局文件的view */
	private View mMenuView;
	private LinearLayout line_lay_read;
	private LinearLayout line_lay_reading;
	private LinearLayout line_lay_wantread;
	private TextView tv_read_book;
	private TextView tv_toread_book;
	
	/** 1: 日期对话框点击了确定 0: 取消 */
	private int done;
	/** 单击阅读，加入书架等。（书籍--阅读） */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		// Shared by all clicks on this popup: each case sets type and taskid, and the block after
		// the switch sends them.
		HashMap<String, String> urlParams = new HashMap<String, String>();
		private boolean isSendCommand = false;
		private String type;
		private int taskid;
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.line_lay_read:
				// Without a login, a toast is shown and the login screen opened instead of the
				// recommendation screen.
				if (BaseAuth.isLogin()) {
					Bundle Params = new Bundle();
					Params.putString("bookID", bookid);
					Params.putString("bookType", booktype);
					((BaseUi)mContext).setNeedRefresh(true);
					((BaseUi)mContext).overlay(UiBookRecommend.class, Params);
				} else {
					Toast.makeText(mContext, "您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
					((BaseUi)mContext).overlay(UiLogin.class);
				}
				break;
			case R.id.line_lay_reading:
				isSendCommand = true;
				// Sends type 3 with task 1016 for A0 types, otherwise type 1 with task 1014; the
				// request goes out after the switch.
				if (booktype.startsWith("A0")) {//个人书籍加书架，书籍类型为A0
					type = "3";
					taskid = 1016;
				}else {
					type = "1";
					taskid = 1014;
				}
				break;
			case R.id.line_lay_wantread:
				if (booktype.startsWith("A0")) {//个人书籍加书架，书籍类型为A0
					isSendCommand = true;
					type = "3";
					taskid = 1016;
				}else {
					// Other types need a date first, so nothing is sent here; myOnDateSetListener
					// later sends type 2 with task 1015.
					if (BaseAuth.isLogin()) {
						wantReadOnClick(bookid);
					} else {
						Toast.makeText(mContext, "您还没有登录，请先登录！", Toast.LENGTH_SHORT)
								.show();
						((BaseUi)mContext).overlay(UiLogin.class);
					}
				}
				break;

			default:
				break;
			}
			// Login is checked here because the reading and A0 want-to-read cases only set the
			// flag.
			if (isSendCommand) {
				if (BaseAuth.isLogin()) {
					urlParams.put("bookId", bookid);
					urlParams.put("type", type);
					try {
						((BaseUi)mContext).doTaskAsync(taskid, "http://www.bookapp.example:6001/book/shelfAdd", urlParams);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					Toast.makeText(mContext, "您还没有登录，请先登录！", Toast.LENGTH_SHORT)
							.show();
					((BaseUi)mContext).overlay(UiLogin.class);
				}
				
			}
			// Runs after every click, even when the date dialog was just opened; that dialog is
			// built on mContext, not on the popup.
			dismiss();
		}

	};

	public BookListPopupWindow(Activity context, String bookID, String bookType) {
		super(context);
		mContext = context;
		bookid = bookID;
		booktype = bookType;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.booklist_popup_window, null);
		line_lay_read = (LinearLayout) mMenuView.findViewById(R.id.line_lay_read);
		line_lay_reading = (LinearLayout) mMenuView.findViewById(R.id.line_lay_reading);
		line_lay_wantread = (LinearLayout) mMenuView.findViewById(R.id.line_lay_wantread);
		// Sizes are in dp and are converted to pixels through DensityUtil.dip2px.
		int popWidth = 250, popHeight = 50;//PopupWindow尺寸
		if (booktype.startsWith("A0")) {//个人书籍只有加书架，书籍类型为A0
			line_lay_reading.setVisibility(View.GONE);
			tv_read_book = (TextView) mMenuView.findViewById(R.id.tv_read);
			tv_read_book.setText("  推荐");
			tv_toread_book = (TextView) mMenuView.findViewById(R.id.tv_wantread);
			tv_toread_book.setText("加书架");
			// Narrower because only two rows remain.
			popWidth = 200;
		}
		line_lay_read.setOnClickListener(itemsOnClick);
		line_lay_reading.setOnClickListener(itemsOnClick);
		line_lay_wantread.setOnClickListener(itemsOnClick);
		// 设置PopupWindow的View
		this.setContentView(mMenuView);
		// 设置PopupWindow弹出窗体的宽
		this.setWidth(DensityUtil.dip2px(context, popWidth));
		// 设置PopupWindow弹出窗体的高
		this.setHeight(DensityUtil.dip2px(context, popHeight));
		// 设置PopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置PopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAnimation);
		ColorDrawable dw = new ColorDrawable(0xb0ffffff);
		// 设置PopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		this.update();
		// 点击弹出区域上方时关闭popupwindow
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Touches with y above the top of pop_layout count as outside the menu, and
				// releasing there dismisses it.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch is consumed, so the content view passes none on.
				return true;
			}
		});

	}
	
	
	/**
	 * Opens on today's date; the buttons only record the choice in done, and
	 * MyDatePickerDialog.onStop delivers the date when done is 1.
	 */
	private void wantReadOnClick(String bookID) {
		Calendar cal = Calendar.getInstance();
		MyDatePickerDialog dialog = new MyDatePickerDialog(mContext, new myOnDateSetListener(bookID),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					done = 1;
				}
			});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					done = 0;
				}
			});
		dialog.show();
		dialog.setTitle("选择想读时间：");
	}

	class MyDatePickerDialog extends DatePickerDialog {
		OnDateSetListener mCallback;
		public MyDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			mCallback = callBack;
		}

		@Override
		protected void onStop() {
			// 只在点击确定后回调日期
			if (done == 1 && mCallback != null) {
				final DatePicker datePicker = getDatePicker();
				datePicker.clearFocus();
				mCallback.onDateSet(datePicker, datePicker.getYear(),
						datePicker.getMonth(), datePicker.getDayOfMonth());
			}
		}
	}

	class myOnDateSetListener implements DatePickerDialog.OnDateSetListener {

		/**
		 * Limits each listener to one request; the flag is set only after doTaskAsync returns
		 * without throwing.
		 */
		private boolean isSendCommand = false;
		private String bookid;

		myOnDateSetListener(String bookID) {
			bookid = bookID;
		}

		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			HashMap<String, String> urlParams = new HashMap<String, String> ();
			// Months are shifted from zero-based, so index 0 becomes 1; the date is sent with type
			// 2 on task 1015.
			String dateTime = new StringBuilder().append(year).append("-")
					.append((monthOfYear + 1)).append("-")
					.append(dayOfMonth).toString();
			if (!isSendCommand) {
				urlParams.put("bookId", bookid);
				urlParams.put("type", "2");
				urlParams.put("toreadTime", dateTime);
				try {
					((BaseUi)mContext).doTaskAsync(1015, "http://www.bookapp.example:6001/book/shelfAdd", urlParams);
					isSendCommand = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
