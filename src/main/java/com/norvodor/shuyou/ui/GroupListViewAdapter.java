/*
 * Shows group rows (cover, name and member count) from a list of maps and loads the covers outside
 * the view-binding path. getView finds row views through the IDs in "to", reads values through the
 * keys in "from", and queues a pool task for the cover. When that task completes, it reads the
 * cached bitmap from AppCache and posts it to the given BaseHandler as message 5. The message's
 * "data" string is position plus URL, the same value getView stores as the cover's tag.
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
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupListViewAdapter extends BaseAdapter{
	
	private BaseHandler mHandle;
	private Context mContext;
    private ArrayList<HashMap<String, Object>> mAppList;
    private LayoutInflater mInflater;
    private BaseTaskPool mtaskPool;
    /**
     * Holds the views of whichever row getView is binding; it is replaced on every call.
     */
    private GroupViewHolder holder;
    
    /**
     * getView reads the keys at indexes 1, 2 and 3 (cover, name, member count), so "from" needs at
     * least four entries; "to" needs at least three view IDs.
     */
    private String[] keyString;
    private int[] valueViewID;
    
    //构造
    public GroupListViewAdapter(Context c, 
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
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copying the arrays means later changes to the caller's arrays don't affect the adapter.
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
        // The position doubles as the ID, so IDs shift after removeItem.
        return position;
    }
    
    /**
     * Removes the item from the caller's shared list and then refreshes the view.
     */
    public void removeItem(int position) { 
    	mAppList.remove(position); 
    	notifyDataSetChanged(); 
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A recycled row reuses its holder and has its text cleared before rebinding. A new row
    	// inflates the item layout and caches its three views in its tag.
    	if (convertView != null) {
    		holder = (GroupViewHolder)convertView.getTag();
        	resetViewHolder(holder);
    	} else {
    		convertView = mInflater.inflate(R.layout.shuyou_group_list_item, null);
        	
        	holder = new GroupViewHolder();
            
            holder.groupCover = (RoundImageView)convertView.findViewById(valueViewID[0]);
            holder.groupName = (TextView)convertView.findViewById(valueViewID[1]);
            holder.groupMemNum = (TextView)convertView.findViewById(valueViewID[2]);
            
        	convertView.setTag(holder);
    	}
    	
    	HashMap<String, Object> groupInfo = mAppList.get(position);
    	if (groupInfo != null) {
    		String groupCover = (String)groupInfo.get(keyString[1]);
    		String groupName = (String)groupInfo.get(keyString[2]);
    		String groupMemNum = (String)groupInfo.get(keyString[3]);
    		
    		String groupCoverUrl = "http://www.bookclub.example:6002/images/small/group_face/" + groupCover;
    		
    		// The tag is the position followed by the URL; for example, position 3 gives "3" plus
    		// the cover URL. The tag changes only when it differs, but the image load is queued in
    		// both branches.
    		if (!(position + groupCoverUrl).equals(holder.groupCover.getTag())) {
        		holder.groupCover.setTag(position + groupCoverUrl);
        		loadImage(position, groupCoverUrl, "listcover");
        	} else {
        		loadImage(position, groupCoverUrl, "listcover");
        	}
        	
        	holder.groupName.setText(groupName);
        	holder.groupMemNum.setText("成员数:" + groupMemNum);
    	}
    	
        return convertView;
    }
    
    private class GroupViewHolder {
    	RoundImageView groupCover;
    	TextView groupName;
    	TextView groupMemNum;
    }
    
    /**
     * Clears only the two texts; the cover keeps its previous bitmap until a new one is set.
     */
    private void resetViewHolder(GroupViewHolder holder_group) {
		holder_group.groupName.setText(null);
		holder_group.groupMemNum.setText(null);
	}
    
	/**
	 * Queues a task on the shared pool. On completion it reads the cached bitmap for url and sends
	 * it with data id + url and the given type.
	 */
	public void loadImage(final int id, final String url, final String type) {
    	mtaskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(mContext, url);
				sendMessage(5, id + url, url, type, bitmap);
			}
    	}, 0);
    }
    
    /**
     * Puts type, url and data in the message Bundle and the bitmap in obj, then sends the message
     * to the handler given at construction.
     */
    public void sendMessage(int what, String data, String url, String type, Bitmap bm){
    	Bundle b = new Bundle();
    	b.putString("type", type);
        b.putString("url", url);
        b.putString("data", data);
        Message m = new Message();
        m.what = what;
        m.setData(b);
        m.obj = bm;
        mHandle.sendMessage(m);
    }

}
