/*
 * Keeps a queue of preallocated NioByteBuffer packets of one data size, which callers borrow with
 * take and hand back with release. init must run first: it sets the size, registers the pool in a
 * static list and fills the queue. take blocks until a buffer is free, so an empty pool stalls the
 * caller instead of growing. Every initialized pool appears in getReport and print, while
 * getInstance returns one shared pool created when the class loads.
 */
package com.wd.nio;

import com.wd.jni.logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferPool 
{
	
	private static BufferPool instance = new BufferPool();
	/**
	 * Every pool that has called init, in the order of those calls; getReport reads it.
	 */
	private static LinkedBlockingQueue<BufferPool> pools = new LinkedBlockingQueue<BufferPool>();
	
	private final LinkedBlockingQueue<NioByteBuffer> freeBuffers;
	private boolean initialized = false;
	private int poolSize = 0;
	private int dataSize = 0;
	private String name = "";
	
    /**
     * Creates bufferLen buffers of dataSize bytes, each linked back to this pool so it can release
     * itself, and grows poolSize by the same count; dataSize must already be set.
     */
    private synchronized boolean addBuffers(int bufferLen)
    {
    	for(int i=0; i < bufferLen; ++i)
    	{
    		freeBuffers.add(new NioByteBuffer(this, dataSize));
    	}
    	poolSize += bufferLen;
    	logger.info("******add**BufferPool***************bufferLen:"+ bufferLen +" PoolSize:"+poolSize);
    	return true;
    }
    
	public BufferPool()
	{
		this.freeBuffers = new LinkedBlockingQueue<NioByteBuffer>();
	}
	
	public static BufferPool getInstance()
	{
		return instance;
	}
	
	public static String getReport()
	{
		Iterator<BufferPool>  iter = pools.iterator();
		StringBuilder  sb = new StringBuilder("=====所有BufferPool如下=====");
		while(iter.hasNext())
		{
			BufferPool pool = iter.next();
			// Entries are appended with no separator between pools.
			sb.append(pool.name +" count "+pool.poolSize + " datasize " +pool.dataSize);
		}
		
		return sb.toString();
	}
	
	public static void print()
	{
		logger.info(getReport());
	}
	
	public final int getPoolSize()
	{
		return poolSize;
	}
	  /**
     * 构造缓存池
     * 
     * @param bufferLen
     * @param dataSize
     */
	public final  synchronized boolean  init(int bufferLen, int dataSize)
	{
		logger.info("******init**BufferPool***************DataSize:"+ dataSize);
		this.dataSize = dataSize;
		// A second init call adds this pool to the list again and adds a further batch of buffers.
		pools.add(this);
		return addBuffers(bufferLen);
	}
    /**
     * 释放空闲消息包
     * 
     * @param buffer
     * @return
     */
	public final  boolean    release(NioByteBuffer buffer)
	{
		if(buffer == null)
		{
			return false;
		}		
		
		try
		{
			// A buffer already in the queue is not added again, so a double release returns false
			// instead of letting take hand the same buffer out twice.
			if (!freeBuffers.contains(buffer))
			{
				return freeBuffers.add(buffer);
			}
		} catch (Exception e)
		{
			logger.error("freeQueue:"+freeBuffers.size()+"->"+e.getMessage());
		}
		return false;		
	}
    
    public final  int getDataSize()
    {
    	return dataSize;
    }  
    
    /**
     * 获取空闲消息包
     *  
     * @return the <code>NioByteBuffer</code> object. <code>null</code> if interrupted while waiting.
     */
	public final  NioByteBuffer take()
	{
		NioByteBuffer ret = null;
		try
		{
			// Blocks while the queue is empty; if interrupted it returns null, so callers must
			// check for null.
			ret = freeBuffers.take();
		} catch (InterruptedException e)
		{
			logger.error(e.getMessage());
		}
		return ret;
	}
}
