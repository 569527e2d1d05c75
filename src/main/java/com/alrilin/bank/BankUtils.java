/*
 * Static helpers for the bank code: configuration through ConfigHelper, time stamps and order ids,
 * a reversible text encoding built on Base64, request and query-string parsing, JDBC results
 * converted to JSON, masking, log appends and yuan/fen conversion. The query helpers take
 * connections from BankConn and release them in finally blocks; single-row results use lowercase
 * keys, array results uppercase ones.
 */
package com.alrilin.bank;

import com.alrilin.ConfigHelper;
import com.alrilin.json.JSONArray;
import com.alrilin.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 银行帮助类
 */
public class BankUtils extends ConfigHelper{
	
	static{			
		// Loads bank.properties once, when this class is initialized.
		initConfig("bank.properties");
	}
	
	/**
	 * 获取属性值	 
	 * @param key 属性Key
	 * @param def 默认值
	 * @return String
	 */
	public static String getValue(String key, String def){
		return getString(key, def);
	}
	
	/**
	 * 设置
	 * @param key 属性key
	 * @param value 属性值
	 */
	public synchronized static void setValue(String key,Object value){
		setProperty(key, value);
	}		
	
	public static String currentTime(){
		SimpleDateFormat format=Logs.getFormat("yyyyMMddHHmmss");
		return format.format(new Date());
	}
	
	public static String currentDay(){
		SimpleDateFormat format=Logs.getFormat("yyyyMMdd");
		return format.format(new Date());
	}
	
	
	public static int getRandom(int vel){
		// Truncates toward zero, giving 0 to vel-1 for positive vel; for vel 100 the range is 0 to
		// 99.
		int val = (int) (Math.random() * vel);
		return val;
	}
		
	public static String getOrderId(){
		SimpleDateFormat format=Logs.getFormat("yyyyMMddHHmmssSSS");
		// Appends 0 to 99 without padding, so ids are 18 or 19 characters: 17 timestamp digits
		// plus one or two random digits.
		return format.format(new Date()) + getRandom(100);
	}
		
	public static String encode(String text){
		String base64Text=null;		
		try {
			// Null yields an empty string; if encoding throws, the input is returned unchanged.
			if(text==null){
				base64Text="";
			}
			else{
				base64Text=reverseBase64Encode(text);
			}
		}
		catch (Exception e) {			
			base64Text=text;
		}
		return base64Text;
	}
		
	public static String decode(String text) throws Exception{
		String base64Text=null;		
		if(text==null){
			base64Text="";
		}
		else{
			base64Text=reverseBase64Decode(text);
		}
		return base64Text;
	}

	
	private static String reverseBase64Decode(String text) throws Exception{
		// Undoes reverseBase64Encode: restores '=' and '+' from '$' and '~', then reverses the
		// string before Base64 decoding.
		String newText=text.replace("$", "=").replace("~", "+");
		String result = null;
		StringBuffer temp = new StringBuffer();
		for (int i = 0, len = newText.length(); i < len; i++) {
			// Inserting each character at the front builds the reversed string; for "cba" the
			// buffer ends as "abc".
			temp.insert(0, newText.charAt(i));
		}
		byte[] b = Base64.decodeBase64(temp.toString().getBytes("UTF-8"));
		result = new String(b, "UTF-8");
		return result;
	}
	
	
	private static String reverseBase64Encode(String text) throws Exception{
		byte[] b = Base64.encodeBase64(text.getBytes("UTF-8"));
		String s = new String(b, "UTF-8");
		StringBuffer result = new StringBuffer();
		// Swaps '=' and '+' for '$' and '~' and reverses the characters, so "YQ==" becomes "$$QY".
		s=s.replace("=", "$").replace("+", "~");
		for (int i = s.length() - 1; i >= 0; i--) {
			result.append(s.charAt(i));
		}
		return result.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, String> requestToMap(HttpServletRequest request){
		Enumeration<String> enums=request.getParameterNames();
		Map<String,String> params=new HashMap<String, String>();		
		while(enums!=null&&enums.hasMoreElements()){
			String name=enums.nextElement();			
			// Each value is trimmed; for a repeated name only the first value is kept, as
			// getParameter returns.
			params.put(name, request.getParameter(name).trim());			
		}
		return params;
	}
	/**
	 * String参数转化为Map
	 * @param params
	 * @return
	 */
	public static Map<String, String> stringToMap(String params) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// StringUtils.split skips empty tokens, so "a=1&&b" gives {a=1, b=}; a pair with more than
		// one '=' such as "a=1=2" also maps to an empty value.
		String[] paramsArr = StringUtils.split(params, "&");
		String[] temp;
		for (String param : paramsArr) {
			temp = StringUtils.split(param, "=");
			if (temp.length == 2) {
				paramsMap.put(temp[0],temp[1]);
			} else {
				paramsMap.put(temp[0], "");
			}
		}
		return paramsMap;

	}
	public static JSONObject getJsonBySql(String sql) throws Exception{                
       JSONObject rtnjson=null;
       Connection dbconn=null;
       try{
           // Opens a connection and releases it in finally, rethrowing any failure after printing
           // it.
           dbconn=BankConn.getConnection();
           rtnjson=getJsonBySql(dbconn, sql);  
       }
       catch(Exception e){
           e.printStackTrace();
           throw e;
       }
       finally{
           BankConn.release(dbconn);
       }                       
       return rtnjson;
	}
	
