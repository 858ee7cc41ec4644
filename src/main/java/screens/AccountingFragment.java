/*
 * Shows a callback call. The text starts as "Calling..." and is replaced by two lines, side A and
 * side B, on each Phone2Phone update broadcast. Each line reads that side's number, state,
 * connected seconds and, when the charge is valid, the formatted tariff from extras named with the
 * side's letter.
 */
package screens;

import android.content.Intent;

import pages.PageFragment;
import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The page of a callback call: both sides with their state, connected time and tariff, as the
 * updates of the call report them, and the button that ends the call.
 */
public class AccountingFragment extends PageFragment
{
    /**
     * Indexed by the state extra; values outside 0 to 3 show no label.
     */
    private static final String[] STATES = {"Idle", "Ringing", "Connected", "Ended"};

    @Override
    protected void build()
    {
        setTitle("Callback call");
        setText("Calling...");
        setButton("End call", v -> endCall());
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                setText(side(intent, "A") + "\n" + side(intent, "B"));
            }
        });
    }

    private String side(Intent intent, String side)
    {
        // Extras for side A are named with the prefix plus ASTATE, ANR and so on; side B uses B.
        int state = intent.getIntExtra("solredor.MobileVoip.Phone2Phone." + side + "STATE", 0);
        // E.g. state 2 with 65 connected seconds gives "A: <number> Connected 65 s".
        String text = side + ": " + intent.getStringExtra("solredor.MobileVoip.Phone2Phone." + side + "NR") + " "
                + (state >= 0 && state < STATES.length ? STATES[state] : "") + " "
                + intent.getIntExtra("solredor.MobileVoip.Phone2Phone." + side + "CONNECTEDSECS", 0) + " s";
        if (intent.getBooleanExtra("solredor.MobileVoip.Phone2Phone." + side + "CHARGEVALID", false))
        {
            // Tariff and interval, with 60 when the interval extra is missing, formatted by the
            // call hub.
            text += ", " + getApp().communication.formatCharge(intent.getLongExtra("solredor.MobileVoip.Phone2Phone." + side + "TARIF", 0),
                    intent.getIntExtra("solredor.MobileVoip.Phone2Phone." + side + "INTERVAL", 60));
        }
        return text;
    }

    /**
     * Closes the call screen and ends the callback call, if it still runs; the end's message then
     * shows on the screen the user returns to.
     */
    public void endCall()
    {
        if (getActivity() != null)
        {
            // The screen closes first; the session is still ended when there is no activity.
            getActivity().finish();
        }
        getApp().communication.endPhone2PhoneSession();
    }
}
