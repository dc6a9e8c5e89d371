/*
 * Activity base that owns a task pool and a BaseHandler, both created in onCreate, so the task,
 * image and message helpers need super.onCreate to have run. Background work reaches the screen
 * only as Messages to the current handler, where BaseScreen.dispatch calls the overridable
 * callbacks on the handler's thread. Unlike the fragment base, it can attach a ref object to a
 * request so that the result message carries it in msg.obj.
 */
package com.norvodor.shuyou.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.norvodor.shuyou.R;

import java.util.HashMap;

/**
 * 界面基类：后台任务、消息处理、加载条、页面跳转（共用部分在 BaseScreen、LoadBar）
 */
public class BaseUi extends Activity implements BaseScreen {

	protected BaseTaskPool taskPool;
	/**
	 * Replaceable through setHandler; each message goes to whichever handler is set when it is
	 * sent.
	 */
	protected BaseHandler handler;
	private boolean needRefresh = false;
	private final LoadBar loadBar = new LoadBar();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One cached pool per activity instance.
		this.taskPool = new BaseTaskPool();
		this.handler = new BaseHandler(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 后台任务

	// POST 接口请求，结果交给 onTaskComplete(int, BaseMessage)
	public void doTaskAsync(int taskId, String taskUrl, HashMap<String, String> taskArgs) {
		// Delegates with a null ref, so msg.obj is null in the result.
		doTaskAsync(taskId, taskUrl, taskArgs, null);
	}

	// 同上，结果消息带着 ref（msg.obj），处理器可据此认出请求
	public void doTaskAsync(int taskId, String taskUrl, HashMap<String, String> taskArgs, Object ref) {
		BaseScreen.doTaskAsync(this, taskId, taskUrl, taskArgs, true, ref);
	}

	// GET 外部服务，原始文本交给 onTaskComplete(int, String)
	public void doTaskAsync(int taskId, String taskUrl) {
		// The reply arrives unparsed as TASK_COMPLETE_TEXT; failures still arrive through
		// onNetworkError.
		BaseScreen.doTaskAsync(this, taskId, taskUrl, null, false, null);
	}

	public void onTaskComplete(int taskId, BaseMessage message) {
	}

	public void onTaskComplete(int taskId, String result) {
	}

	/**
	 * Not reached from dispatch; subclasses call it themselves.
	 */
	public void onTaskComplete(int taskId) {
	}

	public void onNetworkError(int taskId) {
		// Reached both for transport failures and for replies that fail to parse.
		toast(getString(R.string.net_error_tip));
	}

	// 书友圈回复（消息 8）
	public void onTaskShuYouCircleReply(Message msg) {
	}

	// 百度云推送消息（消息 6）
	public void onTaskBaiDuYunReceive(Message msg) {
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 图片

	public void loadImage(String url) {
		// The result comes as message 5 with the url in data, the type in type and the Bitmap in
		// obj; dispatch skips 5, so a subclass handler must handle it.
		BaseScreen.loadImage(this, url, 0, null);
	}

	public void loadImage(String url, String type) {
		BaseScreen.loadImage(this, url, 0, type);
	}

	public void loadImage(String url, int taskId) {
		BaseScreen.loadImage(this, url, taskId, null);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 消息

	public void sendMessage(int what) {
		// Sent without a Bundle, so the handler reads task 0 and null data.
		BaseScreen.sendMessage(this, what, null, null);
	}

	public void sendMessage(int what, int taskId, String data, String type, Object ref) {
		BaseScreen.sendMessage(this, what, taskId, data, type, ref);
	}

	public void setHandler(BaseHandler handler) {
		this.handler = handler;
	}

	public BaseHandler getHandler() {
		return handler;
	}

	public BaseTaskPool getTaskPool() {
		return taskPool;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 提示与跳转

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void overlay(Class<?> classObj) {
		// Because the intent is explicit, the ACTION_VIEW action does not pick the target.
		startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, classObj));
	}

	public void overlay(Class<?> classObj, Bundle params) {
		startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, classObj).putExtras(params));
	}

	public void overlay(Class<?> classObj, Bundle params, String action) {
		startActivity(new Intent(action).setClass(this, classObj).putExtras(params));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 加载条：只由界面显式显示和隐藏

	public void showLoadBar(String text) {
		loadBar.show(this, text, true);
	}

	/**
	 * The argument is ignored.
	 */
	public void hideLoadBar(Object obj) {
		hideLoadBar();
	}

	public void hideLoadBar() {
		loadBar.hide();
	}

	public void showLoadBarOnly(String text) {
		// Same as showLoadBar: spinner and text.
		loadBar.show(this, text, true);
	}

	public void hideLoadBarOnly() {
		hideLoadBar();
	}

	public void showLoadTextOnly(String text) {
		// Text only, with the spinner hidden.
		loadBar.show(this, text, false);
	}
}
