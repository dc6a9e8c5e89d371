/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.connect.share.QQShare), which shares to a QQ chat
 * through the QQ client. This stand-in keeps every QQ share asked for in the static list requests
 * (the parameter Bundle, newest last) and answers the listener as the client does on success:
 * onComplete with {"ret":0}, on the main thread. The keys are the SDK's own.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QQShare {

	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";
	public static final String SHARE_TO_QQ_EXT_INT = "cflag";
	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;

	/** The QQ shares asked for, oldest first. */
	public static final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

	private final QQToken token;

	public QQShare(Context context, QQToken token) {
		this.token = token;
	}

	/**
	 * The activity goes unused and params go unchecked, so every share succeeds, whereas the QQ
	 * SDK opens the QQ client from that activity and can answer onError or onCancel.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		requests.add(params);
		answer(listener);
	}

	/** The client's answer to a share: success, delivered on the main thread. */
	public static void answer(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onComplete(response);
			}
		});
	}
}
