/*
 * Handles broadcasts from the push service and from the network. A push message is first tried as
 * a reply notice, which is saved and announced through onNotify. Otherwise it is a chat message:
 * it is handed to every registered EventHandler, or, when none is registered, saved to the message
 * and recent databases and shown as a notification. Bind results store the device's push ids and
 * report them to the server when the user is logged in, and connectivity changes are forwarded to
 * the handlers.
 */
package com.norvodor.shuyou.push.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushConstants;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseTask;
import com.norvodor.shuyou.base.BaseTaskPool;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.model.RecentReplyItem;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.bean.RecentItem;
import com.norvodor.shuyou.push.util.L;
import com.norvodor.shuyou.push.util.NetUtil;
import com.norvodor.shuyou.ui.UiMainPage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 接收百度云推送的消息：交给正在监听的界面，没有界面监听时保存消息并在通知栏提示；
 * 回复提醒存入RecentReplyDB并通知正在监听的界面（onNotify）
 */
public class PushMessageReceiver extends BroadcastReceiver {

	/**
	 * Screens add and remove themselves here; an empty list is what routes chat messages to
	 * storage and the notification bar.
	 */
	public static ArrayList<EventHandler> ehList = new ArrayList<EventHandler>();

	// 通知栏中未读的新消息数
	public static int mNewNum = 0;

	public static interface EventHandler {
		public void onMessage(ChatMessage message);

		public void onBind(String method, int errorCode, String content);

		public void onNotify(String title, String content);

		public void onNetChange(boolean isNetConnected);

		public void onNewFriend(ReaderInfo reader);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushConstants.ACTION_MESSAGE.equals(intent.getAction())) {
			String message = intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING);
			L.i("push message: " + message);
			// This runs for every push message, reply or chat, before any parsing.
			showMainNotify();
			// 回复提醒（服务器按 /message/addMessage 推来）带 review_id，聊天消息没有
			RecentReplyItem replyItem = PushApplication.getInstance().getGson().fromJson(message, RecentReplyItem.class);
			// Chat messages also parse into RecentReplyItem, but with a null review_id, which is
			// what tells the two kinds apart.
			if (replyItem.getReview_id() != null) {
				PushApplication.getInstance().getRecentReplyDB().saveRecent(replyItem);
				for (EventHandler handler : ehList) {
					handler.onNotify(replyItem.getType(), replyItem.getText_content());
				}
				return;
			}
			ChatMessage msgItem = PushApplication.getInstance().getGson().fromJson(message, ChatMessage.class);
			// 推送来的都是别人发来的消息
			msgItem.setComMeg(true);
			// When any handler is registered, the message is passed on and is neither saved nor
			// notified here.
			if (ehList.size() > 0) {
				for (EventHandler handler : ehList) {
					handler.onMessage(msgItem);
				}
			} else {
				saveMessage(msgItem);
				showNotify(context, msgItem);
			}
		} else if (PushConstants.ACTION_RECEIVE.equals(intent.getAction())) {
			String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
			int errorCode = intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0);
			// The content bytes are decoded with the platform default charset.
			String content = new String(intent.getByteArrayExtra(PushConstants.EXTRA_CONTENT));
			// Only a successful bind stores ids, but every result, failed ones included, reaches
			// the handlers.
			if (PushConstants.METHOD_BIND.equals(method) && errorCode == 0) {
				saveBindId(content);
			}
			for (EventHandler handler : ehList) {
				handler.onBind(method, errorCode, content);
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			boolean isNetConnected = NetUtil.isNetConnected(context);
			for (EventHandler handler : ehList) {
				handler.onNetChange(isNetConnected);
			}
		}
	}

	// 主页发现栏的未读数：排在界面保存消息之后再刷新
	private void showMainNotify() {
		final BaseFragmentUi main = PushApplication.getInstance().getMainActivity();
		if (main instanceof UiMainPage) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The activity may have been destroyed between posting and running.
					if (!main.isDestroyed()) {
						((UiMainPage) main).showFindNotifyMsg();
					}
				}
			});
		}
	}

	// 绑定成功：记下本机的user_id和channel_id，并告诉服务器
	private void saveBindId(String content) {
		// If the JSON lacks either id, the method returns before any server call; a failure after
		// the first setter leaves user_id already updated.
		try {
			JSONObject json = new JSONObject(content);
			ReaderInfo.getInstance().setBd_user_id(json.getString("user_id"));
			ReaderInfo.getInstance().setBd_channel_id(json.getString("channel_id"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The ids are always kept locally; the server is told only for a logged-in user.
		if (BaseAuth.isLogin()) {
			HashMap<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("userId", ReaderInfo.getInstance().getBd_user_id());
			urlParams.put("channelId", ReaderInfo.getInstance().getBd_channel_id());
			new BaseTaskPool().addTask(1030, "http://www.chatserver.example:6001/baidu/setBaiduId", urlParams, new BaseTask(), 0);
		}
	}

	private void saveMessage(ChatMessage msgItem) {
		RecentItem recentItem;
		// An empty tag marks a one-to-one chat. The message is flagged new and stored in
		// MessageDB, and the recent id "to_from" and the "reader_id=" prefix follow the format
		// that RecentAdapter parses.
		if (TextUtils.isEmpty(msgItem.getTag())) {
			msgItem.setIsNew(1);
			PushApplication.getInstance().getMessageDB().saveMsg(msgItem.getTo_reader_id(), msgItem.getFrom_reader_id(), msgItem);
			recentItem = new RecentItem(msgItem.getTo_reader_id() + "_" + msgItem.getFrom_reader_id(), "reader_id=" + msgItem.getFrom_reader_id(),
					msgItem.getNick(), msgItem.getMessage(), 1, System.currentTimeMillis());
		} else {
			// A group message writes only the recent row, keyed by the tag. Its to_reader_id field
			// is stored as faceImg, which RecentAdapter uses as a cover file name.
			recentItem = new RecentItem(msgItem.getTag(), msgItem.getTo_reader_id(), msgItem.getNick(), msgItem.getMessage(), 1, System.currentTimeMillis());
		}
		// The count of 1 is added to any stored unread count by saveRecent.
		PushApplication.getInstance().getRecentDB().saveRecent(recentItem);
	}

	// 通知id为0，点开进入全部最近消息
	private void showNotify(Context context, ChatMessage msgItem) {
		// The count only grows here, and it is shown as the notification number.
		mNewNum++;
		Intent intent = new Intent("all recent chat");
		intent.setClassName(context, "com.norvodor.shuyou.push.activity.RecentChatListActivity");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(msgItem.getNick())
				.setContentText(msgItem.getMessage())
				.setNumber(mNewNum)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build();
		// The fixed id 0 makes each new message replace the previous notification instead of
		// stacking.
		PushApplication.getInstance().getNotificationManager().notify(0, notification);
	}
}
