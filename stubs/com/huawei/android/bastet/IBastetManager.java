/* Stand-in for the device's framework: the binder interface of its BastetService, as AIDL gives it. */
package com.huawei.android.bastet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBastetManager extends IInterface {
    int indicateAction(int action, int arg1, int arg2) throws RemoteException;

    abstract class Stub extends Binder implements IBastetManager {
        private static final String DESCRIPTOR = "com.huawei.android.bastet.IBastetManager";

        public static IBastetManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IBastetManager) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
