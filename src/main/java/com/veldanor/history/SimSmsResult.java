/*
 * Counts sent-status broadcasts for one message across its parts, keyed by token in
 * "sim_sms_sending". It sets the SMS row to sent or failed, and clears the state and notifies once
 * the last part reports.
 */
package com.veldanor.history;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Telephony;

public final class SimSmsResult extends BroadcastReceiver {
    @Override public void onReceive(Context context,Intent intent){String row=intent.getStringExtra("row"),token=intent.getStringExtra("token");if(row==null||token==null)return;
        // A failure sticks: once any part fails, every later part is also treated as failed. A
        // missing count defaults to 1, which is a single-part message.
        SharedPreferences state=context.getSharedPreferences("sim_sms_sending",Context.MODE_PRIVATE);boolean delivered=!state.getBoolean(token+"failed",false)&&getResultCode()==android.app.Activity.RESULT_OK;
        int remaining=Math.max(0,state.getInt(token,1)-1);state.edit().putInt(token,remaining).putBoolean(token+"failed",!delivered).apply();
        // For example, with three parts: an OK leaves 2 and returns; a failure leaves 1, marks the
        // row failed and sets the flag; the final OK still counts as failed, reaches 0, and
        // notifies failure.
        if(delivered&&remaining>0)return;
        ContentValues status=new ContentValues();status.put(Telephony.Sms.TYPE,delivered?Telephony.Sms.MESSAGE_TYPE_SENT:Telephony.Sms.MESSAGE_TYPE_FAILED);
        // The keys are removed and the notification posted only at zero. The token's hash serves
        // as the notification id.
        try{context.getContentResolver().update(Uri.parse(row),status,null,null);}catch(RuntimeException ignored){}if(remaining==0){state.edit().remove(token).remove(token+"failed").apply();
        SimSmsStore.notify(context,delivered?"SMS sent":"SMS send failed",delivered?"Sent to the carrier; delivery is not confirmed":"Open Messages to review the failed message",token.hashCode());}}
}
