package com.alrilin.bank.impl;

/**
 * 在线支付退款对象接口
 * 
 */
public interface RefundImpl {

    /**
     * 订单号
     */
    public String orderId();

    /**
     * 退款金额
     */
    public String refAmount();

    /**
     * 退款说明
     */
    public String refInfo();

    /**
     * 交易货币
     */
    public String orderCurrency();

    /**
     * 支付方式
     */
    public String gateWay();

    /**
     * 内部交易流水号
     */
    public String transId();

    /**
     * 交易时间
     */
    public String orderTime();

}
