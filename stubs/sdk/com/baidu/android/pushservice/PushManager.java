/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager). While work is on, it binds this device
 * with the push service stand-in (stubs/server PushService, http://channel.push.example:6001/rest/, reached through
 * the proxy setting), answers the app's receiver with the bind result (ACTION_RECEIVE, content {"user_id","channel_id"})
 * and polls the messages queued for this device's user id or tags, handing each to the receiver (ACTION_MESSAGE) on
 * the main looper.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PushManager {

	private static final String URL = "http://channel.push.example:6001/rest/";
	private static final int POLL_MILLIS = 300;

	private static Context sContext;
	private static String sApiKey;
	private static String sUserId;
	private static String sChannelId;
	private static volatile int sWork;
	private static volatile boolean sEnabled;

	public static synchronized void startWork(Context context, int loginType, String apiKey) {
		sContext = context.getApplicationContext();
		sApiKey = apiKey;
		sEnabled = true;
		final int work = ++sWork;
		Thread t = new Thread(new Runnable() {
			public void run() {
				work(work);
			}
		}, "push-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public static void resumeWork(Context context) {
		startWork(context, PushConstants.LOGIN_TYPE_API_KEY, sApiKey);
	}

	public static synchronized void stopWork(Context context) {
		sEnabled = false;
		sWork++;
	}

	public static boolean isPushEnabled(Context context) {
		return sEnabled;
	}

	private static void work(int work) {
		while (work == sWork) {
			try {
				if (sUserId == null) {
					JSONObject bind = new JSONObject(post("bind", "apikey", String.valueOf(sApiKey)));
					sUserId = bind.getString("user_id");
					sChannelId = bind.getString("channel_id");
				}
				JSONObject content = new JSONObject();
				content.put("user_id", sUserId);
				content.put("channel_id", sChannelId);
				Intent bound = new Intent(PushConstants.ACTION_RECEIVE);
				bound.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
				bound.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
				bound.putExtra(PushConstants.EXTRA_CONTENT, content.toString().getBytes("UTF-8"));
				deliver(bound);
				break;
			} catch (Exception e) {
				// A failed bind is retried every 300 ms and the receiver hears nothing, whereas
				// the Baidu push service reports a failed bind to the receiver with a nonzero
				// error code.
				pause();
			}
		}
		while (work == sWork) {
			try {
				JSONArray messages = new JSONArray(post("fetch_msg", "user_id", sUserId));
				for (int i = 0; i < messages.length(); i++) {
					Intent message = new Intent(PushConstants.ACTION_MESSAGE);
					message.putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, messages.getString(i));
					deliver(message);
				}
			} catch (Exception e) {
				// the service is not reachable now; try again
			}
			pause();
		}
	}

	private static void deliver(final Intent intent) {
		final Context context = sContext;
		intent.setPackage(context.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}

	private static String post(String method, String key, String value) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(URL + method).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write((key + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		return bytes.toString("UTF-8");
	}

	private static void pause() {
		try {
			Thread.sleep(POLL_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
