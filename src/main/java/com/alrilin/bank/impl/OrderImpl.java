package com.alrilin.bank.impl;

/**
 * 在线支付订单对象接口 掌上电子支付前台，通过传递支付平台此接口来构建并重定向支付平台支付
 */
public interface OrderImpl {

    /**
     * Values returned by ordType(); OrderForm always reports ORDTYPE_PAY, and OrderPayNotify falls
     * back to it when transType is absent.
     */
    public static final String ORDTYPE_PAY = "01";
    public static final String ORDTYPE_REFUND = "02";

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
     * 生成支付接口表单
     * 
     * @return String 接口表单
     */
    public String orderForm();

    /**
     * 获取订单号
     * 
     * @return String 订单号
     */
    public String ordId();

    /**
     * 获取订单名称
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
     * 获取订单金额(单位：分)
     * 
     * @return int 订单金额
     */
    public int ordAmount();

    /**
     * 获取订单币别
     * 
     * @return String 订单币别
     */
    public String ordCurrency();

    /**
     * 获取订单说明
     * 
     * @return String 订单说明
     */
    public String ordBody();

    /**
     * 获取订单业务状态，0该订单交易正在处理,1该订单交易成功,2该订单交易失败,3撤销，4该订单正在撤销
     * 
     * @return String 订单业务状态
     */
    public String ordState();

    /**
     * 获取订单类型，订单支付类型 01-支付; 02-退款;
     * 
     * @return String 订单类型
     */
    public String ordType();

    /**
     * 获取扩展信息
     * 
     * @return String 扩展信息
     */
    public String ordDetail();

    /**
     * 获取订单透传字段
     * 
     * @return String 订单透传字段
     */
    public String ordParam();

    /**
     * 获取商户号
     * 
     * @return String 商户号
     */
    public String merId();

    /**
     * 获取用户号
     * 
     * @return String 用户号
     */
    public String userId();

    /**
     * 获取外部标识id
     * 
     * @return String 外部标识id
     */
    public String loginId();

    /**
     * 获取平台商标识id
     * 
     * @return String 平台商标识id
     */
    public String orgId();

    /**
     * 获取支付方式
     * 
     * @return String 支付方式
     */
    public String gateWay();

    /**
     * 获取支付手段
     * 
     * @return String 支付手段
     */
    public String payType();

    /**
     * 获取设备信息
     * 
     * @return String 设备信息
     */
    public String deviceId();

    /**
     * 获取关联业务id
     * 
     * @return String 关联业务id
     */
    public String linkId();

    /**
     * 获取业务类型
     * 
     * @return String 业务类型
     */
    public String businessType();

    /**
     * 获取代金券金额(单位：分)
     * 
     * @return int 代金券金额
     */
    public int caseAmount();

    /**
     * 获取优惠个数
     * 
     * @return int 优惠个数
     */
    public int couponCount();

    /**
     * 获取优惠金额(单位：分)
     * 
     * @return int 优惠金额
     */
    public int couponAmount();
}
