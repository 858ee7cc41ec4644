/*
 * Receives MMS push broadcasts and returns at once, so the app stores and shows no MMS.
 */
package com.veldanor.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The MMS push receiver (WAP_PUSH_DELIVER) that Android asks of the default SMS app. Messages
 * here are text-only, so an MMS push is left to the carrier's fallback.
 */
public final class SimMmsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {}
}
