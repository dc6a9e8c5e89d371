/*
 * Binds a chat message list to rows, using the left layout for messages from others and the right
 * layout for the user's own, and turns bracketed face codes into inline images. Avatars load in
 * the background. A per-reader cache of face file names avoids repeat lookups, the image is
 * fetched through the shared task pool, and the bitmap is posted to the UI handler with the row's
 * tag so the screen can match it to the ImageView still carrying that tag.
 */
package com.norvodor.shuyou.push.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天记录：收到的消息在左，自己发的在右，文字中的 [表情] 显示为表情图。头像加载完后以what=5发给界面的handler，data为头像的tag
 */
public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	private Handler mHandle;
	private BaseTaskPool mtaskPool;
	private List<ChatMessage> mMsgList;
	private LayoutInflater mInflater;

	// 读者id -> 头像文件名
	private Map<String, String> mFaces = Collections.synchronizedMap(new HashMap<String, String>());

	public MessageAdapter(Context context, Handler handle, BaseTaskPool taskPool, List<ChatMessage> msgList) {
		this.mContext = context;
		this.mHandle = handle;
		this.mtaskPool = taskPool;
		this.mMsgList = msgList;
		this.mInflater = LayoutInflater.from(context);
	}

	public void upDateMsg(ChatMessage msg) {
		mMsgList.add(msg);
		notifyDataSetChanged();
	}

	public void setMessageList(List<ChatMessage> msgList) {
		mMsgList = msgList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is incoming and 1 is outgoing; with two view types the list recycles a
		// convertView only from the matching layout.
		return mMsgList.get(position).isComMeg() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage item = mMsgList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(item.isComMeg() ? R.layout.chat_item_left : R.layout.chat_item_right, null);
		}
		TextView timeTV = (TextView) convertView.findViewById(R.id.chat_item_time);
		TextView msgTV = (TextView) convertView.findViewById(R.id.chat_item_msg);
		ImageView faceIV = (ImageView) convertView.findViewById(R.id.chat_item_face);
		timeTV.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(item.getTime_samp())));
		msgTV.setText(convertNormalStringToSpannableString(item.getMessage()));
		// Resetting to the placeholder first keeps a recycled row from showing the previous
		// sender's face until the new bitmap arrives.
		faceIV.setImageResource(R.drawable.photo_detail);
		// For example, row 3 from reader 42 gets the tag "3_42", the same string that is sent
		// along with the finished bitmap.
		String tag = position + "_" + item.getFrom_reader_id();
		faceIV.setTag(tag);
		if (!item.isComMeg()) {
			// Own messages take the face from the local ReaderInfo, so loadFaceImage finds a cache
			// entry and never queries the server for them.
			mFaces.put(item.getFrom_reader_id(), ReaderInfo.getInstance().getFace_image());
		}
		loadFaceImage(item.getFrom_reader_id(), tag);
		return convertView;
	}

	// 把文字中的 [表情] 换成表情图
	private CharSequence convertNormalStringToSpannableString(String message) {
		SpannableString value = SpannableString.valueOf(message);
		// Matches any bracketed run without inner brackets, so "hi [x]" matches "[x]"; a match
		// with no entry in the face map stays as typed.
		Matcher matcher = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(value);
		while (matcher.find()) {
			Integer face = PushApplication.getInstance().getFaceMap().get(matcher.group());
			if (face != null) {
				Drawable drawable = mContext.getResources().getDrawable(face);
				drawable.setBounds(0, 0, 40, 40);
				value.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return value;
	}

	private void loadFaceImage(final String reader_id, final String tag) {
		// A cached null or "null" face means the reader has no image, so nothing is loaded and no
		// request is made.
		if (mFaces.containsKey(reader_id)) {
			final String face = mFaces.get(reader_id);
			if (face != null && !face.equals("null")) {
				mtaskPool.addTask(0, new BaseTask() {
					public void onComplete() {
						sendMessage(5, tag, AppCache.getCachedImage(mContext, "http://api.example:6002/images/small/reader_face/" + face));
					}
				}, 0);
			}
			return;
		}
		// Cache miss: ask the server for the reader's info. Rows for the same reader that are
		// bound before the answer arrives each send their own request.
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("readerId", reader_id);
		mtaskPool.addTask(1081, "http://api.example:6001/reader/faceImage", urlParams, new BaseTask() {
			public void onComplete(String httpResult) {
				try {
					BaseMessage baseMsg = AppUtil.getMessage(httpResult);
					if (baseMsg.getCode().equals("10000")) {
						ReaderInfo reader = (ReaderInfo) baseMsg.getResult("ReaderInfo");
						// The name is stored even when it is "null", so later rows skip the
						// request.
						mFaces.put(reader_id, reader.getFace_image());
						if (!reader.getFace_image().equals("null")) {
							sendMessage(5, tag, AppCache.getCachedImage(mContext, "http://api.example:6002/images/small/reader_face/" + reader.getFace_image()));
						}
					}
				} catch (Exception e) {
					// Parse and cast failures are only printed, and the row keeps its placeholder.
					e.printStackTrace();
				}
			}
		}, 0);
	}

	/**
	 * Packs the row tag under the "data" key and the bitmap in obj, for the handler to match
	 * against ImageView tags.
	 */
	private void sendMessage(int what, String data, Bitmap bm) {
		Bundle b = new Bundle();
		b.putString("data", data);
		Message m = new Message();
		m.what = what;
		m.setData(b);
		m.obj = bm;
		mHandle.sendMessage(m);
	}
}
