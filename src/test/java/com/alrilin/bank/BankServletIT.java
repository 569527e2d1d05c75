/*
 * Integration tests of the deployed BankServlet over HTTP: each request is a JSON object sent as
 * an encoded _qString, and the reply is read as JSON, or as an image for QRCode. They cover schema
 * creation, QR content, the query services for found, unknown and failing lookups, login, and the
 * admin config and reload services. Login state travels in the session cookie kept by ITSupport,
 * so tests that change the password or properties restore them in finally blocks.
 */
package com.alrilin.bank;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.json.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BankServletIT {

	/**
	 * A null key sends only serviceId, as reloadConfig and unknown services need.
	 */
	private static JSONObject call(String serviceId, String key, String value) throws Exception {
		JSONObject json = new JSONObject();
		json.put("serviceId", serviceId);
		if (key != null) {
			json.put(key, value);
		}
		return servlet(json);
	}

	@Test
	public void initCreatedTheTables() throws Exception {
		// Each table must be listed in information_schema for the bank schema; a missing one fails
		// with its name as the message.
		for (String table : new String[] { "BANK_PAYORDER", "BANK_TRANSACTION", "BANK_TRANSNOTIFY", "BANK_WRITEOFF", "BANK_EXCEPTION", "BANK_BILL", "BANK_BILL_LOG", "BANK_BILL_WEIXINAPP" }) {
			assertNotNull(table, row("SELECT * FROM information_schema.TABLES WHERE TABLE_SCHEMA='bank' AND TABLE_NAME=?", table));
		}
	}

	@Test
	public void qrCodeDecodesBackToContent() throws Exception {
		JSONObject json = new JSONObject();
		json.put("serviceId", "QRCode");
		// Non-ASCII text checks that the encoding survives into the image.
		json.put("content", "https://127.0.0.1/pay?id=电费1");
		json.put("width", "240");
		json.put("height", "240");
		// The reply is image bytes rather than JSON, so post is used directly; its pixels are
		// decoded back with ZXing and compared to the input.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(post("BankServlet", Collections.singletonMap("_qString", BankUtils.encode(json.toString())))));
		int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)));
		assertEquals("https://127.0.0.1/pay?id=电费1", new MultiFormatReader().decode(bitmap).getText());
	}

	@Test
	public void queriesFindInsertedRowsAndNotUnknownOnes() throws Exception {
		// nanoTime keeps ids distinct from rows left by earlier runs.
		String orderId = "IT" + System.nanoTime();
		insertOrder(orderId, "L" + orderId, "{\"k\":\"v\"}");
		update("INSERT INTO BANK_TRANSACTION (ROW_ID,ORD_ID,TRANS_ID,TRANS_STATE,WF_STATE,BUSINESS_TYPE) VALUES (?,?,?,?,?,?)", "R" + orderId, orderId, "T" + orderId, "1", "0", "1");
		update("INSERT INTO BANK_WRITEOFF (ROW_ID,ORD_ID,WF_STATE,WF_MSG) VALUES (?,?,?,?)", "W" + orderId, orderId, "1", "已销账");

		JSONObject r = call("queryTransaction", "orderId", orderId);
		assertEquals("1", r.getString("code"));
		assertEquals("T" + orderId, r.getJSONObject("dataset").getString("trans_id"));
		r = call("queryPayState", "orderId", orderId);
		assertEquals("{\"k\":\"v\"}", r.getJSONObject("dataset").getString("ord_param"));
		r = call("queryWfState", "orderId", orderId);
		assertEquals("已销账", r.getJSONObject("dataset").getString("wf_msg"));
		r = call("getWfParam", "orderId", orderId);
		assertEquals("L" + orderId, r.getJSONObject("dataset").getString("login_id"));
		r = call("queryNowriteOff", "loginId", "L" + orderId);
		assertEquals(orderId, r.getJSONObject("dataset").getString("ord_id"));

		// For an unknown id every service must answer code -1 and dataset NOFOUND; queryNowriteOff
		// gets no loginId here and must answer the same.
		for (String service : new String[] { "queryTransaction", "queryPayState", "queryWfState", "getWfParam", "queryNowriteOff" }) {
			r = call(service, "orderId", "NO" + orderId);
			assertEquals(service, "-1", r.getString("code"));
			assertEquals(service, "NOFOUND", r.getString("dataset"));
		}

		// 数据库出错时答复处理失败, 不是订单不存在
		update("RENAME TABLE BANK_TRANSACTION TO BANK_TRANSACTION_OFF");
		// Renaming the table makes the query fail; the finally renames it back even if the call
		// throws, and the expected dataset NO differs from NOFOUND above.
		try {
			r = call("queryTransaction", "orderId", orderId);
		} finally {
			update("RENAME TABLE BANK_TRANSACTION_OFF TO BANK_TRANSACTION");
		}
		assertEquals("NO", r.getString("dataset"));
	}

	@Test
	public void loginChecksUserAndPassword() throws Exception {
		assertEquals("1", login("admin", "admin").getString("code"));
		assertEquals("-1", login("admin", "wrong").getString("code"));
		// A request with no user must also be refused.
		assertEquals("-1", call("login", "pwd", "admin").getString("code"));
	}

	@Test
	public void configChangesAKeyAndRefusesFilesOutsideConf() throws Exception {
		assertEquals("1", login("admin", "admin").getString("code"));
		JSONObject json = new JSONObject();
		json.put("serviceId", "config");
		json.put("filename", "bank.properties");
		// admin.password is set to the getMd5 form of newpass, while login is tried with the plain
		// texts.
		json.put("admin.password", BankUser.getMd5("newpass"));
		assertEquals("更新成功", servlet(json).getString("message"));
		try {
			assertEquals("-1", login("admin", "admin").getString("code"));
			assertEquals("1", login("admin", "newpass").getString("code"));
		} finally {
			// Restoring in finally keeps admin/admin valid for other tests even when an assertion
			// fails.
			json.put("admin.password", BankUser.getMd5("admin"));
			servlet(json);
		}
		assertEquals("1", login("admin", "admin").getString("code"));
		// A path leading out of the conf directory must be refused.
		json.put("filename", "../web.xml");
		assertEquals("指定文件不存", servlet(json).getString("message"));
	}

	@Test
	public void reloadConfigReadsTheDeployedConf() throws Exception {
		File file = new File(CONF, "bank.properties");
		byte[] saved = Files.readAllBytes(file.toPath());
		// The file is edited directly, not through config, so logins keep the old user until
		// reloadConfig rereads it.
		Files.write(file.toPath(), new String(saved, StandardCharsets.UTF_8).replaceAll("admin.user *= *admin", "admin.user=itadmin").getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals("-1", login("itadmin", "admin").getString("code"));
			assertEquals("1", login("admin", "admin").getString("code"));
			assertEquals("配置已更新", call("reloadConfig", null, null).getString("message"));
			assertEquals("1", login("itadmin", "admin").getString("code"));
		} finally {
			// The original bytes are written back and reloaded so the renamed user does not reach
			// later tests.
			Files.write(file.toPath(), saved);
			call("reloadConfig", null, null);
		}
	}

	@Test
	public void configAndReloadNeedALoginInTheCallersSession() throws Exception {
		assertEquals("1", login("admin", "admin").getString("code"));
		java.net.CookieHandler mine = java.net.CookieHandler.getDefault();
		// A fresh CookieManager drops the session, so these calls act as a client that never
		// logged in; the finally restores the logged-in handler.
		java.net.CookieHandler.setDefault(new java.net.CookieManager());
		try {
			assertTrue(call("reloadConfig", null, null).getString("message").contains("未登录"));
			JSONObject json = new JSONObject();
			json.put("serviceId", "config");
			json.put("filename", "bank.properties");
			json.put("admin.user", "other");
			assertTrue(servlet(json).getString("message").contains("未登录"));
		} finally {
			java.net.CookieHandler.setDefault(mine);
		}
		assertEquals("1", login("admin", "admin").getString("code"));
		assertEquals("配置已更新", call("reloadConfig", null, null).getString("message"));
	}

	@Test
	public void refusesMissingQStringAndUnknownService() throws Exception {
		// A post with no _qString is refused, and an unknown serviceId is rejected as illegal.
		JSONObject r = new JSONObject(new String(post("BankServlet", Collections.<String, String>emptyMap()), "UTF-8"));
		assertTrue(r.getString("message").contains("拒绝请求"));
		assertTrue(call("nothing", null, null).getString("message").contains("非法请求"));
	}
}
