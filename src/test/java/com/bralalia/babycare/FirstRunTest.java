/*
 * Walks the first-run path. The terms box must be ticked before moving on, the terms screen can be
 * closed three ways, and the main screen reached from the gate marks first run as done and opens
 * the add-child screen for a result. The about screen is checked for its text, its version line
 * and its back key. setUp clears the first-run flag that Host.setUp sets, so the gate counts as
 * unseen.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run terms gate, the terms screen, the about screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Before
    public void setUp() {
        Host.setUp();
        // Host.setUp marks the first-run screens as seen; this turns that flag back off, and
        // commit writes it before any screen reads it.
        App.preferences.edit().putBoolean("showed_first_ad", false).commit();
    }

    @Test
    public void theTermsMustBeTickedBeforeTheFirstChildIsAdded() {
        FirstAdActivity ad = Robolectric.buildActivity(FirstAdActivity.class).setup().get();
        // Pressing next without the tick only shows a toast and starts nothing.
        ad.nextButton.performClick();
        assertEquals(ad.getString(R.string.read_terms_please), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ad).getNextStartedActivity());

        ad.termsCheckBox.performClick();
        // The first tick opens the terms screen.
        assertEquals(TermsAndConditionsActivity.class.getName(),
                shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        // Unticking and ticking again starts nothing more, and the box ends up ticked.
        ad.termsCheckBox.performClick();
        ad.termsCheckBox.performClick();
        assertNull(shadowOf(ad).getNextStartedActivity());
        assertTrue(ad.termsCheckBox.isChecked());

        // With the box ticked, next opens the main screen flagged to add a child first, and the
        // gate closes.
        ad.nextButton.performClick();
        Intent next = shadowOf(ad).getNextStartedActivity();
        assertEquals(PopActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("add_account_first", false));
        assertTrue(ad.isFinishing());

        // Starting the main screen with that intent sets the first-run flag and opens the
        // add-child screen for a result with request code 1004.
        PopActivity pop = Robolectric.buildActivity(PopActivity.class, next).setup().get();
        assertTrue(App.preferences.getBoolean("showed_first_ad", false));
        ShadowActivity.IntentForResult add = shadowOf(pop).getNextStartedActivityForResult();
        assertEquals(AddAccountActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(1004, add.requestCode);
    }

    @Test
    public void theTermsScreenClosesByBackUpAndTheToolbarArrow() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        assertEquals(terms.getString(R.string.terms_content), terms.contentText.getText().toString());
        assertEquals(terms.getString(R.string.title_activity_terms_and_conditions), terms.getSupportActionBar().getTitle());
        terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(terms.isFinishing());

        terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        // Each way of closing uses a fresh screen, because one that is already finishing would
        // pass the check anyway.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());

        terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        assertFalse(terms.isFinishing());
        navigationButton(terms.toolbar).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aboutShowsTheTextAndVersionAndBackCloses() {
        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_us_text),
                ((TextView) about.findViewById(R.id.about_content)).getText().toString());
        assertEquals(about.getString(R.string.about_version_summary, "1.0"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
    }

    /**
     * Takes the first ImageButton among the toolbar's children as its navigation button. Throwing
     * an AssertionError when there is none turns a missing button into a test failure rather than
     * a null.
     */
    static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
