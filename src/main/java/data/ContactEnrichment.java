/*
 * Holds a pause flag that is set and cleared under the object's lock, so every thread sees the
 * latest value.
 */
package data;

/**
 * The background work that looks up the pictures and names of contacts. It pauses while a call
 * is being set up, so the call gets the network first.
 */
public class ContactEnrichment
{
    private boolean paused = false;

    public synchronized void pause()
    {
        paused = true;
    }

    public synchronized void resume()
    {
        paused = false;
    }
}
