/*
 * Shows the main screen's header and three tappable tiles, and keeps the monitor tile's
 * temperature text in step with the account's connection state. onCreateView binds the views,
 * registers a receiver for temperature-format changes, sets up the header and one spring per tile,
 * then draws the current state; onDestroyView undoes the binding, the receiver and the spring
 * listeners. Pressing a tile drives its spring toward 1.0 and releasing drives it back to 0.0;
 * PopSpringListener scales the tile from the spring and opens the tile's screen once the spring
 * rests at 0.0. The host activity is cast to PopActivity throughout, and its account, accountId,
 * deviceAddress and connected fields are shared state read and written here.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.utils.ImageUtil;
import com.bralalia.babycare.utils.L;
import com.bralalia.babycare.utils.Utils;
import com.bralalia.babycare.widget.PopView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.File;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled by ButterKnife.inject in onCreateView and nulled by ButterKnife.reset in
     * onDestroyView, so these view fields are usable only between the two.
     */
    protected PopView monitorPopView;
    protected PopView medicalPopView;
    protected PopView historicalPopView;
    protected ImageView accountAvatar;
    protected TextView accountStatus;
    protected TextView accountName;
    protected ProgressBar progressBar;

    /**
     * Last reading, set from a device packet in onTemperatureData or from the App cache in
     * updateTemperatureView, and rendered by formatTemperature.
     */
    private float temperature;

    /**
     * Per-account avatar path under App.avatarDir, set in initHeader; loadAvatar dereferences it,
     * so initHeader must run before any call that reaches loadAvatar.
     */
    private File avatarFile;

    /**
     * A single spring system creates the three tile springs below, which stay null until
     * initSprings runs.
     */
    private final BaseSpringSystem springSystem = SpringSystem.create();
    Spring monitorSpring;
    Spring medicalSpring;
    Spring historicalSpring;
    /**
     * Shared by all three springs; it tells them apart by identity against the spring fields
     * above.
     */
    private final PopSpringListener popSpringListener = new PopSpringListener(this);

    public MainFragment() {
        L.v("MainFragment");
    }

    /**
     * The section number is stored in the arguments for onAttach to read, so fragments must be
     * made here rather than by the bare constructor.
     */
    public static MainFragment newInstance(int sectionNumber) {
        L.v("newInstance");
        MainFragment fragment = new MainFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Decodes the avatar file at full size; when the file is absent or cannot be decoded,
     * decodeFile returns null and the bundled default avatar is used instead.
     */
    private void loadAvatar() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath(), options);
        if (avatarBitmap == null) {
            avatarBitmap = ImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_default_account_avatar));
        }
        // grey out the avatar unless the account is connected
        if(((PopActivity)getActivity()).account.getState() != 2) {
            avatarBitmap = ImageUtil.toGrayscale(avatarBitmap);
        }
        accountAvatar.setImageBitmap(avatarBitmap);
    }

    /**
     * Must run after ButterKnife.inject, because it touches the bound header views, and before
     * updateTemperatureView, which calls loadAvatar and needs avatarFile. For example, accountId
     * 42 gives 42.jpg in App.avatarDir.
     */
    private void initHeader() {
        L.d("MainFragment initHead");
        avatarFile = new File(App.avatarDir, ((PopActivity)getActivity()).accountId + ".jpg");

        loadAvatar();

        accountAvatar.setClickable(true);
        accountAvatar.setOnClickListener(this);
        accountStatus.setTypeface(App.bookTypeface);
        accountName.setTypeface(App.mediumTypeface);

        accountName.setText(((PopActivity)getActivity()).account.getName());
    }

    /**
     * Each tile gets its own spring and touch listener, but all springs share popSpringListener,
     * which scales whichever tile's spring moved.
     */
    private void initSprings() {
        monitorSpring = springSystem.createSpring();
        monitorSpring.addListener(popSpringListener);
        monitorPopView.setOnTouchListener(new MonitorTouchListener(this));

        medicalSpring = springSystem.createSpring();
        medicalSpring.addListener(popSpringListener);
        medicalPopView.setOnTouchListener(new MedicalTouchListener(this));

        historicalSpring = springSystem.createSpring();
        historicalSpring.addListener(popSpringListener);
        historicalPopView.setOnTouchListener(new HistoricalTouchListener(this));
    }

    /**
     * Builds the monitor tile title from temperature plus the short unit and styles only the unit
     * suffix. For example, 36.5 with a two-character unit gives a six-character string whose spans
     * cover positions 4 to 6, so the number keeps the default style while the unit is small, white
     * and 1.6 times that size.
     */
    final void formatTemperature() {
        float temp = this.temperature;
        if(App.temperatureFormat == 1) {
            // celsius convert to fahrenheit
            temp = Utils.celsiusToFahrenheit(temp);
        }
        String tempStr = temp + App.temperatureUnitShort;
        L.d("formatCurTemperature: " + tempStr);

        Spannable sp = new SpannableString(tempStr);
        sp.setSpan(new TextAppearanceSpan(
                        getActivity(), android.R.style.TextAppearance_Small
                ),
                // set the size for unit
                tempStr.length() - App.temperatureUnitShort.length(),
                tempStr.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.WHITE), tempStr.length() - App.temperatureUnitShort.length(),
                tempStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new RelativeSizeSpan(1.6f), tempStr.length() - App.temperatureUnitShort.length(),
                tempStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        monitorPopView.setTitle(sp);
    }

    /**
     * Matches only the action that TempFormatReceiver checks again in onReceive.
     */
    private IntentFilter createTempFormatFilter() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.vo.bct.ACTION_TEMP_FORMAT_CHANGE");
        return theFilter;
    }

    /**
     * Registered against the activity in onCreateView and unregistered in onDestroyView; the two
     * calls must stay paired.
     */
    private final BroadcastReceiver tempFormatReceiver = new TempFormatReceiver(this);

    /**
     * Re-reads the avatar file, so a changed picture and the current grey tint are both picked up,
     * then shows the given account's name.
     */
    protected void updateAccountView(Account acct) {
        L.d("MainFragment updateAccountView");
        loadAvatar();
        accountName.setText(acct.getName());
    }

    /**
     * Chooses among three displays by account state: 2 hides the progress bar, shows online and
     * renders the cached temperature for deviceAddress; 0 shows connecting with no progress bar
     * and an N/A title; any other state shows connecting with the progress bar visible and the
     * same N/A title. caller is used only in the log line.
     */
    protected void updateTemperatureView(String caller) {
        if(((PopActivity)getActivity()).account.getState() == 2) {
            progressBar.setVisibility(View.INVISIBLE);
            accountStatus.setText(getString(R.string.account_status_online));
            String deviceAddress = ((PopActivity)getActivity()).deviceAddress;
            temperature = ((App)(getActivity().getApplication())).getTemperature(deviceAddress);
            formatTemperature();
        } else if(((PopActivity)getActivity()).account.getState() == 0){
            progressBar.setVisibility(View.INVISIBLE);
            accountStatus.setText(getString(R.string.account_status_connecting));

            monitorPopView.setTitle(getString(R.string.tile_temperature_monitor, "N/A"));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            accountStatus.setText(getString(R.string.account_status_connecting));

            monitorPopView.setTitle(getString(R.string.tile_temperature_monitor, "N/A"));
        }
        L.d("caller= " + caller + ", " + accountStatus.getText().toString());

        // Reloaded last so the grey tint follows the state just shown.
        loadAvatar();
    }

    /**
     * Expects at least four bytes. For example, value[2] = 36 and value[3] = 0x50 give the string
     * 36.5, so temperature becomes 36.5; the nibble, 0 to 15, is appended as decimal digits after
     * the point.
     */
    protected void onTemperatureData(byte[] value) {
        // integer part from byte 2, fraction from the high nibble of byte 3
        temperature = Float.valueOf((int)value[2] + "." + (int)((value[3] >> 4) & 0x0F));
        formatTemperature();
        // temperature is kept in Celsius, so it is compared with the Celsius threshold.
        if (temperature >= ((PopActivity) getActivity()).account.getAlarmTemperature()[0]) {
            // The alarm background replaces the normal one at or above the first alarm threshold,
            // and the else branch restores the normal one once a reading drops below it.
            monitorPopView.setBackgroundResource(R.drawable.popview_monitor_alarm);
        } else {
            monitorPopView.setBackgroundResource(R.drawable.popview_monitor);
        }
    }

    /**
     * The host must be a PopActivity and the fragment must carry arguments from newInstance; a
     * fragment built by the bare constructor has none, so getArguments() returns null here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        L.d("MainFragment onAttach");
        ((PopActivity)activity).onSectionAttached(getArguments().getInt("section_number"));
    }

    /**
     * Only the avatar is registered with this listener. The request is started from the activity,
     * so its result arrives in the activity's onActivityResult, not this fragment's.
     */
    @Override
    public void onClick(View v) {
        if(v == accountAvatar) {
            Intent intent = new Intent(getActivity(), HeaderOverlayConfigurationActivity.class);
            intent.putExtra("account_id", ((PopActivity)getActivity()).accountId);
            getActivity().startActivityForResult(intent, 1003);
        }
    }

    /**
     * Order matters: views are bound first, the receiver is registered, the header is set up
     * (which sets avatarFile), springs are created, and only then does updateTemperatureView draw
     * the state and reload the avatar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("MainFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ButterKnife.inject(this, view);

        progressBar.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(getActivity())
                        .interpolator(new AccelerateInterpolator())
                        .build()
        );
        getActivity().registerReceiver(tempFormatReceiver, createTempFormatFilter());

        initHeader();
        initSprings();

        // Marks the activity connected when the account is already at state 2, so a tap on the
        // monitor tile does not start a device scan.
        if(((PopActivity)getActivity()).account.getState() == 2) {
            ((PopActivity)getActivity()).connected = true;
        }
        // update header and temperature
        updateTemperatureView("MainFragment onCreateView");

        return view;
    }

    /**
     * Undoes onCreateView: the view fields go null, the format receiver stops, and the springs
     * drop the shared listener so later spring callbacks no longer reach the nulled views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.d("MainFragment onDestroyView");
        ButterKnife.reset(this);

        getActivity().unregisterReceiver(tempFormatReceiver);

        // Each spring was given popSpringListener through addListener in initSprings, and loses it
        // here.
        monitorSpring.removeListener(popSpringListener);
        medicalSpring.removeListener(popSpringListener);
        historicalSpring.removeListener(popSpringListener);
    }

    /**
     * One listener for all three springs. It scales the matching tile, and at rest it opens that
     * tile's screen.
     */
    static class PopSpringListener extends SimpleSpringListener {
        final MainFragment fragment;

        PopSpringListener(MainFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * For example, a current value of 0.5 maps to a scale of 0.75, applied to both axes of the
         * matching tile.
         */
        @Override
        public void onSpringUpdate(Spring spring) {
            // scale between 1 and .5
            float mappedValue = (float)SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0.0D, 1.0D, 1.0D, 0.5D);
            if (spring == this.fragment.monitorSpring) {
                this.fragment.monitorPopView.setScaleX(mappedValue);
                this.fragment.monitorPopView.setScaleY(mappedValue);
            } else if (spring == this.fragment.medicalSpring) {
                this.fragment.medicalPopView.setScaleX(mappedValue);
                this.fragment.medicalPopView.setScaleY(mappedValue);
            } else if (spring == this.fragment.historicalSpring) {
                this.fragment.historicalPopView.setScaleX(mappedValue);
                this.fragment.historicalPopView.setScaleY(mappedValue);
            }
        }

        /**
         * Only the monitor tile checks connection first. With a device address and account state 2
         * it opens the monitor. Otherwise, if the activity is not marked connected, it starts a
         * scan when Bluetooth is on or asks to enable it. If the activity is marked connected, it
         * shows a busy toast. The medical and history tiles open their screens without asking for
         * a result.
         */
        @Override
        public void onSpringAtRest(Spring spring) {
            // Exact comparison with 0.0, so nothing opens while spring.getCurrentValue() reads
            // anything else, such as during the press toward 1.0.
            if ((spring == this.fragment.monitorSpring) && (spring.getCurrentValue() == 0.0D)) {
                // get defined MAC address
                if ((!TextUtils.isEmpty(((PopActivity)this.fragment.getActivity()).deviceAddress)) && (((PopActivity)this.fragment.getActivity()).account.getState() == 2)) {
                    // show single monitor temperature
                    Intent monitorIntent = new Intent(this.fragment.getActivity(), MonitorActivity.class);
                    monitorIntent.putExtra("account_id", ((PopActivity)this.fragment.getActivity()).accountId);
                    // 1003 lets the main screen move off a child deleted from the monitor.
                    this.fragment.getActivity().startActivityForResult(monitorIntent, 1003);
                } else if (!((PopActivity)this.fragment.getActivity()).connected) {
                    if (((App)this.fragment.getActivity().getApplication()).bluetoothService.isBluetoothEnabled()) {
                        // bluetooth enabled, jump to BLE device scan screen
                        Intent intent = new Intent(this.fragment.getActivity(), RippleDeviceScanActivity.class);
                        // Request code 1002 brings the scan result back to the host activity.
                        this.fragment.getActivity().startActivityForResult(intent, 1002);
                    } else {
                        ((PopActivity)this.fragment.getActivity()).showBluetoothDialog();
                    }
                } else {
                    Toast.makeText(this.fragment.getActivity(), R.string.ble_service_busy, Toast.LENGTH_SHORT).show();
                }
            } else if ((spring == this.fragment.medicalSpring) && (spring.getCurrentValue() == 0.0D)) {
                Intent intent = new Intent(this.fragment.getActivity(), MedicalActivity.class);
                intent.putExtra("account_id", ((PopActivity)this.fragment.getActivity()).accountId);
                this.fragment.startActivity(intent);
            } else if ((spring == this.fragment.historicalSpring) && (spring.getCurrentValue() == 0.0D)) {
                Intent intent = new Intent(this.fragment.getActivity(), SimpleHistoricalActivity.class);
                intent.putExtra("account_id", ((PopActivity)this.fragment.getActivity()).accountId);
                this.fragment.startActivity(intent);
            }
        }
    }

    /**
     * A press drives the spring to 1.0, shrinking the tile; UP and CANCEL both drive it back to
     * 0.0, and reaching rest there triggers navigation in PopSpringListener. Returning true
     * consumes every event, so the view's own onTouchEvent is not called.
     */
    static class MonitorTouchListener implements View.OnTouchListener {
        final MainFragment fragment;

        MonitorTouchListener(MainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.fragment.monitorSpring.setEndValue(1.0D);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.fragment.monitorSpring.setEndValue(0.0D);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Same press and release mapping as MonitorTouchListener, but it returns false, so each event
     * also goes on to the view's own onTouchEvent.
     */
    static class MedicalTouchListener implements View.OnTouchListener {
        final MainFragment fragment;

        MedicalTouchListener(MainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.fragment.medicalSpring.setEndValue(1.0D);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.fragment.medicalSpring.setEndValue(0.0D);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Mirrors MedicalTouchListener for the history tile's spring.
     */
    static class HistoricalTouchListener implements View.OnTouchListener {
        final MainFragment fragment;

        HistoricalTouchListener(MainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.fragment.historicalSpring.setEndValue(1.0D);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.fragment.historicalSpring.setEndValue(0.0D);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Reformats only while the fragment is added and the account is at state 2; in other states
     * the title shows N/A, which formatTemperature would overwrite.
     */
    static class TempFormatReceiver extends BroadcastReceiver {
        final MainFragment fragment;

        TempFormatReceiver(MainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.d("onReceive: " + action);
            if (("com.vo.bct.ACTION_TEMP_FORMAT_CHANGE".equals(action)) && (this.fragment.isAdded()))
                if (((PopActivity)this.fragment.getActivity()).account.getState() == 2)
                    this.fragment.formatTemperature();
        }
    }
}
