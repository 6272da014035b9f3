/*
 * Stand-in for the R330 terminal's receipt printer service (another app on the terminal, a
 * device: not rebuilt). Each call is laid into PAPER, a readable receipt. Under Robolectric,
 * register the binder from onBind for the service's intent with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package standin;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import recieptservice.com.recieptservice.PrinterInterface;

public class ReceiptPrinterService extends Service {
    public static final PrintedReceipt PAPER = new PrintedReceipt();

    private final PrinterInterface.Stub binder = new PrinterInterface.Stub() {
        private float textSize = 24;

        @Override
        public void setTextBold(boolean bold) {
        }

        @Override
        public void setAlignment(int alignment) {
            PAPER.setAlignment(alignment);
        }

        @Override
        public void setTextSize(float size) {
            textSize = size;
        }

        @Override
        public void printText(String text) {
            PAPER.text(text, textSize);
        }

        @Override
        public void printQRCode(String data, int modulesize, int errorlevel) {
            PAPER.item("QR " + data);
        }

        @Override
        public void printBarCode(String data, int symbology, int height, int width) {
            PAPER.item("BARCODE " + data);
        }

        @Override
        public void printBitmap(Bitmap bitmap) {
            PAPER.item("IMAGE " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
