/*
 * Keeps a map from each action to its receivers, then registers a single BroadcastReceiver whose
 * filter holds every action subscribed so far. On a broadcast it looks up the action and calls
 * that action's receivers in subscription order. Subscribe before calling register: an action
 * added later isn't in the filter until unregister and register run again. A receiver added to an
 * action already in the filter is called from the next broadcast on.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the receivers subscribed to it and registers one BroadcastReceiver for all their
 * actions with Context.registerReceiver, since the senders use sendBroadcast and the
 * notifications' PendingIntents. Every subscriber of an action is called, in order.
 */
public class BroadcastHub implements BroadcastSubscription {

    /** Called with each broadcast of the action it was subscribed to. */
    public interface Receiver {
        void receive(Intent intent);
    }

    private final Context context;
    private final Map<String, List<Receiver>> receivers = new HashMap<>();
    /**
     * Non-null exactly while registered with the context.
     */
    private BroadcastReceiver registered = null;

    public BroadcastHub(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(String action, Receiver receiver) {
        List<Receiver> list = receivers.get(action);
        if (list == null) {
            list = new ArrayList<>();
            receivers.put(action, list);
        }
        list.add(receiver);
    }

    /** Registers the receiver for every subscribed action; a second call does nothing. */
    public void register() {
        // With no subscriptions nothing is registered, and registered stays null.
        if (registered != null || receivers.isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : receivers.keySet()) {
            filter.addAction(action);
        }
        registered = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<Receiver> list = receivers.get(intent.getAction());
                if (list != null) {
                    // Iterates a copy, so a receiver that subscribes during the call doesn't break
                    // the loop.
                    for (Receiver receiver : new ArrayList<>(list)) {
                        receiver.receive(intent);
                    }
                }
            }
        };
        // From Android 13, receivers registered at runtime need an export flag; exported lets
        // broadcasts from other senders and PendingIntents reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(registered, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(registered, filter);
        }
    }

    public void unregister() {
        if (registered != null) {
            context.unregisterReceiver(registered);
            // Cleared so register can run again.
            registered = null;
        }
    }
}
