/*
 * Sends the typed feedback to the server. The screen closes only when the answer has received set.
 * A false answer or a failed call shows a retry toast and leaves the screen and its text in place.
 */
package com.ixdano.mtdash;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        if (AppData.needsRestart(this)) {
            return;
        }

        setTitle("Feedback");
    }

    public void onButtonSend(View view) {
        String text = ((EditText) findViewById(R.id.feedbackText)).getText().toString();
        // Encoded here because doSyndicateCall appends params to the URL exactly as given.
        AppData.doSyndicateCall("feedback", "text=" + AppData.urlEncode(text), SynFeedbackResponse.class,
                resp -> {
                    if (resp.received) {
                        Toast.makeText(this, "Feedback received - thanks!", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(this, "Feedback couldn't be sent - please try again", Toast.LENGTH_SHORT).show();
                    }
                },
                err -> Toast.makeText(this, "Feedback couldn't be sent - please try again", Toast.LENGTH_SHORT).show());
    }
}
