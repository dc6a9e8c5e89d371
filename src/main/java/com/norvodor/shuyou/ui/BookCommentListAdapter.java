/*
 * Binds a list of book-review records, each a map read through the key array, into recycled rows
 * showing avatar, nickname, location, praise count, text, up to three thumbnails, a voice clip and
 * the creation time. getView fills a CommentViewHolder for each row and attaches listeners. These
 * either start network tasks on the hosting BaseUi (praise, delete), open other screens (reply,
 * reader info, image viewer) or play the clip through one MediaPlayer shared by all rows. Images
 * are fetched by loadImage on the task pool and handed to the BaseHandler by sendMessage, keyed by
 * position plus url. setListView must be called before updateView, and the context must be a
 * BaseUi for any click to work.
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
import com.norvodor.shuyou.util.UIUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ExpandingTextView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * getView reads fixed indices, so valueViewID needs at least 17 view ids and keyString at least 14
 * keys, in the order getView assumes; shorter arrays throw ArrayIndexOutOfBoundsException while
 * binding.
 */
public class BookCommentListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied: removeItem changes the caller's list, and the caller's own
	 * edits show after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mAppList;
	// 用于将数据加载到控件的映射
	private String[] keyString;
	private int[] valueViewID;

	/**
	 * Receives the image messages built by sendMessage.
	 */
	private BaseHandler mHandle;
	private Context mContext;
	private BaseTaskPool mtaskPool;
	private LayoutInflater mInflater;
	private Drawable defaultImageCover;

	/**
	 * Null until setListView is called; updateView dereferences it.
	 */
	private UpPullReFlashListView listView;
	/**
	 * Points at the holder of the row most recently bound and is overwritten on every getView
	 * call, so StartClickListener is given its own holder reference instead of reading this field.
	 */
	private CommentViewHolder holder;
	/**
	 * One player is shared by every row; starting a clip releases the previous player, so at most
	 * one clip plays at a time.
	 */
	private MediaPlayer mMediaPlayer;

	// 设置是否在播放音频
	private boolean mPlayState;
	/**
	 * Playback position in whole seconds, written by the progress thread and reset to 0 on stop or
	 * completion.
	 */
	private int mPlayCurrentPosition;
	/**
	 * Reassigned for every row in getView; the listeners get the value as a constructor argument,
	 * so each keeps its own row's nickname.
	 */
	private String mNickname = null;
	/**
	 * The signed-in reader's id, fetched again from BaseAuth at every bind and compared with the
	 * row's author to decide whether the delete icon shows.
	 */
	String readerid = null;
	/**
	 * Row index of the last praise or delete request, stored before the task starts so it can be
	 * read back through getDelPosition after the task returns.
	 */
	private int delposition;
	private String time;
	/**
	 * Base path for full-size review images, handed to SmallImgClickListener and then to the image
	 * viewer; the thumbnails use a separate small-image path.
	 */
	private String url = "http://www.reader-service.example:6002/images/big/bookreview_image/";

	public BookCommentListAdapter(Context c,
			BaseHandler handle, BaseTaskPool taskPool,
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

		// The mapping arrays are copied, so the caller may change or reuse its own arrays
		// afterwards without affecting binding.
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);

		defaultImageCover = c.getResources().getDrawable(R.drawable.image_bacl);

	}

	public void setListView(UpPullReFlashListView v) {
		listView = v;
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
		// Ids are plain positions, so they shift when removeItem takes out a row above.
		return position;
	}

	/**
	 * Removes the row and refreshes at once; index must lie in 0..getCount()-1, otherwise
	 * ArrayList throws IndexOutOfBoundsException.
	 */
	public void removeItem(int index) {
		mAppList.remove(index);
		notifyDataSetChanged();
	}

	/*
	 * 设置要删除的数据的位置
	 */
	public void setDelPosition(int position) {
		delposition = position;
	}

	public int getDelPosition() {
		return delposition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String faceurl;
		String imageurl;

		// A recycled row already carries its holder as its tag. Only its text fields are cleared
		// here; images, visibility and listeners are set again by the branches below.
		if (convertView != null) {
			holder = (CommentViewHolder) convertView.getTag();
			resetViewHolder(holder);
		} else {
			// Inflated without a parent. The views are then looked up by valueViewID indices 0 to
			// 16, in the fixed order of the holder fields.
			convertView = mInflater.inflate(R.layout.comments_list_item, null);

			holder = new CommentViewHolder();

			holder.face = (CircleImageView) convertView
					.findViewById(valueViewID[0]);
			holder.nickname = (TextView) convertView
					.findViewById(valueViewID[1]);
			holder.location = (TextView) convertView
					.findViewById(valueViewID[2]);
			holder.zan = (LinearLayout) convertView.findViewById(valueViewID[3]);
			holder.praise_count = (TextView) convertView
					.findViewById(valueViewID[4]);
			holder.comment = (ExpandingTextView) convertView
					.findViewById(valueViewID[5]);
			holder.image_layout = (LinearLayout) convertView
					.findViewById(valueViewID[6]);
			holder.image1 = (ImageView) convertView.findViewById(valueViewID[7]);
			holder.image2 = (ImageView) convertView.findViewById(valueViewID[8]);
			holder.image3 = (ImageView) convertView.findViewById(valueViewID[9]);
			holder.voice_layout = (LinearLayout) convertView
					.findViewById(valueViewID[10]);
			holder.VoicePlay = (ImageView) convertView
					.findViewById(valueViewID[11]);
			holder.VoiceProgressBar = (ProgressBar) convertView
					.findViewById(valueViewID[12]);
			holder.VoiceTime = (TextView) convertView.findViewById(valueViewID[13]);
			holder.createtime = (TextView) convertView
					.findViewById(valueViewID[14]);
			holder.huifu = (LinearLayout) convertView.findViewById(valueViewID[15]);
			holder.delete = (ImageView) convertView.findViewById(valueViewID[16]);

			// The holder is stored as the tag so recycling and updateView can reach the views
			// without calling findViewById again.
			convertView.setTag(holder);
		}

		// 获得要绑定的ListItemView中的数据
		HashMap<String, Object> CommentInfo = mAppList.get(position);

		// A null record leaves a recycled row with its cleared texts but its earlier images and
		// listeners.
		if (CommentInfo != null) {

			// 获得所有要绑定的数据
			String reader_id = (String) CommentInfo.get(keyString[0]);
			mNickname = (String) CommentInfo.get(keyString[2]);
			String face = (String) CommentInfo.get(keyString[3]);
			faceurl = "http://www.reader-service.example:6002/images/small/reader_face/" + face;
			String comment = (String) CommentInfo.get(keyString[4]);
			String images = (String) CommentInfo.get(keyString[5]);
			// The file name is appended even when there is no clip; the URL is only used when
			// voicetime is not "0".
			String voiceurl = "http://www.reader-service.example:6002/voices/book_review/" + (String) CommentInfo.get(keyString[6]);
			String voicetime = (String) CommentInfo.get(keyString[7]);
			String location = (String) CommentInfo.get(keyString[8]);
			String createtime = (String) CommentInfo.get(keyString[9]);
			String praisecount = (String) CommentInfo.get(keyString[10]);
			String bookId = (String) CommentInfo.get(keyString[12]);
			final String review_id = (String)CommentInfo.get(keyString[13]);
			// 设置好每个ListItemView中控件的数据绑定
			if (face.equals("null")) {
				holder.face.setTag(reader_id);
				holder.face.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.default_touxiang));
			} else if (!new StringBuilder(String.valueOf(position)).append(faceurl)
					.toString().equals(holder.face.getTag())) {
				holder.face.setTag(new StringBuilder(String.valueOf(position)).append(faceurl)
						.toString());
				loadImage(position, faceurl, "faceimage");
			} else {
				loadImage(position, faceurl, "faceimage");
			}

			holder.nickname.setText(mNickname);

			if (!"null".equals(location)) {
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(location);
			} else {
				holder.location.setVisibility(View.GONE);
			}
			// BaseAuth.getReader() must return a signed-in reader, and equals is called on the
			// row's author id, so that id must not be null.
			readerid = BaseAuth.getReader().getReader_id();
			if(reader_id.equals(readerid) ){
				holder.delete.setVisibility(View.VISIBLE);
		        // The listener is replaced on each bind, so a recycled row deletes the review it
		        // now shows, not the one it showed before.
		        holder.delete.setOnClickListener(new DeleteListener(review_id,position));
			}else {
				holder.delete.setVisibility(View.GONE);
			}
			
			holder.praise_count.setText("赞("+praisecount+")");
			// The comment text is parsed as HTML, so any markup in it is rendered rather than
			// shown literally.
			if (!comment.equals("")) {
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setTextView(Html.fromHtml(comment));
			} else {
				holder.comment.setVisibility(View.GONE);
			}

			if ("null".equals(images)) {
				holder.image_layout.setVisibility(View.GONE);
			} else {
				// Image names are separated by semicolons; for example, "a;b" yields two names and
				// fills image1 and image2. Any count other than 1, 2 or 3 leaves the three image
				// views as the recycled row had them.
				String[] image = TextUtils.split(images, ";");
				// One listener holds all the names and picks the index from the id of the clicked
				// view.
				SmallImgClickListener imgListener = new SmallImgClickListener(
						url, image);
				holder.image_layout.setVisibility(View.VISIBLE);
				int i = image.length;
				if (i == 1) {
					imageurl = "http://www.reader-service.example:6002/images/small/bookreview_image/" + image[0];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.GONE);
					holder.image3.setVisibility(View.GONE);
					if (!new StringBuilder(String.valueOf(position)).append(imageurl).toString()
							.equals(holder.image1.getTag())) {
						holder.image1.setTag(new StringBuilder(String.valueOf(position)).append(imageurl)
								.toString());
						loadImage(position, imageurl, "image");
					} else {
						loadImage(position, imageurl, "image");
					}
					holder.image1.setOnClickListener(imgListener);
				}
				if (i == 2) {
					String imageurl1 = "http://www.reader-service.example:6002/images/small/bookreview_image/" + image[0];
					String imageurl2 = "http://www.reader-service.example:6002/images/small/bookreview_image/" + image[1];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.GONE);
					if (!new StringBuilder(String.valueOf(position)).append(imageurl1).toString()
							.equals(holder.image1.getTag())) {
						holder.image1.setTag(new StringBuilder(String.valueOf(position)).append(imageurl1)
								.toString());
						loadImage(position, imageurl1, "image");
					} else {
						loadImage(position, imageurl1, "image");
					}
					if (!new StringBuilder(String.valueOf(position)).append(imageurl2).toString()
							.equals(holder.image2.getTag())) {
						holder.image2.setTag(new StringBuilder(String.valueOf(position)).append(imageurl2)
								.toString());
						loadImage(position, imageurl2, "image");
					} else {
						loadImage(position, imageurl2, "image");
					}
					holder.image1.setOnClickListener(imgListener);
					holder.image2.setOnClickListener(imgListener);
				}
				if (i == 3) {
					String imageurl1 = "http://www.reader-service.example:6002/images/small/bookreview_image/" + image[0];
					String imageurl2 = "http://www.reader-service.example:6002/images/small/bookreview_image/" + image[1];
					String imageurl3 = "http://www.reader-service.example:6002/images/small/bookreview_image/" + image[2];
					holder.image1.setVisibility(View.VISIBLE);
					holder.image2.setVisibility(View.VISIBLE);
					holder.image3.setVisibility(View.VISIBLE);
					if (!new StringBuilder(String.valueOf(position)).append(imageurl1).toString()
							.equals(holder.image1.getTag())) {
						holder.image1.setTag(new StringBuilder(String.valueOf(position)).append(imageurl1)
								.toString());
						loadImage(position, imageurl1, "image");
					} else {
						loadImage(position, imageurl1, "image");
					}
					if (!new StringBuilder(String.valueOf(position)).append(imageurl2).toString()
							.equals(holder.image2.getTag())) {
						holder.image2.setTag(new StringBuilder(String.valueOf(position)).append(imageurl2)
								.toString());
						loadImage(position, imageurl2, "image");
					} else {
						loadImage(position, imageurl2, "image");
					}
					if (!new StringBuilder(String.valueOf(position)).append(imageurl3).toString()
							.equals(holder.image3.getTag())) {
						holder.image3.setTag(new StringBuilder(String.valueOf(position)).append(imageurl3)
								.toString());
						loadImage(position, imageurl3, "image");
					} else {
						loadImage(position, imageurl3, "image");
					}
					holder.image1.setOnClickListener(imgListener);
					holder.image2.setOnClickListener(imgListener);
					holder.image3.setOnClickListener(imgListener);
				}

			}

			// voicetime must be a decimal integer string of seconds, or parseInt throws
			// NumberFormatException. It later becomes the progress bar's maximum.
			if (!voicetime.equals("0")) {
				holder.voice_layout.setVisibility(View.VISIBLE);
				final int time = Integer.parseInt(voicetime);
				holder.VoiceTime.setText(voicetime + "″");
				holder.VoicePlay.setOnClickListener(new StartClickListener(holder,
						voiceurl, time));
			} else {
				holder.voice_layout.setVisibility(View.GONE);
			}

			time = UIUtil.TimeToCreate(createtime);
			holder.createtime.setText(time);
			// The position is captured so it can be stored by setDelPosition when praise is
			// tapped.
			holder.zan.setOnClickListener(new ZanClickListener(review_id,position));
			holder.huifu.setOnClickListener(new HuiClickListener(reader_id,bookId,mNickname,review_id));
			ReaderInfoClickListerner readerClick = new ReaderInfoClickListerner(
					reader_id, mNickname);
			holder.face.setOnClickListener(readerClick);
			holder.nickname.setOnClickListener(readerClick);
		}

		return convertView;
	}

	/**
	 * Caches one row's views; the fields are filled once at inflation and reused every time the
	 * row is recycled.
	 */
	private class CommentViewHolder {
		CircleImageView face;
		TextView nickname;
		TextView location;
		LinearLayout zan;
		TextView praise_count;
		ExpandingTextView comment;
		LinearLayout voice_layout;
		ImageView VoicePlay;
		ProgressBar VoiceProgressBar;
		TextView VoiceTime;
		TextView createtime;
		LinearLayout image_layout;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		LinearLayout huifu;
		ImageView delete;
	}
	
	/**
	 * Sends a praise request for one review through the hosting BaseUi, recording the row first.
	 */
	private class ZanClickListener implements View.OnClickListener{
		private String review_id;
		private int position;
		public ZanClickListener (String review_id,int position) {
			this.review_id = review_id;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// This shares delposition with DeleteListener, so the stored row belongs to whichever
			// request was tapped last.
			setDelPosition(position);
			HashMap<String,String> urlParams = new HashMap<String,String>();
	    	urlParams.put("reviewId", review_id);
			// If the context is not a BaseUi, the ClassCastException is caught here and only
			// printed.
			try {
				((BaseUi) mContext).doTaskAsync(1021, "http://www.reader-service.example:6001/bookReview/bookReviewPraise",urlParams);
			 } catch (Exception e) {
				e.printStackTrace();
			 }
		}
	}

	/**
	 * Asks for confirmation before deleting. Only the positive button records the row and starts
	 * the task; the negative button just closes the dialog.
	 */
	private class DeleteListener implements View.OnClickListener {
		private String review_id;
		private int position;

		public DeleteListener(String review_id,int position) {
			this.review_id = review_id;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(mContext).setTitle("确定删除该条评论？")
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface btdialog,int which) {
							setDelPosition(position);
							HashMap<String,String> urlParams = new HashMap<String,String>();
					    	urlParams.put("reviewId", review_id);
							try {
								((BaseUi) mContext).doTaskAsync(1020, "http://www.reader-service.example:6001/bookReview/bookReivewDelete",urlParams);
							 } catch (Exception e) {
								e.printStackTrace();
							 }
							btdialog.dismiss();
						}
					}).show();
		}
	}
	/**
	 * Opens UiBookComment in reply mode for this review, passing the book, author, nickname and
	 * review id in the Bundle. The cast here is outside any try, so a non-BaseUi context throws.
	 */
	private class HuiClickListener implements View.OnClickListener {
		private String reader_id;
		private String nickname;
		private String bookId;
		private String review_id;
		
		public HuiClickListener(String reader_id,String bookId,String nickname,String review_id) {
			this.reader_id = reader_id;
			this.nickname = nickname;
			this.bookId = bookId;
			this.review_id = review_id;
		}

		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("bookID", bookId);
			param.putString("readerid", reader_id);
			param.putString("type", "huifu");
			param.putString("nickname", nickname);
			param.putString("reviewid", review_id);
			((BaseUi) mContext).overlay(UiBookComment.class, param);
		}
	}

	/**
	 * Toggles playback with the shared player and mPlayState. A tap on any row while mPlayState is
	 * true stops the current clip instead of starting this row's clip.
	 */
	private class StartClickListener implements View.OnClickListener {

		private CommentViewHolder mholder;
		private int voicetime;
		private String url;

		StartClickListener(CommentViewHolder holder, String voiceurl, int time) {
			mholder = holder;
			voicetime = time;
			url = voiceurl;
		}

		@Override
		public void onClick(View v) {
			// Start path: the previous player is released first, so players don't pile up across
			// taps.
			if (!mPlayState) {
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(url);
					// The voice is remote, so it is prepared off the UI thread; a stop tapped
					// meanwhile leaves it unstarted.
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Skips a prepared callback from a player that has since been
							// replaced, or one that arrives after the user stopped during
							// preparation.
							if (mp != mMediaPlayer || !mPlayState) {
								return;
							}
							mMediaPlayer.start();
							// Polls the player until it stops playing and converts milliseconds to
							// whole seconds; for example, 12500 ms shows progress 12 out of a
							// maximum of voicetime.
							new Thread(new Runnable() {
								@Override
								public void run() {
									mholder.VoiceProgressBar.setMax(voicetime);
									mPlayCurrentPosition = 0;
									while (mMediaPlayer.isPlaying()) {
										mPlayCurrentPosition = mMediaPlayer
												.getCurrentPosition() / 1000;
										mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
									}
								}
							}).start();
						}
					});
					mMediaPlayer.prepareAsync();
					// This is set within the same click handler, which finishes before the
					// prepared callback is delivered, so onPrepared sees true unless a later tap
					// has cleared it.
					mPlayState = true;
					mholder.VoicePlay.setImageResource(R.drawable.player_btn_stop);
					// On a natural end, the player is stopped and the row returns to the play icon
					// and zero progress, so the next tap starts a fresh player.
					mMediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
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
				// Stop path: whether the clip is playing or still preparing, the state returns to
				// idle. The player is stopped only if it is playing, and it is released on the
				// next start.
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mPlayState = false;
						mMediaPlayer.stop();
						mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
					} else {
						mPlayState = false;
						mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mholder.VoiceProgressBar.setProgress(mPlayCurrentPosition);
					}
				}
			}
		}
	}

	/**
	 * Maps the layout ids image1, image2 and image3 to indices 0, 1 and 2 and opens the viewer
	 * there; other views are ignored. These are the layout's R.id values, not valueViewID, so both
	 * must name the same views.
	 */
	public class SmallImgClickListener implements View.OnClickListener {
		String bigImageUrl = null;
		String[] imageFile = null;

		SmallImgClickListener(String imageurl, String[] imageFile) {
			this.bigImageUrl = imageurl;
			this.imageFile = imageFile;

		}

		@Override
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
			default:
				break;
			}
		}

	}

	/**
	 * Opens UiReaderInfo for the review's author after switching off the refresh on return.
	 */
	private class ReaderInfoClickListerner implements View.OnClickListener {
		private String readerid = null;
		private String nickname = null;

		ReaderInfoClickListerner(String readerid, String nickname) {
			this.readerid = readerid;
			this.nickname = nickname;
		}

		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			param.putString("type", "nolocation");
			param.putString("readerid", readerid);
			param.putString("nick", nickname);
			((BaseUi) mContext).setNeedRefresh(false);
			((BaseUi) mContext).overlay(UiReaderInfo.class, param);
		}
	}

	/**
	 * Clears only the text fields; the image tags are kept so getView's tag comparison can tell
	 * whether a view already holds that key.
	 */
	private void resetViewHolder(CommentViewHolder Holder) {
		Holder.nickname.setText(null);
		Holder.praise_count.setText(null);
		Holder.comment.setTextViewText(null);
		Holder.location.setText(null);
		Holder.VoiceTime.setText(null);
		Holder.createtime.setText(null);
	}

	/**
	 * Rewrites only the praise count of an on-screen row without rebinding the list. The child
	 * index is index minus the first visible position plus 1; for example, index 5 with first
	 * visible 3 reads child 3. Rows with a negative offset or no child return early. The record at
	 * index must already hold the new count.
	 */
	public void updateView(int index) {
		int visiblePos = listView.getFirstVisiblePosition();
		int offset = index - visiblePos + 1;
		if (offset < 0) {
			return;
		}
		View view = listView.getChildAt(offset);
		if (view == null) {
			return;
		}
		HashMap<String, Object> Info = mAppList.get(index);

		CommentViewHolder holderNew = (CommentViewHolder) view.getTag();

		String praisecount = (String) Info.get(keyString[10]);
		holderNew.praise_count.setText("赞("+praisecount+")");
	}

	/**
	 * Passes every image name, the index to start from and the full-size base path to UiImage.
	 */
	private void GotoUiImage(String[] image, int mpage, String url) {
		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);
		((BaseUi) mContext).setNeedRefresh(false);
		((BaseUi) mContext).overlay(UiImage.class, param);
	}

	/**
	 * Queues a task whose onComplete reads the image through AppCache and posts it with message id
	 * 5, using the key position plus url. Whatever AppCache returns is posted, null included.
	 */
	public void loadImage(final int id, final String url,final String type) {

		mtaskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = null;
				bitmap = AppCache.getCachedImage(mContext, url);
				sendMessage(5, type ,  new StringBuilder(String.valueOf(id)).append(url)
						.toString(), url, bitmap);
			}
		}, 0);
	}

	/**
	 * Packs url, key and type into the Bundle and the bitmap into obj; the type is "faceimage" or
	 * "image", as passed from getView.
	 */
	public void sendMessage(int msgid, String type, String data, String url,
			Bitmap bm) {
		// 图片信息通过消息发布出去
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("data", data);
		b.putString("type", type);

		Message m = new Message();
		m.what = msgid;
		m.setData(b);
		m.obj = bm;

		mHandle.sendMessage(m);
	}

}
