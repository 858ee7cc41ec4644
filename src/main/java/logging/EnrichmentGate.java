/*
 * Keeps one process-wide level behind the instance lock: block stores the given level and unblock
 * sets it back to zero.
 */
package logging;

/**
 * Holds back the logging of contact enrichment while a call is set up: blocked with a level,
 * until unblocked.
 */
public class EnrichmentGate
{
    private static final EnrichmentGate instance = new EnrichmentGate();
    /**
     * Zero means unblocked; any other value is the level last passed to block.
     */
    private int level = 0;

    public static EnrichmentGate getInstance()
    {
        return instance;
    }

    public synchronized void block(int aLevel)
    {
        level = aLevel;
    }

    public synchronized void unblock()
    {
        level = 0;
    }
}
