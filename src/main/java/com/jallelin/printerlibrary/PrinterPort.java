/*
 * Wraps a caller's input and output streams as a printer connection. open stores them, sendCtl
 * writes and flushes, read takes only bytes already waiting, and clear drops stale input. open
 * must come first, since every other call uses the stored streams.
 */
package com.jallelin.printerlibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机端口: the link to the printer, given as the streams of a Bluetooth socket or a serial
 * device by the caller.
 */
public class	PrinterPort
{
	private InputStream		mInput	=null;
	private OutputStream	mOutput	=null;
	
	public PrinterPort()
	{
		
	}
	
	public	void	open(InputStream in, OutputStream out)
	{
		mInput	=in;
		mOutput	=out;
	}
	
	// 丢弃已收到的数据
	public	void	clear()
	{
		try {
			// Loops because more bytes can arrive while the first skip runs.
			while(mInput.available()>0){
				mInput.skip(mInput.available());
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public	void	sendCtl(byte[] data, int len)
	{
		try {
			mOutput.write(data, 0, len);
			mOutput.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 读取已收到的数据, 不等待; 无数据返回0
	public	int	read(byte[] buf, int len)
	{
		try {
			// Caps the read at what available reports, so the call never waits for more.
			int	size	=Math.min(mInput.available(), len);
			if(size<=0)
				return 0;
			return mInput.read(buf, 0, size);
		}
		catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
