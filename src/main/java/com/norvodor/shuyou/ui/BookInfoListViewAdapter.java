/*
 * Binds a list of book maps to rows of book_info_list_item, showing cover, name, author and a star
 * rating. In the want-to-read mode, each row also shows a start-date block colored by how near
 * that date is. Cover bitmaps are fetched on the shared task pool and handed to the caller's
 * handler as messages; the adapter does not set the bitmap itself. Tapping the read button opens a
 * BookListPopupWindow beside it, while tapping the date block opens a date dialog whose confirmed
 * date is sent through the hosting BaseUi activity and kept in time. updateView redraws one
 * visible row's date block from its current map entry, using the list view given through
 * setListView.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.UIUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BookInfoListViewAdapter extends BaseAdapter {

	/**
	 * Rows are held by reference, so the caller's changes show after notifyDataSetChanged; each
	 * map is read by the keys in keyString plus toread_time, book_id and book_type.
	 */
	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	/**
	 * Map keys in the order cover file, name, author, rating; getView reads indexes 0 to 3, so at
	 * least four are needed.
	 */
	private String[] keyString;
	/**
	 * View IDs matched to keyString by index (cover ImageView, name TextView, author TextView,
	 * RatingBar), so at least four are needed.
	 */
	private int[] valueViewID;
	/**
	 * Holder of the row bound by the latest getView call; it is reassigned on every call, not kept
	 * per row.
	 */
	private BookInfoViewHolder holder;
	private Context mContext;
	private BaseTaskPool mtaskPool;
	private BaseHandler mHandle;
	private Drawable defaultBookCover;
	private BookListPopupWindow mPopupwin;
	/** 正在编辑想读时间的item位置 */
	private int position;
	/** 编辑后的想读时间 */
	private String time;
	/** 当前list type */
	private int listType = 0;
	/**
	 * Must be set through setListView before updateView is called, since updateView reads it
	 * without a check.
	 */
	private UpPullReFlashListView listView;

	/** 标志想读listView*/
	private boolean mIsToRead = false;

	/** 1: 日期对话框点击了确定 0: 取消 */
	private int done;

	public BookInfoListViewAdapter(Context context, BaseHandler handle, BaseTaskPool taskPool,
			ArrayList<HashMap<String, Object>> appList, int resource, String[] from, int[] to) {
		mHandle = handle;
		mtaskPool = taskPool;
		mAppList = appList;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];

		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		// Loaded once and reused as the placeholder for every row whose cover URL changes.
		defaultBookCover = context.getResources().getDrawable(R.drawable.default_book_cover);
	}

	/**
	 * A type above zero hides the read button in getView.
	 */
	public void setType(int type) {
		this.listType = type;
	}
	public int getType() {
		return this.listType;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getPosition() {
		return this.position;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTime() {
		return this.time;
	}
	public int getCount() {
		return mAppList.size();
	}

	public Object getItem(int position) {
		return mAppList.get(position);
	}
	
	public void setListView(UpPullReFlashListView listView) {
		this.listView = listView;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The position must be within 0 to getCount()-1, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void removeItem(int position) {
		mAppList.remove(position);
		notifyDataSetChanged();
	}

	public boolean ismIsToRead() {
		return mIsToRead;
	}

	/**
	 * Must be set before rows are first inflated: the start-time views are looked up only when a
	 * new row is created, so rows made earlier keep null holder fields for them.
	 */
	public void setmIsToRead(boolean mIsToRead) {
		this.mIsToRead = mIsToRead;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			// Recycled rows reuse the holder stored as the view tag at inflation, which skips the
			// findViewById calls.
			holder = (BookInfoViewHolder) convertView.getTag();
			resetViewHolder(holder);
		} else {
			convertView = mInflater.inflate(R.layout.book_info_list_item, null);
			holder = new BookInfoViewHolder();
			holder.bookCover = (ImageView) convertView.findViewById(valueViewID[0]);
			holder.bookName = (TextView) convertView.findViewById(valueViewID[1]);
			holder.bookAuthor = (TextView) convertView.findViewById(valueViewID[2]);
			holder.recommendIndicate = (RatingBar) convertView.findViewById(valueViewID[3]);
			holder.bookReadImgbt = (ImageView) convertView.findViewById(R.id.img_bt_text_button_read);
			
			// In want-to-read mode the rating block is hidden and the start-time block is shown in
			// its place.
			if (mIsToRead) {
				convertView.findViewById(R.id.line_lay_book_recommend_index).setVisibility(View.GONE);
				holder.line_lay_start_time = (LinearLayout) convertView
						.findViewById(R.id.line_lay_book_start_time);
				holder.line_lay_start_time.setVisibility(View.VISIBLE);
				holder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_read_time);
				holder.tv_start_status = (TextView) convertView.findViewById(R.id.tv_time_status);
			}
			convertView.setTag(holder);
		}

		HashMap<String, Object> bookCommentInfo = mAppList.get(position);
		if (bookCommentInfo != null) {
			// The cover value is a file name appended to the image path, and the same URL is used
			// both to fetch the image and to tag the ImageView.
			String bookCoverUrl = "http://www.bookapp.example:6002/images/small/book_cover/" + (String) bookCommentInfo.get(keyString[0]);
			String bookName = (String) bookCommentInfo.get(keyString[1]);
			String bookAuthor = (String) bookCommentInfo.get(keyString[2]);
			String ratingValue = (String) bookCommentInfo.get(keyString[3]);
			if (mIsToRead) {
				String toread_time = (String) bookCommentInfo.get("toread_time");
				// The text "null", not a Java null, marks an unset date; the value must be
				// present, or equals throws NullPointerException.
				if (toread_time.equals("null")) {
					holder.tv_start_time.setText("未设定");
					holder.tv_start_status.setText("");
					holder.line_lay_start_time.setBackgroundResource(R.drawable.green_bg);
				}else {
					// The result picks the color and label: above zero means expired, -3 through 0
					// means due soon, and anything lower means normal. For example, -2 gives
					// number_bg and -4 gives green_bg.
					long betweenDays = UIUtil.timeInternalToNow(toread_time);
					if (betweenDays > 0) {
						holder.line_lay_start_time.setBackgroundResource(R.drawable.chat_time_block);
						holder.tv_start_status.setText("已过期");
					}else if (betweenDays >= -3 && betweenDays <= 0) {
						holder.line_lay_start_time.setBackgroundResource(R.drawable.number_bg);
						holder.tv_start_status.setText("快到期");
					}else {
						holder.line_lay_start_time.setBackgroundResource(R.drawable.green_bg);
						holder.tv_start_status.setText("正常");
					}
					holder.tv_start_time.setText(toread_time);
				}
			}
			// A recycled row still shows the previous book's cover, so on a new URL the
			// placeholder is shown and the tag updated before loading; a matching URL is still
			// reloaded.
			if(!bookCoverUrl.equals(holder.bookCover.getTag())){
				holder.bookCover.setImageDrawable(defaultBookCover);
				holder.bookCover.setTag(bookCoverUrl);
				loadImage(bookCoverUrl);
			}else {
				loadImage(bookCoverUrl);
			}
		
			holder.bookName.setText(bookName);
			// Both an empty author and the text "null" fall back to the unknown-author label.
			if (bookAuthor.equals("") || bookAuthor.equals("null")) {
				holder.bookAuthor.setText("作者未知");
			} else {
				holder.bookAuthor.setText(bookAuthor);
			}
			if (getType() > 0) {//不含有阅读
				holder.bookReadImgbt.setVisibility(View.GONE);
			}
			
			// The stored rating is divided by 20 to fit the bar, so "80" shows as 4.0; a
			// non-numeric value throws NumberFormatException.
			holder.recommendIndicate.setRating(Float.parseFloat(ratingValue) / 20);
			// A new listener on each bind carries this row's book id, type and position, so a
			// recycled row acts on the book it now shows.
			holder.bookReadImgbt.setOnClickListener(new ImgButtonListener((String)bookCommentInfo.get("book_id"),
					(String)bookCommentInfo.get("book_type"), position));
			if (mIsToRead) {
				holder.line_lay_start_time.setOnClickListener(new ImgButtonListener((String)bookCommentInfo.get("book_id"), (String)bookCommentInfo.get("book_type"), position));
			}
		}
		return convertView;
	}

	/**
	 * 单独更新想读时间view
	 * @param position 更新view的位置
	 */
	public void updateView(int position) {
		// With the first visible row at 10 and position 12, the offset is 2, which picks the third
		// child; a negative offset means the row is above the screen and nothing is redrawn.
		int visiblePosition = listView.getFirstVisiblePosition();
		int offset = position - visiblePosition;
		if (offset >= 0) {
			View view = listView.getChildAt(offset);
			// A null child means the row lies below the visible range; getView binds it when it
			// scrolls in.
			if (view == null) {
				return;
			}
			HashMap<String, Object> bookCommentInfo = mAppList.get(position);
			BookInfoViewHolder holderNew = (BookInfoViewHolder) view.getTag();
			if (mIsToRead) {
				String toread_time = (String) bookCommentInfo.get("toread_time");
				// Uses the same date rules as getView, but an unset date only changes the text
				// here.
				if (toread_time.equals("null")) {
					holderNew.tv_start_time.setText("未设定");
				}else {
					long betweenDays = UIUtil.timeInternalToNow(toread_time);
					if (betweenDays > 0) {
						holderNew.line_lay_start_time.setBackgroundResource(R.drawable.chat_time_block);
						holderNew.tv_start_status.setText("已过期");
					}else if (betweenDays >= -3 && betweenDays <= 0) {
						holderNew.line_lay_start_time.setBackgroundResource(R.drawable.number_bg);
						holderNew.tv_start_status.setText("快到期");
					}else {
						holderNew.line_lay_start_time.setBackgroundResource(R.drawable.green_bg);
						holderNew.tv_start_status.setText("正常");
					}
					holderNew.tv_start_time.setText(toread_time);
				}
			}
		}
	}

	private void resetViewHolder(BookInfoViewHolder holder) {

	}

	private class BookInfoViewHolder {
		ImageView bookCover;
		TextView bookName;
		TextView bookAuthor;
		RatingBar recommendIndicate;
		ImageView bookReadImgbt;
		LinearLayout line_lay_start_time;
		TextView tv_start_time;
		TextView tv_start_status;
	}

	/**
	 * Queues a task whose onComplete reads the bitmap for url from AppCache and posts it with
	 * message code 5.
	 */
	public void loadImage(final String url) {
		mtaskPool.addTask(0, new BaseTask() {
					@Override
					public void onComplete() {
						Bitmap bm = AppCache.getCachedImage(mContext,
								url);
						sendMessage(5, url, bm);
					}
		}, 0);
	}

	/**
	 * what is the code, obj is the bitmap, and the bundle key data holds the URL, so the receiver
	 * can tell which cover the bitmap is for.
	 */
	public void sendMessage(int what, String data, Bitmap bm) {
		Bundle b = new Bundle();
		b.putString("data", data);

		Message m = new Message();
		m.what = what;
		m.obj = bm;
		m.setData(b);
		mHandle.sendMessage(m);

	}

	/**
	 * 阅读按钮及想读时间监听
	 */
	class ImgButtonListener implements View.OnClickListener {

		private String bookid;
		private String booktype;
		/**
		 * Adapter position of the row this listener was made for; it is copied into the adapter's
		 * position when the date block is tapped.
		 */
		private int position;

		ImgButtonListener(String bookID, String bookType, int pos) {
			bookid = bookID;
			booktype = bookType;
			position = pos;
		}

		public void onClick(View v) {
			// One listener class serves both the read button and the date block; the clicked
			// view's ID decides the action.
			if (v.getId() == R.id.img_bt_text_button_read) {//阅读
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				mPopupwin = new BookListPopupWindow((Activity)mContext, bookid, booktype);
				// Places the popup 10 px left of the button and centers it vertically: a button at
				// (600, 300) with height 40 and a 250 by 50 popup gives (340, 295).
				mPopupwin.showAtLocation(v, Gravity.NO_GRAVITY, location[0]
						- mPopupwin.getWidth() - 10, location[1] + v.getHeight()
						/ 2 - mPopupwin.getHeight() / 2);
			}else if (v.getId() == R.id.line_lay_book_start_time) {//设置想读
				setPosition(position);//设置想读编辑item的position，供回调时调用
				wantReadOnClick(bookid);
			}
		}
	}

	private void wantReadOnClick(String bookID) {
		Calendar cal = Calendar.getInstance();
		// Cleared before each dialog, so a confirm from an earlier dialog cannot trigger this
		// one's callback.
		done = 0;
		MyDatePickerDialog dialog = new MyDatePickerDialog(mContext, new myOnDateSetListener(bookID),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		// The buttons only record which one was pressed; MyDatePickerDialog.onStop delivers the
		// date when done is 1.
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
		dialog.setTitle("修改想读时间：");
	}

	class MyDatePickerDialog extends DatePickerDialog {
		/**
		 * Kept because onStop calls it directly with the picker's current values.
		 */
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
				// Clearing focus commits a value still being typed before the picker is read.
				datePicker.clearFocus();
				mCallback.onDateSet(datePicker, datePicker.getYear(),
						datePicker.getMonth(), datePicker.getDayOfMonth());
			}
		}
	}

	class myOnDateSetListener implements DatePickerDialog.OnDateSetListener {

		/**
		 * Each dialog gets its own listener, so this limits it to one request; the flag is set
		 * only after doTaskAsync returns without throwing.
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
			// DatePicker months are zero-based, hence the +1; parts are not zero-padded, so month
			// index 2 and day 7 end in -3-7.
			String dateTime = new StringBuilder().append(year).append("-")
					.append((monthOfYear + 1)).append("-")
					.append(dayOfMonth).toString();
			// Recorded even when the request was already sent, next to the position set by the
			// tap; both can be read through getTime and getPosition.
			setTime(dateTime);//记录编辑后的想读时间
			if (!isSendCommand) {
				urlParams.put("bookId", bookid);
				urlParams.put("toreadTime", dateTime);
				// The host context must be a BaseUi; a failure is only logged and leaves the flag
				// false.
				try {
					((BaseUi) mContext).doTaskAsync(1100, "http://www.bookapp.example:6001/book/editToreadTime", urlParams);
					isSendCommand = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
