package com.bralalia.babycare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Medical;
import com.bralalia.babycare.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the medical records of the account named by the "account_id" extra. An empty list shows
 * the no-data icon instead.
 */
public class MedicalActivity extends BaseActivity {
    ListView medicalListView;
    TextView noDataIconView;
    Toolbar toolbar;

    private Account account;

    List<String> medicalTimes;
    List<Medical> medicalRecords;

    /**
     * Besides the account id, the record's time is the only key passed. Request 1006 is shared
     * with adding a record, so both reload on success.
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
     * A fresh adapter is built each time because loadMedicalRecords replaces medicalTimes with a
     * new list, and the old adapter was built on the old one.
     */
    private void refreshList() {
        if(MedicalActivity.this.medicalTimes != null && MedicalActivity.this.medicalTimes.size() > 0) {
            MedicalActivity.this.medicalListView.setVisibility(View.VISIBLE);
            MedicalActivity.this.noDataIconView.setVisibility(View.GONE);
            MedicalActivity$MedicalListAdapter adapter = new MedicalActivity$MedicalListAdapter(MedicalActivity.this, MedicalActivity.this, R.layout.list_item_medical);
            MedicalActivity.this.medicalListView.setAdapter(adapter);
        } else {
            MedicalActivity.this.medicalListView.setVisibility(View.GONE);
            MedicalActivity.this.noDataIconView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMedicalRecords() {
        // 1. loading medical history
        medicalRecords = App.database.findAllByWhere(Medical.class,
                "account_id='" + String.valueOf(account.getId()).replace("'", "''") + "'");
        medicalTimes = new ArrayList<>();
        // When the query yields null, refreshList is skipped, and the list and icon keep their
        // current visibility.
        if(medicalRecords != null) {
            // medicalTimes follows medicalRecords order, so one list position indexes both.
            for(Medical medical : medicalRecords) {
                medicalTimes.add(medical.getTime());
            }
            refreshList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK from the editor reloads; a cancelled edit keeps the current list.
        if (requestCode == 1006) {
            if(resultCode == RESULT_OK) {
                loadMedicalRecords();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.d("onCreate");

        setContentView(R.layout.activity_list_medical);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.tile_title_medical);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new MedicalActivity$1(this));

        noDataIconView.setTypeface(App.iconTypeface);

        // get account
        String accountId = getIntent().getStringExtra("account_id");
        // Every later use of account, including each intent extra, comes from this lookup.
        account = App.findAccountById(accountId);

        // medical history
        loadMedicalRecords();

        medicalListView.setOnItemClickListener(new MedicalActivity$2(this));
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only key-down triggers back, so the matching key-up falls to default handling. The
        // transition is overridden right after onBackPressed, so the closing screen slides out to
        // the right.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, R.animator.slide_out_right);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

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
}
