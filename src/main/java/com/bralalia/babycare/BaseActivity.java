/*
 * Base activity that reports each pause and resume to MobclickAgent analytics after the
 * framework's own lifecycle handling.
 */
package com.bralalia.babycare;

import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends AppCompatActivity
{
    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MobclickAgent.onResume(this);
    }
}
