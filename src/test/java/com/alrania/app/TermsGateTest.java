/*
 * Checks the terms gate on a TV-qualified device. A watch link sent before acceptance goes through
 * MainActivity to TermsActivity, and after accepting it opens exactly once. Declining leaves the
 * flag off with a canceled result, and review mode only offers closing. Each activity is built
 * separately, with the intents taken from the shadows and handed on by hand.
 */
package com.alrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TermsGateTest {
    private static final String LINK = "https://x.com/i/broadcasts/1abc";

    @org.junit.After public void stopServer() throws Exception { TestUtil.stopServer(App.get()); }

    @Test public void linkBeforeAcceptanceIsParkedAndOpenedAfterAccepting() {
        App app = App.get();
        Intent watch = new Intent(app, BrowserActivity.class).setAction(BrowserActivity.ACTION_WATCH)
                .putExtra(BrowserActivity.EXTRA_URL, LINK);
        // Only create(): BrowserActivity finishes in onCreate and starts MainActivity.
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, watch).create().get();
        assertTrue(b.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity starts the terms screen first.
        Intent terms = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertNull(shadowOf(main.get()).getNextStartedActivity());         // parked link not opened yet

        TermsActivity t = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        TestUtil.find(t.findViewById(android.R.id.content), "Kabul ediyorum").performClick();
        // Accepting stores the flag and closes the screen.
        assertTrue(t.isFinishing());
        assertTrue(TermsActivity.accepted(app));

        // The parked link is opened on resume, so a pause/resume is needed after accepting.
        main.pause().resume();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LINK, open.getStringExtra(BrowserActivity.EXTRA_URL));
        // The parked link is used up, so a second resume starts nothing.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());         // opened once
    }

    @Test public void declineKeepsGateShutAndReviewOnlyCloses() {
        TermsActivity t = Robolectric.buildActivity(TermsActivity.class).setup().get();
        TestUtil.find(t.findViewById(android.R.id.content), "Kabul etmiyorum").performClick();
        assertTrue(t.isFinishing());
        assertFalse(TermsActivity.accepted(t));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());

        // Accepted first, so MainActivity shows home and review opens the read-only terms screen.
        TestUtil.acceptTerms(t);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TermsActivity.review(m);
        TermsActivity r = Robolectric.buildActivity(TermsActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // find matches by prefix, so "Kabul" covers both the accept and decline buttons.
        assertNull(TestUtil.find(r.findViewById(android.R.id.content), "Kabul"));
        TestUtil.find(r.findViewById(android.R.id.content), "Kapat").performClick();
        assertTrue(r.isFinishing());
    }
}
