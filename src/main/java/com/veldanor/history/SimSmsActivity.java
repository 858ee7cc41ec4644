/*
 * Shows one SMS conversation and sends messages to it, or shows the inbox when it is opened with
 * no address and without the "compose" extra. The number comes from the "address" extra or a data
 * URI. load() reads up to limit messages for that exact address on a background thread, marks them
 * read when this app is the default SMS app, and rebuilds the bubble list on the UI thread. send()
 * passes several gates in turn: a valid number and text, default SMS app status, the SEND_SMS
 * permission, a SIM choice and a confirmation. Only then does it hand off to SimSmsStore.
 * Permission and role requests go through QualityPermissionsActivity, and their results come back
 * here to reload or to ask for the next permission.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SimSmsActivity extends Activity {
    /**
     * limit starts at 100 and grows by 100 with each "Load earlier messages" tap. address holds
     * the normalized number the conversation is queried by.
     */
    LinearLayout list; EditText to, body; ScrollView conversation; Button more; int limit=100; String address="";
    /**
     * Builds the whole layout in code. In inbox mode it returns early, so list and more stay null
     * and load() does nothing.
     */
    @Override
    public void onCreate(Bundle outer) {
        // FLAG_SECURE keeps message text out of screenshots and the recent-apps thumbnail.
        super.onCreate(outer); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int p=ReferenceUi.dp(this,16);
        root.setPadding(p,p,p,p); root.setBackgroundColor(0xffffffff); setContentView(root);
        // A data URI overrides the "address" extra, and anything after '?' is dropped, so a
        // scheme-specific part of "12345?body=hi" becomes "12345". Spaces and dashes are dropped
        // too, so "+31 6-1234" becomes "+3161234".
        address=getIntent().getStringExtra("address"); if(address==null)address=""; if(getIntent().getData()!=null)address=getIntent().getData().getSchemeSpecificPart().split("\\?")[0]; address=address.replaceAll("[\\s-]","");
        // With no number and no compose request, the shared inbox UI is built instead. The
        // "settings" extra also opens the same two-item menu as the conversation's ⋮ button.
        if(address.isEmpty()&&!getIntent().getBooleanExtra("compose",false)){
            SmsInboxUi.build(this,root);
            if(getIntent().getBooleanExtra("settings",false)) new AlertDialog.Builder(this).setTitle("SMS settings").
                        setItems(new String[]{"Allow message access","Set as default SMS app"},(dialog,which)->{if(which==0)readPermissions();else defaultPrompt();}).show();
            return;
        }
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView back=SmsInboxUi.text(this,"‹",36); top.addView(back); back.setOnClickListener(v->finish());
        TextView title=SmsInboxUi.text(this,address.isEmpty()?"New message":ContactNames.resolve(this,address,address),22); title.setPadding(p,0,0,0); top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView menu=SmsInboxUi.text(this,"⋮",28); top.addView(menu); menu.setOnClickListener(v->new AlertDialog.Builder(this).setItems(new String[]{"Allow message access","Set as default SMS app"},(dialog,which)->{if(which==0)readPermissions();else defaultPrompt();}).show()); root.addView(top);
        to=new EditText(this); to.setHint("Number"); to.setText(address); to.setInputType(android.text.InputType.TYPE_CLASS_PHONE); to.setTextColor(0xff0b2141); root.addView(to);
        // The number field is hidden when the number is already known. send() still reads it, and
        // it holds that address.
        if(!address.isEmpty())to.setVisibility(View.GONE);
        conversation=new ScrollView(this); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); conversation.addView(list); root.addView(conversation,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        more=new Button(this); more.setText("Load earlier messages"); root.addView(more); more.setOnClickListener(v->{limit+=100;load();});
        LinearLayout composer=new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); body=new EditText(this); body.setHint("Text message");
        // A null "sms_body" extra leaves the field empty.
        body.setMaxLines(4); body.setTextColor(0xff0b2141); body.setText(getIntent().getStringExtra("sms_body")); composer.addView(body,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView send=SmsInboxUi.text(this,"➤",28); send.setContentDescription("Send message"); send.setTextColor(0xff006df0); send.setPadding(p,p,p,p); composer.addView(send);
        // address takes the typed number before send() checks it, so the next load() queries
        // whatever was typed.
        send.setOnClickListener(v->{address=to.getText().toString().trim(); send();}); root.addView(composer);
    }
    /**
     * Reloading on resume picks up changes made while the permission or role screens were in
     * front.
     */
    @Override protected void onResume(){super.onResume(); load();}
    /**
     * Gathers only the permissions not yet granted, adding POST_NOTIFICATIONS on API 33 and later.
     * If nothing is missing it reloads directly.
     */
    void readPermissions(){ArrayList<String>missing=new ArrayList<>();for(String permission:new String[]{android.Manifest.permission.READ_SMS,android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.READ_PHONE_STATE}){if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)missing.add(permission);} if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)missing.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if(!missing.isEmpty())QualityPermissionsActivity.request(this,missing.toArray(new String[0]),101);else load();}
    /**
     * Reloads whatever the outcome; load() shows the access prompt again if READ_SMS is still
     * denied.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);load();}
    void defaultPrompt(){new AlertDialog.Builder(this).setTitle("Default SMS — text-only test").setMessage("iTel supports SMS text messages in this test version. MMS attachments and RCS are not supported. Keep your current messaging app if you need these. Android will ask you to choose; no messages are uploaded.").setNegativeButton("Cancel",null).setPositiveButton("Continue",(d,i)->{
            // Throwing here reuses the catch, so an unavailable role and a failed launch show the
            // same toast. Below API 29 the availability check is skipped.
            try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){RoleManager manager=(RoleManager)getSystemService(Context.ROLE_SERVICE); if(manager==null||!manager.isRoleAvailable(RoleManager.ROLE_SMS))throw new IllegalStateException();}
                QualityPermissionsActivity.role(this,RoleManager.ROLE_SMS,102);
            }catch(RuntimeException e){Toast.makeText(this,"SMS role unavailable",Toast.LENGTH_LONG).show();}}).show();}
    /**
     * Shared request codes are handled by QualityPermissionsActivity first. Becoming the default
     * SMS app (102, RESULT_OK) then chains into the read-permission request.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(QualityPermissionsActivity.dispatch(this,request,data))return;if(request==102&&result==android.app.Activity.RESULT_OK)readPermissions();}
    /**
     * Each failed gate stops the send with a toast or a prompt, and nothing is queued for a later
     * retry.
     */
    void send(){String number=to.getText().toString().trim(), text=body.getText().toString();
        // The check allows an optional '+' and then 3 to 20 digits. "+3161234" passes, while
        // "06-1234" fails because typed text is not stripped of dashes. The trimmed text must be
        // non-empty, but the untrimmed text is what gets sent.
        if(!number.matches("\\+?[0-9]{3,20}")||text.trim().isEmpty()){Toast.makeText(this,"Enter a valid number and message",Toast.LENGTH_LONG).show();return;}
        if(!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))){defaultPrompt();return;}
        if(checkSelfPermission(android.Manifest.permission.SEND_SMS)!=PackageManager.PERMISSION_GRANTED){QualityPermissionsActivity.request(this,new String[]{android.Manifest.permission.SEND_SMS},103);return;}
        // Listing SIMs can throw SecurityException without READ_PHONE_STATE, and that is answered
        // with a request using code 105.
        try{SubscriptionManager manager=(SubscriptionManager)getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);List<SubscriptionInfo>sims=manager.getActiveSubscriptionInfoList();
            if(sims==null||sims.isEmpty()){Toast.makeText(this,"No available SIM",Toast.LENGTH_LONG).show();return;}String[]names=new String[sims.size()];for(int i=0;i<names.length;i++)names[i]=sims.get(i).getDisplayName().toString();
            // The chosen subscription id is fixed before the confirmation dialog. The body is
            // cleared and the list reloaded only after "Send" is pressed.
            new AlertDialog.Builder(this).setTitle("Send SMS using").setItems(names,(d,w)->{int sub=sims.get(w).getSubscriptionId();new AlertDialog.Builder(this).setTitle("Send SMS?").setMessage(number+"\n"+text+"\nCarrier SMS charges apply.").setNegativeButton("Cancel",null).setPositiveButton("Send",(dd,ii)->{SimSmsStore.send(this,sub,number,text);body.setText("");load();}).show();}).show();
        }catch(SecurityException security){QualityPermissionsActivity.request(this,new String[]{android.Manifest.permission.READ_PHONE_STATE},105);}
    }
    /**
     * Does nothing in inbox mode or while a load is running. A new message with no number yet
     * shows nothing. limit and address are copied so that taps during the query don't change this
     * run.
     */
    void load(){if(list==null||loading)return;if(checkSelfPermission(android.Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED){list.removeAllViews();TextView deny=SmsInboxUi.text(this,"Tap to allow message access",16);list.addView(deny);deny.setOnClickListener(v->readPermissions());return;}if(address.isEmpty())return;loading=true;int requestedLimit=limit;String requestedAddress=address;new Thread(()->{SimSmsStore.recover(this);ArrayList<String[]>messages=new ArrayList<>();boolean failed=false;
        // Rows come newest first, and the loop stops at requestedLimit, so it keeps the newest N
        // messages for an exact address match.
        try(Cursor c=getContentResolver().query(Telephony.Sms.CONTENT_URI,new String[]{Telephony.Sms.BODY,Telephony.Sms.DATE,Telephony.Sms.TYPE,
            Telephony.Sms.SUBSCRIPTION_ID},"address=?",new String[]{requestedAddress},"date DESC"))
        {if(c!=null){while(c.moveToNext()&&messages.size()<requestedLimit)messages.add(new String[]{c.getString(0),c.getString(1),c.getString(2),
            SimLabels.subscription(this,c.getInt(3))});}}
        catch(RuntimeException ignored){failed=true;}
        // Unread rows are marked read only when this app is the default SMS app and the query
        // succeeded.
        if(getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))&&!failed)try{ContentValues read=new ContentValues();read.put(Telephony.Sms.READ,1);getContentResolver().update(
            Telephony.Sms.CONTENT_URI,read,Telephony.Sms.ADDRESS+"=? AND "+Telephony.Sms.READ+"=0",new String[]{requestedAddress});}catch(RuntimeException ignored){}
        // Reversing puts the oldest message at the top and the newest at the bottom, next to the
        // composer.
        Collections.reverse(messages);boolean loadFailed=failed;
        // loading is cleared before the finishing check, so a later activity state can load again.
        runOnUiThread(()->{loading=false;if(isFinishing()||isDestroyed())return;list.removeAllViews();
        // Type "1" (inbox) is drawn on the left as received. Every other type is drawn on the
        // right.
        for(String[] message:messages){boolean received=message[2].equals("1");LinearLayout row=new LinearLayout(this);row.setGravity(received?Gravity.LEFT:Gravity.RIGHT);LinearLayout bubble=new LinearLayout(this);bubble.setOrientation(LinearLayout.VERTICAL);int pad=ReferenceUi.dp(this,12);bubble.setPadding(pad,pad,pad,pad);bubble.setBackground(ReferenceUi.round(received?0xffeef2f7:0xffdceeff,ReferenceUi.dp(this,18)));
            // The date column holds epoch milliseconds, shown as day/month and 24-hour time.
            TextView text=SmsInboxUi.text(this,message[0],17);text.setTextIsSelectable(true);text.setMaxWidth(getResources().getDisplayMetrics().widthPixels-ReferenceUi.dp(this,100));bubble.addView(text);String time=new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()).format(new Date(java.lang.Long.parseLong(message[1])));
            // Type "5" is labelled Failed and "4" (outbox) is labelled Sending.
            TextView meta=SmsInboxUi.text(this,message[3]+" · "+time+(message[2].equals("5")?" · Failed":message[2].equals("4")?" · Sending":""),11);meta.setTextColor(0xff67768a);bubble.addView(meta);row.addView(bubble);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin=ReferenceUi.dp(this,8);list.addView(row,lp);}
            if(loadFailed){TextView retry=SmsInboxUi.text(this,"Unable to load messages. Tap to retry.",16);list.addView(retry);}
        // If the query returned fewer rows than asked for, nothing older exists. For example, 37
        // of 100 hides the button, while exactly 100 keeps it visible. The scroll is posted so
        // that it runs after the new rows are laid out.
        more.setVisibility(messages.size()<requestedLimit?View.GONE:View.VISIBLE);list.setOnClickListener(v->load());conversation.post(()->conversation.fullScroll(ScrollView.FOCUS_DOWN));});},"SMS-conversation").start();
    }
    /**
     * Read and written only on the UI thread, inside load() and its runOnUiThread block.
     */
    boolean loading;
}
