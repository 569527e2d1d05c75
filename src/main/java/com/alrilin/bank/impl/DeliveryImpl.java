package com.alrilin.bank.impl;

import com.alrilin.json.JSONObject;

/**
 * Implemented by merchant-specific handlers that act on a payment notification; the returned
 * string is the business result.
 */
public interface DeliveryImpl {
	
	/**
	 * 发货接口
	 * 
	 * @param notifyParams - 交易消息
	 * @return String 业务处理结果
	 * @throws Exception
	 */
	public String delivery( JSONObject notifyParams) throws Exception;
}
