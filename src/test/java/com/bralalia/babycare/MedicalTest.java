/*
 * Exercises the medical notes screens: the list for one child, the edit screen that adds or
 * changes a note, and the temperature wheel and date-time dialogs inside it. Notes are keyed by
 * their time string, so saving with a changed time replaces the old row. The editor helpers start
 * MedicalEditActivity with the child's id, plus the note's time for an existing note, and then
 * idle; pickTime drives the date-time dialog, and save presses the save menu and returns the only
 * stored note. Temperatures are kept in both scales, so a note saved in one scale reads back
 * correctly in the other.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Medical;
import com.bralalia.babycare.service.Thermometer;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medical notes list, adding and editing a note. */
@RunWith(RobolectricTestRunner.class)
public class MedicalTest {
    /**
     * Time key of the stored note; its 15 seconds are what a change of time keeps.
     */
    static final String NOTE = "2024-05-01 09:30:15";
    Account mia;

    @Before
    public void setUp() {
        Host.setUp();
        mia = Host.child("Mia", 38f, null);
    }

    static MedicalEditActivity editor(Intent intent) {
        MedicalEditActivity editor = Robolectric.buildActivity(MedicalEditActivity.class, intent).setup().get();
        // Idles after starting, as every step here does before the editor's fields are read.
        Thermometer.idle();
        return editor;
    }

    MedicalEditActivity editor(String time) {
        return editor(new Intent(Host.app(), MedicalEditActivity.class)
                .putExtra("account_id", "mia").putExtra("medical_time", time));
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the time field and picks a time in the date-time dialog. */
    static void pickTime(MedicalEditActivity editor, int year, int month, int day, int hour, int minute) {
        editor.treatTimeInput.performClick();
        Thermometer.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months count from zero, so callers pass 4 for May and 5 for June.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(year, month, day);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // Only the hour and minute are picked; the seconds of the stored time come from the
        // editor, not from this dialog.
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
    }

    /**
     * Presses save and checks that the editor returned RESULT_OK and is closing. It also requires
     * exactly one note in the whole table, so tests that store other notes cannot use it.
     */
    static Medical save(MedicalEditActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        List<Medical> notes = App.database.findAll(Medical.class);
        assertEquals(1, notes.size());
        return notes.get(0);
    }

    @Test
    public void aTemperatureThatIsNoNumberIsSavedAsNone() {
        MedicalEditActivity editor = editor(new Intent(Host.app(), MedicalEditActivity.class)
                .putExtra("account_id", "mia"));
        // A lone dot is no number, and the note stores 0 as its Celsius value.
        editor.tempInput.setText(".");
        assertEquals(0f, save(editor).getTemperature()[0], 0f);
    }

    @Test
    public void listsAddsAndEditsTheChildsNotes() {
        Account leo = Host.child("Leo", 38f, null);
        // A note for the other child, which this child's list must not show.
        App.database.save(new Medical(NOTE, "", "", new float[] {38.5f, 101.3f}, leo));
        MedicalActivity list = Robolectric.buildActivity(MedicalActivity.class,
                new Intent(Host.app(), MedicalActivity.class).putExtra("account_id", "mia")).setup().get();
        assertEquals(list.getString(R.string.tile_title_medical), list.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, list.noDataIconView.getVisibility());
        assertEquals(View.GONE, list.medicalListView.getVisibility());

        shadowOf(list).clickMenuItem(R.id.action_add_record);
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1006, add.requestCode);
        assertEquals(MedicalEditActivity.class.getName(), add.intent.getComponent().getClassName());
        // A new note is opened without a time.
        assertNull(add.intent.getStringExtra("medical_time"));
        MedicalEditActivity editor = editor(add.intent);
        assertEquals(editor.getString(R.string.title_activity_medical_edit), editor.getSupportActionBar().getTitle());
        // Month 5 is June, and the list row later shows the picked day with its weekday.
        pickTime(editor, 2024, 5, 2, 8, 5);
        editor.drugTreatmentInput.setText("Ibuprofen");
        // Saves through the menu directly, because save() would find two notes in the table and
        // fail.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Hands the editor's result to the list, which reloads and now shows the note.
        shadowOf(list).receiveResult(add.intent, shadowOf(editor).getResultCode(), null);

        ListView rows = list.medicalListView;
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, list.noDataIconView.getVisibility());
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("2024-06-02 08:05 Sun", ((TextView) row.findViewById(R.id.text)).getText().toString());

