/*
 * Binds a list of activity maps to rows built from one layout, reusing each row's holder and
 * fetching its picture on the task pool. getView fills the texts, tags the ImageView with the
 * picture URL and queues loadImage. The task reads the picture, and sendMessage posts it with that
 * URL to the caller's handler, which puts it in the row still tagged with it.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.util.AppCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keys in from are read at indexes 1 to 5 (from[0] is the activity id, read by the callers' click
 * listeners) and view IDs in to at indexes 0 to 4: title, picture, start time, end time, address.
 */
public class ActivityListAdapter extends BaseAdapter{
	
	private BaseHandler mHandle;
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private BaseTaskPool mtaskPool;
	private int mResource;
	/**
	 * Holder of the row being bound; it is valid only within one getView call.
	 */
	private ActivityViewHolder holder;
	
	private String[] keyString;
	private int[] valueViewID;
	
	//构造
	public ActivityListAdapter(Context c, 
								BaseHandler handle,
								BaseTaskPool taskPool,
								ArrayList<HashMap<String, Object>> appList,
								int resource,
								String[] from,
								int[] to)
	{
		mHandle = handle;
		mtaskPool = taskPool;
		mAppList = appList;
		mContext = c;
		mResource = resource;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Copies the arrays, so later changes to the caller's arrays do not reach the adapter.
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
	}
	
	//总条数
	@Override
	public int getCount() 
	{
		return mAppList.size();
	}
	
	//获得某一位置的数据
	@Override
	public Object getItem(int position) 
	{
		return mAppList.get(position);
	}
	
	//获得唯一标识
	@Override
	public long getItemId(int position) 
	{
		// Ids are positions, so they shift when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as its tag, so its views are not looked up
		// again.
		if (convertView != null) {
			holder = (ActivityViewHolder)convertView.getTag();
		} else {
			convertView = mInflater.inflate(mResource, null);
			
			holder = new ActivityViewHolder();
			
			holder.title = (TextView)convertView.findViewById(valueViewID[0]);
			holder.image = (ImageView)convertView.findViewById(valueViewID[1]);
			holder.beginTime = (TextView)convertView.findViewById(valueViewID[2]);
			holder.endTime = (TextView)convertView.findViewById(valueViewID[3]);
			holder.address = (TextView)convertView.findViewById(valueViewID[4]);
			
			convertView.setTag(holder);
		}
		
		HashMap<String, Object> activityInfo = mAppList.get(position);
		if (activityInfo != null) {
			// from is offset by one against to because from[0] is the id, so from[2] pairs with
			// to[1].
			String image = (String)activityInfo.get(keyString[2]);
			
			holder.title.setText((String)activityInfo.get(keyString[1]));
			holder.beginTime.setText((String)activityInfo.get(keyString[3]));
			holder.endTime.setText((String)activityInfo.get(keyString[4]));
			holder.address.setText((String)activityInfo.get(keyString[5]));
			
			// The picture URL is the view tag, and the same URL comes back as "data" with the
			// loaded picture, so the callers' handlers find the row with findViewWithTag. A recycled
			// row keeps its old picture until the new one arrives.
			String imageUrl = "http://www.readers.example:6002/images/small/activity_image/" + image;
			holder.image.setTag(imageUrl);
			// An empty name still sets the tag but skips the load.
			if (!image.equals("")) {
				loadImage(imageUrl, "activity");
			}
		}
		
		return convertView;
	}
	
	private class ActivityViewHolder {
		TextView title;
		ImageView image;
		TextView beginTime;
		TextView endTime;
		TextView address;
	}
	
	/**
	 * Reads the cached picture in the task pool and posts it to the handler as message 5.
	 */
	public void loadImage(final String url, final String type) {
		mtaskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(mContext, url);
				// 5 is the message code the handlers test for a loaded picture.
				sendMessage(5, url, type, bitmap);
			}
		}, 0);
	}
	
	public void sendMessage(int what, String url, String type, Bitmap bm){
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("url", url);
		// The URL goes under both "url" and "data"; the handlers look up the row by "data".
		b.putString("data", url);
		Message m = new Message();
		m.what = what;
		m.setData(b);
		// The bitmap travels in obj, and the handlers check it for null before showing it.
		m.obj = bm;
		mHandle.sendMessage(m);
	}

}
