/*
 * Records failure events as rows in BANK_EXCEPTION. Callers use writeThread, which starts a new
 * thread for each event and runs write there, so the caller never waits on the database and a
 * failed insert is only printed.
 */
package com.alrilin.bank;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

/**
 * 异常操作
 * 
 */
public class BankException {

	/**
	 * 异常事件类型
	 */
	public static enum ErrorType {
		/**
		 * Each value is the code stored in EXP_TYPE, from 0 for ORDERFORM up to 5 for VALIDATE.
		 */
		ORDERFORM("0"), NOTIFY("1"), REFUND("2"), WRITEOFF("3"), SYSTEM("4"), VALIDATE("5");

		// 成员变量
		private String value = "";

		// 构造方法
		ErrorType(String value) {
			this.value = value;
		}

		// 普通方法
		public String getValue() {
			return this.value;
		}
	}

	/**
	 * 异常信息插入
	 * 
	 * @param type
	 *            异常类型
	 * @param linkId
	 *            关联ID
	 * @param tip
	 *            简介
	 * @param reason
	 *            异常原因
	 */
	public static void writeThread(final ErrorType type, final String linkId, final String tip, final Object reason) {
		new Thread() {
			public void run() {
				write(type, linkId, tip, reason);
			}
		}.start();
	}

	/**
	 * 异常信息插入
	 * 
	 * @param type
	 *            异常类型
	 * @param linkId
	 *            关联ID
	 * @param tip
	 *            简介
	 * @param reason
	 *            异常原因
	 */
	private static void write(ErrorType type, String linkId, String tip, Object reason) {
		Connection con = null;
		try {
			String sql = "INSERT INTO BANK_EXCEPTION " + "(ROW_ID,EXP_TYPE,EXP_TIME,LINK_ID,EXP_TIP,EXP_RESEA) VALUES (?,?,?,?,?,?)";
			con = BankConn.getConnection();
			// The row id is the current time down to the millisecond followed by
			// BankUtils.getRandom(100); EXP_TIME is stored as formatted text.
			String rowId = Logs.getFormat("yyyyMMddHHmmssSSS").format(new Date()) + BankUtils.getRandom(100);
			PreparedStatement pre = con.prepareStatement(sql);
			pre.setString(1, rowId);
			pre.setString(2, type.getValue());
			pre.setString(3, Logs.getFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			pre.setString(4, linkId);
			pre.setString(5, BankUtils.getSimpleFormat(tip, 256));
			// String.valueOf turns a null reason into the text null before it goes through
			// getSimpleFormat with 1024.
			pre.setString(6, BankUtils.getSimpleFormat(String.valueOf(reason), 1024));
			pre.executeUpdate();
			pre.close();
			pre = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BankConn.release(con);
			con = null;
		}
	}

}
