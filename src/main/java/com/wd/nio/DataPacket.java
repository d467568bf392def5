/*
 * Builds and reads length-prefixed binary packets in a ByteBuffer, using a charset, default size
 * and byte order from static settings that init can set once. A writer calls startWithId or
 * writeHeader to lay down an 18-byte header: a 2-byte marker, a length slot, the packet id, the
 * session id and a zero int. It then appends fields with the put methods and calls seal, which
 * flips the buffer, stores the total length at offset 2 and XORs each byte after the header with a
 * key built from the packet id. A reader calls finish and then the get methods; a string is stored
 * as an int byte count followed by its encoded bytes.
 */
package com.wd.nio;

import com.wd.jni.logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DataPacket
{
	  /**
	   * Set by the first init call; later calls are ignored, so the settings stay fixed.
	   */
	  private static boolean configured = false;
	  private static String charsetName = "GB2312";
	  private static Charset charset = Charset.forName("GB2312");
	  private static int packetSize = 20480;
	  private static ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	  
	  public byte type;
	  public byte subType;
	  public short code;
	   
	  public int packetId = -1;
	  public int sessionId = 0;
	  
	  private byte xorKey;
	  private int  flags = 0;
	  private int  capacity;
	  private boolean  sealed = false;
	  
	  private ByteBuffer buffer;
	  
	  static
	  {
		  logger.debug("############DataPacket charsetName:"+charsetName +" DataPacketSize:"+packetSize +" order:"+byteOrder);
	  }
	
	public DataPacket()
	{
		capacity = packetSize;
		buffer = ByteBuffer.allocate(capacity);
		buffer.order(byteOrder);
	}
	
	/**
	 * Uses the given size and the current static byte order; capacity is left unset here.
	 */
	public DataPacket(int id, int bufSize)
	{
		this.buffer = ByteBuffer.allocate(bufSize);
		this.packetId = id;
		this.buffer.order(byteOrder);
	}
	
	
	/**
	 * Only the first call takes effect, and buffers created earlier keep the byte order they were
	 * created with.
	 */
	public static void init(String charset_name, int data_packet_size, boolean is_little_endian)
	{
		if( !DataPacket.configured)
		{
			DataPacket.charsetName = charset_name;
			DataPacket.charset = Charset.forName(charset_name);
			DataPacket.packetSize = data_packet_size;
			DataPacket.byteOrder = is_little_endian ? ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN;
			logger.debug("############DataPacket charsetName:"+charsetName +" DataPacketSize:"+packetSize +" order:"+byteOrder);
			DataPacket.configured = true;
		}
	}
	
	public final ByteBuffer getBuffer()
	{
		return buffer;
	}
	
	public final   void putByte(byte value)
	{
		try
		{
			buffer.put(value);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final  void startWithId(int packetId)
	{
		this.packetId = packetId;
		writeHeader();
	}
	
	/**
	 * 在指定位置设置一字节数据
	 * 
	 * @param index
	 * @param value
	 */
	public final void putByteAt(int index, byte value)
	{
		try
		{
			assert (!sealed);
			buffer.put(index, value);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * 在指定位置设置短整型数据
     * 
     * @param index
     * @param value
     */
    public final void putShortAt(int index, short value)
    {
    	try
		{
    		buffer.putShort(index, value);
			assert (!sealed);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * 添加短整型数值
     * 
     * @param value
     */
    public final void putShort(short value)
    {
        buffer.putShort(value);
    }
    
    /**
     * 字符串添加
     * 
     * @param value
     */
    public final   void putString(String value)
    {
    	// A null string is written as the text "null".
    	if(value == null)value ="null";
		ByteBuffer strBuffer = charset.encode(value);
		
		try
		{
			// The prefix is the encoded byte count, not the character count; if the buffer runs
			// out of room, the exception is printed and the field may be left partly written.
			buffer.putInt(strBuffer.remaining());
			buffer.put(strBuffer);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

    
    public final void putBytes(byte[] bytes)
    {
    	buffer.put(bytes, 0, bytes.length);
    }
    
	public final void writeHeader()
	{
		// Clearing resets the position to 0 so the header always starts at offset 0; a null buffer
		// is replaced by a 1024-byte little-endian one, whatever the static order is.
		sealed = false;
		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(1024);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		else
		{
			buffer.clear();
		}
		buffer.putShort((short)0x71ab);
		// Length slot at offset 2; seal overwrites it with the final size.
		buffer.putInt(18);
        buffer.putInt(this.packetId);
        buffer.putInt(this.sessionId);
        buffer.putInt(0);
	}
    
    public final void putInt(int value)
    {
        try
		{
			buffer.putInt(value);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * 重置缓冲区
     */
    public final void reset()
    {
        if (buffer == null)
        {
            buffer = ByteBuffer.allocate(1024);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        else
        {
            buffer.clear();
        }
    }
    
    /**
     * 封装数据包
     */
    public final void seal()
    {
    	if(!sealed)
    	{	
    		sealed = true;
    		buffer.flip();
    		
    		// After flip, remaining equals the bytes written. For example, a header plus a string
    		// of 6 encoded bytes gives 18 + 4 + 6 = 28.
    		buffer.putInt(2,buffer.remaining());
    		
    		// Only the low byte of the id matters: packetId 5 gives 5 ^ 0xFF = 0xFA.
    		xorKey = (byte) (this.packetId ^ 0xFF);
    		int limit = buffer.limit();
    		// everything after the 18-byte header is XOR-scrambled
    		for(int i = 18; i < limit; i++)
    		{
    			buffer.put(i, (byte) (buffer.get(i) ^ xorKey));
    		}
    	}
    }
    
    public final void finish()
    {
        // Unlike seal, this only flips for reading and records the key; it writes no length and
        // XORs no bytes.
        buffer.flip();
		sealed = true;
        xorKey = (byte) (this.packetId ^ 0xFF);
    }
	public final byte getByte()
	{
		return buffer.get();
	}
	
	public final int getInt()
	{
		return buffer.getInt();
	}
	
	public final String getString()
	{
		String ret = "";
		
        try
		{
			int len = buffer.getInt();
			// If fewer than len bytes remain, only the prefix is consumed and an empty string is
			// returned.
			if(buffer.remaining() >= len)
			{
				int nLimit = buffer.limit();
				int position = buffer.position();
				// Narrows the limit so decode reads exactly len bytes, then restores the limit and
				// moves the position past the field.
				buffer.limit(buffer.position() + len);
				if(len > 0)
				{
					ret = charset.decode(buffer).toString();
		    	}
				
				buffer.limit(nLimit);
				buffer.position(len + position);
	            
	    	}
		}catch(Exception e)
		{
		    e.printStackTrace();
		    logger.error(e.getMessage());
		}
		return ret;
		
	}
	
	public final byte[] getBytes()
	{
		// Copies everything from the position to the limit, leaving nothing remaining.
		byte[]  bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
