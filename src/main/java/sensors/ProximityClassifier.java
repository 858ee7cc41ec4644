/*
 * Maps a proximity reading to Hide or Show using a threshold equal to the sensor's maximum range
 * capped at 5, or 5 when the event has no sensor.
 */
package sensors;

import android.hardware.SensorEvent;

/**
 * Reads a proximity sensor event: something near the face hides the screen, far shows it.
 */
public final class ProximityClassifier
{
    public enum Proximity
    {
        Hide,
        Show
    }

    private ProximityClassifier()
    {
    }

    /** Near is a distance below the sensor's range (and below 5 cm). */
    public static Proximity classify(SensorEvent event)
    {
        float distance = event.values[0];
        float range = event.sensor == null ? 5f : event.sensor.getMaximumRange();
        // E.g. a binary sensor with range 1 gives Hide when it reads 0 and Show when it reads 1.
        return distance < Math.min(range, 5f) ? Proximity.Hide : Proximity.Show;
    }
}
