package com.caldalin.mpos;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a vendor terminal plugin offers the web app: test and ticket printing through the
 * terminal's printer, payment, and clean-up on exit.
 */
public interface IPayDevice {
	void printTest(CallbackContext callbackContext);

	void checkEnv(CallbackContext callbackContext);

	void printTicket(JSONArray args, CallbackContext callbackContext);

	void payOrder(JSONObject jsonObject, CallbackContext callbackContext);

	void clearOnExit(CallbackContext callbackContext);
}
