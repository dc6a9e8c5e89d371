/*
 * Binds the recent-conversation list, newest first, with unread badges and a round avatar. A row
 * whose id contains an underscore is a one-to-one chat and loads the other reader's face through a
 * server lookup by id. Any other row is a group and loads a book cover by file name. Finished
 * bitmaps go to the UI handler with a type key and the ImageView's tag, and updateView hides a
 * visible badge without rebinding the row.
 */
package com.norvodor.shuyou.push.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.UIUtil;
import com.norvodor.shuyou.widget.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 最近会话列表：单聊的头像按读者id取，群聊的头像是书的封面。图片加载完后以what=5发给界面的handler，data为图片的tag
 */
public class RecentAdapter extends BaseAdapter {

	private Context mContext;
	private LinkedList<RecentItem> mData;
	private LayoutInflater mInflater;
	private Handler mHandle;
	private BaseTaskPool mtaskPool;
	/**
	 * Only updateView reads this, to reach the on-screen row views.
	 */
	private ListView listView;

	public RecentAdapter(Context context, Handler handle, BaseTaskPool taskPool, LinkedList<RecentItem> data, ListView listview) {
		this.mContext = context;
		this.mHandle = handle;
		this.mtaskPool = taskPool;
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
		this.listView = listview;
	}

	public void setListView(ListView view) {
		this.listView = view;
	}

	/**
	 * Positions at or past the end are ignored.
	 */
	public void remove(int position) {
		if (position < mData.size()) {
			mData.remove(position);
			this.notifyDataSetChanged();
		}
	}

	// 同一会话只保留一行，新的放在最前
	public void addFirst(RecentItem item) {
		for (RecentItem old : mData) {
			if (old.getId().equals(item.getId())) {
				mData.remove(old);
				break;
			}
		}
		mData.addFirst(item);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecentItem recentItem = mData.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recent_listview_item, null);
		}
		TextView nickTV = (TextView) convertView.findViewById(R.id.recent_list_item_name);
		TextView msgTV = (TextView) convertView.findViewById(R.id.recent_list_item_msg);
		TextView numTV = (TextView) convertView.findViewById(R.id.unreadmsg);
		TextView timeTV = (TextView) convertView.findViewById(R.id.recent_list_item_time);
		CircleImageView headIV = (CircleImageView) convertView.findViewById(R.id.icon);
		nickTV.setText(recentItem.getName());
		msgTV.setText(recentItem.getMessage());
		timeTV.setText(UIUtil.TimeToCreate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(recentItem.getTime()))));
		// The placeholder goes first, since a recycled row would otherwise keep its old avatar
		// until the new one arrives.
		headIV.setImageResource(R.drawable.photo_detail);
		// The badge is hidden for a count of zero or less.
		if (recentItem.getNewNum() > 0) {
			numTV.setText(Integer.toString(recentItem.getNewNum()));
			numTV.setVisibility(View.VISIBLE);
		} else {
			numTV.setVisibility(View.GONE);
		}
		// 单聊的faceImg为 "reader_id=读者id"，群聊的为书的封面
		String[] strings = TextUtils.split(recentItem.getId(), "_");
		// An id like "5_42" splits into two parts and is a one-to-one chat; a group tag with no
		// underscore gives one part.
		if (strings.length > 1) {
			// Strips the prefix, so "reader_id=42" gives "42". The tag joins position and id with
			// no separator, for example "342" for row 3, and the same string comes back with the
			// bitmap.
			String reader_id = recentItem.getFaceImg().substring("reader_id=".length());
			headIV.setTag(position + reader_id);
			loadFaceImage(reader_id, position);
		} else if (!"null".equals(recentItem.getFaceImg())) {
			String url = "http://books.example:6002/images/small/book_cover/" + recentItem.getFaceImg();
			headIV.setTag(url);
			loadImage(url);
		}
		return convertView;
	}

	/**
	 * Hides the unread badge of an item whose row is on screen, without a rebind. For example,
	 * with first visible row 4, index 6 uses child 2. A negative offset means the row is scrolled
	 * above the screen, and nothing is done.
	 */
	public void updateView(int index) {
		int visiblePos = listView.getFirstVisiblePosition();
		int offset = index - visiblePos;
		if (offset >= 0) {
			View view = listView.getChildAt(offset);
			TextView tv = (TextView) view.findViewById(R.id.unreadmsg);
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the bitmap through the cache on the task pool and reports it with type "groupImage"
	 * and the URL as data.
	 */
	public void loadImage(final String url) {
		mtaskPool.addTask(0, new BaseTask() {
			public void onComplete() {
				Bitmap bm = AppCache.getCachedImage(mContext, url);
				sendMessage(5, "groupImage", url, "", bm);
			}
		}, 0);
	}

	/**
	 * Unlike the chat adapter, this adapter keeps no face cache, so every bind of a one-to-one row
	 * issues a lookup.
	 */
	public void loadFaceImage(final String reader_id, final int position) {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("readerId", reader_id);
		mtaskPool.addTask(1081, "http://api.example:6001/reader/faceImage", urlParams, new BaseTask() {
			public void onComplete(String httpResult) {
				try {
					BaseMessage baseMsg = AppUtil.getMessage(httpResult);
					if (baseMsg.getCode().equals("10000")) {
						ReaderInfo reader = (ReaderInfo) baseMsg.getResult("ReaderInfo");
						// A reader whose face is "null" produces no message, so the row keeps its
						// placeholder.
						if (!reader.getFace_image().equals("null")) {
							String url = "http://api.example:6002/images/small/reader_face/" + reader.getFace_image();
							Bitmap bitmap = AppCache.getCachedImage(mContext, url);
							sendMessage(5, "faceImg", position + reader_id, "", bitmap);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 0);
	}

	/**
	 * Bundles type, data and url as strings and the bitmap in obj; both loaders pass an empty url.
	 */
	public void sendMessage(int what, String type, String data, String url, Bitmap bm) {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("data", data);
		b.putString("type", type);
		Message m = new Message();
		m.what = what;
		m.setData(b);
		m.obj = bm;
		mHandle.sendMessage(m);
	}
}
