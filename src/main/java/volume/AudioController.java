/*
 * A singleton that sets the voice-call stream's volume and reports whether the device declares
 * audio output, looking the system services up through the application on each call.
 */
package volume;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The call's audio stream: its volume and whether the phone has a speaker.
 */
public class AudioController
{
    private static final AudioController instance = new AudioController();

    public static AudioController getInstance()
    {
        return instance;
    }

    private static AudioManager audio()
    {
        return (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The stream the call's audio plays on. */
    public int getAudioRoute()
    {
        // setVolume writes to this stream, so changing the value returned here changes which
        // stream's volume gets set.
        return AudioManager.STREAM_VOICE_CALL;
    }

    public boolean isSpeakerAvailable()
    {
        // Reports the FEATURE_AUDIO_OUTPUT system feature, which is a device-wide flag and not a
        // check of where audio is currently routed.
        return MobileApplication.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    public void setVolume(int volume)
    {
        // Flags of 0 set the level without showing the volume UI or playing a sound. The value is
        // in the stream's own index units, not a percentage.
        audio().setStreamVolume(getAudioRoute(), volume, 0);
    }
}
