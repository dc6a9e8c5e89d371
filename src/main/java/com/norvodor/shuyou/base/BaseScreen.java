/*
 * Package-private interface whose static methods hold the logic shared by both screen base
 * classes. doTaskAsync and loadImage queue work on the screen's task pool. That work sends its
 * outcome back as a Message through the screen's handler. dispatch, run by that handler, parses
 * the reply and calls the matching callback, so callbacks run on the handler's thread, not on the
 * pool thread.
 */
package com.norvodor.shuyou.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.AppClient;
import com.norvodor.shuyou.util.AppUtil;

import java.util.HashMap;

/**
 * BaseUi 与 BaseFragmentUi 共用的后台任务、图片、消息；BaseHandler 与 BaseFragmentHandler 共用的消息分发
 */
interface BaseScreen {

	BaseTaskPool getTaskPool();

	Handler getHandler();

	void sendMessage(int what, int taskId, String data, String type, Object ref);

	void onTaskComplete(int taskId, BaseMessage message);

	void onTaskComplete(int taskId, String result);

	void onNetworkError(int taskId);

	void onTaskShuYouCircleReply(Message msg);

	void onTaskBaiDuYunReceive(Message msg);

	void toast(String msg);

	// post 为真：POST 接口请求，结果交给 onTaskComplete(int, BaseMessage)；否则 GET 外部服务，原始文本交给 onTaskComplete(int, String)
	// ref 随结果消息交给处理器（msg.obj）
	static void doTaskAsync(final BaseScreen ui, final int taskId, final String taskUrl, HashMap<String, String> taskArgs, final boolean post, final Object ref) {
		// The copy is taken on the caller's thread, so the request uses the map as it was at call
		// time.
		final HashMap<String, String> args = taskArgs == null ? null : new HashMap<String, String>(taskArgs);
		ui.getTaskPool().addTask(taskId, new BaseTask() {
			@Override
			public void onComplete() {
				String httpResult;
				try {
					// Any thrown exception becomes NETWORK_ERROR; any returned text, even empty,
					// is sent on as a result.
					httpResult = post ? AppClient.post(taskUrl, args) : AppClient.get(taskUrl);
				} catch (Exception e) {
					e.printStackTrace();
					ui.sendMessage(BaseTask.NETWORK_ERROR, taskId, null, null, null);
					return;
				}
				ui.sendMessage(post ? BaseTask.TASK_COMPLETE : BaseTask.TASK_COMPLETE_TEXT, taskId, httpResult, null, ref);
			}
		}, 0);
	}

	// 图片以消息 5 交给处理器
	static void loadImage(final BaseScreen ui, final String url, final int taskId, final String type) {
		ui.getTaskPool().addTask(taskId, new BaseTask() {
			@Override
			public void onComplete() {
				// Runs on the pool thread; the cast requires ui to be a Context, which both screen
				// classes are as activities.
				Bitmap bitmap = AppCache.getCachedImage((Context) ui, url);
				ui.sendMessage(5, taskId, url, type, bitmap);
			}
		}, 0);
	}

	static void sendMessage(BaseScreen ui, int what, int taskId, String data, String type, Object ref) {
		Bundle b = new Bundle();
		b.putInt("task", taskId);
		b.putString("data", data);
		b.putString("type", type);
		sendMessage(ui, what, b, ref);
	}

	// 交给发送时界面所设的处理器；b 为 null 时消息不带数据
	static void sendMessage(BaseScreen ui, int what, Bundle b, Object ref) {
		Message m = new Message();
		m.what = what;
		m.setData(b);
		m.obj = ref;
		// getHandler() is read at send time, so a handler set later through setHandler receives
		// this message.
		ui.getHandler().sendMessage(m);
	}

	// 处理器的消息分发：任务结果、网络错误、百度云推送消息(6)、书友圈回复(8)
	static void dispatch(BaseScreen ui, Message msg) {
		try {
			// getData creates an empty Bundle when none was set, so data-less messages read task 0
			// and null data.
			int taskId = msg.getData().getInt("task");
			String result = msg.getData().getString("data");
			// Message 5 (images) falls to default here and is left to subclass handlers.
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
			// Exceptions thrown by any callback end up here and are shown as a toast, so the
			// handler keeps running.
			e.printStackTrace();
			ui.toast(e.getMessage());
		}
	}
}
