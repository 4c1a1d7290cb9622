// Stand-in for the Flutter plugin umeng_common_sdk (not served on a registry): it keeps the
// context that the app hands it, as the plugin does for its analytics calls.
package com.umeng.umeng_common_sdk;

import android.content.Context;

public class UmengCommonSdkPlugin {

    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }
}
