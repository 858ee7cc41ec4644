/*
 * Runs a short connection check and writes it line by line into a caller's StringBuilder: the
 * start message, whether a network is up, and then, when the engine names a test server, that
 * server's resolved address. The name lookup runs on a background thread, and its lines are posted
 * back to the main looper. When start is called on the main thread, every append and listener call
 * therefore happens there. The listener set by setOnOutput runs after each line.
 */
package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.Executors;

import JavaVoipCommonCodebaseItf.Connections.Connections;

/**
 * The connection diagnostics: whether the phone has a network, and whether the name of the
 * engine's connection server resolves. Each result is appended to the output as it comes.
 */
public class Diagnostics
{
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder output = new StringBuilder();
    private Runnable onOutput = null;

    public Diagnostics(Context context)
    {
        this.context = context;
    }

    public StringBuilder getOutput()
    {
        return output;
    }

    /** Called on the main thread after each line. */
    public void setOnOutput(Runnable listener)
    {
        onOutput = listener;
    }

    /**
     * Writes into out, which need not be the builder returned by getOutput; the listener fires
     * either way.
     */
    public void start(String message, StringBuilder out)
    {
        append(out, message);
        append(out, "Network: " + (NetworkUtils.isConnected(context) ? "connected" : "not connected"));
        final String server = Connections.getInstance().GetTestConnectionServer().address;
        // With no test server configured, the check ends here without any lookup.
        if (server.isEmpty())
        {
            append(out, "Done.");
            return;
        }
        Executors.newSingleThreadExecutor().execute(() -> {
            String result;
            try
            {
                // InetAddress.getByName can block on DNS, which Android forbids on the main
                // thread, hence the executor.
                result = "Server " + server + ": " + InetAddress.getByName(server).getHostAddress();
            }
            catch (Exception e)
            {
                result = "Server " + server + ": not found";
            }
            final String line = result;
            // The result and Done are appended in one main-thread step, so they always stay in
            // this order.
            main.post(() -> {
                append(out, line);
                append(out, "Done.");
            });
        });
    }

    private void append(StringBuilder out, String line)
    {
        out.append(line).append('\n');
        if (onOutput != null)
        {
            onOutput.run();
        }
    }
}
