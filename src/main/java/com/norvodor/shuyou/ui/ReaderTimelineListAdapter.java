/*
 * Binds a list of string-keyed maps to rows of a reader's activity timeline. Each row can show a
 * date header, an action caption, optional HTML text, up to three thumbnails, a link box and an
 * optional voice clip. getView reads row fields by index through keyString and finds row views by
 * index through valueViewID, so the `from` and `to` arrays passed in must follow that index order.
 * Images load through the task pool, and the result is posted to the handler under position plus
 * URL, the same string set as the image view's tag. All rows share one MediaPlayer and one play
 * flag.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.widget.ExpandingTextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Context passed in must be a BaseUi, because the image and link listeners cast it to open
 * other screens.
 */
public class ReaderTimelineListAdapter extends BaseAdapter {
	private BaseHandler mHandle;
	/**
	 * Holder of the row getView is binding now; it is reassigned on every getView call, so
	 * listeners capture the holder passed to them rather than this field.
	 */
	private CommentViewHolder holder;
	/**
	 * Scratch value for parseTime: the previous row's create time, then this row's when the header
	 * is shown.
	 */
	private String Time;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mAppList;
	private Context mContext;
	/**
	 * Map keys in the order getView reads them; indices 0 through 11 are used, so at least twelve
	 * keys are needed.
	 */
	private String[] keyString;
	/**
	 * View ids in the order getView binds them; indices 0 through 15 are used, so at least sixteen
	 * ids are needed.
	 */
	private int[] valueViewID;

	private BaseTaskPool mtaskPool;
	
	/**
	 * One player for the whole list, so starting a clip on any row first releases the player of
	 * the last clip.
	 */
	private MediaPlayer mMediaPlayer;
	/** The holder of the row whose clip plays; a stop tap on any row resets this one. */
	private CommentViewHolder mPlayHolder;
	/**
	 * Playback position in whole seconds, written by the progress thread and reset to 0 on stop or
	 * completion.
	 */
	private int mPlayCurrentPosition;
	/**
	 * True from the moment a prepared clip starts until it is stopped or completes; it picks the
	 * branch a play-button tap takes.
	 */
	private boolean mPlayState;
	private Drawable defaultImageCover;
	String readerid = null;

	/**
	 * The list is kept by reference, so the caller and removeItem work on the same data; `from`
	 * and `to` are copied, so later changes to the caller's arrays have no effect here.
	 */
	public ReaderTimelineListAdapter(Context c,BaseHandler handle,BaseTaskPool taskPool, 
			ArrayList<HashMap<String, Object>> appList, int resource,
			String[] from, int[] to) {
		mHandle = handle;
		mtaskPool = taskPool;
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
		defaultImageCover = c.getResources().getDrawable(R.drawable.image_bacl);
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
		// The id is just the position, so after removeItem every later row gets a different id.
		return position;
	}

