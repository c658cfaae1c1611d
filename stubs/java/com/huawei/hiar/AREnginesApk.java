package com.huawei.hiar;

import android.app.Activity;

import com.huawei.hiar.exceptions.ARUnavailableDeviceNotCompatibleException;

/**
 * Stand-in for HUAWEI AR Engine's service installer (device SDK). This host cannot run AR
 * Engine, so there is nothing to install.
 */
public class AREnginesApk {

    public enum ARInstallStatus {
        INSTALLED, INSTALL_REQUESTED
    }

    public static ARInstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        throw new ARUnavailableDeviceNotCompatibleException();
    }
}
