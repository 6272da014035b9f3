/*
 * Drives a Bluetooth receipt or label printer by writing raw command bytes over an RFCOMM socket.
 * Callers use only the static entry points (print, printTag4035, printTag3525, openCashBox), which
 * take a JSON array or command list and return an empty string on success or the exception message
 * on failure. Each entry point gets the shared instance from getInstance, which connects on
 * demand, then streams commands through the private builder methods, and finally calls Release so
 * the socket is closed after every job. Text goes through the GBK writer, while binary commands
 * and bitmaps go straight to socketOut.
 */
package com.caldalin.mpos;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.caldalin.plugins.MposUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothPrinterEscPos {

    /**
     * JSON keys read from each element of printData; missing keys give "" or 0 through optString
     * and optInt.
     */
    static String KEY_TEXT="text";
    static String KEY_TYPE="type";
    static String KEY_SIZE="size";
    /**
     * Values of the "type" key; any other value, including the 0 from a missing key, matches no
     * branch and the element is skipped.
     */
    static int PRINTTYPE_TEXT=1;
    static int PRINTTYPE_IMAGEURL=2;
    static int PRINTTYPE_BARCODE=3;
    static int PRINTTYPE_QRCODE=4;
    static int PRINTTYPE_CMD=5;

    /**
     * Charset of writer and of the byte count in qrCode, so the length sent matches the bytes
     * written.
     */
    private static String encoding = "GBK";

	private OutputStream socketOut = null;
	private OutputStreamWriter writer = null;
	private BluetoothSocket socket = null;
    private String _printerName = "";
    /**
     * Single shared instance, replaced when a different printer name is requested; the finally
     * blocks of the static methods release this field.
     */
    private static BluetoothPrinterEscPos escPos=null;
    /**
     * Cached after the first successful lookup, so a new name needs a new instance.
     */
    private BluetoothDevice device = null;

    /**
     * Only stores the name; no lookup or connection happens until CheckSocketConnect.
     */
    public BluetoothPrinterEscPos(String printerName) throws IOException {
    	_printerName=printerName;
    	}
    
    /**
     * Resolves the device by _printerName through MPOSBluetoothDevice on first use and throws when
     * none matches, so later calls reuse the cached device.
     */
    private void GetDevice() throws Exception
    {
    	
    	if (device == null)
    	{
    		device= new MPOSBluetoothDevice().GetDevice(_printerName);
    		if (device == null)
    		{
    			throw new Exception("找不到蓝牙打印机");
    		}
    	}
    }
    
    
    /**
     * Opens a new RFCOMM socket when there is none or it is not connected, closing any old streams
     * before creating the new ones. Every failure, including a missing device, ends in the outer
     * catch, which calls Release and throws the failure on as an IOException with its message.
     */
    protected void CheckSocketConnect()throws IOException
    {
    	
    	if (socket == null || socket.isConnected() == false ) {
    		try
    		{
    		
    		GetDevice();
    		try
    		{
    			// Connects to the fixed service UUID; connect blocks until it succeeds or fails.
    			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    			socket.connect();
    		}
    		catch(IOException e)
    		{
    			// Closes the half-open socket before reporting, so a failed connect does not leave
    			// a socket behind.
    			try
    			{
	    			socket.close();
    			}
    			catch(IOException ex)
    			{
    				throw new Exception("打开设备异常");	
    			}
    			throw new Exception("打开设备异常");
    		}
			if (socketOut != null)
			{
				socketOut.close();
				socketOut = null;
			}
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
			socketOut = socket.getOutputStream();
			writer = new OutputStreamWriter(socketOut, encoding);
    		}
    		catch(Exception e)
    		{
    			this.Release();
    			throw new IOException(e.getMessage(), e);
    		}
        }
    }
    
    
		/**
		 * Closes streams before the socket and nulls each field so CheckSocketConnect rebuilds
		 * them. The writer goes first, so what it still buffers is flushed into the open stream
		 * before that closes. A socket that exists but is not connected stays assigned and is
		 * replaced on the next connect.
		 */
		protected void Release() throws IOException {
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
  			if (socketOut != null)
			{
				socketOut.close();
				socketOut = null;
			}
			if (socket != null && socket.isConnected() == true) {
				socket.close();
				socket = null;
			}

		}
		
		
	 	/**
	 	 * Synchronized so two callers cannot create competing instances. A request for another
	 	 * name releases the old connection first. The connection is checked on every call, so a
	 	 * socket closed by the previous job's Release is reopened here.
	 	 */
	 	public static synchronized BluetoothPrinterEscPos getInstance(String printerName) throws IOException {
	 		if (escPos==null)
	 		{
	 			escPos=new BluetoothPrinterEscPos(printerName);
	 		}else
	 		{
	 			if (printerName.equals(escPos._printerName)==false)
		 		{
	 				escPos.Release();
	 				escPos = new BluetoothPrinterEscPos(printerName);
		 		}
	 		}
	 	escPos.CheckSocketConnect();
	 	return escPos ;
	 	}
	 	
	 	/**
	 	 * Sends a comma-separated list of decimal values as raw bytes, e.g. "27,255" becomes 0x1B
	 	 * 0xFF because 255 as a short is cast to the byte -1. Text outside the short range, or
	 	 * with spaces, throws NumberFormatException, whose message is returned. An empty string
	 	 * only connects and releases.
	 	 */
	 	public static String openCashBox(String CashCmd,String deviceName) throws IOException
	 	{
	 		try
	 		{
		        getInstance(deviceName);
	 			if(CashCmd.length()> 0) {
		            String []CashCmds = CashCmd.split(",");
		            byte[] cmd = new byte[CashCmds.length];
		            for (int c= 0; c < CashCmds.length; c++) {
		                cmd[c] = (byte) ((short) Short.valueOf(CashCmds[c]));
		            }
		            escPos.write(cmd);
		        }
	        return "";
	 		}
	 		catch(Exception ex)
 			{
	 			ex.printStackTrace();
 				return ex.getMessage();
 			}
 			finally
 			{
 				if (escPos != null) {
 			            escPos.Release();
 				}
 			}
	 		
	 	}
	 	
	    /**
	     * Builds a TSC label job: setup and buffer clearing, one printText per non-blank text
	     * element, then a single PRINT. Only text elements with size 1, 2 or 9 are printed; other
	     * types and sizes neither print nor move y.
	     */
	    public static String printTag4035(JSONArray printData,String deviceName) throws IOException {
	        try
	        {
	        	getInstance(deviceName);
		        escPos.write(TSCUtils.setup(40, 35, 5, 7, 0, 4, 0));
		        escPos.write("DIRECTION 1\n".getBytes("gbk"));
		        escPos.write("SET TEAR ON\n".getBytes("gbk"));
		        escPos.write(TSCUtils.clearBuffer());
		        // y is the vertical position of the next line. Example: sizes 2 "A", 1 "", 9 "B"
		        // print "A" at y 1, leave y 61, then 91 after the blank, print "B" at 91 and end
		        // at 151.
		        int y=1;
		        int x=1;
	        	for(int i=0;i<printData.length();i++)
		        {
			        JSONObject obj = printData.getJSONObject(i);
			        String text=obj.optString(KEY_TEXT);
			        int type=obj.optInt(KEY_TYPE);
			        int size=obj.optInt(KEY_SIZE);
			        
			        if (type==PRINTTYPE_TEXT)
			        {
			        	if (size==1)
			        	{
			        		if(text.trim().length() > 0){
					        escPos.write(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 1, text));
			        		}
			        		// Size 1 advances 30 even for blank text, while sizes 2 and 9 advance
			        		// 60 for printed text and 30 for blank.
			        		y += 30;
			        	}
			        	else if (size==2)
			        	{
			        		
			        		if(text.trim().length() > 0){
					        escPos.write(TSCUtils.printText(x, y, "TSS24.BF2", 0, 2, 2, text));
					        y +=60;
			        		}
			        		else{
			        			y +=30;
			        		} 
			        	}
			        	else if (size==9)
			        	{
			        		if(text.trim().length() > 0){
					        escPos.write(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 2, text));
					        y+=60;
			        		}
			        		else{
			        			y +=30;
			        		} 
			        	}
			        }
			        else if (type==PRINTTYPE_QRCODE)
			        {
			        }
			        else if (type==PRINTTYPE_BARCODE)
			        {
			        }
			        else if (type==PRINTTYPE_IMAGEURL)
			        {
			        }
			        else if (type==PRINTTYPE_CMD)
			        {
			        }
		        }
	        	
	        	// Nothing is printed until this command, so an exception earlier in the loop
	        	// leaves the label unprinted.
	        	escPos.write("PRINT 1\n".getBytes("GBK"));
		        return "";
	        }
	        catch(Exception ex)
			{
				ex.printStackTrace();
				return ex.getMessage();
			}
			finally
			{
				if (escPos != null) {
			            escPos.Release();
				}
			}
	        
	    }

	    /**
	     * Same flow and y spacing as printTag4035, with only the setup dimensions changed.
	     */
	    public static String printTag3525(JSONArray printData,String deviceName) throws IOException {
	        try
	        {
	        	getInstance(deviceName);
		        escPos.write(TSCUtils.setup(35, 25, 5, 7, 0, 4, 0));
		        escPos.write("DIRECTION 1\n".getBytes("gbk"));
		        escPos.write("SET TEAR ON\n".getBytes("gbk"));
		        escPos.write(TSCUtils.clearBuffer());
		        int y=1;
		        int x=1;
	        	for(int i=0;i<printData.length();i++)
		        {
			        JSONObject obj = printData.getJSONObject(i);
			        String text=obj.optString(KEY_TEXT);
			        int type=obj.optInt(KEY_TYPE);
			        int size=obj.optInt(KEY_SIZE);
			        
			        if (type==PRINTTYPE_TEXT)
			        {
			        	if (size==1)
			        	{
			        		if(text.trim().length() > 0){
					        escPos.write(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 1, text));
			        		}
			        		y = y+30;
			        	}
			        	else if (size==2)
			        	{
			        		
			        		if(text.trim().length() > 0){
					        escPos.write(TSCUtils.printText(x, y, "TSS24.BF2", 0, 2, 2, text));
					        y +=60;
			        		}
			        		else{
			        			y +=30;
			        		} 
			        	}
			        	else if (size==9)
			        	{
			        		if(text.trim().length() > 0){
					        escPos.write(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 2, text));
					        y+=60;
			        		}
			        		else{
			        			y +=30;
			        		} 
			        	}
			        }
			        else if (type==PRINTTYPE_QRCODE)
			        {
			        }
			        else if (type==PRINTTYPE_BARCODE)
			        {
			        }
			        else if (type==PRINTTYPE_IMAGEURL)
			        {
			        }
			        else if (type==PRINTTYPE_CMD)
			        {
			        }
		        }
	        	
	        	escPos.write("PRINT 1\n".getBytes("GBK"));
		        return "";
	        }
	        catch(Exception ex)
			{
				ex.printStackTrace();
				return ex.getMessage();
			}
			finally
			{
				if (escPos != null) {
			            escPos.Release();
				}
			}
	    }

	    /**
	     * Prints a receipt: reset the printer, then for each element reset alignment to left and
	     * set the size before printing text, a QR bitmap, a barcode or raw command bytes, then
	     * feed, cut and beep.
	     */
	    public static String print(JSONArray printData,String printerName) throws IOException {
	       
	        try
	        {
	            getInstance(printerName);
	            escPos.initPrinter();
		        for (int i=0;i<printData.length();i++)
		        {
		        	JSONObject obj = printData.getJSONObject(i);
		        	String text=obj.optString(KEY_TEXT);
		        	int type=obj.optInt(KEY_TYPE);
		        	int size=obj.optInt(KEY_SIZE);
		        	
		        	escPos.align(0);
		        	escPos.size(size);
		        	if (type==PRINTTYPE_TEXT)
		        	{
		        		escPos.printStr(text);
		        		escPos.line(1);
		        	}
		        	else if (type==PRINTTYPE_QRCODE)
		        	{
		        		// Sends a raw center-align command before the QR bitmap; the next
		        		// element's align(0) goes back to left.
		        		escPos.write((byte)0x1B,(byte)0x61,(byte)0x01);
		        		// Renders the QR code as a 300×300 bitmap and prints it as an image; a
		        		// null bitmap prints nothing.
		        		Bitmap bitmap = MposUtils.createQRImage(text);
		        		if (bitmap != null) {
		        			escPos.image(bitmap);
		        		}
		        	}
		        	else if (type==PRINTTYPE_BARCODE)
		        	{
		        		escPos.barCode(text);
		        		escPos.line(1);
		        	}
		        	else if (type==PRINTTYPE_IMAGEURL)
		        	{
		        	}
		        	else if (type==PRINTTYPE_CMD)
		        	{
		        		// Same decimal list to byte conversion as openCashBox.
		        		if(text.length() > 0) {
		        			String []cmds = text.split(",");
		        			byte[] cmd = new byte[cmds.length];
		        			for (int c= 0; c < cmds.length; c++) {
		        				cmd[c] = (byte) ((short) Short.valueOf(cmds[c]));
		        			}
		        			escPos.write(cmd);
		        		}
		        	}

		        }

		        escPos.feedAndCut();
		        escPos.buzz();
				return "";
	        }
	        catch(Exception ex)
			{
				ex.printStackTrace();
				return ex.getMessage();
			}
			finally
			{
				if (escPos != null) {
			            escPos.Release();
				}
			}
	    }




    /**
     * ESC @ resets the printer to its defaults and is flushed right away, unlike init.
     */
    protected void initPrinter() throws IOException {
        writer.write(0x1B);
        writer.write(0x40);
        writer.flush();
    }

    /**
     * Flushes after each newline, so every line also pushes out any text still buffered in writer.
     */
    private BluetoothPrinterEscPos line(int lineNum) throws IOException {
        for (int i = 0; i < lineNum; i++) {
            writer.write("\n");
            writer.flush();
        }
        return this;
    }
    /**
     * ESC - with 2 turns on a thicker underline; underlineOff sends 0 to end it. Both do nothing
     * when flag is false.
     */
    private BluetoothPrinterEscPos underline(boolean flag) throws IOException {
        if (flag) {
            writer.write(0x1B);
            writer.write(0x2D);
            writer.write(0x02);
        }
        return this;
    }

    private BluetoothPrinterEscPos underlineOff(boolean flag) throws IOException {
        if (flag) {
            writer.write(0x1B);
            writer.write(0x2D);
            writer.write(0x00);
        }
        return this;
    }

    /**
     * ESC E with a non-zero value enables bold; boldOff sends 0.
     */
    private BluetoothPrinterEscPos bold(boolean flag) throws IOException {
        if (flag) {
            writer.write(0x1B);
            writer.write(0x45);
            writer.write(0x0F);
        }
        return this;
    }

    private BluetoothPrinterEscPos boldOff(boolean flag) throws IOException {
        if (flag) {
            writer.write(0x1B);
            writer.write(0x45);
            writer.write(0x00);
        }
        return this;
    }

    /**
     * ESC a with 0, 1 or 2 for left, center or right; the value is written unchecked and not
     * flushed.
     */
    private BluetoothPrinterEscPos align(int position) throws IOException {
        writer.write(0x1B);
        writer.write(0x61);
        writer.write(position);
        return this;
    }

    /**
     * 打印机初始化
     */
    private BluetoothPrinterEscPos init() throws IOException {
        writer.write(0x1B);
        writer.write(0x40);
        return this;
    }

    /**
     * Like align but folds any position other than 1 or 2 to left.
     */
    protected BluetoothPrinterEscPos alignQr(int position, int moduleSize) throws IOException {
        writer.write(0x1B);
        writer.write(0x61);
        if (position == 1) {
            writer.write(0x01);
        } else if (position == 2) {
            writer.write(0x02);
        } else {
            writer.write(0x00);
        }
        return this;
    }

    /**
     * Pads with spaces by size index, e.g. 3 gives 20 spaces; 8 to 10 all give 30 and other values
     * nothing.
     */
    private void centerQr(int i) throws IOException {
        switch (i) {
            case 1:
                printSpace(16);
                break;
            case 2:
                printSpace(18);
                break;
            case 3:
                printSpace(20);
                break;
            case 4:
                printSpace(22);
                break;
            case 5:
                printSpace(24);
                break;
            case 6:
                printSpace(26);
                break;
            case 7:
                printSpace(28);
                break;
            case 8:
                printSpace(30);
                break;
            case 9:
                printSpace(30);
                break;
            case 10:
                printSpace(30);
                break;
            default:
                break;
        }
    }

    /**
     * Same padding scheme for right placement, e.g. 4 gives 23 spaces.
     */
    private void rightQr(int i) throws IOException {
        switch (i) {
            case 1:
                printSpace(14);
                break;
            case 2:
                printSpace(17);
                break;
            case 3:
                printSpace(20);
                break;
            case 4:
                printSpace(23);
                break;
            case 5:
                printSpace(26);
                break;
            case 6:
                printSpace(28);
                break;
            default:
                break;
        }
    }

    private void printSpace(int num) throws IOException {
        for (int i = 0; i < num; i++) {
            writer.write(" ");
        }
        writer.flush();
    }

    /**
     * 设置字号
     *
     * @param fontId 字号 1~9，其他值为默认大小
     */
    private BluetoothPrinterEscPos size(int fontId) throws IOException {
        // GS ! takes width multiplier minus one in the high nibble and height multiplier minus one
        // in the low nibble, so 2 gives 0x11 (double width and height) and 9 gives 0x01 (double
        // height, normal width).
        int size = 0;
        switch (fontId) {
            case 1:
                size = 0x00;
                break;
            case 2:
                size = 0x11;
                break;
            case 3:
                size = 0x22;
                break;
            case 4:
                size = 0x33;
                break;
            case 5:
                size = 0x44;
                break;
            case 6:
                size = 0x55;
                break;
            case 7:
                size = 0x66;
                break;
            case 8:
                size = 0x77;
                break;
            case 9:
                size = 0x01;
                break;
            default:
                size = 0x00;
        }
        writer.write(0x1D);
        writer.write(0x21);
        writer.write(size);
        return this;
    }

    /**
     * 设置字号为默认大小
     */
    private BluetoothPrinterEscPos sizeReset() throws IOException {
        // Uses ESC ! rather than the GS ! that size uses.
        writer.write(0x1B);
        writer.write(0x21);
        writer.write(0x00);
        return this;
    }

    /**
     * 换行并且切纸
     */
    private BluetoothPrinterEscPos feedAndCut() throws IOException {
        // GS V in the form that takes a feed amount (0x42) before cutting.
        writer.write(0x1d);
        writer.write(0x56);
        writer.write(0x41);
        writer.write(0x42);
        writer.flush();
        return this;
    }

    /**
     * 打印完后蜂鸣的指令
     */
    private BluetoothPrinterEscPos buzz() throws IOException {
        write((byte) 0x1B, (byte) 0x43, (byte) 0x02, (byte) 0x03, (byte) 0x03);
        return this;
    }

    /**
     * 打印条码
     *
     * @param str 条码内容
     */
    private BluetoothPrinterEscPos barCode(String str) throws IOException {
        // GS k with system 67 and an explicit length byte; the length is str.length() in chars,
        // which equals the byte count only for single-byte characters.
        writer.write(0x1D);
        writer.write(0x6b);
        writer.write(67);
        writer.write(str.length());
        writer.write(str);
        writer.flush();
        return this;
    }

    /**
     * 用 GS ( k 指令打印二维码
     *
     * @param position 1 居中，2 居右，其他居左
     * @param content  二维码内容
     */
    private BluetoothPrinterEscPos qrCode(int position, String content) throws IOException {
        // Length is taken in GBK bytes, the same encoding writer uses for content. Store (0x50),
        // error level (0x45), module size (0x43) and print (0x51) must be sent in this order.
        int len = content.getBytes(encoding).length;
        int moduleSize = 10;
        alignQr(position, moduleSize);
        writer.write(0x1D);
        writer.write("(k");
        writer.write(len + 3);
        writer.write(0x00);
        writer.write(0x31);
        writer.write(0x50);
        writer.write(0x30);
        writer.write(content);

        writer.write(0x1D);
        writer.write("(k");
        writer.write(0x03);
        writer.write(0x00);
        writer.write(0x31);
        writer.write(0x45);
        //写入纠错等级：48→L级，能纠错7%
        writer.write(0x30);

        writer.write(0x1D);
        writer.write("(k");
        writer.write(0x03);
        writer.write(0x00);
        writer.write(0x31);
        writer.write(0x43);
        //写入二维码模块单元的尺寸
        writer.write(moduleSize);

        writer.write(0x1D);
        writer.write("(k");
        writer.write(0x03);
        writer.write(0x00);
        writer.write(0x31);
        writer.write(0x51);
        writer.write(0x30);
        writer.flush();
        return this;
    }

    /**
     * 以 24 点位图模式打印图片，非白色像素打印为黑点
     *
     * @param bmp 要打印的图片
     */
    private BluetoothPrinterEscPos image(Bitmap bmp) throws IOException {
        // ESC 3 0 sets line spacing to zero so consecutive 24-dot bands touch without gaps; ESC 2
        // after the last band sets it back to the default for the lines that follow.
        byte[] cmd = new byte[]{27, 51, 0};
        write(cmd);

        byte []codecontent = new byte[3];
        // ESC * mode 33 prints 24-dot columns; the width goes little-endian, e.g. width 300 gives
        // 44 and 1.
        byte [] c = new byte[] { 27, 42, 0, 0, 0 };
        c[2] = 33;
        c[3] = (byte) (bmp.getWidth() % 256);
        c[4] = (byte) (bmp.getWidth() / 256);
        // Runs height/24 + 1 bands: height 300 gives 13, the last holding rows 288–299, and rows
        // past the bitmap stay zero.
        for (int i = 0; i < (bmp.getHeight() / 24) + 1; i++) {
            write(c);
            for (int j = 0; j < bmp.getWidth(); j++) {
                for (int k = 0; k < 24; k++) {
                    if (((i * 24) + k) < bmp.getHeight()) { // if within the
                        // BMP size
                        if (bmp.getPixel(j, (i * 24) + k) != Color.WHITE) {
                            // Each column packs 24 rows into 3 bytes, top row in the high bit;
                            // e.g. k = 10 sets bit 128>>2 = 32 of byte 1. Adding 128 into a byte
                            // wraps to -128 but still sets the right bit.
                            codecontent[k / 8] += 128 >> (k % 8);
                        }
                    }
                }
                write(codecontent);
                codecontent[0] = 0;
                codecontent[1] = 0;
                codecontent[2] = 0;
            }
            // CR LF ends the band so the paper advances by exactly the 24 dots just sent.
            write(new byte[] { 13, 10 });
        }
        write((byte) 27, (byte) 50);
		return this;
	}

    /**
     * Returns 1 for dark pixels (gray under 128) and 0 for light or out-of-range ones, e.g. pure
     * red gives gray 76 and so 1.
     */
    public static byte px2Byte(int x, int y, Bitmap bit) {
        byte b;
        if (x < bit.getWidth() && y < bit.getHeight()) {

            int pixel = bit.getPixel(x, y);
            int red = (pixel & 0x00ff0000) >> 16; // 取高两位
            int green = (pixel & 0x0000ff00) >> 8; // 取中两位
            int blue = pixel & 0x000000ff; // 取低两位
            int gray = RGB2Gray(red, green, blue);
            if (gray < 128) {
                b = 1;
            } else {
                b = 0;
            }
        } else {
            b = 0;
        }
        return b;
    }
    /**
     * 将彩色转换为灰度
     */
    private static int RGB2Gray(int r, int g, int b) {
        // Weighted sum of the channels, truncated toward zero; 255 on all three gives 254.
        return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); // 灰度转化公式
    }


    /**
     * Writes straight to socketOut after flushing writer, so commands still buffered in writer go
     * out ahead of these bytes.
     */
    private void write(byte... data) throws IOException {
        writer.flush();
        socketOut.write(data);
        socketOut.flush();
    }


    /**
     * Text is encoded with GBK by writer and flushed at once.
     */
    private BluetoothPrinterEscPos printStr(String str) throws IOException {
        writer.write(str);
        writer.flush();
        return this;
    }
}
