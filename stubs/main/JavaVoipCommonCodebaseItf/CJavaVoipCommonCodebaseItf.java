package JavaVoipCommonCodebaseItf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the maker's native VoIP engine and its servers, which can't be had here. It
 * keeps the engine's state in memory and reports to the registered listeners on the main
 * thread, as the engine's callback thread would: what it reports follows from the calls made
 * to it. The accounts it accepts, with their balance, are listed in engine-accounts.properties
 * on the class path (stubs/resources).
 */
public class CJavaVoipCommonCodebaseItf {

    /** An account of the sign-in stand-in: password, balance in micro-units and currency. */
    public static final class Account {
        public final String user;
        public final String password;
        public long balance;
        public final String currency;
        public final List<String> callerIds = new ArrayList<>();

        Account(String user, String password, long balance, String currency) {
            this.user = user;
            this.password = password;
            this.balance = balance;
            this.currency = currency;
        }
    }

    private static CJavaVoipCommonCodebaseItf instance = new CJavaVoipCommonCodebaseItf();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> listeners = new ArrayList<>();
    private final Properties accounts = new Properties();
    private Context context;
    private int nextReference = 1;
    private int testRuns = 0;

    public static CJavaVoipCommonCodebaseItf getInstance() {
        return instance;
    }

    /**
     * Starts the engine for the application with no state left from an earlier start; the
     * accounts file is read here.
     */
    public static CJavaVoipCommonCodebaseItf Start(Context aContext) {
        instance.handler.removeCallbacksAndMessages(null);
        instance = new CJavaVoipCommonCodebaseItf();
        JavaVoipCommonCodebaseItf.UserAccount.UserAccount.Reset();
        JavaVoipCommonCodebaseItf.CallControl.CallControl.Reset();
        JavaVoipCommonCodebaseItf.Sms.Sms.Reset();
        JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess.Reset();
        JavaVoipCommonCodebaseItf.P2P.P2P.Reset();
        JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl.Reset();
        JavaVoipCommonCodebaseItf.Connections.Connections.Reset();
        JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder.Reset();
        JavaVoipCommonCodebaseItf.Vtp.VtpProxies.Reset();
        instance.load(aContext);
        return instance;
    }

    private void load(Context aContext) {
        context = aContext.getApplicationContext();
        try (InputStream stream = CJavaVoipCommonCodebaseItf.class.getResourceAsStream("/engine-accounts.properties")) {
            if (stream != null) {
                accounts.load(stream);
            }
        } catch (IOException e) {
            throw new IllegalStateException("engine-accounts.properties", e);
        }
    }

    /** Registers a listener; it gets the callbacks of every engine interface it implements. */
    public void Register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The engine's self test: counts its runs. */
    public int TestFunction() {
        return ++testRuns;
    }

    public int GetTestRuns() {
        return testRuns;
    }

    /** The account of the file with this user name, or null. Format: user=password,balance,currency[,callerId...] */
    public Account FindAccount(String user) {
        String line = user == null ? null : accounts.getProperty(user);
        if (line == null) {
            return null;
        }
        String[] parts = line.split(",");
        Account account = new Account(user, parts[0].trim(), Long.parseLong(parts[1].trim()), parts[2].trim());
        for (int i = 3; i < parts.length; i++) {
            account.callerIds.add(parts[i].trim());
        }
        return account;
    }

    public boolean IsNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public synchronized int NewReference() {
        return nextReference++;
    }

    /** The registered listeners of one engine interface. */
    public <T> List<T> ListenersOf(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object listener : listeners) {
            if (type.isInstance(listener)) {
                result.add(type.cast(listener));
            }
        }
        return result;
    }

    public void Post(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }
}
