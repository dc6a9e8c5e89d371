/*
 * Returns a bitmap for a URL from three tiers in order: the ImageCache memory singleton, a file
 * named by the hex of url.hashCode() in the "images" folder of the app cache directory, and then a
 * download through IOUtil.getBytesRemote. Whichever tier succeeds, the bitmap is stored in memory
 * before it is returned.
 */
package com.norvodor.shuyou.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 网络图片缓存：先取内存，再取磁盘，最后下载
 */
public class AppCache {

	public static Bitmap getCachedImage(Context ctx, String url) {
		ImageCache cache = ImageCache.getInstance();
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		// The disk folder is set up lazily, on the first call that misses memory.
		if (cache.getCacheDir() == null) {
			cache.setCacheDir(new File(ctx.getCacheDir(), "images"));
		}
		File dir = cache.getCacheDir();
		// Integer.toHexString treats negative hashes as unsigned; for example, a hash of -1 gives
		// the file name "ffffffff".
		File file = new File(dir, Integer.toHexString(url.hashCode()));
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		if (bitmap == null) {
			byte[] data = IOUtil.getBytesRemote(url);
			// A failed download or bytes that cannot be decoded return null, and nothing is
			// cached.
			if (data == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return null;
			}
			// The raw downloaded bytes are written, not a re-encoded bitmap. A write failure is
			// only printed, and the bitmap is still cached in memory and returned.
			try {
				dir.mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cache.put(url, bitmap);
		return bitmap;
	}
}
