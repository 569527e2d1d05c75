/*
 * Queries one order's state from the payment platform and exposes the reply in two shapes. The
 * constructor decodes the query string, reads an optional queryType flag and calls queryOrder at
 * once. queryOrder signs an IQSR packet for the orderId, posts it as XML, verifies the reply's
 * signed Plain and splits it into resultParams. orderInfo returns resultParams as JSON text, while
 * transInfo builds transResult from the same fields on demand, mapping CompFlag to a transaction
 * state. When queryType is true, queryOrder also builds transResult, runs an OrderPayNotify over
 * resultParams and passes a TransHandler to BankTaskPool.
 */
package com.alrilin.bank.psbc.html5;

import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.bank.psbc.PSBCUtils;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 邮储 H5订单查询接口
 */
public class OrderQuery extends PSBCConfig implements OrderQueryImpl {

    /**
     * Decoded caller input; only orderId and queryType are read from it.
     */
    private JSONObject queryParams = new JSONObject();

    /**
     * Holds either the verified reply fields or the respCode and respMsg written by an error path.
     */
    private final JSONObject resultParams = new JSONObject();

    /**
     * Filled by parseResult. transInfo and notifyTrans call parseResult only while transState is
     * absent, so the key marks whether the result is already built.
     */
    private JSONObject transResult = null;
    /**
     * 当查询完订单后是否执行订单通知, true执行订单通知， false不执行订单通知
     */
    private boolean queryType = false;

    public OrderQuery(String queryStr) {
        try {
            this.transResult = new JSONObject();
            if (queryStr != null && !queryStr.equals("")) {
                this.queryParams = new JSONObject(BankUtils.decode(queryStr));
                if (!this.queryParams.isNull("queryType")) {
                    this.queryType = this.queryParams.getBoolean("queryType");
                }
                // The query runs inside the constructor, so each instance covers one query and its
                // results are ready once construction returns.
                queryOrder();
            } else {
                // respCode "99" marks input errors. queryOrder failures use "09", and platform
                // errors carry the platform's own ErrorCode.
                setError("查询失败,缺少条件");
            }

        } catch (Exception e) {
            // Reached by a failure while decoding or reading queryType; queryOrder catches its own
            // errors.
            Logs.i(e.getMessage());
            setError("查询失败");
        }
    }

    @Override
    public String getParam(String param, String defaultValue) {
        if (this.resultParams.isNull(param)) {
            return defaultValue;
        } else {
            String val = this.resultParams.getString(param, "");
            if (val.equals("")) {
                return defaultValue;
            } else {
                return val;
            }
        }
    }

    /**
     * Same rule as getParam but over the caller's input: an absent key, a null or an empty string
     * gives defaultValue.
     */
    private String getQueryValue(String param, String defaultValue) {
        if (this.queryParams.isNull(param)) {
            return defaultValue;
        } else {
            String val = this.queryParams.getString(param, "");
            if (val.equals("")) {
                return defaultValue;
            } else {
                return val;
            }
        }
    }

    private void setError(String errorMsg) {
        this.resultParams.put("respCode", "99");
        this.resultParams.put("respMsg", errorMsg);
    }

    @Override
    public String orderInfo() {
        return this.resultParams.toString();
    }

    @Override
    public Object transInfo() {
        // Builds transResult on first use; later calls, or calls after notifyTrans, return the
        // object already built.
        if (this.transResult.isNull("transState")) {
            parseResult();
        }
        return this.transResult;
    }

