/*
 * Collects push broadcasts into a list held by this fragment and redraws the text and list after
 * each one.
 */
package pages;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The push messages that arrived while this page was open, newest first.
 */
public class NotificationsFragment extends PageFragment
{
    /**
     * Newest first at index 0; held in memory only, so each new fragment starts empty.
     */
    private final List<String> messages = new ArrayList<>();

    @Override
    protected void build()
    {
        setTitle("Notifications");
        show();
    }

    private void show()
    {
        setText(messages.isEmpty() ? "No notifications." : messages.size() + " notifications");
        // Sets a new adapter on each call, which shows the updated list.
        setList(messages);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Uses the Title, or the Subject when there is no Title; a missing Content shows
                // as "null".
                String title = intent.getStringExtra("Title") != null ? intent.getStringExtra("Title") : intent.getStringExtra("Subject");
                messages.add(0, title + ": " + intent.getStringExtra("Content"));
                show();
            }
        });
    }
}
