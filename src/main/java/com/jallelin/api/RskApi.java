/*
 * Exposes a terminal's hardware to Java as static calls: power control, barcode scanner,
 * fingerprint module, ID and IC card readers, MIFARE and UHF readers, and a thermal printer.
 * Nearly all members are native methods bound through the library loaded in the static block, so
 * no call works until that load succeeds. The Java methods are helpers built on those natives.
 * String printing encodes text and passes the bytes to the native PrintChars or PrintQR. Bitmap
 * printing converts the image through PublicMethod, then either streams framed rows through
 * PrintChars or sets the size with PrintSetBitmapWH and feeds data to PrintSetBitmap in chunks.
 */
package com.jallelin.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 接口类
 */
public class RskApi {
	public static final String API_VERSION = "V1.2.6";
	public static final int ERR_SUCCESS = 0;
	public static final int FINGER_BMPSIZE = 93238;
	private static volatile UsbDevice device;
	
	/**
	 * 返回接口版本号
	 * @return 版本号
	 */
	public static String GetVersion() {
		return API_VERSION;
	}
	
	static{
		// Runs when the class is first loaded, so every native method below is bound before its
		// first call; if the library cannot be found, class initialisation fails and no member of
		// this class is usable.
		System.loadLibrary("RskApi");// 加载so
	}

	//COMMON API 公共接口
	public static native int OpenPower(); //打开电源
	public static native int ClosePower(); //关闭电源
	
	//ICCard API  --  2代证模块接口
	public static native int ZGOpenPower(); //打开二代证模块电源
	public static native int ZGClosePower(); //关闭二代证模块电源
	public static native int ZGCommanGet(int commandType);
	public static native int ZGGetVersion(byte[] version, int[] length); //获取二代证模块版本
	public static native int ZGBeep(byte beeptime); //二代证模块蜂鸣器
	public static native int ZGSetTimeOut(int time_out);   // 设置接收超时
	
	public static native void Gpio(int port, int fuction); //控制GPIO口
	public static native int ScannerOpenPower();//打开条形码扫描头电源
	public static native int ScannerClosePower();//关闭条形码扫描头电源
	public static native int ScannerRead(byte[] buffer, int length);//读取扫描结果
	public static native int ScannerSetPort(int type);//设置终端收码
	public static native int ScannerStop();//结束扫码
	public static native int ScannerStart();//启动扫码
	public static native int FingerOpenPower();//打开指纹模块电源
	public static native int FingerClosePower();//关闭指纹模块电源
	public static native int GetDevice();//获取终端
	public static native int DeviceSwitch(int device);//切换终端
	
	/**
	 * 检测已连接的指纹设备
	 * @param context 上下文
	 * @return	1 或 2: 识别到的指纹设备类型 其他: 未识别
	 */
	public static int AuthorizeFinger(Context context){
		// Identifies the fingerprint reader from USB vendor and product IDs only; no device is
		// opened and no permission is requested here.
		UsbManager	manager	=(UsbManager)context.getSystemService(Context.USB_SERVICE);
		if(manager==null) {
			return -1;
		}
		
		Map<String, UsbDevice>	deviceList	=manager.getDeviceList();
		
		// Returns on the first device in map iteration order that matches either ID pair; a null
		// entry ends the scan with -1 even if a later entry would match, and an empty map falls
		// through to -1.
		for(UsbDevice device: deviceList.values()){
			if(device != null)
			{
				if((device.getVendorId()==0x483) && (device.getProductId()==0x5710)){
					return 2;
				}
				else if((device.getVendorId()==0x2796) && (device.getProductId()==0x300)){
					return 1;
				}
			}
			else{
				return -1;
			}
		}
		
		return -1;
	}
	
	public static int PrintChars(String printdata) {//打印字符串
		// Null or empty text returns 0 without touching the printer, which is the same value a
		// successful native call would give if ERR_SUCCESS applies.
		if(printdata == null || printdata.equals("")) {
			return 0;
		}
		
		byte[] chardata = null;
		try {
			// The printer is sent GBK bytes so Chinese text prints correctly; if the runtime lacks
			// GBK, the platform default charset is used instead.
			chardata = printdata.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
			chardata = printdata.getBytes();
		}	
		
		// Resolves to the native byte-array overload, passing the full encoded length, which can
		// differ from the string's character count.
		return PrintChars(chardata, chardata.length);
	}

