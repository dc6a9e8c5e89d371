/*
 * Handler bound to a BaseFragmentUi that hands every message to BaseScreen.dispatch. It is created
 * in onCreate, so it runs on the UI thread.
 */
package com.norvodor.shuyou.base;

import android.os.Handler;
import android.os.Message;

/**
 * 界面消息处理：任务结果、网络错误、百度云推送消息(6)、书友圈回复(8)。
 * 子类先调用 super.handleMessage，再处理图片消息(5)。
 */
public class BaseFragmentHandler extends Handler {

	protected BaseFragmentUi ui;

	public BaseFragmentHandler(BaseFragmentUi ui) {
		this.ui = ui;
	}

	@Override
	public void handleMessage(Message msg) {
		BaseScreen.dispatch(ui, msg);
	}
}
