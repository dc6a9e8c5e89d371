package com.norvodor.shuyou.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.util.AppCache;
import com.norvodor.shuyou.util.AppClient;

import java.util.HashMap;

/**
 * 界面基类：后台任务、消息处理、加载条、页面跳转
 */
public class BaseUi extends Activity {

	protected BaseTaskPool taskPool;
	protected BaseHandler handler;
	private boolean needRefresh = false;
	private LinearLayout loadBar;
	private ProgressBar loadBarProgress;
	private TextView loadBarText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.taskPool = new BaseTaskPool();
		this.handler = new BaseHandler(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 后台任务

	// POST 接口请求，结果交给 onTaskComplete(int, BaseMessage)
	public void doTaskAsync(final int taskId, final String taskUrl, HashMap<String, String> taskArgs) {
		final HashMap<String, String> args = taskArgs == null ? null : new HashMap<String, String>(taskArgs);
		taskPool.addTask(taskId, new BaseTask() {
			@Override
			public void onComplete() {
				String httpResult;
				try {
					httpResult = AppClient.post(taskUrl, args);
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(BaseTask.NETWORK_ERROR, taskId, null, null, null);
					return;
				}
				sendMessage(BaseTask.TASK_COMPLETE, taskId, httpResult, null, null);
			}
		}, 0);
	}

	// GET 外部服务，原始文本交给 onTaskComplete(int, String)
	public void doTaskAsync(final int taskId, final String taskUrl) {
		taskPool.addTask(taskId, new BaseTask() {
			@Override
			public void onComplete() {
				String httpResult;
				try {
					httpResult = AppClient.get(taskUrl);
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(BaseTask.NETWORK_ERROR, taskId, null, null, null);
					return;
				}
				sendMessage(BaseTask.TASK_COMPLETE_TEXT, taskId, httpResult, null, null);
			}
		}, 0);
	}

	public void onTaskComplete(int taskId, BaseMessage message) {
	}

	public void onTaskComplete(int taskId, String result) {
	}

	public void onTaskComplete(int taskId) {
	}

	public void onNetworkError(int taskId) {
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

	public void loadImage(final String url) {
		taskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(BaseUi.this, url);
				sendMessage(5, 0, url, null, bitmap);
			}
		}, 0);
	}

	public void loadImage(final String url, final String type) {
		taskPool.addTask(0, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(BaseUi.this, url);
				sendMessage(5, 0, url, type, bitmap);
			}
		}, 0);
	}

	public void loadImage(final String url, final int taskId) {
		taskPool.addTask(taskId, new BaseTask() {
			@Override
			public void onComplete() {
				Bitmap bitmap = AppCache.getCachedImage(BaseUi.this, url);
				sendMessage(5, taskId, url, null, bitmap);
			}
		}, 0);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 消息

	public void sendMessage(int what) {
		Message m = new Message();
		m.what = what;
		handler.sendMessage(m);
	}

	public void sendMessage(int what, int taskId, String data, String type, Object ref) {
		Bundle b = new Bundle();
		b.putInt("task", taskId);
		b.putString("data", data);
		b.putString("type", type);
		Message m = new Message();
		m.what = what;
		m.setData(b);
		m.obj = ref;
		handler.sendMessage(m);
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
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, classObj);
		startActivity(intent);
	}

	public void overlay(Class<?> classObj, Bundle params) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, classObj);
		intent.putExtras(params);
		startActivity(intent);
	}

	public void overlay(Class<?> classObj, Bundle params, String action) {
		Intent intent = new Intent(action);
		intent.setClass(this, classObj);
		intent.putExtras(params);
		startActivity(intent);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 加载条：只由界面显式显示和隐藏

	public void showLoadBar(String text) {
		setLoadBar(text, true);
	}

	public void hideLoadBar(Object obj) {
		hideLoadBar();
	}

	public void hideLoadBar() {
		if (loadBar != null) {
			loadBar.setVisibility(View.GONE);
		}
	}

	public void showLoadBarOnly(String text) {
		setLoadBar(text, true);
	}

	public void hideLoadBarOnly() {
		hideLoadBar();
	}

	public void showLoadTextOnly(String text) {
		setLoadBar(text, false);
	}

	private void setLoadBar(String text, boolean progress) {
		if (loadBar == null) {
			loadBar = new LinearLayout(this);
			loadBar.setOrientation(LinearLayout.HORIZONTAL);
			loadBar.setGravity(Gravity.CENTER_VERTICAL);
			loadBar.setPadding(24, 16, 24, 16);
			loadBar.setBackgroundColor(0xaa000000);
			loadBarProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
			loadBar.addView(loadBarProgress);
			loadBarText = new TextView(this);
			loadBarText.setTextColor(Color.WHITE);
			loadBarText.setPadding(12, 0, 0, 0);
			loadBar.addView(loadBarText);
		}
		if (loadBar.getParent() == null) {
			// setContentView 会清掉已加入的视图，需要时重新加入
			addContentView(loadBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		loadBarText.setText(text);
		loadBarProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
		loadBar.setVisibility(View.VISIBLE);
		loadBar.bringToFront();
	}
}
