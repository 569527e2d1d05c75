/*
 * Settles a paid order with a remote service, using SPGUtil.sendPost for every call. delivery
 * first reports the payment to an order-update endpoint. Only when that replies with code "1" does
 * it call WriteOff. WriteOff chooses a posting path from the jflx value in the order's ordparam
 * JSON. Each reply must be a JSON object with code "1"; otherwise the reply's message is thrown,
 * printed and rethrown, so callers see failure only as an exception.
 */
package com.galsabex;

import com.alrilin.bank.Logs;
import com.alrilin.bank.impl.DeliveryImpl;
import com.alrilin.json.JSONArray;
import com.alrilin.json.JSONObject;
import com.alrilin.json.JSONTokener;

public class SPGWriteOff implements DeliveryImpl{
	@Override
	public String delivery(JSONObject data) throws Exception{
		try{
			JSONObject jparams=new JSONObject();
			jparams.put("jgbm", data.getString("orgId", ""));
			jparams.put("yhbh", data.getString("userid", ""));
			jparams.put("ddbh", data.getString("orderId", ""));
			jparams.put("zssdf", data.getString("transCase", ""));
			
			jparams.put("transId", data.getString("transId", ""));
			jparams.put("transTime", data.getString("transTime", ""));
			
			
			//发送更新支付状态信息到管理后台
			String ddbh=data.getString("orderId","");
			String yhjylsh=data.getString("transId","");
			String yhjysj=data.getString("transTime","");
			String yhjyrq="0";
			String yhjyzt="0";
			// A 14-character transTime is split 8/6: "12345678901234" gives yhjyrq "12345678" and
			// yhjysj "901234". Any other length puts the whole value in yhjyrq and sets yhjysj to
			// "0".
			if(yhjysj.length()==14){
				yhjyrq=yhjysj.substring(0,8);
				yhjysj=yhjysj.substring(8,yhjysj.length());
			}else{
				yhjyrq=yhjysj;
				yhjysj="0";
			}
			
			// zfbz is fixed at "1"; xzzt takes yhjyzt, which is always "0" here.
			JSONObject xgdd=new JSONObject();
			xgdd.put("url","/AppOrder/xgdd.html");
			xgdd.put("ddbh",ddbh);
			xgdd.put("zfbz","1");
			xgdd.put("yhjylsh",yhjylsh);
			xgdd.put("yhjyrq",yhjyrq);
			xgdd.put("yhjysj",yhjysj);
			xgdd.put("xzzt",yhjyzt);
			
			String strxgdd=SPGUtil.sendPost(xgdd);
			// The shape is checked before parsing so a non-object reply gets a clear message. A
			// code other than "1" throws the reply's message, or an empty string if it has none.
			if(!isJson(strxgdd)) throw new Exception("更新支付状态服务返回非JSONObject格式");
			JSONObject jxgdd=new JSONObject(strxgdd);
			if(!jxgdd.getString("code").equals("1")) throw new Exception(jxgdd.getString("message",""));
			
			return WriteOff(data);
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Requires ordparam as a JSON string. With jflx absent it succeeds without any remote call.
	 * "1" forwards ordparam unchanged, its own url included. "2" looks up a price first, and "3"
	 * posts with chzhfs "1" and empty price fields. Any other jflx keeps retcode "-1" and throws
	 * with an empty message, since the locally built jparams has no "message" key.
	 */
	public String WriteOff(JSONObject data) throws Exception{
		try{
			JSONObject jparams=new JSONObject();
			jparams.put("jgbm", data.getString("orgId", ""));
			jparams.put("yhbh", data.getString("userid", ""));
			jparams.put("ddbh", data.getString("orderId", ""));
			jparams.put("zssdf", data.getString("transCase", ""));
			
			jparams.put("transId", data.getString("transId", ""));
			jparams.put("transTime", data.getString("transTime", ""));
			
			//获取订单信息
			String strordparam=data.getString("ordparam", "");
			Logs.d("开始销账:"+data.getString("ordparam", ""));
			if(strordparam.equals("")) throw new Exception("缺少销账参数[ordParam]");
			
			JSONObject ordparam=new JSONObject(strordparam);
			String retcode="-1";
			if(ordparam.isNull("jflx")){
				retcode="1";
			}else if(ordparam.getString("jflx").equals("1")){
				String strresult=SPGUtil.sendPost(ordparam);
				if(!isJson(strresult)) throw new Exception("销账服务返回非JSONObject格式");
				jparams=new JSONObject(strresult);
				retcode=jparams.getString("code");
			}else if(ordparam.getString("jflx").equals("2")){
				//获取电价信息
				String qryrsult=queryElcPrice(ordparam);
				if(!isJson(qryrsult)) throw new Exception("获取电价服务返回非JSONObject格式");
				JSONObject jqryrsult=new JSONObject(qryrsult);
				
				if(!jqryrsult.getString("code").equals("1"))
					throw new Exception("获取电价信息失败");
				// dataset is a JSON string nested inside the reply, so it is parsed a second time.
				JSONObject dataset=new JSONObject(jqryrsult.getString("dataset"));
				
				JSONArray jpricelst=dataset.getJSONArray("price");
				// Only the first price entry is used. djz joins each fee with its ladder_rate for
				// four tiers: fee1 "a", ladder_rate1 "b" … fee4 "g", ladder_rate4 "h" give
				// "ab/cd/ef/gh".
				JSONObject jprice=jpricelst.getJSONObject(0);
				String djbbh=jprice.getString("djbbh");
				String djm=jprice.getString("obj_id");
				String djz=jprice.getString("fee1")+jprice.getString("ladder_rate1")+"/"+
						jprice.getString("fee2")+jprice.getString("ladder_rate2")+"/"+
						jprice.getString("fee3")+jprice.getString("ladder_rate3")+"/"+
						jprice.getString("fee4")+jprice.getString("ladder_rate4");
				
				
				
				
				//开始销账
				JSONObject jwparam=new JSONObject();
				// The target path comes from ordparam, so the caller's data selects the write-off
				// endpoint.
				jwparam.put("url",ordparam.getString("url"));
				jwparam.put("dnbh",ordparam.getString("dnbh"));
				jwparam.put("ddbh",ordparam.getString("ddbh"));
				jwparam.put("zssdf",ordparam.getString("zssdf"));
				jwparam.put("chzhfs","0");
				jwparam.put("djbb", djbbh);
				jwparam.put("djm", djm);
				jwparam.put("djz", djz);
				String rwresult=SPGUtil.sendPost(jwparam);
				if(!isJson(rwresult)) throw new Exception("销账服务返回非JSONObject格式");
				jparams=new JSONObject(rwresult);
				retcode=jparams.getString("code");
			}else if(ordparam.getString("jflx").equals("3")){
				JSONObject jwparam=new JSONObject();
				jwparam.put("url",ordparam.getString("url"));
				jwparam.put("dnbh",ordparam.getString("dnbh"));
				jwparam.put("ddbh",ordparam.getString("ddbh"));
				jwparam.put("zssdf",ordparam.getString("zssdf"));
				jwparam.put("chzhfs","1");
				jwparam.put("djbb", "");
				jwparam.put("djm", "");
				jwparam.put("djz", "");
				String rwresult=SPGUtil.sendPost(jwparam);
				if(!isJson(rwresult)) throw new Exception("销账服务返回非JSONObject格式");
				jparams=new JSONObject(rwresult);
				retcode=jparams.getString("code");
			}
			
			
			
			// jparams is the remote reply for jflx "1" to "3", or the locally built parameters
			// otherwise.
			Logs.i("销账返回结果:"+jparams);
			if(!retcode.equals("1"))
				throw new Exception(jparams.getString("message", ""));

			return "已销账";
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Posts dnbh and yhbh to a fixed price-query path and returns the raw text; the caller checks
	 * its shape and code.
	 */
	public String queryElcPrice(JSONObject page) throws Exception{
		JSONObject data=new JSONObject();
		data.put("url","/KBUser/SelWriteCardPrice.html");
		data.put("dnbh", page.getString("dnbh"));
		data.put("yhbh", page.getString("yhbh"));
		return SPGUtil.sendPost(data);
	}

    /**
     * True only when the first value read is a JSON object. Arrays, scalars and any tokenizing
     * exception give false.
     */
    public static boolean isJson(String content){
                  try {
                                 Object obj=new JSONTokener(content).nextValue();
                                 if(obj instanceof JSONObject){
                               		  return true;
                                 }
                                 return false;
                  } catch (Exception e) {
                	  return false;
                  }
    }
	
	
}
