/*
 * First-run screen that gates the next step on accepting the terms. Next continues to PopActivity
 * only when the checkbox is ticked, and otherwise shows a toast. The first tap on the checkbox
 * also opens the terms screen, just once, because a stored flag remembers it. Opening the terms
 * and pressing Back use custom slide and fade transitions.
 */
package com.bralalia.babycare;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class FirstAdActivity extends BaseActivity implements View.OnClickListener
{
    CheckBox termsCheckBox;
    Button nextButton;
    TextView termsLink;

    /**
     * One listener serves all three views, which are told apart by identity.
     */
    @Override
    public void onClick(View v)
    {
        if (v == nextButton)
        {
            if (termsCheckBox.isChecked())
            {
                Intent intent = new Intent(this, PopActivity.class);
                intent.putExtra("add_account_first", true);
                startActivity(intent);

                // finish removes this screen, so Back from the next screen does not return here.
                finish();
            }
            else
            {
                Toast.makeText(this, R.string.read_terms_please, Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == termsLink)
        {
            Intent intent = new Intent(this, TermsAndConditionsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        }
        else if (v == termsCheckBox)
        {
            // 第一次打开,启动查看terms activity
            if (!App.preferences.getBoolean("showed_terms", false))
            {
                App.preferences.edit().putBoolean("showed_terms", true).commit();

                // performClick routes back into onClick's termsLink branch and reuses its
                // transition.
                termsLink.performClick();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_first);

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        termsCheckBox = (CheckBox) findViewById(R.id.read_terms_checkbox);
        termsCheckBox.setOnClickListener(this);

        termsLink = (TextView) findViewById(R.id.terms_link);
        termsLink.setOnClickListener(this);

        nextButton.setTypeface(App.bookTypeface);
        termsCheckBox.setTypeface(App.bookTypeface);

        // Html.fromHtml parses the wrapped text, so any markup characters in the string resource
        // are interpreted as well.
        String underline = "<u>" + termsLink.getText() + "</u>";
        termsLink.setText(Html.fromHtml(underline));
        termsLink.setTypeface(App.mediumTypeface);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Acts on the key press only, not the release. Returning true stops the default handling,
        // and the exit animation is set right after onBackPressed finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            FirstAdActivity.this.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
