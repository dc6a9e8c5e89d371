/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushConstants): the broadcast actions and extras by
 * which PushManager's stand-in hands bind results and messages to the app's receiver.
 */
package com.baidu.android.pushservice;

public class PushConstants {

	public static final int LOGIN_TYPE_API_KEY = 0;

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static final String EXTRA_PUSH_MESSAGE_STRING = "message_string";
	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_ERROR_CODE = "error_msg";
	public static final String EXTRA_CONTENT = "content";

	public static final String METHOD_BIND = "method_bind";
}
