/*
 * Process-wide singleton holding decoded bitmaps keyed by URL plus a cache directory on disk.
 * Every accessor locks the same instance, so threads share one consistent map. removeCacheImages
 * empties both the map and the directory.
 */
package com.norvodor.shuyou.util;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

/**
 * 图片缓存：内存中的图片和磁盘上的缓存目录，AppCache 的读取都经过这里
 */
public class ImageCache {

	private static ImageCache instance;

	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	private File cacheDir;

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	synchronized Bitmap get(String url) {
		return images.get(url);
	}

	synchronized void put(String url, Bitmap bitmap) {
		images.put(url, bitmap);
	}

	synchronized File getCacheDir() {
		return cacheDir;
	}

	synchronized void setCacheDir(File dir) {
		cacheDir = dir;
	}

	// 清除缓存（内存和磁盘）
	public synchronized void removeCacheImages() {
		images.clear();
		if (cacheDir != null && cacheDir.exists()) {
			// Only files directly inside the directory are deleted, and listFiles returns null on
			// an I/O error, hence the check.
			File[] files = cacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}
}
