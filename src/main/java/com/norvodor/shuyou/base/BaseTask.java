/*
 * Unit of work run by BaseTaskPool; subclasses override the overload that matches the addTask
 * variant used.
 */
package com.norvodor.shuyou.base;

/**
 * 后台任务，在任务池的线程上执行
 */
public class BaseTask {

	// 处理器内部消息，不与 5/6/8/2200 冲突
	public static final int TASK_COMPLETE = 1;
	public static final int TASK_COMPLETE_TEXT = 2;
	public static final int NETWORK_ERROR = 3;

	public void onComplete() {
	}

	public void onComplete(String httpResult) {
	}
}
