/*
 * Sends print jobs to a USB printer found by name through UsbPrinter, turning a JSON array of
 * items into raw command bytes. The static entry points openCashBox, print, printTag4035 and
 * printTag3525 each fetch the shared instance through getInstance and write through the writer
 * overloads. Each one releases the USB connection in finally, so every job opens a new connection
 * through GetDeviceConnection. All writes funnel into writer(byte[]), which bulk-transfers to the
 * endpoint held in UsbPrinterDeviceInfo. Each entry point returns an empty string on success or
 * the caught exception's message on failure.
 */
package com.caldalin.mpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.caldalin.plugins.MposUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsbPrinterEscPos {

	private String _printerName = "";
	/**
	 * Charset for every string written and for the QR payload length in qrCode; changing it
	 * changes the bytes sent for non-ASCII text.
	 */
	private static String encoding = "GBK";
	private UsbPrinterDeviceInfo _deviceInfo = null;
	/**
	 * Shared instance used by the static entry points. getInstance replaces it when a different
	 * printer name is requested, and DisposeDevice clears its device info.
	 */
	private static  UsbPrinterEscPos escPos =null;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	
	/**
	 * JSON keys read from each print item; a missing key yields optString's empty string or
	 * optInt's 0.
	 */
	static String KEY_TEXT = "text";
	static String KEY_TYPE = "type";
	static String KEY_SIZE = "size";

	/**
	 * Item type codes matched against the "type" value. Codes that match none of these, including
	 * 0 from a missing key, add no content of their own.
	 */
	static int PRINTTYPE_TEXT = 1;
	static int PRINTTYPE_IMAGEURL = 2;
	static int PRINTTYPE_BARCODE = 3;
	static int PRINTTYPE_QRCODE = 4;
	static int PRINTTYPE_CMD = 5;
	

	/**
	 * Throws at once when no matching device is found, so a constructed instance always starts
	 * with device info.
	 */
	public UsbPrinterEscPos(String printerName) throws Exception {

		_printerName = printerName;
		_deviceInfo = new UsbPrinter().GetUsbPrinterDeviceInfo(printerName);
		if (_deviceInfo == null) {
			throw new Exception("找不到打印机");
		}
	}
	
	/**
	 * Closes only the connection. _deviceInfo is kept, so the next GetDeviceConnection can reopen
	 * the same device.
	 */
	public void Release() throws IOException {
		if (mUsbDeviceConnection != null) {
			mUsbDeviceConnection.close();
			mUsbDeviceConnection = null;
		}
	}

	/**
	 * Used on USB detach. Closing the connection and dropping the device info makes the next
	 * GetDeviceConnection look the printer up again by name.
	 */
	public static void DisposeDevice() throws IOException {
		if (escPos != null) {
			escPos.Release();
			escPos._deviceInfo = null;
		}
	}

	/**
	 * Returns the cached connection when one is open. Otherwise it resolves the device, opens it
	 * and claims interface 0 with force set, then caches the connection until Release.
	 */
	public UsbDeviceConnection GetDeviceConnection() throws Exception {
		if (mUsbDeviceConnection != null)
			return mUsbDeviceConnection;
		// Device info is null after DisposeDevice. An empty printer name skips the lookup and
		// falls through to the final throw.
		if (_deviceInfo == null) {
			if (!_printerName.equals("")) {
				_deviceInfo = new UsbPrinter()
						.GetUsbPrinterDeviceInfo(_printerName);
				if (_deviceInfo == null) {
					throw new Exception("找不到打印机");
				}
			}

		}
		if (_deviceInfo != null) {
			UsbManager mUsbManager = (UsbManager) MPOSApplication.CONTEXT
					.getSystemService(Context.USB_SERVICE);
			// With permission already granted, the stored device is opened directly.
			if (mUsbManager.hasPermission(_deviceInfo.getSubDevice())) {
				mUsbDeviceConnection = mUsbManager
						.openDevice(_deviceInfo.getSubDevice());
				UsbInterface usbInterface = _deviceInfo.getSubDevice()
						.getInterface(0);
				mUsbDeviceConnection.claimInterface(usbInterface, true);
			} else {
				// Without permission, the device is looked up again and an open is still tried; a
				// null connection means it could not be opened.
				_deviceInfo = new UsbPrinter()
						.GetUsbPrinterDeviceInfo(_printerName);
				mUsbDeviceConnection = mUsbManager
						.openDevice(_deviceInfo.getSubDevice());
				if (mUsbDeviceConnection == null) {
					// 没有权限打不开设备：请求权限
					new UsbPrinter().ScanUsbPrinters();
					throw new Exception("没有USB打印机权限");
				}
				UsbInterface usbInterface = _deviceInfo.getSubDevice()
						.getInterface(0);
				mUsbDeviceConnection.claimInterface(usbInterface, true);

			}
			return mUsbDeviceConnection;
		} else {
			throw new Exception("找不到打印机");
		}
	}
	/**
	 * Synchronized so concurrent callers share one instance. Repeating a name returns the same
	 * object, while a different name builds a new instance in place of the old one.
	 */
	public synchronized static UsbPrinterEscPos getInstance(String printName) throws Exception {
		if (escPos == null || !printName.equals(escPos._printerName)) {
			escPos = new UsbPrinterEscPos(printName);
		}
		return escPos;

	}
	
	/**
	 * Every write ends here. Null or empty arrays send nothing. The second GetDeviceConnection
	 * call returns the connection cached by the first. bulkTransfer waits up to 5000 ms, and a
	 * result of -1 becomes an exception that aborts the rest of the job in the calling entry
	 * point.
	 */
	private void writer(byte[] bytes) throws Exception {
		if (bytes == null || bytes.length == 0)
			return;
		if (GetDeviceConnection() == null)
			return;
		int result = GetDeviceConnection().bulkTransfer(
				_deviceInfo.getPrintEndPoint(), bytes, bytes.length, 5000);
		if (result == -1) {
			throw new Exception("连接打印机超时");
		}
	}

	private void writer(byte sbyte) throws Exception {
		writer(new byte[] { sbyte });
	}
	/**
	 * Only the low 8 bits are kept, so 17 is sent as 0x11 and 300 as 44.
	 */
	private void writer(int sbyte) throws Exception {
		writer(new byte[] { (byte) sbyte });
	}
	/**
	 * Encodes with the GBK charset. An UnsupportedEncodingException is printed and the string is
	 * skipped rather than thrown.
	 */
	private void writer(String str) throws Exception {
		try {
			writer(str.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * cashCmd is a comma-separated list of decimal numbers sent as raw bytes, so "16,20,1" becomes
	 * three bytes: 16, 20 and 1. An empty string sends nothing.
	 */
	public static String openCashBox(String cashCmd,String deviceName) throws IOException {
		try {
			getInstance(deviceName);
			if (cashCmd.length() > 0) {
				String[] cmds = cashCmd.split(",");
				byte[] bytes = new byte[cmds.length];
				for (int c = 0; c < cmds.length; c++) {
					// Parsed as a short and then cast, so 200 becomes the byte 0xC8 and 300 wraps
					// to 44. Text that is not a number throws NumberFormatException, whose message
					// is returned.
					bytes[c] = (byte) Short.valueOf(cmds[c]).shortValue();
				}
				escPos.writer(bytes);
			}
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}
		}
	}

	/**
	 * Builds a label job: setup and clear-buffer commands from TSCUtils, one text command per text
	 * item, then a print command. x stays at 1 while y advances per item. For example, sizes 1 and
	 * 2 followed by a blank size 1 place rows at y 1, 31 and 91 and leave y at 121.
	 */
	public static String printTag4035(JSONArray printData,String deviceName) throws IOException {
		try {
			getInstance(deviceName);
			escPos.writer(TSCUtils.setup(40, 35, 5, 7, 0, 4, 0));
			escPos.writer("DIRECTION 1\n");
			escPos.writer("SET TEAR ON\n");
			escPos.writer(TSCUtils.clearBuffer());
			int x = 1;
			int y = 1;
			for (int i = 0; i < printData.length(); i = i + 1) {
				JSONObject obj = printData.getJSONObject(i);
				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);

				// Size 1 always advances 30, even when the text is blank. Sizes 2 and 9 advance 60
				// only when text is printed and 30 otherwise. Any other size prints nothing and
				// leaves y unchanged.
				if (type == PRINTTYPE_TEXT) {
					if (size == 1) {
						if (text.trim().length() > 0) {
							escPos.writer(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 1,
									text));
						}
						y = y + 30;
					} else if (size == 2) {
						if (text.trim().length() > 0) {
							escPos.writer(TSCUtils.printText(x, y, "TSS24.BF2", 0, 2, 2,
									text));
							y = y + 60;
						} else {
							y = y + 30;
						}
					} else if (size == 9) {
						if (text.trim().length() > 0) {
							escPos.writer(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 2,
									text));
							y = y + 60;
						} else
							y = y + 30;
					}
				} else if (type == PRINTTYPE_QRCODE) {
				} else if (type == PRINTTYPE_BARCODE) {

				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {

				}
			}
			// The trailing print command is sent even when no item produced text.
			escPos.writer("PRINT 1\n".getBytes(encoding));
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}
		}
	}

	/**
	 * Lays items out exactly as printTag4035 does; only the TSCUtils.setup arguments differ.
	 */
	public static String printTag3525(JSONArray printData,String deviceName) throws IOException {
		try {
			getInstance(deviceName);
			escPos.writer(TSCUtils.setup(35, 25, 5, 7, 0, 4, 0));
			escPos.writer("DIRECTION 1\n");
			escPos.writer("SET TEAR ON\n");
			escPos.writer(TSCUtils.clearBuffer());
			int x = 1;
			int y = 1;
			for (int i = 0; i < printData.length(); i = i + 1) {
				JSONObject obj = printData.getJSONObject(i);
				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);

				if (type == PRINTTYPE_TEXT) {
					if (size == 1) {
						if (text.trim().length() > 0) {
							escPos.writer(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 1,text));
							
						}
						y = y + 30;
					} else if (size == 2) {
						if (text.trim().length() > 0) {
							escPos.writer(TSCUtils.printText(x, y, "TSS24.BF2", 0, 2, 2,text));
							y = y + 60;
						} else {
							y = y + 30;
						}
					} else if (size == 9) {
						if (text.trim().length() > 0) {
							escPos.writer(TSCUtils.printText(x, y, "TSS24.BF2", 0, 1, 2,text));
							y = y + 60;
						} else
							y = y + 30;
					}
				} else if (type == PRINTTYPE_QRCODE) {
				} else if (type == PRINTTYPE_BARCODE) {

				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {

				}
			}
			escPos.writer("PRINT 1\n".getBytes(encoding));
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}

		}
	}

	/**
	 * Receipt job: initialise, then send left alignment and a font size before each item's
	 * content, then cut and buzz once at the end. Because align(0) and size run before the type
	 * check, every item resets alignment and size, even one with an unmatched type.
	 */
	public static String print(JSONArray printData,String deviceName) throws IOException {
		try {
			getInstance(deviceName);
			escPos.initPrinter();
			for (int i = 0; i < printData.length(); i = i + 1) {
				JSONObject obj = printData.getJSONObject(i);
				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);
				escPos.align(0);
				escPos.size(size);
				if (type == PRINTTYPE_TEXT) {
					escPos.printStr(text);
					escPos.line(1);
				} else if (type == PRINTTYPE_QRCODE) {
					// Sends the same bytes align(1) would, so the QR bitmap is centred; the next
					// item's align(0) undoes it.
					escPos.writer(new byte[] { 0x1B, 0x61, 0x01 });
					// The QR is drawn as a bitmap through image(). A null bitmap from
					// MposUtils.createQRImage prints nothing.
					Bitmap bitmap=	MposUtils.createQRImage(text);
					if(bitmap!=null)
						escPos.image(bitmap);
				} else if (type == PRINTTYPE_BARCODE) {
					escPos.barCode(text);
					escPos.line(1);
				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {
					// Raw bytes use the same comma-separated decimal format and parsing as
					// openCashBox.
					if (text.length() > 0) {
						String[] cmds = text.split(",");
						byte[] bytes = new byte[cmds.length];
						for (int c = 0; c < cmds.length; c++) {
							bytes[c] = (byte) Short.valueOf(cmds[c])
									.shortValue();
						}
						escPos.writer(bytes);
					}
				}

			}
			// Reached only when every item wrote without error; a failure skips both the cut and
			// the buzz.
			escPos.feedAndCut();
			escPos.buzz();
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}

		}
	}

	/**
	 * Sends the same two bytes as init() and is called once at the start of print.
	 */
	protected void initPrinter() throws Exception {
		this.writer(0x1b);
		this.writer(0x40);
	}

	/**
	 * 换行
	 */
	private UsbPrinterEscPos line(int lineNum) throws Exception {
		for (int i = 0; i < lineNum; i++) {
			this.writer("\n");
		}
		return this;
	}

	/**
	 * 下划线
	 */
	private UsbPrinterEscPos underline(boolean flag) throws Exception {
		if (flag) {
			this.writer(0x1B);
			this.writer(0x2D);
			this.writer(0x02);
		}
		return this;
	}

	private UsbPrinterEscPos underlineOff(boolean flag) throws Exception {
		if (flag) {
			this.writer(0x1B);
			this.writer(0x2D);
			this.writer(0x00);
		}
		return this;
	}

	/**
	 * 粗体
	 */
	private UsbPrinterEscPos bold(boolean flag) throws Exception {
		if (flag) {
			this.writer(0x1B);
			this.writer(0x45);
			this.writer(0x0F);
		}
		return this;

	}

	private UsbPrinterEscPos boldOff(boolean flag) throws Exception {
		if (flag) {
			this.writer(0x1B);
			this.writer(0x45);
			this.writer(0x00);
		}
		return this;

	}

	/**
	 * 对齐
	 */
	private UsbPrinterEscPos align(int position) throws Exception {
		this.writer(0x1B);
		this.writer(0x61);
		this.writer(position);// 0,1,2//left,center,right
		return this;
	}

	/**
	 * 初始化
	 */
	private UsbPrinterEscPos init() throws Exception {
		this.writer(0x1B);
		this.writer(0x40);
		return this;
	}

	/**
	 * 条码对齐方式
	 */
	protected UsbPrinterEscPos alignQr(int position, int moduleSize)
			throws Exception {
		this.writer(0x1B);
		this.writer(0x61);
		if (position == 1) {
			this.writer(0x01);
		} else if (position == 2) {
			this.writer(0x02);
		} else {
			this.writer(0x00);
		}
		return this;
	}

	/**
	 * 条码居中
	 */
	private void centerQr(int moduleSize) throws Exception {
		// Pads with spaces written one at a time through writer(String). The count rises by 2 per
		// module size, from 16 at size 1 to 30 at size 8, and stays 30 for sizes 9 and 10. Other
		// sizes write nothing.
		switch (moduleSize) {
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
		}
	}

	/**
	 * 二维码居右
	 */
	private void rightQr(int moduleSize) throws Exception {
		// Sizes 1 to 6 pad with 14 to 28 spaces; other sizes write nothing.
		switch (moduleSize) {
		case 1:
			this.printSpace(14);
			break;
		case 2:
			this.printSpace(17);
			break;
		case 3:
			this.printSpace(20);
			break;
		case 4:
			this.printSpace(23);
			break;
		case 5:
			this.printSpace(26);
			break;
		case 6:
			this.printSpace(28);
			break;
		}
	}

	/**
	 * Each space is a separate USB bulk transfer.
	 */
	private void printSpace(int length) throws Exception {
		for (int i = 0; i < length; i++) {
			this.writer(" ");
		}
	}

	/**
	 * 字体大小
	 */
	private UsbPrinterEscPos size(int size) throws Exception {
		// Maps the item size to the command's third byte. Sizes 1 to 8 give 17 per step above size
		// 1, so size 3 gives 34 and size 8 gives 119. Size 9 gives 1, and anything else, including
		// 0 from a missing key, gives 0.
		int fontSize = 0;
		switch (size) {
		case 1:
			fontSize = 0;
			break;
		case 2:
			fontSize = 17;
			break;
		case 3:
			fontSize = 34;
			break;
		case 4:
			fontSize = 51;
			break;
		case 5:
			fontSize = 68;
			break;
		case 6:
			fontSize = 85;
			break;
		case 7:
			fontSize = 102;
			break;
		case 8:
			fontSize = 119;
			break;
		case 9:
			fontSize = 1;
			break;
		default:
			fontSize = 0;
			break;

		}
		this.writer(0x1D);
		this.writer(0x21);
		this.writer(fontSize);
		return this;
	}

	/**
	 * 字体大小还原
	 */
	private UsbPrinterEscPos sizeReset() throws Exception {
		// Begins with 0x1B rather than the 0x1D that size() sends.
		this.writer(0x1B);
		this.writer(0x21);
		this.writer(0x00);
		return this;
	}

	/**
	 * 切纸
	 */
	private UsbPrinterEscPos feedAndCut() throws Exception {
		this.writer(0x1D);
		this.writer(0x56);
		this.writer(0x41);
		this.writer(0x00);
		return this;
	}

	/**
	 * 蜂鸣
	 */
	private UsbPrinterEscPos buzz() throws Exception {
		this.writer(new byte[] { 0x1B, 0x43, 0x02, 0x03, 0x03 });
		return this;
	}

	/**
	 * 打印条码
	 */
	private UsbPrinterEscPos barCode(String value) throws Exception {
		this.writer(0x1D);
		this.writer(0x6B);
		this.writer(0x43);
		// The length goes out as one byte ahead of the data, so "12345" sends 5 and then the five
		// characters.
		this.writer(value.length());
		this.writer(value);
		return this;
	}

	/**
	 * 打印QR码
	 */
	private UsbPrinterEscPos qrCode(int position, String qrData)
			throws Exception {
		// The length is measured on the GBK bytes that are actually sent. L carries len + 3 as one
		// byte and H is fixed at 0, so a 20-byte payload sends L = 23.
		int len = qrData.getBytes(encoding).length;
		// Passed both to alignQr, which does not read it, and to the module-size block below.
		int moduleSize = 10;
		alignQr(position, moduleSize);
		
		this.writer(0x1D);
		this.writer("(k");
		this.writer(len + 3); // L
		this.writer(0x00); // H
		this.writer(0x31); // cn=49
		this.writer(0x50);
		this.writer(0x30);
		this.writer(qrData); // barcode data

		this.writer(0x1D);
		this.writer("(k");
		this.writer(0x03); // L
		this.writer(0x00); // H
		this.writer(0x31); // CN
		this.writer(0x45); // <Function 69>
		this.writer(0x30); // n
		
		this.writer(0x1D);
		this.writer("(k");
		this.writer(0x03); // L
		this.writer(0x00); // H
		this.writer(0x31); // CN
		this.writer(0x43); // <Function 67>
		this.writer(moduleSize); // n
		
		this.writer(0x1D);
		this.writer("(k");
		this.writer(0x03); // L
		this.writer(0x00); // H
		this.writer(0x31); // cn
		this.writer(0x51); // fn
		this.writer(0x30);

		return this;
	}
	
	/**
	 * 打印图片
	 */
	private UsbPrinterEscPos image(Bitmap bmp) throws Exception {
		// These opening bytes change the line spacing for the bands, and the closing two bytes
		// restore it, as the note below states. data is then reused as the three-byte column
		// buffer.
		byte[] data = new byte[] { 27, 51, 0 };

		this.writer(data);
		data[0] = 0x00;
		data[1] = 0x00;
		data[2] = 0x00;
		
		byte[] escBmp = new byte[] { 27, 42, 0, 0, 0 };
		
		escBmp[2] = 33;
		// Width goes out as a low byte then a high byte, so a width of 300 gives 44 and 1.
		escBmp[3] = (byte) (bmp.getWidth() % 256);
		escBmp[4] = (byte) (bmp.getWidth() / 256);

		// The image is drawn in bands of 24 rows, with height/24 + 1 bands. A height of 50 gives 3
		// bands, the last holding only rows 48 and 49 plus blank padding. An exact multiple such
		// as 48 still adds a fully blank third band.
		for (int i = 0; i < (bmp.getHeight() / 24 + 1); i++) {
			this.writer(escBmp);
			for (int j = 0; j < bmp.getWidth(); j++) {
				for (int k = 0; k < 24; k++) {
					if (((i * 24) + k) < bmp.getHeight()) {
						// 非白色像素置位
						if (bmp.getPixel(j, (i * 24) + k) != Color.WHITE) {
							// Row k of the band sets one bit, with the top pixel in the high bit
							// of byte k/8; k = 10 adds 128 >> 2 = 32 to data[1]. Any pixel that is
							// not exactly Color.WHITE counts as dark, so light grey prints black.
							data[k / 8] += (128 >> (k % 8));
						}
					}
				}
				// 每列结束
				this.writer(data);
				// Reset after each column so its bits do not carry into the next column.
				data[0] = 0x00;
				data[1] = 0x00;
				data[2] = 0x00;
			}
			// 换行 "\r\n"
			this.writer(new byte[] { 0x0D, 0x0A });
		}
		// 恢复默认行间距
		this.writer(new byte[] { 27, 50 });
		return this;
	}

	/**
	 * 为每个像素进行转换成黑白打印
	 * 
	 * @param x
	 * @param y
	 * @param bit
	 */
	public static byte px2Byte(int x, int y, Bitmap bit) {
		// Returns 1 for a pixel whose RGB2Gray value is below 128, and 0 for a lighter or
		// out-of-range pixel. Alpha is ignored. Pure red (255, 0, 0) gives gray 76, so it returns
		// 1.
		int bl = 0;
		if (x < bit.getWidth() && y < bit.getHeight()) {
			int pixel = bit.getPixel(x, y);
			int red = (pixel & 0x00FF0000) >> 16;
			int green = (pixel & 0x0000FF00) >> 8;
			int blue = pixel & 0x000000FF;
			if (RGB2Gray(red, green, blue) < 128) {
				bl = 1;
			}
		}
		return (byte) bl;
	}

	/**
	 * 图片灰度的转化
	 */
	private static int RGB2Gray(int r, int g, int b) {
		// The weighted sum is truncated to an int. (200, 200, 200) gives 200, because the weights
		// total 1.0.
		return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); // 灰度转化公式
	}

	/**
	 * 打印文本
	 */
	private UsbPrinterEscPos printStr(String str) throws Exception {

		this.writer(str);
		return this;
	}

}
