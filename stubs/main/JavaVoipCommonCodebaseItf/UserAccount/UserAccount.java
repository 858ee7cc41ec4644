package JavaVoipCommonCodebaseItf.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;

/**
 * Stand-in for the VoIP engine's user account and its sign-in server (see
 * CJavaVoipCommonCodebaseItf). It signs in only the accounts of engine-accounts.properties with
 * their password, and refuses every other one; without a network it reports NoInternet. Each
 * state change is reported to the IUserAccount listeners.
 */
public class UserAccount {

    private static final String[] SIP_PROVIDERS = {"SIP Provider One", "SIP Provider Two"};

    private static UserAccount instance = new UserAccount();

    private String user = null;
    private String password = null;
    private CJavaVoipCommonCodebaseItf.Account account = null;
    private IUserAccount.UserState state = IUserAccount.UserState.Unknown;
    private String sipServer = null;
    private final Map<Integer, IUserAccount.OutboxStatus> messageStatus = new HashMap<>();

    public static UserAccount getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new UserAccount();
    }

    public void SetAccount(String sUserName, String sPassword) {
        user = sUserName;
        password = sPassword;
    }

    public IUserAccount.UserAccountInfo GetUserAccountInfo() {
        if (user == null) {
            return null;
        }
        IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
        info.sUserName = user;
        info.sPassword = password;
        return info;
    }

    /** Starts signing in the account set with SetAccount; returns 0, or 1 without an account. */
    public int LogOn() {
        if (user == null || user.isEmpty()) {
            return 1;
        }
        final CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.getInstance();
        setState(IUserAccount.UserState.Connecting, null, null);
        engine.Post(() -> {
            if (!engine.IsNetworkAvailable()) {
                setState(IUserAccount.UserState.NoInternet, null, null);
                return;
            }
            setState(IUserAccount.UserState.LoggingOn, null, null);
            CJavaVoipCommonCodebaseItf.Account found = engine.FindAccount(user);
            if (found != null && found.password.equals(password)) {
                account = found;
                setState(IUserAccount.UserState.LoggedOn, null, null);
            } else {
                account = null;
                setState(IUserAccount.UserState.LoggedOnFailed, "Log on failed", "The user name or password is not correct.");
            }
        }, 100);
        return 0;
    }

    /** Signs in over SIP with a provider of GetSipProviders, or a custom server. */
    public int LogInSip(String sUserName, String sPassword, String sProvider, String sServer, String sProxy, int iPort) {
        boolean known = Arrays.asList(SIP_PROVIDERS).contains(sProvider);
        if (!known && (sServer == null || sServer.isEmpty() || iPort <= 0)) {
            return 1;
        }
        sipServer = known ? sProvider : sServer + (sProxy == null || sProxy.isEmpty() ? "" : ";proxy=" + sProxy) + ":" + iPort;
        SetAccount(sUserName, sPassword);
        return LogOn();
    }

    /** The SIP server that the last SIP sign-in used: a provider, or server[;proxy=p]:port. */
    public String GetSipServer() {
        return sipServer;
    }

    public String[] GetSipProviders() {
        return SIP_PROVIDERS.clone();
    }

    public void LogOff() {
        account = null;
        setState(IUserAccount.UserState.NotLoggedOn, null, null);
    }

    private void setState(IUserAccount.UserState newState, String header, String text) {
        state = newState;
        for (IUserAccount listener : CJavaVoipCommonCodebaseItf.getInstance().ListenersOf(IUserAccount.class)) {
            listener.IUserAccountStateChanged(newState, header, text);
        }
    }

    public IUserAccount.UserState GetUserState() {
        return state;
    }

    public String GetCurrency() {
        return account == null ? "" : account.currency;
    }

    /** The balance in micro-units; 0 when nobody is signed in. */
    public long GetBalance() {
        return account == null ? 0 : account.balance;
    }

    public void Debit(long amount) {
        if (account != null) {
            account.balance -= amount;
        }
    }

    public List<String> GetCallerIds() {
        return account == null ? new ArrayList<>() : new ArrayList<>(account.callerIds);
    }

    /** Marks a message of the server's message box with the status. */
    public void updateMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        messageStatus.put(message.getId(), status);
    }

    public IUserAccount.OutboxStatus GetMessageStatus(int id) {
        return messageStatus.get(id);
    }
}
