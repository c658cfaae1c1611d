package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's session configuration (device SDK).
 */
public abstract class ARConfigBase {

    public enum FocusMode {
        AUTO_FOCUS
    }


    public void setFocusMode(FocusMode focusMode) {
    }
}
