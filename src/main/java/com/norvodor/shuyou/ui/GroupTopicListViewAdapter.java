/*
 * Binds a list of topic maps to rows of a list, reusing each inflated row through a view holder
 * stored as the row's tag. The constructor copies the key names and view IDs; getView then reads
 * values by key (indices 1 to 7) and writes them into five TextViews found by ID (indices 0 to 4).
 * The creation time is rewritten by TimeToCreate into a relative or shortened label. A caller can
 * store and read back a pending delete position, then call removeItem, which changes the shared
 * list and refreshes the rows.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvodor.shuyou.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroupTopicListViewAdapter extends BaseAdapter
{
	 private Context mContext;
	 private ArrayList<HashMap<String, Object>> mAppList;
	 private LayoutInflater mInflater;
	 private String[] keyString;
	 private int[] valueViewID;
	 /**
	  * Shared across getView calls and reassigned on every call, so it only ever refers to the row
	  * currently being bound.
	  */
	 private TopicViewHolder holder;
	 private int delposition;
	public GroupTopicListViewAdapter(Context c,
			ArrayList<HashMap<String, Object>> appList, int resource,
			String[] from, int[] to) {
        mAppList = appList;
        mContext = c;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Copying the arrays means later changes to the caller's arrays do not change which keys
        // or views this adapter uses.
        keyString = new String[from.length];
        valueViewID = new int[to.length];
        System.arraycopy(from, 0, keyString, 0, from.length);
        System.arraycopy(to, 0, valueViewID, 0, to.length);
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
	 * 设置删除的Itemposition
	 * @param position
	 */
	public void setDelPosition(int position)
	{
		delposition = position;
	}
	
	public int getDelPosition()
	{
		return delposition;
	}
	
	/**
	 * 删除适配器数据
	 * @param position
	 */
	public void removeItem(int position) {
		// The list is the caller's own list, so the removal is visible to the caller too. A
		// position outside the list throws IndexOutOfBoundsException; notifyDataSetChanged makes
		// the list view redraw with the shorter data.
		mAppList.remove(position);
		notifyDataSetChanged();
	}
	
	
	/**
	 * 页面的内部类
	 *
	 */
	 private class TopicViewHolder
	 {
		 TextView topic_name;
		 TextView topic_time;
		 TextView topic_review;
		 TextView topic_zan;
		 TextView topic_context;
	 }
	 
	 private void resetViewHolder(TopicViewHolder viewHolder)
	 {
		 viewHolder.topic_name.setText(null);
		 viewHolder.topic_time.setText(null);
		 viewHolder.topic_review.setText(null);
		 viewHolder.topic_zan.setText(null);
		 viewHolder.topic_context.setText(null);
	 }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView != null){
			holder = (TopicViewHolder) convertView.getTag();
			// A recycled row still shows the previous topic's text, so it is cleared before
			// binding. A null map entry therefore leaves an empty row.
			resetViewHolder(holder);
		}else{
			convertView = mInflater.inflate(R.layout.group_topic_item, null);
			
			holder = new TopicViewHolder();
			// The row layout is fixed to group_topic_item, and the `to` array must hold at least
			// five IDs in the order name, time, review, like count, content.
			holder.topic_name = (TextView) convertView.findViewById(valueViewID[0]);
			holder.topic_time = (TextView) convertView.findViewById(valueViewID[1]);
			holder.topic_review = (TextView) convertView.findViewById(valueViewID[2]);
			holder.topic_zan = (TextView) convertView.findViewById(valueViewID[3]);
			holder.topic_context = (TextView) convertView.findViewById(valueViewID[4]);
			
			convertView.setTag(holder);
		}
		
		HashMap<String, Object> topicInfo = mAppList.get(position);
		if (topicInfo != null)
		{
			// The `from` array must hold at least eight keys, since index 7 is read. Every value
			// is cast to String, so a non-String value throws ClassCastException.
			String topicname = (String)topicInfo.get(keyString[1]);
			String groupName = (String)topicInfo.get(keyString[2]);
			String topictime = (String)topicInfo.get(keyString[3]);
			String topicExtra = (String)topicInfo.get(keyString[4]);
			String zan =(String)topicInfo.get(keyString[5]);
			String topicreview = (String)topicInfo.get(keyString[6]);
			String topiccontext = (String)topicInfo.get(keyString[7]);
			
			holder.topic_name.setText(topicname);
			// The stored time must follow the "yyyy-MM-dd HH:mm:ss" layout that TimeToCreate
			// slices by fixed character positions.
			String time = TimeToCreate(topictime);
			holder.topic_time.setText(time);
			holder.topic_zan.setText(zan+"赞");
			holder.topic_review.setText(topicreview+"回应");
			holder.topic_context.setText(topiccontext);
			
		}
		
		
        return convertView;
    }
	
	

	private String TimeToCreate(String createtime)
	{
		// The current time is formatted in the same layout as the stored time, in the device's
		// default time zone, so both strings can be compared by substring.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");     
		Date curDate = new Date(System.currentTimeMillis());
		String curtime = formatter.format(curDate);
		String cur_year = curtime.substring(0, 4);
		// Characters 5 to 10 hold month and day together, so the check below is really a
		// same-calendar-day test.
		String cur_month = curtime.substring(5, 10);
		int cur_hour = Integer.parseInt(curtime.substring(11, 13));
		int cur_minute = Integer.parseInt(curtime.substring(14, 16));
		
		String create_year = createtime.substring(0, 4);
		String create_month = createtime.substring(5, 10);
		int create_hour = Integer.parseInt(createtime.substring(11, 13));
		int create_minute = Integer.parseInt(createtime.substring(14, 16));
		
		if(!cur_year.equals(create_year))
			return createtime.substring(0, 10);
		
		if(!cur_month.equals(create_month))
			return createtime.substring(5, 10);
		
		// Both times become minutes since midnight. For example, now 14:30 gives 870 and a post at
		// 12:05 gives 725; the difference of 145 yields 145/60 = 2, so "2小时前".
		int cur_time = cur_hour*60 + cur_minute;
		int create_time  = create_hour*60 + create_minute;
		int temp = cur_time - create_time;
		String result;
		if(temp > 1440)
		{
			result = createtime.substring(11);
		}
		else if(temp >= 60 )
		{
			result = temp/60 +"小时前";
		}
		else if(temp > 0)
		{
			// A post at 14:10 seen at 14:30 gives 20, so "20分钟前". A zero or negative difference
			// falls through to "1分钟前".
			result = temp +"分钟前";
		}else{
			result = "1分钟前";
		}
		return result;
	}
	
}
