/*
 * Stores an incoming SMS when the app is the default SMS app, then posts a notification. The work
 * runs on its own thread under goAsync(), and the finally block always releases the broadcast. A
 * JSON copy is written and synced to the no-backup "pending_sms" folder before the provider
 * insert, and it is deleted only once the insert returns a URI.
 */
package com.veldanor.history;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public final class SimSmsReceiver extends BroadcastReceiver {
    /**
     * Only SMS_DELIVER is handled; that broadcast goes to the default SMS app.
     */
    @Override public void onReceive(Context context,Intent intent){if(!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction()))return;final PendingResult result=goAsync();new Thread(()->{try{SmsMessage[] messages=Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Multipart message bodies are joined in array order, and null parts are skipped.
        if(messages==null||messages.length==0)return;StringBuilder body=new StringBuilder();for(SmsMessage message:messages)if(message!=null&&message.getMessageBody()!=null)body.append(message.getMessageBody());
        ContentValues values=new ContentValues();values.put(Telephony.Sms.ADDRESS,messages[0].getOriginatingAddress());values.put(Telephony.Sms.BODY,body.toString());
        // DATE is the time of receipt on this device, while DATE_SENT is the first part's own
        // timestamp.
        values.put(Telephony.Sms.DATE,System.currentTimeMillis());values.put(Telephony.Sms.DATE_SENT,messages[0].getTimestampMillis());values.put(Telephony.Sms.READ,0);
        // A missing "subscription" extra is stored as -1.
        values.put(Telephony.Sms.TYPE,Telephony.Sms.MESSAGE_TYPE_INBOX); values.put(Telephony.Sms.SUBSCRIPTION_ID,intent.getIntExtra("subscription",-1));
        JSONObject pending=new JSONObject();for(String key:values.keySet())pending.put(key,values.get(key));
        // Each message gets its own UUID file, so two messages arriving together do not overwrite
        // each other.
        File dir=new File(context.getNoBackupFilesDir(),"pending_sms");if(!dir.exists()&&!dir.mkdirs())throw new IOException();File file=new File(dir,UUID.randomUUID().toString()+".json");
        try(FileOutputStream output=new FileOutputStream(file)){output.write(pending.toString().getBytes(StandardCharsets.UTF_8));output.getFD().sync();}
        // A null insert result counts as a failure, and the pending file stays behind. Success
        // notifications use the current time as their id, so they stack. The failure notice always
        // uses id 9001 and replaces any earlier one.
        if(context.getContentResolver().insert(Telephony.Sms.CONTENT_URI,values)!=null){file.delete();SimSmsStore.notify(context,ContactNames.resolve(context,messages[0].getOriginatingAddress(),messages[0].getOriginatingAddress()),"New SMS message",(int)System.currentTimeMillis());}
        else throw new IllegalStateException();
        }catch(Exception failure){SimSmsStore.notify(context,"SMS could not be saved","Keep your previous SMS app until testing is complete",9001);}finally{result.finish();}
    },"SIM-SMS-receive").start();}
}
