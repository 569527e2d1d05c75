/*
 * Handles Alipay's asynchronous payment notification. receiveNotify copies the request parameters
 * into params, verifies the signature, and checks seller id, seller email and app id against the
 * configuration. It then compares the paid amount with the stored order amount and maps
 * trade_status into transStateCode and transMsgText. Finally it passes itself to NotifyHandler and
 * queues an OrderQuery confirmation task. Every getter reads params, so getters are meaningful
 * only after receiveNotify has filled the map. sendResult answers Alipay with the text "success"
 * or "failure".
 */
package com.alrilin.bank.alipay.app;

import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankException.ErrorType;
import com.alrilin.bank.BankTaskImpl;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrderPayNotify extends AlipayConf implements NotifyImpl {

	public OrderPayNotify() {
		super();
	}
	
	/**
	 * The state stays PAY_FAIL until a success status is mapped below.
	 */
	private String transStateCode=PAY_FAIL,transMsgText="";
	/**
	 * This must be filled by receiveNotify before any getter is called.
	 */
	private Map<String, String> params=null;
	@Override
	public String getParam(String key,String def){
		String value=def;
		if (params.containsKey(key)){
			value= params.get(key);
		}
		// A present but empty value also yields def.
		return value.equals("")?def:value;
	}
	
	private void setTransResult(String code,String msg){
		transStateCode=code;
		transMsgText=msg;
	}

	@Override
	public void receiveNotify(HttpServletRequest request,HttpServletResponse response) {

		try {
			// getParameter keeps only the first value of each parameter name.
			Enumeration<String> paramNames = request.getParameterNames();
			params = new HashMap<String, String>();
			while (paramNames.hasMoreElements()) {
				String paramName = paramNames.nextElement();
				params.put(paramName, request.getParameter(paramName));
			}

			try {
				String sign_type=request.getParameter("sign_type");
				// Without sign_type the method returns without writing any response body.
				if(sign_type==null||sign_type.equals(""))return;
				boolean signVerified = AlipaySignature.rsaCheckV1(params, ALIPAY_PUBLIC_KEY(), CHARSET(), sign_type); // 调用SDK验证签名
				
				if(!signVerified){
					sendResult(false,response);
					BankException.writeThread(ErrorType.VALIDATE,ordId(), "签名验证失败", params);
					return;
				}
									
			} catch (AlipayApiException e) {
				e.printStackTrace();
				BankException.writeThread(ErrorType.VALIDATE,ordId(), "签名验证处理错误", params);
				return;
			}
			
			String outtradeno = getParam("out_trade_no","");
			String totalamount = getParam("total_amount","");
			String sellerid = getParam("seller_id","");
			String selleremail = getParam("seller_email","");
			String appid = getParam("app_id","");

			// Seller id and email are compared only when configured. The app id is always
			// compared, so an empty APP_ID accepts only notifications without app_id.
			if(!SELLER_ID().equals("") && !SELLER_ID().equals(sellerid)){
				sendResult(false,response);
				BankException.writeThread(ErrorType.NOTIFY, ordId(), "非法通知接收[0003],非法商户帐号ID", params);
				return;
			}
			
			if(!SELLER_EMAIL().equals("") && !SELLER_EMAIL().equals(selleremail)){
				sendResult(false,response);
				BankException.writeThread(ErrorType.NOTIFY, ordId(), "非法通知接收[0004],非法商户帐号", params);
				return;
			}
			
			if(!APP_ID().equals(appid)){
				sendResult(false,response);
				BankException.writeThread(ErrorType.NOTIFY, ordId(), "非法通知接收[0005],非法应用id非法", params);
				return;
			}
			
			// 单引号转义，防止SQL注入
			JSONObject jrow = BankUtils.getJsonBySql("SELECT ORD_AMOUNT FROM BANK_PAYORDER WHERE ORD_ID='" + outtradeno.replace("'", "''") + "'");
			// Null means BANK_PAYORDER has no row for this out_trade_no.
			if (jrow == null) {
				sendResult(false,response);
				BankException.writeThread(ErrorType.NOTIFY, ordId(), "非法通知接收[0001],未找到订单", params);
				return;
			}
			
			// total_amount goes through toMoneyFen, the same conversion OrderForm used for the
			// stored ord_amount, so both sides share one unit.
			int toMoneyFen=BankUtils.toMoneyFen(totalamount);
			if(toMoneyFen!=jrow.getInt("ord_amount", 0)){
				sendResult(false,response);
				BankException.writeThread(ErrorType.NOTIFY, ordId(), "非法通知接收[0002],订单金额与支付金额不一致", params);
				return;
			}

			String tradeStatus = getParam("trade_status", "");
			// TRADE_SUCCESS and TRADE_FINISHED continue as PAY_SUCCESS. CLOSED and WAIT_BUYER_PAY
			// answer failure and stop. Any other status falls through with PAY_FAIL and an empty
			// message into NotifyHandler.
			if (tradeStatus.equals("TRADE_SUCCESS")) {
				//支付成功
				setTransResult(PAY_SUCCESS,"支付成功");
			}else if(tradeStatus.equals("TRADE_FINISHED")){
				//支付完成
				setTransResult(PAY_SUCCESS,"交易完成");
			} else if (tradeStatus.equals("TRADE_CLOSED")) {
				//交易关闭
				setTransResult(PAY_FAIL,"交易关闭");
				sendResult(false,response);
				return;
			} else if (tradeStatus.equals("WAIT_BUYER_PAY")) {
				//等待支付
				setTransResult(PAY_FAIL,"等待支付");
				sendResult(false,response);
				return;
			}

			// True means this notification was already received, so Alipay is answered with
			// failure.
			boolean exists = NotifyHandler.notifyHandler(this);
			if (exists) {
				// 已接收过该订单的通知
				sendResult(false,response);
				return;
			}
			// The confirming query runs later on BankTaskPool, with queryType true so OrderQuery
			// may push a TransHandler.
			pushOrderQuery();
			//本地处理成功,返回成功结果
			sendResult(true,response);
		} catch (Exception e) {
			e.printStackTrace();
			BankException.writeThread(ErrorType.NOTIFY, ordId(), e.getMessage(), params);
		}
	}

	private void pushOrderQuery(){
		BankTaskPool.pushTask(new BankTaskImpl() {
			@Override
			public void runTask() {
				
				JSONObject params=new JSONObject();
				// The ids are read from this object's params when the task runs.
				params.put("orderId", ordId());
				params.put("transId", transId());
				params.put("queryType", true);
				 
				// The constructor alone performs the query, and the object is then discarded.
				new OrderQuery(BankUtils.encode(params.toString()));
			}
		});
	}
	
	/**
	 * Writes the bare text Alipay expects and closes the stream; write errors are only printed.
	 */
	private void sendResult(boolean result,HttpServletResponse response){

		try {
			response.setContentType("text/html");
			OutputStream out=response.getOutputStream();
			
			if(result){
				//"success"	通知成功
				byte[] successData="success".getBytes();
				out.write(successData);
			}else{
				//"failure"	通知失败
				byte[] failureData="failure".getBytes();
				out.write(failureData);
			}
			
			out.flush();
			out.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public String merId() {
		return getParam("seller_id","");
	}

	@Override
	public String transId() {
		return getParam("trade_no","");
	}

	@Override
	public String transTime() {
		
	
		// Strips separators, so the form yyyy-MM-dd HH:mm:ss becomes yyyyMMddHHmmss.
		return getParam("gmt_payment","").replace("-", "").replace(":", "").replace(" ", "");
	}

	@Override
	public int transAmount() {
		// transAmount and caseAmount both come from receipt_amount, while couponAmount and
		// couponCount are fixed at zero.
		return BankUtils.toMoneyFen(getParam("receipt_amount", "0"));
	}

	@Override
	public String transCurrency() {
		return "CNY";
	}

	@Override
	public String transState() {
		return transStateCode;
	}

	@Override
	public String transMsg() {
		return transMsgText;
	}

	@Override
	public String gateWay() {
		return "alipay";
	}

	@Override
	public String payType() {
		return "app";
	}

	@Override
	public String bankNo() {
		return getParam("buyer_logon_id", "");
	}

	@Override
	public String ordId() {
		return getParam("out_trade_no", "");
	}

	@Override
	public String ordName() {
		return getParam("subject", "");
	}

	@Override
	public String ordTime() {
		return getParam("gmt_create", "").replace("-", "").replace(":", "").replace(" ", "");
	}

	@Override
	public int ordAmount() {
		return  BankUtils.toMoneyFen(getParam("total_amount","0"));
	}

	@Override
	public String ordBody() {
		return getParam("body", "");
	}

	@Override
	public String ordType() {
		return OrderImpl.ORDTYPE_PAY;
	}

	@Override
	public String appId() {
		return getParam("app_id", "");
	}
	
	@Override
	public int caseAmount() {
		return BankUtils.toMoneyFen(getParam("receipt_amount","0"));
	}

	@Override
	public int couponAmount() {
		return 0;
	}
	
	@Override
	public int couponCount() {
		return 0;
	}
}
