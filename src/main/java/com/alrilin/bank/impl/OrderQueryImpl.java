package com.alrilin.bank.impl;

/**
 * 查询订单状态 接口调用，返回接口字段
 * 
 */
public interface OrderQueryImpl {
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
     * In OrderQuery this is the raw query result as JSON text, including respCode/respMsg on
     * failure.
     */
    public String orderInfo();

    /**
     * In OrderQuery this builds the normalised transaction map lazily on first call and returns
     * the same object afterwards.
     */
    public Object transInfo();

    //订单状态 0：交易进行中，1：交易成功，2：交易失败，3：已撤销，4：正在撤销，5：已删除。
    /**
     * 交易进行中
     */
    public static final String ORD_STATE_PAYING = "0";
    /**
     * 交易成功
     */
    public static final String ORD_STATE_SUCCESS = "1";
    /**
     * 交易失败
     */
    public static final String ORD_STATE_FAIL = "2";
    /**
     * 已撤销
     */
    public static final String ORD_STATE_CANCEL = "3";
    /**
     * 正在撤销
     */
    public static final String ORD_STATE_CANCELING = "4";
    /**
     * 已删除
     */
    public static final String ORD_STATE_DELETE = "5";

    //交易状态 0：交易处理中，1：交易成功，2：交易失败，3：交易状态未知。
    /**
     * 交易处理中
     */
    public static final String TRA_STATE_PAYING = "0";
    /**
     * 交易成功
     */
    public static final String TRA_STATE_SUCCESS = "1";
    /**
     * 交易失败
     */
    public static final String TRA_STATE_FAIL = "2";
    /**
     * 交易状态未知
     */
    public static final String TRA_STATE_UNCHECK = "3";
}
