/*
 * Pairs a USB device with the endpoint that print data is bulk-transferred to. Both fields are set
 * once in the constructor and are only read afterwards.
 */
package com.caldalin.mpos;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

public class UsbPrinterDeviceInfo {
	private UsbEndpoint _printEndPoint;
	private UsbDevice _subDevice;
	
	public UsbPrinterDeviceInfo(UsbDevice subDevice,UsbEndpoint printEndPoint){
		_printEndPoint=printEndPoint;
		_subDevice=subDevice;
	}
	
	public UsbDevice getSubDevice(){
		return _subDevice;
	}
	
	public UsbEndpoint getPrintEndPoint(){
		return _printEndPoint;
	}
}
