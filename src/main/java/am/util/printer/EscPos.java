/*
 * Builds printer commands for one job and writes them over a new TCP socket. send connects, hands
 * the job an EscPos that wraps the socket's output stream, and closes the socket whatever happens.
 * Each write flushes at once. Receipt jobs emit ESC/POS bytes, label jobs emit TSPL text from
 * TSCUtils, and raw commands come from comma-separated decimal strings.
 */
package am.util.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.caldalin.mpos.TSCUtils;
import com.caldalin.plugins.MposUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints on a network receipt or label printer at ip:port, one TCP connection a call, closed when
 * done. Each job sends the same commands as BluetoothPrinterEscPos (receipts, cash drawer) and
 * BluetoothTagPrinterEscPos (labels). Each entry point returns "" on success, else the error text.
 */
public class EscPos {
    /**
     * Every string sent to the printer, text or label command, is encoded as GBK.
     */
    private static final String encoding = "GBK";
    /**
     * Connect timeout in ms; writes after the connection is made have no timeout of their own.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Type codes of the print items; type 2 has no branch, so labels skip it and receipts send
     * only its alignment and size bytes.
     */
    private static final int PRINTTYPE_TEXT = 1;
    private static final int PRINTTYPE_BARCODE = 3;
    private static final int PRINTTYPE_QRCODE = 4;
    private static final int PRINTTYPE_CMD = 5;

    /**
     * Stream of one connection; an EscPos lives only for the one job that send runs.
     */
    private final OutputStream out;

    private EscPos(OutputStream out) {
        this.out = out;
    }

    private interface Job {
        void print(EscPos escPos) throws Exception;
    }

    /**
     * Returns "" once the job has written everything; an exception while connecting or writing
     * returns its message instead, and whatever was sent before it stays sent.
     */
    private static String send(String ip, int port, Job job) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            job.print(new EscPos(socket.getOutputStream()));
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a comma-separated list of decimal byte values, e.g. "27,112,0,60,255".
     */
    public static String openCashBox(final String cmds, String ip, int port) {
        return send(ip, port, new Job() {
            @Override
            public void print(EscPos escPos) throws Exception {
                // The payload is only the parsed bytes, with no reset or cut around them.
                escPos.cmd(cmds);
            }
        });
    }

    public static String printTag4035(JSONArray printData, String ip, int port) {
        return printTag(printData, 40, 35, ip, port);
    }

    public static String printTag3525(JSONArray printData, String ip, int port) {
        return printTag(printData, 35, 25, ip, port);
    }

    public static String printTag4030(JSONArray printData, String ip, int port) {
        return printTag(printData, 40, 30, ip, port);
    }

    /**
     * A TSC label: text items of size 1, 2 or 9 one under the other, then PRINT.
     */
    private static String printTag(final JSONArray printData, final int width, final int height, String ip, int port) {
        return send(ip, port, new Job() {
            @Override
            public void print(EscPos escPos) throws Exception {
                // Label size in mm, speed 5, density 7, gap sensor with a 4 mm gap and 0 mm
                // offset, as TSCUtils.setup builds them.
                escPos.write(TSCUtils.setup(width, height, 5, 7, 0, 4, 0));
                escPos.write("DIRECTION 1\nSET TEAR ON\n".getBytes(encoding));
                escPos.write(TSCUtils.clearBuffer());
                // Dot row where the next line starts.
                int y = 1;
                for (int i = 0; i < printData.length(); i++) {
                    JSONObject obj = printData.getJSONObject(i);
                    String text = obj.optString("text");
                    int size = obj.optInt("size");
                    // Other types and sizes are dropped without moving y.
                    if (obj.optInt("type") != PRINTTYPE_TEXT || (size != 1 && size != 2 && size != 9)) {
                        continue;
                    }
                    if (text.trim().length() > 0) {
                        escPos.write(TSCUtils.printText(1, y, "TSS24.BF2", 0, size == 2 ? 2 : 1, size == 1 ? 1 : 2, text));
                        // Size 1 prints at x1 and takes 30 dots; size 2 (x2 both ways) and size 9
                        // (double height) take 60; e.g. sizes 1, 2, blank, 9 start at y 1, 31, 91
                        // and 121.
                        y += size == 1 ? 30 : 60;
                    } else {
                        // Blank or whitespace-only text leaves an empty 30-dot line.
                        y += 30;
                    }
                }
                escPos.write("PRINT 1\nEOP\n".getBytes(encoding));
            }
        });
    }

