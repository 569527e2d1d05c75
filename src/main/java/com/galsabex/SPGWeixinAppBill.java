/*
 * Reconciles one day of weixin app payments and reports the outcome in one JSON log object.
 * balance registers a bill task for today and requests the bill with signed parameters. It saves
 * the reply as a CSV file named after the task id. parseBillFile then loads that file's rows into
 * BANK_BILL_WEIXINAPP in batches, and logBill records the summary totals. billstate "1" marks
 * success; "0" marks failure, with billmsg holding the reason.
 */
package com.galsabex;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.bill.BillImpl;
import com.alrilin.bank.timer.TaskJob;
import com.alrilin.bank.weixin.WXUtils;
import com.alrilin.bank.weixin.app.AppConf;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

public class SPGWeixinAppBill extends BillImpl {

	@Override
	public JSONObject balance(TaskJob schedule) {

		JSONObject logJsonSqlInfo = new JSONObject();
		try {
			String billdate = BankUtils.currentDay();
			String billlogid = createBillTask("weixin.app", billdate);
			// 获取微信app充值交易流水下载地址
			String downloadBillUrl = BankUtils.getValue("weixin.app.downloadbill_url", "");
			AppConf config = new AppConf();
			
			{
				logJsonSqlInfo.put("billlogid", billlogid);

				logJsonSqlInfo.put("billdate", billdate);
			}
			// The TreeMap keeps the parameters in ascending key order for signing. The sign entry
			// is added only after it is computed, so it is not part of its own input.
			Map<String, String> dMap = new TreeMap<String, String>();
			dMap.put("appid", config.WXAPP_APP_ID());
			dMap.put("mch_id", config.WXAPP_PARTNER_ID());
			dMap.put("nonce_str", WXUtils.getNonceStr());
			dMap.put("bill_date", billdate);
			dMap.put("bill_type", "ALL");
			String sign = WXUtils.getSign(dMap, config.getSignKey());
			dMap.put("sign", sign);

			// The body is saved as-is. An error reply arrives as XML rather than CSV and is
			// detected in parseBillFile.
			String result = HttpConnManager.sendPost(downloadBillUrl, WXUtils.mapToXml(dMap), "UTF-8");
		
			//保存文件
			String billFileName = billlogid + ".csv";
			String billFilePath = BankUtils.getWebPath() + "/weixin/app/bill/" + billFileName;
			FileUtils.write(new File(billFilePath), result,
					"UTF-8");

			// 开始获取对账文件，并解析入库
			parseBillFile(billFilePath, logJsonSqlInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
			logJsonSqlInfo.put("billstate", "0");
			logJsonSqlInfo.put("billmsg", ex.getMessage());
		}

		return logJsonSqlInfo;
	}
	
	/**
	 * The first line is a header or an XML error. Data lines begin with a backtick. The first
	 * later line without one is the summary title, and the line after it holds the totals.
	 */
	private void parseBillFile(String billFilePath,
			JSONObject logJsonSqlInfo) throws Exception {

		BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(billFilePath), "UTF-8"));
		String line = bf.readLine();
		// An empty file ends up as billstate "0" via the catch in balance.
		if(line==null){
			bf.close();
			throw new Exception("对账文件为空");
		}
		// In an XML error reply, return_msg becomes billmsg. No rows are inserted and no database
		// connection is opened.
		if(line.trim().contains("<xml>")){
			//解析出错，记录错误信息并返回
			bf.close();
			bf=null;
			JSONObject xmlData=WXUtils.xmlToJson(FileUtils.readFileToString(new File(billFilePath), "UTF-8")).getJSONObject("xml");
			logJsonSqlInfo.put("billstate", "0");
			logJsonSqlInfo.put("billmsg", xmlData.getString("return_msg","")); 
			return;
		}

		// There are 26 placeholders. The first two hold a new row id and the bill log id; the rest
		// take the line's fields in file order.
		String insertRowData = "INSERT INTO BANK_BILL_WEIXINAPP " + "(" + "ROW_ID" + "," + "BILL_LOG_ID" + ","
				+ "TRANS_DATE" + "," + "APPID" + "," + "MER_ID" + "," + "MER_SUB_ID" + "," + "DEVICEID" + ","
				+ "TRANS_ID" + "," + "ORD_ID" + "," + "TRANS_USERID" + "," + "TRANS_TYPE" + "," + "TRANS_STATE" + ","
				+ "PAY_BANK" + "," + "CURRENCY" + "," + "TOTAL_AMOUNT" + "," + "COUPON_AMOUNT" + "," + "RUREND_ID"
				+ "," + "REFUND_ORDID" + "," + "REFUND_AMOUNT" + "," + "REFUND_COUPON" + "," + "REFUND_TYPE" + ","
				+ "REFUND_STATE" + "," + "COMM_NAME" + "," + "ATTACH" + "," + "POUNDAGE" + "," + "RATE" + ") VALUES "
				+ "(?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?"
				+ ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ",?" + ")";

		// 对账文件解析
		JSONObject total = new JSONObject();
		{
			Connection conn = null;
			PreparedStatement pst = null;
			try {
				conn = BankConn.getConnection();

				pst = conn.prepareStatement(insertRowData);
				int rowNo = 1;
				int batchCount = 0;
				while ((line = bf.readLine()) != null) {

					if (line.startsWith("`")) {
						String subLine = line.substring(1);
						// Each field carries its own leading backtick, so splitting on ",`" after
						// dropping the first one strips them all; "`a,`b,`c" gives ["a","b","c"].
						String[] lineData = subLine.split(",`");

						// rowNo is the JDBC parameter index, so a line with 24 fields fills
						// placeholders 3 through 26.
						pst.setString(rowNo++, BankUtils.getUniqueId());
						pst.setString(rowNo++, logJsonSqlInfo.getString("billlogid"));
						for (int n = 0; n < lineData.length; n++)
							pst.setString(rowNo++, lineData[n]);

						pst.addBatch();

						// A batch is flushed every 100 rows. For 250 rows the flushes come at 100
						// and 200, and the last 50 go in the executeBatch after the loop.
						if (++batchCount % 100 == 0) {
							pst.executeBatch();
							pst.clearBatch();
						}
						rowNo = 1;

					} else {
						// ``总交易单数,总交易额,总退款金额,总代金券或立减优惠退款,手续费总金额,费率<br>`1000,268373.00,7550.00,0.00,1341.87,---
						String subLine = bf.readLine().substring(1);
						String[] lineData = subLine.split(",`");
						total.put("ord_total", lineData[0]);
						total.put("pay_amount", lineData[1]);
						total.put("refund_amount", lineData[2]);
						total.put("counpon_amount", lineData[3]);
						total.put("poundage", lineData[4]);
						break;
					}
				}
				
				pst.executeBatch();
		
				
				// Reached only if every insert succeeded, so billstate "1" is never set after a
				// failed batch.
				logBill(logJsonSqlInfo, total);
				
			} finally {
				// The statement, connection and reader are closed even when an insert fails; the
				// exception still reaches balance.
				if (pst != null) pst.close();
				BankConn.release(conn);
				bf.close();
				bf=null;
			}
		}
	}
	
	/**
	 * If no summary line was read, total is empty and the message shows empty count and amount.
	 */
	private void logBill(JSONObject logJsonSqlInfo,
			JSONObject total) {
		Logs.i(logJsonSqlInfo);
		Logs.i(total);
		logJsonSqlInfo.put("billstate", "1");
		logJsonSqlInfo.put("billmsg", "对账完成,总交易单数" + total.getString("ord_total", "") + ",总交易额" + total.getString("pay_amount", ""));
	}

}
