/*
 * Turns Telecom phone accounts and subscription ids into labels of the form "SIM n", where n is
 * the 1-based SIM slot, or "SIM — unspecified" when no slot can be found. subscription and call
 * share one static cache, separated by key prefixes, which expire clears as a whole once ten
 * seconds of uptime have passed. callValue keeps only accounts that match the given component and
 * id and that have SIM subscription capability, then hands them to slot. slot first asks the
 * account's own TelephonyManager for its subscription and otherwise compares active subscriptions
 * by subscription id, ICCID or SIM serial.
 */
package com.veldanor.history;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Resolves Android's opaque SIM accounts into visible positions.
 *  The returned label is deliberately neutral and does not expose ICCIDs. */
final class SimLabels {
    /**
     * Uptime in milliseconds of the last cache clear; it starts at 0, so the first lookup after
     * ten seconds of uptime clears the still-empty map.
     */
    static long refreshed;
    static final Map<String, String> labels = new HashMap<String, String>();

    /**
     * Synchronized on the class so the check, lookup and store on labels and refreshed happen as
     * one step. Unspecified results are cached too, so a failed lookup repeats at most once per
     * expiry window.
     */
    static synchronized String subscription(Context c, int id) {
        expire();
        String key = "sub:" + id;
        String cached = labels.get(key);
        if (cached != null) return cached;
        String value = subscriptionValue(c, id);
        labels.put(key, value);
        return value;
    }

    static String subscriptionValue(Context c, int id) {
        // Negative ids are rejected without any system call.
        if (id < 0) return "SIM — unspecified";
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo info = sm.getActiveSubscriptionInfo(id);
            // Slot indexes are zero-based, so slot 0 becomes "SIM 1"; a negative slot falls
            // through to the unspecified label.
            if (info != null && info.getSimSlotIndex() >= 0) {
                return "SIM " + (info.getSimSlotIndex() + 1);
            }
        } catch (RuntimeException ignored) {}
        return "SIM — unspecified";
    }

    static synchronized String call(Context c, String component, String account) {
        expire();
        // The component string and the account id together identify one phone account, giving keys
        // such as "call:<component>:<id>".
        String key = "call:" + component + ":" + account;
        String cached = labels.get(key);
        if (cached != null) return cached;
        String value = callValue(c, component, account);
        labels.put(key, value);
        return value;
    }

    /** Returns the zero-based SIM slot of the account, or -1 when it cannot be
     *  matched to an active subscription. */
    static int slot(Context c, PhoneAccountHandle handle) {
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return -1;
            TelephonyManager tm = (TelephonyManager)
                    c.getSystemService(Context.TELEPHONY_SERVICE);
            // createForPhoneAccountHandle needs Android 8 and may return null; a null accountTm
            // skips both account-specific steps below.
            TelephonyManager accountTm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tm != null
                    ? tm.createForPhoneAccountHandle(handle)
                    : null;
            // From Android 11 the account's own subscription id gives the slot directly; the list
            // scan below is only a fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && accountTm != null) {
                SubscriptionInfo assigned = sm.getActiveSubscriptionInfo(
                        accountTm.getSubscriptionId());
                if (assigned != null && assigned.getSimSlotIndex() >= 0) {
                    return assigned.getSimSlotIndex();
                }
            }
            // The SIM serial is only read below Android 10; a denial is ignored.
            String deviceSerial = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && accountTm != null) {
                try { deviceSerial = accountTm.getSimSerialNumber(); }
                catch (SecurityException ignored) {}
            }
            List<SubscriptionInfo> visible = sm.getActiveSubscriptionInfoList();
            if (visible == null) return -1;
            for (SubscriptionInfo info : visible) {
                // Skip subscriptions that have no SIM slot.
                if (info.getSimSlotIndex() < 0) continue;
                String iccId = info.getIccId();
                String accountId = handle.getId();
                // && binds tighter than ||, so a match is either the account id equal to the
                // decimal subscription id (for example "3"), or a non-empty ICCID equal to the
                // account id or to the serial read above.
                boolean match = String.valueOf(info.getSubscriptionId()).equals(accountId)
                        || iccId != null && !iccId.isEmpty()
                        && (iccId.equals(accountId)
                                || deviceSerial != null && iccId.equals(deviceSerial));
                // The first matching subscription in list order wins.
                if (match) return info.getSimSlotIndex();
            }
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    /** Drops cached labels older than ten seconds. */
    static void expire() {
        // Uptime does not advance in deep sleep; since the whole map is dropped at once, an entry
        // can live anywhere from zero to ten seconds.
        long now = SystemClock.uptimeMillis();
        if (now - refreshed > 10_000) { labels.clear(); refreshed = now; }
    }

    static String callValue(Context c, String component, String account) {
        if (component == null || account == null) return "SIM — unspecified";
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            // Expects the flattened "package/class" form; a malformed string gives null and the
            // unspecified label.
            ComponentName cn = ComponentName.unflattenFromString(component);
            if (cn == null) return "SIM — unspecified";
            for (PhoneAccountHandle h : tm.getCallCapablePhoneAccounts()) {
                if (!cn.equals(h.getComponentName()) || !account.equals(h.getId())) continue;
                PhoneAccount a = tm.getPhoneAccount(h);
                // Non-SIM accounts and accounts whose slot stays -1 are skipped, ending in the
                // unspecified label if nothing else matches.
                if (a != null && a.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                    int slot = slot(c, h);
                    if (slot >= 0) return "SIM " + (slot + 1);
                }
            }
        } catch (RuntimeException ignored) {}
        return "SIM — unspecified";
    }
}
