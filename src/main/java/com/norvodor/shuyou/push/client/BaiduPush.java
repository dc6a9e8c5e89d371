/*
 * Calls the push server's REST methods for tags and messages by posting name-value pairs to one
 * base URL plus the method name. Each public method maps straight onto request, which returns the
 * raw response text.
 */
package com.norvodor.shuyou.push.client;

import com.norvodor.shuyou.util.AppClient;

import java.util.HashMap;

/**
 * 百度云推送的服务端接口：设置、删除tag，向某个用户或某个tag推送消息。请求是阻塞的，须在线程中调用
 */
public class BaiduPush {

	private static final String URL = "http://channel.push.example:6001/rest/";

	public String SetTag(String tag, String bdUserId) {
		return request("set_tag", "tag", tag, "user_id", bdUserId);
	}

	public String DeleteTag(String tag, String bdUserId) {
		return request("delete_tag", "tag", tag, "user_id", bdUserId);
	}

	public String PushMessage(String message, String bdUserId) {
		return request("push_msg", "messages", message, "user_id", bdUserId);
	}

	public String PushTagMessage(String message, String tag) {
		return request("push_msg", "messages", message, "tag", tag);
	}

	// keyValues：参数名和值依次排列
	private String request(String method, String... keyValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Pairs are read two at a time, so an odd count indexes past the end and throws.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		try {
			return AppClient.post(URL + method, params);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the exception message is returned in place of a response, so callers get
			// a string either way.
			return e.getMessage();
		}
	}
}
