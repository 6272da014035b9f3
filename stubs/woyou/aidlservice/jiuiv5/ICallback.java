/*
 * Stand-in for the callback interface of the terminal vendor's printer service (another app on
 * the terminal, reached by AIDL), in the shape AIDL generates, with only the members called.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    /** Default implementation for ICallback. */
    class Default implements ICallback {
        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {
        }

        @Override
        public void onReturnString(String result) throws RemoteException {
        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
