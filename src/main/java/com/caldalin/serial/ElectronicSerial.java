/*
 * Exposes a serial-connected electronic scale to Cordova JavaScript: execute maps each action name
 * to a handler, and most handlers do their port work on Cordova's thread pool and answer through
 * the caller's CallbackContext. One SerialPortUtil in portUtil is shared by all handlers, so
 * openSerial must run before writing or reading, and closeSerial or onDestroy releases it. Weights
 * arrive either by polling with readSerial or, when readType is above zero, through a receive
 * listener that pushes each parsed reading to the callback stored by registerReadCallback.
 * ReadWeigth turns raw scale text into the weight string in both paths.
 */
package com.caldalin.serial;

import android.util.Base64;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectronicSerial extends CordovaPlugin {

    private final String TAG = ElectronicSerial.class.getSimpleName();

    private static final String ACTION_OPEN = "openSerial";
    private static final String ACTION_WRITE = "writeSerial";
    private static final String ACTION_READ = "readSerial";
    private static final String ACTION_CLOSE = "closeSerial";
    private static final String ACTION_READ_CALLBACK = "registerReadCallback";
    /**
     * Static, so this and electronicType are shared by every instance of the plugin and are
     * overwritten by each openSerial call.
     */
    private static int readType=1;//读取数据方式(0:手动触发、1:自动发送)
    private static int electronicType=1;      //电子秤型号

    /**
     * Set by registerReadCallback and used by updateReceivedData; until it is set, pushed readings
     * are dropped.
     */
    private CallbackContext readCallback;  //读取数据回调

    /**
     * Replaced by openSerial and set to null by closeSerial; a null value means no port is open.
     */
    private SerialPortUtil portUtil = null;

    /**
     * Returns false for an unknown action, which Cordova reports to JavaScript as an invalid
     * action. A missing "data" key in a write request throws JSONException out of this method
     * before any work is queued.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "Action: " + action);
        boolean validAction = true;
        if (ACTION_OPEN.equals(action)) {
            final JSONObject opts = args.getJSONObject(0);
            openSerial(opts, callbackContext);
        } else if (ACTION_WRITE.equals(action)) {
            final String data = args.getJSONObject(0).getString("data");
            writeSerial(data, callbackContext);
        } else if (ACTION_READ.equals(action)) {
            readSerial(callbackContext);
        } else if (ACTION_CLOSE.equals(action)) {
            closeSerial(callbackContext);
        } else if (ACTION_READ_CALLBACK.equals(action)) {
            registerReadCallback(callbackContext);
        } else {
            validAction = false;
        }

        return validAction;
    }


    //打开串口
    private void openSerial(final JSONObject opts, final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // A second open closes the earlier port first, so only one port is ever held.
                if (portUtil != null) {
                    portUtil.closeSerialPort();
                    portUtil = null;
                }
                String path = opts.optString("path");   // path :串口号
                int baudrate = opts.optInt("baudrate");
                // optInt yields 0 for a missing key, so omitting electronicType makes later reads
                // fail as an unsupported model, and omitting readType disables pushed readings.
                electronicType=opts.optInt("electronicType");
                readType=opts.optInt("readType");

                portUtil = SerialPortUtil.getInstance(path, baudrate,electronicType);

                //是否实时接收数据
                if(readType>0 && portUtil!=null) { portUtil.setOnDataReceiveListener(new SerialPortUtil.OnDataReceiveListener() {
                    public void onDataReceive(byte[] buffer, int size) {
                        updateReceivedData(buffer, size);
                    }
                });
                }

                // Success is reported only after the listener is attached, so pushed data can flow
                // as soon as JavaScript learns the port is open.
                if (portUtil!=null) {
                    callbackContext.success();
                } else {
                    callbackContext.error("打开串口失败");
                }

            }
        });
    }

    //发送指令
    private void writeSerial(final String data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A local copy, so a closeSerial running meanwhile can't null it between check and use.
                    SerialPortUtil port = portUtil;
                    if (port != null) {
                        port.sendCmds(data);
                        callbackContext.success("ok");
                    } else {
                        callbackContext.error("设备已关闭");
                    }
                } catch (Exception e) {
                    callbackContext.error("失败");
                }
            }
        });
    }

    //读取串口返回数据
    private void readSerial(final CallbackContext callbackContext){
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                SerialPortUtil port = portUtil;
                if (port==null) {
                    callbackContext.error("Reading a closed port.");
                    return;
                }
                try {
                    // Only model 1 is handled: the code sends "P", waits 10 ms, then reads at most
                    // 512 bytes. If nothing is read or the parse gives an empty string, no result
                    // is sent back for this request.
                    switch (electronicType)
                    {
                        case 1:
                            port.sendCmds("P");
                            Thread.sleep(10);

                            byte[] buffer = new byte[512];
                            int size=port.read(buffer);

                            if (size > 0) {
                                //Process read bytes.
                                String result = new String(buffer, 0, size);
                                String data=ReadWeigth(result);
                                if (data.length()>0){
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
                                }
                            }
                            break;
                        default:
                            callbackContext.error("不支持的电子秤型号");
                            break;
                    }

                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    //根据电子秤型号读取相应的数据
    private String ReadWeigth(String result){
        String data="";

        if (result.length()>0){

            if (result.indexOf("KG")>-1){
                Pattern p = Pattern.compile( "[1-9][0-9]{0,8}\\.[0-9]{0,3}|[0,9]{1,3}\\.[0-9]{0,3}");
                Matcher m = p.matcher(result) ;

                if (m.find( ) )
                {
                    data =  m.group() ;
                }
            }
            else {
                String [] splitData=result.split("[\r\n]+");
                for (int i=splitData.length-1;i>0;i--){
                    if (!splitData[i].trim().isEmpty()) {
                        result = splitData[i].trim();
                        break;
                    }
                }

                // Double.valueOf throws on non-numeric text; the callers catch it.
                data = String.valueOf(Double.valueOf(result.trim().split(" ")[0])/1000);
            }
        }
        return data;
    }

    //关闭串口
    private void closeSerial( final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {
                    // Closing when nothing is open still reports success.
                    if (portUtil!=null){
                        portUtil.closeSerialPort();
                        portUtil = null;
                    }
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    //实时获取电子秤返回数据
    private void updateReceivedData(byte[] bys, int size) {
        try {
            if (readCallback != null) {
                String result = new String(bys, 0, size);
                PluginResult pluginResult = null;

                switch (electronicType)
                {
                    case 1:
                        if (result.length()>0) {
                            String data=ReadWeigth(result);
                            if (data.length()>0) {
                                pluginResult = new PluginResult(PluginResult.Status.OK, data);
                                pluginResult.setKeepCallback(true); //retain the callback
                                readCallback.sendPluginResult(pluginResult);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //注册实时读取回调函数
    private void registerReadCallback(final CallbackContext callbackContext){
        Log.d(TAG, "Registering callback");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.d(TAG, "Registering Read Callback");
                readCallback = callbackContext;
                JSONObject returnObj = new JSONObject();
                addProperty(returnObj, "registerReadCallback", "true");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
                pluginResult.setKeepCallback(true); //retain the callback
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    @Override
    public void onPause(boolean multitasking){
    }

    @Override
    public void onResume(boolean multitasking){
    }

    /**
     * Closes the port when the plugin is destroyed; portUtil itself is left as it is.
     */
    @Override
    public void onDestroy() {
        try {
            if (portUtil != null) {
                portUtil.closeSerialPort();
            }
        }catch (Exception ex){
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Any JSONException from put is swallowed, so a failed put just leaves the key unset.
     */
    private void addProperty(JSONObject obj, String key, Object value)
    {
        try
        {
            obj.put(key, value);
        }
        catch(JSONException e)
        {

        }
    }

    private void addPropertyBytes(JSONObject obj, String key, byte[] bytes) {
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inserted.
        addProperty(obj, key, Base64.encodeToString(bytes, Base64.NO_WRAP));
    }


}
