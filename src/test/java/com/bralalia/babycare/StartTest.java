/*
 * Checks through StartApp.launch() which screen a cold start reaches: first with fresh
 * preferences, then with the first-run flag set. It also checks that a locale with only a language
 * gets a stored default.
 */
package com.bralalia.babycare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launcher's splash screen binds the service and opens the first-run or main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theFirstLaunchOpensTheTermsGateAndLaterOnesTheMainScreen() throws Exception {
        ShadowChoreographer.setPaused(true);
        assertTrue(StartApp.launch() instanceof FirstAdActivity);
        assertNotNull(Host.service());

        // commit() writes synchronously, so the relaunch below already sees the flag and skips the
        // first-run screen.
        App.preferences.edit().putBoolean("showed_first_ad", true).commit();
        assertTrue(StartApp.launch() instanceof PopActivity);
    }

    @Test
    @Config(qualifiers = "en")
    public void aSystemLanguageWithoutACountryStarts() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Robolectric creates the application before the test body runs, so this value was stored
        // at app start, before any activity exists.
        assertEquals("en-r", App.preferences.getString("defaultLanguage", null));
        assertTrue(StartApp.launch() instanceof FirstAdActivity);
    }
}
