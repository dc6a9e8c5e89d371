/*
 * Process-wide holder of shared services. onCreate stores the instance, then initData builds the
 * preference helper, Gson, the message, reply, backup and recent databases, the notification
 * manager and the push client, fills the face map and creates the local directories. initLocation
 * then starts a one-shot location request. Other code reaches all of these through getInstance(),
 * which returns null until onCreate has run. The unread counters read the recent and reply
 * databases for the current reader and return 0 when no one is logged in.
 */
package com.norvodor.shuyou.app;

import android.app.Application;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.db.BackUpInfoDB;
import com.norvodor.shuyou.db.RecentReplyDB;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.client.BaiduPush;
import com.norvodor.shuyou.push.db.MessageDB;
import com.norvodor.shuyou.push.db.RecentDB;
import com.norvodor.shuyou.push.util.SharePreferenceUtil;
import com.norvodor.shuyou.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PushApplication extends Application {

	public static final String SP_FILE_NAME = "push_msg_sp";
	// 每页表情数，第NUM格是删除键
	public static final int NUM = 20;
	private static PushApplication mApplication;

	public int mNetWorkState;
	/**
	 * Plain reference set by the main screen; null until setMainActivity is called.
	 */
	private BaseFragmentUi mMainActivity;
	private SharePreferenceUtil mSpUtil;
	private Gson mGson;
	private MessageDB mMsgDB;
	private RecentReplyDB mRecentReplyDB;
	private BackUpInfoDB mBackUpInfoDB;
	private RecentDB mRecentDB;
	private MediaPlayer mMediaPlayer;
	private NotificationManager mNotificationManager;
	/**
	 * Keeps insertion order, so iteration runs from [face_000] through [face_119].
	 */
	private LinkedHashMap<String, Integer> mFaceMap;
	/**
	 * Passed unchanged to the unread count; null until setTagList is first called.
	 */
	private ArrayList<Tag> mTagList;
	private boolean mIsNewUpdateFriendCircle;
	private BaiduPush mBaiduPush;
	private LocationClient mLocationClient;

	public synchronized static PushApplication getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before initData and initLocation so anything they start can already use
		// getInstance().
		mApplication = this;
		initData();
		initLocation();
	}

	// 定位一次：位置给附近的人用，并存下来，下次定位不到时用
	private void initLocation() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopping on the first callback makes this a single fix per process start.
				mLocationClient.stop();
				// Only GPS or network fixes are kept; any other result type leaves the previously
				// saved coordinates in preferences untouched.
				if (location.getLocType() != BDLocation.TypeGpsLocation
						&& location.getLocType() != BDLocation.TypeNetWorkLocation) {
					return;
				}
				ReaderInfo.getInstance().setLocation(location);
				// Doubles are narrowed to float because SharedPreferences has no double type;
				// commit writes synchronously.
				AppUtil.getSharedPreferences(PushApplication.this).edit()
						.putFloat(SharePreferenceUtil.LOCATION_LATIT, (float) location.getLatitude())
						.putFloat(SharePreferenceUtil.LOCATION_LONGTI, (float) location.getLongitude()).commit();
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// 附近的人按 coord_type=2（国测局坐标）检索
		option.setCoorType("gcj02");
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	private void initData() {
		mSpUtil = new SharePreferenceUtil(this, SP_FILE_NAME);
		mGson = new Gson();
		mMsgDB = new MessageDB(this);
		mRecentReplyDB = new RecentReplyDB(this);
		mBackUpInfoDB = new BackUpInfoDB(this);
		mRecentDB = new RecentDB(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBaiduPush = new BaiduPush();
		// 6页表情 "[face_000]" -> R.drawable.face_000
		mFaceMap = new LinkedHashMap<String, Integer>();
		// Runs 6 pages of NUM faces, i from 0 to 119; getIdentifier returns 0 for a drawable that
		// does not exist, and that 0 is stored as is.
		for (int i = 0; i < 6 * NUM; i++) {
			// %03d pads to three digits, e.g. i = 7 gives face_007 and the key [face_007].
			String name = String.format("face_%03d", i);
			mFaceMap.put("[" + name + "]", getResources().getIdentifier(name, "drawable", getPackageName()));
		}
		// 本地图片和录音目录
		String[] dirs = { C.dir.images, C.dir.faces, C.dir.story_images, C.dir.topicreply_images,
				C.dir.activityreply_images, C.dir.record, C.dir.replyrecord, C.dir.activityrecord };
		for (String dir : dirs) {
			// mkdirs also creates the shared /shuyou parent and simply returns false if the
			// directory already exists.
			new File(dir).mkdirs();
		}
	}

	public void setMainActivity(BaseFragmentUi mainActivity) {
		mMainActivity = mainActivity;
	}

	public BaseFragmentUi getMainActivity() {
		return mMainActivity;
	}

	public synchronized SharePreferenceUtil getSpUtil() {
		return mSpUtil;
	}

	public synchronized Gson getGson() {
		return mGson;
	}

	public synchronized MessageDB getMessageDB() {
		return mMsgDB;
	}

	public synchronized RecentReplyDB getRecentReplyDB() {
		return mRecentReplyDB;
	}

	public synchronized BackUpInfoDB getBackUpInfoDB() {
		return mBackUpInfoDB;
	}

	public synchronized RecentDB getRecentDB() {
		return mRecentDB;
	}

	// 新消息提示音
	public synchronized MediaPlayer getMediaPlayer() {
		// Created lazily on first use with the default notification sound; if create returns null,
		// the next call tries again.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		return mMediaPlayer;
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public LinkedHashMap<String, Integer> getFaceMap() {
		return mFaceMap;
	}

	public ArrayList<Tag> getTagList() {
		return mTagList;
	}

	public void setTagList(ArrayList<Tag> tagList) {
		mTagList = tagList;
	}

	public BaiduPush getBaiduPush() {
		return mBaiduPush;
	}

	// 未读的单聊和群聊消息数
	public int getPushMsgStatus(String readerId, ArrayList<Tag> tags) {
		int count = 0;
		// Sums getNewNum over the recent items, e.g. items with 2, 0 and 5 new messages give 7; an
		// empty list gives 0.
		for (RecentItem item : mRecentDB.getRecentList(readerId, tags)) {
			count += item.getNewNum();
		}
		return count;
	}

	// 未读的单聊和群聊消息数，与发现页的计数同源
	public int getmNewMsgCount() {
		// When not logged in, returns 0 without querying the database.
		return BaseAuth.isLogin() ? getPushMsgStatus(ReaderInfo.getInstance().getReader_id(), mTagList) : 0;
	}

	// 未读的书友圈回复数
	public int getmShuYouNewReplyMsgCount() {
		return BaseAuth.isLogin() ? mRecentReplyDB.getNewShuyouCircleReplyMsgCount(ReaderInfo.getInstance().getReader_id()) : 0;
	}

	public boolean ismIsNewUpdateFriendCircle() {
		return mIsNewUpdateFriendCircle;
	}

	public void setmIsNewUpdateFriendCircle(boolean isNew) {
		mIsNewUpdateFriendCircle = isNew;
	}
}
