/*
 * Single HTTP endpoint for payment and reconciliation queries. init logs, checks the schema with
 * BankConn.initScript and then starts TaskTimer; destroy stops the task pool, timer, database pool
 * and HTTP client in that order. GET and POST both reach handle, which decodes the _qString
 * parameter through BankUtils.decode into JSON, logs it without pwd and dispatches on serviceId.
 * Query services run one SQL lookup and reply with code, message and dataset; QRCode writes an
 * image instead, config and reloadConfig first call BankUser.checkLogin, and login goes to
 * BankUser.checkUser.
 */
package com.alrilin.bank;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.alrilin.ConfigHelper;
import com.alrilin.bank.timer.TaskTimer;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 支付和对账接口
 * 
 */
public class BankServlet extends HttpServlet {

	private static final long serialVersionUID = -8215843358222101014L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		BankUtils.currentTime();
		Logs.i("BankServer is loaded.");
		// 初始化数据脚本
		BankConn.initScript();
		// 开启定时器
		TaskTimer.start();
	}

	/**
	 * get方式
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * post 方式
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handle(request, response);
	}

	/**
	 * 请求处理
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// The reply starts as success with code 1 and an empty message; any exception from the
		// branches below replaces it with code -1 and the exception text.
		JSONObject result = new JSONObject();
		boolean flag = false;
		try {
			result.put("code", "1");
			result.put("message", "");
			String param = request.getParameter("_qString");
			// A missing or empty _qString throws, which ends as the -1 reply.
			if (param == null || param.equals("")) {
				throw new Exception("拒绝请求");
			}
			// 解析数据
			JSONObject json = new JSONObject(BankUtils.decode(param));
			// 日志不记录登录密码
			JSONObject log = new JSONObject(json.toString());
			// log is a reparsed copy, so removing pwd keeps the password out of the log without
			// taking it from json.
			log.remove("pwd");
			Logs.i(log.toString());
			String serviceId = json.getString("serviceId", "");
			if (serviceId.equals("QRCode")) {
				// flag is set before the image is written, and the finally block then skips the
				// JSON reply, because getWriter may not follow getOutputStream; if qrCode throws,
				// such as on a non-numeric width, the catch runs but nothing is written.
				flag = true;
				qrCode(json, response);
			} else if (serviceId.equals("queryTransaction")) {
				queryTransaction(result, json);
			} else if (serviceId.equals("queryNowriteOff")) {
				queryNowriteOff(result, json);
			} else if (serviceId.equals("queryPayState")) {
				queryPayState(result, json);
			} else if (serviceId.equals("queryWfState")) {
				queryWfState(result, json);
			} else if (serviceId.equals("getWfParam")) {
				getWfParam(result, json);
			} else if (serviceId.equals("orderIsPay")) {
				orderIsPay(result, json);
			} else if (serviceId.equals("config")) {
				// checkLogin runs before the change; if it throws, the catch replies -1 and config
				// is never called.
				BankUser.checkLogin(request);
				config(result, json);
			} else if (serviceId.equals("reloadConfig")) {
				BankUser.checkLogin(request);
				ConfigHelper.reload();
				result.put("message", "配置已更新");
			} else if (serviceId.equals("login")) { //用户登录
				BankUser.checkUser(result, request, json);
			} else {
				throw new Exception("非法请求");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.put("code", "-1");
			result.put("message", "请求处理失败[" + e.getMessage() + "]");
		} finally {
			if (flag) {
				return;
			}
			// 设置参数
			response.setContentType("application/json; charset=utf-8");
			response.setCharacterEncoding("utf-8");
			// 数据返回
			response.getWriter().write(result.toString());
			response.getWriter().flush();
		}
	}

	/**
	 * 二维码
	 * @param json
	 * @param response
	 */
	private void qrCode(JSONObject json, HttpServletResponse response)
	{
		// Defaults give a 64 by 64 PNG; width and height are parsed outside the try, so a bad
		// number propagates to handle.
		String content = json.getString("content", "未知内容");
		String charset = json.getString("charset", "UTF-8");
		String format = json.getString("format", "png");
		int width = Integer.parseInt(json.getString("width", "64"));
		int height = Integer.parseInt(json.getString("height", "64"));
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		// Highest error correction level H and a one-module quiet zone.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.CHARACTER_SET, charset);
		hints.put(EncodeHintType.MARGIN, 1);
		try{
			int black = 0xFF110000;
	        int white = 0xFFFFFFFF;
	        BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
	        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	        // Each matrix cell becomes one pixel, dark when the cell is set; format names both the
	        // content type and the ImageIO writer.
	        for (int i = 0; i < width; i++) {
	            for (int j = 0; j < height; j++) {
	                img.setRGB(i, j, bitMatrix.get(i, j) ? black : white);
	            }
	        }
	        response.setContentType("image/"+format);
	        OutputStream stream = response.getOutputStream();
	        ImageIO.write(img, format, stream);
	        stream.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询订单状态
	 * 
	 * @param result
	 * @param param
	 */
	private void queryTransaction(final JSONObject result, JSONObject param) {
		try {
			// A missing orderId defaults to --, and single quotes are doubled before the value
			// enters the literal, e.g. O'1 becomes 'O''1'; a null result gives NOFOUND and an
			// exception gives NO, as in the other query methods.
			String orderId = param.getString("orderId", "--").replace("'", "''");
			String sql = "SELECT * FROM BANK_TRANSACTION WHERE ORD_ID = '" + orderId + "'";
			JSONObject ds = BankUtils.getJsonBySql(sql);
			if (ds == null) {
				setResult(result, "-1", "订单不存在", "NOFOUND");
				return;
			}
			setResult(result, "1", "", ds);
		} catch (Exception e) {
			setResult(result, "-1", "处理失败", "NO");
		}
	}

	/**
	 * 核销未成功
	 * 
	 * @param result
	 * @param param
	 */
	private void queryNowriteOff(final JSONObject result, JSONObject param) {
		try {
			String loginId = param.getString("loginId", "--").replace("'", "''");
			String sql = "SELECT * FROM BANK_PAYORDER AA LEFT JOIN BANK_TRANSACTION BB ON AA.ORD_ID = BB.ORD_ID WHERE AA.LOGIN_ID = '" + loginId + "'";
			sql += " AND BB.TRANS_STATE = '1' AND BB.WF_STATE <> 1";
			// Limited to orders from the last day by the database clock, with TRANS_STATE 1 and
			// WF_STATE not 1.
			sql += " AND AA.ORD_TIME >= sysdate - INTERVAL '1' DAY and AA.ORD_TIME <= sysdate ";
			JSONObject ds = BankUtils.getJsonBySql(sql);
			if (ds == null) {
				setResult(result, "-1", "未查询到订单", "NOFOUND");
				return;
			}
			setResult(result, "1", "", ds);
		} catch (Exception e) {
			setResult(result, "-1", "处理失败", "NO");
		}
	}

	/**
	 * 查询订单支付状态
	 * 
	 * @param result
	 * @param param
	 */
	private void queryPayState(final JSONObject result, JSONObject param) {
		try {
			String orderId = param.getString("orderId", "--").replace("'", "''");
			String sql = "SELECT A.*,B.ORD_PARAM FROM BANK_TRANSACTION A,BANK_PAYORDER B WHERE A.ORD_ID = B.ORD_ID AND A.ORD_ID = '" + orderId + "'";
			JSONObject ds = BankUtils.getJsonBySql(sql);
			if (ds == null) {
				setResult(result, "-1", "未查询到订单", "NOFOUND");
				return;
			}
			setResult(result, "1", "", ds);
		} catch (Exception e) {
			setResult(result, "-1", "处理失败", "NO");
		}
	}

	/**
	 * 核销状态查询
	 * 
	 * @param result
	 * @param param
	 */
	private void queryWfState(final JSONObject result, JSONObject param) {
		try {
			String orderId = param.getString("orderId", "--").replace("'", "''");
			String sql = "SELECT * FROM BANK_WRITEOFF WHERE ORD_ID = '" + orderId + "'";
			JSONObject ds = BankUtils.getJsonBySql(sql);
			if (ds == null) {
				setResult(result, "-1", "未查询到订单", "NOFOUND");
				return;
			}
			setResult(result, "1", "", ds);
		} catch (Exception e) {
			setResult(result, "-1", "处理失败", "NO");
		}
	}

	/**
	 * 获取核销参数
	 * 
	 * @param result
	 * @param param
	 */
	private void getWfParam(final JSONObject result, JSONObject param) {
		try {
			String orderId = param.getString("orderId", "--").replace("'", "''");
			String sql = "SELECT * FROM BANK_PAYORDER WHERE ORD_ID = '" + orderId + "'";
			JSONObject ds = BankUtils.getJsonBySql(sql);
			if (ds == null) {
				setResult(result, "-1", "未查询到订单", "NOFOUND");
				return;
			}
			setResult(result, "1", "", ds);
		} catch (Exception e) {
			setResult(result, "-1", "处理失败", "NO");
		}
	}

	/**
	 * 判断订单是否支付
	 * 
	 * @param result
	 * @param param
	 */
	private void orderIsPay(final JSONObject result, JSONObject param) {
		try {
			// The login filter value comes from the sfyId field, not loginId; the (+) in the join
			// is Oracle's outer-join notation.
			String loginId = param.getString("sfyId", "--").replace("'", "''");
			String sql = "SELECT A.*,B.GATEWAY,B.PAY_TYPE FROM BANK_TRANSACTION A,BANK_PAYORDER B WHERE A.ORD_ID = B.ORD_ID(+) AND B.LOGIN_ID = '" + loginId + "'";
			sql += " AND A.BUSINESS_TYPE = '1' AND A.TRANS_STATE = '1' AND A.WF_STATE <> 1";
			JSONObject ds = BankUtils.getJsonBySql(sql);
			if (ds == null) {
				setResult(result, "-1", "未查询到订单", "NOFOUND");
				return;
			}
			setResult(result, "1", "", ds);
		} catch (Exception e) {
			setResult(result, "-1", "处理失败", "NO");
		}
	}

	/**
	 * 设置返回参数
	 * 
	 * @param result
	 * @param code
	 * @param message
	 * @param dataset
	 */
	private void setResult(JSONObject result, String code, String message, Object dataset) {
		// All three keys are overwritten, replacing whatever the caller set before.
		result.put("code", code);
		result.put("message", message);
		result.put("dataset", dataset);
	}

	/**
	 * 配置项修改
	 * 
	 * @param result
	 * @param json
	 */
	private void config(JSONObject result, JSONObject json) {
		try {
			// code stays 1 even when configUpdate returns its file-not-found text; only
			// exceptions, such as a failed load or save, give -1.
			setResult(result, "1", ConfigHelper.configUpdate(json), "");
		} catch (Exception e) {
			e.printStackTrace();
			setResult(result, "-1", e.getMessage(), "");
		}
	}

	@Override
	public void destroy() {
		// The task pool and timer stop before the database pool and HTTP client close.
		BankTaskPool.closeThreadPool();
		TaskTimer.stop();
		BankConn.close();
		HttpConnManager.close();
		super.destroy();
	}
}
