/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share.IWeiboShareAPI): the app's
 * handle on the Weibo client. Only the members the app calls; see WeiboShareSDK for what the
 * stand-in does.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

	boolean isWeiboAppSupportAPI();

	int getWeiboAppSupportAPI();

	boolean sendRequest(BaseRequest request);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
