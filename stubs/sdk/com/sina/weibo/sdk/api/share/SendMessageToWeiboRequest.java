/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest):
 * shares one WeiboMessage.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

	public WeiboMessage message;
}
