package com.bralalia.babycare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.utils.Constant;
import com.bralalia.babycare.utils.L;
import com.bralalia.babycare.utils.Utils;
import com.bralalia.babycare.widget.WheelNumberPicker;

import java.util.UUID;

/**
 * Form for a new account (a child). Saving stores it, appends it to App.accounts and returns
 * RESULT_OK with its id in "new_account_id"; back returns RESULT_CANCELED.
 * HeaderOverlayConfigurationActivity reuses the form to edit an existing account.
 */
public class AddAccountActivity extends BaseActivity implements WheelNumberPicker.WheelPickerListener {

    protected Toolbar toolbar;
    protected EditText nameInput;
    protected RadioButton maleButton;
    protected RadioButton femaleButton;
    protected RadioButton leftHandButton;
    protected RadioButton rightHandButton;
    protected EditText alarmTemperatureInput;
    protected TextView alarmTemperatureUnit;

    /**
     * The alarm temperature in the current unit (App.temperatureFormat).
     */
    protected float alarmTemperature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        nameInput = (EditText) findViewById(R.id.account_name_input);
        maleButton = (RadioButton) findViewById(R.id.account_gender_male);
        femaleButton = (RadioButton) findViewById(R.id.account_gender_female);
        leftHandButton = (RadioButton) findViewById(R.id.account_wear_left);
        rightHandButton = (RadioButton) findViewById(R.id.account_wear_right);
        alarmTemperatureInput = (EditText) findViewById(R.id.account_alarm_temperature_input);
        alarmTemperatureUnit = (TextView) findViewById(R.id.account_alarm_temperature_unit);

        setSupportActionBar(toolbar);
        // Also the activity title, which onPostCreate would otherwise put back on the toolbar.
        setTitle(R.string.account_form_title_add);
        toolbar.setTitle(R.string.account_form_title_add);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        int[] titleIds = {R.id.account_name_title, R.id.account_gender_title,
                R.id.account_wear_hand_title, R.id.account_alarm_temperature_title};
        for (int id : titleIds) {
            ((TextView) findViewById(id)).setTypeface(App.mediumTypeface);
        }
        TextView[] inputs = {nameInput, maleButton, femaleButton, leftHandButton, rightHandButton,
                alarmTemperatureInput, alarmTemperatureUnit};
        for (TextView input : inputs) {
            input.setTypeface(App.bookTypeface);
        }

        alarmTemperatureUnit.setText(App.temperatureUnit);
        setAlarmTemperature(Constant.WANING_TEMP_DEF[App.temperatureFormat]);
        alarmTemperatureInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTemperaturePicker();
            }
        });
    }

    protected void showTemperaturePicker() {
        WheelNumberPicker.newBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(R.string.button_cancel)
                .setOkButtonTitle(R.string.button_ok)
                .setRange(Constant.TEMP_MIN[App.temperatureFormat],
                        Constant.TEMP_MAX[App.temperatureFormat], alarmTemperature)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .build();
    }

    @Override
    public void onValueSelected(WheelNumberPicker picker, float value) {
        setAlarmTemperature(value);
    }

    @Override
    public void onDismiss(WheelNumberPicker picker, boolean canceled) {
    }

    /**
     * Sets the alarm temperature, in the current unit, rounded to one decimal.
     */
    protected void setAlarmTemperature(float temperature) {
        alarmTemperature = Math.round(temperature * 10) / 10f;
        alarmTemperatureInput.setText(String.valueOf(alarmTemperature));
    }

    /**
     * Copies the form into the account. An empty name only shows a toast, leaves the account
     * unchanged and returns false.
     */
    protected boolean fillAccount(Account account) {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.account_form_name_empty, Toast.LENGTH_SHORT).show();
            nameInput.requestFocus();
            return false;
        }

        float t = alarmTemperature;
        account.setName(name);
        account.setMale(maleButton.isChecked());
        account.setWearRightHand(rightHandButton.isChecked());
        // Kept in both units: index 0 °C, index 1 °F.
        account.setAlarmTemperature(App.temperatureFormat == 1
                ? new float[] {Utils.fahrenheitToCelsius(t), t}
                : new float[] {t, Utils.celsiusToFahrenheit(t)});
        return true;
    }

    protected void saveAccount() {
        Account account = new Account(UUID.randomUUID().toString(), null);
        if (!fillAccount(account)) {
            return;
        }

        App.database.save(account);
        App.accounts.add(account);
        L.d("saved account " + account.getId());

        Intent data = new Intent();
        data.putExtra("new_account_id", account.getId());
        setResult(RESULT_OK, data);
        finishWithTransition();
    }

    /**
     * Leaves without saving.
     */
    protected void close() {
        onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    protected void finishWithTransition() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_account, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                close();
                return true;
            case R.id.action_save:
                saveAccount();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
