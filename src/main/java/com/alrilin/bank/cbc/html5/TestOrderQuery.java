/*
 * Builds a signed order-query request, posts it as a form body over HTTPS and prints the request
 * headers and the response. A LinkedHashMap holds the query fields in a fixed order. They are
 * joined as key=value& pairs, the MD5 hex of the merchant key is appended, and the MD5 hex of that
 * whole string is added as the sign field. The same map, now including sign, is then joined with &
 * to form the request body, so the signing order and the body order are the same. GetMessageDigest
 * and bytes2Hex produce lowercase hex digests, and orderTime stamps the request in GMT+8.
 */
package com.alrilin.bank.cbc.html5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 交易查询 
 * 
 *
 */
public class TestOrderQuery {
	public static void main(String[] args) {
		queryOrder();
	}
	

	/**
	 * 订单查询
	 */
	private static void queryOrder() {
		// params 设置 
		String orderNumber="2018051900023022";// 商户订单号 
		String merId="YOUR_MERCHANT_ID"; // 商户号
		// A 14-digit timestamp from orderTime(), e.g. yyyyMMddHHmmss, always taken in GMT+8
		// whatever the JVM zone is.
		String orderTime= orderTime();
		String merKey = "YOUR_MERCHANT_KEY";
		
		String url = "https://www.ezf123.com/jspt_query/payment/order-query.action";

		//参加签名字段集合  signString  
		Map<String,String> signParams = new LinkedHashMap<String,String>();
		signParams.put("version", "2.0");
		signParams.put("charset", "UTF-8");
		signParams.put("signMethod", "MD5");
		// Empty values still take part in the signature, contributing text such as "payType=&".
		signParams.put("payType", "");
		signParams.put("transType", "01");
		signParams.put("merId", merId);
		signParams.put("orderNumber",orderNumber);
		signParams.put("orderTime", orderTime); 
		signParams.put("qid", ""); 

		// After the loop signSource reads "version=2.0&charset=UTF-8&...&qid=&". The 32-character
		// hex key digest is then appended directly after the trailing &.
		String signSource = "";
		Set<String> paramKeys = signParams.keySet();
		for(String key : paramKeys){
			signSource += key + "=" + signParams.get(key) + "&" ;
		}
		signSource += GetMessageDigest(merKey);//添加商户密钥拼接 
		String sign = GetMessageDigest(signSource);//进行md5签名
		// keySet() is a live view of the map, so the second loop below also visits sign, as the
		// last field.
		signParams.put("sign", sign);//把签名最终添加


		String paramString = "";
		for(String key : paramKeys){
			paramString += "&" + key + "=" + signParams.get(key) ;
		}
		// Drops the leading & added before the first pair.
		String param = paramString.substring(1);

	 CloseableHttpClient httpclient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
        
        
            RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(15000).setConnectTimeout(15000).setConnectionRequestTimeout(15000)
                .build();
            HttpPost httpPost = new HttpPost(url);
            
            httpPost.setConfig(requestConfig);
             
            
            httpPost.setHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; zh-CN; rv:1.9.1.2) Gecko/20090803 Fedora/3.5.2-2.fc11 Firefox/3.5.2");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            // The joined string is sent as is, encoded as UTF-8; the Content-Type header set above
            // declares it form-encoded.
            StringEntity entity = new StringEntity(param , "UTF-8");
             
            httpPost.setEntity(entity);
      
          
            // Prints only the headers set explicitly on the request, before it is sent.
            Header[] head =  httpPost.getAllHeaders();
            for(Header hh:  head) 
            	print(hh.getName() +"=" +hh.getValue());
          response = httpclient.execute(httpPost);
          // Reads the whole response body as UTF-8 text before the response is closed.
          String res =  EntityUtils.toString(response.getEntity(), "UTF-8");
            response.close();
        
        print("返回结果：\n" + res);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                if (httpclient != null) {
                    httpclient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    
	}
	
	 /**
	  * Returns the 32-character lowercase hex MD5 of the message's UTF-8 bytes. If MD5 or UTF-8 is
	  * unavailable it prints the error and returns null.
	  */
	 public static String GetMessageDigest(String message){
			String code = "UTF-8";
			MessageDigest md = null;
			String md5Code=null;
			try {
				md = MessageDigest.getInstance("MD5");
				md.update(message.getBytes(code));
				byte[] array = md.digest();
				md5Code = bytes2Hex(array);
			} catch (NoSuchAlgorithmException e) {
				print("不支持的摘要算法:"+e.getMessage());
			} catch (UnsupportedEncodingException e) {
				print("字符集错误:"+e.getMessage());
			}
			return md5Code;
		}
		
		/**
		 * Each byte is masked with 0xFF to 0..255 and padded to two hex digits. For example, byte
		 * -1 gives "ff" and byte 10 gives "a", then "0a". The output is twice the input length,
		 * and an empty array gives "".
		 */
		public static String bytes2Hex(byte[] bts) {
			String des = "";
			String tmp = null;
			for (int i = 0; i < bts.length; i++) {
				tmp = (Integer.toHexString(bts[i] & 0xFF));
				if (tmp.length() == 1) {
					des += "0";
				}
				des += tmp;
			}
			return des;
		}
	
	private static String orderTime() {
		return dateFormat("yyyyMMddHHmmss").format(new Date());
	}
	/**
	 * A new formatter is built on each call, with its zone fixed to GMT+8.
	 */
	private static SimpleDateFormat dateFormat(String pattern) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return dateFormat;
	}
	private static void print(Object message) {
		System.out.println(message);
	}
}
