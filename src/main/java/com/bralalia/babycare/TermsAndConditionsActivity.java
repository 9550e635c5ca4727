/*
 * Shows the terms and conditions text in the app's fonts under a toolbar. Its navigation button,
 * the home item and the back key each leave with the same fade-in and slide-out-right transition.
 */
package com.bralalia.babycare;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TermsAndConditionsActivity extends BaseActivity {

    TextView titleText;
    TextView contentText;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        // The view fields stay null until this runs, and all the toolbar and text setup below
        // depends on them.
        ButterKnife.inject(this);

        // The toolbar becomes the action bar before its title and navigation handler are set.
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_terms_and_conditions);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
            }
        });

        titleText.setTypeface(App.mediumTypeface);
        // Fake bold is drawn by the paint on top of the medium typeface.
        titleText.getPaint().setFakeBoldText(true);
        contentText.setTypeface(App.bookTypeface);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu exists but has no items.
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
                    overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
                }
                break;
        }
        // Only a back key-down is consumed. Back key-up and every other key go to the default
        // handling.
        return b ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean b = false;
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
                b = true;
                break;
        }
        return b ? true : super.onOptionsItemSelected(item);
    }
}
