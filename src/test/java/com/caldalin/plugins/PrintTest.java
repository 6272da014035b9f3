/*
 * Runs MposUtils' doprint over network, Bluetooth and USB and compares the exact bytes each path
 * sends, written as hex strings. network() reads a one-shot loopback socket, bluetooth() reads the
 * shadow RFCOMM socket, and usb() reads the Sinks UsbConnectionShadow opens on each claimed
 * interface. print() then waits until MposUtils.isPrinting clears. receipt() and label() build the
 * expected streams, and BAND folds image bands into placeholders. Other tests check printer scans,
 * permission requests and the refusal of a second print while one runs.
 */
package com.caldalin.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.caldalin.Bridge;
import com.caldalin.mpos.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** doprint on network, Bluetooth and USB printers, the printer scans and the USB receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintTest.UsbManagerShadow.class, PrintTest.UsbConnectionShadow.class})
public class PrintTest {
    // The single-quoted items parse because org.json's JSONArray accepts single quotes.
    static final String RECEIPT = "[{'text':'店名','type':1,'size':2},{'text':'6901234567892','type':3,'size':1},"
            + "{'text':'https://pay.test/q?1','type':4,'size':9},{'text':'27,112,0,60,255','type':5,'size':1}]";
    // Of these items, only the two non-blank type 1 texts appear as TEXT lines in label(). The
    // blank text and the type 3 item add nothing to the label.
    static final String LABEL = "[{'text':'可乐','type':1,'size':2},{'text':' ','type':1,'size':1},"
            + "{'text':'3.50元','type':1,'size':9},{'text':'123','type':3,'size':1}]";
    // These five numbers reach the printer as the bytes 1b 70 00 3c ff, each decimal value written
    // in hex.
    static final String DRAWER = "27,112,0,60,255";
    // A band is five fixed bytes, 900 data bytes and two closing bytes. Replacing each band with
    // "<band> " lets receipt() expect 13 of them without listing image data.
    static final String BAND = "1b 2a 21 2c 01 (?:[0-9a-f]{2} ){900}0d 0a ";
    // The printer added with permission in setUp, and the one name scanusbprinter reports.
    static final String USB_NAME = "/dev/bus/usb/001/002";

    MainActivity activity;
    BluetoothDevice printer;
    UsbManager usb;