        rows.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1006, edit.requestCode);
        assertEquals("mia", edit.intent.getStringExtra("account_id"));
        String time = edit.intent.getStringExtra("medical_time");
        // Only the part up to the minute is checked, since the seconds of a new note are not
        // picked.
        assertTrue(time, time.startsWith("2024-06-02 08:05:"));
        assertEquals("Ibuprofen", editor(edit.intent).drugTreatmentInput.getText().toString());
    }

    @Test
    public void addsANoteWithTheTemperatureWheelAndTheTimePicker() {
        MedicalEditActivity editor = editor(new Intent(Host.app(), MedicalEditActivity.class)
                .putExtra("account_id", "mia"));
        // The field starts at the child's 38 °C alarm.
        assertEquals("38.0", editor.tempInput.getText().toString());
        editor.tempInput.performClick();
        Thermometer.idle();
        View decor = editor.getWindow().getDecorView();
        WheelView whole = decor.findViewById(R.id.hourWheel);
        WheelView tenth = decor.findViewById(R.id.minuteWheel);
        assertEquals("38", whole.getValue());
        assertEquals(".0", tenth.getValue());
        assertEquals(editor.getString(R.string.button_cancel),
                ((TextView) decor.findViewById(R.id.cancelButton)).getText().toString());
        assertEquals(editor.getString(R.string.button_ok),
                ((TextView) decor.findViewById(R.id.okButton)).getText().toString());
        // One step up on the whole-number wheel gives 39 and item 6 on the tenths wheel gives .6,
        // so OK writes 39.6.
        whole.setCurrentItem(whole.getCurrentItem() + 1);
        tenth.setCurrentItem(6);
        decor.findViewById(R.id.okButton).performClick();
        Thermometer.idle();
        assertEquals("39.6", editor.tempInput.getText().toString());

        pickTime(editor, 2024, 4, 1, 9, 30);
        assertEquals("2024-05-01 09:30", editor.treatTimeInput.getText().toString());
        editor.physicalTreatmentInput.setText("Cool compress");
        editor.drugTreatmentInput.setText("Ibuprofen");

        Medical note = save(editor);
        assertTrue(note.getTime(), note.getTime().startsWith("2024-05-01 09:30:"));
        assertEquals("Cool compress", note.getPhysicalTreatment());
        assertEquals("Ibuprofen", note.getDrugTreatment());
        assertEquals(39.6f, note.getTemperatureC(), 0f);
        // Fahrenheit is derived from Celsius: 39.6 × 9 / 5 + 32 = 103.28, stored as 103.3.
        assertEquals(103.3f, note.getTemperatureF(), 0f);
        assertEquals("mia", note.getAccount().getId());
    }

    @Test
    public void savingUpdatesInPlaceOrReplacesWhenTheTimeChanged() {
        App.database.save(new Medical(NOTE, "Paracetamol", "", new float[] {38.5f, 101.3f}, mia));

        MedicalEditActivity editor = editor(NOTE);
        assertEquals("38.5", editor.tempInput.getText().toString());
        // Picking the note's own minute keeps its time key, so the save updates the row in place.
        pickTime(editor, 2024, 4, 1, 9, 30); // the same time
        editor.tempInput.setText("39.0");
        editor.drugTreatmentInput.setText("Ibuprofen");
        Medical note = save(editor);
        assertEquals(NOTE, note.getTime());
        assertEquals("Ibuprofen", note.getDrugTreatment());
        // 39.0 °C is kept in step as 102.2 °F in the updated note.
        assertEquals(102.2f, note.getTemperatureF(), 0f);

        editor = editor(NOTE);
        assertEquals("Ibuprofen", editor.drugTreatmentInput.getText().toString());
        // A different minute keeps the old 15 seconds. The note moves to the new time with the
        // fields left unchanged, and the row under the old time is removed.
        pickTime(editor, 2024, 4, 1, 10, 45);
        note = save(editor);
        assertEquals("2024-05-01 10:45:15", note.getTime());
        assertEquals("Ibuprofen", note.getDrugTreatment());
        assertEquals(39.0f, note.getTemperatureC(), 0f);
        assertNull(App.database.findById(NOTE, Medical.class));
    }

    @Test
    public void aNoteSavedInFahrenheitKeepsCelsiusInStep() {
        App.preferences.edit().putString("temperature_format", "1").commit();
        MedicalEditActivity editor = editor(new Intent(Host.app(), MedicalEditActivity.class)
                .putExtra("account_id", "mia"));
        // With scale preference "1" the unit shows °F, and the starting value is the 38 °C alarm
        // in Fahrenheit, 100.4.
        assertEquals("°F", editor.tempUnit.getText().toString());
        assertEquals("100.4", editor.tempInput.getText().toString());
        editor.tempInput.setText("101.3");
        String time = save(editor).getTime();

        App.preferences.edit().putString("temperature_format", "0").commit();
        editor = editor(time);
        assertEquals("°C", editor.tempUnit.getText().toString());
        // 101.3 °F saved, then read back in Celsius: (101.3 − 32) × 5 / 9 = 38.5.
        assertEquals("38.5", editor.tempInput.getText().toString());
    }
}
