package com.caldalin.mpos;

import java.io.UnsupportedEncodingException;

/**
 * TSC (TSPL) label printer commands as GBK bytes, each line ending in "\n".
 */
public class TSCUtils {
	private static final String encoding = "GBK";

	/**
	 * SIZE, SPEED, DENSITY and the sensor: sensor 0 is the gap sensor (GAP), any other value the
	 * black mark (BLINE); distance and offset in mm.
	 */
	public static byte[] setup(int width, int height, int speed, int density, int sensor, int sensorDistance,
			int sensorOffset) throws UnsupportedEncodingException {
		String cmd = "SIZE " + width + " mm," + height + " mm\n"
				+ "SPEED " + speed + "\n"
				+ "DENSITY " + density + "\n"
				+ (sensor == 0 ? "GAP " : "BLINE ") + sensorDistance + " mm," + sensorOffset + " mm\n";
		return cmd.getBytes(encoding);
	}

	public static byte[] clearBuffer() throws UnsupportedEncodingException {
		return "CLS\n".getBytes(encoding);
	}

	public static byte[] printText(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication,
			String text) throws UnsupportedEncodingException {
		String cmd = "TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + ","
				+ yMultiplication + ",\"" + text + "\"\n";
		return cmd.getBytes(encoding);
	}
}
