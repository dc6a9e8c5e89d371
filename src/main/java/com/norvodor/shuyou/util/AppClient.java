/*
 * post copies the parameters, adds sid, chooses the body encoding by scanning the keys, writes the
 * whole body with fixed-length streaming, and returns the response decoded as UTF-8. get and
 * getBytes share open (timeouts, no caches) and readBytes, which always disconnects. Failures,
 * including error statuses that make getInputStream throw, reach the caller as IOException.
 */
package com.norvodor.shuyou.util;

import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.model.ReaderInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求：接口一律 POST 表单；键为 file-<mime> 或 file[]-<mime>（多个路径以 ; 分隔）时改为 multipart 上传文件。
 * 登录后附带 sid 参数。
 */
public class AppClient {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;
	private static final String BOUNDARY = "----shuyouFormBoundary7MA4YWxk";

	public static String post(String url, HashMap<String, String> params) throws IOException {
		// Working on a copy leaves the caller's map unchanged when sid is added.
		HashMap<String, String> args = new HashMap<String, String>();
		if (params != null) {
			args.putAll(params);
		}
		if (BaseAuth.isLogin()) {
			// The session sid replaces any "sid" the caller supplied.
			args.put("sid", ReaderInfo.getInstance().getSid());
		}
		boolean multipart = false;
		// One file key switches the whole request to multipart, plain fields included.
		for (String key : args.keySet()) {
			if (key.startsWith("file-") || key.startsWith("file[]-")) {
				multipart = true;
			}
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		byte[] body;
		if (multipart) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			body = multipartBody(args);
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			body = formBody(args);
		}
		// The body is built fully in memory first so its exact length can be declared; for
		// multipart, that includes all file contents.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		return new String(readBytes(conn), "UTF-8");
	}

	public static String get(String url) throws IOException {
		return new String(getBytes(url), "UTF-8");
	}

	// GET 下载原始内容（图片等）
	public static byte[] getBytes(String url) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		return readBytes(conn);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static byte[] readBytes(HttpURLConnection conn) throws IOException {
		try {
			InputStream in = conn.getInputStream();
			byte[] data = IOUtil.readBytes(in);
			in.close();
			return data;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] formBody(HashMap<String, String> args) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : args.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Example: the value "a b&c" is encoded as "a+b%26c". A null value makes URLEncoder
			// throw.
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString().getBytes("UTF-8");
	}

	// 文件部分的字段名为 "-" 之前的部分（file 或 file[]），Content-Type 为 "-" 之后的 mime
	private static byte[] multipartBody(HashMap<String, String> args) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : args.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("file-") || key.startsWith("file[]-")) {
				// Example: for "file[]-image/jpeg" the first dash is at index 6, giving name
				// "file[]" and mime "image/jpeg"; later dashes stay in the mime.
				int dash = key.indexOf('-');
				String name = key.substring(0, dash);
				String mime = key.substring(dash + 1);
				// Example: "a.jpg;;b.jpg" gives two parts with the same field name, because the
				// empty segment is skipped.
				for (String path : entry.getValue().split(";")) {
					if (path.length() == 0) {
						continue;
					}
					File file = new File(path);
					out.write(("--" + BOUNDARY + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n"
							+ "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
					FileInputStream in = new FileInputStream(file);
					out.write(IOUtil.readBytes(in));
					in.close();
					out.write("\r\n".getBytes("UTF-8"));
				}
			} else {
				// Plain fields become text parts, with the value inserted as it is.
				out.write(("--" + BOUNDARY + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		// The closing delimiter ends the body after all parts.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