	public static int PrintQR(String printdata) {//打印二维码
		if(printdata == null || printdata.equals("")) {
			return 0;
		}
		
		byte[] chardata = null;
		try {
			// QR content is encoded as UTF-8, unlike PrintChars, so the same text gives different
			// bytes in the two methods.
			chardata = printdata.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			chardata = printdata.getBytes();
		}	
		
		return PrintQR(chardata, chardata.length);
	}
	
	public static int PrintBitmap(Bitmap bp) {// 打印图像
		long	start_time	=System.currentTimeMillis();
		
		int bmpWidth = bp.getWidth();
		int p = 0;
		// 384 is the widest image accepted; wider bitmaps return 1 before any data is sent.
		if (bmpWidth > 384) {// 图像太宽
			return 1;
		}
		
		byte[] bitmapData = PublicMethod.getPrintImg(bp);
		byte[] bpCmd = new byte[4 + bmpWidth];
		// Each send is a 4-byte header (27, 75, width low byte, width high byte) followed by one
		// chunk of image data; for width 300 the header is 27, 75, 44, 1.
		bpCmd[p++] = 27;
		bpCmd[p++] = 75;
		bpCmd[p++] = (byte) (bmpWidth % 256);
		bpCmd[p++] = (byte) (bmpWidth / 256);
		
		// 逐行发送图像数据
		for (int i = 0; i < bitmapData.length; i += bmpWidth) {
			// Overwrites only the data part of the reused buffer, so the header bytes stay fixed
			// for every row.
			System.arraycopy(bitmapData, i, bpCmd, 4, bmpWidth);
			PrintChars(bpCmd, bpCmd.length);	
			
			try {
				// Pauses 90 ms after each row, so an image with 200 rows takes at least 18
				// seconds; an interrupt is only logged and the loop continues.
				Thread.sleep(90);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}            
		}
		
		long	end_time	=System.currentTimeMillis();
		Log.d("print time========", "" + (end_time - start_time));
		// Returns 0 whenever the width check passes, because the results of the native PrintChars
		// calls are not checked.
		return 0;
	}

	 public static int PrintBitmapCache(){
	    	// Sends the two bytes 0x1B 0x4C through the native PrintChars and reports 0 no matter
	    	// what that call returns.
	    	byte[] cmd = new byte[2];
	    	cmd[0] = 0x1B;
	    	cmd[1] = 0x4c;
	    	PrintChars(cmd, cmd.length);
	    	return 0;
	    }
	 
	 public static int PrintBitmapToCache(Bitmap bp){
	    	int bmpWidth = bp.getWidth();
			int bmpHeigh = bp.getHeight();
			if(bmpWidth > 384){//图像太宽
	    		return 1;
	    	}
			else if (bmpWidth * bmpHeigh > 384 * 250){ //图像过长
				return 1;
			}
	    	// The width and height must be sent before any data; if that call fails, its code is
	    	// returned and no image bytes are sent.
	    	int result = PrintSetBitmapWH(bmpWidth, bmpHeigh);
	    	if(result != 0){
	    		return result;
	    	}
	    	byte[] data = PublicMethod.getPrintImg(bp);
	    	
	    	// Data goes out in blocks of at most 256 bytes, and the last block is shortened: 1000
	    	// bytes are sent as 256, 256, 256 and 232.
	    	int datalength = 256;  //每次传输数据最大长度
	    	int totallength = data.length;
	    	int sendcount = 0;
	    	while(sendcount < totallength){
	    		if(sendcount + datalength > totallength){
	    			datalength = totallength - sendcount;
	    		}
	    		byte[] sendData = new byte[datalength];
	    		System.arraycopy(data, sendcount, sendData, 0, datalength);
	    		// Failures from PrintSetBitmap are not checked here, so this method returns 0 once
	    		// the size has been accepted.
	    		PrintSetBitmap(sendData, sendData.length);
	    		sendcount += datalength;
	    	}
	    	return 0;
	    }
	 
