/*
 * Builds its screen in code: a question, a privacy-policy line taken from the launching intent's
 * extra, and Accept and Decline buttons. Either button stores the answer through
 * SdkHelper.setConsentGiven, stops a running recording on a decline, and closes the activity.
 */
package com.zenravex.core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks the player whether this game's play sessions may be recorded, and keeps the answer.
 */
public final class IVConsentFormActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, not density-independent units, so the margin looks smaller on
        // denser screens.
        layout.setPadding(48, 48, 48, 48);

        final TextView question = new TextView(this);
        question.setText("Allow this game to record your play sessions for analytics?");
        layout.addView(question);

        // With no extra, or an empty one, the screen has only the question and the two buttons.
        final String privacyPolicy = getIntent().getStringExtra("com.zenravex.core.privacyPolicy");
        if (privacyPolicy != null && !privacyPolicy.isEmpty()) {
            final TextView policy = new TextView(this);
            policy.setText("Privacy policy: " + privacyPolicy);
            layout.addView(policy);
        }

        final Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(view -> answer(true));
        layout.addView(accept);

        final Button decline = new Button(this);
        decline.setText("Decline");
        decline.setOnClickListener(view -> answer(false));
        layout.addView(decline);

        setContentView(layout);
    }

    // A "no" stops this session's recording too, as when its time is used up.
    private void answer(final boolean given) {
        SdkHelper.setConsentGiven(given);
        // This relies on ZenraVex.create having run, because getInstance returns null before that.
        final SessionRecorder recorder = ZenraVex.getInstance().sessionRecorder;
        if (!given && recorder.isRecording) recorder.stopRecording(0);
        finish();
    }
}
