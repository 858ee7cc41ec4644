/*
 * Places a call over SIP with the managed session's own account and shows it in a dialog. open
 * builds one ManagedCall, whose RtpAudio is fed by Pcm and whose SipCall listener passes state
 * text, media descriptions and the end of the call back to it. The dialog is shown before
 * SipCall.run starts on ManagedClient.IO. Listener callbacks are moved to the UI thread before
 * they touch views. The static current allows one call at a time: open sets it and ended clears
 * it.
 */
package com.veldanor.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Calls placed with the managed session's own SIP account: SipCall registers and invites the
 * number, RtpAudio carries the audio, here from the microphone (AudioRecord) and to the earpiece
 * (AudioTrack). The call screen shows its state, a keypad and Hang up. Without a managed session
 * (or a session without a SIP account) open answers false and the call goes through the engine.
 */
public final class ManagedCall {
  /**
   * The one call in progress, or null. It is volatile because ended clears it outside the UI
   * thread hop while open reads it on the UI thread.
   */
  static volatile ManagedCall current;
  /**
   * screen and state stay null until show runs, which is why every callback checks them first.
   */
  final SipCall sip; final RtpAudio audio; final Activity activity; AlertDialog screen; TextView state;
  private ManagedCall(Activity activity, JSONObject account, String number) throws Exception {
    this.activity = activity;
    // An audio failure puts its message in the state line and then hangs the call up through
    // SipCall.
    audio = new RtpAudio(new Pcm(), message -> activity.runOnUiThread(() -> { if (state != null) state.setText(message); hangUp(); }));
    // The SIP offer carries audio's port, so audio has to be built before sip.
    sip = new SipCall(account.getString("host"), account.getInt("port"), account.getString("user"), account.getString("password"), number, audio.port(), new SipCall.Listener() {
      public void state(String text, int phase) { activity.runOnUiThread(() -> { if (state != null) state.setText(text); }); }
      // The flag is passed on as it is: true for the final answer, which starts the audio.
      public void media(SipCall.Sdp sdp, boolean accepted) throws Exception { audio.update(sdp, accepted); }
      // Audio is closed and current is cleared on the calling thread, so a new call can be opened
      // at once; the dialog is dismissed and the reason is toasted on the UI thread.
      public void ended(String text, int code) { audio.close(); current = null; activity.runOnUiThread(() -> { if (screen != null) screen.dismiss(); Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }); }
    });
  }

  void hangUp() { sip.hangup(); }

  public static boolean open(String number, String name, BaseActivity activity) {
    JSONObject session = ManagedClient.session(); JSONObject account = session == null ? null : session.optJSONObject("sip");
    // Refused without a SIP account, without an activity, or while a call is still current.
    if (account == null || activity == null || current != null) return false;
    // If audio or SIP setup throws, current stays null because the assignment never completes. A
    // toast is shown and true is still returned, since the call was handled here.
    try { current = new ManagedCall(activity, account, number); } catch (Exception error) { Toast.makeText(activity, LanguageUi.t("تعذر تشغيل صوت المكالمة"), Toast.LENGTH_LONG).show(); return true; }
    // The dialog is built before run starts, so the state line exists for the first state
    // callback. A null or blank name shows the number as the title.
    current.show(name == null || name.isEmpty() ? number : name); ManagedClient.IO.execute(current.sip::run);
    return true;
  }

  /** The call screen: who is called, the call's state, the keypad and Hang up. */
  void show(String title) {
    // 20 dp of padding on every side, converted to pixels for this screen.
    LinearLayout page = SheetUi.column(activity); int p = SyncButtonUi.dp(activity, 20); page.setPadding(p, p, p, p);
    page.addView(SheetUi.text(activity, title, 24, 0xff061B39, true)); state = SheetUi.text(activity, "", 16, 0xff778096, false); page.addView(state);
    // Four rows of three keys, laid out as on a phone keypad. Each key has width 0 and weight 1,
    // so the keys share their row evenly, and a press hands the key's character to audio.digit.
    for (String row : new String[]{"123", "456", "789", "*0#"}) { LinearLayout keys = new LinearLayout(activity); page.addView(keys);
      for (final char key : row.toCharArray()) { Button b = new Button(activity); b.setText(String.valueOf(key)); b.setOnClickListener(v -> audio.digit(key)); keys.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); } }
    Button hangUp = new Button(activity); hangUp.setText(LanguageUi.t("Hang up")); hangUp.setAllCaps(false); hangUp.setOnClickListener(v -> hangUp()); page.addView(hangUp);
    // The dialog can't be cancelled, so Back can't close the screen; only ended dismisses it.
    screen = new AlertDialog.Builder(activity).setView(page).setCancelable(false).show();
  }

  /** 8 kHz mono 16-bit audio: the microphone through AudioRecord, the earpiece through AudioTrack. */
  static final class Pcm implements RtpAudio.Pcm {
    /**
     * Both stay null until answered runs, so read returns 0 samples and play drops its input
     * before the call is answered.
     */
    AudioRecord microphone; AudioTrack earpiece;
    @SuppressLint("MissingPermission")
    public void answered() {
      // At 8000 two-byte samples a second, 3200 bytes is 200 ms of audio. The larger of that and
      // the platform minimum is used, which also covers a negative error code from
      // getMinBufferSize.
      int in = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
      microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, in); microphone.startRecording();
      int out = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
      earpiece = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setAudioFormat(new AudioFormat.Builder().setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(out).build();
      earpiece.play();
    }
    /**
     * The field is read once into a local, so the null check and the read see the same object. The
     * result is the sample count, or AudioRecord's negative error code.
     */
    public int read(short[] output) { AudioRecord m = microphone; return m == null ? 0 : m.read(output, 0, output.length); }
    /** Written as 16-bit little-endian bytes, the format's byte form. */
    public void play(short[] input) { AudioTrack t = earpiece; if (t == null) return; byte[] bytes = new byte[input.length * 2]; for (int i = 0; i < input.length; i++) { bytes[2 * i] = (byte) input[i]; bytes[2 * i + 1] = (byte) (input[i] >> 8); } t.write(bytes, 0, bytes.length); }
    /**
     * Stops and releases whichever of the two was created; the fields keep their references
     * afterwards.
     */
    public void close() { if (microphone != null) { microphone.stop(); microphone.release(); } if (earpiece != null) { earpiece.stop(); earpiece.release(); } }
  }
}
