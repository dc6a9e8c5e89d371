/*
 * Runs tasks on an unbounded cached thread pool, optionally after a sleep. The first addTask calls
 * onComplete(). The second posts the form to the URL first and passes the reply to
 * onComplete(String), logging a failure instead of calling the task. taskId is used only in that
 * log line.
 */
package com.norvodor.shuyou.base;

import android.util.Log;

import com.norvodor.shuyou.util.AppClient;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务池
 */
public class BaseTaskPool {

	private ExecutorService taskPool;

	public BaseTaskPool() {
		taskPool = Executors.newCachedThreadPool();
	}

	// 执行任务
	public void addTask(int taskId, final BaseTask task, final int delayTime) {
		taskPool.execute(new Runnable() {
			@Override
			public void run() {
				delay(delayTime);
				task.onComplete();
			}
		});
	}

	// 提交请求后把返回文本交给任务
	public void addTask(final int taskId, final String taskUrl, final HashMap<String, String> taskArgs, final BaseTask task, final int delayTime) {
		taskPool.execute(new Runnable() {
			@Override
			public void run() {
				delay(delayTime);
				try {
					task.onComplete(AppClient.post(taskUrl, taskArgs));
				} catch (Exception e) {
					Log.e("BaseTaskPool", "task " + taskId + " failed: " + e);
				}
			}
		});
	}

	private void delay(int delayTime) {
		// Zero or a negative delay runs the task at once; an interrupt ends the sleep early and
		// the task still runs.
		if (delayTime > 0) {
			try {
				Thread.sleep(delayTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
