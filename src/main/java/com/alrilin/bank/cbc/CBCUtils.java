package com.alrilin.bank.cbc;

import com.alrilin.bank.Logs;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;
import com.alrilin.json.XML;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * 建行银行签名验签基类
 *
 */
public class CBCUtils {


    /**
     * 验证重定向消息摘要 SIGN1.0 <br />
     * 签名不一致时返回false
     *
     * @param hmap      报文参数
     * @param MERPriKey 签名序列号
     * @return true - 签名验证成功
     */
    public static boolean validate(Map<String, String> hmap, String MERPriKey) {

        String charset = hmap.get("charset");
        String MER_HASHTYPE = hmap.get("signMethod");
        String MAC = hmap.get("sign");

        String reMAC = MessageDigest(MERPriKey, MER_HASHTYPE, charset);

        Map<String, String> map = new TreeMap<String, String>();//如果需要排序...
        map.putAll(hmap);
        Set<String> set = map.keySet();
        StringBuilder sb = new StringBuilder();
        for (String key : set) {
            if (key.equals("sign")) {

            } else {
                sb.append(key).append("=").append(map.get(key)).append("&");
            }
        }
        Logs.i("接收内容：" + sb.toString());
        sb.append(reMAC);
        if (MessageDigest(sb.toString(), MER_HASHTYPE, charset).equalsIgnoreCase(MAC)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取Sign的值..
     *
     * @param aParmHm     Map<String, String> 待签名的所有数据
     * @param merVerifyId String 验签名证书号
     * @return 摘要信息
     */
    public static String getDigest(Map<String, String> aParmHm, String merVerifyId, String hashType, String charset) {

        String content = "";              //待签名的数据

        //将HaseMap中的所有数据组成一个字符串
        //&实现添加分割符
        TreeMap<String, String> map = new TreeMap<String, String>();//通过TreeMap 做一个排序
        map.putAll(aParmHm);
        Set<String> temp_set = map.keySet();

        for (String temp_key : temp_set) {
            String temp_value = map.get(temp_key);
            if (temp_value == null || temp_value.equals("") || temp_key.equals("sign")) {

            } else {
                content += temp_key + "=" + map.get(temp_key) + "&";
            }
        }
        content += MessageDigest(merVerifyId, hashType, charset);        // 拼组规则 key=value&...&摘要(merVerifyId)

        Logs.i("请求报文 ：" + content);
        return MessageDigest(content, hashType, charset);
    }

    /**
     * 获取Sign的值..  新接口,按传入顺序拼组报文..
     *
     * @param aParmHm     Map<String, String> 待签名的所有数据
     * @param merVerifyId String 验签名证书号
     * @return 摘要信息
     */
    public static String getDigestNew(LinkedHashMap<String, String> aParmHm, String merVerifyId, String hashType, String charset) {

		/*
         * 拼组结构：
		 * key1=value1&key2=value2&...&摘要(merVerifyId)
		 */
        StringBuffer sbRep = new StringBuffer("");
        Iterator<String> itKey = aParmHm.keySet().iterator();
        while (itKey.hasNext()) {
            String key = itKey.next();
            if (key.equals("sign")) {

            } else {
                sbRep.append(key + "=" + aParmHm.get(key) + "&");
            }
        }
        sbRep.append(MessageDigest(merVerifyId, hashType, charset));

        Logs.i("请求报文{2.0}: " + sbRep.toString());

        return MessageDigest(sbRep.toString(), hashType, charset);
    }

    /**
     * 获取摘要信息.
     *
     * @param aValue    报数据
     * @param aHashType 签名规则(MD5/SHA-1)
     * @param charset   字符集(GBK,UTF-8)
     * @return 摘要信息
     */
    public static String MessageDigest(String aValue, String aHashType, String charset) {
        MessageDigest MD = null;
        String ret_desc = null;
        try {

            MD = MessageDigest.getInstance(aHashType);
            MD.update(aValue.getBytes(charset));
            ret_desc = bytes2Hex(MD.digest());

        } catch (NoSuchAlgorithmException e) {
            System.out.println("不支持的摘要算法:" + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            System.out.println("字符集错误:" + e.getMessage());
        }
        return ret_desc;
    }

    public static String bytes2Hex(byte[] aDigest) {
        String ret_desc = "";
        String tempStr = null;
        for (int i = 0; i < aDigest.length; i++) {
            tempStr = Integer.toHexString(aDigest[i] & 0xff);

            if (tempStr.length() == 1) {
                ret_desc = ret_desc + "0";
            }
            ret_desc = ret_desc + tempStr;
        }
        return ret_desc;
    }

    /**
     * 将xml格式数据转换成map集合,全部都是String类型
     *
     * @param xml       指定xml报文
     * @param keepEmpty 如果tag对应的值为空,是否也记录<br />
     *                  true - 必须记录<br />
     *                  false - 不记录
     * @return 转化Map集合
     */
    public static Map<String, String> xmlToMap(String xml, boolean keepEmpty) {
        Map<String, String> ret = new HashMap<String, String>();
        JSONObject json = XML.toJSONObject(xml);
        if (!json.isNull("document"))
            json = json.getJSONObject("document");

        Iterator<String> i = json.keys();
        String key = "";
        String value = "";
        while (i.hasNext()) {
            key = i.next();
            value = json.getString(key, "");
            value = value.trim();
            if (value.equals("")) {
                if (keepEmpty) {
                    ret.put(key, value);
                }
            } else {
                ret.put(key, value);
            }
        }
        return ret;
    }

    /**
     * 将xml格式数据转换成json对象
     *
     * @param xml 指定xml报文
     * @return 返回JsonObjects
     */
    public static JSONObject xmlToJson(String xml) {
        return XML.toJSONObject(xml);
    }

    /**
     * 重定向形势返回的参数(因编码规则不一致,需要单独处理,得到正常的String格式的xml)
     *
     * @param MB_CBCURL       请求地址
     * @param KEY             摘要密钥
     * @param SIGNTYPE        摘要算法
     * @param reqParam        请求参数
     * @param reqParamCharset 字符集
     * @return 成功..返回xml字符串
     */
    public static String readStringXml(String MB_CBCURL, String KEY, String SIGNTYPE, Map<String, String> reqParam, String reqParamCharset)
    {

        Map<String, String> reqHeadParam = new HashMap<String, String>();
        reqHeadParam.put("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; zh-CN; rv:1.9.1.2) Gecko/20090803 Fedora/3.5.2-2.fc11 Firefox/3.5.2");

        String response = HttpConnManager.sendPost(MB_CBCURL, reqHeadParam, reqParam, reqParamCharset);

        String[] ResqArray = StringUtils.split(response, "&");
        if (ResqArray.length == 2) {

            try {
                byte[] bb = Base64.decodeBase64(ResqArray[0].split("=")[1].getBytes(reqParamCharset));
                response = new String(bb, reqParamCharset);

                String MAC = ResqArray[1].split("=")[1];

                String content = response + "&" + MessageDigest(KEY, SIGNTYPE, reqParamCharset);

                String reMAC = MessageDigest(content, SIGNTYPE, reqParamCharset);

                if (MAC.equalsIgnoreCase(reMAC)) {
                    return response;
                }
            } catch (Exception eee) {
                return errorXml("92", "处理异常[" + eee.getMessage() + "]");
            }
        } else {
            return errorXml("90", "未接收到内容");
        }

        return errorXml("91", "签名验证失败");
    }

    /**
     * 发送请求并返回响应内容,未收到响应时返回错误信息的XML
     */
    public static String readStringXml20(String MB_CBCURL, String KEY, String SIGNTYPE, Map<String, String> reqParam, String reqParamCharset)
    {

        Map<String, String> reqHeadParam = new HashMap<String, String>();
        reqHeadParam.put("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; zh-CN; rv:1.9.1.2) Gecko/20090803 Fedora/3.5.2-2.fc11 Firefox/3.5.2");

        String response = HttpConnManager.sendPost(MB_CBCURL, reqHeadParam, reqParam, reqParamCharset);
        if (response.equals("")) {
            response = errorXml("90", "查单失败,未接收到响应结果");
        }
        return response;
    }

    /**
     * 错误信息的XML
     *
     * @param code 响应码
     * @param msg 响应信息
     * @return XML字符串
     */
    private static String errorXml(String code, Object msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<document>\n");
        sb.append("<respCode>" + code + "</respCode>\n");
        sb.append("<respMsg>" + msg.toString() + "</respMsg>\n");
        sb.append("</document>");
        return sb.toString();
    }


}
