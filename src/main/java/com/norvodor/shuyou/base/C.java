/*
 * Fixed paths under the external storage root. Each value is computed once, when C.dir is first
 * loaded, so a later change of the storage root is not reflected. The image paths end without a
 * separator, unlike the recording paths.
 */
package com.norvodor.shuyou.base;

import android.os.Environment;

/**
 * 本地目录常量，PushApplication 启动时创建
 */
public final class C {

	public static final class dir {
		public static final String images = Environment.getExternalStorageDirectory() + "/shuyou/images";
		public static final String faces = Environment.getExternalStorageDirectory() + "/shuyou/faces";
		public static final String story_images = Environment.getExternalStorageDirectory() + "/shuyou/story_images";
		public static final String topicreply_images = Environment.getExternalStorageDirectory() + "/shuyou/topicreply_images";
		public static final String activityreply_images = Environment.getExternalStorageDirectory() + "/shuyou/activityreply_images";
		// 录音目录以 "/" 结尾，调用处直接拼接文件名
		public static final String record = Environment.getExternalStorageDirectory() + "/shuyou/record/";
		public static final String replyrecord = Environment.getExternalStorageDirectory() + "/shuyou/replyrecord/";
		public static final String activityrecord = Environment.getExternalStorageDirectory() + "/shuyou/activityrecord/";
	}
}
