/*
 * Rebuilds one daemon Timer that runs every task named in the settings at a fixed rate aligned to
 * its time of day.
 */
package com.alrilin.bank.timer;

import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;

import java.util.Date;
import java.util.Timer;

/**
 * 定时器: timer.tasks列出任务名称(逗号分隔), 每个任务从timer.名称.time(HH:mm:ss)起每隔timer.名称.period秒执行一次
 */
public class TaskTimer {

	private static Timer timer = null;

	public static synchronized void start() {
		// Cancelling first makes start repeatable: a second call drops earlier schedules instead
		// of adding duplicates.
		stop();
		timer = new Timer("TaskTimer", true);
		for (String name : BankUtils.getValue("timer.tasks", "").split(",")) {
			if (name.trim().equals("")) {
				continue;
			}
			TaskJob job = new TaskJob(name.trim());
			long period = Long.parseLong(job.getValue("period", "86400")) * 1000;
			try {
				// 下一个执行点: 当天time起按period排列
				String today = Logs.getFormat("yyyyMMdd").format(new Date());
				long first = Logs.getFormat("yyyyMMddHH:mm:ss").parse(today + job.getValue("time", "00:00:00")).getTime();
				long passed = System.currentTimeMillis() - first;
				// If time is still ahead today, wait until it; otherwise go to the next slot, e.g.
				// time 02:00:00, period 3600 s, now 02:30:00: passed 1800000 ms, delay 3600000 -
				// 1800000 = 1800000 ms, firing at 03:00:00.
				long delay = passed <= 0 ? -passed : period - passed % period;
				timer.scheduleAtFixedRate(job, delay, period);
				Logs.i("定时任务[" + name + "] " + delay / 1000 + "秒后执行, 间隔" + period / 1000 + "秒");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
