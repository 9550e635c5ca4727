/*
 * Warns about one account's temperature by showing the account's avatar and name with the
 * temperature passed in, and runs the application's warning while it is open. onCreate sets
 * App.warningActive and calls startWarning; onDestroy clears the flag and calls stopWarning, so
 * the two pair over the activity's lifetime. observe returns result 1 with the account id.
 * medicalDeal opens MedicalEditActivity, and when that returns this activity sends the same result
 * and closes.
 */
package com.bralalia.babycare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.utils.Constant;
import com.bralalia.babycare.utils.L;

import java.io.File;

public class WarningActivity extends BaseActivity {

    ImageView avatarImage;

    TextView nameText;

    TextView tempText;

    Button observeButton;

    Button medicalDealButton;

    Toolbar toolbar;

    private Account account;
    /**
     * Read from the intent, shown in tempText and forwarded to MedicalEditActivity.
     */
    private float temperature;


    private void loadAccountImage(String accountId){
        BitmapFactory.Options options=new BitmapFactory.Options();
        // Decodes the full image, not only its size.
        options.inJustDecodeBounds = false;
        // The avatar file is named after the account id with a .jpg suffix inside App.avatarDir.
        File newFile=new File(App.avatarDir, accountId+".jpg");
        Bitmap bitmap= BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
        // A missing or unreadable file decodes to null, and the image from the layout stays.
        if (bitmap != null){
            avatarImage.setImageBitmap(bitmap);
        }
    }


    void observe(){
        Intent intent=new Intent();
        intent.putExtra("account_id", account.getId());
        // Result code 1 with "account_id" tells the caller which account was handled.
        setResult(1, intent);
        onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    void medicalDeal(){
        Intent intent=new Intent(this, MedicalEditActivity.class);
        intent.putExtra("account_id", account.getId());
        intent.putExtra("temperature", temperature);
        // Request code 1 is the one that onActivityResult matches.
        startActivityForResult(intent, 1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any result from request 1, a cancel included, ends here with result 1 and the
            // account id, so the caller sees the same outcome as observe.
            case 1:
                Intent intent = new Intent();
                intent.putExtra("account_id", account.getId());
                setResult(1, intent);
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_temperature_warn);
        // The views are bound first because the toolbar and text setup below uses them.
        ButterKnife.inject(this);
        ((App) getApplication()).warningActive = true;

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_temperature_warn);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
            }
        });

        String accountId = getIntent().getStringExtra("account_id");
        // Without a "temperature" extra, the default comes from WANING_TEMP_DEF, indexed by
        // App.temperatureFormat.
        temperature = getIntent().getFloatExtra("temperature", Constant.WANING_TEMP_DEF[App.temperatureFormat]);
        tempText.setText(getString(R.string.waning_current_temp, temperature));

        // account is kept because observe, medicalDeal and onActivityResult all read its id.
        account = App.findAccountById(accountId);
        loadAccountImage(accountId);
        nameText.setText(account.getName());

        ((App) getApplication()).startWarning();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_temperature_warn, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ButterKnife.reset sets every bound view field to null before the warning state is
        // cleared.
        ButterKnife.reset(this);
        ((App) getApplication()).warningActive = false;
        ((App) getApplication()).stopWarning();
        L.d("onDestroy");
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
        // Only a back key-down is consumed, leaving with the slide-out-right transition; other
        // keys and back key-up use the default handling.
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

    @Override
    protected void onPause() {
        super.onPause();
        L.d("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