	public static JSONObject getJsonBySql(Connection dbconn,String sql) throws Exception{
       JSONObject rtnjson=null;    	
       PreparedStatement ps=dbconn.prepareStatement(sql);
       try {    	   
    	   ResultSet rs=ps.executeQuery();
           rtnjson = getJsonByResultSet(rs);
     	   rs.close();
           rs=null;      
       }
       finally {
     	   ps.close();
     	   ps=null;
       }
       return rtnjson;
	}
			            
	public static JSONObject getJsonByResultSet(java.sql.ResultSet rs) throws Exception{            
       try{    	   
           JSONObject rtnjson=null;
           // Only the first row is used; with no row or a null set the result is null.
           if(rs!=null&&rs.next()){
               ResultSetMetaData md = rs.getMetaData();                
               int columnCount = md.getColumnCount(); 
               rtnjson=new JSONObject(); 
               for (int i = 1; i <= columnCount; i++) {              		            		  
            	    // Keys are lowercased column names, and each column is read again by that
            	    // name; Integer values stay numeric, others become strings with null turned
            	    // into an empty string.
            	    String name=md.getColumnName(i).toLowerCase();            	    
                    if(rs.getObject(name) instanceof Integer){
                         rtnjson.put(name, rs.getInt(name));
                    }
                    else{
                         rtnjson.put(name, BankUtils.isNull(rs.getString(name), ""));                    	
                    }                       
               }       
           }                      
           rs.close();
           rs=null;
     	   return rtnjson;       
       }
       catch(Exception e){
    	   e.printStackTrace();
    	   throw e;    	    
       }                               
	}
			
	/**
	 * Runs sql on a fresh connection and returns at most maxRecord rows as an array; the
	 * connection is released and the statement closed even on failure.
	 */
	public static JSONArray getJsonByResultSet(String sql,int maxRecord) throws Exception{
		Statement stmt=null;
		java.sql.ResultSet rs=null;
		JSONArray arr=null;
        Connection dbconn=BankConn.getConnection();
        try {        	
            stmt=dbconn.createStatement();
            rs=stmt.executeQuery(sql);
            arr=getJSONArray(rs, maxRecord);
            stmt.close();
     	    stmt=null;
            rs=null;      
        }
        catch (Exception e) {
        	e.printStackTrace();
        	throw e;
        }    
        finally{
        	if(stmt!=null){
        		stmt.close();
        	}
        	BankConn.release(dbconn);
        }
        return arr;
	}
	
