/* Stand-in for the analytics agent: the service is not rebuilt, so nothing is sent anywhere. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void c(Context context) {
    }
}
