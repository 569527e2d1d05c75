package com.alrilin.bank.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 在线支付交易通知对象接口 商户对接特殊处理类, 接收支付平台消息，处理业务
 */
public interface NotifyImpl {

    /**
     * Values returned by transState(); OrderPayNotify maps only response code "00000000" to
     * PAY_SUCCESS, everything else to PAY_FAIL.
     */
    public static final String PAY_SUCCESS = "1";
    public static final String PAY_FAIL = "2";

    /**
     * 获取接口参数值，如不存在返回默认值
     * 
     * @param param
     *            - 接口参数
     * @param defaultValue
     *            - 默认值
     * @return String 参数值
     */
    public String getParam(String param, String defaultValue);

    /**
     * 处理支付平台交易消息
     * 
     * @param request
     *            - 接口请求参数
     * @param response
     *            - 接口响应
     */
    public void receiveNotify(HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取商户号
     * 
     * @return String 商户号
     */
    public String merId();

    /**
     * 获取平台交易流水号
     * 
     * @return String 平台交易流水号
     */
    public String transId();

    /**
     * 获取交易时间
     * 
     * @return String 交易时间
     */
    public String transTime();

    /**
     * 获取交易金额
     * 
     * @return int 交易金额
     */
    public int transAmount();

    /**
     * 获取交易币别
     * 
     * @return String 交易币别
     */
    public String transCurrency();

    /**
     * 获取交易状态
     * 
     * @return String 交易状态
     */
    public String transState();

    /**
     * 获得交易描述
     * 
     * @return String 交易描述
     */
    public String transMsg();

    /**
     * 获取支付方式
     * 
     * @return String 支付方式 如：alipay, bocpay
     */
    public String gateWay();

    /**
     * 获取支付手段
     * 
     * @return String 支付手段 如：alipayapp, chinabanklink
     */
    public String payType();

    /**
     * 获取银行卡号
     * 
     * @return String 银行卡号
     */
    public String bankNo();

    /**
     * 获取订单号
     * 
     * @return String 订单号
     */
    public String ordId();

    /**
     * 获取订单名称，
     * 
     * @return String 订单名称
     */
    public String ordName();

    /**
     * 获取订单时间，格式yyyyMMddHHmmss
     * 
     * @return String 订单时间
     */
    public String ordTime();

    /**
     * 获取订单金额
     * 
     * @return int 订单金额
     */
    public int ordAmount();

    /**
     * 获取订单说明
     * 
     * @return String 订单说明
     */
    public String ordBody();

    /**
     * 获取订单类型
     * 
     * @return String 订单类型
     */
    public String ordType();

    /**
     * 获取支付宝appId，在线支付时由支付宝返回
     * 
     * @return String appId
     */
    public String appId();

    /**
     * 获取商户贡献金额 optional
     * 
     * @return int 商户贡献
     */
    public int caseAmount();

    /**
     * 获取商户优惠金额 optional
     * 
     * @return int 商户优惠
     */
    public int couponAmount();

    /**
     * 获取商户优惠笔数 optional
     * 
     * @return int 商户优惠笔数
     */
    public int couponCount();
}
