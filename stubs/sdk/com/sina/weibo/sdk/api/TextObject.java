/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.TextObject): the text of a Weibo
 * share.
 */
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {

	public String text;
}