	 public static Bitmap GetHexBitmap(byte[] data, int width, int height) {
		// Expects 1 bit per pixel with rows packed into whole bytes: width must be a multiple of
		// 8, and a 16 x 10 image needs at least 16/8 * 10 = 20 bytes; otherwise null is returned.
		if(width%8 != 0) {return null;}
		if(data.length < (width/8 * height)) {return null;}
		
		return PublicMethod.HexToImg(data, width, height);
	}
	 
	static int PrintHexBitmap(byte[] data, int width, int height) {
		byte[] data_stream = null;
		
		// Accepts at most 300 x 300 pixels, and uses the same packing rule as GetHexBitmap; any
		// failed check returns 1.
		if(width > 300 || height > 300) {
			return 1;
		}
		if(width%8 != 0) {return 1;}
		if(data.length < (width/8 * height)) {return 1;}
		
		int wh_result = PrintSetBitmapWH(width, height);
		if(wh_result != 0) {
			return wh_result;
		}
		
		data_stream = PublicMethod.getHexImg(data, width, height);
		
		int datalength = 256;  //每次传输数据最大长度
    	int totallength = data_stream.length;
    	int sendcount = 0;
    	while(sendcount < totallength){
    		if(sendcount + datalength > totallength){
    			datalength = totallength - sendcount;
    		}
    		byte[] sendData = new byte[datalength];
    		System.arraycopy(data_stream, sendcount, sendData, 0, datalength);
    		int result = PrintSetBitmap(sendData, sendData.length);
    		// Unlike PrintBitmapToCache, this stops at the first failed block and returns that
    		// block's error code, so later blocks are never sent.
    		if(result != 0) {
    			return result;
    		}
    		sendcount += datalength;
    	}
    	
		return 0;
	}
	 
	//ICCard API
	public static native int ICardOpenPower(); //打开模块电源
	public static native int ICardClosePower(); //关闭模块电源
	public static native int ICardSetSerial(String name); //设置串口
	public static native int ICardOpenPort(); //打开通信端口
	public static native int ICardSelect(); //选择二代证
	public static native int ICardFind();
	public static native int ICardRead(byte[] CardInfo,int[] length);//读取身份证
	public static native int ICardReadAll(byte[] CardInfo,int[] length);//读取身份证
	public static native int ICardGetVersion(byte[] Version, int[] length); //获取终端模块版本信息
	public static native int ICardBeep(byte times); //终端模块蜂鸣器
	
	public static native int ICardReadSAM(byte[] SamInfo,int[] length);//读取模块SAM识别信息
	public static native int ICardGetSAM();//查询模块中是否存有SAM号，成功存有返回0	
	public static native int ICardReadAddress(byte[] AddressInfo,int[] length);//读取地址信息
	
	public static native int ICardPiccOpen();//寻卡
	public static native int ICardResetSAM();//复位SAM
	public static native int ICardPiccClose();//关闭
	
	public static native int ICardPiccReset(byte[] sak, int[] length);//复位
	public static native int ICardPiccRemove();
	public static native int ICardPiccCheck(byte mode, byte[] snr, byte[] sak, int[] length); //验证
	public static native int ICardPiccM1Authority(byte typeA_B,byte snrType,byte[] snr,byte[] password,int block);
	public static native int ICardPiccM1Operate(byte Opcode,byte block,byte[] Value,byte Vblock);//M1卡块操作
	public static native int ICardPiccM1ReadBlock(byte block, byte[] data,int[] length);//读M1块命令
	public static native int ICardPiccCommand(byte[] txdata, int txdata_len, byte[] rev,int[] length);
	public static native int ICardIccCommand(int params, byte[] txdata, int txlength, byte[] rev,int[] length);
	public static native int ICardIccReset(int params, byte[] rev,int[] length);
	public static native int ICardIccClose(int params);
	public static native int ICardIccDetect(int params);
	
