/*
 * Plays call tones through one ToneGenerator at half volume on the voice-call stream, created on
 * first use, and remembers which tone it started last. Timed tones end by themselves, while
 * ringing and ringback use a duration of -1 and keep playing until the matching stop. Both private
 * methods hold the instance lock, so starts and stops from different threads do not interleave.
 */
package app.communication;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The call tones: busy, end and error tones, and the ringing and ringback tones that sound
 * until they are stopped.
 */
public class TonePlayer
{
    private ToneGenerator generator = null;
    private int playing = -1;

    private synchronized void play(int tone, int durationMs)
    {
        if (generator == null)
        {
            generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        }
        generator.startTone(tone, durationMs);
        // playing is not cleared when a timed tone runs out, so afterwards it still names that
        // tone.
        playing = tone;
    }

    private synchronized void stop(int tone)
    {
        // A stop acts only when the last started tone is the one asked for, so after a busy tone
        // has replaced ringing, stopRinging does nothing. Ringing and ringback use the same tone,
        // so either stop ends either one.
        if (generator != null && playing == tone)
        {
            generator.stopTone();
            playing = -1;
        }
    }

    public void playBusyTone()
    {
        play(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    public void playEndTone()
    {
        play(ToneGenerator.TONE_PROP_PROMPT, 500);
    }

    public void playErrorTone()
    {
        play(ToneGenerator.TONE_SUP_ERROR, 1000);
    }

    public void startRinging()
    {
        play(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public void stopRinging()
    {
        stop(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void startRingback()
    {
        play(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public void stopRingback()
    {
        stop(ToneGenerator.TONE_SUP_RINGTONE);
    }
}
