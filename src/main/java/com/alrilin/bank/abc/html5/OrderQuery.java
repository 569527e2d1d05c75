/*
 * Queries the bank for one order's state and converts the answer into a transaction record. The
 * constructor decodes and parses the JSON input, reads the optional queryType flag, and calls
 * query. query posts a QueryOrderRequest for orderId and, on return code 0000, decodes the Base64
 * Order field into result. orderInfo returns result as text, while transInfo and pushTransTask
 * build the trans map from it through parseResult, once per instance. Failures write a ReturnCode
 * and ErrorMessage into result through setError instead of throwing.
 */
package com.alrilin.bank.abc.html5;

import com.abc.trustpay.client.Base64;
import com.abc.trustpay.client.JSON;
import com.abc.trustpay.client.ebus.QueryOrderRequest;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.json.JSONObject;

import java.util.LinkedHashMap;

public class OrderQuery extends Html5Conf implements OrderQueryImpl {
	
	private JSONObject params = new JSONObject();
	/**
	 * Starts as an empty JSON and is replaced only by a successful query; setError writes its
	 * error entries into it.
	 */
	private JSON result = new JSON();
	private JSONObject trans = null;
	/**
	 * When true, the parsed transaction is queued on BankTaskPool as soon as the query succeeds.
	 */
	private boolean pushTrans = false;
	/**
	 * Guards parseResult so that trans is built only once, for both transInfo and pushTransTask.
	 */
	private boolean parsed = false;

	public OrderQuery(String json) {
		
		try {
			trans = new JSONObject();
			if (json!=null&&!json.equals("")) {

				json = BankUtils.decode(json);
				params = new JSONObject(json);
				if (!params.isNull("queryType")) {
					pushTrans = params.getBoolean("queryType");
				}
				this.query();
			} else {
				setError("", "查询失败,缺少条件");
			}
		} catch (Exception e) {
			Logs.i(e.getMessage());
			setError("", "查询失败");
		}
	}

	@Override
	public String getParam(String key, String defval) {
		// An empty value counts as missing and yields defval.
		String res = result.GetKeyValue(key);
		if (!res.equals("")) {
			return res;
		}
		return defval;
	}
	
	/**
	 * 获取字符串参数
	 * @param key
	 * @param defval
	 * @return
	 */
	private String getStringParam(String key,String defval) {
		if (params.isNull(key)) {
			return defval;
		} else {
			String res = params.getString(key,"");
			if (res.equals("")) {
				res = defval;
			}
			return res;
		}
		
	}
	
	/**
	 * The constructor passes an empty code and query passes "00", so callers can tell input or
	 * parse errors from query errors by ReturnCode.
	 */
	private void setError(String code,String msg) {
		 
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("ReturnCode",code);
        map.put("ErrorMessage",msg);
        result.WriteDictionary(map);
	}

	@Override
	public String orderInfo() {
		 
		return result.toString();
	}

	@Override
	public Object transInfo() {
		if (!parsed) {
			parseResult();
		}
		return trans;
	}

	
	public void parseResult() {
		// The amount is converted once and written as both transAmount and transCase, with
		// transCoupon fixed at "0".
		String transAmount = BankUtils.toMoneyFen(this.getParam("OrderAmount", "0"))+"";
		
		trans.put("orderId", this.getParam("OrderNo", ""));
		trans.put("orderState", "6");
		
		trans.put("transId", this.getParam("OrderNo", ""));
		trans.put("transTime", this.getParam("OrderDate", "").replaceAll("/", "")+""+this.getParam("OrderTime", "").replaceAll(":", ""));
		trans.put("transAmount", transAmount);
		trans.put("transCase", transAmount);
		trans.put("transCoupon", "0");
		trans.put("transCurrency", "CNY");
		// The state starts as unchecked with a placeholder message, so the record is still
		// complete if the status check below throws.
		trans.put("transState", TRA_STATE_UNCHECK);
		trans.put("transMsg", "未知信息");
		
		try {
			String state = this.getParam("Status", "");
			Logs.d("state:"+state);
			// Only Status "04" counts as paid; any other value, including a missing one, is marked
			// failed.
			if (state.equals("04")) {
				setTransState(TRA_STATE_SUCCESS, "支付成功");
			}else {
				setTransState(TRA_STATE_FAIL, "支付失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			setTransState(TRA_STATE_UNCHECK, "未知状态["+e.getMessage()+"]");
		}
		
		parsed = true;
	}
	
	private void setTransState(String state,String msg) {
		trans.put("transState", state);
		trans.put("transMsg", msg);
	}

	private void query() {

		try {
			//第一步====初始化请求对象
			QueryOrderRequest queryRequest=new QueryOrderRequest(); 
		
			
			//第二步====设置查询请求字段
			queryRequest.queryRequest.put("PayTypeID", "ImmediatePay");	//订单支付接口标识
			queryRequest.queryRequest.put("OrderNo",  this.getStringParam("orderId", ""));	//查询只需要订单号
			queryRequest.queryRequest.put("QueryDetail", "0");		//1返回商品明细，0不返回
			
			
			//第三步====Post提交并获取返回JSON字串报文 
			JSON json = queryRequest.postRequest();
			
			
			//第四步====处理响应报文
			String ReturnCode=json.GetKeyValue("ReturnCode");
			// For any return code other than 0000, the response is dropped, result keeps its
			// earlier content, and no push happens.
			if(ReturnCode.equals("0000")) //查询订单成功
			{
				String Order = json.GetKeyValue("Order");
				// An empty Order field is treated as an error: it reaches the catch below and
				// setError with code "00".
				if (Order.length()<1) {
					throw new Exception("查询订单内容为空");
				}
				Base64 b = new Base64();

				byte[] arr = b.decode(Order);

				// The Order field is Base64 JSON in UTF-8; it replaces the envelope.
				json.setJsonString(new String(arr, CHARSET));
				this.result = json;
				if (pushTrans) {
					pushTransTask();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setError("00", e.getMessage());
		}
	}
	
	/**
	 * 推送交易信息
	 */
	private void pushTransTask() {
		if (!parsed) {
			parseResult();
		}
		// trans itself is passed to TransHandler, not a copy made here.
		BankTaskPool.pushTask(new TransHandler(trans));
	}

}
