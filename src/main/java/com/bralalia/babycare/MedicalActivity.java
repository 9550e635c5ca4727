/*
 * Lists the medical records stored for one account, showing each record's time, and opens an
 * editor to add or change a record. onCreate binds views and resolves the account from the
 * account_id extra, then loadMedicalRecords queries the database and rebuilds the list. Both
 * editor launches use request code 1006, and a RESULT_OK return reloads the list. medicalRecords
 * and medicalTimes are filled together in the same order, so a list position indexes both.
 */
package com.bralalia.babycare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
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

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Medical;
import com.bralalia.babycare.utils.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MedicalActivity extends BaseActivity {
    ListView medicalListView;
    TextView noDataIconView;
    Toolbar toolbar;

    private Account account;

    /**
     * Parallel lists: medicalTimes[i] is medicalRecords[i].getTime(), filled in the same loop,
     * which is what lets a row position select its record.
     */
    List<String> medicalTimes;
    List<Medical> medicalRecords;

    /**
     * Identifies the record to the editor only by account id and its time; request 1006 makes a
     * successful edit reload the list on return.
     */
    void openMedicalEditor(Medical medical) {
        // edit the selected record
        Intent intent = new Intent(this, MedicalEditActivity.class);
        intent.putExtra("account_id", account.getId());
        intent.putExtra("medical_time", medical.getTime());
        startActivityForResult(intent, 1006);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }

    /**
     * A fresh adapter is built on each call and handed whatever list medicalTimes holds at that
     * moment. An empty or null list hides the ListView and shows the placeholder instead.
     */
    private void refreshList() {
        if(medicalTimes != null && medicalTimes.size() > 0) {
            medicalListView.setVisibility(View.VISIBLE);
            noDataIconView.setVisibility(View.GONE);
            MedicalListAdapter adapter = new MedicalListAdapter(this, this, R.layout.list_item_medical);
            medicalListView.setAdapter(adapter);
        } else {
            medicalListView.setVisibility(View.GONE);
            noDataIconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single quotes in the account id are doubled before it goes into the where clause, so an id
     * such as o'k is written as o''k. A null result leaves medicalTimes empty and skips
     * refreshList, so the list and placeholder keep the visibility they had.
     */
    private void loadMedicalRecords() {
        // 1. loading medical history
        medicalRecords = App.database.findAllByWhere(Medical.class,
                "account_id='" + String.valueOf(account.getId()).replace("'", "''") + "'");
        medicalTimes = new ArrayList<>();
        if(medicalRecords != null) {
            for(Medical medical : medicalRecords) {
                medicalTimes.add(medical.getTime());
            }
            refreshList();
        }
    }

    /**
     * Only a RESULT_OK from the editor reloads; any other result leaves the list as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1006) {
            if(resultCode == RESULT_OK) {
                loadMedicalRecords();
            }
        }
    }

    /**
     * ButterKnife.inject must come before any use of the bound views, and account must be resolved
     * before loadMedicalRecords reads its id.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.d("onCreate");

        setContentView(R.layout.activity_list_medical);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.tile_title_medical);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new NavigationBackListener(this));

        noDataIconView.setTypeface(App.iconTypeface);

        // get account
        String accountId = getIntent().getStringExtra("account_id");
        // No null check follows, so the account_id extra must name an existing account for the
        // query below to run.
        account = App.findAccountById(accountId);

        // medical history
        loadMedicalRecords();

        medicalListView.setOnItemClickListener(new RecordClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_medical_list, menu);

        MenuItem menuItem = menu.findItem(R.id.action_add_record);
        menuItem.setIcon(new IconDrawable(this, Iconify.IconValue.fa_plus)
                .colorRes(android.R.color.white)
                .actionBarSize());
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        L.d("onDestroy");
    }

    /**
     * A back key press runs the normal back handling and then swaps in a fade-in and
     * slide-out-right transition; other keys go to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, R.animator.slide_out_right);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The toolbar home item goes back. The add item opens the editor with no medical_time extra
     * under request 1006, the same code used for edits, so onActivityResult reloads after either.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add_record:
                // add a new record
                Intent intent = new Intent(this, MedicalEditActivity.class);
                intent.putExtra("account_id", account.getId());
                startActivityForResult(intent, 1006);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        L.d("onPause");
    }

    static class NavigationBackListener implements View.OnClickListener {
        final MedicalActivity activity;

        NavigationBackListener(MedicalActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            this.activity.onBackPressed();
        }
    }

    /**
     * position is used directly as an index into medicalRecords, relying on the parallel order
     * kept with medicalTimes.
     */
    static class RecordClickListener implements AdapterView.OnItemClickListener {
        final MedicalActivity activity;

        RecordClickListener(MedicalActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            this.activity.openMedicalEditor(this.activity.medicalRecords.get(position));
        }
    }

    /**
     * Shows medicalTimes through getCount and bindHolder, reading the list live from the activity;
     * a null list counts as zero rows.
     */
    static class MedicalListAdapter extends ArrayAdapter<String> {
        final MedicalActivity activity;
        LayoutInflater inflater;
        private int itemLayout;

        MedicalListAdapter(MedicalActivity activity, Context context, int layoutId) {
            super(context, layoutId, activity.medicalTimes);
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
            this.itemLayout = layoutId;
        }

        /**
         * Reparses the stored time with App.dateTimeFormat, reformats it with the localized
         * pattern, then styles the text after the second-last space. For example, in "a b c" the
         * second-last space is at index 1, so startIndex is 2 and "b c" becomes italic and small.
         * With a single space, as in "x y", startIndex is 0 and the whole string is styled.
         */
        private void bindHolder(ViewHolder holder, int position) {
            SimpleDateFormat formatter = new SimpleDateFormat(this.activity.getString(R.string.date_time_format), Locale.getDefault());
            try {
                String formattedString = formatter.format(App.dateTimeFormat.parse(this.activity.medicalTimes.get(position)));
                Spannable sp = new SpannableString(formattedString);
                int startIndex = formattedString.substring(0, formattedString.lastIndexOf(" ")).lastIndexOf(" ") + 1;
                sp.setSpan(new StyleSpan(Typeface.ITALIC), startIndex, formattedString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sp.setSpan(new TextAppearanceSpan(this.activity, android.R.style.TextAppearance_Small), startIndex, formattedString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.textView.setText(sp);
                holder.textView.setTypeface(App.bookTypeface);
            } catch (ParseException ignore) {
                // an unparsable time leaves the row unchanged
            }
        }

        @Override
        public int getCount() {
            return this.activity.medicalTimes == null ? 0 : this.activity.medicalTimes.size();
        }

        /**
         * Inflates a row when there is nothing to reuse; a reused view without a holder tag gets a
         * new holder around its text view. Binding runs on every call either way.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View theView = view;
            ViewHolder holder;
            if (theView == null) {
                theView = this.inflater.inflate(this.itemLayout, null);
                holder = new ViewHolder(this);
                holder.textView = ((TextView)theView.findViewById(R.id.text));
            } else {
                holder = (ViewHolder)theView.getTag();
                if (holder == null) {
                    holder = new ViewHolder(this);
                    holder.textView = ((TextView)theView.findViewById(R.id.text));
                }
            }
            bindHolder(holder, position);
            return theView;
        }

        static class ViewHolder {
            TextView textView;
            final MedicalListAdapter adapter;

            ViewHolder(MedicalListAdapter adapter) {
                this.adapter = adapter;
            }
        }
    }
}
