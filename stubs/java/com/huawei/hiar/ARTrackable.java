package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's tracked object (device SDK). With no AR Engine here, none is
 * ever made.
 */
public interface ARTrackable {

    enum TrackingState {
        TRACKING, PAUSED
    }

    TrackingState getTrackingState();
}
