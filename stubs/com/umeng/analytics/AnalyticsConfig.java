/* Stand-in for the analytics configuration: the service is not rebuilt, so this does nothing. */
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void a(boolean value) {
    }
}
