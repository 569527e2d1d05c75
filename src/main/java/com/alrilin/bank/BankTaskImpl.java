/*
 * Runs a subclass's runTask inside run, raising BankTaskPool's active-task counter before it and
 * lowering it afterwards, even when the task throws.
 */
package com.alrilin.bank;

import com.alrilin.json.JSONObject;

import java.util.Iterator;

/**
 * 银行接口实现类
 *
 */
public abstract class BankTaskImpl implements Runnable {
	
	@Override
	public final void run() {
		BankTaskPool.increaseCounter();
		try {
			runTask();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BankTaskPool.decreaseCounter();
		}
	}
	
	/**
	 * 重写此方法，进行线程运行操作
	 */	
	public abstract void runTask();
	
	public final void objectCopy(JSONObject target,JSONObject source){				
		@SuppressWarnings("unchecked")
		Iterator<String> it = source.keys();
		while(it.hasNext()){
			String name = it.next();
			// Keys already in target are overwritten by the value from source.
			target.put(name, source.get(name));
		}			
	}
}
