/*
 * Lists the stored monitoring records of one account by their start times and opens a record's
 * detail screen when its row is tapped. onCreate binds the views and resolves the account from the
 * "account_id" extra. loadMonitors then queries the database and fills monitors and the parallel
 * startTimes list, and showMonitorList either installs HistoricalListAdapter or shows the
 * empty-state icon. The adapter draws every row from the activity's startTimes, so both lists must
 * keep the same order for a tap position to find its Monitor. When there is exactly one record,
 * its detail screen opens at once.
 */
package com.bralalia.babycare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Monitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimpleHistoricalActivity extends BaseActivity {
    ListView monitorListView;

    TextView noDataIconView;

    Toolbar toolbar;

    private Account account;
    /**
     * Query result, in the same index order as startTimes and the list rows.
     */
    List<Monitor> monitors;
    /**
     * Start time of each monitor in monitors' order, used as the adapter's data and row count.
     */
    List<String> startTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_historical_report);
        // Must run before any view field is used, because it fills monitorListView, noDataIconView
        // and toolbar.
        ButterKnife.inject(this);

        toolbar.setTitle(R.string.activity_historical_title);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        noDataIconView.setTypeface(App.iconTypeface);

        String accountId = getIntent().getStringExtra("account_id");
        // account must be set before loadMonitors, which reads its id.
        account = App.findAccountById(accountId);

        loadMonitors();
        monitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes monitors directly because row i shows startTimes.get(i), which
                // was taken from monitors.get(i).
                Monitor monitor = monitors.get(position);
                openMonitorDetail(monitor);
            }
        });
    }

    private void openMonitorDetail(Monitor monitor){
        Intent intent = new Intent(SimpleHistoricalActivity.this, MonitorDetailActivity.class);
        // The detail screen gets the account id and the start time, and uses the pair to pick the
        // record.
        intent.putExtra("account_id", account.getId());
        intent.putExtra("monitor_start_time", monitor.getStartTime());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
    }

    private void showMonitorList() {
        // A null or empty list hides the list and shows the icon text instead.
        if (startTimes != null && startTimes.size() > 0) {
            monitorListView.setVisibility(View.VISIBLE);
            noDataIconView.setVisibility(View.GONE);
            // The activity is passed twice: once as the owner of startTimes and once as the
            // Context.
            HistoricalListAdapter adapter = new HistoricalListAdapter(SimpleHistoricalActivity.this, SimpleHistoricalActivity.this, R.layout.item_simple_historical_report);
            monitorListView.setAdapter(adapter);
        } else {
            monitorListView.setVisibility(View.GONE);
            noDataIconView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMonitors(){
        // quotes in the id are doubled so they stay inside the SQL string literal
        String escapedAccountId = String.valueOf(account.getId()).replace("'", "''");
        monitors = App.database.findAllByWhere(Monitor.class, "account_id='" + escapedAccountId + "'");
        // startTimes is replaced on every load before the null check, so it is empty rather than
        // null when the query returns null.
        startTimes = new ArrayList<String>();
        // On a null result showMonitorList is skipped, and both views keep the visibility set by
        // the layout.
        if (monitors != null) {
            // a single record opens its detail right away
            if (monitors.size() == 1) {
                // The detail screen starts, but this activity still builds its list below, so
                // going back returns to a one-row list.
                openMonitorDetail(monitors.get(0));
            }

            for (Monitor monitor : monitors) {
                startTimes.add(monitor.getStartTime());
            }

            showMonitorList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_historical, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        switch (keyCode) {
            default:

                break;
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    b = true;
                    onBackPressed();
                    overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_from_left);
                }
                break;
        }
        // A back key-down is consumed after going back with a fade-in and slide-out transition.
        // Back key-up and every other key fall through to the default handling.
        return b ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean b = false;
        switch (id) {
            // The home item goes back without the custom transition that the back key uses.
            case android.R.id.home:
                onBackPressed();
                b = true;
                break;
        }
        return b ? true : super.onOptionsItemSelected(item);
    }

    class HistoricalListAdapter extends ArrayAdapter<String> {
        final SimpleHistoricalActivity activity;
        LayoutInflater inflater;
        private int layoutResId;

        HistoricalListAdapter(SimpleHistoricalActivity _activity, Context context, int layoutResourceId) {
            // The list handed to ArrayAdapter is the activity's startTimes itself, and getCount
            // reads that same field.
            super(context, layoutResourceId, _activity.startTimes);
            activity = _activity;
            inflater = activity.getLayoutInflater();
            layoutResId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // Reads the field on each call, so a null list gives zero rows instead of failing.
            return activity.startTimes == null ? 0 : activity.startTimes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row is inflated only when no recycled view is given. A recycled view's holder
            // comes from its tag, or is rebuilt when the tag is null.
            if (convertView == null) {
                view = inflater.inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.tv_item_content);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.textView = (TextView) view.findViewById(R.id.tv_item_content);
                }
            }
            bindView(holder, position);
            return view;
        }

        private void bindView(ViewHolder holder, int position) {
            // The display pattern comes from a string resource, so the row text follows the app's
            // language and the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_monitor_historical_time), Locale.getDefault());
            try {
                // The start time is stored as text in App.dateTimeFormat, parsed, and then
                // rendered again in the display pattern.
                String str = sdf.format(App.dateTimeFormat.parse(activity.startTimes.get(position)));
                SpannableString content = new SpannableString(str);
                // style the text after the second-to-last space
                int contentStart = str.substring(0, str.lastIndexOf(" ")).lastIndexOf(" ") + 1;
                // Both spans cover the same range, from contentStart to the end, one setting
                // italics and the other the small text appearance.
                content.setSpan(new StyleSpan(Typeface.ITALIC), contentStart, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                content.setSpan(new TextAppearanceSpan(activity, android.R.style.TextAppearance_Small), contentStart, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.textView.setText(content);
                holder.textView.setTypeface(App.bookTypeface);
            } catch (ParseException e) {
                // an unparsable start time leaves the row as it is
            }
        }

        class ViewHolder {
            TextView textView;
        }
    }
}
