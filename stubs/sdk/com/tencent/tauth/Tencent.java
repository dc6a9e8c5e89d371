/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth.Tencent), which shares to Qzone through the
 * QQ client. This stand-in keeps every Qzone share asked for in the static list requests (the
 * parameter Bundle, newest last) and answers the listener as the client does on success:
 * onComplete with {"ret":0}, on the main thread.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {

	/** The Qzone shares asked for, oldest first. */
	public static final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * Unlike the SDK, this opens no QQ client; it records params and answers through
	 * QQShare.answer.
	 */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		requests.add(params);
		QQShare.answer(listener);
	}
}
