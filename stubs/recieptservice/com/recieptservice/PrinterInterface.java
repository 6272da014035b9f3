/*
 * Stand-in for the AIDL interface of the receipt printer service on the R330 terminal (another
 * app on the terminal), in the shape AIDL generates, with only the members called. The Stub serves
 * callers in the same process only, as the stand-in service in standin.ReceiptPrinterService does.
 */
package recieptservice.com.recieptservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterInterface extends IInterface {

    void setTextBold(boolean bold) throws RemoteException;

    void setAlignment(int alignment) throws RemoteException;

    void setTextSize(float size) throws RemoteException;

    void printText(String text) throws RemoteException;

    void printQRCode(String data, int modulesize, int errorlevel) throws RemoteException;

    void printBarCode(String data, int symbology, int height, int width) throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    abstract class Stub extends Binder implements PrinterInterface {
        private static final String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PrinterInterface ? (PrinterInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
