/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.exception.WeiboShareException): what
 * checkEnvironment throws when the Weibo client can't share. The stand-in client always can.
 */
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends Exception {
}
