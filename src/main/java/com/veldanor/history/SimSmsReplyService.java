/*
 * Sends the quick reply the system offers when declining a call, through the default SMS
 * subscription.
 */
package com.veldanor.history;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SubscriptionManager;

public final class SimSmsReplyService extends Service {
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public int onStartCommand(Intent intent,int flags,int start){
        if(intent!=null&&android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())&&intent.getData()!=null){
            String body=intent.getStringExtra(Intent.EXTRA_TEXT);
            // Unlike the activity, the address here is used as given, with no query or space
            // stripping. Blank replies are dropped.
            if(body!=null&&!body.trim().isEmpty())SimSmsStore.send(this,SubscriptionManager.getDefaultSmsSubscriptionId(),intent.getData().getSchemeSpecificPart(),body);
        }
        // stopSelf(start) stops the service only if no newer start has arrived, and
        // START_NOT_STICKY keeps it from being restarted after a kill.
        stopSelf(start);return START_NOT_STICKY;
    }
}
