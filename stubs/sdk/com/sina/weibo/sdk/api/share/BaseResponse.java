/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share.BaseResponse): the Weibo
 * client's answer to a request; errCode 0 is success.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
}
