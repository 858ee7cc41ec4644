/*
 * Records one phone call at a time through the microphone into an AAC .m4a file and keeps a JSON
 * metadata entry for each saved file in shared preferences. start binds the instance to a Call
 * that is dialing, connecting or active. sample, when polled, raises the peak amplitude, and stop
 * finishes the file, discards it if unusable and otherwise writes the metadata keyed by file name.
 * The static methods read that store back: all builds a newest-first list cached across instances,
 * match pairs a call with a recording by number and time, and showAll and play offer a picker,
 * playback and deletion. Saving and deleting reset the shared cache so the next all call re-reads
 * preferences.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.telecom.Call;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Explicit, visible microphone capture for an active cellular call.
 *  This is deliberately not Android's hidden call-audio path: it records whatever
 *  the phone microphone can hear and saves it only when recording is stopped. */
final class SimManualRecording {
    /**
     * Non-null exactly while recording; active() tests this field, and every other field describes
     * the current or last recording.
     */
    private MediaRecorder recorder;
    private File file;
    private Call owner;
    private String number;
    private long callTime;
    private long started;
    private int peak;
    /**
     * Shared, newest-first metadata list; null means all must rebuild it from preferences.
     */
    private static ArrayList<JSONObject> cached;

    boolean active() { return recorder != null; }
    boolean belongsTo(Call call) { return owner == call; }

    void sample() {
        if (recorder != null) {
            // getMaxAmplitude reports the peak since its previous call, so peak holds the maximum
            // over all samples and is only as fine as the caller's polling.
            try { peak = Math.max(peak, recorder.getMaxAmplitude()); }
            catch (RuntimeException ignored) {}
        }
    }

