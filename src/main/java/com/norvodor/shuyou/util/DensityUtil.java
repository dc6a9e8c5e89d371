/*
 * Converts a dp length to whole pixels for the screen's density: 10 dp at density 1.5 gives 15 +
 * 0.5, truncated to 15.
 */
package com.norvodor.shuyou.util;

import android.content.Context;

public class DensityUtil {

	// dip 转为像素
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
