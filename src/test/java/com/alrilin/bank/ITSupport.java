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
 * Helpers of the integration tests: the deployed webapp (cargo, port 8080) and MariaDB.
 */
public class ITSupport {

	public static final String BASE = "http://127.0.0.1:8080/bank/";

	/** The deployed webapp's conf directory. */
	public static final String CONF = System.getProperty("deployed.conf", "target/cargo/configurations/tomcat9x/webapps/bank/WEB-INF/conf/");

	public static byte[] post(String path, Map<String, String> form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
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
		return new String(post(path, java.util.Collections.singletonMap("_qString", BankUtils.encode(json.toString()))), "UTF-8").trim();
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
			con.close();
		}
	}

	/** The first row as lower-case keys, or null; waits up to 20 s for one to appear. */
	public static JSONObject row(String sql, Object... args) throws Exception {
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
						row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), String.valueOf(rs.getString(i)));
					}
					return row;
				}
			} finally {
				con.close();
			}
			if (t + 1 < tries) {
				Thread.sleep(250);
			}
		}
		return null;
	}

	public static void insertOrder(String orderId, String loginId, String orderParam) throws Exception {
		update("INSERT INTO BANK_PAYORDER (ORD_ID,ORD_NAME,ORD_TIME,ORD_AMOUNT,ORD_STATE,LOGIN_ID,USER_ID,GATEWAY,PAY_TYPE,ORD_PARAM) VALUES (?,?,?,?,?,?,?,?,?,?)",
				orderId, "电费", BankUtils.currentTime(), 1234, "0", loginId, "U1", "alipay", "app", orderParam);
	}
}
