/*
 * Builds a full-screen conversation list as an overlay inside an existing activity layout, using
 * views created in code. attach adds the tagged overlay once, and build fills it with a header, a
 * search box, a status line and a list with one entry per address. Loading queries the SMS
 * provider on a background thread and publishes rows on the UI thread into the shared all list. A
 * filter pass then copies matching rows into the list the adapter reads. Reloads come from window
 * attach, window focus, provider changes and taps on the status line.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

final class SmsInboxUi {
    /**
     * Shared text-view factory. The size is in sp, with the dark text color used throughout the
     * screen.
     */
    static TextView text(Activity a,String s,int size){TextView t=new TextView(a);t.setText(s);t.setTextSize(size);t.setTextColor(0xff0b2141);return t;}
    /**
     * The sms-inbox tag makes attach run once per root; a later call returns early. Clickable lets
     * the overlay take taps so they do not reach the views behind it.
     */
    static void attach(Activity a,ViewGroup root){if(root.findViewWithTag("sms-inbox")!=null)return;LinearLayout l=new LinearLayout(a);l.setTag("sms-inbox");l.setOrientation(LinearLayout.VERTICAL);l.setBackgroundColor(0xffffffff);l.setElevation(ReferenceUi.dp(a,24));l.setClickable(true);int p=ReferenceUi.dp(a,16);l.setPadding(p,p,p,0);root.addView(l,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));build(a,l);}
    static void build(Activity a,LinearLayout root){
        LinearLayout top=new LinearLayout(a);top.setGravity(Gravity.CENTER_VERTICAL);TextView t=text(a,LanguageUi.t("Messages"),32);t.setTypeface(null,Typeface.BOLD);top.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView plus=text(a,"＋",32);plus.setContentDescription("New message");top.addView(plus);
        plus.setOnClickListener(x->a.startActivity(new Intent(a,SimSmsActivity.class).putExtra("compose",true)));
        TextView menu=text(a," ⋮",30);top.addView(menu);
        // "Private messages" only hides the overlay. The tagged view stays in root, so a later
        // attach still returns early.
        menu.setOnClickListener(x->new AlertDialog.Builder(a).setItems(new String[]{"SMS settings","Private messages"},(d,w)->{if(w==0){a.startActivity(new Intent(a,SimSmsActivity.class).putExtra("settings",true));}else{root.setVisibility(LinearLayout.GONE);}}).show());
        root.addView(top);
        EditText search=new EditText(a);search.setSingleLine(true);search.setHint(LanguageUi.t("Search messages"));search.setTextColor(0xff0b2141);search.setHintTextColor(0xff778398);root.addView(search);
        ListView list=new ListView(a);list.setDivider(new ColorDrawable(0xffe8edf2));list.setDividerHeight(1);root.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Each row: address, contact name, last body, date, read flag
        ArrayList<String[]>all=new ArrayList<>();ArrayList<String[]>filtered=new ArrayList<>();
        // Builds a new row on every call and never reuses the recycled view. With no contact name,
        // the avatar shows a dot and the title falls back to the address. m[3] must be a
        // millisecond string for parseLong. An m[4] of "0" adds an unread dot under the date.
        BaseAdapter adapter=new BaseAdapter(){public int getCount(){return filtered.size();}public Object getItem(int i){return filtered.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup g){String[]m=filtered.get(i);LinearLayout row=new LinearLayout(a);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,ReferenceUi.dp(a,16),0,ReferenceUi.dp(a,16));TextView avatar=text(a,m[1].isEmpty()?"●":m[1].substring(0,1).toUpperCase(Locale.ROOT),22);avatar.setGravity(Gravity.CENTER);avatar.setBackground(ReferenceUi.round(0xffeef2f7,100));row.addView(avatar,new LinearLayout.LayoutParams(ReferenceUi.dp(a,48),ReferenceUi.dp(a,48)));LinearLayout text=new LinearLayout(a);text.setOrientation(LinearLayout.VERTICAL);text.setPadding(ReferenceUi.dp(a,12),0,ReferenceUi.dp(a,8),0);TextView name=text(a,m[1].isEmpty()?m[0]:m[1],18);name.setTypeface(null,Typeface.BOLD);name.setSingleLine(true);text.addView(name);TextView preview=text(a,m[2],15);preview.setTextColor(0xff778398);preview.setMaxLines(2);preview.setEllipsize(TextUtils.TruncateAt.END);text.addView(preview);row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));String dt=new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()).format(new Date(Long.parseLong(m[3])));row.addView(text(a,dt+(m[4].equals("0")?"\n●":""),12));return row;}};
        list.setAdapter(adapter);
        // Case-insensitive substring match over address, name and body joined together. An empty
        // query keeps every row.
        Runnable filter=()->{filtered.clear();String q=search.getText().toString().toLowerCase(Locale.ROOT);for(String[]m:all)if((m[0]+m[1]+m[2]).toLowerCase(Locale.ROOT).contains(q))filtered.add(m);adapter.notifyDataSetChanged();};
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int after){}public void onTextChanged(CharSequence s,int i,int b,int c){filter.run();}public void afterTextChanged(Editable s){}});
        // Indexes filtered rather than all, so the tapped position matches the visible row.
        list.setOnItemClickListener((g,v,i,id)->a.startActivity(new Intent(a,SimSmsActivity.class).putExtra("address",filtered.get(i)[0])));
        // Index 1 places the status line between the header and the search box.
        TextView status=text(a,"",15);root.addView(status,1);
        // Loads one row per address, newest first, on a background thread
        Runnable load=()->{if(a.checkSelfPermission(android.Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED){status.setText("Tap to allow access to your messages");status.setOnClickListener(x->a.startActivity(new Intent(a,SimSmsActivity.class).putExtra("settings",true)));return;}status.setText("");new Thread(()->{ArrayList<String[]>rows=new ArrayList<>();HashSet<String>seen=new HashSet<>();try(Cursor c=a.getContentResolver().query(Telephony.Sms.CONTENT_URI,new String[]{Telephony.Sms.ADDRESS,Telephony.Sms.BODY,Telephony.Sms.DATE,Telephony.Sms.READ},null,null,Telephony.Sms.DATE+" DESC")) {while(c!=null&&c.moveToNext()&&rows.size()<300){String addr=c.getString(0);if(addr!=null&&seen.add(addr))rows.add(new String[]{addr,ContactNames.resolve(a,addr,""),c.getString(1),c.getString(2),c.getString(3)});}}catch(RuntimeException e){a.runOnUiThread(()->status.setText("Unable to load messages. Tap to retry."));}a.runOnUiThread(()->{if(a.isFinishing())return;all.clear();all.addAll(rows);filter.run();if(rows.isEmpty()&&status.getText().length()==0)status.setText("No messages");});},"SMS-inbox").start();};
        // The observer reloads only while the overlay is visible, and it is unregistered once root
        // detaches.
        status.setOnClickListener(v->load.run());ContentObserver observer=new ContentObserver(new Handler(Looper.getMainLooper())){public void onChange(boolean selfChange){if(root.isShown())load.run();}};try{a.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI,true,observer);}catch(RuntimeException ignored){}root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){load.run();}public void onViewDetachedFromWindow(View v){a.getContentResolver().unregisterContentObserver(observer);}});
        // Regaining window focus, as when returning from another activity, reloads so that read
        // state and new messages show.
        root.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus->{if(hasFocus&&root.isShown())load.run();});
        // Loads at once. Attaching root to a window starts another load through the attach
        // listener.
        load.run();
    }
}