    @SuppressWarnings("deprecation")
    void start(Activity a, Call call) {
        // Precedence makes this: return if already recording, if there is no call, or if the state
        // is none of active, connecting or dialing.
        if (recorder != null || call == null || call.getState() != Call.STATE_ACTIVE
                && call.getState() != Call.STATE_CONNECTING
                && call.getState() != Call.STATE_DIALING) return;
        // The no-backup directory keeps recordings out of automatic backups; the same folder name
        // is rebuilt by file().
        File dir = new File(a.getNoBackupFilesDir(), "sim_manual_recordings");
        if (!dir.exists() && !dir.mkdirs()) {
            RecordingUi.feedback(a, "Cannot create recording folder"); return;
        }
        // A random UUID name means a new recording never overwrites an earlier one.
        File out = new File(dir, UUID.randomUUID() + ".m4a");
        MediaRecorder next = new MediaRecorder();
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 64 kbit/s at 16 kHz mono-quality settings suit speech and keep files small.
            next.setAudioEncodingBitRate(64_000);
            next.setAudioSamplingRate(16_000);
            next.setOutputFile(out.getAbsolutePath());
            next.prepare();
            next.start();
            // State is assigned only after start() succeeds, so a failed attempt leaves the
            // instance inactive and bound to no call.
            recorder = next;
            file = out;
            owner = call;
            number = SimInCallService.number(call);
            callTime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? call.getDetails().getCreationTimeMillis()
                    : call.getDetails().getConnectTimeMillis();
            // A zero or negative call timestamp falls back to the current time, so match() always
            // compares against a real moment.
            if (callTime <= 0) callTime = System.currentTimeMillis();
            started = System.currentTimeMillis();
            peak = 0;
        } catch (Exception failed) {
            // Release and delete the partial file so a failed start leaves nothing behind.
            try { next.release(); } catch (Exception ignored) {}
            out.delete();
            RecordingUi.feedback(a, "Android blocked recording. No recording saved.");
        }
    }

    @SuppressWarnings("deprecation")
    void stop(Activity a) {
        if (recorder == null) return;
        sample();
        MediaRecorder old = recorder;
        // Cleared before stopping, so the instance is inactive even if stop throws, and a second
        // stop returns at once.
        recorder = null;
        boolean complete = false;
        // MediaRecorder.stop throws when no audio data was received; complete then stays false and
        // the file is discarded below.
        try { old.stop(); complete = true; }
        catch (RuntimeException failed) {}
        finally { old.release(); owner = null; }
        // Files under 256 bytes are treated as unusable, for example a recording stopped almost at
        // once.
        if (!complete || file == null || file.length() < 256) {
            if (file != null) file.delete();
            RecordingUi.feedback(a, "No usable recording file was created");
            return;
        }
        try {
            JSONObject meta = new JSONObject();
            meta.put("file", file.getName());
            meta.put("number", number);
            meta.put("callTime", callTime);
            meta.put("started", started);
            // Whole seconds since start, for example 61500 ms gives 61.
            meta.put("duration", Math.max(0, (System.currentTimeMillis() - started) / 1000));
            meta.put("peak", peak);
            // commit writes synchronously and reports failure, letting the audio file be deleted
            // so no file exists without metadata.
            if (!a.getSharedPreferences("sim_manual_recordings", Context.MODE_PRIVATE)
                    .edit().putString(file.getName(), meta.toString()).commit()) {
                file.delete();
                RecordingUi.feedback(a, "Recording could not be saved");
                return;
            }
            cached = null;
            // A peak of 0 means sampling saw no sound, which the message reports while keeping the
            // file.
            RecordingUi.feedback(a, peak == 0
                    ? "Saved locally, but no microphone sound was detected. Check playback."
                    : "Saved locally. Listen to check which voices were captured.");
        } catch (Exception failed) {
            file.delete();
            RecordingUi.feedback(a, "Recording could not be saved");
        }
    }

    static ArrayList<JSONObject> all(Context c) {
        // The returned list is the shared cached object itself, not a copy.
        if (cached != null) return cached;
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        Map<String, ?> all = c.getSharedPreferences("sim_manual_recordings", Context.MODE_PRIVATE).getAll();
        for (Object value : all.values()) {
            try {
                JSONObject meta = new JSONObject(String.valueOf(value));
                File stored = file(c, meta);
                // Entries that fail to parse or whose audio file is gone are skipped but stay in
                // preferences.
                if (stored.isFile()) out.add(meta);
            } catch (Exception ignored) {}
        }
        // Sorted by start time descending, so the newest recording is first.
        Collections.sort(out, (a, b) ->
                Long.compare(b.optLong("started"), a.optLong("started")));
        cached = out;
        return out;
    }

    static File file(Context c, JSONObject meta) {
        return new File(new File(c.getNoBackupFilesDir(), "sim_manual_recordings"),
                new File(meta.optString("file")).getName());
    }

    /**
     * Keeps digits only, so "+1 (555) 0100" becomes "15550100"; null gives "".
     */
    static String digits(String n) { return n == null ? "" : n.replaceAll("[^0-9]", ""); }

    static JSONObject match(Context c, String number, long callTime) {
        String wanted = digits(number);
        if (wanted.isEmpty()) return null;
        // best starts at 15001, so a recording qualifies when its callTime is at most 15000 ms
        // away; for callTime 10000, an entry at 22000 (delta 12000) matches and one at 25001 does
        // not.
        long best = 15_001; JSONObject found = null;
        for (JSONObject item : all(c)) {
            long delta = Math.abs(item.optLong("callTime") - callTime);
            // Strict < keeps the earlier list entry on a tie, which is the newer recording.
            if (wanted.equals(digits(item.optString("number"))) && delta < best) {
                best = delta; found = item;
            }
        }
        return found;
    }

    static void showAll(Activity a) {
        ArrayList<JSONObject> all = all(a);
        AlertDialog.Builder d = new AlertDialog.Builder(a);
        if (all.isEmpty()) {
            d.setTitle(LanguageUi.t("SIM recordings (experimental)"))
                    .setMessage("No local recordings. Start recording manually during an active SIM call.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        String[] lines = new String[all.size()];
        // Line indexes follow the all list, so the tapped index which picks the same metadata for
        // play.
        for (int i = 0; i < lines.length; i++) {
            JSONObject meta = all.get(i);
            lines[i] = meta.optString("number") + " · " + new SimpleDateFormat(
                    "dd MMM HH:mm", Locale.getDefault()).format(new Date(meta.optLong("started")));
        }
        d.setTitle(LanguageUi.t("Local SIM recordings"))
                .setItems(lines, (dialog, which) -> play(a, all.get(which)))
                .setNegativeButton("Close", null)
                .show();
    }

    static void play(Activity a, JSONObject meta) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file(a, meta).getAbsolutePath());
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(32, 24, 32, 24);
            TextView note = new TextView(a);
            note.setText("Experimental microphone recording. It may contain only your voice or silence. "
                    + "Stored on this phone only.");
            box.addView(note);
            Button toggle = new Button(a);
            toggle.setText("Loading…");
            toggle.setEnabled(false);
            box.addView(toggle);
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle(meta.optString("number"))
                    .setView(box)
                    .setNegativeButton("Close", null)
                    .setNeutralButton("Delete", (closed, which) -> {
                        // Deletes the audio, drops the cache, then removes the preference entry;
                        // dismissing the dialog afterwards releases the player.
                        file(a, meta).delete(); cached = null;
                        a.getSharedPreferences("sim_manual_recordings", Context.MODE_PRIVATE)
                                .edit().remove(meta.optString("file")).apply();
                    })
                    .create();
            // Any dismissal, whether Close, Delete or back, releases the player, so a player never
            // outlives its dialog.
            dialog.setOnDismissListener(finished -> {
                try { player.release(); } catch (Exception ignored) {}
            });
            toggle.setOnClickListener(button -> {
                try {
                    if (player.isPlaying()) { player.pause(); toggle.setText("Play"); }
                    else { player.start(); toggle.setText("Pause"); }
                } catch (RuntimeException failed) {
                    toggle.setEnabled(false);
                    note.setText("Playback failed. No usable audio.");
                }
            });
            // The button stays disabled until asynchronous preparation finishes, so start() is
            // never called on an unprepared player.
            player.setOnPreparedListener(ready -> { toggle.setText("Play"); toggle.setEnabled(true); });
            player.setOnCompletionListener(done -> toggle.setText("Play again"));
            player.setOnErrorListener((damaged, what, extra) -> {
                toggle.setEnabled(false);
                note.setText("Playback failed. No usable audio.");
                // Returning true marks the error handled, so the completion listener does not run
                // afterwards.
                return true;
            });
            dialog.show();
            // Preparation begins only after the dialog is shown, so the listeners above update
            // views that are already on screen.
            player.prepareAsync();
        } catch (Exception failed) {
            // Reached when the data source cannot be set or the dialog cannot be built; the player
            // is released because no dismiss listener will run.
            player.release();
            RecordingUi.feedback(a, "Cannot open recording");
        }
    }
}
