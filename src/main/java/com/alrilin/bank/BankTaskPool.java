/*
 * Holds one lazily created, fixed-size thread pool shared by all callers, plus a counter that
 * tasks such as BankTaskImpl adjust around their own run. pushTask creates the pool on first use;
 * closeThreadPool shuts it down and clears it, so a later pushTask builds a new one.
 */
package com.alrilin.bank;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 银行多线程处理
 */
public class BankTaskPool{
		
	private static ExecutorService pool=null;
	
	private static int counter=0;
	/**
	 * 创建线程池
	 */
	private static void createPool(){
		// Twice the processor count, capped at 30; for example 4 cores give 8 threads and 32 cores
		// give 30.
		int defPoolCount=Runtime.getRuntime().availableProcessors()*2;
		if(defPoolCount>30){
			defPoolCount=30;
		}
		pool=Executors.newFixedThreadPool(defPoolCount);
	}

	/**
	 * 压入线程	 
	 * @param task 任务
	 */
	public static void pushTask(Runnable task){
		if(pool==null){
			createPool();
		}
		if(task==null)return;
		pool.execute(task);
	}

	
	
	/**
	 * 释放线程池资源	
	 */
	public static void closeThreadPool(){
		if(pool==null)return;
		try{
			pool.shutdown();
			pool.awaitTermination(1, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		pool=null;
	}

	/**
	 * 自动增1
	 */
	public synchronized static void increaseCounter(){
		counter++;
	}
	
	/**
	 * 自动减1
	 */
	public synchronized static void decreaseCounter(){
		counter--;
	}
	
	public static int getActiveTaskCount(){
		return counter;
	}

}
