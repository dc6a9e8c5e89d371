/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory), whose IWXAPI hands
 * requests to the WeChat client. This stand-in's IWXAPI keeps every request sent in the static list
 * requests (newest last) and answers as the client does when it takes one: registerApp and sendReq
 * return true. The app handles no WeChat result, so none is sent back.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	/** The requests sent to WeChat, oldest first. */
	public static final List<BaseReq> requests = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// Any request is accepted here, while the WeChat SDK returns false when a request
				// fails its argument check.
				requests.add(req);
				return true;
			}
		};
	}
}
