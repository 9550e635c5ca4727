/*
 * Checks the drawer's list of children and the main screen's three tiles, building the state each
 * test needs through Host. tap presses a tile and runs the clock in frame steps so the tile's
 * spring settles and its click fires; greyAvatar reads Robolectric's draw record to spot a greyed
 * avatar; assertOpens reads the next started activity. Two tests start the main screen with no
 * child, add one behind it, and check that the main fragment picks it up either on a settings
 * result or after a restore.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalia.babycare.service.Thermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and the main screen with its three tiles. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Only the first of the two children gets this address, so only that child connects.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Presses and releases a tile and lets its spring come to rest, in frame-sized steps of the
     * clock (a single long step gives the spring one capped frame).
     */
    static void tap(View tile) {
        long now = SystemClock.uptimeMillis();
        // The press and the release share the same down time; the release is 20 ms later, matching
        // the single 20 ms step between them.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        // 150 steps of 20 ms give three seconds of frames for the spring to come to rest.
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Robolectric's bitmaps record how they were drawn: a greyed avatar through a colour matrix. */
    static boolean greyAvatar(View row) {
        // A bitmap drawn without a colour matrix filter does not count as grey.
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable())
                .getBitmap()).getDescription().contains("ColorMatrixColorFilter");
    }

    /** The main screen with no child, then Mia added behind it. */
    static ActivityController<PopActivity> miaAddedToAnEmptyMainScreen() {
        Host.setUp();
        ActivityController<PopActivity> controller = Robolectric.buildActivity(PopActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // With no stored child the main screen starts on the add-account fragment. The child is
        // added only afterwards, so the screen has not seen it.
        assertTrue(controller.get().contentFragment instanceof AddAccountFragment);
        Host.child("Mia", 38f, null);
        return controller;
    }

    static String shownName(PopActivity pop) {
        // Idles through Thermometer.idle() before reading, as the tests do after other actions
        // that replace the content fragment. The cast fails if the main fragment is not the one
        // shown.
        Thermometer.idle();
        return ((MainFragment) pop.contentFragment).accountName.getText().toString();
    }

    @Test
    public void aChildAddedWhileNoneWasSelectedIsShownOnReturnFromSettings() {
        PopActivity pop = miaAddedToAnEmptyMainScreen().get();
        // Hands the drawer fragment a result with request code 1005 and RESULT_OK, as on return
        // from settings.
        pop.drawerFragment.onActivityResult(1005, Activity.RESULT_OK, null);
        assertEquals("Mia", shownName(pop));
    }

    @Test
    public void aChildAddedWhileNoneWasSelectedIsShownAfterARestore() {
        Bundle state = new Bundle();
        // The state is saved from the screen that still shows the add-account fragment; the new
        // screen built from that state must find the child and show it.
        miaAddedToAnEmptyMainScreen().saveInstanceState(state);
        assertEquals("Mia", shownName(Robolectric.buildActivity(PopActivity.class).setup(state).get()));
    }

    static void assertOpens(PopActivity pop, Class<?> screen, String accountId) {
        // Takes the next started intent and checks its target class and account_id extra. If
        // nothing was started, the intent is null and the check fails.
        Intent intent = shadowOf(pop).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(accountId, intent.getStringExtra("account_id"));
    }

    @Test
    public void theDrawerListsTheChildrenAndTheTilesOpenTheirScreens() {
        Host.setUp();
        Host.child("Mia", 38f, ADDRESS);
        Host.child("Leo", 38f, null);
        PopActivity pop = Robolectric.buildActivity(PopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(pop).clickMenuItem(R.id.action_connect);
        // Only the first child is connected, which the avatars and the online status then reflect.
        new Thermometer(Host.service(), ADDRESS).connected();

        ListView list = pop.drawerFragment.mAccountListView;
        // Rows follow the order in which the children were added. The connected child's avatar is
        // drawn in colour and the other one greyed.
        View miaRow = list.getAdapter().getView(0, null, list);
        View leoRow = list.getAdapter().getView(1, null, list);
        assertEquals("Mia", ((TextView) miaRow.findViewById(R.id.title)).getText().toString());
        assertEquals("Leo", ((TextView) leoRow.findViewById(R.id.title)).getText().toString());
        assertFalse(greyAvatar(miaRow));
        assertTrue(greyAvatar(leoRow));

        MainFragment main = (MainFragment) pop.contentFragment;
        assertEquals("Mia", main.accountName.getText().toString());
        assertEquals(pop.getString(R.string.account_status_online), main.accountStatus.getText().toString());
        tap(main.monitorPopView);
        assertOpens(pop, MonitorActivity.class, "mia");
        tap(main.medicalPopView);
        assertOpens(pop, MedicalActivity.class, "mia");
        tap(main.historicalPopView);
        assertOpens(pop, SimpleHistoricalActivity.class, "mia");

        // Picking the second child in the drawer replaces the main fragment, so the fragment is
        // fetched again after idling.
        list.performItemClick(leoRow, 1, 1);
        Thermometer.idle();
        main = (MainFragment) pop.contentFragment;
        assertEquals("Leo", main.accountName.getText().toString());
        assertEquals(pop.getString(R.string.account_status_connecting), main.accountStatus.getText().toString());
        // This child has no device, so its monitor tile starts the scan screen for a result, with
        // request code 1002, instead of opening the monitor.
        tap(main.monitorPopView);
        ShadowActivity.IntentForResult scan = shadowOf(pop).getNextStartedActivityForResult();
        assertEquals(RippleDeviceScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1002, scan.requestCode);
    }
}
