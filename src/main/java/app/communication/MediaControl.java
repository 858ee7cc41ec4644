/*
 * Switches microphone mute and speaker routing on the AudioManager and mirrors both in one
 * MediaState. getState returns that MediaState itself, so readers see every change. The state
 * holds only what this class last set, and it does not reflect changes made elsewhere on the
 * AudioManager.
 */
package app.communication;

import android.content.Context;
import android.media.AudioManager;

/**
 * Mute and speaker of the call, through the AudioManager.
 */
public class MediaControl
{
    private final Context context;
    private final MediaState state = new MediaState();

    public MediaControl(Context context)
    {
        this.context = context;
    }

    private AudioManager audio()
    {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public MediaState getState()
    {
        return state;
    }

    public void toggleMicrophone()
    {
        state.microphoneOn = !state.microphoneOn;
        // Mute is the opposite of microphoneOn: turning the microphone off mutes it.
        audio().setMicrophoneMute(!state.microphoneOn);
    }

    public void toggleSpeaker()
    {
        setSpeakerRouting(!state.speakerOn);
    }

    public void setSpeakerRouting(boolean on)
    {
        state.speakerOn = on;
        audio().setSpeakerphoneOn(on);
    }
}
