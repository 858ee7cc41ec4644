/*
 * Turns call lifecycle events into app-wide broadcasts sent through the stored Context. The ended
 * event also takes the bound service out of the foreground, and the quality broadcast reports UDP
 * disruption. Only the context is kept, so the methods may be called in any order. Receivers
 * registered for these actions do the screen work.
 */
package app.communication;

import android.content.Context;
import android.content.Intent;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Tells the app's screens and the call service that a call started or ended, and how the
 * connection is: the call screens close on Call_Ended, and the ongoing-call notification goes
 * with the call.
 */
public class CallStateNotifier
{
    private final Context context;

    public CallStateNotifier(Context context)
    {
        this.context = context;
    }

    public void onCallStarted()
    {
        context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Call_Started"));
    }

    public void onCallEnded()
    {
        // The service connection can only be reached through an activity, so the visible one is
        // tried first and BaseActivity.fallback second. With neither, only the broadcast goes out.
        BaseActivity activity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.fallback;
        if (activity != null && activity.getServiceConnection().isBound())
        {
            // stopForeground(true) also removes the notification. It runs before the broadcast, so
            // the notification is already gone when receivers react.
            activity.getServiceConnection().getService().stopForeground(true);
        }
        context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Call_Ended"));
    }

    /** The connection of the call is disrupted (no UDP packets), or not any more. */
    public void setUdpDisrupted(boolean disrupted)
    {
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        intent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", disrupted ? "Disrupted" : "Good");
        intent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", disrupted ? "Disrupted" : "Good");
        // All three extras change together: disrupted gives "Disrupted" twice and 1, otherwise
        // "Good" twice and 10, so a receiver may read whichever extra it uses.
        intent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", disrupted ? 1 : 10);
        context.sendBroadcast(intent);
    }
}
