/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.WeiboMessage): a Weibo message with
 * one media object (for clients below support level 10351).
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}