	public static JSONArray getJSONArray(ResultSet rs,int maxRecord) throws Exception{
		JSONArray arr=null;
		if(rs!=null){
			try{
			    arr=new JSONArray();                
			    java.sql.ResultSetMetaData md = rs.getMetaData();
			    int columnCount = md.getColumnCount(); 
			    JSONObject map = null; 
			    String key="";
			    int record=0;
				InputStream in=null;
				Object value=null;
				Blob blob=null;
				 while(rs.next()){
					 // record is counted before the check, so maxRecord 2 keeps rows 1 and 2 and
					 // stops on the third; zero or negative gives an empty array.
					 if((++record)>maxRecord){
						 break;
					 }
                     map=new JSONObject();
                     for(int i=1; i<=columnCount; i++){              		            		  
            	         // Keys are uppercased column names here, unlike the lowercase keys of the
            	         // single-row form.
            	         key=md.getColumnName(i).toUpperCase();
            	         value=rs.getObject(key);
            	         if(value instanceof Blob){
							try {
								ByteArrayOutputStream out=new ByteArrayOutputStream();
								 blob=(Blob)value;
								 in=blob.getBinaryStream();    
								 int data;
								 // Blob contents are copied byte by byte and turned into a string
								 // with the platform default charset; a read failure stores an
								 // empty string for that column.
								 while((data=in.read())!=-1){
									 out.write(data);
								 }
								 out.flush();
								 map.put(key, out.toString());
								 out.close();
								 in.close();								 
								 blob=null;
							} catch (Exception e) {
								e.printStackTrace();
								map.put(key,"");
							}							
					     }
            	         else if (value  instanceof Integer){
                              map.put(key, rs.getInt(key));
                         }
                         else{
                             map.put(key, BankUtils.isNull(rs.getString(key), ""));                    	
                         }                       
                     }
                     arr.put(map);    	
                     map=null;
                     value=null;
                 }
		         rs.close();
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			} 
		}
		return arr;
	}
	
	public static String isNull(Object pv,String dv)
	{
       if(pv==null)
        return dv;
       else
        return pv.toString();
	}
	
	/**
	 * 获取唯一ID
	 * @return UUID
	 */
	public static String getUniqueId(){
		UUID uuid = UUID.randomUUID(); // 利用java.util.UUID类快速生成一个独一无二的标识符。
		String id = uuid.toString().replaceAll("-", "");
		return id;
	}
	
	public static String getSimpleFormat(String phone,int length){
		int len=phone.length();
		if(len<=1)return phone;
		// When longer than length, keeps the first length-2 characters, a '*', and the last
		// character; "abcdefghij" with length 6 becomes "abcd*j".
		if(len>length){
			return phone.subSequence(0, length-2)+"*"+phone.subSequence(len-1,len);
		}
		return phone;
	}
		
	public synchronized static void appendToFile(String fileName,String text){
		try {
			// The path is resolved from the classpath root, two directories up, into a logs folder
			// with one .log file per name; each call appends a newline and then the text, and
			// failures are only printed.
			URL url=BankUtils.class.getClassLoader().getResource("/");
			String path=url.getPath()+"../../logs/"+fileName+".log";
			File file=new File(path);
			FileUtils.writeStringToFile(file, "\n"+text, "UTF-8", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int toMoneyFen(String money){
		// Multiplying by 100 and rounding absorbs double error: "0.29" gives 28.999... which
		// rounds to 29.
		Double fen=Double.parseDouble(money)*100;
		int rmb=(int)Math.round(fen);
		return rmb;
	}
			
	public static String toMoneyYuan(String money) throws Exception{
		// Accepts only an optional minus and digits, so "1050" becomes "10.50" and "-5" becomes
		// "-0.05".
		if(!money.matches("\\-?[0-9]+")){
			throw new Exception("金额格式有误");
		}
		Double fen=Double.parseDouble(money)/100;
		DecimalFormat df=new DecimalFormat("0.00");
		return df.format(fen);
	}
	
}
