/*
 * Sends print jobs to a USB label or receipt printer found by name, as raw command bytes over a
 * bulk endpoint. A single shared instance, chosen by getInstance, holds the device info and a
 * lazily opened connection. Each public static job method fetches that instance, builds its
 * commands through the private writer overloads, and releases the connection in its finally block,
 * so every job reopens the device. The label methods send text commands laid out line by line,
 * while print sends ESC/POS byte sequences for text, barcodes, bitmap QR codes and raw bytes, then
 * cuts the paper.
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

public class UsbTagPrinterEscPos {

    /**
     * Charset used by every String-to-bytes conversion here, including QR length counting, so byte
     * counts follow GBK rather than UTF-8.
     */
    private static String encoding = "GBK";
    /**
     * Shared instance that all static job methods read directly after calling getInstance; it is
     * replaced whenever a different printer name is requested.
     */
    private static UsbTagPrinterEscPos escPos = null;
    /**
     * JSON keys and type codes for each entry of a print array; an entry with an unmatched type is
     * skipped without output.
     */
    static String KEY_TEXT = "text";
    static String KEY_TYPE = "type";
    static String KEY_SIZE = "size";
    static int PRINTTYPE_TEXT = 1;
    static int PRINTTYPE_IMAGEURL = 2;
    static int PRINTTYPE_BARCODE = 3;
    static int PRINTTYPE_QRCODE = 4;
    static int PRINTTYPE_CMD = 5;
    private String _printerName = "";
    /**
     * Looked up from the printer name; it is set to null by DisposeDevice so the next connection
     * attempt looks the device up again.
     */
    private UsbPrinterDeviceInfo _deviceInfo = null;
    /**
     * Open connection reused across writes within one job and closed by Release at the end of each
     * job.
     */
    private UsbDeviceConnection mUsbDeviceConnection = null;
    public UsbTagPrinterEscPos(String printerName) throws Exception
    {
        _printerName = printerName;
        //获取这个名称的USB打印机
        _deviceInfo = new UsbPrinter().GetUsbPrinterDeviceInfo(printerName);
        if(_deviceInfo == null)
        {
            throw  new Exception("找不到打印机");
        }
    }
    /**
     * Closes the cached connection and nulls it, so the next GetDeviceConnection opens a fresh
     * one; calling it twice is harmless.
     */
    public void  Release() throws IOException
    {
        if(mUsbDeviceConnection != null)
        {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection=null;
        }
    }
    /**
     * Besides closing, clears the device info so a re-plugged printer is found again by name on
     * the next use.
     */
    public static void DisposeDevice() throws IOException {
        if(escPos!=null)
        {
            escPos.Release();
            escPos._deviceInfo=null;
        }
    }
    /// <summary>
    /// 获取USB 连接
    /// </summary>
    public UsbDeviceConnection GetDeviceConnection() throws Exception
    {
        // Returns the cached connection when present; otherwise it resolves the device, opens it
        // and claims an interface.
        if (mUsbDeviceConnection != null)
        {
            return mUsbDeviceConnection ;
        }
        else
        {
            // Re-resolves the device by name when DisposeDevice has cleared it; an empty name
            // skips the lookup and falls through to the null check below.
            if (_deviceInfo == null && !_printerName.equals(""))
            {
                _deviceInfo = new UsbPrinter().GetUsbPrinterDeviceInfo(_printerName);
                if (_deviceInfo == null)
                    throw new Exception("找不到打印机");
            }
            boolean flag=false;
            if (_deviceInfo == null)
                throw new Exception("找不到打印机");
            UsbManager mUsbManager = (UsbManager)MPOSApplication.CONTEXT.getSystemService(Context.USB_SERVICE);
            // With permission the stored device is opened directly; otherwise the device is looked
            // up again before trying to open it.
            if (mUsbManager.hasPermission(_deviceInfo.getSubDevice()))
            {
                mUsbDeviceConnection = mUsbManager.openDevice(_deviceInfo.getSubDevice());
                for (int i = 0; i <_deviceInfo.getSubDevice().getInterfaceCount() ; i++) {
                    UsbInterface usbInterface = _deviceInfo.getSubDevice().getInterface(i);
                    // Claims the first interface that accepts a non-forced claim; when none does,
                    // interface 0 is claimed with force, which detaches any kernel driver holding
                    // it.
                    if (mUsbDeviceConnection.claimInterface(usbInterface, false))
                    {
                        flag=true;
                        break;
                    }
                }
                if (!flag)
                {
                    UsbInterface usbInterface = _deviceInfo.getSubDevice().getInterface(0);
                    mUsbDeviceConnection.claimInterface(usbInterface, true);
                }
            }
            else
            {
                _deviceInfo = new UsbPrinter().GetUsbPrinterDeviceInfo(_printerName);
                mUsbDeviceConnection = mUsbManager.openDevice(_deviceInfo.getSubDevice());
                // A null connection means the device could not be opened; scanning printers is
                // used here to ask for USB permission, and the job fails with a message the caller
                // can show.
                if (mUsbDeviceConnection == null)
                {
                    // 没有权限打不开设备：请求权限
                    new UsbPrinter().ScanUsbPrinters();
                    throw new Exception("没有USB打印机权限");
                }
                for (int i = 0; i <_deviceInfo.getSubDevice().getInterfaceCount() ; i++) {
                    UsbInterface usbInterface = _deviceInfo.getSubDevice().getInterface(i);
                    if (mUsbDeviceConnection.claimInterface(usbInterface, false))
                    {
                        flag=true;
                        break;
                    }
                }
                if (!flag)
                {
                    UsbInterface usbInterface = _deviceInfo.getSubDevice().getInterface(0);
                    mUsbDeviceConnection.claimInterface(usbInterface, true);
                }
            }
            return mUsbDeviceConnection;
        }
    }
    /**
     * @return singleton instance of UsbTagPrinterEscPos.
     */
    public static synchronized UsbTagPrinterEscPos getInstance(String printName) throws Exception {
        if (escPos == null || !printName.equals(escPos._printerName)) {
            escPos = new UsbTagPrinterEscPos(printName);
        }
        return escPos;
    }

    private void writer(byte[] data) throws Exception
    {
        // Null or empty data is a no-op, so callers can pass optional buffers without checks.
        if(data==null || data.length==0)return;
        if(GetDeviceConnection()!=null)
        {
            // Sends the whole buffer in one bulk transfer with a 5000 ms timeout; a result of -1
            // is turned into a timeout exception that ends the current job.
            if(GetDeviceConnection().bulkTransfer(_deviceInfo.getPrintEndPoint(),data,data.length,5000)==-1)
            {
                throw new Exception("连接打印机超时");
            }

        }
    }
    private void writer(byte data)throws Exception
    {
        writer(new byte[]{data});
    }

    /**
     * Only the low 8 bits are kept, e.g. 300 becomes (byte)44, so callers must keep values in 0 to
     * 255.
     */
    private void writer(int data)throws Exception
    {
        writer(new byte[]{(byte)data});
    }

    private void writer(String data) throws Exception{
        try
        {
            // An unsupported charset is only logged, so the text is dropped and the job carries on
            // without it.
            writer(data.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
    /**
     * 打开钱箱
     *
     * @param cmd
     * @throws IOException
     */
    public static String openCashBox(String cmd,String printername) throws IOException {

        try {
            UsbTagPrinterEscPos.getInstance(printername);
            if(cmd.length()>0) {
                String[] cmds=cmd.split(",");
                byte[] bytes=new byte[cmds.length];
                for (int i=0;i<cmds.length;i++){
                    bytes[i]=Short.valueOf(cmds[i]).byteValue();
                }
                escPos.writer(bytes);
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        finally {
            if(escPos!=null)
                escPos.Release();
        }


    }
    public static String printTag4035(JSONArray printdata,String printername) throws IOException {
        try {
            UsbTagPrinterEscPos.getInstance(printername);
            // Label setup goes out before the buffer is cleared and the text lines are drawn;
            // PRINT and EOP end the job after all entries.
            escPos.writer(TSCUtils.setup(40,35,5,7,0,4,0));
            escPos.writer("DIRECTION 1\n");
            escPos.writer("SET TEAR ON\n");
            escPos.writer("REFERENCE 10,0\n");
            escPos.writer(TSCUtils.clearBuffer());
            // fx stays fixed while fy is the running vertical offset, advanced after each text
            // entry.
            int fx=1;
            int fy=1;
            for (int i = 0; i <printdata.length() ; i++) {
                JSONObject tdata=printdata.getJSONObject(i);
                String text=tdata.optString(KEY_TEXT);
                int type=tdata.optInt(KEY_TYPE);
                int size=tdata.optInt(KEY_SIZE);
                // Only text entries draw anything on labels. Size 1 always moves down 30; sizes 2
                // and 9 move 60 when printed and 30 when blank. Any other size leaves fy
                // unchanged. Example: entries size 2 "A", size 1 "", size 9 "B" are drawn at y 1
                // and 91, leaving fy at 151.
                if(type==PRINTTYPE_TEXT) {
                    if(size==1) {
                        if(text.trim().length()>0)
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,1,1,text));
                        fy+=30;
                    }
                    else if(size==2) {
                        if(text.trim().length()>0) {
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,2,2,text));
                            fy+=60;
                        } else
                            fy+=30;
                    }else if(size==9) {
                        if(text.trim().length()>0)
                        {
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,1,2,text));
                            fy+=60;
                        }
                        else {
                            fy+=30;
                        }
                    }
                }
                if(type==PRINTTYPE_QRCODE) {

                }
                if(type==PRINTTYPE_BARCODE){
                }
                if(type==PRINTTYPE_IMAGEURL) {
                }
                if(type==PRINTTYPE_CMD) {
                }
            }
            escPos.writer("PRINT 1\n".getBytes(encoding));
            escPos.writer("EOP\n");
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        finally {
            if(escPos!=null)
                escPos.Release();
        }


    }
    /**
     * Same layout as printTag4035 with a 40 by 30 setup in place of 40 by 35.
     */
    public static String printTag4030(JSONArray printdata,String printername) throws IOException {
        try {
            UsbTagPrinterEscPos.getInstance(printername);
            escPos.writer(TSCUtils.setup(40,30,5,7,0,4,0));
            escPos.writer("DIRECTION 1\n");
            escPos.writer("SET TEAR ON\n");
            escPos.writer("REFERENCE 10,0\n");
            escPos.writer(TSCUtils.clearBuffer());
            int fx=1;
            int fy=1;
            for (int i = 0; i <printdata.length() ; i++) {
                JSONObject tdata=printdata.getJSONObject(i);
                String text=tdata.optString(KEY_TEXT);
                int type=tdata.optInt(KEY_TYPE);
                int size=tdata.optInt(KEY_SIZE);
                if(type==PRINTTYPE_TEXT) {
                    if(size==1) {
                        if(text.trim().length()>0)
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,1,1,text));
                        fy+=30;
                    }
                    else if(size==2) {
                        if(text.trim().length()>0) {
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,2,2,text));
                            fy+=60;
                        } else
                            fy+=30;
                    }else if(size==9) {
                        if(text.trim().length()>0)
                        {
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,1,2,text));
                            fy+=60;
                        }
                        else {
                            fy+=30;
                        }
                    }
                }
                if(type==PRINTTYPE_QRCODE) {

                }
                if(type==PRINTTYPE_BARCODE){
                }
                if(type==PRINTTYPE_IMAGEURL) {
                }
                if(type==PRINTTYPE_CMD) {
                }
            }
            escPos.writer("PRINT 1\n".getBytes(encoding));
            escPos.writer("EOP\n");
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        finally {
            if(escPos!=null)
                escPos.Release();
        }


    }
    /**
     * Same layout with a 35 by 25 setup and no REFERENCE line; text has CR and LF removed so each
     * entry stays on one line, and the job ends with "PRINT 1, 1".
     */
    public static String printTag3525(JSONArray printdata,String printername) throws IOException {
        try {
            UsbTagPrinterEscPos.getInstance(printername);
            escPos.writer(TSCUtils.setup(35,25,5,7,0,4,0));
            escPos.writer("DIRECTION 1\n");
            escPos.writer("SET TEAR ON\n");
            escPos.writer(TSCUtils.clearBuffer());
            int fx=1;
            int fy=1;
            for (int i = 0; i <printdata.length() ; i++) {
                JSONObject tdata=printdata.getJSONObject(i);
                String text=tdata.optString(KEY_TEXT);
                int type=tdata.optInt(KEY_TYPE);
                int size=tdata.optInt(KEY_SIZE);
                if(type==PRINTTYPE_TEXT) {
                    text=text.replaceAll("\r", "").replaceAll("\n","");
                    if(size==1) {
                        if(text.trim().length()>0)
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,1,1,text));
                        fy+=30;
                    }
                    else if(size==2) {
                        if(text.trim().length()>0) {
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,2,2,text));
                            fy+=60;
                        } else
                            fy+=30;
                    }else if(size==9) {
                        if(text.trim().length()>0)
                        {
                            escPos.writer(TSCUtils.printText(fx,fy,"TSS24.BF2",0,1,2,text));
                            fy+=60;
                        }
                        else {
                            fy+=30;
                        }
                    }
                }
                if(type==PRINTTYPE_QRCODE) {

                }
                if(type==PRINTTYPE_BARCODE){
                }
                if(type==PRINTTYPE_IMAGEURL) {
                }
                if(type==PRINTTYPE_CMD) {
                }
            }
            escPos.writer("PRINT 1, 1\n".getBytes(encoding));
            escPos.writer("EOP\n".getBytes(encoding));
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
        finally {
            if(escPos!=null)
                escPos.Release();
        }


    }
    /**
     * 打印
     *
     * @param printdata
     * @throws IOException
     */
    public static String print(JSONArray printdata,String printername) throws IOException {
            try {
                UsbTagPrinterEscPos.getInstance(printername);
                // Resets the printer first so styles left by an earlier job do not carry over.
                escPos.initPrinter();
                for (int i = 0; i <printdata.length() ; i++) {
                    JSONObject tdata=printdata.getJSONObject(i);
                    String text=tdata.optString(KEY_TEXT);
                    int type=tdata.optInt(KEY_TYPE);
                    int size=tdata.optInt(KEY_SIZE);
                    // Every entry starts left-aligned at its own size, so a centered QR code does
                    // not leave the following entries centered.
                    escPos.align(0);
                    // An absent or unknown size is read as 0 by optInt and maps to normal size in
                    // size().
                    escPos.size(size);
                    if(type==PRINTTYPE_TEXT) {
                        escPos.printStr(text);
                        escPos.line(1);
                    }
                    if(type==PRINTTYPE_QRCODE) {
                        // ESC a 1 centers the QR bitmap; the QR image is rasterized by MposUtils
                        // and skipped when it returns null.
                        escPos.writer(new byte[]{0x1B, 0x61, 0x01});
                        Bitmap img=MposUtils.createQRImage(text);
                        if(img!=null)
                            escPos.image(img);
                    }
                    if(type==PRINTTYPE_BARCODE){
                        escPos.barCode(text);
                        escPos.line(1);
                    }
                    if(type==PRINTTYPE_IMAGEURL) {
                    }
                    // Raw command entries use the same comma-separated decimal format as
                    // openCashBox.
                    if(type==PRINTTYPE_CMD) {
                        if(text.length()>0) {
                            String[] cmds=text.split(",");
                            byte[] bytes=new byte[cmds.length];
                            for (int b=0;b<cmds.length;b++){
                                bytes[b]=Short.valueOf(cmds[b]).byteValue();
                            }
                            escPos.writer(bytes);
                        }
                    }
                }
                // Cutting and the buzzer run only after every entry was sent; any earlier
                // exception skips them and returns its message.
                escPos.feedAndCut();
                escPos.buzz();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
            finally {
                if(escPos!=null)
                    escPos.Release();
            }



    }

    /**
     * ESC @ is the ESC/POS reset that clears print modes set by earlier commands.
     */
    protected void initPrinter()  throws Exception
    {
        writer(0x1B);
        writer(0x40);
    }
    private UsbTagPrinterEscPos line(int count) throws Exception
    {

        for (int i = 0; i <count ; i++) {
            writer("\n");
        }
        return this;
    }
    /**
     * ESC - 2 turns on the thicker underline; passing false sends nothing.
     */
    private UsbTagPrinterEscPos underline(boolean enable) throws Exception
    {

        if (enable) {
            writer(0x1B);
            writer(0x2D);
            writer(2);
        }
        return this;
    }

    /**
     * Sends ESC - 0 to end underlining only when enable is true.
     */
    private UsbTagPrinterEscPos underlineOff(boolean enable) throws Exception
    {

        if (enable) {
            writer(0x1B);
            writer(0x2D);
            writer(0);
        }
        return this;
    }

    /**
     * ESC E turns emphasis on when the low bit of its argument is set, which 0x0F has.
     */
    private UsbTagPrinterEscPos bold(boolean enable) throws Exception
    {
        if (enable) {
            writer(0x1B);
            writer(0x45);
            writer(0x0F);
        }
        return this;
    }
    private UsbTagPrinterEscPos boldOff(boolean enable) throws Exception
    {
        if (enable) {
            writer(0x1B);
            writer(0x45);
            writer(0);
        }
        return this;
    }
    private UsbTagPrinterEscPos align(int alignment) throws Exception
    {
        writer(0x1B);
        writer(0x61);
        writer(alignment);
        return this;
    }
    private UsbTagPrinterEscPos init() throws Exception
    {
        writer(0x1B);
        writer(0x40);
        return this;
    }
    /**
     * Maps 1 to centered, 2 to right and anything else to left for ESC a; moduleSize has no effect
     * on the bytes sent.
     */
    protected UsbTagPrinterEscPos alignQr(int alignment, int moduleSize) throws Exception {

        writer(0x1B);
        writer(0x61);
        if (alignment == 1) {
            writer(1);
        } else if (alignment == 2) {
            writer(2);
        } else {
            writer(0);
        }

        return this;
    }
    /**
     * Pads with spaces according to module size, 16 for size 1 up to 30 for sizes 8 to 10; other
     * sizes write nothing.
     */
    private void centerQr(int moduleSize) throws Exception
    {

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
    /**
     * Right-side padding grows with module size, 14 spaces for size 1 up to 28 for size 6; other
     * sizes write nothing.
     */
    private void rightQr(int moduleSize) throws Exception
    {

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
    private void printSpace(int value) throws Exception
    {

        for (int i = 0; i < value; i++) {
            writer(" ");
        }

    }
    /**
     * GS ! takes width in the high nibble and height in the low nibble, so sizes 1 to 8 scale both
     * equally (e.g. 2 gives 0x11, double width and height), while 9 gives 0x01, double height
     * only; other values fall back to normal.
     */
    private UsbTagPrinterEscPos size(int size) throws Exception
    {
        int sizeValue;
        switch (size) {
            case 1:
                sizeValue = 0x00;
                break;
            case 2:
                sizeValue = 0x11;
                break;
            case 3:
                sizeValue = 0x22;
                break;
            case 4:
                sizeValue = 0x33;
                break;
            case 5:
                sizeValue = 0x44;
                break;
            case 6:
                sizeValue = 0x55;
                break;
            case 7:
                sizeValue = 0x66;
                break;
            case 8:
                sizeValue = 0x77;
                break;
            case 9:
                sizeValue = 0x01;
                break;
            default:
                sizeValue = 0x00;
                break;
        }

        writer(0x1D);
        writer(0x21);//设置字符样式
        writer(sizeValue);
        return this;
    }
    /**
     * ESC ! 0 clears character print modes, including size set through that command.
     */
    private   UsbTagPrinterEscPos sizeReset() throws Exception
    {
        writer(0x1B);
        writer(0x21);
        writer(0);
        return this;
    }
    /**
     * GS V with m 65 feeds the paper and then cuts; the last argument is the feed amount, here 0.
     */
    private UsbTagPrinterEscPos feedAndCut() throws Exception
    {
        writer(0x1D);
        writer(0x56);
        writer(65);
        writer(0);
        return this;
    }
    private UsbTagPrinterEscPos buzz() throws Exception
    {
        writer(new byte[]{0x1B, 0x43, 0x02, 0x03, 0x03});
        return this;
    }
    /**
     * The length byte is the character count, which matches the byte count only for single-byte
     * GBK text such as digits and Latin letters.
     */
    private UsbTagPrinterEscPos barCode(String text) throws Exception
    {
        writer(0x1D);
        writer(0x6B);
        writer(0x43);
        writer(text.length());
        writer(text);
        return this;
    }
    private UsbTagPrinterEscPos qrCode(int alignment, String qrData) throws Exception
    {
        // The stored byte count, not the character count, sets the store length; the count plus 3
        // goes in pL with pH 0.
        int length = qrData.getBytes(encoding).length;
        int moduleSize = 10;
        alignQr(alignment, moduleSize);
        // The GS ( k blocks store the data, set the error correction level, set the module size,
        // then print the stored symbol, and must run in that order.
        writer(0x1D);
        writer("(k");
        writer(length + 3);
        writer(0);
        writer(49);
        writer(80);
        writer(48);
        writer(qrData);
        writer(0x1D);
        writer("(k");
        writer(3);
        writer(0);
        writer(49);
        writer(69);
        writer(48);
        writer(0x1D);
        writer("(k");
        writer(3);
        writer(0);
        writer(49);
        writer(67);
        writer(moduleSize);
        writer(0x1D);
        writer("(k");
        writer(3);
        writer(0);
        writer(49);
        writer(81);
        writer(48);
        return this;
    }
    private UsbTagPrinterEscPos image(Bitmap image) throws Exception
    {
        byte[] byteSend = new byte[3];
        writer(byteSend);
        // Each 24-dot band starts with this header; width is split into low and high bytes, e.g.
        // width 300 gives nL 44 and nH 1.
        byte[] cmd = new byte[]{0x1B, 0x2A, 0x21, 0, 0};//ESC * m nL nH 指令头，m = 33：24-point
        cmd[3] = (byte) (image.getWidth() % 256);
        cmd[4] = (byte) (image.getWidth() / 256);
        // Band count is height / 24 + 1, e.g. height 50 gives 3 bands; rows past the bitmap height
        // stay 0 in the last band.
        for (int i = 0; i < image.getHeight() / 24 + 1; i++) {
            writer(cmd);
            for (int jj = 0; jj < image.getWidth(); jj++) {
                // Each column packs 24 vertical pixels into 3 bytes with the top pixel as the high
                // bit, e.g. row 10 of a band sets mask 0x20 in byte 1. Any pixel that is not
                // exactly white prints as black.
                for (int kk = 0; kk < 24; kk++) {
                    if (kk + i * 24 < image.getHeight()) {
                        if (image.getPixel(jj, kk + i * 24) != Color.WHITE)
                            byteSend[kk / 8] += 128 >> (kk % 8);
                    }
                }
                writer(byteSend);
                // The column buffer is cleared after sending because the bits are added in place.
                byteSend[0] = 0;
                byteSend[1] = 0;
                byteSend[2] = 0;

            }
            // CR LF after each band moves the print position down to the next band.
            writer(new byte[]{13, 10});
        }

        return this;
    }
    /**
     * 图片二值化，黑色是1，白色是0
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
     * 图片灰度的转化
     */
    private static int RGB2Gray(int r, int g, int b) {
        // Weighted luma sum of the 0 to 255 channels, truncated, e.g. red 255 alone gives 76.
        return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b);  //灰度转化公式
    }
    /**
     * Text goes out in GBK with no line break; callers add line() where needed.
     */
    private  UsbTagPrinterEscPos printStr(String data) throws Exception
    {
        writer(data);
        return this;

    }
}
