/*
 * Exposes two native methods from the "signature" library, which is loaded when the class
 * initialises.
 */
package com.dm.accelerator;

public class SingatureClass {

    static {
        System.loadLibrary("signature");
    }

    // 此为Native方法
    public native String getPackageName(Object object);

    public native String getPackageSign(Object object);

}
