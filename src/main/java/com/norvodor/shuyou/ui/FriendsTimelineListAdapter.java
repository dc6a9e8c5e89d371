/*
 * Binds a list of timeline entries, each a map of string fields, into reusable row views showing a
 * reader's action, text, up to three images, a linked item, a voice clip, replies and praises.
 * getView reads every field through keyString and finds every view through valueViewID by fixed
 * index, so both arrays must follow the order used there. Images load through the shared task
 * pool: loadImage queues a task that posts the bitmap to the handler under a key of position plus
 * URL, the same string getView stores as the ImageView tag. Clicks open screens through the
 * hosting BaseUi, or record the row in position and then post message 1077 or start task 1076. One
 * MediaPlayer and one play flag are shared by every row.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.UIUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.ExpandList;
import com.norvodor.shuyou.widget.ExpandingTextView;
import com.norvodor.shuyou.widget.ReFlashListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsTimelineListAdapter extends BaseAdapter {
	/**
	 * Holder of the row most recently bound by getView; it is reassigned on every call, so it only
	 * describes the row being bound at that moment.
	 */
	private CommentViewHolder holder;
	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private BaseHandler mHandle;
	/**
	 * Map keys read by getView at fixed indexes 0 to 17, so the array passed in needs at least 18
	 * entries.
	 */
	private String[] keyString;
	/**
	 * View ids read by getView at fixed indexes 0 to 19, so the array passed in needs at least 20
	 * entries.
	 */
	private int[] valueViewID;
	private BaseTaskPool mtaskPool;
	/**
	 * True from a play tap until a stop tap, completion or a load error; shared by all rows, so a
	 * tap on any row while it is true is handled as a stop.
	 */
	private boolean mPlayState;
	/**
	 * Playback position in whole seconds, written by the progress thread and reset to 0 on stop or
	 * completion.
	 */
	private int mPlayCurrentPosition;
	/**
	 * The one player for all rows; a play tap releases the previous instance before creating a new
	 * one.
	 */
	private MediaPlayer mMediaPlayer;
	private Drawable defaultImageCover;
	private ReFlashListView listView;
	/**
	 * Row index recorded by the reply, reply-item and praise click handlers before they message
	 * the host, so the host can read it back through getPosition.
	 */
	private int position;
	/**
	 * When true, every reply is shown and ExpandList is told it renders for the detail view; when
	 * false, only the last seven replies are shown.
	 */
	private boolean isDetailInfo = false;
	private String readerid = null;

	/**
	 * Requires from and to to hold at least 18 and 20 entries, since getView indexes them up to 17
	 * and 19; appList is kept by reference, so the caller's list and this adapter share one list.
	 */
	public FriendsTimelineListAdapter(Context c, BaseHandler handle,
			BaseTaskPool taskPool, ArrayList<HashMap<String, Object>> appList,
			int resource, String[] from, int[] to) {
		mHandle = handle;
		mtaskPool = taskPool;
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		keyString = new String[from.length];
		valueViewID = new int[to.length];

		// Copies are taken so later changes to the caller's arrays do not alter the key-to-view
		// mapping.
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);

		defaultImageCover = c.getResources().getDrawable(
				R.drawable.image_bacl);
	}

	public void setListView(ReFlashListView listView){
		this.listView = listView;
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
	 * Removes from the shared list and redraws; an index outside the list throws
	 * IndexOutOfBoundsException before any redraw.
	 */
	public void removeItem(int index) {
		mAppList.remove(index);
		notifyDataSetChanged();
	}

	public void setPosition(int pos) {
		this.position = pos;
	}

	public int getPosition() {
		return this.position;
	}

	public boolean isDetailInfo() {
		return isDetailInfo;
	}

	public void setDetailInfo(boolean isDetailInfo) {
		this.isDetailInfo = isDetailInfo;
	}

	/**
	 * Reused rows take their holder from the view tag; new rows are inflated without a parent and
	 * get a fresh holder stored as the tag. Every listener is replaced on each bind, so a recycled
	 * row never acts on the data of its previous item.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView != null) {
			holder = (CommentViewHolder) convertView.getTag();
			// Only the comment text and voice time are cleared here; every other view is
			// overwritten or hidden by the binding below.
			resetViewHolder(holder);
		} else {
			convertView = mInflater.inflate(R.layout.friend_timeline_list_item,
					null);
			holder = new CommentViewHolder();

			holder.tv_reader_nick = (TextView) convertView
					.findViewById(valueViewID[0]);
			holder.tv_update_time = (TextView) convertView
					.findViewById(valueViewID[1]);
			holder.tv_action_info = (TextView) convertView
					.findViewById(valueViewID[2]);
			holder.comment = (ExpandingTextView) convertView
					.findViewById(valueViewID[3]);

			holder.image_layout = (LinearLayout) convertView
					.findViewById(valueViewID[4]);

			holder.image1 = (ImageView) convertView
					.findViewById(valueViewID[5]);
			holder.image2 = (ImageView) convertView
					.findViewById(valueViewID[6]);
			holder.image3 = (ImageView) convertView
					.findViewById(valueViewID[7]);

			holder.voice_layout = (LinearLayout) convertView
					.findViewById(valueViewID[8]);
			holder.VoicePlay = (ImageView) convertView
					.findViewById(valueViewID[9]);
			holder.VoiceProgressBar = (android.widget.ProgressBar) convertView
					.findViewById(valueViewID[10]);
			holder.VoiceTime = (TextView) convertView
					.findViewById(valueViewID[11]);
			holder.link_img = (ImageView) convertView
					.findViewById(valueViewID[12]);

			holder.link_content = (TextView) convertView
					.findViewById(valueViewID[13]);

			holder.line_lay_link = (LinearLayout) convertView
					.findViewById(valueViewID[14]);
			holder.img_reader = (CircleImageView) convertView
					.findViewById(valueViewID[15]);
			holder.line_lay_replay = (LinearLayout) convertView
					.findViewById(valueViewID[16]);
			holder.line_lay_praise = (LinearLayout) convertView
					.findViewById(valueViewID[17]);

			holder.zan = (LinearLayout) convertView
					.findViewById(valueViewID[18]);
			holder.huifu = (LinearLayout) convertView
					.findViewById(valueViewID[19]);

			// The divider is found by a fixed id, not through valueViewID.
			holder.img_pinglun_line = (ImageView) convertView.findViewById(R.id.img_shuyou_pinglun_line);
			convertView.setTag(holder);

		}

		HashMap<String, Object> commentInfo = mAppList.get(position);

		if (commentInfo != null) {

			// Absent values arrive as the literal string "null", which is what the checks below
			// compare against; a real Java null in link_ext1, friends_reply, friends_praise,
			// item_text_content, item_image_content, item_voice_length or item_type throws
			// NullPointerException at its first equals call.
			final String link_id = (String) commentInfo.get(keyString[0]);
			String link_image = (String) commentInfo.get(keyString[1]);
			String item_image_content = (String) commentInfo
					.get(keyString[2]);
			final String link_name = (String) commentInfo.get(keyString[3]);
			String item_text_content = (String) commentInfo
					.get(keyString[4]);

			String item_time = (String) commentInfo.get(keyString[5]);
			String item_type = (String) commentInfo.get(keyString[6]);
			String item_voice_content = (String) commentInfo
					.get(keyString[7]);
			String item_voice_length = (String) commentInfo
					.get(keyString[8]);
			String link_ext1 = (String) commentInfo.get(keyString[9]);
			String link_ext2 = (String) commentInfo.get(keyString[10]);
			String link_ext3 = (String) commentInfo.get(keyString[11]);
			String reader_id = (String) commentInfo.get(keyString[12]);
			final String reader_nick = (String) commentInfo.get(keyString[13]);
			String reader_img = (String) commentInfo.get(keyString[14]);
			// reader interaction info: replies and praises
			String friends_reply = (String) commentInfo.get(keyString[15]);
			String friends_praise = (String) commentInfo.get(keyString[16]);
			final String timeline_id = (String) commentInfo
					.get(keyString[17]);

			// set time text
			parseTime(item_time, holder.tv_update_time);

			holder.tv_reader_nick.setText(reader_nick);// reader nick name
			holder.tv_action_info.setText(buildActionDescription(item_type,
					holder.line_lay_link));

			// set link info
			if (!link_ext1.equals("null")) {
				holder.link_content.setText(link_name + "  " + link_ext1);
			} else {
				holder.link_content.setText(link_name);
			}

			if (!friends_reply.equals("null")) {
				holder.line_lay_replay.setVisibility(View.VISIBLE);
				buildReplyView(holder.line_lay_replay, friends_reply,
						position);
			} else {
				holder.line_lay_replay.setVisibility(View.GONE);
			}

			if (!friends_praise.equals("null")) {
				holder.line_lay_praise.setVisibility(View.VISIBLE);
				buildPraiseView((LinearLayout) holder.line_lay_praise
						.findViewById(R.id.line_lay_praise_name),
						friends_praise, position);
			} else {
				holder.line_lay_praise.setVisibility(View.GONE);
			}

			// The divider is shown when either replies or praises are present and hidden only when
			// both are "null".
			if(friends_reply.equals("null") && friends_praise.equals("null")){
				holder.img_pinglun_line.setVisibility(View.GONE);
			}else{
				holder.img_pinglun_line.setVisibility(View.VISIBLE);
			}
			// The tag is position plus the face URL, e.g. row 3 with face "a.jpg" gives "3"
			// followed by the URL. It is rewritten only when it differs, and loadImage is called
			// in both branches, so the image is requested on every bind.
			if (reader_img != null && !reader_img.equals("null")) {

				if (!(position + "http://www.bookapp.example:6002/images/small/reader_face/" + reader_img)
						.equals(holder.img_reader.getTag())) {
					holder.img_reader.setTag(position + "http://www.bookapp.example:6002/images/small/reader_face/"
							+ reader_img);
					loadImage(position, "http://www.bookapp.example:6002/images/small/reader_face/"
							+ reader_img, "faceimage");
				} else {
					loadImage(position, "http://www.bookapp.example:6002/images/small/reader_face/"
							+ reader_img, "faceimage");
				}

			} else {
				// With no face image the tag holds the reader id and the default drawable is shown
				// directly, without a load task.
				holder.img_reader.setTag(reader_id);
				holder.img_reader.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.photo_detail));
			}

			// Text content may hold markup and is rendered through Html.fromHtml.
			if (!item_text_content.equals("")
					&& !item_text_content.equals("null")) {
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setTextView(Html.fromHtml(item_text_content));
			} else {
				holder.comment.setVisibility(View.GONE);
			}

			if (item_image_content.equals("null")) {
				holder.image_layout.setVisibility(View.GONE);
			} else {
				// Image names arrive as one semicolon-separated string; one, two or three names
				// fill that many image views and hide the rest.
				final String[] image = TextUtils.split(item_image_content, ";");

				// One listener serves all thumbnails; it holds the directory URL for full-size
				// images, built from the first name's type, and the whole name array, and picks
				// the start index from the tapped view's id.
				SmallImgClickListener imgListener = new SmallImgClickListener(
						buildUrl(item_type, image[0], false), image);
				holder.image_layout.setVisibility(View.VISIBLE);
				int i = image.length;
				if (i == 1) {
					String imageurl = buildImageUrl(item_type, image[0], false);
					holder.image1.setVisibility(View.VISIBLE);

					holder.image2.setVisibility(View.GONE);
					holder.image3.setVisibility(View.GONE);

					if (!(position + imageurl).equals(holder.image1.getTag())) {
						holder.image1.setTag(position + imageurl);
						loadImage(position, imageurl, "image");
					} else {
						loadImage(position, imageurl, "image");
					}

					holder.image1.setOnClickListener(imgListener);
				}
				if (i == 2) {
					String imageurl1 = buildImageUrl(item_type, image[0],
							false);
					String imageurl2 = buildImageUrl(item_type, image[1],
							false);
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

					holder.image1.setOnClickListener(imgListener);
					holder.image2.setOnClickListener(imgListener);
				}
				if (i == 3) {
					String imageurl1 = buildImageUrl(item_type, image[0],
							false);
					String imageurl2 = buildImageUrl(item_type, image[1],
							false);
					String imageurl3 = buildImageUrl(item_type, image[2],
							false);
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
					holder.image1.setOnClickListener(imgListener);
					holder.image2.setOnClickListener(imgListener);
					holder.image3.setOnClickListener(imgListener);
				}
			}

			// The link cover uses the cover form of the URL; its tag is set even when the URL is
			// empty, and an empty URL hides the view instead of loading it.
			String linkImage = buildImageUrl(item_type, link_image, true);
			holder.link_img.setTag(position + linkImage);
			if (linkImage.equals("")) {
				holder.link_img.setVisibility(View.GONE);
			} else {
				holder.link_img.setVisibility(View.VISIBLE);
				loadImage(position, linkImage, "image");
			}


			// Length "0" or "null" hides the voice row; any other value must parse as an int or
			// parseInt throws NumberFormatException. The parsed length becomes the progress bar
			// maximum when the clip plays.
			if (item_voice_length.equals("0")
					|| item_voice_length.equals("null")) {
				holder.voice_layout.setVisibility(View.GONE);
			} else {
				holder.voice_layout.setVisibility(View.VISIBLE);
				int time = Integer.parseInt(item_voice_length);
				holder.VoiceTime.setText(item_voice_length + "″");
				holder.VoicePlay
						.setOnClickListener(new StartClickListener(
								holder,
								"http://www.bookapp.example:6002/voices/book_review/"
										+ item_voice_content, time));
			}

			// link_ext2 and link_ext3 become the listener's ext1 and ext2, used as group id and
			// group name for topic links.
			LinkInfoClickListerner linkClick = new LinkInfoClickListerner(link_id, link_name, item_type, link_ext2,
					link_ext3);
			holder.line_lay_link.setOnClickListener(linkClick);
			// The praise listener receives the timeline id, not the link id, despite its parameter
			// name.
			holder.zan.setOnClickListener(new ZanClickListener(timeline_id,
					position));
			holder.huifu.setOnClickListener(new HuiClickListener(position));

			ReaderInfoClickListerner readerClick = new ReaderInfoClickListerner(reader_id, reader_nick);
			holder.img_reader.setOnClickListener(readerClick);
			holder.tv_reader_nick.setOnClickListener(readerClick);

		}

		return convertView;
	}

	/**
	 * Parses the raw reply JSON array and renders it through ExpandList; taps on a name open a
	 * profile or the detail screen, and taps on a reply's content message the host.
	 */
	private void buildReplyView(LinearLayout line_reply, String reply,
			final int position) {
		Log.e("dev friendtimeline", "buildReplayview");
		final int index = position;
		try {
			ArrayList<HashMap<String, ?>> list = new ArrayList<HashMap<String, ?>>();
			// The array text is wrapped in an object so it can be parsed with JSONObject, e.g.
			// "[{...}]" becomes {"replay":[{...}]}.
			JSONObject json = new JSONObject("{\n\"replay\":" + reply
					+ "\n}");
			JSONArray jsonArray = json.optJSONArray("replay");
			int startIndex = 0;
			// only the last 7 replies are shown unless in detail view
			if (jsonArray.length() > 7 && !isDetailInfo) {
				// With 10 replies outside the detail view, startIndex is 3, so indexes 3 to 9 are
				// kept and the list holds 7 entries.
				startIndex = jsonArray.length() - 7;
			}
			for (int i = startIndex; i < jsonArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				// Each entry needs reader_id, nickname and reply_content; a missing key throws
				// JSONException before removeAllViews runs, so the layout keeps whatever children
				// it already had.
				JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);

				String reply_reader_id = jsonObject2.getString("reader_id");
				String reply_reader_nickname = jsonObject2
						.getString("nickname");
				String reply_content = jsonObject2.getString("reply_content");

				map.put("reader_id", reply_reader_id);
				map.put("nickname", reply_reader_nickname);
				map.put("reply_content", reply_content);
				list.add(map);
			}

			final ExpandList el = new ExpandList(mContext, list,
					R.layout.tpl_list_friend_replay, new String[] { "nickname",
							"reply_content" }, new int[] {
							R.id.tv_replay_name, R.id.tv_replay_content });
			// Clearing before rendering keeps a recycled row from stacking new replies on top of
			// old ones.
			line_reply.removeAllViews();
			el.setForDetailInfo(isDetailInfo);
			el.setOnItemClickListener(new ExpandList.OnItemClickListener() {
				public void onItemClick(View content, int which) {
					if (content.getId() == R.id.tv_replay_name) {
						// which indexes the trimmed list, not the full JSON array; a name at index
						// 7 or above, or one whose text equals the fixed more label, opens the
						// detail activity for this row's timeline id instead of a profile.
						if (which < 7
								&& !((TextView) content).getText().equals(
										"更早评论回复...")) {
							Bundle Params = new Bundle();
							Params.putString("readerid", (String) list.get(
									which).get("reader_id"));
							Params.putString("type", "localData");
							Params.putString("nick",
									(String) list.get(which).get("nickname"));
							((BaseUi) mContext).overlay(UiReaderInfo.class,
									Params);
						} else {
							Intent toDetailIntent = new Intent(mContext,
									UiFriendsTimeline.class);
							toDetailIntent.setAction("timeline detail info");
							// The timeline id is read from mAppList at the row index captured when
							// the view was built, so it follows the list as it stood then.
							toDetailIntent
									.putExtra(
											"time_line_id",
											(String) mAppList.get(index).get(
													keyString[17]));
							mContext.startActivity(toDetailIntent);
						}
					} else if (content.getId() == R.id.line_lay_replay_content) {
						try {
							String reader_id = (String) list.get(which).get(
									"reader_id");
							// Tapping one's own reply does nothing; any other reply records the
							// row and posts message 1077 with the reply author's id and nickname,
							// unlike the row's reply button, which passes empty strings.
							if (reader_id.equals(ReaderInfo.getInstance()
									.getReader_id())) {
								return;
							} else {
								setPosition(index);
								((BaseUi) mContext).sendMessage(8, 1077,
										reader_id,
										(String) list.get(which)
												.get("nickname"), null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			});
			el.renderReply(line_reply);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the praise JSON array with the same wrapping as replies, keeping every entry, and
	 * renders it through ExpandList.
	 */
	private void buildPraiseView(LinearLayout line_praise, String praise,
			final int position) {
		final int index = position;
		try {
			ArrayList<HashMap<String, ?>> list = new ArrayList<HashMap<String, ?>>();
			JSONObject json = new JSONObject("{\n\"praise\":" + praise + "\n}");
			JSONArray jsonArray = json.optJSONArray("praise");
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);

				// Each entry needs reader_id and nickname; a missing key throws JSONException,
				// caught below before any views are cleared.
				String praise_reader_id = jsonObject2.getString("reader_id");
				String praise_reader_nickname = jsonObject2
						.getString("nickname");

				map.put("reader_id", praise_reader_id);
				map.put("nickname", praise_reader_nickname);
				list.add(map);
			}

			final ExpandList el = new ExpandList(mContext, list,
					R.layout.tpl_list_friend_praise,
					new String[] { "nickname" },
					new int[] { R.id.tv_friends_praise });
			line_praise.removeAllViews();
			el.setOnItemClickListener(new ExpandList.OnItemClickListener() {
				public void onItemClick(View content, int which) {

					// which of -1 opens the full list of praising readers for this timeline; any
					// other value opens that reader's profile.
					if (which == -1) {
						Bundle bundle = new Bundle();
						bundle.putString(
								"time_line_id",
								(String) mAppList.get(index).get(keyString[17]));
						((BaseUi) mContext).overlay(UiReaderList.class, bundle,
						"reader list by praise");
					} else {
						Bundle Params = new Bundle();
						Params.putString("readerid",
								(String) list.get(which).get("reader_id"));
						Params.putString("type", "localData");
						Params.putString("nick",
								(String) list.get(which).get("nickname"));
						((BaseUi) mContext).overlay(UiReaderInfo.class, Params);
					}

				}
			});
			el.renderPraise(line_praise);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds only the reply and praise parts of one on-screen row, without a full
	 * notifyDataSetChanged.
	 */
	public void updateView(int index) {
		int visiPos = listView.getFirstVisiblePosition();
		// Adds 2 to the index relative to the first visible row, e.g. index 10 with first visible
		// 8 reads child 4; a null child, such as a row off screen, ends the call.
		int offset = index - visiPos + 2;
		if (offset < 0) {
			return;
		}

		View view = listView.getChildAt(offset);
		if (view == null) {
			return;
		}

		HashMap<String, Object> itemInfo = mAppList.get(index);
		CommentViewHolder holderNew = (CommentViewHolder) view.getTag();
		String friend_reply = (String) itemInfo.get(keyString[15]);
		String friend_praise = (String) itemInfo.get(keyString[16]);
		if (!friend_reply.equals("null")) {
			holderNew.line_lay_replay.setVisibility(View.VISIBLE);
			buildReplyView(holderNew.line_lay_replay, friend_reply, index);
		} else {
			holderNew.line_lay_replay.setVisibility(View.GONE);
		}

		if (!friend_praise.equals("null")) {
			holderNew.line_lay_praise.setVisibility(View.VISIBLE);
			buildPraiseView((LinearLayout) holderNew.line_lay_praise
					.findViewById(R.id.line_lay_praise_name), friend_praise,
					index);
		} else {
			holderNew.line_lay_praise.setVisibility(View.GONE);
		}
		// The divider is made visible here regardless of whether both parts were "null".
		holderNew.img_pinglun_line.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns a fixed label per action type, or an empty string for unknown types; as a side
	 * effect it hides the link layout for newStory and shows it for every other type. newStory
	 * matches none of the later branches, so its label is kept.
	 */
	private String buildActionDescription(String type, LinearLayout lay) {
		String actionInfo = "";
		if (type.equals("newStory")) {
			lay.setVisibility(View.GONE);
			actionInfo = "发表了一个故事";
		} else {
			lay.setVisibility(View.VISIBLE);
		}
		if (type.equals("addReadBook")) {
			actionInfo = "读过一本书";
		} else if (type.equals("addToreadBook")) {
			actionInfo = "想读一本书";
		} else if (type.equals("addReadingBook")) {
			actionInfo = "正在读一本书";
		} else if (type.equals("addChildBook")) {
			actionInfo = "加入书到少儿书架";
		} else if (type.equals("recommendBook")) {
			actionInfo = "推荐了少儿图书";
		} else if (type.equals("newBookReview")) {
			actionInfo = "对书发表了评论";
		} else if (type.equals("joinGroup")) {
			actionInfo = "加入小组";
		} else if (type.equals("newTopic")) {
			actionInfo = "创建话题";
		}
		return actionInfo;
	}

	/**
	 * Builds a full small-image URL for the given file name by action type; "null", empty and
	 * unknown types give "". For newBookReview the flag chooses the book cover over the review
	 * image, and for newTopic only the first semicolon-separated name is used.
	 */
	private String buildImageUrl(String type, String file_name,
			boolean islinkCover) {
		String url = "";
		if (file_name.equals("null") || file_name.equals(""))
			return url;
		if (type.equals("addReadBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/"
					+ file_name;
		} else if (type.equals("addToreadBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/"
					+ file_name;
		} else if (type.equals("addReadingBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/"
					+ file_name;
		} else if (type.equals("addChildBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/"
					+ file_name;
		} else if (type.equals("recommendBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/"
					+ file_name;
		} else if (type.equals("newBookReview")) {
			if (!islinkCover) {
				url = "http://www.bookapp.example:6002/images/small/bookreview_image/"
						+ file_name;
			} else {
				url = "http://www.bookapp.example:6002/images/small/book_cover/"
						+ file_name;
			}
		} else if (type.equals("joinGroup")) {
			url = "http://www.bookapp.example:6002/images/small/group_face/"
					+ file_name;
		} else if (type.equals("newTopic")) {
			String[] files = TextUtils.split(file_name, ";");
			if (files.length > 0) {
				url = "http://www.bookapp.example:6002/images/small/topic_image/"
						+ files[0];
			} else {
				url = "http://www.bookapp.example:6002/images/small/topic_image/"
						+ file_name;
			}
		} else if (type.equals("newStory")) {
			url = "http://www.bookapp.example:6002/images/small/story/"
					+ file_name;
		}
		return url;
	}

	/**
	 * Returns only the directory prefix, without the file name, for the full-size viewer, which
	 * receives the names separately; review, topic and story types use big-image directories, the
	 * others the same small directories as buildImageUrl.
	 */
	private String buildUrl(String type, String file_name,
			boolean islinkCover) {
		String url = "";
		if (file_name.equals("null") || file_name.equals(""))
			return url;
		if (type.equals("addReadBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/";
		} else if (type.equals("addToreadBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/";
		} else if (type.equals("addReadingBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/";
		} else if (type.equals("addChildBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/";
		} else if (type.equals("recommendBook")) {
			url = "http://www.bookapp.example:6002/images/small/book_cover/";
		} else if (type.equals("newBookReview")) {
			if (!islinkCover) {
				url = "http://www.bookapp.example:6002/images/big/bookreview_image/";
			} else {
				url = "http://www.bookapp.example:6002/images/small/book_cover/";
			}
		} else if (type.equals("joinGroup")) {
			url = "http://www.bookapp.example:6002/images/small/group_face/";
		} else if (type.equals("newTopic")) {
			String[] files = TextUtils.split(file_name, ";");
			if (files.length > 0) {
				url = "http://www.bookapp.example:6002/images/big/topic_image/";
			} else {
				url = "http://www.bookapp.example:6002/images/big/topic_image/";
			}
		} else if (type.equals("newStory")) {
			url = "http://www.bookapp.example:6002/images/big/story/";
		}
		return url;
	}

	/**
	 * Clears the text views that getView may not overwrite on a reused row.
	 */
	private void resetViewHolder(CommentViewHolder holder_n) {

		holder_n.comment.setTextViewText(null);
		holder_n.VoiceTime.setText(null);
	}

	/**
	 * Opens the image viewer with all names, the start index and the directory URL; the host's
	 * refresh flag is cleared before the overlay opens.
	 */
	private void GotoUiImage(String[] image, int mpage, String url) {
		Bundle param = new Bundle();
		param.putStringArray("images", image);
		param.putInt("image_position", mpage);
		param.putString("url", url);

		((BaseUi) mContext).setNeedRefresh(false);

		((BaseUi) mContext).overlay(UiImage.class, param);
	}

	private void parseTime(String createtime, TextView tv_time) {
		tv_time.setText(UIUtil.TimeToCreate(createtime));
	}

	/**
	 * All six book-related types map to one book link type; newStory and unknown types fall to
	 * NONE, which the link listener ignores.
	 */
	private int getLinkInfoType(String type) {
		if (type.equals("addReadBook")) {
			return LINK_INFO_TYPE_BOOK;
		} else if (type.equals("addToreadBook")) {
			return LINK_INFO_TYPE_BOOK;
		} else if (type.equals("addReadingBook")) {
			return LINK_INFO_TYPE_BOOK;
		} else if (type.equals("addChildBook")) {
			return LINK_INFO_TYPE_BOOK;
		} else if (type.equals("recommendBook")) {
			return LINK_INFO_TYPE_BOOK;
		} else if (type.equals("newBookReview")) {
			return LINK_INFO_TYPE_BOOK;
		} else if (type.equals("joinGroup")) {
			return LINK_INFO_TYPE_GROUP;
		} else if (type.equals("newTopic")) {
			return LINK_INFO_TYPE_TOPIC;
		} else {
			return LINK_INFO_TYPE_NONE;
		}
	}

	/**
	 * Records the row, then posts message 1077 with an empty reader id and nickname to the host.
	 */
	private class HuiClickListener implements View.OnClickListener {
		private int position;

		public HuiClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			try {
				setPosition(position);
				((BaseUi) mContext).sendMessage(8, 1077, "", "", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private static final int LINK_INFO_TYPE_BOOK = 0;
	private static final int LINK_INFO_TYPE_TOPIC = 1;
	private static final int LINK_INFO_TYPE_GROUP = 2;
	/**
	 * Any value other than the three above reaches the default case in LinkInfoClickListerner and
	 * does nothing.
	 */
	private static final int LINK_INFO_TYPE_NONE = 10;

	private class LinkInfoClickListerner implements View.OnClickListener {

		private String item_id = null;
		private String item_name = null;
		private String itemType = null;
		private String ext1 = null;
		private String ext2 = null;

		LinkInfoClickListerner(String item_id, String item_name,
				String item_type, String ext1, String ext2) {
			this.item_id = item_id;
			this.item_name = item_name;
			this.itemType = item_type;
			this.ext1 = ext1;
			this.ext2 = ext2;
		}

		/**
		 * Book links pass search type "5" with the item id as keyword; group links use the key
		 * "GroupId" with a capital G, unlike the "groupId" key used for topics.
		 */
		public void onClick(View v) {
			int linkType = getLinkInfoType(itemType);
			Bundle Params = new Bundle();
			switch (linkType) {
			case LINK_INFO_TYPE_BOOK:
				Params.putString("searchType", "5");
				Params.putString("keyword", item_id);
				Params.putString("bookname", item_name);
				((BaseUi) mContext).overlay(UiBookInfoComment.class, Params);
				break;
			case LINK_INFO_TYPE_TOPIC:
				Params.putString("groupId", ext1);
				Params.putString("groupName", ext2);
				Params.putString("topicId", item_id);
				((BaseUi) mContext).overlay(UiTopicReview.class, Params);
				break;
			case LINK_INFO_TYPE_GROUP:
				Params.putString("GroupId", item_id);
				Params.putString("groupName", item_name);
				((BaseUi) mContext).overlay(UiGroupTopic.class, Params);
				break;
			default:
				break;
			}
		}
	}

	private class ReaderInfoClickListerner implements View.OnClickListener {

		private String reader_id = null;
		private String reader_nick = null;

		ReaderInfoClickListerner(String reader_id, String reader_nick) {
			this.reader_id = reader_id;
			this.reader_nick = reader_nick;
		}

		public void onClick(View v) {
			Bundle Params = new Bundle();
			Params.putString("readerid", reader_id);
			Params.putString("type", "localData");
			Params.putString("nick", reader_nick);
			((BaseUi) mContext).overlay(UiReaderInfo.class, Params);
		}
	}

	/**
	 * The start index is chosen by view id, so the ids in valueViewID at positions 5 to 7 must be
	 * R.id.image1 to image3 for taps to register; any other id is ignored.
	 */
	public class SmallImgClickListener implements View.OnClickListener {
		String bigImageUrl = null;
		String[] imageFile = null;

		SmallImgClickListener(String bigImageUrl, String[] imageFile) {
			this.bigImageUrl = bigImageUrl;
			this.imageFile = imageFile;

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

			default:
				break;
			}

		}
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private class CommentViewHolder {
		TextView tv_reader_nick;
		TextView tv_update_time;
		TextView tv_action_info;
		ExpandingTextView comment;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		LinearLayout image_layout;
		LinearLayout voice_layout;
		ImageView VoicePlay;
		ImageView link_img;
		TextView link_content;
		CircleImageView img_reader;
		ProgressBar VoiceProgressBar;
		TextView VoiceTime;
		LinearLayout line_lay_link;
		LinearLayout line_lay_replay;
		LinearLayout line_lay_praise;

		LinearLayout zan;
		LinearLayout huifu;
		ImageView img_pinglun_line;
	}

	/**
	 * Queues a pool task whose work runs in onComplete; id is used only to build the data key. An
	 * empty URL sends nothing; a cache miss sends the default photo bitmap instead; any exception
	 * is logged and no message is sent.
	 */
	public void loadImage(final int id, final String url, final String type) {

		mtaskPool.addTask(0,
				new BaseTask() {

					@Override
					public void onComplete() {

						if (!url.equals("")) {
							try {
								Bitmap image = AppCache.getCachedImage(
										mContext, url);
								if (image == null)
									image = BitmapFactory
											.decodeResource(mContext
													.getResources(),
													R.drawable.photo_detail);
								// The data key is id followed by the URL, e.g. row 2 gives "2"
								// plus the URL, matching the tag getView set on the target view.
								sendMessage(5, type, id + url, url, image);
							} catch (Exception e) {
								Log.e("dev readertime line",
										"loadimage exception url = " + url);
							}
						}

					}

				}, 0);

	}

	/**
	 * Packs url, data and type into the message bundle and the bitmap into obj, and posts it to
	 * the shared handler.
	 */
	public void sendMessage(int what, String type, String data,
			String url, Bitmap bm) {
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

	/**
	 * Captures the holder at bind time, so the icon and progress bar it updates belong to the row
	 * that was bound when the listener was created.
	 */
	private class StartClickListener implements View.OnClickListener {
		private CommentViewHolder mholder;
		private int voicetime;
		private String url;

		StartClickListener(CommentViewHolder holder, String url, int time) {
			this.mholder = holder;
			this.voicetime = time;
			this.url = url;
		}

		public void onClick(View v) {

			// A play tap releases any earlier player, builds a new one on the remote URL, starts
			// preparing asynchronously, then sets the flag and shows the stop icon.
			if (mPlayState != true) {

				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(url);
					// The remote source is prepared off the click; playback starts once it is
					// ready, unless a stop tap came first.
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							if (!mPlayState) {
								return;
							}
							mp.start();
							// The thread polls isPlaying in a loop and writes whole seconds to the
							// bar, e.g. 2500 ms sets progress 2; the maximum is the clip length
							// passed in from the row.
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
					// A source that fails to load leaves the row ready for another tap.
					mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						public boolean onError(MediaPlayer mp, int what, int extra) {
							mPlayState = false;
							mholder.VoicePlay.setImageResource(R.drawable.player_btn_play);
							return true;
						}
					});
					mMediaPlayer.prepareAsync();
					mPlayState = true;
					mholder.VoicePlay.setImageResource(R.drawable.player_btn_stop);

					// The completion listener is attached after preparation has started; on
					// completion it stops the player and restores the play icon and a zero
					// progress.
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
				// A stop tap clears the flag and resets the icon and progress either way, but
				// calls stop only while playing; a player still preparing is left to onPrepared,
				// which then returns without starting.
				if (mMediaPlayer != null) {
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

	/**
	 * link_id holds the timeline id passed from getView.
	 */
	private class ZanClickListener implements View.OnClickListener {
		private String link_id;
		private int position;

		public ZanClickListener(String link_id, int position) {
			this.link_id = link_id;
			this.position = position;
		}

		public void onClick(View v) {
			// Logged-in readers record the row and start task 1076 with the timeline id; others
			// get a message and the login screen.
			if (BaseAuth.isLogin()) {
				HashMap<String, String> urlParams = new HashMap<String, String>();
				urlParams.put("timelineId", link_id);

				try {
					setPosition(position);
					((BaseUi) mContext)
							.doTaskAsync(
									1076,
									"http://www.bookapp.example:6001/timeline/praiseTimeline",
									urlParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				((BaseUi) mContext).toast("您还没有登录，请先登录！");
				((BaseUi) mContext).overlay(UiLogin.class);
			}

		}
	}
}
