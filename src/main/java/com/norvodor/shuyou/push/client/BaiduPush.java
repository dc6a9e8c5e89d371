package com.norvodor.shuyou.push.client;

import com.norvodor.shuyou.util.AppClient;

import java.util.HashMap;

/**
 * 百度云推送的服务端接口：设置、删除tag，向某个用户或某个tag推送消息。请求是阻塞的，须在线程中调用
 */
public class BaiduPush {

	private static final String URL = "http://channel.push.example:6001/rest/";

	public String SetTag(String tag, String bdUserId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tag", tag);
		params.put("user_id", bdUserId);
		return request("set_tag", params);
	}

	public String DeleteTag(String tag, String bdUserId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tag", tag);
		params.put("user_id", bdUserId);
		return request("delete_tag", params);
	}

	public String PushMessage(String message, String bdUserId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("messages", message);
		params.put("user_id", bdUserId);
		return request("push_msg", params);
	}

	public String PushTagMessage(String message, String tag) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("messages", message);
		params.put("tag", tag);
		return request("push_msg", params);
	}

	private String request(String method, HashMap<String, String> params) {
		try {
			return AppClient.post(URL + method, params);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
}
