package com.bralalia.babycare;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the about text and the app's version name.
 */
public class AboutUsActivity extends BaseActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Also the activity title, which onPostCreate would otherwise put back on the toolbar.
        setTitle(R.string.about_us_title);
        toolbar.setTitle(R.string.about_us_title);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        TextView nameText = (TextView) findViewById(R.id.about_app_name);
        TextView versionText = (TextView) findViewById(R.id.about_version);
        TextView contentText = (TextView) findViewById(R.id.about_content);
        nameText.setTypeface(App.mediumTypeface);
        versionText.setTypeface(App.bookTypeface);
        contentText.setTypeface(App.bookTypeface);

        try {
            versionText.setText(getString(R.string.about_version_summary,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void close() {
        onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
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
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
