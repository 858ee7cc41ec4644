/*
 * On Send, joins the typed text, a blank line and every recorded event, one per line, into a
 * plain-text ACTION_SEND intent with the subject Feedback.
 */
package pages;

import android.content.Intent;

import shared.MobileVoip.EventTrace;

/**
 * Sends the user's feedback, with the app's recent events, through the phone's mail app.
 */
public class FeedbackFragment extends PageFragment
{
    @Override
    protected void build()
    {
        setTitle("Feedback");
        setInput("Your feedback", "");
        setButton("Send", v -> {
            StringBuilder text = new StringBuilder(inputView.getText().toString()).append("\n\n");
            for (String event : EventTrace.instance.getEvents())
            {
                text.append(event).append('\n');
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                    .putExtra(Intent.EXTRA_TEXT, text.toString());
            // The chooser lets the user pick the app that sends it; this page sends nothing
            // itself.
            startActivity(Intent.createChooser(intent, "Send feedback"));
        });
    }
}