    public void parseResult() {
        // TranAmt in yuan becomes fen text stored in both transAmount and transCase; "12.34"
        // becomes "1234".
        String amount = BankUtils.toMoneyFen(getParam("TranAmt", "0")) + "";
        this.transResult.put("orderId", getParam("TermSsn", ""));
        this.transResult.put("orderState", "6");
        this.transResult.put("transId", getParam("AcqSsn", ""));
        this.transResult.put("transTime", getParam("SettDate", ""));
        this.transResult.put("transAmount", amount);
        this.transResult.put("transCase", amount);
        this.transResult.put("transCoupon", "0");
        this.transResult.put("transCurrency", "CNY");
        // Starts as unknown. Only a CompFlag of 00 sets success, and only 01 to 04 or 99 set
        // failure; any other flag, or none, keeps TRA_STATE_UNCHECK with the default message.
        this.transResult.put("transState", TRA_STATE_UNCHECK);
        this.transResult.put("transMsg", "未知信息");
        try {
            String compFlag = getParam("CompFlag", "");
            if (compFlag.equals("00")) {
                setTransState(TRA_STATE_SUCCESS, "支付成功");
            }
            if (compFlag.equals("01")) {
                setTransState(TRA_STATE_FAIL, "支付失败");
            }
            if (compFlag.equals("02")) {
                setTransState(TRA_STATE_FAIL, "支付失败");
            }
            if (compFlag.equals("03")) {
                setTransState(TRA_STATE_FAIL, "支付失败");
            }
            if (compFlag.equals("04")) {
                setTransState(TRA_STATE_FAIL, "支付失败");
            }
            if (compFlag.equals("99")) {
                setTransState(TRA_STATE_FAIL, "支付失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Records the exception's message inside the unknown-state text.
            setTransState(TRA_STATE_UNCHECK, "未知状态[" + e.getMessage() + "]");
        }
    }

    private void setTransState(String state, String msg) {
        this.transResult.put("transState", state);
        this.transResult.put("transMsg", msg);
    }

    /**
     * 订单查询操作行为 执行查询操作，结果写入查询结果参数
     */
    private void queryOrder() {
        try {
            String url = ORDERQUERY_URL();
            /* 待签名数据 */
            Map<String, String> signPlain = new TreeMap<String, String>();
            // With orderId 123 and a merchant code M1, TreeMap order gives the signed text
            // "MercCode=M1|OTranAbbr=WPER|TermSsn=123".
            signPlain.put("OTranAbbr", "WPER");
            signPlain.put("MercCode", MERCCODE());
            // An absent orderId sends an empty TermSsn rather than failing here.
            signPlain.put("TermSsn", getQueryValue("orderId", ""));

            StringBuilder signs = new StringBuilder();
            Iterator<String> it = signPlain.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                signs.append(key + "=" + signPlain.get(key) + "|");
            }
            String plain = signs.substring(0, signs.length() - 1);

            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version='1.0' encoding='UTF-8'?>");
            sb.append("<packet>");
            sb.append("<transName>IQSR</transName>");
            // Only the XML element text is escaped. The signature covers the unescaped plain text,
            // which the receiver's parser restores.
            sb.append("<Plain>" + escapeXml(plain) + "</Plain>");
            sb.append("<Signature>" + PSBCUtils.getSign(plain) + "</Signature>");
            sb.append("</packet>");

            Map<String, String> head = new TreeMap<String, String>();
            head.put("Content-Type", "text/xml");

            String requestText = sb.toString();
            // 发送请求，获取响应
            String respStr = HttpConnManager.sendPost(url, head, requestText, "utf-8");
            // A blank reply is treated as a communication error and ends with respCode "09".
            if (respStr.trim().equals("")) {
                throw new Exception("请求支付平台通讯错误,返回空值");
            }
            JSONObject respJson = PSBCUtils.xmlstringToJson(respStr);
            // 应答
            String errCode = respJson.getString("ErrorCode", "");
            // An empty or absent ErrorCode means a normal answer; only then is Plain's signature
            // checked and the text parsed.
            if (errCode != null && errCode.equals("")) {
                String respPlain = respJson.getString("Plain", "");
                if (!PSBCUtils.getVerify(respPlain, respJson.getString("Signature", ""))) {
                    throw new Exception("支付平台应答签名验证失败");
                }
                // Plain is split on "|" and then on "=". "CompFlag=00" stores 00 and "Remark1="
                // stores an empty string, while a pair holding more than one "=" is not stored.
                String[] plains = respPlain.split("\\|");
                for (String pl : plains) {
                    String[] ps = pl.split("=");
                    if (ps.length == 1) {
                        this.resultParams.put(ps[0], "");
                    }
                    if (ps.length == 2) {
                        this.resultParams.put(ps[0], ps[1]);
                    }
                }
                // Notification runs only after a verified reply, never after an error reply.
                if (this.queryType) {
                    notifyTrans();
                }
            } else {
                // Copies the platform's ErrorCode and ErrorMsg; no signature is checked in this
                // branch.
                this.resultParams.put("respCode", errCode);
                this.resultParams.put("respMsg", respJson.getString("ErrorMsg", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failed signature check, sets respCode "09" with the
            // exception's message.
            this.resultParams.put("respCode", "09");
            this.resultParams.put("respMsg", e.getMessage());
        }
    }

    // 报文文本转义，接收方解析后还原为原文
    private String escapeXml(String value) {
        // "&" is replaced first so the entities made by the later replacements stay intact.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * 发起交易通知
     */
    private void notifyTrans() {
        if (this.transResult.isNull("transState")) {
            parseResult();
        }
        // The notify object reads platform fields such as TermSsn and TranAmt directly from
        // resultParams, and receiveNotify catches its own errors.
        OrderPayNotify notify = new OrderPayNotify(this.resultParams);
        notify.receiveNotify();
        TransHandler handler = new TransHandler(this.transResult);
        // The transaction result is handed to BankTaskPool.pushTask instead of being handled
        // inline.
        BankTaskPool.pushTask(handler);
    }
}
