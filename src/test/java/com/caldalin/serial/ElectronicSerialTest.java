/*
 * Opens the ElectronicSerial plugin on a temporary file or named pipe as the scale's port and
 * checks weight parsing, pushed readings, writes and the errors for a closed port, a bad path and
 * an unknown model. Tests open with readType 0 where they call readSerial and readType 1 where
 * they register a callback.
 */
package com.caldalin.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caldalin.Bridge;
import com.caldalin.mpos.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scale's side of the port is a file: the plugin reads what is in it and appends what it writes. */
@RunWith(RobolectricTestRunner.class)
public class ElectronicSerialTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test starts its own activity.
     */
    private final MainActivity activity = Bridge.start();

    private File port(String reading) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), reading.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String exec(String action, String args) throws Exception {
        return Bridge.exec(activity, "ElectronicSerial", action, args).answer();
    }

    private String open(File port, int electronicType, int readType) throws Exception {
        return exec("openSerial", "[{\"path\":\"" + port.getPath() + "\",\"baudrate\":9600,\"electronicType\":"
                + electronicType + ",\"readType\":" + readType + "}]");
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readSerialAsksTheScaleAndParsesKilogramsAndGrams() throws Exception {
        File kg = port("  1.234KG\r\n");
        assertEquals("OK: OK", open(kg, 1, 0));
        assertEquals("OK: 1.234", exec("readSerial", "[]"));
        // readSerial wrote P before reading and it landed after the existing text, while 1.234
        // came from the text before KG.
        assertEquals("  1.234KG\r\nP", text(kg));

        // a reading without "KG" is in grams; a second open replaces the first port
        assertEquals("OK: OK", open(port("  2500 g"), 1, 0));
        // Without KG the number is grams: 2500 / 1000 gives 2.5.
        assertEquals("OK: 2.5", exec("readSerial", "[]"));
    }

    @Test
    public void pushesTheLastReadingToTheRegisteredCallback() throws Exception {
        File port = port("");
        assertEquals("OK: OK", open(port, 1, 1));
        Bridge callback = Bridge.exec(activity, "ElectronicSerial", "registerReadCallback", "[]");
        assertEquals("OK: {\"registerReadCallback\":\"true\"}", callback.answer());

        Files.write(port.toPath(), "1200 g\n\r1234 g\n\r".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Both readings arrive in one write, and the callback's next answer is the later one, 1234
        // g as 1.234.
        assertEquals("OK: 1.234", callback.answer());
        assertEquals("OK: OK", exec("closeSerial", "[]"));
    }

    @Test
    public void aClosedPortPushesNoMoreReadings() throws Exception {
        // A named pipe made with the host's mkfifo, so reading it waits for data as on a port;
        // opening it here read-write gives it a writer, so the plugin's own open does not block.
        File fifo = new File(tmp.getRoot(), "scale");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        try (RandomAccessFile scale = new RandomAccessFile(fifo, "rw")) { // a pipe: reading it waits, as on a port
            assertEquals("OK: OK", open(fifo, 1, 1));
            Bridge callback = Bridge.exec(activity, "ElectronicSerial", "registerReadCallback", "[]");
            callback.answer();
            assertEquals("OK: OK", exec("closeSerial", "[]"));
            scale.write("9.999KG".getBytes(StandardCharsets.UTF_8));
            // Half a second for any reader still running to see the write; no answer may come.
            Thread.sleep(500);
            assertFalse(callback.hasAnswer());
        }
    }

    @Test
    public void writeSerialReachesThePort() throws Exception {
        File port = port("");
        open(port, 1, 0);
        assertEquals("OK: ok", exec("writeSerial", "[{\"data\":\"T\\r\\n\"}]"));
        // The file started empty and no readSerial ran, so it holds exactly the written data.
        assertEquals("T\r\n", text(port));
    }

    @Test
    public void aClosedPortIsNeitherReadNorWritten() throws Exception {
        open(port("  1.234KG"), 1, 0);
        assertEquals("OK: OK", exec("closeSerial", "[]"));
        assertEquals("ERROR: Reading a closed port.", exec("readSerial", "[]"));
        assertEquals("ERROR: 设备已关闭", exec("writeSerial", "[{\"data\":\"P\"}]"));
    }

    @Test
    public void answersAWrongPathAndAnUnknownModel() throws Exception {
        // The path doesn't exist, so the open fails and openSerial answers the open error.
        assertEquals("ERROR: 打开串口失败", open(new File(tmp.getRoot(), "no/such/port"), 1, 1));

        assertEquals("OK: OK", open(port("  1.234KG"), 2, 0));
        // Model 2 opens, but readSerial refuses it.
        assertEquals("ERROR: 不支持的电子秤型号", exec("readSerial", "[]"));
    }
}
