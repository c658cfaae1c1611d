package com.huawei.hiar;

import android.content.Context;

/**
 * Stand-in for HUAWEI AR Engine's engine selector (device SDK). This host has no AR engine, so
 * none is reported available.
 */
public class AREnginesSelector {

    public enum AREnginesAvaliblity {
        NONE_SUPPORTED, HWAR_ENGINE_SUPPORTED, GOOGLE_ARCORE_SUPPORTED
    }

    public enum AREnginesType {
        HWAR_ENGINE, GOOGLE_ARCORE
    }

    public static AREnginesAvaliblity checkAllAvailableEngines(Context context) {
        return AREnginesAvaliblity.NONE_SUPPORTED;
    }

    public static void setAREngine(AREnginesType type) {
    }
}
