/*
 * Scratch checks: a static block prints a rounded float amount, and TestThreadPool submits 100
 * one-second tasks that each print a timestamp, thread name and index.
 */
package com.alrilin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Test {

	static {
		// 2415.14 as a float times 100 gives 241513.984375, which Math.round brings to 241514.
		float appFee = Float.parseFloat("2415.14") * 100;
		System.out.println(Math.round(appFee));
	}

	public static void main(String[] args) {

	}
	
	private static ExecutorService pool = Executors.newCachedThreadPool();
	private static SimpleDateFormat dateFormat = null;

	//测试线程池耗时
	public void TestThreadPool() {
		// Measures only how long submission takes, since submit returns without waiting for the
		// sleeping tasks.
		long sTime = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			pool.submit(new Task(i));
		}
		long eTime = System.currentTimeMillis();
		System.out.println("RunTime:" + (eTime - sTime));
	}

	class Task implements Runnable {

		int index = 0;

		public Task(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				Test.outTime(index);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 输出时间+线程
	 * @param index
	 */
	public static void outTime(int index) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		}
		System.out.println(dateFormat.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + index);
	}

}
