/*
 * Reaches the app's first real screen the way the home screen starts it. launch() looks up the
 * package's launcher activity, runs it through its lifecycle and moves the main-looper clock
 * forward so the splash's delayed work fires. It then builds the activity the splash started.
 * StartTest reuses launch(), and start() only prints the class reached.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android's launcher would and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Launches the launcher activity, lets the splash run out and opens the screen it starts. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match in this package and throws when the manifest
        // declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Advances Robolectric's main-looper clock by 1600 ms and runs every message due in that
        // span. If the splash waits longer, the next line gives null and the build below throws.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Reached screen: " + launch().getClass().getSimpleName());
    }
}
