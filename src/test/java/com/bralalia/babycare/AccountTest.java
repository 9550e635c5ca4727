package com.bralalia.babycare;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.service.Thermometer;
import com.bralalia.babycare.utils.Constant;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a child, edit or delete a child, the °C/°F pair and the drawer's list after a delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    static PopActivity main() {
        PopActivity pop = Robolectric.buildActivity(PopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return pop;
    }

    /** Turns the alarm temperature wheels to whole.tenth and presses OK. */
    static void pickAlarm(AddAccountActivity form, int whole, int tenth) {
        form.alarmTemperatureInput.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WheelView wheel = (WheelView) form.getWindow().getDecorView().findViewById(R.id.hourWheel);
        wheel.setCurrentItem(whole - (int) Constant.TEMP_MIN[App.temperatureFormat]);
        ((WheelView) form.getWindow().getDecorView().findViewById(R.id.minuteWheel)).setCurrentItem(tenth);
        form.getWindow().getDecorView().findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Fills the add form the caller opened and saves it; returns the result to the caller. */
    static Intent addChild(Activity caller, String name) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1004, request.requestCode);
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class, request.intent).setup().get();
        form.nameInput.setText(name);
        form.femaleButton.performClick();
        form.leftHandButton.performClick();
        pickAlarm(form, 39, 5);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, result);
        Thermometer.idle();
        return result;
    }

    Intent editRequest;

    HeaderOverlayConfigurationActivity edit(Activity caller, String accountId) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        editRequest = request.intent;
        assertEquals(1003, request.requestCode);
        assertEquals(accountId, request.intent.getStringExtra("account_id"));
        return Robolectric.buildActivity(HeaderOverlayConfigurationActivity.class, request.intent).setup().get();
    }

    static String shownName(PopActivity pop) {
        return ((MainFragment) pop.contentFragment).accountName.getText().toString();
    }

    @Test
    public void addsChildrenFromTheEmptyMainScreenAndTheDrawer() {
        PopActivity pop = main();
        assertTrue(pop.contentFragment instanceof AddAccountFragment);
        pop.contentFragment.getView().findViewById(R.id.add_account_button).performClick();
        String leoId = addChild(pop, "Leo").getStringExtra("new_account_id");

        Account leo = App.database.findById(leoId, Account.class);
        assertEquals("Leo", leo.getName());
        assertFalse(leo.isMale());
        assertFalse(leo.isWearRightHand());
        assertEquals(39.5f, leo.getAlarmTemperature()[0], 0f);
        assertEquals(103.1f, leo.getAlarmTemperature()[1], 0f);
        assertEquals(leoId, App.accounts.get(0).getId());
        assertEquals("Leo", shownName(pop));
        assertEquals("Leo", pop.toolbar.getTitle());

        pop.drawerFragment.mBtnAddAccount.performClick();
        String miaId = addChild(pop, "Mia").getStringExtra("new_account_id");
        assertEquals(miaId, App.accounts.get(1).getId());
        assertEquals(1, pop.drawerFragment.selectedPosition);
        assertEquals(2, pop.drawerFragment.mAccountListView.getAdapter().getCount());
        assertEquals("Mia", shownName(pop));
    }

    @Test
    public void editsTheChildAndItsAvatarFromTheMainScreen() throws Exception {
        Host.child("Mia", 38f, null);
        PopActivity pop = main();
        ((MainFragment) pop.contentFragment).accountAvatar.performClick();
        HeaderOverlayConfigurationActivity form = edit(pop, "mia");
        assertEquals("Mia", form.nameInput.getText().toString());
        assertEquals("38.0", form.alarmTemperatureInput.getText().toString());

        form.nameInput.setText("Mia Rose");
        form.femaleButton.performClick();
        pickAlarm(form, 37, 8);
        form.findViewById(R.id.account_avatar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picture = Uri.parse("content://pictures/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(new File(App.avatarDir, "mia.jpg").exists());

        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(pop).receiveResult(editRequest, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Thermometer.idle();
        assertEquals("Mia Rose", shownName(pop));
        assertEquals("Mia Rose", pop.toolbar.getTitle());
        Account stored = App.database.findById("mia", Account.class);
        assertEquals("Mia Rose", stored.getName());
        assertFalse(stored.isMale());
        assertEquals(37.8f, stored.getAlarmTemperatureC(), 0f);
        assertEquals(100.0f, stored.getAlarmTemperatureF(), 0f);
        Bitmap avatar = ((BitmapDrawable) ((MainFragment) pop.contentFragment).accountAvatar.getDrawable()).getBitmap();
        assertEquals(600, avatar.getWidth());
        assertEquals(300, avatar.getHeight());
        ListView list = pop.drawerFragment.mAccountListView;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mia Rose", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(600, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
    }

    /** Deletes the child through the edit screen the caller opened and returns the result to it. */
    void delete(Activity caller, String id) {
        HeaderOverlayConfigurationActivity form = edit(caller, id);
        shadowOf(form).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        assertEquals(1001, shadowOf(form).getResultCode());
        assertEquals(id, shadowOf(form).getResultIntent().getStringExtra("account_id"));
        assertNull(App.findAccountById(id));
        assertNull(App.database.findById(id, Account.class));
        shadowOf(caller).receiveResult(editRequest, 1001, shadowOf(form).getResultIntent());
        Thermometer.idle();
    }

    @Test
    public void deletingAChildMovesTheSelectionToARemainingOneOrToTheAddScreen() {
        Host.child("Mia", 38f, null);
        Host.child("Leo", 38f, null);
        Host.child("Kai", 38f, null);
        PopActivity pop = main();
        ListView list = pop.drawerFragment.mAccountListView;

        ((MainFragment) pop.contentFragment).accountAvatar.performClick();
        delete(pop, "mia");
        assertEquals(0, pop.drawerFragment.selectedPosition);
        assertEquals("Leo", pop.toolbar.getTitle());
        assertEquals("Leo", shownName(pop));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Thermometer.idle();
        assertEquals("Kai", shownName(pop));
        shadowOf(pop).clickMenuItem(R.id.action_overlay_setting);
        delete(pop, "kai");
        assertEquals(0, pop.drawerFragment.selectedPosition);
        assertEquals("Leo", shownName(pop));
        assertEquals(1, list.getAdapter().getCount());

        ((MainFragment) pop.contentFragment).accountAvatar.performClick();
        delete(pop, "leo");
        assertEquals(-1, pop.drawerFragment.selectedPosition);
        assertTrue(ShadowToast.showedToast(pop.getString(R.string.toast_no_account_in_user_account)));
        assertTrue(pop.contentFragment instanceof AddAccountFragment);
        assertEquals(0, list.getAdapter().getCount());
    }

    static final String ADDRESS = "00:11:22:33:44:55";

    /** Mia with her thermometer connected, and Leo. */
    Thermometer connectMia(PopActivity pop) {
        shadowOf(pop).clickMenuItem(R.id.action_connect);
        return new Thermometer(Host.service(), ADDRESS).connected();
    }

    @Test
    public void deletingAConnectedChildLetsItsThermometerDisconnect() {
        Host.child("Mia", 38f, ADDRESS);
        Host.child("Leo", 38f, "66:77:88:99:AA:BB");
        PopActivity pop = main();
        Thermometer thermometer = connectMia(pop);
        assertTrue(Host.app().hasMeasuringDevices());

        ((MainFragment) pop.contentFragment).accountAvatar.performClick();
        delete(pop, "mia");
        thermometer.disconnected();
        assertFalse(Host.app().hasMeasuringDevices());
        assertEquals("Leo", shownName(pop));
    }

    @Test
    public void deletingFromTheMonitorReturnsToTheMainScreenOnARemainingChild() {
        Host.child("Mia", 38f, ADDRESS);
        Host.child("Leo", 38f, "66:77:88:99:AA:BB");
        ActivityController<PopActivity> controller = Robolectric.buildActivity(PopActivity.class).setup();
        ShadowLooper.idleMainLooper();
        PopActivity pop = controller.get();
        Thermometer thermometer = connectMia(pop);
        DrawerTest.tap(((MainFragment) pop.contentFragment).monitorPopView);
        ShadowActivity.IntentForResult opened = shadowOf(pop).getNextStartedActivityForResult();
        assertEquals(MonitorActivity.class.getName(), opened.intent.getComponent().getClassName());
        controller.pause();
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, opened.intent).setup().get();

        shadowOf(monitor).clickMenuItem(R.id.action_personalize);
        delete(monitor, "mia");
        assertTrue(monitor.isFinishing());
        shadowOf(pop).receiveResult(opened.intent, shadowOf(monitor).getResultCode(), shadowOf(monitor).getResultIntent());
        controller.resume();
        Thermometer.idle();
        thermometer.disconnected();
        assertEquals("Leo", shownName(pop));
        ListView list = pop.drawerFragment.mAccountListView;
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Leo", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anAccountSavedInFahrenheitKeepsCelsiusInStepAndLoadsBackWithBoth() {
        App.preferences.edit().putString("temperature_format", "1").commit();
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        assertEquals("100.4", form.alarmTemperatureInput.getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.account_form_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(App.accounts.isEmpty());

        form.nameInput.setText("Ava");
        pickAlarm(form, 101, 3);
        shadowOf(form).clickMenuItem(R.id.action_save);
        String id = shadowOf(form).getResultIntent().getStringExtra("new_account_id");
        App.loadAccounts();
        float[] alarm = App.findAccountById(id).getAlarmTemperature();
        assertEquals(38.5f, alarm[0], 0f);
        assertEquals(101.3f, alarm[1], 0f);
    }
}
