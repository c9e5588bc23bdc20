/*
 * Sends framed card-reader commands (PSAM slots, a contact IC card, and a 4442 card) over the port
 * inherited from PrinterPort, and returns the reader's reply. Every call follows the same steps:
 * clear, then send a header starting with ESC, '#', '#' and a four-letter tag, then an optional
 * payload, then poll for the reply through readTimeOut.
 */
package com.jallelin.printerlibrary;

public class	Card extends PrinterPort
{
	private static Card	sCard	=null;
	byte[] _cmd = new byte[11];
	
	private Card()
	{
		
	}
	
	/**
	 * Creates the single instance lazily on first call; later calls return that same object.
	 */
	public static Card getInstance()
	{
		if(sCard!=null)
			return sCard;
		sCard	=new Card();
		return sCard;
	}
	
	public	int	Psam_reset(int app_id, byte[] atr, int len)
	{
		byte[]	cmd	=new byte[9];
		cmd[0]	=0x1B;
		cmd[1]	='#';
		cmd[2]	='#';
		cmd[3]	='P';
		cmd[4]	='S';
		cmd[5]	='A';
		cmd[6]	='M';
		// Only the low 8 bits of app_id are sent, so 257 selects the same value as 1.
		cmd[7]	=(byte)(app_id&0xff);
		cmd[8]	=0x00;
		
		// Clearing first drops leftover input, so the read below cannot pick up a reply from an
		// earlier command.
		clear();
		sendCtl(cmd, cmd.length);
		
		return	readTimeOut(atr, len);
	}
	
	public	int	Psam_APDU(int app_id, byte[] cmd, int size, byte[] rsp, int len)
	{
		byte[]	cmd_head	=new byte[9];
		cmd_head[0]	=0x1B;
		cmd_head[1]	='#';
		cmd_head[2]	='#';
		cmd_head[3]	='P';
		cmd_head[4]	='S';
		cmd_head[5]	='A';
		cmd_head[6]	='M';
		cmd_head[7]	=(byte)(app_id&0xff);
		// The payload length is sent as one byte, so a size of 300 is announced as 44, while all
		// 300 bytes are still sent by the second sendCtl.
		cmd_head[8]	=(byte)(size&0xff);
		
		clear();
		sendCtl(cmd_head, cmd_head.length);
		sendCtl(cmd, size);
		
		return readTimeOut(rsp, len);
	}
	
	public	int	Psam_Clsoe(int app_id, byte[] rsp, int len)
	{
		byte[]	cmd=new byte[8];
		
		cmd[0]	=0x1B;
		cmd[1]	='#';
		cmd[2]	='#';
		cmd[3]	='P';
		cmd[4]	='M';
		cmd[5]	='D';
		cmd[6]	='N';
		cmd[7]	=(byte)(app_id&0xff);
		
		clear();
		sendCtl(cmd, cmd.length);
		
		return readTimeOut(rsp, len);
	}
	
	public	int	IC_Reset(byte[] atr, int len)
	{
		byte[] cmd=new byte[8];
		cmd[0]	=0x1B;
		cmd[1]	='#';
		cmd[2]	='#';
		cmd[3]	='C';
		cmd[4]	='A';
		cmd[5]	='R';
		cmd[6]	='D';
		cmd[7]	=0x00;
		
		clear();
		sendCtl(cmd, cmd.length);
		
		return	readTimeOut(atr, len);
	}
	
	public	int	IC_Command(byte[] cmd, int size, byte[] rsp, int len)
	{
		byte[] cmd_head=new byte[8];
		cmd_head[0]	=0x1B;
		cmd_head[1]	='#';
		cmd_head[2]	='#';
		cmd_head[3]	='C';
		cmd_head[4]	='A';
		cmd_head[5]	='R';
		cmd_head[6]	='D';
		cmd_head[7]	=(byte)(size&0xff);
		
		clear();
		sendCtl(cmd_head, cmd_head.length);
		sendCtl(cmd, size);
		
		return readTimeOut(rsp, len);		
	}
	
	public	int	Card_4442_reset(byte[]	rsp, int len)
	{
		byte[] cmd=new byte[8];
		
		cmd[0]	=0x1B;
		cmd[1]	='#';
		cmd[2]	='#';
		cmd[3]	='4';
		cmd[4]	='4';
		cmd[5]	='4';
		cmd[6]	='2';
		cmd[7]	=0x00;
		
		clear();
		sendCtl(cmd, cmd.length);
		
		return	readTimeOut(rsp, len);
	}
	
	// 轮询读取应答，超过2秒未收到数据返回0
	private	int	readTimeOut(byte[] rsp, int len)
	{
		long	tick_out	=System.currentTimeMillis();
		int		rsp_size	=0;
		
		while(true)
		{
			try {
				Thread.sleep(20);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			// Sleeps 20 ms before every check, so a reply is seen about 20 ms late at best; after
			// 2000 ms with no bytes, the method returns 0, which callers receive as their result.
			if((System.currentTimeMillis()-tick_out)>2000){
				return 0;
			}
			else{
				rsp_size	=read(rsp, len);
				if(rsp_size>0){
					break;
				}
			}
		}
		
		return rsp_size;
	}
}
