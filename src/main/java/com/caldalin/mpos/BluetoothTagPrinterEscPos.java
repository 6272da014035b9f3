/*
 * Drives a Bluetooth receipt or label printer over an RFCOMM socket. Receipts use ESC/POS byte
 * commands, and labels use text commands built partly with TSCUtils. Every public static entry
 * point takes the same path: getInstance finds the paired device by name and connects, the method
 * streams commands through the shared instance, and a finally block calls Release, so each call
 * opens and closes its own connection. Bytes leave either as characters through a GBK
 * OutputStreamWriter or raw through write, both on the same socket stream. Each entry point
 * returns an empty string on success and the exception message on failure.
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

public class BluetoothTagPrinterEscPos {

	/**
	 * Charset of the writer, so printed text and the byte lengths computed in qrCode are both GBK.
	 */
	private static String encoding = "GBK";
	/**
	 * Shared by all static entry points; getInstance replaces it when a different printer name is
	 * requested.
	 */
	private static BluetoothTagPrinterEscPos escPos = null;
	/**
	 * Keys read from each JSON item of a print job.
	 */
	static String KEY_TEXT = "text", KEY_TYPE = "type", KEY_SIZE = "size";
	/**
	 * Values of an item's type field; label printing only produces output for PRINTTYPE_TEXT.
	 */
	static int PRINTTYPE_TEXT = 1, PRINTTYPE_IMAGEURL = 2,
			PRINTTYPE_BARCODE = 3, PRINTTYPE_QRCODE = 4, PRINTTYPE_CMD = 5;

	/**
	 * Null until CheckSocketConnect binds it to the socket, and nulled again by Release; writer
	 * wraps this same stream.
	 */
	private OutputStream socketOut = null;
	private OutputStreamWriter writer = null;
	private BluetoothSocket socket = null;
	private String _printerName = "";
	private BluetoothDevice device = null;

	/**
	 * Only stores the name; lookup and connection wait until CheckSocketConnect.
	 */
	public BluetoothTagPrinterEscPos(String printerName) throws IOException {
		_printerName = printerName;
	}

	/**
	 * Looks the device up once and caches it; when no paired device has this name it throws, which
	 * CheckSocketConnect catches.
	 */
	private void GetDevice() throws Exception {

		if (device == null) {
			device = new MPOSBluetoothDevice().GetDevice(_printerName);
			if (device == null) {
				throw new Exception("找不到蓝牙打印机");
			}
		}
	}

	/**
	 * 检查连接是否存在，如没有则主动连接。
	 * 
	 * @throws IOException
	 */
	protected void CheckSocketConnect() throws IOException {

		// Connects only when there is no socket or it has dropped, so a live connection is reused
		// as is.
		if (socket == null || !socket.isConnected()) {
			try {

				GetDevice();

				// 打开蓝牙连接
				try {
					// Opens an RFCOMM socket for a fixed service UUID; connect blocks until linked
					// or failed.
					socket = device
							.createRfcommSocketToServiceRecord(UUID
									.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					socket.connect();
				} catch (IOException exception) {
					// On connect failure the socket is closed and a generic exception goes to the
					// outer catch.
					try {
						socket.close();
					} catch (IOException e) {
						throw new Exception("打开设备异常");
					}
					throw new Exception("打开设备异常");
				}

				// Streams from an earlier socket are closed before new ones are bound to this
				// socket.
				if (socketOut != null) {
					socketOut.close();
					socketOut = null;
				}

				if (writer != null) {
					writer.close();
					writer = null;
				}

				socketOut = socket.getOutputStream();
				writer = new OutputStreamWriter(socketOut, encoding);
			} catch (Exception ex) {
				// The failure is thrown on with its message, so getInstance fails and the entry
				// point's catch reports the real reason.
				Release();
				throw new IOException(ex.getMessage(), ex);
			}
		}

	}

	/**
	 * 释放打印机连接
	 * 
	 * @throws IOException
	 */
	protected void Release() throws IOException {

		// The writer goes first, so what it still buffers is flushed into the open stream before
		// that closes.
		if (writer != null) {
			writer.close();
			writer = null;
		}

		if (socketOut != null) {
			socketOut.close();
			socketOut = null;
		}

		// The socket is nulled only while connected; a dropped socket is left, and
		// CheckSocketConnect still reconnects because isConnected is false.
		if (socket != null && socket.isConnected()) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * 获取打印机实例并检查连接
	 * 
	 * @param printerName
	 * @throws IOException
	 */
	public synchronized static BluetoothTagPrinterEscPos getInstance(
			String printerName) throws IOException {

		if (escPos == null) {
			escPos = new BluetoothTagPrinterEscPos(printerName);
		} else {
			// Same name reuses the instance and its cached device; a new name releases the old
			// connection first.
			if (!printerName.equals(escPos._printerName)) {
				escPos.Release();
				escPos = new BluetoothTagPrinterEscPos(printerName);
			}
		}

		// Checked on every call because each entry point releases the connection when it finishes.
		escPos.CheckSocketConnect();
		return escPos;
	}

	public static String openCashBox(String cashCmd, String deviceName)
			throws IOException {
		try {
			getInstance(deviceName);
			// cashCmd is a comma-separated list of decimal numbers; an empty string sends nothing.
			if (cashCmd.length() > 0) {
				String[] cmds = cashCmd.split(",");
				byte[] bytes = new byte[cmds.length];
				for (int c = 0; c < cmds.length; c++) {
					// Parsed as a short and truncated to a byte, e.g. "10,200" gives 0x0A and
					// 0xC8; a non-number throws NumberFormatException, caught below.
					bytes[c] = (byte) Short.valueOf(cmds[c]).shortValue();
				}
				escPos.write(bytes);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			// Always releases, so the next call reconnects.
			if (escPos != null) {
				escPos.Release();
			}
		}

		return "";
	}

	/**
	 * 标签打印
	 * 
	 * @param printData
	 *            : text,type,size
	 * @param deviceName
	 *            打印机名称
	 * @return
	 */
	public static String printTag4035(JSONArray printData, String deviceName)
			throws IOException {

		try {
			getInstance(deviceName);

			// Setup, direction, tear and clear commands come before any text so they apply to this
			// label; the printTag methods differ only in setup's first two values.
			escPos.write(TSCUtils.setup(40, 35, 5, 7, 0, 4, 0));
			escPos.write("DIRECTION 1\n".getBytes("gbk"));
			escPos.write("SET TEAR ON\n".getBytes("gbk"));
			escPos.write(TSCUtils.clearBuffer());

			// y is the running vertical position; every line starts at x = 1.
			int y = 1;
			int x = 1;
			for (int i = 0; i < printData.length(); i++) {
				JSONObject obj = printData.getJSONObject(i);

				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);
				// Size 1 always advances 30, even when blank; sizes 2 and 9 advance 60 when text
				// prints and 30 when blank; any other size prints nothing and leaves y alone.
				// Example: sizes 1, 2, blank 2, 9 put text at y 1, 31 and 121 and end at y 181.
				if (type == PRINTTYPE_TEXT) {
					if (size == 1) {
						// Whitespace-only text is not sent but still takes its line space.
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 1, 1, text));
						}
						y += 30;
					} else if (size == 2) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 2, 2, text));
							y += 60;
						} else {
							y += 30;
						}
					} else if (size == 9) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 1, 2, text));
							y += 60;
						} else {
							y += 30;
						}
					}
				} else if (type == PRINTTYPE_QRCODE) {

				} else if (type == PRINTTYPE_BARCODE) {

				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {

				}
			}

			// Sent after all items so the whole composed label is output at once.
			escPos.write("PRINT 1\n".getBytes("GBK"));
			escPos.write("EOP\n".getBytes("GBK"));
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}
		}

		return "";
	}

	/**
	 * 标签打印
	 * 
	 * @param printData
	 *            : text,type,size
	 * @param deviceName
	 *            打印机名称
	 * @return
	 */
	public static String printTag4030(JSONArray printData, String deviceName)
			throws IOException {

		try {
			getInstance(deviceName);

			// Same layout rules as printTag4035; only the setup size differs, here 40 and 30.
			escPos.write(TSCUtils.setup(40, 30, 5, 7, 0, 4, 0));
			escPos.write("DIRECTION 1\n".getBytes("gbk"));
			escPos.write("SET TEAR ON\n".getBytes("gbk"));
			escPos.write(TSCUtils.clearBuffer());

			int y = 1;
			int x = 1;
			for (int i = 0; i < printData.length(); i++) {
				JSONObject obj = printData.getJSONObject(i);

				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);
				if (type == PRINTTYPE_TEXT) {
					if (size == 1) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 1, 1, text));
						}
						y += 30;
					} else if (size == 2) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 2, 2, text));
							y += 60;
						} else {
							y += 30;
						}
					} else if (size == 9) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 1, 2, text));
							y += 60;
						} else {
							y += 30;
						}
					}
				} else if (type == PRINTTYPE_QRCODE) {

				} else if (type == PRINTTYPE_BARCODE) {

				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {

				}
			}

			// Ends the label after all items have been drawn.
			escPos.write("PRINT 1\n".getBytes("GBK"));
			escPos.write("EOP\n".getBytes("GBK"));
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}
		}

		return "";
	}

	/**
	 * 标签打印
	 * 
	 * @param printData
	 *            : text,type,size
	 * @param deviceName
	 *            打印机名称
	 * @return
	 */
	public static String printTag3525(JSONArray printData, String deviceName)
			throws IOException {

		try {
			getInstance(deviceName);

			// Same layout rules as printTag4035; only the setup size differs, here 35 and 25.
			escPos.write(TSCUtils.setup(35, 25, 5, 7, 0, 4, 0));
			escPos.write("DIRECTION 1\n".getBytes("gbk"));
			escPos.write("SET TEAR ON\n".getBytes("gbk"));
			escPos.write(TSCUtils.clearBuffer());

			int y = 1;
			int x = 1;
			for (int i = 0; i < printData.length(); i++) {
				JSONObject obj = printData.getJSONObject(i);

				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);
				if (type == PRINTTYPE_TEXT) {
					if (size == 1) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 1, 1, text));
						}
						y += 30;
					} else if (size == 2) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 2, 2, text));
							y += 60;
						} else {
							y += 30;
						}
					} else if (size == 9) {
						if (text.trim().length() > 0) {
							escPos.write(TSCUtils.printText(x, y, "TSS24.BF2",
									0, 1, 2, text));
							y += 60;
						} else {
							y += 30;
						}
					}
				} else if (type == PRINTTYPE_QRCODE) {

				} else if (type == PRINTTYPE_BARCODE) {

				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {

				}
			}

			// Ends the label after all items have been drawn.
			escPos.write("PRINT 1\n".getBytes("GBK"));
			escPos.write("EOP\n".getBytes("GBK"));
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}
		}

		return "";
	}

	public static String print(JSONArray printData, String printerName)
			throws IOException {
		try {
			getInstance(printerName);
			// ESC @ resets the printer so settings from earlier jobs do not carry over.
			escPos.initPrinter();

			for (int i = 0; i < printData.length(); i++) {
				JSONObject obj = printData.getJSONObject(i);
				String text = obj.optString(KEY_TEXT);
				int type = obj.optInt(KEY_TYPE);
				int size = obj.optInt(KEY_SIZE);
				// ESC a and GS ! stay in force until changed, so each item starts left-aligned
				// with its own size.
				escPos.align(0);
				escPos.size(size);
				if (type == PRINTTYPE_TEXT) {
					// One newline after each text item puts it on its own line.
					escPos.printStr(text).line(1);
				} else if (type == PRINTTYPE_QRCODE) {
					// ESC a 1 centres the QR image; the next item's align(0) resets it.
					escPos.write((byte) 0x1b, (byte) 'a', (byte) 1);
					// A 300 by 300 bitmap; when creation returns null, nothing is printed for the
					// item.
					Bitmap bitmap = MposUtils.createQRImage(text);
					if (bitmap != null) {
						escPos.image(bitmap);
					}
				} else if (type == PRINTTYPE_BARCODE) {
					escPos.barCode(text).line(1);
				} else if (type == PRINTTYPE_IMAGEURL) {

				} else if (type == PRINTTYPE_CMD) {
					// Same comma-separated decimal parsing as openCashBox.
					if (text.length() > 0) {
						String[] cmds = text.split(",");
						byte[] bytes = new byte[cmds.length];
						for (int c = 0; c < cmds.length; c++) {
							bytes[c] = (byte) Short.valueOf(cmds[c]).shortValue();
						}
						escPos.write(bytes);
					}
				}
			}
			// Cut and buzz come once, after every item.
			escPos.feedAndCut();
			escPos.buzz();

		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (escPos != null) {
				escPos.Release();
			}
		}
		return "";
	}

	protected void initPrinter() throws IOException {
		// ESC @ reset, flushed at once, unlike init.
		writer.write(27);// \x1b
		writer.write(64);// @
		writer.flush();
	}

	/**
	 * 换行
	 *
	 * @param count
	 * @return
	 */
	private BluetoothTagPrinterEscPos line(int count) throws IOException {
		// Each newline is flushed, which also pushes out commands still buffered in the writer.
		for (int i = 0; i < count; i++) {
			writer.write("\n");
			writer.flush();
		}
		return this;
	}

	/**
	 * 添加下划线
	 *
	 * @return
	 */
	private BluetoothTagPrinterEscPos underline(boolean ul) throws IOException {
		// ESC - 2 turns on two-dot underline; passing false writes nothing.
		if (ul) {
			writer.write(27);// \x1b
			writer.write(45);// -
			writer.write(2);
		}
		return this;
	}

	/**
	 * 取消下划线
	 *
	 * @param ul
	 * @return
	 */
	private BluetoothTagPrinterEscPos underlineOff(boolean ul)
			throws IOException {
		// ESC - 0; false writes nothing, so the same flag can be passed to underline and
		// underlineOff.
		if (ul) {
			writer.write(27);// \x1b
			writer.write(45);// -
			writer.write(0);
		}
		return this;
	}

	/**
	 * 粗体
	 *
	 * @return
	 */
	private BluetoothTagPrinterEscPos bold(boolean bd) throws IOException {
		// ESC E reads only the lowest bit, so 15 turns bold on and 0 turns it off.
		if (bd) {
			writer.write(27);// \x1b
			writer.write(69);// E
			writer.write(15);
		}
		return this;
	}

	/**
	 * 取消粗体
	 *
	 * @param bd
	 * @return
	 */
	private BluetoothTagPrinterEscPos boldOff(boolean bd) throws IOException {
		if (bd) {
			writer.write(27);// \x1b
			writer.write(69);// E
			writer.write(0);
		}
		return this;
	}

	/**
	 * @param alignment
	 *            0 居左 1 居中 2 居右
	 * @return
	 */
	private BluetoothTagPrinterEscPos align(int alignment) throws IOException {
		// Not flushed; the bytes wait in the writer until a later flush.
		writer.write(27);// \x1b
		writer.write(97);// a
		writer.write(alignment);
		return this;
	}

	/**
	 * Initial the printer
	 *
	 * @throws IOException
	 */
	private BluetoothTagPrinterEscPos init() throws IOException {
		// Same ESC @ as initPrinter but left buffered.
		writer.write(27);// \x1b
		writer.write(64);// @
		return this;
	}

	/**
	 * @param alignment
	 *            0 居左 1 居中 2 居右
	 * @return
	 */
	protected BluetoothTagPrinterEscPos alignQr(int alignment, int moduleSize)
			throws IOException {
		writer.write(27);// \x1b
		writer.write(97);// a
		// Any value other than 1 or 2 falls back to 0, left.
		if (alignment == 1) {
			writer.write(1);
		} else if (alignment == 2) {
			writer.write(2);
		} else {
			writer.write(0);
		}

		return this;
	}

	private void centerQr(int moduleSize) throws IOException {

		// Spaces padded before a QR for each module size; 8 to 10 share 30, other sizes add none.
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

		default:
			break;
		}
	}

	private void rightQr(int moduleSize) throws IOException {

		// Only sizes 1 to 6 are padded; others add nothing.
		switch (moduleSize) {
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

	private void printSpace(int size) throws IOException {
		for (int i = 0; i < size; i++) {
			writer.write(" ");
		}
		// Flushed once after all spaces.
		writer.flush();
	}

	/**
	 * 设置字体大小
	 *
	 * @param fontsize
	 * @return
	 */
	private BluetoothTagPrinterEscPos size(int fontsize) throws IOException {
		// GS ! n puts width factor minus one in the high nibble and height factor minus one in the
		// low nibble. Sizes 1 to 8 scale both equally, e.g. 3 gives 0x22, triple width and height;
		// 9 gives 0x01, normal width and double height; anything else gives normal size.
		int r = 0x00;
		switch (fontsize) {
		case 1:
			r = 0x00;
			break;
		case 2:
			r = 0x11;
			break;
		case 3:
			r = 0x22;
			break;
		case 4:
			r = 0x33;
			break;
		case 5:
			r = 0x44;
			break;
		case 6:
			r = 0x55;
			break;
		case 7:
			r = 0x66;
			break;
		case 8:
			r = 0x77;
			break;
		case 9:
			r = 0x01;
			break;

		default:
			r = 0x00;
			break;
		}
		writer.write(29);// \x1d
		writer.write(33);// !
		writer.write(r);
		return this;
	}

	/**
	 * 重置字体
	 *
	 * @return
	 */
	private BluetoothTagPrinterEscPos sizeReset() throws IOException {
		// Resets through ESC ! rather than the GS ! that size uses.
		writer.write(27);// \x1b
		writer.write(33);// !
		writer.write(0);
		return this;
	}

	/**
	 * 走纸到切刀位置及切纸
	 *
	 * @return
	 */
	private BluetoothTagPrinterEscPos feedAndCut() throws IOException {
		// GS V 65 n feeds n = 66 before cutting; flushed so the cut is not left buffered.
		writer.write(29);// \x1d
		writer.write(86);// V
		writer.write(65);// A
		writer.write(66);// B
		writer.flush();
		return this;
	}

	/**
	 * 蜂鸣3声
	 *
	 * @return
	 */
	private BluetoothTagPrinterEscPos buzz() throws IOException {
		// Fixed bytes sent raw to the socket stream.
		write((byte) 27, (byte) 67, (byte) 2, (byte) 3, (byte) 3);
		return this;
	}

	/**
	 * 打印条码
	 *
	 * @param code
	 * @return
	 * @throws IOException
	 */
	private BluetoothTagPrinterEscPos barCode(String code) throws IOException {

		// GS k with m = 67 takes a length byte and then the data; the length is the character
		// count, which equals the byte count only for single-byte GBK characters such as digits.
		writer.write(29);// \x1d
		writer.write(107);// k
		writer.write(67);// C
		writer.write(code.length());
		writer.write(code);
		writer.flush();

		return this;
	}

	/**
	 * 打印二维码
	 *
	 * @param alignment
	 * @param data
	 * @return
	 */
	private BluetoothTagPrinterEscPos qrCode(int alignment, String data)
			throws IOException {
		// Counted in GBK bytes, the same bytes the writer sends.
		int dataLen = data.getBytes(encoding).length;
		int moduleSize = 10;

		alignQr(alignment, moduleSize);

		writer.write(29);// \x1d
		writer.write("(k");
		// pL is dataLen + 3 and pH is 0, e.g. "ABC" gives 6; the store, error-correction and
		// module-size steps must come before the print step.
		writer.write(dataLen + 3);
		writer.write(0);
		writer.write(49);
		writer.write(80);// P 存储数据
		writer.write(48);
		writer.write(data);
		writer.write(29);// \x1d
		writer.write("(k");
		writer.write(3);
		writer.write(0);
		writer.write(49);
		writer.write(69);// E 错误修正级别
		writer.write(48);
		writer.write(29);// \x1d
		writer.write("(k");
		writer.write(3);
		writer.write(0);
		writer.write(49);
		writer.write(67);// C 信息单元大小
		writer.write(moduleSize);
		writer.write(29);// \x1d
		writer.write("(k");
		writer.write(3);
		writer.write(0);
		writer.write(49);
		writer.write(81);// Q 打印
		writer.write(48);
		writer.flush();

		return this;
	}

	/**
	 * Print a bit map
	 *
	 * @param bmp
	 * @throws IOException
	 */
	private BluetoothTagPrinterEscPos image(Bitmap bmp) throws IOException {
		int color;

		// ESC 3 0 sets line spacing to zero so the 24-dot bands touch.
		byte[] escBmpSp = { 0x1B, 0x33, 0x00 };

		write(escBmpSp);

		byte[] escBmpData = { 0x00, 0x00, 0x00 };
		byte[] escBmp = { 0x1B, 0x2A, 0x00, 0x00, 0x00 };
		// ESC * 33 starts a 24-dot double-density band; the width splits into low and high bytes,
		// e.g. 300 gives 44 and 1.
		escBmp[2] = 0x21;
		escBmp[3] = (byte) (bmp.getWidth() % 256);
		escBmp[4] = (byte) (bmp.getWidth() / 256);
		int i, j, k;
		// Height / 24 + 1 bands, e.g. height 300 gives 13; the last covers rows 288 to 311, and
		// rows from 300 on are sent blank.
		for (i = 0; i < bmp.getHeight() / 24 + 1; i++) {
			write(escBmp);
			for (j = 0; j < bmp.getWidth(); j++) {
				for (k = 0; k < 24; k++) {
					if (((i * 24) + k) >= bmp.getHeight()) {
						color = 0;
					} else {
						// Only opaque pure white is blank; every other pixel prints.
						color = bmp.getPixel(j, i * 24 + k) == Color.WHITE ? 0
								: 1;
					}
					// Packs 24 vertical dots into three bytes, high bit first: k 0 to 7 fill the
					// first byte, and k 10 sets 0x20 in the second.
					escBmpData[k / 8] += color * (0x80 >> (k % 8));
				}
				write(escBmpData);
				// Cleared per column because the loop adds into the bytes.
				escBmpData[0] = 0x00;
				escBmpData[1] = 0x00;
				escBmpData[2] = 0x00;
			}
			// CR LF ends each band.
			write(new byte[] { 0x0d, 0x0a });// 换行
		}
		// ESC 2 sets the line spacing back to the default for the lines that follow.
		write((byte) 0x1B, (byte) 0x32);
		return this;
	}


	/**
	 * 像素灰度小于128时返回1，否则返回0
	 * 
	 * @param x
	 * @param y
	 * @param bit
	 */
	public static byte px2Byte(int x, int y, Bitmap bit) {
		// Returns 0 outside the bitmap and ignores alpha; e.g. pure red 0xFFFF0000 gives gray 76,
		// below 128, so 1.
		byte result = 0;
		if (x < bit.getWidth() && y < bit.getHeight()) {
			int pixel = bit.getPixel(x, y);
			if (RGB2Gray((pixel & 0x00ff0000) >> 16, (pixel & 0x0000ff00) >> 8, pixel & 0x000000ff) < 128) {
				result = 1;
			}
		}
		return result;
	}

	private static int RGB2Gray(int r, int g, int b) {
		// The weights sum to 1, so gray stays within 0 to 255; the cast truncates.
		return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b);  //灰度转化公式 
	}

	private void write(byte... bytes) throws IOException {
		// Raw bytes bypass the writer and are flushed at once.
		socketOut.write(bytes);
		socketOut.flush();
	}

	private BluetoothTagPrinterEscPos printStr(String str) throws IOException {
		// Sent through the GBK writer and flushed.
		writer.write(str);
		writer.flush();
		return this;
	}
}