	/**
	 * Removes the row from the shared list and redraws; an out-of-range position throws from
	 * ArrayList.remove.
	 */
	public void removeItem(int position) {
		mAppList.remove(position);// mAppList为装载list数据的list
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in the view tag; its comment and voice-length texts are
		// cleared, and everything else is overwritten below.
		if (convertView != null) {
			holder = (CommentViewHolder) convertView.getTag();
			resetViewHolder(holder);
		} else {
			// Inflated without a parent; the view ids are then looked up through valueViewID, so
			// their order must match the holder fields assigned here.
			convertView = mInflater.inflate(R.layout.reader_timeline_list_item,null);
			holder = new CommentViewHolder();
			
			holder.img_time_circle = (ImageView)convertView.findViewById(valueViewID[0]);
			holder.time_month = (TextView) convertView.findViewById(valueViewID[1]);
			holder.tv_action_info = (TextView)convertView.findViewById(valueViewID[2]);
			holder.comment = (ExpandingTextView) convertView.findViewById(valueViewID[3]);
			holder.image_layout = (LinearLayout)convertView.findViewById(valueViewID[4]);
			holder.image1 = (ImageView) convertView.findViewById(valueViewID[5]);
			holder.image2 = (ImageView) convertView.findViewById(valueViewID[6]);
			holder.image3 = (ImageView) convertView.findViewById(valueViewID[7]);
			holder.voice_layout = (LinearLayout)convertView.findViewById(valueViewID[8]);
			holder.VoicePlay = (ImageView) convertView.findViewById(valueViewID[9]);
			holder.VoiceProgressBar = (ProgressBar) convertView.findViewById(valueViewID[10]);
			holder.VoiceTime = (TextView) convertView.findViewById(valueViewID[11]);
			holder.link_img=(ImageView) convertView.findViewById(valueViewID[12]);
			holder.link_content=(TextView)convertView.findViewById(valueViewID[13]);
			holder.line_lay_link=(LinearLayout)convertView.findViewById(valueViewID[14]);
			holder.line_lay_time=(LinearLayout)convertView.findViewById(valueViewID[15]);
			convertView.setTag(holder);
		}
		
		// Missing values arrive as the literal string "null" rather than Java null, which is why
		// the checks below compare with "null".
		HashMap<String, Object> commentInfo = mAppList.get(position);
		if (commentInfo != null) {
			final String link_id = (String) commentInfo.get(keyString[0]);
			final String link_image = (String) commentInfo.get(keyString[1]);
			final String item_image_content = (String) commentInfo.get(keyString[2]);
			final String link_name = (String) commentInfo.get(keyString[3]);
			final String item_text_content = (String) commentInfo.get(keyString[4]);
			final String item_create_time = (String) commentInfo.get(keyString[5]);
			final String item_type = (String) commentInfo.get(keyString[6]);
			final String item_voice_content=(String) commentInfo.get(keyString[7]);
			final String item_voice_length=(String) commentInfo.get(keyString[8]);
			final String link_ext1=(String) commentInfo.get(keyString[9]);
			final String link_ext2=(String) commentInfo.get(keyString[10]);
			final String link_ext3=(String) commentInfo.get(keyString[11]);

			// Sets or hides the date header, depending on whether the previous row has the same
			// month and day.
			parseTime(position, holder.img_time_circle,holder.time_month, holder.line_lay_time);

			// The caption is built from the item type; the same call hides the link box for
			// "newStory" and shows it for every other type.
			holder.tv_action_info.setText(buildActionDescription(item_type,holder.line_lay_link));
			
			// A real first extra value is appended after the link name with two spaces; "null"
			// leaves the name alone.
			if(!link_ext1.equals("null")){
				holder.link_content.setText(link_name+"  "+link_ext1);
			}else{
				holder.link_content.setText(link_name);
			}

			// Text that is empty or "null" hides the comment view; otherwise it is rendered as
			// HTML.
			if (item_text_content.equals("")||item_text_content.equals("null")) holder.comment.setVisibility(View.GONE);
			else{
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setTextView(Html.fromHtml(item_text_content));
			}
			if (item_image_content.equals("null") ) {
				holder.image_layout.setVisibility(View.GONE);
			}
			else {
				// The image field holds file names separated by ';'. For example, "a.jpg;b.jpg"
				// gives two entries, shows image1 and image2, and hides image3.
				String[] image = TextUtils.split(item_image_content, ";");
				// One listener serves every thumbnail of the row. It holds the large-image
				// directory prefix from buildUrl and the raw file names, and picks the index from
				// the tapped view's id.
				SmallImgClickListener imgListener=new SmallImgClickListener(buildUrl(item_type, image[0],false),image);
				holder.image_layout.setVisibility(View.VISIBLE);
				int i = image.length;
				if (i == 1) {
					String imageurl = buildImageUrl(item_type,image[0],false);
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.GONE);
					holder.image3.setVisibility(View.GONE);
					// The tag becomes position plus URL, the same string loadImage sends as
					// "data", so the handler can match a result to this view. The load is
					// requested whether or not the tag changed.
					if (!(position+imageurl).equals(holder.image1.getTag())) {
						holder.image1.setTag(position+imageurl);
						loadImage(position, imageurl,"image");
					}
					else {
						loadImage(position, imageurl,"image");
					}
					holder.image1.setOnClickListener(imgListener);
				}
				if (i == 2) {
					String imageurl1 = buildImageUrl(item_type,image[0],false);
					String imageurl2 = buildImageUrl(item_type,image[1],false);
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.GONE);
					if (!(position+imageurl1).equals(holder.image1.getTag())) {
						holder.image1.setTag(position+imageurl1);
						loadImage(position, imageurl1,"image");
					}else
						loadImage(position, imageurl1,"image");
					if (!(position+imageurl2).equals(holder.image2.getTag())) {
						holder.image2.setTag(position+imageurl2);
						loadImage(position, imageurl2,"image");
					}else
						loadImage(position, imageurl2,"image");
					holder.image1.setOnClickListener(imgListener);
					holder.image2.setOnClickListener(imgListener);
				}
				if (i == 3) {
					String imageurl1 = buildImageUrl(item_type,image[0],false);
					String imageurl2 = buildImageUrl(item_type,image[1],false);
					String imageurl3 = buildImageUrl(item_type,image[2],false);
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.VISIBLE);

					if (!(position+imageurl1).equals(holder.image1.getTag())) {
						holder.image1.setTag(position+imageurl1);
						loadImage(position, imageurl1,"image");
					}else
						loadImage(position, imageurl1,"image");

					if (!(position+imageurl2).equals(holder.image2.getTag())) {
						holder.image2.setTag(position+imageurl2);
						loadImage(position, imageurl2,"image");
					}else
						loadImage(position, imageurl2,"image");

					if (!(position+imageurl3).equals(holder.image3.getTag())) {
						holder.image3.setTag(position+imageurl3);
						loadImage(position, imageurl3,"image");
					}else
						loadImage(position, imageurl3,"image");
					holder.image1.setOnClickListener(imgListener);
					holder.image2.setOnClickListener(imgListener);
					holder.image3.setOnClickListener(imgListener);
				}
			}
			// The link image is always treated as a cover (islinkCover true), so a "newBookReview"
			// row shows the book cover rather than a review image.
			String linkImage=buildImageUrl(item_type,link_image,true);
			// The tag is set before the load is requested, so a result arriving later can match
			// it.
			holder.link_img.setTag(position+linkImage);			
			// An empty URL, from a "null" or empty file name or an unknown type, hides the link
			// image.
			if(linkImage.equals("")){
				holder.link_img.setVisibility(View.GONE);
			}else{
				holder.link_img.setVisibility(View.VISIBLE);
				loadImage(position, linkImage,"image");
			}
			
			// A length of "0" or "null" means no clip. Otherwise the length is parsed as whole
			// seconds, shown with a ″ mark, and later used as the progress bar maximum.
			if(item_voice_length.equals("0")||item_voice_length.equals("null")){
				holder.voice_layout.setVisibility(View.GONE);
			}else{
				holder.voice_layout.setVisibility(View.VISIBLE);
				int time=Integer.parseInt(item_voice_length);
				holder.VoiceTime.setText(item_voice_length + "″");
				
				// The clip URL is a fixed voice directory plus the file name from the row.
				holder.VoicePlay.setOnClickListener(new StartClickListener(holder,"http://media.booknet.example:6002/voices/book_review/"+item_voice_content,time));
			}
			
			// The second and third extra values are passed on; for topic links they become the
			// group id and group name.
			LinkInfoClickListerner linkClick=new LinkInfoClickListerner(link_id,link_name,item_type,link_ext2,link_ext3);
			holder.line_lay_link.setOnClickListener(linkClick);
		}
		return convertView;
	}


	/**
	 * Caches the row's views so a recycled row skips the findViewById calls; it is stored in the
	 * row view's tag.
	 */
	private class CommentViewHolder { 
		ImageView img_time_circle;		//时间轴上的小圆图标
		TextView time_month;			//月份的显示
		TextView tv_action_info;		//互动的信息，如加入了一个小组，读过了一本书
		ExpandingTextView comment;		//内容
		ImageView image1,image2,image3;
		LinearLayout image_layout;		//图片的列表
		ProgressBar VoiceProgressBar;	//播放的音频进度条
		TextView VoiceTime;				//多少秒是语音
		ImageView VoicePlay;			//语音播放按钮
		LinearLayout voice_layout;		//语音播放的父布局
		ImageView link_img;				//链接信息的图片
		TextView link_content;			//链接信息的内容，如书名
		LinearLayout line_lay_link;		//链接信息的布局
		LinearLayout line_lay_time;		//时间的显示布局
	};
	
	/**
	 * Opens the image viewer at the tapped thumbnail's index; the switch matches R.id.image1 to
	 * image3, so other ids do nothing.
	 */
	public class SmallImgClickListener implements View.OnClickListener {

		String bigImageUrl = null;
		String[] imageFile = null;

		SmallImgClickListener(String imgUrl, String[] imgFile) {
			bigImageUrl = imgUrl;
			imageFile = imgFile;
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image1:
				GotoUiImage(imageFile, 0, bigImageUrl);
				break;
			case R.id.image2:
				GotoUiImage(imageFile, 1, bigImageUrl);
				break;
			case R.id.image3:
				GotoUiImage(imageFile, 2, bigImageUrl);
				break;
			}
		}
	}

	/**
	 * 播放语音的监听事件
	 * 
	 *
	 */
	private class StartClickListener implements android.view.View.OnClickListener {
		private CommentViewHolder mholder;
		private int voicetime;
		private String url;
		
		/**
		 * Keeps the row's holder, the full clip URL and the clip length in seconds, for use when
		 * the clip is prepared and played.
		 */
		StartClickListener(CommentViewHolder holder,String voiceurl,int time) {
			mholder = holder;
			voicetime=time;
			url=voiceurl;	
		}
		
		@Override
		public void onClick(View v) {
			// mPlayState and mMediaPlayer belong to the adapter, not the row, so only one clip
			// plays at a time. A tap on any row while playing takes the stop branch, which resets
			// the playing row.
			if (!mPlayState) {
				// The earlier clip's player (ended, stopped or still preparing) is released first.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				// A new player is needed each time because the previous one has just been
				// released.
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(url);
					// The clip is prepared off the UI thread; it starts once prepared. A tap before
					// that releases this player above, so it never starts.
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mMediaPlayer.start();
							// Polls the player until it stops playing and converts milliseconds to
							// whole seconds by integer division. For example, 3500 ms gives
							// progress 3 against a maximum of voicetime.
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
							// The flag is set only after start() succeeds; if preparing fails it stays
							// false, so the next tap tries again with a new player.
							mPlayState = true;
							mPlayHolder = mholder;
							mholder.VoicePlay.setImageResource(R.drawable.player_btn_stop);
							// On natural end the player is stopped, the flag is cleared, and this
							// row's button and progress bar are reset, so the next tap starts the
							// clip again.
							mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mMediaPlayer.stop();
									mPlayState = false;
									mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
									mPlayCurrentPosition = 0;
									mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
								}
							});
						}
					});
					mMediaPlayer.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mPlayState = false;
						mMediaPlayer.stop();
						mPlayHolder.VoicePlay.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mPlayHolder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
					} else {
						// Playing has already ended, or the clip never started, so only the
						// button, the progress bar and the flag are reset.
						mPlayState = false;
						mPlayHolder.VoicePlay.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mPlayHolder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
					}
				}
			}
		}
	}
	
	/**
	 * 根据点击后布局上的不同信息，来进行链接到不同的页面
	 *
	 */
	private class LinkInfoClickListerner implements View.OnClickListener{
		/**
		 * Values copied from the row when getView binds it. For topics, ext1 and ext2 carry the
		 * row's second and third extra values, used as group id and group name.
		 */
		private String item_id = null;
		private String item_name = null;
		private String itemType = null;
		private String ext1 = null;
		private String ext2 = null;
		
		LinkInfoClickListerner(String id,String name,String item_type,String ext1,String ext2) {
			item_id = id;
			item_name = name;
			itemType = item_type;
			this.ext1=ext1;
			this.ext2=ext2;
		}
		
		@Override
		public void onClick(View v) {
			// Type 10, for any unrecognised item type, matches no case, so the tap does nothing.
			int linkType=getLinkInfoType(itemType);
			Bundle Params;
			switch(linkType){
			case 0:
				//点击图文互动的总览页面时，链接书籍，点击哪本书转到哪本书的书籍信息
				Params=new Bundle();
				// A book link passes the item id as "keyword" and the link name as "bookname" to
				// the book info screen.
				Params.putString("searchType", "5");
				Params.putString("keyword", item_id);
				Params.putString("bookname", item_name);
				((BaseUi)mContext).overlay(UiBookInfoComment.class,Params);
				break;
			case 1:
				//点击图文互动的总览页面时可能是一个话题的评论，点击哪个话题转到哪个话题的话题评论
				Params=new Bundle();
				// A topic link needs the group id and group name from the extras, plus the topic
				// id from the item id.
				Params.putString("groupId", ext1);
				Params.putString("groupName", ext2);
				Params.putString("topicId", item_id);
				((BaseUi)mContext).overlay(UiTopicReview.class, Params);
				break;
			case 2:
				//点击图文互动的总览页面时可能是一个小组的成员，点击哪个小组转到哪个小组的小组主页
				Params=new Bundle();
				// A group link passes the item id under "GroupId", with a capital G, unlike the
				// "groupId" key used for topics.
				Params.putString("GroupId", item_id);
				Params.putString("groupName", item_name);
				((BaseUi)mContext).overlay(UiGroupTopic.class, Params);
				break;			
		}
			
	}
	}
	
	
	/**
	 * Returns the Chinese caption for a known type. An unknown type returns "" and still shows the
	 * link layout, since only "newStory" hides it.
	 */
	private String buildActionDescription(String type,LinearLayout lay) {
		String returnStr = "";
		if (type.equals("newStory")) {
			lay.setVisibility(View.GONE);
			returnStr = "发表了一个故事";
		} else {
			lay.setVisibility(View.VISIBLE);
			if (type.equals("addReadBook")) {
				returnStr = "读过一本书";
			} else if (type.equals("addToreadBook")) {
				returnStr = "想读一本书";
			} else if (type.equals("addReadingBook")) {
				returnStr = "正在读一本书";
			} else if (type.equals("addChildBook")) {
				returnStr = "加入一本书到少儿书架";
			} else if (type.equals("recommendBook")) {
				returnStr = "推荐了一本少儿图书";
			} else if (type.equals("newBookReview")) {
				returnStr = "对书发表了一个评论";
			} else if (type.equals("joinGroup")) {
				returnStr = "加入了一个小组";
			} else if (type.equals("newTopic")) {
				returnStr = "创建了一个话题";
			}
		}
		return returnStr;
	}

	/**
	 * Builds the full small-image URL for a file name under a directory picked by type. "null", an
	 * empty name or an unknown type gives "". For "newBookReview", islinkCover picks the book
	 * cover directory over the review image directory.
	 */
	private String buildImageUrl(String type,String file_name,boolean islinkCover) {
		String returnStr = "";
		if (!file_name.equals("null")&&!file_name.equals("")) {
			if (type.equals("addReadBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/" + file_name;
			} else if (type.equals("addToreadBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/" + file_name;
			} else if (type.equals("addReadingBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/" + file_name;
			} else if (type.equals("addChildBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/" + file_name;
			} else if (type.equals("recommendBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/" + file_name;
			} else if (type.equals("newBookReview")) {
				if(islinkCover){
					returnStr = "http://media.booknet.example:6002/images/small/book_cover/" + file_name;
				}else{
					returnStr = "http://media.booknet.example:6002/images/small/bookreview_image/" + file_name;
				}
			} else if (type.equals("joinGroup")) {
				returnStr = "http://media.booknet.example:6002/images/small/group_face/" + file_name;
			} else if (type.equals("newTopic")) {
				// A topic may list several files separated by ';'; only the first one is used.
				String[] files = TextUtils.split(file_name, ";");
				if (files.length > 0) {
					returnStr = "http://media.booknet.example:6002/images/small/topic_image/" + files[0];
				} else {
					returnStr = "http://media.booknet.example:6002/images/small/topic_image/" + file_name;
				}
			} else if (type.equals("newStory")) {
				returnStr = "http://media.booknet.example:6002/images/small/story/" + file_name;
			}
		}else{
			returnStr="";
		}
		return returnStr;
	}
	
	/**
	 * Returns only the directory prefix, mostly under the big-image tree, for the image viewer.
	 * The file name is checked only for "null" or emptiness, and the viewer gets the file names
	 * separately.
	 */
	private String buildUrl(String type,String file_name,boolean islinkCover){
		String returnStr = "";
		if (!file_name.equals("null") && !file_name.equals("")) {
			if (type.equals("addReadBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/";
			} else if (type.equals("addToreadBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/";
			} else if (type.equals("addReadingBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/";
			} else if (type.equals("addChildBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/";
			} else if (type.equals("recommendBook")) {
				returnStr = "http://media.booknet.example:6002/images/small/book_cover/";
			} else if (type.equals("newBookReview")) {
				if(islinkCover){
					returnStr = "http://media.booknet.example:6002/images/small/book_cover/";
				}else{
					returnStr = "http://media.booknet.example:6002/images/big/bookreview_image/";
				}
			} else if (type.equals("joinGroup")) {
				returnStr = "http://media.booknet.example:6002/images/small/group_face/";
			} else if (type.equals("newTopic")) {
				String[] files = TextUtils.split(file_name, ";");
				if (files.length > 0) {
					returnStr = "http://media.booknet.example:6002/images/big/topic_image/";
				} else {
					returnStr = "http://media.booknet.example:6002/images/big/topic_image/";
				}
			} else if (type.equals("newStory")) {
				returnStr = "http://media.booknet.example:6002/images/big/story/";
			}
		}else{
			returnStr = "";
		}
		return returnStr;

	}
	
	//Reset the holder
	private void resetViewHolder(CommentViewHolder holder_n) {
		holder_n.comment.setTextViewText(null);
		holder_n.VoiceTime.setText(null);
	}
	
	/**
	 * Sends the file list, the tapped index and the directory prefix to the image screen, and
	 * turns off the caller's refresh flag before the overlay opens.
	 */
	private void GotoUiImage(String[] image, int mpage, String url) {
		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);
		((BaseUi)mContext).setNeedRefresh(false);
		((BaseUi)mContext).overlay(UiImage.class, param);
		return;
	}

	
	/**
	 * Shows the date header only when this row's month and day differ from the previous row's.
	 * Characters 5 to 9 of a "yyyy-MM-dd..." string are "MM-dd", so the year is not compared. Both
	 * strings must be at least 10 characters long; a previous row without a time ("null") counts as
	 * another day.
	 */
	private void parseTime(int position, ImageView		time_head,TextView tv_month,LinearLayout lay) {
		String createtime = (String) mAppList.get(position).get(keyString[5]);
		if (createtime != null && !createtime.equals("null")) {
			if (position == 0) {
				lay.setVisibility(View.VISIBLE);
				TimeFormat(createtime,tv_month);
				time_head.setVisibility(View.VISIBLE);
				time_head.setImageResource(R.drawable.ico_circle_1);
			} else{
				//比较非顶层位置的布局的时间是否与上一个布局的时间相同，如果相同，就不要显示发表的时间信息
				time_head.setImageResource(R.drawable.ico_circle_2);
				// The previous row's time is read from the list, not from a view, so the result
				// depends only on list order.
				Time = (String) mAppList.get(position - 1).get(keyString[5]);
				String ctime = createtime.substring(5, 10);
				// A previous "null" time becomes "", which never equals a five-character
				// month-day, so the header is shown.
				String ttime = Time.equals("null") ? "" : Time.substring(5, 10);
				if (ctime.equals(ttime)) {
					lay.setVisibility(View.GONE);
					time_head.setVisibility(View.GONE);
					tv_month.setText("");
				} else{
					lay.setVisibility(View.VISIBLE);
					time_head.setVisibility(View.VISIBLE);
					Time = createtime;
					TimeFormat(createtime,tv_month);
				}
			}
		}
	}
	
	/**
	 * Parses only the leading yyyy-MM-dd and shows month then day with the 月 and 日 marks and no
	 * leading zeros. getMonth is zero-based, hence the +1. A parse failure is only logged and
	 * leaves the text unchanged.
	 */
	private void TimeFormat(String createtime,TextView tv_month) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			int date = formatter.parse(createtime).getDate();
			int month = formatter.parse(createtime).getMonth() + 1;
			tv_month.setText(Integer.toString(month) + "月" + Integer.toString(date)+ "日");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据传递过来的itemtype值，来确定链接的内容是什么类型的
	 * 
	 * @param type
	 * 	条目类型，如addReadBook、newTopic、joinGroup
	 * @return 0:书籍  1:话题  2:小组  10:其他
	 */
	private int getLinkInfoType(String type) {
		int returnInt = 10;
		if (type.equals("addReadBook")||type.equals("addToreadBook")||type.equals("addReadingBook")||type.equals("addChildBook")||
				type.equals("recommendBook")||type.equals("newBookReview")) {
			returnInt = 0;
		} 
		else if (type.equals("newTopic")) {
			returnInt = 1;
		}else if(type.equals("joinGroup")){
			returnInt = 2;
		}
		return returnInt;
	}
	
	/********************************* 自定义的函数 ***********************************/
	
	
	/**
	 * 通过线程加载图片
	 */
	public void loadImage(final int id, final String url, final String type) {
		// Queues the load on the task pool; onComplete runs there and reads the bitmap through
		// AppCache. An empty URL is skipped, and a failure is logged, with no message sent.
		mtaskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() { 							
				if (!url.equals("")) {
					try {
						Bitmap bitmap = AppCache.getCachedImage(mContext, url);
						// The message uses what 5 and puts the row position plus the URL in
						// "data", the same string getView stores as the image view's tag.
						sendMessage(5, type, id + url, url, bitmap);
					} catch (Exception e) {
						Log.e("dev readertime line","loadimage exception url = " + url);
					}
				}
			}
		}, 0);
	}
	
	/**
	 * The strings go into the message's Bundle and the bitmap into obj. The handler passed to the
	 * constructor receives it and applies the bitmap.
	 */
	public void sendMessage(int what,String type,String data,String url,Bitmap bm)
	{
		//向消息队列传送消息
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("data", data);
		b.putString("type", type);
		Message m = new Message();
		m.what=what;
		m.setData(b);
		m.obj = bm;
		mHandle.sendMessage(m);
	}
	
}
