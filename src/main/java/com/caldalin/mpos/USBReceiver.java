/*
 * Reacts to USB attach and detach broadcasts. An attach rescans for USB printers, and a detach
 * releases both printer singletons. Each case then shows a short toast.
 */
package com.caldalin.mpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

public class USBReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			new UsbPrinter().ScanUsbPrinters();
			Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
		} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			// Each DisposeDevice runs in its own try, so a failure while releasing one printer
			// still lets the other be released.
			try {
				UsbPrinterEscPos.DisposeDevice();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				UsbTagPrinterEscPos.DisposeDevice();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
		}
	}
}
