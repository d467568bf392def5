/*
 * Collects process-wide diagnostics in static state. addMemoryReport appends a labelled size line
 * to a text report and adds the size to an atomic byte total, and getMemoryReport returns that
 * report with the total scaled by 9.54E-07. The two update methods keep the largest input and
 * output size seen, with the command that caused it, and getMaxSizeCmd formats them into one line.
 */
package com.wd;

import java.util.concurrent.atomic.AtomicLong;

public class SystemWatcher 
{
	/**
	 * Running sum of every size passed to addMemoryReport; for example, 2097152 bytes prints as
	 * about 2.0007.
	 */
	private static final AtomicLong totalBytes = new AtomicLong(0);
	private static final StringBuilder report = new StringBuilder("---------内存开销如下---------\r\n");
	private static int maxInputSize = 0;
	private static int maxInputCmd = 0;
	
	private static int maxOutputSize = 0;
	private static int maxOutputCmd = 0;
	
	public static final void addMemoryReport(final int size, final String reportInfo )
	{
		report.append(reportInfo + "->" + size + "\r\n");
		totalBytes.addAndGet(size);
	}
	
	public static final String getMaxSizeCmd()
	{
		return "[SystemWatcher]----------接收最长:" + maxInputSize + " cmd "+ maxInputCmd +  "--发送最长:"+ maxOutputSize+" cmd "+maxOutputCmd;
	}
	public static final String getMemoryReport(){
		// 字节换算为MB
		return report.toString() + "------[SystemWatcher]----当前总内存:" + (totalBytes.get() * 9.54E-07);
	}
	public static final void updateInputSize(int inputByteSize, final int inputCmd )
	{
		// The test is strictly greater, so on a tie the command that first reached that size is
		// kept.
		if(inputByteSize > maxInputSize)
		{
			maxInputSize = inputByteSize;
			maxInputCmd = inputCmd;
		}
	}
	public static final void updateOutputSize(int outputByteSize, final int outputCmd )
	{
		
		if(outputByteSize > maxOutputSize)
		{
			maxOutputSize = outputByteSize;
			maxOutputCmd = outputCmd;
		}
	}
}
