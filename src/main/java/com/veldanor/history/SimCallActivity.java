/*
 * Shows an in-call screen for a telephony call tracked by SimInCallService.live, holding only an
 * integer id and resolving the Call on each use. While resumed, a handler reruns render every 350
 * ms, which re-reads call and audio state and updates every control. current falls back to any
 * non-disconnected call when the tracked one ends, and the activity finishes once none remain.
 * Optional microphone recording goes through SimManualRecording: it is started after a consent
 * dialog and the RECORD_AUDIO permission check, and stopped on pause or when the call leaves an
 * active, dialing or connecting state.
 */
package com.veldanor.history;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SimCallActivity extends Activity {
    /**
     * id is the key into the service's call map and is -1 when the intent has no "call" extra;
     * running gates the refresh loop.
     */
    private int id; private boolean running; private final Handler handler = new Handler();
    private LinearLayout body, keys; private TextView title, state, timer; private Button hold, mute, speaker, pad, answer, end, toggle;
    /**
     * recordingMessage keeps the last recording feedback; an empty value means the default
     * experimental hint is shown.
     */
    private final SimManualRecording recording = new SimManualRecording(); private Button record; private TextView recordingState; private String recordingMessage = "";
    /**
     * running is checked again after render because render clears it and finishes the activity
     * when no call is left, which stops the loop from reposting.
     */
    private final Runnable refresh = new Runnable() { public void run() { if (!running) return; render(); if (running) handler.postDelayed(this, 350); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); LanguageUi.apply(this);
        id = getIntent().getIntExtra("call", -1);
        // API 27 and later use the activity methods to show over the lock screen and wake the
        // display; older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER); body.setPadding(dp(24),dp(24),dp(24),dp(24)); body.setBackgroundColor(Color.WHITE);
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true); sc.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(sc);
        title=text(30); state=text(18); timer=text(22); body.addView(title); body.addView(state); body.addView(timer);
        // button appends each button to body as it is created, so creation order here is the
        // on-screen order; recordingState is added straight after record so it sits under it.
        toggle=button("Other calls", () -> chooseOther());
        answer=button("Answer", () -> { Call c=current(); if(c!=null) c.answer(VideoProfile.STATE_AUDIO_ONLY); });
        // Mute flips the current muted state and does nothing when the service or its audio state
        // is absent.
        mute=button("Mute", () -> { SimInCallService s=SimInCallService.live; if(s!=null && s.getCallAudioState()!=null) s.setMuted(!s.getCallAudioState().isMuted()); });
        speaker=button("Speaker", () -> routes());
        hold=button("Hold", () -> { Call c=current(); if(c==null) return; if(c.getState()==Call.STATE_HOLDING) c.unhold(); else c.hold(); });
        record=button("Record (experimental)", () -> recordPressed()); recordingState=text(13); body.addView(recordingState);
        pad=button("Keypad", () -> keys.setVisibility(keys.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        keys=new LinearLayout(this); keys.setOrientation(LinearLayout.VERTICAL); String[] rows={"123","456","789","*0#"};
        // Each key plays a DTMF tone for as long as the finger is down and stops it on up or
        // cancel; returning false with no call lets the button handle the touch normally, and
        // performClick on up keeps click and accessibility behaviour.
        for(String row:rows){ LinearLayout r=new LinearLayout(this); for(final char d:row.toCharArray()){ final Button b=new Button(this); b.setText(String.valueOf(d)); b.setTextSize(24); r.addView(b,new LinearLayout.LayoutParams(0,dp(48),1)); b.setOnTouchListener((v,e)->{ Call c=current(); if(c==null)return false; if(e.getAction()==MotionEvent.ACTION_DOWN){c.playDtmfTone(d);v.setPressed(true);return true;} if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){c.stopDtmfTone();v.setPressed(false);if(e.getAction()==MotionEvent.ACTION_UP)v.performClick();return true;} return true;});} keys.addView(r);} body.addView(keys); keys.setVisibility(View.GONE);
        end=button("End call", () -> { Call c=current(); if(c==null)return; if(c.getState()==Call.STATE_RINGING)c.reject(false,null); else c.disconnect(); });
        // render runs last because it touches every view created above.
        end.setBackground(ReferenceUi.round(0xffE43242,dp(28))); end.setTextColor(Color.WHITE); render();
    }
    /**
     * A new intent may name another call; id is replaced so render shows that call.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); id=intent.getIntExtra("call",-1); render(); }
    @Override protected void onResume(){ super.onResume(); running=true; handler.post(refresh); }
    /**
     * Recording is stopped here as the consent dialog promises, and any DTMF tone is stopped so a
     * key held while leaving does not keep sounding.
     */
    @Override protected void onPause(){ recording.stop(this); running=false; handler.removeCallbacks(refresh); Call c=current(); if(c!=null)c.stopDtmfTone(); super.onPause(); }
    /**
     * If the tracked call is gone or disconnected, the first non-disconnected entry in the
     * service's map is taken and id is updated to it, so later calls stick to the same call.
     */
    Call current(){ SimInCallService s=SimInCallService.live; if(s==null)return null; Call c=s.call(id); if(c!=null&&c.getState()!=Call.STATE_DISCONNECTED)return c; for(Map.Entry<Call,Integer>e:s.ids.entrySet()) if(e.getKey().getState()!=Call.STATE_DISCONNECTED){ id=e.getValue(); return e.getKey(); } return null; }
    /**
     * The recording checks run before the null test so an orphaned recording is stopped before the
     * activity finishes; a recording tied to another call or a call outside active, dialing or
     * connecting is stopped.
     */
    void render(){ Call c=current(); if(recording.active()&&(!recording.belongsTo(c)||c==null||(c.getState()!=Call.STATE_ACTIVE&&c.getState()!=Call.STATE_DIALING&&c.getState()!=Call.STATE_CONNECTING))) recording.stop(this); recording.sample(); record.setText(recording.active()?"Stop recording":"Record (experimental)"); mark(record,recording.active()); record.setEnabled(recording.active()||c!=null&&(c.getState()==Call.STATE_ACTIVE||c.getState()==Call.STATE_DIALING||c.getState()==Call.STATE_CONNECTING)); recordingState.setText(recording.active()?"● RECORDING MICROPHONE · local only":recordingMessage.isEmpty()?"Experimental · may capture only your voice or silence":LanguageUi.t(recordingMessage)); recordingState.setTextColor(recording.active()?0xffCF2030:0xff778398); if(c==null){running=false;finish();return;} title.setText(SimInCallService.number(c));
        // The timer shows whole minutes and seconds since connect, e.g. 125 s gives "02:05" and
        // 3700 s gives "61:40", since minutes do not wrap into hours; a clock before the connect
        // time clamps to 0, and no connect time leaves the timer blank.
        int st=c.getState(); state.setText(LanguageUi.t(st==Call.STATE_RINGING?"Incoming call":st==Call.STATE_ACTIVE?"Connected":st==Call.STATE_HOLDING?"On hold":st==Call.STATE_DISCONNECTING?"Ending call":"Connecting")); long connect=c.getDetails().getConnectTimeMillis(); long sec=connect>0?Math.max(0,(System.currentTimeMillis()-connect)/1000):0; timer.setText(connect>0?String.format(Locale.US,"%02d:%02d",sec/60,sec%60):"");
        // Holding counts as active, so keypad, mute and speaker stay usable on hold; Hold appears
        // only when the call reports the hold capability, and the call switcher only when the
        // service tracks more than one call.
        answer.setVisibility(st==Call.STATE_RINGING?View.VISIBLE:View.GONE); answer.setBackground(ReferenceUi.round(0xff17AD4B,dp(28))); answer.setTextColor(Color.WHITE); boolean active=st==Call.STATE_ACTIVE||st==Call.STATE_HOLDING; pad.setEnabled(active); mute.setEnabled(active); speaker.setEnabled(active); hold.setVisibility(c.getDetails().can(Call.Details.CAPABILITY_HOLD)?View.VISIBLE:View.GONE); hold.setText(LanguageUi.t(st==Call.STATE_HOLDING?"Resume":"Hold")); SimInCallService s=SimInCallService.live; CallAudioState a=s.getCallAudioState(); mark(mute,a!=null&&a.isMuted()); mark(speaker,a!=null&&a.getRoute()==CallAudioState.ROUTE_SPEAKER); mark(hold,st==Call.STATE_HOLDING); toggle.setVisibility(s.ids.size()>1?View.VISIBLE:View.GONE); }
    /**
     * While recording, pressing stops it at once; otherwise recording starts only after the
     * dialog, directly when RECORD_AUDIO is granted or after the request with code 94.
     */
    void recordPressed(){ if(recording.active()){recording.stop(this);render();return;} new AlertDialog.Builder(this).setTitle("Experimental SIM recording").setMessage("Tell the other participant before recording. This microphone test may capture only your voice or silence. Keep this screen open; recording stops when you leave it. Saved locally on this phone only.").setNegativeButton("Cancel",null).setPositiveButton("Start",(d,w)->{recordingMessage=""; if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) QualityPermissionsActivity.request(this,new String[]{Manifest.permission.RECORD_AUDIO},94); else {recording.start(this,current());render();}}).show(); }
    /**
     * Only the first result is checked because request code 94 asks for the microphone permission
     * alone.
     */
    @Override public void onRequestPermissionsResult(int c,String[]p,int[]r){super.onRequestPermissionsResult(c,p,r); if(c==94){ if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED) {recording.start(this,current());render();} else recordingFeedback("Microphone permission denied"); }}
    /**
     * The text is set directly only when not recording, since render then shows the recording
     * banner; storing it keeps later renders showing it.
     */
    void recordingFeedback(String message){recordingMessage=message; if(recordingState!=null&&!recording.active())recordingState.setText(LanguageUi.t(message));}
    /**
     * mark drives both the selected state and the colours, green with white text when on;
     * chooseOther lists a snapshot of the tracked calls, and the picked index maps back to the
     * same list to get the new id.
     */
    void mark(Button b,boolean on){b.setSelected(on); b.setBackground(ReferenceUi.round(on?0xff17AD4B:0xffEEF3F7,dp(28))); b.setTextColor(on?Color.WHITE:0xff0B2141);} void chooseOther(){ SimInCallService s=SimInCallService.live; if(s==null)return; final List<Call> list=new ArrayList<>(s.ids.keySet()); String[] items=new String[list.size()]; for(int i=0;i<items.length;i++)items[i]=SimInCallService.number(list.get(i)); new AlertDialog.Builder(this).setTitle(LanguageUi.t("Calls")).setItems(items,(d,w)->{id=s.ids.get(list.get(w)); render();}).show(); }
    /**
     * Only routes present in the supported mask are offered, in fixed order, and routes stays
     * parallel to labels; e.g. a mask with earpiece and speaker lists two items, and picking the
     * second sets ROUTE_SPEAKER.
     */
    void routes(){ SimInCallService s=SimInCallService.live; if(s==null||s.getCallAudioState()==null)return; int supported=s.getCallAudioState().getSupportedRouteMask(); final List<Integer> routes=new ArrayList<>(); List<String> labels=new ArrayList<>(); int[] all={CallAudioState.ROUTE_EARPIECE,CallAudioState.ROUTE_WIRED_HEADSET,CallAudioState.ROUTE_BLUETOOTH,CallAudioState.ROUTE_SPEAKER}; String[] names={"Earpiece","Headset","Bluetooth","Speaker"}; for(int i=0;i<all.length;i++) if((supported&all[i])!=0){routes.add(all[i]);labels.add(LanguageUi.t(names[i]));} new AlertDialog.Builder(this).setTitle(LanguageUi.t("Audio")).setItems(labels.toArray(new String[0]),(d,w)->s.setAudioRoute(routes.get(w))).show(); }
    /**
     * Every button is 48 dp tall with an 8 dp top gap, gets a translated label and starts
     * unmarked.
     */
    Button button(String t,Runnable r){ Button b=new Button(this); b.setText(LanguageUi.t(t)); b.setAllCaps(false); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); lp.topMargin=dp(8); body.addView(b,lp); b.setOnClickListener(v->r.run()); mark(b,false); return b; }
    int dp(int v){return SyncButtonUi.dp(this,v);} TextView text(int s){TextView v=new TextView(this);v.setTextSize(s);v.setTextColor(0xff0B2141);v.setGravity(Gravity.CENTER);return v;}
    /**
     * Activity results go to QualityPermissionsActivity.dispatch, which belongs to the same
     * permission flow that request starts.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);QualityPermissionsActivity.dispatch(this,request,data);}
}
