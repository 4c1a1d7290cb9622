package com.dm.accelerator.utils;

import android.os.Build;

/**
 * The device's brand, model and Android version, as android.os.Build reports them.
 */
public class DeviceUtils {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

}
