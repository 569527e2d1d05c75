package com.alrilin.bank;

import com.alrilin.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Helpers of the integration tests: the deployed webapp (cargo, port 8080), MariaDB and the stand-in
 * gateway, started with this class. Calls keep the webapp's session cookie, as a browser would.
 */
public class ITSupport {

	static {
		// One cookie manager serves every call, so a login's session cookie carries over to later
		// config calls.
		java.net.CookieHandler.setDefault(new java.net.CookieManager());
		try {
			// The static block runs once, when the class first loads. If the gateway cannot start,
			// every test that uses this class fails.
			standin.GatewayServer.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static final String BASE = "http://127.0.0.1:8080/bank/";

	/** The deployed webapp's conf directory. */
	public static final String CONF = System.getProperty("deployed.conf", "target/cargo/configurations/tomcat9x/webapps/bank/WEB-INF/conf/");

	public static byte[] post(String path, Map<String, String> form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			// Only the values are URL-encoded. The keys used here are plain ASCII.
			body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return post(path, body.toString(), "application/x-www-form-urlencoded; charset=UTF-8");
	}

	public static byte[] post(String path, String body, String type) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", type);
		OutputStream out = con.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// For 4xx/5xx answers the error stream is read, so the body is still returned instead of
		// getInputStream throwing.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** Posts json as _qString to a page and returns the text. */
	public static String page(String path, JSONObject json) throws Exception {
		// trim drops whitespace around the page output so JSON parsing of it does not fail.
		return new String(post(path, java.util.Collections.singletonMap("_qString", BankUtils.encode(json.toString()))), "UTF-8").trim();
	}

	/** Submits the page's form as a browser would: its hidden inputs, unescaped, to its action. */
	public static String submitForm(String html) throws Exception {
		// Expects single-quoted attributes, as createAutoFormSubmitHtml writes them. A page with
		// no action makes group(1) below throw.
		java.util.regex.Matcher action = java.util.regex.Pattern.compile("action='([^']*)'").matcher(html);
		action.find();
		Map<String, String> form = new java.util.LinkedHashMap<String, String>();
		java.util.regex.Matcher input = java.util.regex.Pattern.compile("name='([^']*)' value='([^']*)'").matcher(html);
		while (input.find()) {
			// &amp; is undone last, so "&amp;lt;" becomes "&lt;" and not "<".
			form.put(input.group(1), input.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
		}
		return new String(post(action.group(1), form), "UTF-8");
	}

	/** Marks an order paid at the stand-in gateway; answers what the notified page said. */
	public static String pay(String gateway, String orderId) throws Exception {
		return new String(post("http://127.0.0.1:9090/pay?gateway=" + gateway + "&orderId=" + orderId, "", "text/plain"), "UTF-8");
	}

	/** The transState a gateway's orderquery.jsp reports. */
	public static String transState(String page, String orderId, boolean queryType) throws Exception {
		JSONObject json = new JSONObject();
		json.put("orderId", orderId);
		json.put("queryType", queryType);
		return new JSONObject(page(page, json)).getString("transState");
	}

	public static JSONObject login(String user, String pwd) throws Exception {
		JSONObject json = new JSONObject();
		json.put("serviceId", "login");
		json.put("user", user);
		json.put("pwd", pwd);
		return servlet(json);
	}

	/** Sets a key of the deployed bank.properties through the config service, logged in as admin. */
	public static void config(String key, String value) throws Exception {
		login("admin", "admin");
		JSONObject json = new JSONObject();
		json.put("serviceId", "config");
		json.put("filename", "bank.properties");
		json.put(key, value);
		servlet(json);
	}

	public static JSONObject servlet(JSONObject json) throws Exception {
		return new JSONObject(page("BankServlet", json));
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/bank?sessionVariables=sql_mode='ORACLE'&characterEncoding=UTF-8", "bank", "bank");
	}

	public static void update(String sql, Object... args) throws Exception {
		Connection con = db();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		} finally {
			// One connection per statement, closed even when the statement fails.
			con.close();
		}
	}

	/** The first row as lower-case keys, or null; waits up to 20 s for one to appear. */
	public static JSONObject row(String sql, Object... args) throws Exception {
		// 80 tries, a quarter second apart, is 20 s.
		return find(80, sql, args);
	}

	/** The first row, trying up to tries times a quarter second apart. */
	public static JSONObject find(int tries, String sql, Object... args) throws Exception {
		for (int t = 0; t < tries; t++) {
			Connection con = db();
			try {
				PreparedStatement ps = con.prepareStatement(sql);
				for (int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						// A NULL column becomes the text "null" through String.valueOf, so
						// assertions compare against "null".
						row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), String.valueOf(rs.getString(i)));
					}
					return row;
				}
			} finally {
				con.close();
			}
			// No sleep after the last try. find(1, ...) therefore checks once and returns at once,
			// which suits asserting that a row is absent.
			if (t + 1 < tries) {
				Thread.sleep(250);
			}
		}
		return null;
	}

	/** After payment: transaction, order state 1, write-off and its WF_* on the transaction. */
	public static JSONObject assertPaidChain(String orderId) throws Exception {
		org.junit.Assert.assertNotNull(row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=? AND ORD_STATE='1'", orderId));
		JSONObject writeoff = row("SELECT * FROM BANK_WRITEOFF WHERE ORD_ID=?", orderId);
		JSONObject trans = row("SELECT * FROM BANK_TRANSACTION WHERE ORD_ID=? AND WF_STATE IS NOT NULL", orderId);
		// 16.38 yuan from order() is 1638 fen.
		org.junit.Assert.assertEquals("1638", trans.getString("trans_amount"));
		// The transaction's WF_* fields must match the write-off row it points to.
		org.junit.Assert.assertEquals(writeoff.getString("row_id"), trans.getString("wf_id"));
		org.junit.Assert.assertEquals(writeoff.getString("wf_time"), trans.getString("wf_time"));
		org.junit.Assert.assertEquals(writeoff.getString("wf_state"), trans.getString("wf_state"));
		return writeoff;
	}

	/** The push message the stand-in accepted for an order. */
	public static JSONObject pushFor(String orderId) throws Exception {
		// Pushes arrive asynchronously. This waits up to 20 s before giving up with null.
		for (int t = 0; t < 80; t++) {
			for (org.json.JSONObject p : standin.GatewayServer.PUSHES) {
				if (p.getString("subject").equals("支付通知[" + orderId + "]")) {
					return new JSONObject(p.toString());
				}
			}
			Thread.sleep(250);
		}
		return null;
	}

	/** An order's _qString fields: 16.38 yuan, which truncating to fen would make 1637. */
	public static JSONObject order(String orderId, String orderParam) {
		JSONObject json = new JSONObject();
		json.put("orderId", orderId);
		json.put("orderName", "电费缴纳");
		// In double arithmetic 16.38 × 100 is 1637.9999…, so only a rounding conversion gives
		// 1638.
		json.put("orderAmount", "16.38");
		json.put("userId", "U" + orderId);
		json.put("loginId", "L" + orderId);
		json.put("orderParam", orderParam);
		return json;
	}

	public static void insertOrder(String orderId, String loginId, String orderParam) throws Exception {
		// 1638 fen matches order(). ORD_STATE is '0' here, while assertPaidChain expects '1' after
		// payment.
		update("INSERT INTO BANK_PAYORDER (ORD_ID,ORD_NAME,ORD_TIME,ORD_AMOUNT,ORD_STATE,LOGIN_ID,USER_ID,GATEWAY,PAY_TYPE,ORD_PARAM) VALUES (?,?,?,?,?,?,?,?,?,?)",
				orderId, "电费", BankUtils.currentTime(), 1638, "0", loginId, "U1", "alipay", "app", orderParam);
	}
}
