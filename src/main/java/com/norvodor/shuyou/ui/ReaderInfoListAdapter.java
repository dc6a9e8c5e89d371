/*
 * Binds a list of reader records, each a map of string keys to values, to rows showing a round
 * avatar, sex icon, name, signature and location. The caller supplies the map keys and the view
 * ids in matching order, and getView reads both by index 0 to 4, so each array needs at least five
 * entries. Avatars are not decoded here. Instead, loadImage queues a task on the shared task pool
 * that reads the image from AppCache and posts it to the handler as a Message. The avatar view is
 * tagged with the image URL so a receiver can find it with findViewWithTag, as the fragments below
 * do.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReaderInfoListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied, so removeItem and any change made by the caller act on the
	 * same list the ListView shows.
	 */
	private ArrayList<HashMap<String, Object>> mAppList;
	private BaseHandler mHandle;
	private BaseTaskPool mtaskPool;
	/**
	 * Index order used by getView: 0 is the face image name, 1 sex, 2 name, 3 signature and 4
	 * location; valueViewID follows the same order.
	 */
	private String[] keyString;
	private int[] valueViewID;
	private Drawable defaultReaderFace;

	private class ReaderInfoViewHolder {
		CircleImageView reader_face;
		ImageView reader_sex;
		TextView reader_name;
		TextView reader_sign;
		TextView reader_location;
	}

	/**
	 * Shared scratch field that every getView call reassigns; it only ever holds the current row's
	 * holder.
	 */
	private ReaderInfoViewHolder holder;

	@SuppressWarnings("unused")
	public ReaderInfoListAdapter(Context c, BaseHandler handle,
			BaseTaskPool taskPool, ArrayList<HashMap<String, Object>> appList,
			int resource, String[] from, int[] to) {
		mHandle = handle;
		mtaskPool = taskPool;
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The key and id arrays are copied, so later edits to the caller's arrays do not change
		// the binding. The resource argument is not used, because the row layout is fixed in
		// getView.
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		defaultReaderFace = c.getResources().getDrawable(R.drawable.photo_detail);
		
	}

	@Override
	public int getCount() {
		return mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when removeItem drops an earlier row.
		return position;
	}

	public void removeItem(int position) {
		mAppList.remove(position);
		notifyDataSetChanged();
	}

	// 当ListView要重绘某个Item时调用该方法
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			// A recycled row already carries its holder in its tag, so the findViewById lookups
			// run only once per inflated row.
			holder = (ReaderInfoViewHolder) convertView.getTag();
			resetViewHolder(holder);
		} else {
			convertView = mInflater.inflate(R.layout.reader_list_item, null);
			holder = new ReaderInfoViewHolder();
			holder.reader_face = (CircleImageView) convertView
					.findViewById(valueViewID[0]);
			holder.reader_sex = (ImageView) convertView
					.findViewById(valueViewID[1]);
			holder.reader_name = (TextView) convertView
					.findViewById(valueViewID[2]);
			holder.reader_sign = (TextView) convertView
					.findViewById(valueViewID[3]);
			holder.reader_location = (TextView) convertView
					.findViewById(valueViewID[4]);
			// 将ViewHolder保存到View中以便复用
			convertView.setTag(holder);
		}

		HashMap<String, Object> readerInfo = mAppList.get(position);
		if (readerInfo != null) {
			String imgFaceName = (String) readerInfo.get(keyString[0]);
			String readerFaceUrl = "http://images.bookapp.example:6002/images/small/reader_face/"
					+ imgFaceName;
			// The sex value must be a non-null String; exactly "男" selects the ico_man drawable
			// and any other value selects the other icon.
			if(((String)readerInfo.get(keyString[1])).equals("男"))
			{
				holder.reader_sex.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_man));
			}else
			{
				holder.reader_sex.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_moman));
			}
			// A missing name or the literal text "null" falls back to the default avatar. In that
			// case the tag becomes the reader_id value instead of a URL, so a late image message
			// for this recycled view's old URL no longer matches it.
			if (imgFaceName != null && !imgFaceName.equals("null")) {
				// Both branches queue a load for the URL; the tag is rewritten only when it
				// differs, so the view stays findable by this row's current URL.
				if (!readerFaceUrl.equals(holder.reader_face.getTag())) {
					holder.reader_face.setTag(readerFaceUrl);
					loadImage(readerFaceUrl);
				}
				else
				{
					loadImage(readerFaceUrl);
				}
			} else {
				holder.reader_face.setTag(readerInfo.get("reader_id"));
				holder.reader_face.setImageDrawable(defaultReaderFace);
			}
			String readerName = (String) readerInfo.get(keyString[2]);
			String reader_sign = (String) readerInfo.get(keyString[3]);
			String readerLocation = (String) readerInfo.get(keyString[4]);
			holder.reader_name.setText(readerName);
			// Signature and location must be non-null; an empty string or the text "null" shows a
			// placeholder instead.
			if (reader_sign.equals("") || reader_sign.equals("null")) {
				holder.reader_sign.setText("未设签名");
			} else {
				holder.reader_sign.setText(reader_sign);
			}
			if (readerLocation.equals("") || readerLocation.equals("null")) {
				holder.reader_location.setText("位置信息未知");
			} else {
				holder.reader_location.setText(readerLocation);
			}
		}
		return convertView;
	}

	private void resetViewHolder(ReaderInfoViewHolder holder) {
	}

	public void loadImage(final String url) {
		// The work runs in onComplete: it reads the bitmap from AppCache, which may be null, and
		// passes it on with what code 5 and the URL.
		mtaskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bm = AppCache.getCachedImage(mContext, url);
				sendMessage(5, url, bm);
			}
		}, 0);
	}

	public void sendMessage(int what, String data, Bitmap bm) {
		// The URL goes in the bundle under "data" and the bitmap in obj; receivers look up the
		// target view by the "data" value.
		Bundle b = new Bundle();
		b.putString("data", data);

		Message m = new Message();
		m.what = what;
		m.obj = bm;
		m.setData(b);

		mHandle.sendMessage(m);
	}
}
