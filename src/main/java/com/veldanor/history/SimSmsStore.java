/*
 * Writes SMS traffic into the system SMS provider and posts message notifications. Both provider
 * paths act only while this app is the default SMS app. Sending records an outbox row first, then
 * hands the split parts to SmsManager with one sent-result broadcast per part, all carrying the
 * same random token and the row URI. Recovery replays incoming messages saved as JSON files into
 * the inbox. Notifications open SimSmsActivity when tapped.
 */
package com.veldanor.history;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

final class SimSmsStore {
    /**
     * The sim argument is used as a subscription id twice: it is stored on the row and it selects
     * the SmsManager.
     */
    static void send(Context c, int sim, String to, String body) {
        // Only the default SMS app may write to the provider, so any other app returns here with
        // no row and no toast.
        if (!c.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(c))) return;
        Uri row = null;
        try {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.ADDRESS, to); v.put(Telephony.Sms.BODY, body);
            v.put(Telephony.Sms.DATE, System.currentTimeMillis());
            v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
            v.put(Telephony.Sms.READ, 1); v.put(Telephony.Sms.SUBSCRIPTION_ID, sim);
            row = c.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
            // A null insert becomes an exception so the catch path shows the toast; row is still
            // null there, so no status update is tried.
            if (row == null) throw new IllegalStateException();
            SmsManager m = SmsManager.getSmsManagerForSubscriptionId(sim);
            ArrayList<String> parts = m.divideMessage(body);
            ArrayList<PendingIntent> sent = new ArrayList<>();
            String token = UUID.randomUUID().toString();
            // Remember how many part results are still outstanding for this send
            c.getSharedPreferences("sim_sms_sending", Context.MODE_PRIVATE).edit().putInt(token,parts.size()).apply();
            // Every part gets its own data URI, for example itel-sms:abc:0 to itel-sms:abc:2 for
            // three parts. Without it the intents would be equal under request code 0, and
            // FLAG_UPDATE_CURRENT would give all parts one shared PendingIntent.
            for (int i = 0; i < parts.size(); i++)
                sent.add(PendingIntent.getBroadcast(c, 0,
                        new Intent(c, SimSmsResult.class).setData(Uri.parse("itel-sms:" + token + ":" + i))
                                .putExtra("row", row.toString()).putExtra("token", token),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // Delivery intents are null, so only sent-status results are requested, never delivery
            // reports.
            m.sendMultipartTextMessage(to, null, parts, sent, null);
        } catch (Exception e) {
            // Any failure after the row exists marks it FAILED, so it is not left in the outbox.
            // Errors from that update are swallowed so the toast still shows.
            if (row != null) { ContentValues v = new ContentValues(); v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
                try { c.getContentResolver().update(row, v, null, null); } catch (Exception ignored) {} }
            Toast.makeText(c,"SMS send failed. Message was not confirmed sent.",Toast.LENGTH_LONG).show();
        }
    }
    // Inserts messages saved under pending_sms that are not yet in the SMS provider, then deletes their files
    static void recover(Context c) {
        if (!c.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(c))) return;
        // listFiles returns null when the directory is missing or unreadable, which ends recovery.
        File[] files = new File(c.getNoBackupFilesDir(), "pending_sms").listFiles();
        if (files == null) return;
        // Files over 1 MiB are skipped and kept. The loop reads until the buffer is full or the
        // stream ends. The per-file catch swallows JSON, IO and provider errors, so the remaining
        // files are still processed.
        for (File f : files) try { if (f.length() > 1_048_576) continue; byte[] b = new byte[(int) f.length()]; try (FileInputStream in = new FileInputStream(f)) { int n,o=0; while(o<b.length&&(n=in.read(b,o,b.length-o))>0)o+=n; }
            JSONObject j = new JSONObject(new String(b, StandardCharsets.UTF_8));
            // An exact match on address, date and body means a file replayed before is just
            // deleted, without a second insert.
            boolean exists; try (Cursor x = c.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms._ID},"address=? AND date=? AND body=?",new String[]{j.optString("address"),j.optString("date"),j.optString("body")},null)) { exists = x != null && x.moveToFirst(); }
            if (!exists) {
                // Replayed messages become unread inbox messages. A missing sub_id falls back to
                // -1.
                ContentValues v=new ContentValues(); v.put(Telephony.Sms.ADDRESS,j.optString("address")); v.put(Telephony.Sms.BODY,j.optString("body")); v.put(Telephony.Sms.DATE,j.optLong("date")); v.put(Telephony.Sms.DATE_SENT,j.optLong("date_sent")); v.put(Telephony.Sms.READ,0); v.put(Telephony.Sms.TYPE,Telephony.Sms.MESSAGE_TYPE_INBOX); v.put(Telephony.Sms.SUBSCRIPTION_ID,j.optInt("sub_id",-1));
                // A failed insert keeps the file for a later pass.
                if (c.getContentResolver().insert(Telephony.Sms.CONTENT_URI,v) == null) continue;
            } f.delete();
        } catch (Exception ignored) {}
    }
    static void notify(Context c,String t,String s,int id){
        try{NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)m.createNotificationChannel(new NotificationChannel("sim_sms","SIM messages",NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(c,"sim_sms"):new Notification.Builder(c);
            // Request code 0 and an identical intent mean every notification shares one
            // PendingIntent, which opens SimSmsActivity with no extras.
            PendingIntent p=PendingIntent.getActivity(c,0,new Intent(c,SimSmsActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            // The id decides which earlier notification is replaced. Private visibility hides the
            // content on a secure lock screen, and auto-cancel clears it on tap.
            m.notify(id,b.setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(t).setContentText(s).setContentIntent(p).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).build());
        }catch(RuntimeException ignored){}
    }
}
