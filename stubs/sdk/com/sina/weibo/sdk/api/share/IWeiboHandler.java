/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share.IWeiboHandler): the app side
 * that takes the Weibo client's answer.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	public interface Response {

		void onResponse(BaseResponse baseResp);
	}
}
