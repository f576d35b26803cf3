// Stands in for MSA's MdidSdkHelper (com.bun.miitmdid.core): this device gives no OAID, so the
// listener hears "not supported" and InitSdk returns a failure code.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class MdidSdkHelper {

    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(false, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public String getOAID() {
                return null;
            }
        });
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
