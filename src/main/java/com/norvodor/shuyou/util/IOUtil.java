/*
 * Fetches remote bytes through AppClient and decodes them into a Bitmap, turning any exception
 * into a null result, and drains an InputStream into a byte array.
 */
package com.norvodor.shuyou.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	// 下载网络图片
	public static Bitmap getBitmapRemote(Context ctx, String url) {
		byte[] data = getBytesRemote(url);
		if (data == null) {
			return null;
		}
		// decodeByteArray gives null for bytes that are not an image, and that null goes straight
		// to the caller.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	// 下载网络文件，失败时返回 null
	public static byte[] getBytesRemote(String url) {
		try {
			return AppClient.getBytes(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Copies 4096-byte chunks until read returns -1; the stream is not closed here and stays
		// the caller's to close.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
