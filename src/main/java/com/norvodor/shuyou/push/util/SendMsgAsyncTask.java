/*
 * Sends one push message on a new background thread. It targets a single user when the tag is
 * empty and every device under the tag otherwise.
 */
package com.norvodor.shuyou.push.util;

import android.text.TextUtils;

import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.push.client.BaiduPush;

/**
 * 在后台推送一条消息：tag为空时发给bdUserId，否则发给该tag下的所有设备
 */
public class SendMsgAsyncTask {

	private BaiduPush mBaiduPush;
	private String mMessage;
	private String mUserId;
	private String mTag;

	public SendMsgAsyncTask(String jsonMsg, String bdUserId, String tag) {
		mBaiduPush = PushApplication.getInstance().getBaiduPush();
		mMessage = jsonMsg;
		mUserId = bdUserId;
		mTag = tag;
	}

	public void send() {
		// A thread is started for each call because BaiduPush blocks; the result is only logged,
		// so failures never reach the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				if (TextUtils.isEmpty(mTag)) {
					result = mBaiduPush.PushMessage(mMessage, mUserId);
				} else {
					result = mBaiduPush.PushTagMessage(mMessage, mTag);
				}
				L.i("send msg result:" + result);
			}
		}).start();
	}
}
