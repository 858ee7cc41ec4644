/*
 * A singleton that reads the current call or ringer volume from AudioManager and holds a flag for
 * whether the proximity sensor may blank the screen during calls.
 */
package volume;

import android.content.Context;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The call volume, and whether the proximity sensor may turn the screen off during calls.
 */
public class VolumeController
{
    private static final VolumeController instance = new VolumeController();
    /**
     * Starts true, and nothing in this class changes it.
     */
    private boolean sensorEnabled = true;

    public static VolumeController getInstance()
    {
        return instance;
    }

    /** The volume of the call stream, or of the ringer when inCall is false. */
    public int getVolumeLevel(boolean inCall)
    {
        AudioManager audio = (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
        // inCall picks the stream: true reads STREAM_VOICE_CALL and false reads STREAM_RING. The
        // result is that stream's current volume index, not a percentage.
        return audio.getStreamVolume(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);
    }

    public boolean isSensorEnabled()
    {
        return sensorEnabled;
    }
}
