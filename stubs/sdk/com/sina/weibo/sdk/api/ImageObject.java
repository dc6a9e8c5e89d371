/*
 * Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.ImageObject): the picture of a Weibo
 * share, kept as JPEG bytes as the SDK does.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject extends BaseMediaObject {

	public byte[] imageData;

	public final void setImageObject(Bitmap bitmap) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			imageData = out.toByteArray();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
