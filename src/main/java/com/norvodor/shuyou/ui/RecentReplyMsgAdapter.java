/*
 * Binds recent reply entries from a caller-owned LinkedList to list rows: each row gets a default
 * avatar, a relative time, the message text and an unread marker, then starts a background request
 * for the sender's profile. Results go back through the host Handler as Messages with what 5, a
 * Bundle of type, data and url, and any Bitmap in obj. The receiver finds the target view by the
 * tags that loadImagebyReaderID sets. setListView must run before updateView, because updateView
 * reads the list's visible children. The list is the caller's own object, so removals here also
 * change the caller's list.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.RecentReplyItem;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.util.UIUtil;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.HashMap;
import java.util.LinkedList;

public class RecentReplyMsgAdapter extends BaseAdapter {
	
	private Context mContext;
	private LinkedList<RecentReplyItem> mData;
	private LayoutInflater mInflater;
	private Handler mHandle;
	private BaseTaskPool mtaskPool;
	private ListView listView ;
	private Drawable defaultReaderFace;
	
	public RecentReplyMsgAdapter(Context context,Handler handle,BaseTaskPool taskPool,LinkedList<RecentReplyItem> data,ListView listview) {
		this.mContext=context;
		this.mHandle=handle;
		this.mtaskPool=taskPool;
		this.mInflater=LayoutInflater.from(context);
		this.mData=data;
		// Loaded once and reused to reset each bound row before its avatar request finishes.
		defaultReaderFace=mContext.getResources().getDrawable(R.drawable.photo_detail);
	}
	
	public void setListView(ListView view){
		this.listView = view;
	}

	public void remove(int position){
		// An index at or beyond the size is ignored, and the list stays unchanged.
		if (position < mData.size()){
			mData.remove(position);
			this.notifyDataSetChanged();
		}
	}
	
	public void remove(RecentItem item){
		// Matching uses equals through contains and remove(Object), so only an equal element is
		// removed.
		if (mData.contains(item)){
			mData.remove(item);
			this.notifyDataSetChanged();
		}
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
		// The id is the position, so ids shift after any removal.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecentReplyItem recentItem=mData.get(position);
		// A recycled row keeps its old views, so every field below is overwritten on each bind.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.recent_listview_item,null);
		}
		String readerID=recentItem.getSource_reader_id();
		
		TextView nickTV=(TextView) convertView.findViewById(R.id.recent_list_item_name);
		TextView msgTV=(TextView) convertView.findViewById(R.id.recent_list_item_msg);
		TextView numTV=(TextView) convertView.findViewById(R.id.unreadmsg);
		TextView timeTV=(TextView) convertView.findViewById(R.id.recent_list_item_time);
		CircleImageView headIV=(CircleImageView) convertView.findViewById(R.id.icon);
		// A recycled view may still show another reader's face, so the default is set until the
		// async result replaces it.
		headIV.setImageDrawable(defaultReaderFace);
		timeTV.setText(UIUtil.TimeToCreate(recentItem.getTime()));
		// Type "5" text is rendered as HTML. Text that is exactly "no content" is replaced by a
		// type label; for example, type "2" shows the book comment reply label.
		if (recentItem.getType().equals("5")){
			msgTV.setText(Html.fromHtml(recentItem.getText_content()));
		}else if (recentItem.getText_content().equals("no content")){
			msgTV.setText(this.getReplyTypeDescr(recentItem.getType()));
		}else{
			msgTV.setText(recentItem.getText_content());
		}
		
		this.loadImagebyReaderID(headIV,nickTV,position,readerID);
		// A non-numeric count throws NumberFormatException from this bind.
		int num=Integer.parseInt(recentItem.getNum());
		if(num>0){
			numTV.setVisibility(View.VISIBLE);
		}else
		{
			numTV.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	public void updateView(int index){
		// This maps the adapter index to a child of the visible rows. For example, index 7 with
		// first visible 5 gives child 2.
		int visiblePos = listView.getFirstVisiblePosition();
        int offset = index - visiblePos;
        if(offset >= 0 ){
            View view = listView.getChildAt(offset);
            TextView tv = (TextView) view.findViewById(R.id.unreadmsg);
            tv.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Codes "1" to "5" map to fixed labels, and any other value is returned unchanged.
	 */
	public String getReplyTypeDescr(String replyType){
		if (replyType.equals("1")){
			replyType = "回复了活动评论";
		}else if (replyType.equals("2")){
			replyType = "回复了图书评论";
		}else if (replyType.equals("3")){
			replyType = "回复了话题评论";
		}else if (replyType.equals("4")){
			replyType = "回应了您的话题";
		}else if (replyType.equals("5")){
			replyType = "点击查看详情";
		}
		return replyType;
	}
	
	/**
	 * Runs on the task pool and posts the cached bitmap with the url as the data key.
	 */
	public void loadImage(final String url){
		mtaskPool.addTask(0, new BaseTask(){
			public void onComplete(){
				Bitmap bm=AppCache.getCachedImage(mContext, url);
				sendMessage(5, "groupImage", url, "",bm);
			}
		}, 0);
	}

	public void loadImage(final int id, final String reader_id, final String url,final int position) {
		mtaskPool.addTask(0, new BaseTask(){
			public void  onComplete(){
				Bitmap bitmap = AppCache.getCachedImage(mContext, url);
				// The key is position followed by reader id, the same form as the avatar tag set
				// in loadImagebyReaderID.
				sendMessage(5,"faceImg",position+""+reader_id, "",bitmap);
			}
		}, 0);
	}
	
	public void loadImagebyReaderID(final ImageView image, final TextView nickTv,final int position,final String reader_id) {
		// The nickname view is tagged with the position alone, for example "3". The avatar is
		// tagged with the position plus the reader id, for example 3 and "42" give "342".
		nickTv.setTag(Integer.toString(position));
		image.setTag(position+reader_id);
		
		HashMap<String, String> urlParams=new HashMap<String, String>();
		urlParams.put("readerId", reader_id);
		mtaskPool.addTask(1081, "http://api.example:6001/reader/faceImage", urlParams, new BaseTask(){
			public void  onComplete(String httpResult){
				try{
					BaseMessage baseMsg=AppUtil.getMessage(httpResult);
					// Nothing is posted unless the response code equals "10000". The nickname is
					// posted first, in the url slot, keyed by position.
					if (baseMsg.getCode().equals("10000")) {
						ReaderInfo reader=(ReaderInfo) baseMsg.getResult("ReaderInfo");
						sendMessage(5,"ReplyNick",Integer.toString(position),reader.getNickname(),null);
						// A face image value of the string "null" means no avatar, so the default
						// drawable stays.
						if(!reader.getFace_image().equals("null")){	
							String url="http://api.example:6002/images/small/reader_face/"+reader.getFace_image();
							Bitmap bitmap = AppCache.getCachedImage(mContext, url);
							sendMessage(5,"ReplyfaceImg",position+""+reader_id, "",bitmap);
						}	
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 0);
	}
	
	/**
	 * For "ReplyNick" messages the "url" key carries the nickname, not a url.
	 */
	public void sendMessage(int what,String type,String data,String url,Bitmap bm){
		Bundle b=new Bundle();
		b.putString("url", url);
		b.putString("data", data);
		b.putString("type", type);
		Message m=new Message();
		m.what=what;
		m.setData(b);
		m.obj=bm;
		mHandle.sendMessage(m);
	}

}
