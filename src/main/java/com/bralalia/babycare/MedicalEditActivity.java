/*
 * Lets the user create or edit one medical note for an account: treatment time, temperature, and
 * physical and drug treatment text. onCreate reads the intent: a non-empty medical_time extra
 * loads the stored record under that time string, and otherwise the form starts with the current
 * time and a passed-in or default temperature. Focusing or tapping the time and temperature fields
 * opens a date-time picker or a number wheel, and their callbacks write back into the fields, with
 * pickedTime keeping any chosen time. The save item turns the form into a Medical holding both
 * Celsius and Fahrenheit values, then updates the record in place or saves it under a new time
 * key.
 */
package com.bralalia.babycare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Medical;
import com.bralalia.babycare.utils.Constant;
import com.bralalia.babycare.utils.Utils;
import com.bralalia.babycare.widget.WheelNumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MedicalEditActivity extends AppCompatActivity implements View.OnClickListener, WheelNumberPicker.WheelPickerListener {
    protected TextView treatTimeTitle;
    protected EditText treatTimeInput;
    protected TextView treatTempTitle;
    protected EditText tempInput;
    protected TextView tempUnit;
    protected TextView physicalTitle;
    protected EditText physicalTreatmentInput;
    protected TextView drugTitle;
    protected EditText drugTreatmentInput;
    Toolbar toolbar;

    /**
     * The record being edited, or null when creating; the temperature pickers fall back to the
     * default temperature on null.
     */
    Medical medical;
    /**
     * Stays null until the date-time picker reports a choice, and save reads null as "time not
     * changed".
     */
    Date pickedTime;

    /**
     * The time the screen opened with: parsed from the record id when editing, or the current time
     * otherwise.
     */
    private Date treatTime;
    private Account account;
    /**
     * True only when a non-empty record id came in the intent; at save it chooses between
     * update-or-replace and a plain insert.
     */
    private boolean editing;
    /**
     * Display format built from a string resource, separate from App.dateTimeFormat, which builds
     * the record ids.
     */
    SimpleDateFormat dateFormat;

    private View.OnFocusChangeListener treatTimeFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            if (hasFocus) {
                try {
                    // Seeds the picker with the field's current text. If that text does not parse
                    // with dateFormat, ParseException is thrown before the builder finishes, so no
                    // picker opens.
                    new SlideDateTimePicker.Builder(
                            MedicalEditActivity.this.getSupportFragmentManager()).
                            setListener(dateTimeListener).
                            setInitialDate(dateFormat.parse(editText.getText().toString())).
                            build().show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnFocusChangeListener tempFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            if (hasFocus) {
                // The wheel starts at the stored record's temperature in the current unit, not at
                // the typed text, or at the unit's default when creating. The range bounds use the
                // same unit index.
                float temp = medical == null ? Constant.WANING_TEMP_DEF[App.temperatureFormat] : medical.getTemperature()[App.temperatureFormat];
                // The chosen value comes back through onValueSelected because this activity is set
                // as the listener.
                WheelNumberPicker.newBuilder(MedicalEditActivity.this, MedicalEditActivity.this.getSupportFragmentManager()).setCancelButtonTitle(R.string.button_cancel)
                        .setOkButtonTitle(R.string.button_ok)
                        .setRange(Constant.TEMP_MIN[App.temperatureFormat],
                                Constant.TEMP_MAX[App.temperatureFormat], temp)
                        .setCancelableOnTouchOutside(true)
                        .setListener(MedicalEditActivity.this)
                        .build();
            }
        }
    };

    SlideDateTimeListener dateTimeListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            // Save uses this Date, not the field's display text.
            pickedTime = date;
            treatTimeInput.setText(dateFormat.format(date));
        }

        @Override
        public void onDateTimeCancel() {
        }

    };

    @Override
    public void onValueSelected(WheelNumberPicker picker, float value) {
        // value + "" gives Java's float text, so 37.5f becomes "37.5". The cursor then moves to
        // the end.
        tempInput.setText(value + "");
        tempInput.setSelection(tempInput.getText().toString().length());
    }

    @Override
    public void onDismiss(WheelNumberPicker picker, boolean isNext) {
    }

    @Override
    public void onClick(View v) {
        // Handles taps on a field that already has focus, while a tap that gives focus reaches the
        // focus listeners instead; both paths open the same pickers.
        if (v == treatTimeInput) {
            EditText editText = (EditText) v;
            try {
                new SlideDateTimePicker.Builder(
                        MedicalEditActivity.this.getSupportFragmentManager()).
                        setListener(dateTimeListener).
                        setInitialDate(dateFormat.parse(editText.getText().toString())).
                        build().show();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if (v == tempInput) {
            float temp = medical == null ? Constant.WANING_TEMP_DEF[App.temperatureFormat] : medical.getTemperature()[App.temperatureFormat];
            WheelNumberPicker.newBuilder(MedicalEditActivity.this, MedicalEditActivity.this.getSupportFragmentManager()).setCancelButtonTitle(R.string.button_cancel)
                    .setOkButtonTitle(R.string.button_ok)
                    .setRange(Constant.TEMP_MIN[App.temperatureFormat],
                            Constant.TEMP_MAX[App.temperatureFormat], temp)
                    .setCancelableOnTouchOutside(true)
                    .setListener(MedicalEditActivity.this)
                    .build();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_edit);
        // Must follow setContentView, because injection looks up views in the inflated layout;
        // every field used below comes from here.
        ButterKnife.inject(this);
        dateFormat = new SimpleDateFormat(getString(R.string.medical_date_format), Locale.getDefault());

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_medical_edit);
        App.applyTitleTypeface(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        treatTimeTitle.setTypeface(App.mediumTypeface);
        treatTimeInput.setTypeface(App.bookTypeface);
        treatTempTitle.setTypeface(App.mediumTypeface);
        tempInput.setTypeface(App.bookTypeface);
        tempUnit.setTypeface(App.bookTypeface);
        physicalTitle.setTypeface(App.mediumTypeface);
        physicalTreatmentInput.setTypeface(App.bookTypeface);
        drugTitle.setTypeface(App.mediumTypeface);
        drugTreatmentInput.setTypeface(App.bookTypeface);

        tempUnit.setText(App.temperatureUnit);

        // The medical_time extra carries the record's time string, which is also its database id.
        String accountId = getIntent().getStringExtra("account_id");
        String medicalId = getIntent().getStringExtra("medical_time");
        account = App.findAccountById(accountId);

        // A missing or empty id means a new record.
        if (!TextUtils.isEmpty(medicalId)) {
            editing = true;
            try {
                // The id string is parsed with the id format and shown again in the display
                // format.
                treatTime = App.dateTimeFormat.parse(medicalId);
                treatTimeInput.setText(dateFormat.format(treatTime));
            } catch (ParseException e) {
            }
            medical = App.database.findById(medicalId, Medical.class);
            drugTreatmentInput.setText(medical.getDrugTreatment());
            physicalTreatmentInput.setText(medical.getPhysicalTreatment());
            tempInput.setText(medical.getTemperature()[App.temperatureFormat] + "");
            physicalTreatmentInput.requestFocus();
        }
        else {
            treatTime = new Date();
            treatTimeInput.setText(dateFormat.format(treatTime));
            // Temperature passed by the caller in the current unit, or that unit's default.
            float temp = getIntent().getFloatExtra("temperature", Constant.WANING_TEMP_DEF[App.temperatureFormat]);
            tempInput.setText(temp + "");
            tempInput.requestFocus();
        }

        // These listeners are attached only after the requestFocus calls above, so opening the
        // screen does not pop up a picker.
        treatTimeInput.setOnFocusChangeListener(treatTimeFocusListener);
        treatTimeInput.setOnClickListener(this);
        tempInput.setOnFocusChangeListener(tempFocusListener);
        tempInput.setOnClickListener(this);

        // Puts the cursor after the prefilled temperature text.
        tempInput.setSelection(tempInput.getText().toString().length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_medical_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            handled = true;
            break;

        case R.id.menu_save:
            String timeStr = App.dateTimeFormat.format(treatTime);
            String treatTimeStr = App.dateTimeFormat.format(treatTime);
            // When a time was picked, its key keeps all but its last two characters and takes
            // those two from the original key. Both strings come from App.dateTimeFormat, so their
            // lengths match: a picked key ending "00" with an original ending "17" yields a key
            // ending "17".
            if (pickedTime != null) {
                // picked time with the last two characters taken from the original record time
                String pickedTimeStr = App.dateTimeFormat.format(pickedTime);
                pickedTimeStr = pickedTimeStr.substring(0, pickedTimeStr.length() - 2) + treatTimeStr.substring(pickedTimeStr.length() - 2);
                timeStr = pickedTimeStr;
            }
            else {
                // The empty string marks "no time picked" for the branches below.
                timeStr = "";
            }

            String drugTreatment, physicalTreatment;
            drugTreatment = drugTreatmentInput.getText().toString();
            physicalTreatment = physicalTreatmentInput.getText().toString();
            float temp;
            String tempStr = tempInput.getText().toString();
            // An empty field saves 0, and so does text that is no number, such as a lone dot.
            if (TextUtils.isEmpty(tempStr)) {
                temp = 0;
            }
            else {
                try {
                    temp = Float.parseFloat(tempStr);
                } catch (NumberFormatException e) {
                    temp = 0;
                }
            }

            // Updates in place when editing and the key is unchanged, meaning nothing was picked
            // or the picked key equals the original. The stored array holds Celsius at index 0 and
            // Fahrenheit at index 1.
            if (editing && (timeStr == "" || (timeStr != "" && timeStr.equals(treatTimeStr)))) {
                // update record
                medical.setTemperature(App.temperatureFormat == 1
                        ? new float[] { Utils.fahrenheitToCelsius(temp), temp }
                : new float[] { temp, Utils.celsiusToFahrenheit(temp) });
                medical.setDrugTreatment(drugTreatment);
                medical.setPhysicalTreatment(physicalTreatmentInput.getText().toString());
                // The record is reassigned to the account looked up from the intent.
                medical.setAccount(account);
                App.database.update(medical);
            }
            else {
                // A changed key is a different id, so the old record is deleted and a new one is
                // saved under the picked key.
                if (editing && timeStr != "" && !timeStr.equals(treatTimeStr)) {
                    App.database.delete(medical);
                }
                else if (timeStr == "") {
                    // No time was picked: a new note keeps the time the screen opened with.
                    timeStr = App.dateTimeFormat.format(treatTime);
                }

                // The typed value fills the slot for the current unit and the other slot is
                // converted. With format 1 and 98.6, for example, it stores
                // {fahrenheitToCelsius(98.6), 98.6}.
                Medical newRecord = new Medical(timeStr, drugTreatment, physicalTreatment,
                        App.temperatureFormat == 1
                        ? new float[] { Utils.fahrenheitToCelsius(temp), temp }
                : new float[] { temp, Utils.celsiusToFahrenheit(temp) }, account);

                App.database.save(newRecord);
            }

            // Reports to the caller that a record was written, before closing with the same slide
            // animation as back.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            handled = true;
            break;
        default:
            // Leaves any other item to the framework's handling.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
