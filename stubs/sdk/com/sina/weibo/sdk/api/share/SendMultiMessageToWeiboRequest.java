/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest):
 * shares one WeiboMultiMessage.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {

	public WeiboMultiMessage multiMessage;
}
