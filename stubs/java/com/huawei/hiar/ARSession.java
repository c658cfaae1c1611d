package com.huawei.hiar;

import android.content.Context;

import com.huawei.hiar.exceptions.ARUnavailableDeviceNotCompatibleException;

import java.util.Collection;

/**
 * Stand-in for HUAWEI AR Engine's session (device SDK). This host has no AR Engine: making a
 * session fails, so none of its methods is ever reached.
 */
public class ARSession {

    public ARSession(Context context) {
        throw new ARUnavailableDeviceNotCompatibleException();
    }

    public void configure(ARConfigBase config) {
        throw unavailable();
    }

    public void resume() {
        throw unavailable();
    }

    public void pause() {
        throw unavailable();
    }

    public void stop() {
        throw unavailable();
    }

    public ARFrame update() {
        throw unavailable();
    }

    public void setCameraTextureName(int textureId) {
        throw unavailable();
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        throw unavailable();
    }

    public <T extends ARTrackable> Collection<T> getAllTrackables(Class<T> filterType) {
        throw unavailable();
    }

    public ARAnchor createAnchor(ARPose pose) {
        throw unavailable();
    }

    private static RuntimeException unavailable() {
        return new ARUnavailableDeviceNotCompatibleException();
    }
}
