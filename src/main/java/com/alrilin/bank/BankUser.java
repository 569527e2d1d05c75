/*
 * Checks a login against the admin user name and MD5 password hash from the bank configuration,
 * writes a code and message into the response JSON, and records or clears the user in the HTTP
 * session. checkLogin then rejects any session lacking that attribute, so checkUser must succeed
 * first.
 */
package com.alrilin.bank;

import com.alrilin.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

/**
 * 银行用户编号
 *
 */
public class BankUser {
	
	/**
	 * 登录用户在Session中的属性名
	 */
	public static final String LOGIN_USER="Login.Userid";
	
	/**
	 * 校验用户是否合法
	 * @param json
	 * @param request
	 * @param jsonStr
	 * @throws Exception 
	 */
	public static void checkUser(JSONObject json,HttpServletRequest request,JSONObject jsonStr) throws Exception{
		String user=jsonStr.getString("user");
		String pwd=jsonStr.getString("pwd");
		
		String corrUser=BankUtils.getString("admin.user", "");
		String corrPwd=BankUtils.getString("admin.password", "");
		if(user.equals(corrUser)==true){
			// The configured value is compared with a lowercase hex MD5 digest, so admin.password
			// must hold the 32-character hash, not the plain password.
			if(getMd5(pwd).equals(corrPwd)){
				json.put("code", "1");
				json.put("message", "登录成功");
				request.getSession().setAttribute(LOGIN_USER, user);
			}
			else{
				// A failed attempt also logs out any earlier user of this session.
				request.getSession().removeAttribute(LOGIN_USER);
				json.put("code", "-1");
				json.put("message", "用户名或密码错误");
			}
		}
		else{
			request.getSession().removeAttribute(LOGIN_USER);
			json.put("code", "-1");
			json.put("message", "用户名或密码错误");
		}
	}
	
	/**
	 * 校验当前会话是否已登录
	 * @param request
	 * @throws Exception 未登录
	 */
	public static void checkLogin(HttpServletRequest request) throws Exception{
		if(request.getSession().getAttribute(LOGIN_USER)==null){
			throw new Exception("未登录");
		}
	}
	
	public static String getMd5(String text){
		byte[] md5=md5Bytes(text);
		return toHex(md5);
	}
	
	/**
	 * <p>
	 * Convert byte array to hex string
	 * </p>
	 * 
	 * @param bytes
	 * @return
	 */
	private static String toHex(byte bytes[]) {
		StringBuilder md5StrBuff = new StringBuilder();
		String mt = null;
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns a negative byte into 0-255, so -1 becomes ff; single digits
			// get a leading zero so every byte takes two characters.
			mt = Integer.toHexString(bytes[i] & 0xFF);
			md5StrBuff.append(mt.length() == 2 ? mt : "0" + mt);
		}

		return md5StrBuff.toString();
	}
	
	/**
	 * <p>
	 * MD5 encode
	 * </p>
	 * 
	 * @param data
	 * @return
	 */
	private static byte[] md5Bytes(String data) {
		byte[] bytes = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			bytes = md5.digest(data.getBytes());
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
