/*
 * Binds a list of activity reviews, one map per row, to recycled list rows, and routes each row's
 * taps to the hosting BaseUi screen. The constructor's key array selects values from each map and
 * its id array finds the row views, both by fixed index. Images load through the task pool, which
 * posts each bitmap to the handler tagged with the same position-plus-URL string set as the target
 * view's tag. Praise and delete taps send async tasks 1069 and 1070 through the host and record
 * the row in delposition. All rows share one MediaPlayer and one play flag, so only one voice clip
 * plays at a time.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ExpandingTextView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The Context passed in must be a BaseUi, because every click handler casts mContext to it to
 * start tasks, show toasts and open screens.
 */
public class ActivityReviewListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater; 
	/**
	 * Held by reference, not copied, so removeItem also changes the caller's list and the caller's
	 * changes show up on the next bind.
	 */
	private ArrayList<HashMap<String, Object>> mAppList; //Data
	/**
	 * Map keys in a fixed order: getView reads indices 0 to 11, and updateView reads index 10 for
	 * the praise count.
	 */
	private String[] keyString;
	/**
	 * View ids in a fixed order: getView reads indices 0 to 16 into the holder, so this array
	 * needs at least 17 entries.
	 */
	private int[] valueViewID;
	private Drawable defaultImageCover;	
	/**
	 * Receives each image load as a Message with what set to 5.
	 */
	private BaseHandler mHandle;
	private BaseTaskPool mtaskPool;
	/**
	 * Reassigned on every getView call, so it always holds the holder of the row bound most
	 * recently.
	 */
	private CommentViewHolder holder;
	/**
	 * One player shared by all rows; a new start tap releases the previous player before making a
	 * new one.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * True from the moment a start tap begins preparing until a stop tap, completion or an error;
	 * a tap on any row's play button reads it.
	 */
	private boolean mPlayState;
	private int mPlayCurrentPosition;
	private String time;
	/**
	 * Row index recorded by the praise and delete clicks before their tasks are sent, and read
	 * back through getDelPosition.
	 */
	private int delposition;
	private UpPullReFlashListView listView ;
	/**
	 * Refreshed from BaseAuth on every bind; it decides whether the delete button shows.
	 */
	String readerid=null;
	/**
	 * Large-image base path handed to the image screen, while the rows themselves load thumbnails
	 * from the small-image path.
	 */
	private String url="http://www.bookfriends.example:6002/images/big/activityreview_image/";


	/**
	 * One holder per inflated row, stored as that row's tag so a recycled row skips the
	 * findViewById calls.
	 */
	private class CommentViewHolder {
		CircleImageView face ;
		TextView nickname,location,praise_count,VoiceTime,createtime;
		ExpandingTextView comment;
		LinearLayout voice_layout,huifu,image_layout,zan;
		ImageView image1,image2,image3,delete,VoicePlay;
		ProgressBar VoiceProgressBar;
	}





	/**
	 * The from and to arrays are copied, so later edits to the caller's arrays do not change how
	 * rows are bound.
	 */
	public ActivityReviewListAdapter(Context c, BaseHandler handle, 
			BaseTaskPool taskPool,ArrayList<HashMap<String, Object>> appList,
			int resource,String[] from, int[] to){
		mHandle=handle;
		mtaskPool=taskPool;
		mAppList=appList; 
		mContext=c;		
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		keyString = new String[from.length];   
		valueViewID = new int[to.length];   
		System.arraycopy(from, 0, keyString, 0, from.length);   
		System.arraycopy(to, 0, valueViewID, 0, to.length); 
		defaultImageCover= c.getResources().getDrawable(R.drawable.image_bacl);
	}

	/**
	 * Needed before updateView, which uses this list to find on-screen rows.
	 */
	public void setListView(UpPullReFlashListView list){
		listView = list;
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
		// The id is the position, so ids of later rows shift down by one after removeItem.
		return position;
	}
	/**
	 * Removes the map from the shared list and redraws; rows after it move up one position.
	 */
	public void removeItem(int position){
		mAppList.remove(position);
		notifyDataSetChanged();
	}
	public void setDelPosition(int position){
		delposition=position;
	}
	public int getDelPosition(){
		return delposition;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old holder; only the texts are cleared here, while visibility,
		// images and listeners are set again below.
		if(convertView != null){
			holder = (CommentViewHolder) convertView.getTag();
			resetViewHolder(holder);
		}else{	

			// Inflated with no parent, so the row is not attached here and the ListView adds it
			// itself.
			convertView = mInflater.inflate(R.layout.comments_list_item,null);
			holder = new CommentViewHolder();

			//给ViewHolder赋值
			holder.face = (CircleImageView)convertView.findViewById(valueViewID[0]);
			holder.nickname = (TextView)convertView.findViewById(valueViewID[1]);
			holder.location = (TextView)convertView.findViewById(valueViewID[2]);
			holder.zan = (LinearLayout)convertView.findViewById(valueViewID[3]);
			holder.praise_count = (TextView)convertView.findViewById(valueViewID[4]);
			holder.comment = (ExpandingTextView)convertView.findViewById(valueViewID[5]);
			holder.image_layout= (LinearLayout)convertView.findViewById(valueViewID[6]);
			holder.image1 = (ImageView)convertView.findViewById(valueViewID[7]);
			holder.image2 = (ImageView)convertView.findViewById(valueViewID[8]);
			holder.image3 = (ImageView)convertView.findViewById(valueViewID[9]);
			holder.voice_layout  =(LinearLayout)convertView.findViewById(valueViewID[10]);
			holder.VoicePlay = (ImageView)convertView.findViewById(valueViewID[11]);
			holder.VoiceProgressBar = (ProgressBar)convertView.findViewById(valueViewID[12]);
			holder.VoiceTime = (TextView)convertView.findViewById(valueViewID[13]);
			holder.createtime = (TextView)convertView.findViewById(valueViewID[14]);
			holder.huifu = (LinearLayout)convertView.findViewById(valueViewID[15]);
			holder.delete = (ImageView)convertView.findViewById(valueViewID[16]);

			//将设置好的属性集保存到缓存,供一下次直接调用;   
			convertView.setTag(holder);
		}

		// A null map returns the row without binding it, still showing whatever the reset left.
		final HashMap<String, Object> commentInfo = mAppList.get(position);
		if(commentInfo!=null){
			// Every value is cast to String; face, location and images use the literal text "null"
			// to mean absent, and comment, face and voicetime go through equals calls, so they
			// must not be null.
			final String reader_id = (String) commentInfo.get(keyString[0]);
			final String review_id = (String) commentInfo.get(keyString[1]);
			final String nickname = (String) commentInfo.get(keyString[2]);
			final String face = (String) commentInfo.get(keyString[3]);
			String faceurl="http://www.bookfriends.example:6002/images/small/reader_face/"+face;
			final String comment = (String) commentInfo.get(keyString[4]);
			final String images=(String) commentInfo.get(keyString[5]);	
			final String voiceurl="http://www.bookfriends.example:6002/voices/activity_review/"+(String) commentInfo.get(keyString[6]);
			final String voicetime=(String) commentInfo.get(keyString[7]);
			final String location = (String) commentInfo.get(keyString[8]);
			String createtime=(String) commentInfo.get(keyString[9]);
			final String praisecount=(String) commentInfo.get(keyString[10]);
			final String activity_id = (String) commentInfo.get(keyString[11]);
			// With no face, the tag is the reader id and the default avatar is set at once;
			// otherwise the tag matches the data string loadImage sends, for example position 3
			// with file f.jpg gives "3" followed by the face URL.
			if(face.equals("null")){
				holder.face.setTag(reader_id);
				holder.face.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_touxiang));
			}else{
				// Both branches request the image; the tag is written only when it differs, so it
				// always names the current row's image before the bitmap arrives.
				if(!(position+faceurl).equals(holder.face.getTag())){
					holder.face.setTag(position+faceurl);
					loadImage(position,faceurl,"faceimage");
				}else{
					loadImage(position,faceurl,"faceimage");
				}
			}

			holder.nickname.setText(nickname);
			if(!"null".equals(location)){
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(location);
			}else{
				holder.location.setVisibility(View.GONE);
			}
			//若是本人评论,则可以删除
			readerid = BaseAuth.getReader().getReader_id();
			if(reader_id.equals(readerid)){
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new DeleteListener(review_id,position));
			}else{
				holder.delete.setVisibility(View.GONE);
			}
			holder.praise_count.setText("赞("+praisecount+")");
			// An empty comment hides the view; any other text is parsed as HTML before display.
			if(!comment.equals("")){
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setTextView(Html.fromHtml(comment));
			}else{
				holder.comment.setVisibility(View.GONE);
			}

			// Image names are joined with semicolons; "a.jpg;b.jpg" splits into two names, shows
			// image1 and image2 and hides image3. Only one, two or three entries are matched
			// below.
			if("null".equals(images)){
				holder.image_layout.setVisibility(View.GONE);
			}else{
				final String[] image = TextUtils.split(images, ";");
				holder.image_layout.setVisibility(LinearLayout.VISIBLE);				
				int i=image.length;
				if(i==1){
					String imageurl1="http://www.bookfriends.example:6002/images/small/activityreview_image/"+image[0];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.GONE);
					holder.image3.setVisibility(View.GONE);
					if(!(position+imageurl1).equals(holder.image1.getTag())){
						holder.image1.setTag(position+imageurl1);
						loadImage(position,imageurl1,"image");
					}else{
						loadImage(position,imageurl1,"image");
					}
					// Each tap opens the image screen with the whole name array and the index of
					// the tapped picture.
					holder.image1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							GotoUiImage(image,0,url);
						}
					});
				}
				if(i==2){
					String imageurl1="http://www.bookfriends.example:6002/images/small/activityreview_image/"+image[0];
					String imageurl2="http://www.bookfriends.example:6002/images/small/activityreview_image/"+image[1];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.GONE);
					if(!(position+imageurl1).equals(holder.image1.getTag())){
						holder.image1.setTag(position+imageurl1);
						loadImage(position,imageurl1,"image");
					}else{
						loadImage(position,imageurl1,"image");
					}
					if(!(position+imageurl2).equals(holder.image2.getTag())){
						holder.image2.setTag(position+imageurl2);
						loadImage(position,imageurl2,"image");
					}else{
						loadImage(position,imageurl2,"image");
					}
					holder.image1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							GotoUiImage(image,0,url);
						}
					});
					holder.image2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							GotoUiImage(image,1,url);
						}
					});
				}
				if(i==3){
					String imageurl1="http://www.bookfriends.example:6002/images/small/activityreview_image/"+image[0];
					String imageurl2="http://www.bookfriends.example:6002/images/small/activityreview_image/"+image[1];
					String imageurl3="http://www.bookfriends.example:6002/images/small/activityreview_image/"+image[2];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.VISIBLE);					

					if(!(position+imageurl1).equals(holder.image1.getTag())){
						holder.image1.setTag(position+imageurl1);
						loadImage(position,imageurl1,"image");
					}else{
						loadImage(position,imageurl1,"image");
					}
					if(!(position+imageurl2).equals(holder.image2.getTag())){
						holder.image2.setTag(position+imageurl2);
						loadImage(position,imageurl2,"image");
					}else{
						loadImage(position,imageurl2,"image");
					}
					if(!(position+imageurl3).equals(holder.image3.getTag())){
						holder.image3.setTag(position+imageurl3);
						loadImage(position,imageurl3,"image");
					}else{
						loadImage(position,imageurl3,"image");
					}
					holder.image1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							GotoUiImage(image,0,url);
						}
					});
					holder.image2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							GotoUiImage(image,1,url);
						}
					});
					holder.image3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							GotoUiImage(image,2,url);
						}
					});
				}
			}		
			// A length of "0" hides the voice bar; any other value must parse as an integer, for
			// example "12" shows 12″ and later sets the progress maximum to 12.
			if(!voicetime.equals("0")){
				holder.voice_layout.setVisibility(View.VISIBLE);
				int time=Integer.parseInt(voicetime);
				holder.VoiceTime.setText(voicetime+"″");
				// The listener captures this row's holder and clip, so its progress updates go to
				// the row bound here.
				holder.VoicePlay.setOnClickListener(new StartClickListener(holder,voiceurl,time));
			}else{
				holder.voice_layout.setVisibility(View.GONE);
			}
			// Turns the stored timestamp into the short label shown on the row.
			time = TimeToCreate(createtime);
			holder.createtime.setText(time);
			holder.zan.setOnClickListener(new ZanClickListener(review_id,position));
			// Passes the activity, author, review and nickname on to the reply screen.
			holder.huifu.setOnClickListener(new HuiClickListener(activity_id,reader_id,review_id,nickname));
			//查看用户详细信息
			ReaderInfoClickListerner readerClick = new ReaderInfoClickListerner(reader_id);
			holder.face.setOnClickListener(readerClick);
			holder.nickname.setOnClickListener(readerClick);
		}
		return convertView;
	}

	/**
	 * Clears only the texts; images, visibility and click listeners stay until getView sets them
	 * again.
	 */
	private void resetViewHolder(CommentViewHolder viewHolder) {	
		viewHolder.nickname.setText(null);	
		viewHolder.praise_count.setText(null);
		viewHolder.comment.setTextViewText(null);
		viewHolder.location.setText(null);
		viewHolder.VoiceTime.setText(null);
		viewHolder.createtime.setText(null);
	}

	/**
	 * Redraws only the praise label of one row in place, without rebinding the list. The caller
	 * must first update the praise value in mAppList at index, since this reads it from there.
	 */
	public void updateView(int index){
		//得到第一个可显示控件的位置，  
		int visiblePos = listView.getFirstVisiblePosition();
		//由于中间可能多加了一些item，所以它们的位置不一定是index对应的数据位置，但是index对应的view一定被读取过，所以可以减去之前item的数量，  
		//算一下就知道，这个位置是否能在当前的listView中显示  
		int offset = index - visiblePos + 1;  
		// A negative offset means the row is above the screen, so nothing is redrawn.
		if(offset >= 0){  
			View view = listView.getChildAt(offset);  
			// A row scrolled off screen has no child here; it shows the new count when it binds.
			if(view == null){
				return;
			}
			// The child's tag is the holder set in getView, so its praise view can be written
			// directly.
			HashMap<String, Object> Info=mAppList.get(index);
			//获得viewHolder  
			CommentViewHolder holderNew = (CommentViewHolder) view.getTag();   
			String praisecount=(String) Info.get(keyString[10]);
			holderNew.praise_count.setText("赞("+praisecount+")");

		}   
	}


	/**
	 * Sends a praise for one review; the result comes back to the host as task 1069, and the
	 * recorded position tells it which row to refresh.
	 */
	private class ZanClickListener implements OnClickListener{
		private String review_id;
		private int position;
		public ZanClickListener(String reviewid,int pos){
			review_id=reviewid;
			position=pos;
		}
		@Override
		public void onClick(View v) {	
			// The position is recorded even when the user is not signed in and no task is sent.
			setDelPosition(position);
			if(BaseAuth.isLogin()){
				HashMap<String, String> urlParams=new HashMap<String, String>();				
				urlParams.put("activityReviewId",review_id);
				try {
					((BaseUi)mContext).doTaskAsync(1069,"http://www.bookfriends.example:6001/activity/activityReviewPraise",urlParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				((BaseUi)mContext).toast("您还没有登录，请先登录！");
				((BaseUi)mContext).overlay(UiLogin.class);
			}
		}
	}

	/**
	 * setNeedRefresh(false) runs before the overlay opens.
	 */
	private void GotoUiImage(final String[] image,int mpage,String url) {
		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);
		((BaseUi)mContext).setNeedRefresh(false);
		((BaseUi)mContext).overlay(UiImage.class,param);

	}



	/**
	 * Toggles voice playback for one row using the adapter's shared player and play flag.
	 */
	private class StartClickListener implements OnClickListener{
		private CommentViewHolder mholder;
		private int voicetime;
		private String url;

		StartClickListener(CommentViewHolder holder,String voiceurl,int time){
			mholder=holder;
			voicetime=time;
			url=voiceurl;
		}
		@Override
		public void onClick(View v) {
			// The flag is global, so a tap on any row while a clip is preparing or playing runs
			// the stop branch instead of starting a new clip.
			if(mPlayState==false){
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				try {					
					mMediaPlayer.setDataSource(url);
					// The remote source is prepared off the click; playback starts once it is ready,
					// unless a stop tap came first. If setDataSource or prepareAsync throws,
					// mPlayState stays false, so the next tap tries again.
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							if (!mPlayState) {
								return;
							}
							mp.start();
							// Polls the player on a background thread and sets the progress in
							// whole seconds; for example 7,400 ms gives 7 of a maximum of 12. The
							// loop ends as soon as isPlaying returns false.
							new Thread(new Runnable() {
								@Override
								public void run() {
									mholder.VoiceProgressBar.setMax(voicetime);
									mPlayCurrentPosition = 0;
									while (mMediaPlayer.isPlaying()) {
										mPlayCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;
										mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
									}
								}
							}).start();
						}
					});
					// A source that fails to load leaves the row ready for another tap, as a failed
					// prepare did.
					mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							mPlayState = false;
							mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
							return true;
						}
					});
					mMediaPlayer.prepareAsync();
					// The flag is set right after prepareAsync, before the source is ready, so
					// onPrepared sees true unless a stop tap came in between.
					mPlayState = true;
					mholder.VoicePlay.setImageResource(R.drawable.player_btn_stop);
					// When the clip ends, the button and progress go back to their idle state and
					// the next tap starts a fresh player.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mMediaPlayer.stop();
							mPlayState = false;
							mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
							mPlayCurrentPosition=0;
							mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
						}
					});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				// If the clip is still preparing and not yet playing, only the flag and icon are
				// reset; onPrepared then returns without starting.
				if(mMediaPlayer!=null){
					if(mMediaPlayer.isPlaying()){
						mPlayState = false;
						mMediaPlayer.stop();
						mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition=0;
						mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
					}else{
						mPlayState = false;
						mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition=0;
						mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
					}

				}
			}

		}

	}



	/**
	 * Expects the "yyyy-MM-dd HH:mm:ss" layout in both strings, since it cuts by fixed offsets. A
	 * different year returns the text unchanged, and a different month-day drops the year.
	 */
	private String TimeToCreate(String createtime) {
		SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy-MM-dd HH:mm:ss");     
		Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间     
		String   curtime   =   formatter.format(curDate);  

		String cur_year=curtime.substring(0, 4); 
		// Holds the "MM-dd" part, month and day together, so any day other than today takes the
		// first branch.
		String cur_month=curtime.substring(5, 10); 
		int cur_hour=Integer.parseInt(curtime.substring(11, 13));
		int cur_minute=Integer.parseInt(curtime.substring(14, 16));
		String create_year=createtime.substring(0,4);
		String create_month=createtime.substring(5,10);
		int create_hour=Integer.parseInt(createtime.substring(11,13));
		int create_minute=Integer.parseInt(createtime.substring(14, 16)); 		
		if(cur_year.equals(create_year)){
			if(!cur_month.equals(create_month)){
				createtime=createtime.substring(5);
			}else{
				// On the same day the age is counted in minutes. Now 14:30 and created 12:05 give
				// 145, so 145/60 gives 2 for the hours label; 14:10 gives 20 for the minutes
				// label.
				int cur_time=cur_hour*60+cur_minute;
				int create_time=create_hour*60+create_minute;			
				int temp=cur_time-create_time;
				if(temp>24*60){
					createtime=createtime.substring(11);
				}else if(temp>=60){
					createtime=temp/60+"小时前";
				}else if(temp>0){
					createtime=temp+"分钟前";
				}else{
					// An age of zero or less, same minute or a later clock time, shows 1 minute.
					createtime="1分钟前";
				}
			}			
		}				
		return createtime;
	}

	//异步加载图片
	public void loadImage(final int id,final String url,final String type){		
		mtaskPool.addTask(0,new BaseTask() {
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(mContext, url);
				sendMessage(5,type,id+url, url, bitmap); 
			}
		},0);
	}

	/**
	 * Packs the url, the data string and the type into the bundle and puts the bitmap in obj.
	 */
	public void sendMessage(int what,String type,String data,String url, Bitmap bm){
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("data", data); 
		b.putString("type", type);
		Message m = new Message();
		m.what =what;
		m.setData(b);
		m.obj = bm;	
		mHandle.sendMessage(m); 
	}

	/**
	 * Asks for confirmation first; only the positive button records the position and sends task
	 * 1070 for this review.
	 */
	private class DeleteListener implements OnClickListener{
		private String review_id;
		private int position;
		public DeleteListener(String reviewid,int pos){
			review_id=reviewid;
			position=pos;
		}
		@Override
		public void onClick(View v) {				 	      
			AlertDialog.Builder b1 = new AlertDialog.Builder(mContext).setTitle("确定删除该条评论？"); 
			b1.setNegativeButton("否",new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					// The negative button only closes the dialog and leaves delposition unchanged.
					dialog.dismiss();  
				} 
			}).setPositiveButton("是",new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					setDelPosition(position);
					HashMap<String, String> urlParams=new HashMap<String, String>();		
					urlParams.put("activityReviewId",review_id);			 
					try {					
						((BaseUi)mContext).doTaskAsync(1070,"http://www.bookfriends.example:6001/activity/activityReviewDel",urlParams);
					} catch (Exception e) {
						 
						e.printStackTrace();
					}
					dialog.dismiss(); 
				} 
			}).show();
		}
	}

	/**
	 * Opens the reader page for the captured reader id and passes type "nolocation".
	 */
	private class ReaderInfoClickListerner implements OnClickListener{
		private String readerid=null;

		ReaderInfoClickListerner(String reader_id){
			readerid=reader_id;
		}
		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("type", "nolocation");
			param.putString("readerid",readerid);
			((BaseUi)mContext).setNeedRefresh(false);
			((BaseUi)mContext).overlay(UiReaderInfo.class, param);
		}
	}

	/**
	 * Opens the reply screen only for a signed-in user; unlike the other screens, it sets
	 * setNeedRefresh(true) before the overlay.
	 */
	private class HuiClickListener implements OnClickListener{
		private String nickname,review_id,activity_id,reader_id;

		public HuiClickListener(String activityID,String reader_id,String id,String name){			
			nickname=name;
			review_id=id;
			this.reader_id=reader_id;
			activity_id=activityID;
		}
		@Override
		public void onClick(View v) {
			if(BaseAuth.isLogin()){
				Bundle param = new Bundle();
				param.putString("activityId", activity_id);
				param.putString("readerid", reader_id);
				param.putString("reviewId", review_id);
				param.putString("type", "huifu");
				param.putString("nickname", nickname);
				((BaseUi)mContext).setNeedRefresh(true);
				((BaseUi)mContext).overlay(UiActivityReply.class,param);
			}else{
				((BaseUi)mContext).toast("您还没有登录，请先登录！");
				((BaseUi)mContext).overlay(UiLogin.class);
			}

		}
	}



}