    /** Records the permission requests of the app; opens no device without permission, as a device does. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        /**
         * Static, so the list outlives the shadow instance; setUp clears it before each test.
         */
        static final List<UsbDevice> asked = new ArrayList<UsbDevice>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            asked.add(device);
        }

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Returns null without permission, so only the app's permission check stands between
            // it and a device it may not open.
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    /** Reads what the app sends on each USB connection (the pipe opens when the interface is claimed). */
    @Implements(UsbDeviceConnection.class)
    public static class UsbConnectionShadow extends ShadowUsbDeviceConnection {
        static final List<Sink> sent = new ArrayList<Sink>();

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean claimed = super.claimInterface(usbInterface, force);
            // One Sink per claim, started at once so writes never stall on a full pipe. usb()
            // reads the Sinks in claim order.
            sent.add(new Sink(getOutgoingDataStream()));
            return claimed;
        }
    }

    /** Reads a pipe while the printer writes to it (the pipe holds only 1 KB). */
    static class Sink extends Thread {
        final InputStream in;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Sink(InputStream in) {
            this.in = in;
            // Reading begins in the constructor, before the app writes anything.
            start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            try {
                // The loop ends at end of stream (-1) and also on a zero-length read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // interrupted by end()
            }
        }

        /** All bytes sent, once the printer is done. */
        byte[] end() throws Exception {
            // The interrupt ends a read blocked on the pipe with an IOException, and join waits
            // for run to exit.
            interrupt();
            join();
            byte[] rest = new byte[in.available()];
            // Bytes still buffered in the pipe are drained after the thread stops. When none are
            // left, both the array and the read are empty.
            bytes.write(rest, 0, in.read(rest));
            return bytes.toByteArray();
        }
    }

    @Before
    public void setUp() {
        // asked is static, so it is cleared before each test.
        UsbManagerShadow.asked.clear();
        activity = Bridge.start();
        // One bonded printer named Printer001 on an enabled adapter is all the Bluetooth lookups
        // can find.
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer001");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // One printer-class device with permission and one HID device. scanusbprinter lists only
        // the printer.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(USB_NAME, UsbConstants.USB_CLASS_PRINTER), true);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true);
    }

    static UsbDevice usbDevice(String name, int interfaceClass) {
        // Two bulk endpoints of 64 bytes. Address 0x81 has bit 7 set and so points in; 0x02 points
        // out.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** doprint as the web app sends it; waits for the answer and for the print to end. */
    Bridge doprint(String ip, int port, int type, String data) throws Exception {
        JSONObject job = new JSONObject().put("ip", ip).put("port", port).put("type", type)
                .put("printdata", type == 5 ? data : new JSONArray(data));
        return Bridge.exec(activity, "MposUtils", "doprint", new JSONArray().put(job).toString());
    }

    String print(String ip, int port, int type, String data) throws Exception {
        String answer = doprint(ip, port, type, data).answer();
        // Up to 10000 polls of 1 ms, about 10 s, for the print that continues after the answer.
        for (int i = 0; MposUtils.isPrinting && i < 10000; i++) {
            Thread.sleep(1);
        }
        return answer;
    }

    byte[] network(int type, String data) throws Exception {
        // Bound to loopback with a backlog of 1. The accept runs on another thread, so it is
        // waiting before the app connects.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Future<byte[]> received = Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket socket = server.accept()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The read ends only when the app closes its side, so received.get() returns once
                // the print has closed the connection.
                for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            }
        });
        // A finished network print answers "OK: " with an empty message.
        assertEquals("OK: ", print("127.0.0.1", server.getLocalPort(), type, data));
        byte[] bytes = received.get();
        server.close();
        return bytes;
    }

    /** The shadow hands out one RFCOMM socket until reset; a closed one can't connect again. */
    BluetoothSocket newRfcommSocket() throws Exception {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // The UUID is the well-known Serial Port Profile UUID.
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    byte[] bluetooth(String name, int type, String data) throws Exception {
        // The Sink is attached to the fresh socket's output before printing, so every write the
        // app makes lands in it.
        Sink sink = new Sink(shadowOf(newRfcommSocket()).getOutputStreamSink());
        // Port -98 is the value these tests pass for each Bluetooth print.
        assertEquals("OK: ", print(name, -98, type, data));
        return sink.end();
    }

    byte[] usb(int type, String data) throws Exception {
        UsbConnectionShadow.sent.clear();
        assertEquals("OK: ", print(USB_NAME, -99, type, data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes of all claimed interfaces are joined in claim order.
        for (Sink sink : UsbConnectionShadow.sent) {
            bytes.write(sink.end());
        }
        return bytes.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a negative byte adds 256 first, so (byte) 0xff prints as "ff".
            s.append(String.format("%02x ", b));
        }
        return s.toString();
    }

    static String hex(String text) throws Exception {
        // GBK is the charset the expected text bytes are written in, Chinese included.
        return hex(text.getBytes("GBK"));
    }

    /** The receipt with each 24-dot image band shown as "<band> ". */
    static String receipt(String cut) throws Exception {
        String bands = "";
        // 13 bands is the count that RECEIPT's QR image yields.
        for (int i = 0; i < 13; i++) {
            bands += "<band> ";
        }
        return "1b 40 1b 61 00 1d 21 11 " + hex("店名\n")
                + "1b 61 00 1d 21 00 1d 6b 43 0d " + hex("6901234567892\n")
                + "1b 61 00 1d 21 01 1b 61 01 1b 33 00 " + bands + "1b 32 "
                + "1b 61 00 1d 21 00 1b 70 00 3c ff "
                + "1d 56 41 " + cut + " 1b 43 02 03 03 ";
    }

    static String label(String reference) throws Exception {
        // reference is inserted before CLS; only the USB path has a REFERENCE line.
        return hex("SIZE 40 mm,35 mm\nSPEED 5\nDENSITY 7\nGAP 4 mm,0 mm\nDIRECTION 1\nSET TEAR ON\n" + reference
                + "CLS\nTEXT 1,1,\"TSS24.BF2\",0,2,2,\"可乐\"\nTEXT 1,91,\"TSS24.BF2\",0,1,2,\"3.50元\"\n"
                + "PRINT 1\nEOP\n");
    }

    static void assertReceipt(String cut, byte[] bytes) throws Exception {
        String hex = hex(bytes);
        // At least three 0xff bytes in a row show the bands carry set dots, not zeros only.
        assertTrue("the QR image is not blank", hex.contains("ff ff ff "));
        assertEquals(receipt(cut), hex.replaceAll(BAND, "<band> "));
    }

    @Test
    public void networkPrintsReceiptLabelAndCashDrawerOrFailsWhenUnreachable() throws Exception {
        assertReceipt("42", network(0, RECEIPT));
        assertEquals(label(""), hex(network(6, LABEL)));
        assertEquals("1b 70 00 3c ff ", hex(network(5, DRAWER)));

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // A port whose socket was just closed refuses the connection, which gives an error.
        assertTrue(print("127.0.0.1", closed.getLocalPort(), 0, RECEIPT).startsWith("ERROR: 连接失败"));
    }

    @Test
    public void bluetoothSendsWhatTheNetworkPrinterGetsAndFindsThePrinterByItsScannedName() throws Exception {
        assertEquals("OK: [\"Bluetooth-Printer001\"]",
                Bridge.exec(activity, "MposUtils", "scanbluetoothprinter", "[]").answer());

        // Bluetooth sends the same bytes as the network path for a receipt and a label. The
        // printer is found by the scanned name with the "Bluetooth-" prefix and by its bare name.
        assertArrayEquals(network(0, RECEIPT), bluetooth("Bluetooth-Printer001", 0, RECEIPT));
        assertArrayEquals(network(6, LABEL), bluetooth("Printer001", 6, LABEL));
        assertEquals("1b 70 00 3c ff ", hex(bluetooth("Printer001", 5, DRAWER)));

        // A name no bonded device has fails before any socket is used.
        assertEquals("ERROR: 连接失败，error:找不到蓝牙打印机", print("Printer999", -98, 0, RECEIPT));
        // Gives a fresh socket, since the socket the previous print used can't connect again.
        newRfcommSocket();
        // The non-numeric "x" in a type 5 item fails number parsing, and that exception's message
        // is carried into the error.
        assertEquals("ERROR: 连接失败，error:For input string: \"x\"",
                print("Printer001", -98, 0, "[{'text':'A','type':1,'size':1},{'text':'27,x','type':5,'size':2}]"));
    }

    @Test
    public void usbPrintsReceiptLabelAndCashDrawerToTheScannedPrinter() throws Exception {
        assertEquals("OK: " + new JSONArray().put(USB_NAME),
                Bridge.exec(activity, "MposUtils", "scanusbprinter", "[]").answer());

        assertReceipt("00", usb(0, RECEIPT));
        // The USB label carries the extra REFERENCE line that the network and Bluetooth labels
        // lack.
        assertEquals(label("REFERENCE 10,0\n"), hex(usb(6, LABEL)));
        assertEquals("1b 70 00 3c ff ", hex(usb(5, DRAWER)));

        // An unknown USB path fails the same way for a receipt and for a label.
        assertEquals("ERROR: 连接失败，error:找不到打印机", print("/dev/bus/usb/009/009", -99, 0, RECEIPT));
        assertEquals("ERROR: 连接失败，error:找不到打印机", print("/dev/bus/usb/009/009", -99, 6, LABEL));
    }

    @Test
    public void usbPrinterWithoutPermissionIsAskedForItInsteadOfPrinting() throws Exception {
        UsbDevice newPrinter = usbDevice("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_PRINTER);
        // The second argument false leaves this printer without permission.
        shadowOf(usb).addOrUpdateUsbDevice(newPrinter, false);

        // Instead of printing, doprint fails and asks permission for this printer exactly once.
        assertEquals("ERROR: 连接失败，error:没有USB打印机权限", print(newPrinter.getDeviceName(), -99, 0, RECEIPT));
        assertEquals(Collections.singletonList(newPrinter), UsbManagerShadow.asked);
    }

    @Test
    public void aSecondPrintWhileOneRunsIsRefused() throws Exception {
        BluetoothSocket socket = newRfcommSocket();
        // blockConnect holds the first print at its connect, so that print is still running when
        // the second call arrives.
        shadowOf(socket).blockConnect();
        Bridge first = doprint("Printer001", -98, 5, DRAWER);

        // Refused even though the second call targets a different printer.
        assertEquals("ERROR: 正在打印中", doprint("127.0.0.1", 9, 5, DRAWER).answer());

        shadowOf(socket).unblockConnect();
        // Once connect is released, the first print completes normally.
        assertEquals("OK: ", first.answer());
    }

    @Test
    public void usbAttachRescansAndAsksPermissionForAPrinterThatLacksIt() throws Exception {
        UsbDevice newPrinter = usbDevice("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_PRINTER);
        shadowOf(usb).addOrUpdateUsbDevice(newPrinter, false);

        // The attach broadcast carries no device. The app rescans, and only the printer lacking
        // permission is asked for it; the permitted printer and the HID device are not.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(newPrinter), UsbManagerShadow.asked);
    }
}
