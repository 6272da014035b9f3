package com.caldalin.serial;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One open serial port of the electronic scale: commands go out with sendCmds, answers are read
 * on demand with read, or handed to the OnDataReceiveListener by a read thread as they arrive.
 */
public class SerialPortUtil {
    private static final String TAG = SerialPortUtil.class.getSimpleName();

    private final SerialPort mSerialPort;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private ReadThread mReadThread;
    private OnDataReceiveListener onDataReceiveListener;

    public interface OnDataReceiveListener {
        void onDataReceive(byte[] buffer, int size);
    }

    private SerialPortUtil(String path, int baudrate) throws IOException {
        mSerialPort = new SerialPort(new File(path), baudrate, 0);
        mInputStream = mSerialPort.getInputStream();
        mOutputStream = mSerialPort.getOutputStream();
    }

    /**
     * Opens the port at path; null when it can't be opened.
     */
    public static SerialPortUtil getInstance(String path, int baudrate, int electronicType) {
        try {
            return new SerialPortUtil(path, baudrate);
        } catch (Exception e) {
            Log.d(TAG, "open " + path + " (scale type " + electronicType + "): " + e);
            return null;
        }
    }

    /**
     * Starts the read thread, which hands each chunk read to the listener.
     */
    public void setOnDataReceiveListener(OnDataReceiveListener listener) {
        onDataReceiveListener = listener;
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    public void sendCmds(String cmd) throws IOException {
        mOutputStream.write(cmd.getBytes());
        mOutputStream.flush();
    }

    public int read(byte[] buffer) throws IOException {
        return mInputStream.read(buffer);
    }

    public void closeSerialPort() {
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        try {
            mSerialPort.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[512];
            try {
                while (!isInterrupted()) {
                    // Reads only what is there, so it never waits in read past closeSerialPort;
                    // on a closed port available() throws and the thread ends.
                    int size = mInputStream.available() > 0 ? mInputStream.read(buffer) : 0;
                    if (size > 0 && !isInterrupted()) {
                        onDataReceiveListener.onDataReceive(buffer, size);
                    } else {
                        // Nothing new: a file at its end, or a port with no data yet.
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "read thread ends: " + e);
            }
        }
    }
}
