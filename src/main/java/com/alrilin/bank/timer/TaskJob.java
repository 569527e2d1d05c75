/*
 * Runs one named scheduled task: each firing instantiates the class named by that task's class
 * setting and passes itself in, so the task can read its other settings.
 */
package com.alrilin.bank.timer;

import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;

import java.util.TimerTask;

/**
 * 定时任务: 按bank.properties中timer.名称.*的设置创建任务类并执行
 */
public class TaskJob extends TimerTask {

	private final String name;

	public TaskJob(String name) {
		this.name = name;
	}

	/**
	 * 获取任务设置 timer.名称.key
	 */
	public String getValue(String key, String def) {
		return BankUtils.getValue("timer." + name + "." + key, def);
	}

	@Override
	public void run() {
		try {
			Logs.i("执行定时任务[" + name + "]");
			((TaskImpl) Class.forName(getValue("class", "")).newInstance()).Action(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
