/*
 * Stand-in for the SUNMI terminal's printer service (another app on the terminal, a device: not
 * rebuilt). Each call is laid into PAPER, a readable receipt. Under Robolectric, register the
 * binder from onBind for the service's intent with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package standin;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class WoyouPrinterService extends Service {
    public static final PrintedReceipt PAPER = new PrintedReceipt();

    private final IWoyouService.Stub binder = new IWoyouService.Stub() {
        @Override
        public void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) {
            PAPER.text(text, fontsize);
        }

        @Override
        public void setAlignment(int alignment, ICallback callback) {
            PAPER.setAlignment(alignment);
        }

        @Override
        public void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) {
            PAPER.item("QR " + data);
        }

        @Override
        public void printBarCode(String data, int symbology, int height, int width, int textposition, ICallback callback) {
            PAPER.item("BARCODE " + data);
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) {
            PAPER.item("IMAGE " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void cutPaper(ICallback callback) {
            PAPER.cut();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
