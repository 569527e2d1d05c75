/*
 * Writes timestamped log lines to standard output; i, d and e differ only in the level tag they
 * pass to print.
 */
package com.alrilin.bank;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日志输出
 */
public class Logs {

	public static void i(Object msg) {
		print("INFO", msg);
	}

	public static void d(Object msg) {
		print("DEBUG", msg);
	}

	public static void e(Object msg) {
		print("ERROR", msg);
	}

	/**
	 * 东八区的日期格式
	 * 
	 * @param pattern
	 * @return
	 */
	public static SimpleDateFormat getFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Pinning GMT+8 makes the printed and parsed times independent of the JVM's default time
		// zone.
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return format;
	}

	private static void print(String level, Object msg) {
		System.out.println(getFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + level + "] " + msg);
	}
}
