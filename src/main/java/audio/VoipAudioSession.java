package audio;

import android.content.Context;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The phone's audio set for a VoIP call: communication mode while the call runs, normal
 * mode again when it stops.
 */
public class VoipAudioSession
{
    private static final VoipAudioSession instance = new VoipAudioSession();
    private boolean running = false;

    public static VoipAudioSession getInstance()
    {
        return instance;
    }

    private static AudioManager audio()
    {
        return (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void start()
    {
        audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
        running = true;
    }

    public synchronized void stop()
    {
        audio().setMode(AudioManager.MODE_NORMAL);
        audio().setSpeakerphoneOn(false);
        running = false;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }
}
