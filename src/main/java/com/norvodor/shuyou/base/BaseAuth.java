/*
 * Static shortcuts to the ReaderInfo singleton for login state and the current reader.
 */
package com.norvodor.shuyou.base;

import com.norvodor.shuyou.model.ReaderInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 登录状态，保存在 ReaderInfo 单例中
 */
public class BaseAuth {

	public static boolean isLogin() {
		return ReaderInfo.getInstance().getLogin();
	}

	public static void setLogin(boolean status) {
		ReaderInfo.getInstance().setLogin(status);
	}

	public static ReaderInfo getReader() {
		return ReaderInfo.getInstance();
	}

	// 把服务器返回的读者信息拷贝到单例
	public static void setReader(ReaderInfo reader) {
		ReaderInfo current = ReaderInfo.getInstance();
		// Copies only non-static String fields declared in ReaderInfo itself, so fields of other
		// types keep their current values. A field that fails to copy is logged and skipped.
		for (Field field : ReaderInfo.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(current, field.get(reader));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
