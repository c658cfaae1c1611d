package com.huawei.hms.api;

/**
 * Stand-in for HMS's HuaweiApiClient (HMS base SDK). The tree only keeps a field of this type
 * and never connects one.
 */
public abstract class HuaweiApiClient {
}
