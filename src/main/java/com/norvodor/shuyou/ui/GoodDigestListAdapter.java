/*
 * Binds a list of digest rows, each a HashMap, to list item views. The keyString and valueViewID
 * arrays pair up by index: keys 0 to 3 give the id, text, image list and collect flag, and view
 * ids 0 to 3 give the text view, image, collect button and share button. Image loading runs as a
 * task on the pool, and the bitmap goes to the handler as a message with what 5, so the handler
 * does the drawing. The collect and uncollect listeners store the clicked row through setPosition
 * before starting an async request on the hosting BaseUi, and updateView refreshes one visible
 * row's collect button.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.widget.UpPullReFlashListView;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodDigestListAdapter extends BaseAdapter {

	private Context mContext;
	private BaseHandler mHandle;
	private BaseTaskPool mtaskPool;
	private ArrayList<HashMap<String, Object>> mAppList;
	/**
	 * Map keys read by index; getView and updateView read indexes 0 to 3, so at least four are
	 * needed.
	 */
	private String[] keyString;
	/**
	 * Row layout view ids, read by index 0 to 3 when a new row is inflated.
	 */
	private int[] valueViewID;
	private LayoutInflater mInflater;
	/**
	 * Row index of the last collect or uncollect click, written by the listeners.
	 */
	private int position;
	private UpPullReFlashListView listView;
	private int shareType = 1;
	/**
	 * Holder of the row currently being bound, overwritten on each getView call.
	 */
	private DigestViewHolder holder;

	public GoodDigestListAdapter(Context c, BaseHandler handle, BaseTaskPool taskPool,
			ArrayList<HashMap<String, Object>> appList, int resource, String[] from,
			int[] to) {
		mContext = null;
		mHandle = handle;
		mtaskPool = taskPool;
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Copies are kept, so later changes to the caller's arrays do not alter the bindings.
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
	}

	public void setListView(UpPullReFlashListView view) {
		listView = view;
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
		return position;
	}

	/**
	 * Later rows shift down by one index and are rebound with their new positions on the refresh.
	 */
	public void removeItem(int position) {
		mAppList.remove(position);
		notifyDataSetChanged();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row carries its holder in the view tag. Only the digest text is cleared here,
		// and the other views are set again below.
		if (convertView != null) {
			holder = (DigestViewHolder) convertView.getTag();
			resetViewHolder(holder);
		} else {
			convertView = mInflater.inflate(R.layout.gooddigest_item, null);

			// create new ViewHolder
			holder = new DigestViewHolder();
			holder.digest = (TextView) convertView
					.findViewById(valueViewID[0]);
			holder.image = (ImageView) convertView.findViewById(valueViewID[1]);
			holder.collection = (Button) convertView.findViewById(valueViewID[2]);
			holder.share = (Button) convertView.findViewById(valueViewID[3]);
			convertView.setTag(holder);
		}

		HashMap<String, Object> digestInfo = mAppList.get(position);
		String digest_id="",digest,image,is_collect;
		String[] images ;
		String imageUrl;
		if (digestInfo != null) {
			digest_id = (String) digestInfo.get(keyString[0]);
			digest = (String) digestInfo.get(keyString[1]);
			image = (String) digestInfo.get(keyString[2]);
			is_collect = (String) digestInfo.get(keyString[3]);
			
			// The image field is a ';'-separated list of names. The split array goes to the image
			// viewer and the share popup; the thumbnail is the first name.
			images = TextUtils.split(image, ";");
			// For example, an image value of "a.jpg;b.jpg" gives a thumbnail URL ending in
			// "dailyword_image/a.jpg". An empty value splits to an empty array, but in that case
			// the image view is hidden below.
			imageUrl = "http://www.bookserver.example:6002/images/small/dailyword_image/"+(images.length > 0 ? images[0] : "");

			// An empty digest leaves the text view as it was; otherwise two tabs and a space
			// indent the text.
			if(!digest.equals("")) holder.digest.setText("\t\t "+ digest);
			
			// load imageView
			if(image.equals("")) {
				holder.image.setVisibility(View.GONE);
			} else {
				holder.image.setVisibility(View.VISIBLE);
				// The tag is the position joined to the URL, which is the same key loadImage sends
				// as message data. For example, row 3 gives "3" followed by the URL. Both branches
				// request the load, so every bind queues one.
				if (!(position + imageUrl).equals(holder.image.getTag())) {
					holder.image.setTag(position + imageUrl);
					loadImage(position, imageUrl, "digest");
				} else {
					loadImage(position, imageUrl, "digest");
				}
			}
		
			// A flag of "1" shows the uncollect button. Any value other than "0" or "1" leaves the
			// button's text and listener as they were, which may come from a recycled row.
			if(is_collect.equals("0")) {
				holder.collection.setText("收藏");
				holder.collection.setOnClickListener(new addCollectListener(position,digest_id));
			} else if(is_collect.equals("1")) {
				holder.collection.setText("取消收藏");
				holder.collection.setOnClickListener(new delCollectListener(position,digest_id));
			}
			
			// One listener serves both the image and the share button, and onClick tells them
			// apart by view id.
			DigestInfoClickListerner digestClick = new DigestInfoClickListerner(digest_id,digest,images);
			holder.image.setOnClickListener(digestClick);
			holder.share.setOnClickListener(digestClick);
		}
		return convertView;
	}

	/**
	 * Only an on-screen row is updated. The child index is index minus the first visible position,
	 * so index 7 with row 5 first visible gives child 2. Rows above the screen return through a
	 * negative offset, and rows below it return through a null child.
	 */
	public void updateView(int index) {
		int visiblePos = listView.getFirstVisiblePosition();
		int offset = index - visiblePos;

		if (offset < 0)
			return;

		String is_collect;
		View view = listView.getChildAt(offset);
		if (view == null)
			return;
		HashMap<String, Object> digestInfo = mAppList.get(index);
		DigestViewHolder holderNew = (DigestViewHolder) view.getTag();

		String digest_id = (String) digestInfo.get(keyString[0]);
		is_collect = (String) digestInfo.get(keyString[3]);
		if(is_collect.equals("0")) {
			holderNew.collection.setText("收藏");
			holderNew.collection.setOnClickListener(new addCollectListener(position,digest_id));
		} else if(is_collect.equals("1")) {
			holderNew.collection.setText("取消收藏");
			holderNew.collection.setOnClickListener(new delCollectListener(position,digest_id));
		}
	}
	
	private void resetViewHolder(DigestViewHolder holder_n) {
		holder_n.digest.setText(null);
	}

	private class DigestViewHolder {
		TextView digest;
		ImageView image;
		Button collection;
		Button share;
	}
	
	/**
	 * The cached image lookup runs inside a pool task. The id and URL are joined into the message
	 * data so the handler can match the bitmap to the image view's tag.
	 */
	public void loadImage(final int id, final String url, final String type) {

		mtaskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(mContext, url);
				sendMessage(5, type, id + url, url, bitmap);
			}
		}, 0);
	}
	
	/**
	 * The bundle carries the url, data key and type, while the bitmap rides in obj; what tells the
	 * handler the kind of message.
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
	
	private class DigestInfoClickListerner implements View.OnClickListener {

		private String digest_id = null;
		private String digest = null;
		private String[] images = null;

		DigestInfoClickListerner(String id, String digest, String[] image) {
			digest_id = id;
			this.digest = digest;
			images = image;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gooddigest_image:
				// Opens the image viewer at the first image, using the large-image base URL.
				// Refresh is turned off on the host before the overlay is shown.
				Bundle param = new Bundle();
				param.putStringArray("images", images);
				param.putInt("image_position", 0);
				param.putString("url", "http://www.bookserver.example:6002/images/big/dailyword_image/");
				((BaseUi)mContext).setNeedRefresh(false);
				((BaseUi) mContext).overlay(UiImage.class, param);
				break;
			case R.id.gooddigest_share:
				// Sharing requires login. Without it, a toast is shown and the login screen is
				// overlaid instead.
				if(BaseAuth.isLogin()) {
					// a digest without picture has an empty image list
					String digestImage = "http://www.bookserver.example:6002/images/small/dailyword_image/"
							+(images.length > 0 ? images[0] : "");
					// The share link points at the digest's page, keyed by its id.
					String digesturl="http://www.bookserver.example:6002/shanghui_web/share_pages/daily_word.php?dailywordId="+digest_id;
					
					// Builds the popup with the title, thumbnail, text and link, and the QQ, Weibo
					// and WeChat API objects it shares through.
					SharePopupWindow shares = new SharePopupWindow(mContext, "每日书摘",
								digestImage, digest, digesturl,Tencent.createInstance(UiLogin.mAppid, mContext),
								new QQShare(mContext, QQAuth.createInstance(UiLogin.mAppid, mContext).getQQToken()),
								WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY"),WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID"));
					shares.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				} else {
					Toast.makeText(mContext, "您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
					((BaseUi) mContext).overlay(UiLogin.class);
				}
				break;
			default:
				break;
			}
		}

	}

	
	private class addCollectListener implements View.OnClickListener {

		private String digest_id;
		private int position;

		public addCollectListener(int pos,String id) {
			position = pos;
			digest_id = id;
		}

		@Override
		public void onClick(View v) {
			// The row is stored first, so getPosition reports this row while the request is
			// pending.
			setPosition(position);
			HashMap<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("type", "1");
			urlParams.put("itemId", digest_id);
			// Request code 1074 adds the digest, using type "1" and the digest id as itemId.
			// Exceptions are only printed, so a failed start shows nothing to the user.
			try {
				((BaseUi) mContext).doTaskAsync(
						1074,
						"http://www.bookserver.example:6001/favorites/favoritesAdd",
						urlParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class delCollectListener implements View.OnClickListener {

		private String digest_id;
		private int position;

		public delCollectListener(int pos, String id) {
			position = pos;
			digest_id = id;
		}

		@Override
		public void onClick(View v) {
			// Mirrors the add listener, but sends request code 1075 to the delete endpoint.
			setPosition(position);
			HashMap<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("type", "1");
			urlParams.put("itemId", digest_id);
			try {
				((BaseUi) mContext).doTaskAsync(
						1075,
						"http://www.bookserver.example:6001/favorites/favoritesDel",
						urlParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
