/*
 * Holds one process-wide pooled Apache HttpClient in static fields and sends POST requests through
 * it. httpClient lazily builds the pool, the client with its keep-alive strategy and timeouts, and
 * a one-thread cleanup scheduler on first use. close tears all three down and clears the fields,
 * so the next httpClient call rebuilds them. Every sendPost overload ends in the five-argument
 * form, which attaches headers and a form or string body, executes the request, and returns the
 * body only for status 200 or 201, otherwise an empty string.
 */
package com.alrilin.httpclient.v45;

import com.alrilin.bank.Logs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

//httpclient v4.5版本
public class HttpConnManager {
	
	/**
	 * Shared by the client and the scheduler's cleanup task.
	 */
	private static PoolingHttpClientConnectionManager pool;
	private static CloseableHttpClient client = null;
	
	/**
	 * Runs only the periodic expired-connection sweep.
	 */
	private static ScheduledExecutorService scheduler = null; 
	
	/**
	 * Any exception is printed and swallowed; if it occurs before the client is built, client
	 * stays null and httpClient returns null.
	 */
	private static void init(){
		try{
			SSLContext sslContext = SSLContexts.createSystemDefault();
			
			RegistryBuilder<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create();
			
			ConnectionSocketFactory dsc = PlainConnectionSocketFactory.INSTANCE;
			reg.register("http", dsc);
			
			ConnectionSocketFactory dsc2 = new SSLConnectionSocketFactory(sslContext);
			reg.register("https", dsc2);
			
			Registry<ConnectionSocketFactory> sfr = reg.build();
	        //设置连接数池大小
			pool = new PoolingHttpClientConnectionManager(sfr);
			// A single host can hold at most 50 of the 200 pooled connections.
			pool.setMaxTotal(200);
			pool.setDefaultMaxPerRoute(50);

			pool.closeIdleConnections(1000*120, TimeUnit.MILLISECONDS);
			
			//请求超时
			int _connectionRequestTimeout = 5000;
			//连接超时
			int _connectTimeout = 5000;
			//读取超时
			int _socketTimeout = 15000;
			
			RequestConfig.Builder requestBuilder = RequestConfig.custom();
			//设置连接超时
			requestBuilder.setConnectionRequestTimeout(_connectionRequestTimeout);

			requestBuilder.setConnectTimeout(_connectTimeout);
			//设置读取超时
			requestBuilder.setSocketTimeout(_socketTimeout);
			requestBuilder.setRedirectsEnabled(true);
			
			RequestConfig config = requestBuilder.build();

			// A Keep-Alive header value timeout=N is read as seconds and returned in milliseconds,
			// e.g. timeout=5 gives 5000; an unparsable value is skipped and the host-based
			// fallback applies.
			ConnectionKeepAliveStrategy keepAi = new ConnectionKeepAliveStrategy(){
					@Override
		            public long getKeepAliveDuration(
		                    HttpResponse response, HttpContext context) {
		                // Honor 'keep-alive' header
		                HeaderElementIterator it = new BasicHeaderElementIterator(
		                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));
		                while (it.hasNext()) {
		                    HeaderElement he = it.nextElement();
		                    String param = he.getName();
		                    String value = he.getValue();
		                    if (value != null && param.equalsIgnoreCase("timeout")) {
		                        try {
		                            return Long.parseLong(value) * 1000;
		                        } catch(NumberFormatException ignore) {
		                        }
		                    }
		                }
		                HttpHost target = (HttpHost) context.getAttribute(
		                        HttpClientContext.HTTP_TARGET_HOST);
		                if ("www.naughty-server.com".equalsIgnoreCase(target.getHostName())) {
		                    // Keep alive for 3 seconds only
		                    return 3 * 1000;
		                } else {
		                    // otherwise keep alive for 60 seconds
		                    return 60 * 1000;
		                }
		            }
				};

			HttpClientBuilder clientBuilder = HttpClients.custom();
			//设置连接池管理
			clientBuilder.setConnectionManager(pool); 
			//设置连接保持策略
			clientBuilder.setKeepAliveStrategy(keepAi);
			//设置默认请求配置
			clientBuilder.setDefaultRequestConfig(config);
	        
			client = clientBuilder.build();
			
			// Stops an earlier scheduler so a rebuild after close or a failed init does not leave
			// a second sweep thread running.
			if(scheduler!=null){
				scheduler.shutdownNow();
			}
			
			// 定时关闭过期连接
			scheduler = Executors.newScheduledThreadPool(1);
			// The first sweep runs after 15 seconds and then every 15 seconds, dropping
			// connections whose keep-alive duration has passed.
			scheduler.scheduleAtFixedRate(new Runnable(){

				@Override
				public void run() {
					pool.closeExpiredConnections();
				}
				
			}, 15, 15, TimeUnit.SECONDS);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * sendPost takes its client from here, so only one first call builds a client.
	 */
	public static synchronized CloseableHttpClient httpClient(){

		if(client==null){
			init();
		}
		return client;
	}
	
	/**
	 * Synchronized with httpClient so a teardown and a rebuild cannot interleave; fields are
	 * nulled even when closing the client throws.
	 */
	public static synchronized void close(){

		try {
			if(client!=null){
				client.close();
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(pool!=null){
			pool.close();
		}
		if(scheduler!=null){
			scheduler.shutdownNow();
		}
		client = null;
		pool = null;
		scheduler = null;
	}

	/**
	 * Sends no headers and no body, decoding the reply as UTF-8.
	 */
	public static String sendPost(String url){
		return sendPost(url, null, null, "UTF-8");
	}
	
	public static String sendPost(String url, Object entity){
		return sendPost(url, null, entity, "UTF-8");
	}	
	
	public static String sendPost(String url, Object entity, String charset){
		return sendPost(url, null, entity, charset);
	}	

	/**
	 * headers may be null; entity follows the rules of the five-argument form.
	 */
	public static String sendPost(String url, Map<String, String> headers, Object entity, String charset){
		
		RequestConfig.Builder builder = RequestConfig.custom();
		// This per-request config overrides the client default, so it sets the same connection
		// request timeout of 5000 ms.
		builder.setSocketTimeout(15000).setConnectTimeout(5000).setConnectionRequestTimeout(5000);
		
		return sendPost(url, builder.build(), headers, entity, charset);
	}	
	
	public static String sendPost(String url, RequestConfig requestConfig, Map<String, String> headers, 
			Object entity, String charset){
		
		// Stays empty unless a 200 or 201 reply is read, which is what callers test for.
		String responseBody = "";
		CloseableHttpResponse resp = null;
		HttpPost httpPost = new HttpPost(url);
		
		try {

			if(headers != null){
				for(String key : headers.keySet()){
					httpPost.setHeader(key, headers.get(key));
				}
			}
			if(entity != null) {
				// A Map becomes a URL-encoded form and a String a raw body in the given charset;
				// any other non-null type is sent with no body.
				if(entity instanceof Map){ 
					Map<String, String> form = (Map<String, String>) entity; 
					List<NameValuePair> formparams = new ArrayList<NameValuePair>();
					for(String key : form.keySet()){
						formparams.add(new BasicNameValuePair(key, form.get(key)));
					}
					HttpEntity httpEntity = new UrlEncodedFormEntity(formparams, charset);
					
					httpPost.setEntity(httpEntity);
				} 
				if(entity instanceof String) {
					String xml = entity.toString();
					
					HttpEntity httpEntity = new StringEntity(xml, charset);
					httpPost.setEntity(httpEntity);					
				}				
			}			

			// A null config, possible only when calling this form directly, leaves the client's
			// default settings in force.
			httpPost.setConfig(requestConfig);
			// 创建连接
			resp = httpClient().execute(httpPost);
			//获取请求结果实体
			HttpEntity respEntity = resp.getEntity();
			int respCode = resp.getStatusLine().getStatusCode();
			
			// Other status codes are logged with their body, and the method returns an empty
			// string.
			if(respCode==HttpStatus.SC_OK ||
			   respCode==HttpStatus.SC_CREATED){	//请求成功				
				responseBody = EntityUtils.toString(respEntity, charset);
			}else{
				Logs.d("通讯异常："+resp.getStatusLine());
				Logs.i(EntityUtils.toString(respEntity));
			}
			
			// Reading the entity fully lets the pooled connection be reused.
			EntityUtils.consume(respEntity);
		} catch (Exception e) {
			e.printStackTrace();
            // On any exception the response, if one was received, is closed and an empty string is
            // returned.
            try {
				if (resp != null) {
					resp.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return responseBody;
	}
	   
}
