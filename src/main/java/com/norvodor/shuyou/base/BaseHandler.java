package com.norvodor.shuyou.base;

import android.os.Handler;
import android.os.Message;

import com.norvodor.shuyou.util.AppUtil;

/**
 * 界面消息处理：任务结果、网络错误、百度云推送消息(6)、书友圈回复(8)。
 * 子类先调用 super.handleMessage，再处理图片消息(5)。
 */
public class BaseHandler extends Handler {

	protected BaseUi ui;

	public BaseHandler(BaseUi ui) {
		this.ui = ui;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			int taskId = msg.getData().getInt("task");
			String result = msg.getData().getString("data");
			switch (msg.what) {
			case BaseTask.TASK_COMPLETE:
				BaseMessage message;
				try {
					message = AppUtil.getMessage(result);
				} catch (Exception e) {
					// 返回的不是接口消息，当作网络错误
					e.printStackTrace();
					ui.onNetworkError(taskId);
					break;
				}
				ui.onTaskComplete(taskId, message);
				break;
			case BaseTask.TASK_COMPLETE_TEXT:
				ui.onTaskComplete(taskId, result);
				break;
			case BaseTask.NETWORK_ERROR:
				ui.onNetworkError(taskId);
				break;
			case 6:
				ui.onTaskBaiDuYunReceive(msg);
				break;
			case 8:
				ui.onTaskShuYouCircleReply(msg);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ui.toast(e.getMessage());
		}
	}
}