    /**
     * A receipt: text, QR code (as an image), barcode and raw command items, each left-aligned in
     * its size, then feed, cut and beep.
     */
    public static String print(final JSONArray printData, String ip, int port) {
        return send(ip, port, new Job() {
            @Override
            public void print(EscPos escPos) throws Exception {
                // ESC @ resets the printer before the first item.
                escPos.write(0x1B, 0x40);
                for (int i = 0; i < printData.length(); i++) {
                    JSONObject obj = printData.getJSONObject(i);
                    String text = obj.optString("text");
                    int type = obj.optInt("type");
                    // Each item starts left-aligned (ESC a 0) in its own GS ! size, so the
                    // centering set for a QR code lasts only for that item.
                    escPos.write(0x1B, 0x61, 0x00, 0x1D, 0x21, fontSize(obj.optInt("size")));
                    if (type == PRINTTYPE_TEXT) {
                        escPos.write((text + "\n").getBytes(encoding));
                    } else if (type == PRINTTYPE_QRCODE) {
                        escPos.write(0x1B, 0x61, 0x01);
                        Bitmap bitmap = MposUtils.createQRImage(text);
                        // A null bitmap drops the QR item and the job still succeeds.
                        if (bitmap != null) {
                            escPos.image(bitmap);
                        }
                    } else if (type == PRINTTYPE_BARCODE) {
                        // GS k with mode 67 and the text length as its count, then the text.
                        escPos.write(0x1D, 0x6B, 67, text.length());
                        escPos.write((text + "\n").getBytes(encoding));
                    } else if (type == PRINTTYPE_CMD) {
                        escPos.cmd(text);
                    }
                }
                // Sent once after all items, so an empty printData still gets the reset and this
                // ending.
                escPos.write(0x1D, 0x56, 0x41, 0x42, 0x1B, 0x43, 0x02, 0x03, 0x03);
            }
        });
    }

    /**
     * GS ! value for sizes 1 to 9: 2 to 8 scale width and height alike, 9 doubles the height only.
     */
    private static int fontSize(int size) {
        if (size >= 2 && size <= 8) {
            // E.g. size 3 gives 2 * 0x11 = 0x22; 0, 1 and values above 9 give 0x00.
            return (size - 1) * 0x11;
        }
        return size == 9 ? 0x01 : 0x00;
    }

    private void cmd(String cmds) throws IOException {
        // An empty string sends nothing; each value is cut to its low byte, so "255" and "-1" both
        // send 0xFF, while a space or non-number makes Short.valueOf throw, which send returns as
        // the error text.
        if (cmds.length() > 0) {
            String[] values = cmds.split(",");
            byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                bytes[i] = (byte) Short.valueOf(values[i]).shortValue();
            }
            write(bytes);
        }
    }

    /**
     * ESC * 24-dot bands with line spacing 0, then the default spacing again; every pixel that is
     * not white prints.
     */
    private void image(Bitmap bmp) throws IOException {
        // Line spacing 0 so the 24-dot bands print with no gap between them.
        write(0x1B, 0x33, 0x00);
        int width = bmp.getWidth();
        // height / 24 + 1 bands: a 48-pixel image gives 3, the last all blank, and the y < height
        // check keeps reads inside the bitmap.
        for (int band = 0; band < bmp.getHeight() / 24 + 1; band++) {
            // 5 header bytes, 3 bytes per column and CR LF; width 300 gives 907 bytes, nL 44 and
            // nH 1.
            byte[] data = new byte[5 + width * 3 + 2];
            data[0] = 0x1B;
            data[1] = 0x2A;
            data[2] = 33;
            data[3] = (byte) (width % 256);
            data[4] = (byte) (width / 256);
            for (int x = 0; x < width; x++) {
                for (int k = 0; k < 24; k++) {
                    int y = band * 24 + k;
                    if (y < bmp.getHeight() && bmp.getPixel(x, y) != Color.WHITE) {
                        // Dot k lands in byte k / 8 of its column, high bit first: k = 10 sets
                        // 0x20 in the second byte.
                        data[5 + x * 3 + k / 8] |= 0x80 >> (k % 8);
                    }
                }
            }
            data[data.length - 2] = 13;
            data[data.length - 1] = 10;
            write(data);
        }
        // ESC 2 restores the default line spacing for what prints next.
        write(0x1B, 0x32);
    }

    private void write(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps only the low 8 bits of each value.
            bytes[i] = (byte) values[i];
        }
        write(bytes);
    }

    private void write(byte[] bytes) throws IOException {
        // Flushing on each call sends every command at once instead of at the end of the job.
        out.write(bytes);
        out.flush();
    }
}
