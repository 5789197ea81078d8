package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConsentTest extends SdkTestBase {

    @Test
    public void formOpensWhenRequiredAndItsAnswerDecidesLaterRecording() throws Exception {
        SdkHelper.consentEnabled = true;
        SdkHelper.consentTrigger = IVConsentFormShowTrigger.AutomaticWhenRequired;
        startSdk();

        // No stored answer: the session records and the form opens; Decline stores "no" and stops it.
        startSession("s-1", 60, 15);
        assertTrue(recorder().isRecording);
        answer("Decline");
        assertFalse(SdkHelper.prefs.getBoolean("ZenraVexGivenConsent", true));
        assertFalse(recorder().isRecording);
        assertTrue(take("/device/session/upload", 5000).contains("\"session\":\"s-1\""));

        // A stored "no": the next session records nothing and no form opens.
        startSession("s-2", 60, 15);
        assertFalse(recorder().isRecording);
        assertNull(shadowOf(game.get()).getNextStartedActivity());

        // Cleared: the form opens again; Accept stores "yes" and keeps recording.
        SdkHelper.clearConsent();
        startSession("s-3", 60, 15);
        answer("Accept");
        assertTrue(SdkHelper.prefs.getBoolean("ZenraVexGivenConsent", false));
        assertTrue(recorder().isRecording);

        // Manual: a session start opens no form; the game's call does.
        SdkHelper.consentTrigger = IVConsentFormShowTrigger.Manual;
        SdkHelper.clearConsent();
        recorder().stopRecording(1);
        startSession("s-4", 60, 15);
        assertTrue(recorder().isRecording);
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        SdkHelper.showConsentForm();
        answer("Accept");
    }

    // Opens the form that the SDK started and presses one of its buttons.
    private void answer(final String button) {
        final Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(IVConsentFormActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dev", intent.getStringExtra("com.zenravex.core.developer"));
        final Activity form = Robolectric.buildActivity(IVConsentFormActivity.class, intent).setup().get();
        final ArrayList<View> found = new ArrayList<>();
        form.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(form.isFinishing());
    }
}
