/*
 * Tracks each call that Telecom reports to this in-call service under an int id and keeps a
 * per-call notification in step with the call's state. onCallAdded assigns the id and registers a
 * callback that routes state and details changes into update. It then either opens SimCallActivity
 * or, for a ringing call, leaves it to the notification's full-screen intent. The ids map is
 * shared by update, show, action and call(int), while onCallRemoved and onDestroy remove entries
 * and cancel their notifications. The same id serves as notification id, PendingIntent request
 * code and the "call" extra read by SimCallActivity and SimCallAction.
 */
package com.veldanor.history;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SIM in-call monitor.
 *
 * Receives every live SIM call from Telecom as a {@link Call}, tracks it under a
 * numeric id and mirrors its state into a notification with answer / end actions.
 * Calls that are not ringing also open {@link SimCallActivity}.
 */
public final class SimInCallService extends InCallService {

    /** Basic call tracking for the current call list. */
    final Map<Call, Integer> ids = new LinkedHashMap<>();

    /** Keyed callbacks so we can unregister them under the same identity. */
    final Map<Call, Call.Callback> callbacks = new HashMap<>();

    /** The running service instance, if any. */
    static SimInCallService live;

    /** Last id handed out; ids double as notification ids. */
    int next = 4000;

    /**
     * Publishes this instance in the static live field; onDestroy clears it only while it still
     * points here, so a newer instance is never unset by an older one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
    }

    /**
     * Telecom calls this when a new call (incoming or outgoing) begins.
     * The call gets an id, a state callback and a notification.
     */
    @Override
    public void onCallAdded(final Call call) {
        super.onCallAdded(call);
        // Pre-increment, so the first call gets 4001 and each later call a fresh value; distinct
        // ids keep notifications and PendingIntents of concurrent calls apart.
        ids.put(call, ++next);

        // Both state and details changes rebuild the whole notification, so a changed caller
        // handle also updates the title.
        Call.Callback callback = new Call.Callback() {
            @Override public void onStateChanged(Call c, int state) { update(c); }
            @Override public void onDetailsChanged(Call c, Call.Details details) { update(c); }
        };
        // The callback object is kept so the very same instance can be unregistered later; a newly
        // built callback would not match.
        callbacks.put(call, callback);
        call.registerCallback(callback);

        // The notification is posted first; only non-ringing calls (for example dialing or active)
        // open the call screen directly, while a ringing call relies on the full-screen intent set
        // in update.
        update(call);
        if (call.getState() != Call.STATE_RINGING) show(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // Both removals tolerate a call that was never tracked: the null checks skip unregistering
        // and cancelling.
        Call.Callback callback = callbacks.remove(call);
        if (callback != null) call.unregisterCallback(callback);
        Integer id = ids.remove(call);
        // Clean up our (very simple) call notification.
        if (id != null) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
    }

    /* ------------------------------------------------------------------ */
    /* internal helpers                                                   */
    /* ------------------------------------------------------------------ */

    Call call(int id) {
        // Linear scan over the tracked calls; the Integer value is unboxed for the comparison, so
        // ids compare by number. Returns null once the call has been removed.
        for (Map.Entry<Call, Integer> entry : ids.entrySet()) {
            if (entry.getValue() == id) return entry.getKey();
        }
        return null;
    }

    static String number(Call call) {
        // A call without a handle shows a fixed label; otherwise the scheme part is dropped, so a
        // tel:+15550100 handle yields +15550100.
        if ((call.getDetails().getHandle() == null)) return "Unknown caller";
        return call.getDetails().getHandle().getSchemeSpecificPart();
    }

    void show(Call call) {
        Intent intent = new Intent(this, SimCallActivity.class)
                .putExtra("call", ids.get(call))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Exceptions are swallowed so that onCallAdded and the failure path in update carry on
        // when the activity cannot start.
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
            // A notification action can still be used when a launch is blocked.
        }
    }

    void update(Call call) {
        Integer id = ids.get(call);
        // Calls already removed from ids are ignored, so a late callback after onCallRemoved
        // cannot repost a cancelled notification.
        if (id == null) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        boolean disconnect = call.getState() == Call.STATE_DISCONNECTED;
        // A disconnected call loses its notification right away, before Telecom reports the
        // removal.
        if (disconnect) { nm.cancel(id); return; }

        boolean incoming = call.getState() == Call.STATE_RINGING;
        // Two channels split by ringing state: incoming is high importance with ringtone and
        // vibration, active is low importance and silent.
        String channel = incoming ? "itel_sim_incoming" : "itel_sim_active";
        // Channels are re-created on every update; Android keeps the settings a user changed on an
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel item = new NotificationChannel(channel,
                    incoming ? "Incoming SIM calls" : "Active SIM calls",
                    incoming ? NotificationManager.IMPORTANCE_HIGH
                             : NotificationManager.IMPORTANCE_LOW);
            if (incoming) {
                item.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
                item.enableVibration(true);
            } else {
                item.setSound(null, null);
            }
            nm.createNotificationChannel(item);
        }

        Intent open = new Intent(this, SimCallActivity.class)
                .putExtra("call", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code id with FLAG_UPDATE_CURRENT keeps one content intent per call and refreshes
        // its extras on each update.
        PendingIntent contentPending = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(number(call))
                .setContentText(incoming ? "Incoming call" : "SIM call")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(contentPending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX);
        if (incoming) {
            builder.setFullScreenIntent(contentPending, true);
            builder.addAction(android.R.drawable.sym_action_call, "Answer",
                    action(id, "answer"));
        }
        // Every live call gets this end action, labelled Decline while ringing and End call
        // otherwise.
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                incoming ? "Decline" : "End call", action(id, "end"));
        // Before Android 8 there are no channels, so the ringtone has to be set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && incoming) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the ringing sound until the notification is cancelled or the
        // notification shade is opened.
        if (incoming) notification.flags |= Notification.FLAG_INSISTENT;
        try {
            nm.notify(id, notification);
        } catch (RuntimeException exception) {
            // Posting failed; open the call screen instead.
            show(call);
        }
    }

    PendingIntent action(int id, String action) {
        // Answer and end for the same call share request code id but differ in Intent action, so
        // they remain two separate PendingIntents.
        return PendingIntent.getBroadcast(this, id,
                new Intent(this, SimCallAction.class).setAction(action).putExtra("call", id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Opens the call screen for the first tracked call. */
    @Override
    public void onBringToForeground(boolean showDialpad) {
        super.onBringToForeground(showDialpad);
        // ids is a LinkedHashMap, so the loop returns after the oldest tracked call; with no calls
        // nothing opens.
        for (Call call : ids.keySet()) {
            show(call);
            return;
        }
    }

    @Override
    public void onDestroy() {
        // Unregister all callbacks and cancel the remaining call notifications.
        for (Map.Entry<Call, Call.Callback> item : callbacks.entrySet()) {
            item.getKey().unregisterCallback(item.getValue());
        }
        for (Integer id : ids.values()) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
        callbacks.clear();
        ids.clear();
        if (live == this) live = null;
        super.onDestroy();
    }
}
