/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK), whose
 * IWeiboShareAPI hands share requests to the Weibo client. This stand-in's client is installed and
 * takes text and image together (support level 10351). It keeps every request sent in the static
 * list requests (newest last) and answers as the client does after a share: it starts the app's
 * activity for the action ACTION_SDK_REQ_ACTIVITY with errCode 0 and the transaction in the
 * extras, and handleWeiboResponse there hands them to the handler as a BaseResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareSDK {

	static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
	static final String ERRCODE = "_weibo_resp_errcode";
	static final String TRAN = "_weibo_transaction";

	/** The requests sent to Weibo, oldest first. */
	public static final List<BaseRequest> requests = Collections.synchronizedList(new ArrayList<BaseRequest>());

	/**
	 * The app key is ignored here, while the Weibo SDK registers the app under it.
	 */
	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) {
				return true;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return 10351;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				requests.add(request);
				Intent intent = new Intent(ACTION_SDK_REQ_ACTIVITY);
				intent.setPackage(context.getPackageName());
				intent.putExtra(ERRCODE, 0);
				intent.putExtra(TRAN, request.transaction);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(ERRCODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(ERRCODE, -1);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
