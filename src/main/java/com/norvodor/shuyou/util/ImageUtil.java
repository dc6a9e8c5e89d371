/*
 * Prepares gallery images for upload. It resolves a gallery Uri to a file path and decodes that
 * file downscaled by a power of two, so neither side exceeds 800 px. It also re-encodes a bitmap
 * as JPEG at falling quality until it fits about 200 KB, then writes it to a file.
 */
package com.norvodor.shuyou.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {

	private static final int MAX_SIZE = 800;
	private static final int MAX_FILE_KB = 200;

	// 读取本地图片，按比例缩小到 MAX_SIZE 以内
	public static Bitmap getBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample doubles until both scaled sides fit. A 3000x2000 image needs 3000/4 = 750, so
		// the sample is 4 and the decoded size is near 750x500.
		while (opts.outWidth / sample > MAX_SIZE || opts.outHeight / sample > MAX_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	// 压缩为 JPEG 写入文件，用于上传
	public static void compressBmpToFile(Bitmap bmp, File file) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quality = 90;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			// Quality steps down by 10 from 90 while the output exceeds 200 KB and stops at 10, so
			// the written file can still be larger than the limit.
			while (baos.size() / 1024 > MAX_FILE_KB && quality > 10) {
				baos.reset();
				quality -= 10;
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 图库返回的 Uri 转为文件路径
	public static String mediaPath(Context ctx, Uri uri) {
		// A file Uri already carries the path. Other Uris are looked up in MediaStore's DATA
		// column, which gives null when no row comes back.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
