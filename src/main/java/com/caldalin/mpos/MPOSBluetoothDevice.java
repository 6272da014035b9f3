/*
 * Reads the phone's paired Bluetooth devices, either to list their names or to find one by name
 * for the printer connection. When the adapter is missing or disabled, both methods show a toast
 * and return an empty list or null.
 */
package com.caldalin.mpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MPOSBluetoothDevice {

	/**
	 * Returns an empty list when Bluetooth is missing, disabled or has no paired devices.
	 */
	public List<String> ScanDevices() {
		List<String> listDevices = new ArrayList<String>();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(MPOSApplication.CONTEXT, "当前设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			if (!adapter.isEnabled()) {
				Toast.makeText(MPOSApplication.CONTEXT, "请先开启蓝牙并配对打印机", Toast.LENGTH_SHORT).show();
			} else {
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				// 读取已经配对好的设备
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						// Each name gets a "Bluetooth-" prefix; GetDevice finds the device by either form.
						listDevices.add("Bluetooth-" + device.getName());
					}
				}
			}
		}
		return listDevices;
	}

	public BluetoothDevice GetDevice(String name) {
		BluetoothDevice device = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(MPOSApplication.CONTEXT, "当前设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			if (!adapter.isEnabled()) {
				Toast.makeText(MPOSApplication.CONTEXT, "请先开启蓝牙并配对打印机", Toast.LENGTH_SHORT).show();
			} else {
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				// 读取已经配对好的设备
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice _device : pairedDevices) {
						// Both names are trimmed and compared exactly, with or without the "Bluetooth-"
						// prefix that ScanDevices adds; the first match wins.
						if (name.trim().equals(_device.getName().trim())
								|| name.trim().equals("Bluetooth-" + _device.getName().trim())) {
							device = _device;
							break;
						}
					}
				} 
			}
		}

		// Null means no adapter, adapter off or no match.
		return device;
	}
}