	public static native int ICardPiccM1WriteBlock(byte block, byte[] data, int length); //写M1块命令
	public static native int ICardPiccHalt(); //关闭天线
	
	
	//条码打印
	public static native int PrintInit();//打印机首次上电/复位后发送这个命令初始化内部设置
	public static native int PrintSetSpeed(byte speed);//打印机参数一般默认为全速
	public static native int PrintSetColor(byte angle);//设置打印颜色的浓度 0-255
	public static native int PrintSetBarcode(byte width);//默认宽度为2
	public static native int PrintBarcode(byte[] data, byte len);//打印条码
	public static native int PrintLines(byte lines);	//打印空行
	public static native int PrintSetGray(byte Planes);	//参数设置
	public static native int PrintBlackOpen(byte black);	//一段式打印
	public static native int PrintBlackSerch(byte black);	//两段式打印 第一段
	public static native int PrintDotLines(byte lines);		//两段式打印 第二段
	public static native int PrintBackLines(byte lines);	//打印换行，不推纸
	public static native int PrintOpen();		//打印机上电
	public static native int PrintClose();		//打印机断电
	
	
	/**
	 * Both String helpers and the bitmap row sender end up here with raw bytes and an explicit
	 * length.
	 */
	public static native int PrintChars(byte[] data, int datalength);
	public static native int PrintFontSet(byte font);	//字体
	public static native int PrintFontMagnify(byte dot);	//hex
	public static native int PrintBlackWidth(byte dot);	//加粗
	public static native int PrintLine();
	public static native int PrintDotImage(byte[] bitmapdata, int datalength);	//dot image
	public static native int PrintQR(byte[] data, int qrsize);
	public static native int PrintQRWidth(int qrsize);
	public static native int PrintSetCharMode(byte width,byte height);
	public static native int PrintSetLayout(byte dot);
	public static native int PrintSetMarginLeft(byte dot);
	public static native int PrintSetMarginRight(byte dot);	
	
	/**
	 * Used as a pair by the cache printing helpers: this call sets the image size, then
	 * PrintSetBitmap receives the data in 256-byte blocks.
	 */
	public static native int PrintSetBitmapWH(int Whidth,int Height);
	public static native int PrintSetBitmap(byte[] data, int datalength);
	
	public static native int PrintStatus(byte[] data, int[] datalength);   ///打印机是否准备就绪
	public static native int PrintSetDotLine(byte dot);	
	

	//SAM读卡
	public static native int IccReset(int slot,byte[] data,int[] length);      //CPU 卡或者SAM卡复位命令
	public static native int IccCommand(int slot,byte[] command,int comlength,byte[] response,int[] reslength);	//CPU卡交换APDU命令
	public static native int IccClose(int slot);				//关闭CPU卡接口电源
	public static native int IccDetect(int slot);				//CPU卡是否插入！-1 没插，0:插入
	
	// 公版无源读写器
	public static native int HeUHFConnect();
	public static native int HeUHFDisconnect();
	public static native int HeUHFSetRegion(byte Region);
	public static native int HeUHFGetRegion(byte[] data);
	public static native int HeUHFSetHopFrequency(int[] Frequency, byte Num);
	public static native int HeUHFGetHopFrequency(int[] Frequency, byte[] Num);
	public static native int HeUHFSetPower(byte Power);
	public static native int HeUHFGetPower(byte[] Power);
	public static native int HeUHFInventorySingle(byte[] data, byte[] num, int invTimeout);
	public static native int HeUHFInventoryStart();
	public static native int HeUHFInventoryGet(byte[] data, byte[] num);
	public static native int HeUHFInventoryStop();
	public static native int HeUHFReadData(byte[] datas, byte[] EPC);
	public static native int HeUHFWriteData(byte[] data, byte[] EPC);

	//MIFARE卡读写
	public static native int PiccOpen();
	public static native int PiccRemove();
	public static native int PiccReset(byte[] revdata, int[] length);
	public static native int PiccCheck(byte mode, byte[] snr, byte[] sak, int[] length);
	public static native int PiccM1Authority(byte typeA_B, byte snrType, byte[] snr, byte[] password, int block);
	public static native int PiccClose();								//关闭射频接口电源
	public static native int PiccM1Operate(byte Opcode,byte block,int Value,byte Vblock);//M1卡块操作
	public static native int PiccM1ReadBlock(byte block,byte[] data,int[] length);//M1读块命令
	public static native int PiccM1WriteBlock(byte block,byte[] data,int length);//M1卡写块操作命令
	public static native int PiccCommand(byte[] txdata, int txdata_len, byte[] rev,int[] len);//CPU卡交换APDU命令
	public static native int PiccHalt();
	
}
