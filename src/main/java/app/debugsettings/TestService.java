package app.debugsettings;

/**
 * The test flag of the debug settings' timer: on while a test runs.
 */
public class TestService
{
    private volatile boolean running = false;

    public void setTestRunning(boolean isRunning)
    {
        running = isRunning;
    }

    public boolean isTestRunning()
    {
        return running;
    }
}
