/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.BaseMediaObject): what a Weibo
 * message carries (text or image).
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
