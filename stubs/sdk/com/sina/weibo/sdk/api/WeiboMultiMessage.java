/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.WeiboMultiMessage): a Weibo message
 * with text and image together.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public ImageObject imageObject;
}
