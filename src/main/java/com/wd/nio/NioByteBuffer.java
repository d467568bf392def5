/*
 * A DataPacket with id 0 and a fixed size that belongs to a BufferPool, so release hands it back
 * to that pool; a null pool is rejected.
 */
package com.wd.nio;

public class NioByteBuffer extends DataPacket
{
	private BufferPool pool;
	
	public NioByteBuffer(BufferPool pool, int size)
	{
		super(0, size);
		this.pool = pool;
		if(this.pool == null)
		{
			throw new IllegalArgumentException("must not null");
		}
	}
	
	public final boolean release()
	{
		return pool.release(this);
	}
}
