/*
 * Sends each log line to up to three places chosen from the app's debug settings: logcat, a file
 * it appends to, and UDP datagrams to a configured host. The update methods read the settings into
 * volatile fields, and update() then installs the single instance as Logger's sink, so settings
 * are read before lines start arriving. write() handles logcat and the file on the caller's
 * thread, reading each field once so a concurrent settings change cannot swap it mid-write.
 * Network sends go to one background thread, which alone owns the socket and does the host lookup.
 */
package tracing;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.communication.SettingsStore;
import logging.Logger;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Where the log lines go, as the debug settings set it in the application's prefs: logcat
 * (LogCatTraces_enabled, on by default), the file trace.log in the app's files
 * (FileTraces_enabled), and UDP datagrams to NetworkTraces_IP:NetworkTraces_port
 * (NetworkTraces_enabled, port 7600 by default).
 */
public class TraceManager implements Logger.Sink
{
    /**
     * Created eagerly when the class loads, so every caller shares this one set of settings.
     */
    private static final TraceManager instance = new TraceManager();

    private volatile boolean logcat = true;
    private volatile File file = null;
    private volatile String networkHost = null;
    private volatile int networkPort = 0;
    /**
     * One thread, so datagrams leave in the order write() queued them. The socket below is only
     * ever touched from this thread, which is why it has no lock and is not volatile.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private DatagramSocket socket = null;

    public static TraceManager getInstance()
    {
        return instance;
    }

    private SettingsStore prefs()
    {
        // Requires the running application to be a MobileVoipApplication; otherwise this cast
        // throws ClassCastException.
        return ((MobileVoipApplication) MobileApplication.instance).prefs;
    }

    /** Reads all three settings; the application does this at start. */
    public void update()
    {
        updateLogCatTrace();
        updateFileTrace();
        updateNetworkTrace();
        // Registered after all three settings are read, so the first line the sink receives
        // already goes to the configured places.
        Logger.setSink(this);
    }

    public void updateLogCatTrace()
    {
        logcat = prefs().getBoolean("LogCatTraces_enabled", true);
    }

    public void updateFileTrace()
    {
        // A null file tells write() that file tracing is off. The file is only named here;
        // FileWriter creates it on the first write.
        file = prefs().getBoolean("FileTraces_enabled", false) ? new File(MobileApplication.instance.getFilesDir(), "trace.log") : null;
    }

    public void updateNetworkTrace()
    {
        boolean enabled = prefs().getBoolean("NetworkTraces_enabled", false);
        String host = prefs().getString("NetworkTraces_IP", "");
        networkPort = prefs().getInt("NetworkTraces_port", 7600);
        // Network tracing is on only when all three hold: it is enabled, the host is non-empty and
        // the port is positive. For example, enabled with port 0 leaves networkHost null, and
        // nothing is sent.
        networkHost = enabled && !host.isEmpty() && networkPort > 0 ? host : null;
    }

    @Override
    public void write(int priority, String tag, String message)
    {
        if (logcat)
        {
            Log.println(priority, tag, message);
        }
        // Built once and shared by the file and the UDP payload, prefixed with the epoch time in
        // milliseconds.
        final String line = System.currentTimeMillis() + " " + tag + ": " + message + "\n";
        // Read once into a local so that updateFileTrace() setting null between the check and the
        // write cannot cause a NullPointerException.
        final File target = file;
        if (target != null)
        {
            // Serialises writers so lines from different threads are not interleaved. The file is
            // reopened in append mode for each line, so a failed write loses only that line.
            synchronized (this)
            {
                try (FileWriter writer = new FileWriter(target, true))
                {
                    writer.write(line);
                }
                catch (IOException ignored)
                {
                }
            }
        }
        final String host = networkHost;
        if (host != null)
        {
            // Captured now, together with the host, so the queued task sends to the target
            // configured when the line was written.
            final int port = networkPort;
            // The address is looked up on the sender's thread, never on the caller's.
            sender.execute(() -> {
                try
                {
                    // Created lazily on the first send. If creation throws, socket stays null and
                    // the next task tries again, and any failed send drops only its own line.
                    if (socket == null)
                    {
                        socket = new DatagramSocket();
                    }
                    byte[] data = line.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                }
                catch (IOException ignored)
                {
                }
            });
        }
    }
}
