/*
 * Starts with the microphone on and the speaker off; the fields are public and have no lock.
 */
package app.communication;

/**
 * Whether the speaker and the microphone of the call are on.
 */
public class MediaState
{
    public boolean speakerOn = false;
    public boolean microphoneOn = true;
}
