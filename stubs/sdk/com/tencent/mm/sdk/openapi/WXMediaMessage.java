/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXMediaMessage): a message with title,
 * description, thumbnail (kept as JPEG bytes, as the SDK does) and its media object.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}

	public final void setThumbImage(Bitmap bitmap) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			thumbData = out.toByteArray();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty here; the SDK's IMediaObject declares serialize, unserialize, type and checkArgs.
	 */
	public interface IMediaObject {
	}
}
