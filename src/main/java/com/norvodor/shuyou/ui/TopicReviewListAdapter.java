/*
 * Binds a list of comment maps to the rows of a group discussion detail list, reading each value
 * through the caller's key array and each view through the caller's id array in a fixed order.
 * getView fills a recycled or new row and passes avatar and thumbnail URLs to loadImage, which
 * reads the bitmap from AppCache on the task pool and posts it to the handler tagged with position
 * plus URL. That is the same string getView stores as the view's tag. Row clicks open other
 * screens through the hosting BaseUi, or send request 1050 (praise) or 1051 (delete) after
 * recording the row's position for getDelPosition. One MediaPlayer and one play flag are shared by
 * all rows, so starting a clip releases any earlier player.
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

// 该类为"小组讨论详情"界面的ListView适配器
public class TopicReviewListAdapter extends BaseAdapter {
	/**
	 * Overwritten with the logged-in reader's id on every getView call and compared with each
	 * row's author to decide whether the delete button shows.
	 */
	String readerid = null;
	/**
	 * Set by the hosting screen through setIsinGroup; the praise and reply clicks read it and
	 * refuse with a toast while it is false.
	 */
	private boolean isInGroup = false;// 是否已加入小组标记
	private Context mContext;// 上下文环境
	private UpPullReFlashListView listView;
	private LayoutInflater mInflater = null;// Inflater
	/**
	 * The caller's own list, not a copy: removeItem and getView work on it directly, and
	 * updateView reads praise counts from it.
	 */
	private ArrayList<HashMap<String, Object>> mAppList;// List内容数据集合
	/**
	 * Map keys in a fixed order: 0 reader id, 1 topic id, 2 nickname, 3 face file, 4 comment HTML,
	 * 5 image names, 6 voice file, 7 voice seconds, 8 location, 9 create time, 10 praise count, 11
	 * root id.
	 */
	private String[] keyString;
	/**
	 * View ids in the order getView fills the CommentViewHolder fields, from slot 0 for the avatar
	 * to slot 16 for the delete button, so at least 17 entries are needed.
	 */
	private int[] valueViewID;
	/**
	 * Holds whichever row getView bound last, so it is only meaningful within one getView call;
	 * listeners keep their own holder reference.
	 */
	private CommentViewHolder holder;// 类内部ViewHolder
	private Drawable defaultImageCover;
	private BaseHandler mHandle;
	private BaseTaskPool mtaskPool;
	/**
	 * Base for full-size topic images, handed to UiImage together with the file names; row
	 * thumbnails use the small-image path built in getView instead.
	 */
	private String url = "http://www.bookclub.example:6002/images/big/topic_image/";
	private String time;
	/**
	 * One player shared by every row; a new play tap releases the previous instance before
	 * creating another.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Playback position in whole seconds, the same unit as the progress bar's maximum, which is
	 * the clip length.
	 */
	private int mPlayCurrentPosition;
	/**
	 * True from the moment playback is requested until stop or completion, including while the
	 * clip is still being prepared.
	 */
	private boolean mPlayState;
	/**
	 * Row index recorded by the praise and delete listeners before they send their requests, read
	 * back by the caller through getDelPosition.
	 */
	private int delposition;

	/**
	 * The from and to arrays are copied, so later changes to the caller's arrays do not alter the
	 * mapping; mContext must be a BaseUi, because the listeners cast it.
	 */
	public TopicReviewListAdapter(Context c, BaseHandler handle,
			BaseTaskPool taskPool,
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
		defaultImageCover = c.getResources().getDrawable(
				R.drawable.image_bacl);
	}

	/**
	 * Must be called before updateView, which reads the visible children of this list.
	 */
	public void setListView(UpPullReFlashListView view) {
		listView = view;
	}

	public int getCount() {
		return mAppList.size();
	}

	public Object getItem(int position) {
		return mAppList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Removes the entry from the shared list and redraws; an index outside the list makes
	 * ArrayList throw.
	 */
	public void removeItem(int position) {
		mAppList.remove(position);
		notifyDataSetChanged();
	}
	
	public void setDelPosition(int position){
		delposition = position;
	}
	
	public int getDelPosition(){
		return delposition;
	}
	
	public void setIsinGroup(boolean isinGroup) {
		isInGroup = isinGroup;
	}

	public boolean getIsinGroup() {
		return isInGroup;
	}

	// ViewHolder优化代码
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as tag; only its texts are cleared, and the
		// image tags stay so the URL comparisons below see what each view last showed.
		if (convertView != null) {
			holder = (CommentViewHolder) convertView.getTag();
			resetViewHolder(holder);
		} else {
			// Each lookup takes valueViewID at a fixed slot; the holder is stored as the row's tag
			// for reuse and for updateView.
			convertView = mInflater.inflate(R.layout.comments_list_item, null);
			holder = new CommentViewHolder();
			holder.face = (CircleImageView) convertView
					.findViewById(valueViewID[0]);
			holder.nickname = (TextView) convertView
					.findViewById(valueViewID[1]);
			holder.location = (TextView) convertView
					.findViewById(valueViewID[2]);
			holder.zan = (LinearLayout) convertView
					.findViewById(valueViewID[3]);
			holder.praise_count = (TextView) convertView
					.findViewById(valueViewID[4]);
			holder.comment = (ExpandingTextView) convertView
					.findViewById(valueViewID[5]);
			holder.image_layout = (LinearLayout) convertView
					.findViewById(valueViewID[6]);
			holder.image1 = (ImageView) convertView
					.findViewById(valueViewID[7]);
			holder.image2 = (ImageView) convertView
					.findViewById(valueViewID[8]);
			holder.image3 = (ImageView) convertView
					.findViewById(valueViewID[9]);
			holder.voice_layout = (LinearLayout) convertView
					.findViewById(valueViewID[10]);
			holder.VoicePlay = (ImageView) convertView
					.findViewById(valueViewID[11]);
			holder.VoiceProgressBar = (ProgressBar) convertView
					.findViewById(valueViewID[12]);
			holder.VoiceTime = (TextView) convertView
					.findViewById(valueViewID[13]);
			holder.createtime = (TextView) convertView
					.findViewById(valueViewID[14]);
			holder.huifu = (LinearLayout) convertView
					.findViewById(valueViewID[15]);
			holder.delete = (ImageView) convertView
					.findViewById(valueViewID[16]);
			convertView.setTag(holder);
		}
		// 给各个控件赋值
		final HashMap<String, Object> commentInfo = mAppList.get(position);
		if (commentInfo != null) {
			// reader_id, face, comment, images, voicetime and createtime must be non-null, since
			// methods are called on them directly; an absent avatar, location or image list
			// arrives as the text "null".
			final String reader_id = (String) commentInfo.get(keyString[0]);
			final String topic_id = (String) commentInfo.get(keyString[1]);
			String nickname = (String) commentInfo.get(keyString[2]);
			String face = (String) commentInfo.get(keyString[3]);
			String faceurl = "http://www.bookclub.example:6002/images/small/reader_face/"
					+ face;
			String comment = (String) commentInfo.get(keyString[4]);
			String images = (String) commentInfo.get(keyString[5]);
			// The voice URL is built even when the row has no clip; it is only used when voicetime
			// is not "0".
			String voiceurl = "http://www.bookclub.example:6002/voices/topic/"
					+ (String) commentInfo.get(keyString[6]);
			String voicetime = (String) commentInfo.get(keyString[7]);
			String location = ((String) commentInfo.get(keyString[8]));
			String createtime = (String) commentInfo.get(keyString[9]);
			String praisecount = (String) commentInfo.get(keyString[10]);
			String root_id = (String) commentInfo.get(keyString[11]);
			
			// Without an avatar the tag becomes the reader id rather than a position-plus-URL
			// string, and the default picture is shown.
			if (face.equals("null")) {
				holder.face.setTag(reader_id);
				holder.face.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.default_touxiang));
			} else {
				// The tag is position followed by the URL, e.g. position 3 and URL u give "3u",
				// the same string loadImage sends as data; the image is requested in either
				// branch.
				if (!(position + faceurl).equals(holder.face.getTag())) {
					holder.face.setTag(position + faceurl);
					loadImage(position, faceurl, "faceimage");
				} else {
					loadImage(position, faceurl, "faceimage");
				}
			}

			holder.nickname.setText(nickname);

			if (!"null".equals(location)) {
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(location);
			} else {
				holder.location.setVisibility(View.GONE);
			}

			// BaseAuth.getReader() must return a reader here; only a row's own author sees its
			// delete button, whose listener gets the row's topic id and position.
			readerid = BaseAuth.getReader().getReader_id();
			if (reader_id.equals(readerid)) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new DeleteListener(topic_id,position));
			} else {
				holder.delete.setVisibility(View.GONE);
			}

			// A praise count of "5" shows as 赞(5).
			holder.praise_count.setText("赞(" + praisecount + ")");

			// The comment text is rendered as HTML; an empty string hides the view.
			if (!comment.equals("")) {
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setTextView(Html.fromHtml(comment));
			} else {
				holder.comment.setVisibility(View.GONE);
			}

			// 判断是否有图片，并加载图片
			if (images.equals("null")) {
				holder.image_layout.setVisibility(View.GONE);
			} else {
				// Names are separated by ";", e.g. "a.jpg;b.jpg" gives two thumbnails; only counts
				// of one, two and three are handled, each showing that many image views and hiding
				// the rest.
				final String[] image = TextUtils.split(images, ";");
				holder.image_layout.setVisibility(View.VISIBLE);
				int i = image.length;
				if (i == 1) {
					String imageurl = "http://www.bookclub.example:6002/images/small/topic_image/"
							+ image[0];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.GONE);
					holder.image3.setVisibility(View.GONE);
					if (!(position + imageurl).equals(holder.image1.getTag())) {
						holder.image1.setTag(position + imageurl);
						loadImage(position, imageurl, "image");
					} else {
						loadImage(position, imageurl, "image");
					}

					// A tap opens UiImage with the whole name array and the tapped index, so the
					// second thumbnail passes 1 and the third passes 2.
					holder.image1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GotoUiImage(image, 0, url);
						}
					});
				}
				
				if (i == 2) {
					String imageurl1 = "http://www.bookclub.example:6002/images/small/topic_image/"
							+ image[0];
					String imageurl2 = "http://www.bookclub.example:6002/images/small/topic_image/"
							+ image[1];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.GONE);
					if (!(position + imageurl1).equals(holder.image1.getTag())) {
						holder.image1.setTag(position + imageurl1);
						loadImage(position, imageurl1, "image");
					} else {
						loadImage(position, imageurl1, "image");
					}
					if (!(position + imageurl2).equals(holder.image2.getTag())) {
						holder.image2.setTag(position + imageurl2);
						loadImage(position, imageurl2, "image");
					} else {
						loadImage(position, imageurl2, "image");
					}

					holder.image1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GotoUiImage(image, 0, url);
						}
					});
					holder.image2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GotoUiImage(image, 1, url);
						}
					});
				}
				
				if (i == 3) {
					String imageurl1 = "http://www.bookclub.example:6002/images/small/topic_image/"
							+ image[0];
					String imageurl2 = "http://www.bookclub.example:6002/images/small/topic_image/"
							+ image[1];
					String imageurl3 = "http://www.bookclub.example:6002/images/small/topic_image/"
							+ image[2];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.VISIBLE);
					if (!(position + imageurl1).equals(holder.image1.getTag())) {
						holder.image1.setTag(position + imageurl1);
						loadImage(position, imageurl1, "image");
					} else {
						loadImage(position, imageurl1, "image");
					}
					if (!(position + imageurl2).equals(holder.image2.getTag())) {
						holder.image2.setTag(position + imageurl2);
						loadImage(position, imageurl2, "image");
					} else {
						loadImage(position, imageurl2, "image");
					}
					if (!(position + imageurl3).equals(holder.image3.getTag())) {
						holder.image3.setTag(position + imageurl3);
						loadImage(position, imageurl3, "image");
					} else {
						loadImage(position, imageurl3, "image");
					}
					// 图片点击监听
					holder.image1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GotoUiImage(image, 0, url);
						}
					});
					holder.image2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GotoUiImage(image, 1, url);
						}
					});
					holder.image3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GotoUiImage(image, 2, url);
						}
					});
				}

			}

			// 判断是否有声音段，显示音频区域
			if (!voicetime.equals("0")) {
				holder.voice_layout.setVisibility(View.VISIBLE);
				final int time = Integer.parseInt(voicetime);
				holder.VoiceTime
						.setText(new StringBuilder().append(voicetime)
								.append("″").toString());
				// Each bind makes a new listener holding this row's holder, so the button icon and
				// progress bar that change are those of the row tapped.
				holder.VoicePlay.setOnClickListener(new StartClickListener(
						holder, voiceurl, time));
			} else {
				holder.voice_layout.setVisibility(View.GONE);
			}

			// 时间解析为相对时间
			time = TimeToCreate(createtime);
			holder.createtime.setText(time);

			// 监听器部分
			holder.zan.setOnClickListener(new ZanClickListener(topic_id, position));
			// Arguments map by position: root_id fills the listener's topic_id and the row's
			// topic_id fills topic_review_id.
			holder.huifu.setOnClickListener(new HuiClickListener(reader_id,nickname, root_id, topic_id));
			// One listener instance serves both the avatar and the nickname.
			ReaderInfoClickListerner readerClick = new ReaderInfoClickListerner(reader_id);
			holder.face.setOnClickListener(readerClick);
			holder.nickname.setOnClickListener(readerClick);
		}
		return convertView;
	}

	// ViewHolder重置
	private void resetViewHolder(CommentViewHolder holder_n) {
		holder_n.nickname.setText(null);
		holder_n.praise_count.setText(null);
		holder_n.comment.setTextViewText(null);
		holder_n.location.setText(null);
		holder_n.VoiceTime.setText(null);
		holder_n.createtime.setText(null);
	}

	// 局部刷新赞
	public void updateView(int index) {
		int visiblePos = listView.getFirstVisiblePosition();
		int offset = index - visiblePos + 1;
		if (offset >= 0) {
			View view = listView.getChildAt(offset);
			if (view == null) {
				return;
			}
			HashMap<String, Object> Info = mAppList.get(index);
			CommentViewHolder holderNew = (CommentViewHolder) view.getTag();
			String praisecount = (String) Info.get(keyString[10]);
			holderNew.praise_count.setText("赞(" + praisecount + ")");
		}
	}

	/**
	 * Opens UiImage over the current screen under the keys images, image_position and url, with
	 * need-refresh turned off first.
	 */
	private void GotoUiImage(String[] image, int mpage, String url) {

		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);
		((BaseUi) mContext).setNeedRefresh(false);
		((BaseUi) mContext).overlay(UiImage.class, param);
	}

	// 时间戳转相对时间
	private String TimeToCreate(String createtime) {
		// createtime must follow yyyy-MM-dd HH:mm:ss at least to the minute, or substring or
		// parseInt throws; the 5..10 slice is month and day, so the inner test means the same
		// calendar day. On another day of the same year the year is cut off, leaving MM-dd
		// HH:mm:ss, and another year returns the input unchanged.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String curtime = formatter.format(curDate);
		String cur_year = curtime.substring(0, 4);
		String cur_month = curtime.substring(5, 10);
		int cur_hour = Integer.parseInt(curtime.substring(11, 13));
		int cur_minute = Integer.parseInt(curtime.substring(14, 16));
		String create_year = createtime.substring(0, 4);
		String create_month = createtime.substring(5, 10);
		int create_hour = Integer.parseInt(createtime.substring(11, 13));
		int create_minute = Integer.parseInt(createtime.substring(14, 16));
		if (cur_year.equals(create_year)) {
			if (!cur_month.equals(create_month)) {
				createtime = createtime.substring(5);
			} else {
				// Minutes since midnight are compared, e.g. now 14:30 (870) and created 12:10
				// (730) give 140, shown as 2小时前; 25 gives 25分钟前; zero or negative gives 1分钟前.
				int cur_time = (cur_hour * 60) + cur_minute;
				int create_time = (create_hour * 60) + create_minute;
				int temp = cur_time - create_time;
				if (temp > 24 * 60) {
					createtime = createtime.substring(11);
				} else if (temp >= 60) {
					createtime = new StringBuilder().append(temp / 60)
							.append("小时前").toString();
				} else {
					if (temp > 0) {
						createtime = new StringBuilder().append(temp)
								.append("分钟前").toString();
					} else {
						createtime = "1分钟前";
					}
				}
			}
		}
		return createtime;
	}

	// 图片异步加载+缓存
	public void loadImage(final int id, final String url, final String type) {

		// The task is queued on the shared pool; onComplete reads the bitmap from AppCache and
		// posts it with what 5, the type "faceimage" or "image", and data set to position plus
		// URL, matching the tag getView set on the target view.
		mtaskPool.addTask(0, new BaseTask() {
			public void onComplete() {
				Bitmap bitmap = null;

				bitmap = AppCache.getCachedImage(mContext, url);
				sendMessage(5, type, id + url, url, bitmap);
			}
		}, 0);

	}

	public void sendMessage(final int what, final String type,
			final String data, final String url, final Bitmap bm) {
		// Packs url, data and type into the message bundle and the bitmap into obj, then passes
		// the message to mHandle.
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

	// 点击播放Click监听类
	private class StartClickListener implements View.OnClickListener {
		private CommentViewHolder mholder;
		private int voicetime;
		private String url;

		StartClickListener(CommentViewHolder holder, String voiceurl, int time) {
			this.mholder = holder;
			this.voicetime = time;
			this.url = voiceurl;
		}

		public void onClick(View v) {
			// Starting: any earlier player is released first, so at most one clip plays across all
			// rows.
			if (!mPlayState) {
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				try {
					// If setDataSource or prepareAsync throws, the catch blocks run before
					// mPlayState is set, so the state stays idle and the next tap tries again.
					mMediaPlayer.setDataSource(this.url);
					// The voice is remote, so it is prepared off the UI thread; a stop tapped
					// meanwhile leaves it unstarted.
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// Ignores a prepared callback from a player that has since been
							// replaced, or one that arrives after stop was tapped during
							// preparation.
							if (mp != mMediaPlayer || !mPlayState)
								return;
							mMediaPlayer.start();
							// A background thread polls the position while the player reports
							// playing and pushes it to the bar in seconds, e.g. 7500 ms gives 7.
							new Thread(new Runnable() {
								public void run() {
									mholder.VoiceProgressBar.setMax(voicetime);
									mPlayCurrentPosition = 0;
									while (mMediaPlayer.isPlaying()) {
										mPlayCurrentPosition = mMediaPlayer
												.getCurrentPosition() / 1000;
										mholder.VoiceProgressBar
												.setProgress(mPlayCurrentPosition);
									}
								}

							}).start();
						}
					});
					mMediaPlayer.prepareAsync();
					mPlayState = true;
					mholder.VoicePlay
							.setImageResource(R.drawable.player_btn_stop);

					// At the natural end the player is stopped and the icon and bar are reset; the
					// player itself is only released on the next play tap.
					mMediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mMediaPlayer.stop();
									mPlayState = false;
									mholder.VoicePlay
											.setImageResource(R.drawable.player_btn_play);
									mPlayCurrentPosition = 0;
									mholder.VoiceProgressBar
											.setProgress(mPlayCurrentPosition);
								}
							});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Stopping: while the clip is still preparing, isPlaying is false, so only the
				// flag and UI are reset, and the pending onPrepared then returns without starting.
				if (mMediaPlayer!=null) {
					if (mMediaPlayer.isPlaying()) {
						mPlayState = false;
						mMediaPlayer.stop();
						mholder.VoicePlay
								.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mholder.VoiceProgressBar
								.setProgress(mPlayCurrentPosition);
					} else {
						mPlayState = false;
						mholder.VoicePlay
								.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mholder.VoiceProgressBar
								.setProgress(mPlayCurrentPosition);
					}
				}
			}
		}
	}

	// "小组讨论中"评论回复&对话监听类
	private class HuiClickListener implements View.OnClickListener {
		private String reader_id;
		private String nickname, topic_review_id, topic_id;

		public HuiClickListener(String reader_id, String name, String topicid,
				String topic_review_id) {
			this.reader_id = reader_id;
			this.nickname = name;
			this.topic_review_id = topic_review_id;
			this.topic_id = topicid;
		}

		/**
		 * Reply needs login, then group membership; a member gets UiTopicReply with type "huifu",
		 * and unlike the image and profile overlays this one sets need-refresh to true. Without
		 * login the user gets a toast and UiLogin.
		 */
		public void onClick(View v) {
			if (BaseAuth.isLogin()) {// 判断是否已经登陆
				isInGroup = getIsinGroup();
				Log.i("dev", "" + isInGroup);
				if (isInGroup) {// 判断是否已经加入
					Bundle param = new Bundle();
					param.putString("topic_review_id", topic_review_id);
					param.putString("topicId", topic_id);
					param.putString("readerid", reader_id);
					param.putString("type", "huifu");
					param.putString("nickname", nickname);
					((BaseUi) mContext).setNeedRefresh(true);
					((BaseUi) mContext)
							.overlay(UiTopicReply.class, param);
				} else {
					((BaseUi) mContext).toast("您还不在此小组内，请先加入再评论哦~");
				}

			} else {
				((BaseUi) mContext).toast("您还没有登录，请先登录！");
				((BaseUi) mContext).overlay(UiLogin.class);
			}

		}
	}

	// 删除点击监听类
	private class DeleteListener implements View.OnClickListener {
		private String topic_id;
		private int position;
		
		/**
		 * The reviewid argument is stored as topic_id and sent as the topicId parameter.
		 */
		public DeleteListener(String reviewid, int pos) {
			this.topic_id = reviewid;
			this.position = pos;
		}
		
		public void onClick(View v) {
			// Nothing is sent until confirmed; on yes the position is recorded first, then request
			// 1051 goes out with topicId, so getDelPosition returns this row while the request
			// runs.
			new AlertDialog.Builder(mContext)
			.setTitle("确定删除该条评论？")
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setDelPosition(position);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("topicId", topic_id);
					try {
						((BaseUi) mContext).doTaskAsync(
								1051, "http://www.bookclub.example:6001/topic/topicReplyDel", params);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
				}).show();
		}
	}

	// "小组讨论中"赞评论的点击监听类
	private class ZanClickListener implements View.OnClickListener {
		private String topic_id;
		private int position;

		public ZanClickListener(String reviewid, int pos) {
			this.topic_id = reviewid;
			this.position = pos;
		}

		public void onClick(View v) {//点赞的同时需要获取该评论的position值，方便局部刷新
			setDelPosition(position);
			// Request 1050 is sent only for a logged-in group member; the position above is
			// recorded even when the click is refused.
			if (BaseAuth.isLogin()) {
				isInGroup = getIsinGroup();
				Log.i("dev", "" + isInGroup);
				if (isInGroup) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("topicId", topic_id);
					try {
						((BaseUi) mContext).doTaskAsync(
								1050, "http://www.bookclub.example:6001/topic/topicPraise", params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					((BaseUi) mContext).toast("您还不在此小组内，请先加入哦~");
				}

			} else {
				((BaseUi) mContext).toast("您还没有登录，请先登录！");
				((BaseUi) mContext).overlay(UiLogin.class);
			}
		}
	}

	// 点击头像/昵称
	private class ReaderInfoClickListerner implements View.OnClickListener {
		/**
		 * Shadows the adapter's readerid field and holds the row author's id passed on to
		 * UiReaderInfo.
		 */
		private String readerid = null;

		ReaderInfoClickListerner(String reader_id) {
			this.readerid = reader_id;
		}

		/**
		 * Opens UiReaderInfo with type "nolocation" and the reader id, with need-refresh off.
		 */
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("type","nolocation");
			param.putString("readerid", this.readerid);
			((BaseUi) mContext).setNeedRefresh(false);
			((BaseUi) mContext).overlay(UiReaderInfo.class, param);
		}
	}

	// ViewHolder内部结构体
	private class CommentViewHolder {
		CircleImageView face;// 头像
		TextView nickname;// 昵称
		TextView location;// 所在地
		TextView createtime;// 创建时间
		ExpandingTextView comment;// 评论内容
		LinearLayout image_layout;// 图片区域
		/**
		 * Up to three thumbnails, made visible in order by getView according to the image count.
		 */
		ImageView image1, image2, image3;
		LinearLayout voice_layout;// 音频区域
		/**
		 * Play/stop button whose icon StartClickListener swaps; the progress bar below counts
		 * whole seconds.
		 */
		ImageView VoicePlay;
		ProgressBar VoiceProgressBar;
		TextView VoiceTime;
		TextView praise_count;// 点赞次数
		LinearLayout zan;// 点赞
		LinearLayout huifu;// 回复
		ImageView delete;// 删除
	}

}
