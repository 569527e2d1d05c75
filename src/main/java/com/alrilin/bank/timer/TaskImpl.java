package com.alrilin.bank.timer;

/**
 * 定时任务抽象类, 任务类实现Action方法
 */
public abstract class TaskImpl {

	/**
	 * 执行任务
	 * 
	 * @param job 任务设置
	 */
	public abstract void Action(TaskJob job);
}
