package com.caldalin.mpos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB printers: devices with a printer-class interface that has a bulk OUT
 * endpoint. A printer is named by its USB device name.
 */
public class UsbPrinter {
	private static final String ACTION_USB_PERMISSION = "com.caldalin.PADPOS.USB_PERMISSION";

	private UsbManager getUsbManager() {
		return (UsbManager) MPOSApplication.CONTEXT.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Lists the printers and asks the user's permission for each printer that lacks it.
	 */
	public List<String> ScanUsbPrinters() {
		List<String> printers = new ArrayList<String>();
		UsbManager usbManager = getUsbManager();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (getPrintEndPoint(device) != null) {
				printers.add(device.getDeviceName());
				if (!usbManager.hasPermission(device)) {
					usbManager.requestPermission(device, PendingIntent.getBroadcast(MPOSApplication.CONTEXT, 0,
							new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
				}
			}
		}
		return printers;
	}

	/**
	 * The printer of this name with its bulk OUT endpoint, or null.
	 */
	public UsbPrinterDeviceInfo GetUsbPrinterDeviceInfo(String name) {
		UsbDevice device = getUsbManager().getDeviceList().get(name);
		UsbEndpoint endpoint = device == null ? null : getPrintEndPoint(device);
		return endpoint == null ? null : new UsbPrinterDeviceInfo(device, endpoint);
	}

	private static UsbEndpoint getPrintEndPoint(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
				continue;
			}
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
						&& endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					return endpoint;
				}
			}
		}
		return null;
	}
}
