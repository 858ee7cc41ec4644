/*
 * Sends the typed text as an SMS to the argument number through the call hub, as one target with
 * no name. A text that doesn't return eNoError stays in pendingText, and when SEND_SMS_NO_CALLERID
 * arrives that same text is sent again to the same number. A successful send clears the pending
 * text and the input and shows what was sent.
 */
package pages;

import android.content.Intent;

import java.util.ArrayList;

import app.communication.CallTarget;
import data.SendSmsResult;
import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * A private message: an SMS sent over VoIP to the number of the argument "number". When the
 * call hub first asks for a caller id, the message goes out once the user chose to send
 * without one (SEND_SMS_NO_CALLERID).
 */
public class MessageFragment extends PageFragment
{
    public static final String ARG_NUMBER = "number";

    /**
     * Null while nothing waits; set before each try so the broadcast can resend it.
     */
    private String pendingText = null;

    @Override
    protected void build()
    {
        // Empty string when there are no arguments or no number.
        String number = getArguments() == null ? "" : getArguments().getString(ARG_NUMBER, "");
        setTitle("Private message to " + number);
        setInput("Message", "");
        setButton("Send", v -> {
            String text = inputView.getText().toString().trim();
            // Text that is blank after trimming is ignored.
            if (text.isEmpty())
            {
                return;
            }
            pendingText = text;
            send(number, text);
        });
    }

    private void send(String number, String text)
    {
        ArrayList<CallTarget> targets = new ArrayList<>();
        targets.add(new CallTarget(number, null));
        SendSmsResult result = getApp().communication.sendSms(targets, text, getBaseActivity());
        // Any other result leaves the input as typed.
        if (result == SendSmsResult.eNoError)
        {
            pendingText = null;
            inputView.setText("");
            setText("Sent: " + text);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Resends only while a send is waiting, so a broadcast with nothing pending sends
                // nothing.
                if (pendingText != null)
                {
                    send(getArguments().getString(ARG_NUMBER, ""), pendingText);
                }
            }
        });
    }
}
