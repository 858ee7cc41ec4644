/*
 * Passes a short-lived, one-time authorization from the unlocked history screen to the
 * screen-sharing screen and builds the authentication body for sharing. grant() stores the
 * signed-in account for 5 seconds, consume() takes it once, and registerPrimary() registers in the
 * background one attempt at a time.
 */
package com.veldanor.history;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ScreenShareAccess {
    private static String grantedAccount;
    private static long grantUntil;
    private static final AtomicBoolean binding = new AtomicBoolean();
    private static volatile String registered;
    private static volatile long retryAfter;

    static synchronized boolean grant(HistoryActivity activity) {
        try {
            String account = Ledger.account();
            // Needs an unlocked activity whose host account is the signed-in one; in first-phone
            // mode the account must also end with "|" and that archive user.
            if (!activity.unlocked || account == null || !account.equals(activity.hostAccount)) return false;
            if (activity.firstPhoneMode && !account.endsWith("|" + activity.firstArchiveUser)) return false;
            grantedAccount = account;
            // Elapsed realtime is unaffected by wall-clock changes.
            grantUntil = SystemClock.elapsedRealtime() + 5_000;
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    static synchronized String consume() {
        String account = grantedAccount;
        // Cleared before checking, so a grant is usable at most once even when expired.
        grantedAccount = null;
        try {
            return SystemClock.elapsedRealtime() <= grantUntil && account != null
                    && account.equals(Ledger.account()) ? account : null;
        } catch (Exception error) {
            return null;
        }
    }

    static String device(Context context, String account) throws Exception {
        return FirstPhoneArchive.device(context, account.substring(account.lastIndexOf('|') + 1));
    }

    static JSONObject authentication(Context context, final String account) throws Exception {
        if (account == null || !account.equals(Ledger.account())) throw new IOException("Account changed");
        JSONObject body = ManagedClient.active()
                    ? ManagedClient.clientBody()
                    : OwnerRecordingApi.body(account);
        // Checked again after building the body, so a sign-in change during that call fails
        // instead of mixing accounts.
        if (!account.equals(Ledger.account())) throw new IOException("Account changed");
        return body.put("deviceId", device(context, account));
    }

    static void registerPrimary(final Context context) {
        try {
            final String account = Ledger.account();
            // Skips when already registered, within the 60 s back-off after a failure, offline, or
            // while an attempt runs; the compare-and-set lets one caller through.
            if (!OwnerRecordingApi.primary() || account == null || account.equals(registered)
                    || SystemClock.elapsedRealtime() < retryAfter || !Ledger.online(context)
                    || !binding.compareAndSet(false, true)) return;
            ManagedClient.IO.execute(new Runnable() { public void run() {
                try {
                    OwnerRecordingApi.body(account);
                    if (OwnerRecordingApi.same(account)) registered = account;
                } catch (Exception error) {
                    retryAfter = SystemClock.elapsedRealtime() + 60_000;
                } finally {
                    binding.set(false);
                }
            } });
        } catch (Exception ignored) {
        }
    }
}
