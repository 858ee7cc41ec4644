/*
 * Sits between the app and the engine's user account. It forwards sign-in, SIP and account queries
 * to the UserAccount singleton, and reports each engine state change both as a broadcast and to
 * the call listener. Whether the user is signed in decides everything else here, and an active
 * ManagedClient session counts as signed in. The chosen caller id and the application type live in
 * SettingsStore. Dialogs and toasts go through runOnMain, and dialogs also wait on
 * BaseActivity.onShown for an activity to show on.
 */
package app.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.itelsophtphone.contacts.R;
import com.veldanor.history.ManagedClient;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import network.NetworkUtils;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The signed-in user and what the user may do, and the messages, dialogs and toasts shown to
 * the user. It passes sign-in to the engine and broadcasts each user state the engine reports
 * as CURRENT_USER_STATE. Methods that show something may be called from any thread.
 */
public class UserControl implements IUserAccount
{
    /** What a signed-in user may do. */
    public enum Permission
    {
        SendMessage,
        CallVoip,
        LocalAccess,
        CallBack
    }

    /** What needs a connection. */
    public enum Operation
    {
        LogIn
    }

    /** A dialog shown through showDialog. */
    public static class BasicDialog
    {
        /** A button of the dialog: its text and what a click does (null: only closes). */
        public static class Button
        {
            public final String text;
            public final DialogInterface.OnClickListener listener;

            public Button(String text, DialogInterface.OnClickListener listener)
            {
                this.text = text;
                this.listener = listener;
            }
        }
    }

    /** When to ask for a review of the app. */
    public static class RatingConfig
    {
        /**
         * Boxed so that null can mean unset. getRatingConfig always fills it before returning a
         * config.
         */
        public Float reviewRating;
    }

    private final Context context;
    private final SettingsStore settings;
    /**
     * Bound to the main looper, so runnables posted from worker threads run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setCallListener is called; state changes before that are still broadcast but
     * reach no listener.
     */
    private CallEventListener callListener = null;

    public UserControl(Context context, SettingsStore settings)
    {
        this.context = context;
        this.settings = settings;
    }

    /** The call hub, told when the user changes. */
    public void setCallListener(CallEventListener listener)
    {
        this.callListener = listener;
    }

    @Override
    public void IUserAccountStateChanged(IUserAccount.UserState eState, String sErrorHeader, String sErrorText)
    {
        // The broadcast goes out for every state. The error extras are added only when there is an
        // error text, and the header comes with it even if the header is null.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eState.getId());
        if (sErrorText != null)
        {
            intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorText);
            intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
        }
        context.sendBroadcast(intent);
        // The listener is told after the broadcast is sent, and it receives neither the state nor
        // the error texts.
        if (callListener != null)
        {
            callListener.onUserStateChanged();
        }
    }

    /** LoggedOn while a managed session (the account server's) is active, else the engine's state. */
    public IUserAccount.UserState getUserState()
    {
        // A managed session overrides the engine: while ManagedClient.active() is true the user
        // counts as signed in even if the engine is logged off, so needsLogin, isPermitted and
        // checkVoipContacts all pass.
        return ManagedClient.active() ? IUserAccount.UserState.LoggedOn : UserAccount.getInstance().GetUserState();
    }

    public boolean needsLogin()
    {
        return getUserState() != IUserAccount.UserState.LoggedOn;
    }

    public boolean isPermitted(Permission permission)
    {
        // Every permission gets the same answer: granted exactly while getUserState reports
        // LoggedOn.
        return getUserState() == IUserAccount.UserState.LoggedOn;
    }

    /** Whether the account may use the VoIP feature; when not, the check says why. */
    public boolean checkVoipContacts(VoipFeatures.VoipFeature feature, VoipFeatures.VoipCheck check)
    {
        if (getUserState() == IUserAccount.UserState.LoggedOn)
        {
            return true;
        }
        // Only a refusal writes the message. On success the check keeps whatever it held, which is
        // an empty string for a new VoipCheck.
        check.message = context.getString(R.string.Contacts_SignInForVoip);
        return false;
    }

    public boolean isAvailable(Operation operation)
    {
        // Any operation counts as available whenever the device reports a network connection.
        return NetworkUtils.isConnected(context);
    }

    public boolean setAccount(String sUserName, String sPassword, String sServer, String sProxy, int iPort, String sProvider, int iTransport)
    {
        UserAccount.getInstance().SetAccount(sUserName, sPassword);
        return true;
    }

    /** Starts signing in; 0 when the engine took the request. */
    public int logIn(String sUserName)
    {
        return UserAccount.getInstance().LogOn();
    }

    public int logInSip(String sUserName, String sPassword, String sProvider, String sServer, String sProxy, int iPort)
    {
        return UserAccount.getInstance().LogInSip(sUserName, sPassword, sProvider, sServer, sProxy, iPort);
    }

    public String[] getSipProviders()
    {
        return UserAccount.getInstance().GetSipProviders();
    }

    public IUserAccount.UserAccountInfo getUserAccountInfo()
    {
        return UserAccount.getInstance().GetUserAccountInfo();
    }

    public IUserAccount.UserAccountInfo getUserInfo()
    {
        IUserAccount.UserAccountInfo info = getUserAccountInfo();
        // Never returns null: when the engine has no info, a new empty UserAccountInfo is
        // returned, so callers can read its fields without a check.
        return info != null ? info : new IUserAccount.UserAccountInfo();
    }

    /** The kind of app, from the setting ApplicationType; MobileVoip when unset. */
    public IConfigurationStorage.ApplicationType getApplicationType()
    {
        // valueOf is exact and case-sensitive: a stored name that matches no ApplicationType
        // throws IllegalArgumentException, while an unset key gives MobileVoip.
        return IConfigurationStorage.ApplicationType.valueOf(settings.getString("ApplicationType", IConfigurationStorage.ApplicationType.MobileVoip.name()));
    }

    /** The account's caller ids, as a new list. */
    public ArrayList getCallerIds()
    {
        // The result is a new ArrayList, so a caller that changes it does not change the engine's
        // list. The list is raw, so its elements come out as Object.
        return new ArrayList<>(UserAccount.getInstance().GetCallerIds());
    }

    public String getSelectedCallerId()
    {
        // Returns an empty string, not null, while no caller id has been chosen.
        return settings.getString("SelectedCallerId", "");
    }

    public void setSelectedCallerId(String callerId)
    {
        settings.putString("SelectedCallerId", callerId);
    }

    /**
     * The review setting of the account: its client setting ReviewRating, which the silent push
     * loads into the engine; null when the account has none.
     */
    public RatingConfig getRatingConfig()
    {
        // The setting is read again on every call and not cached, so a new value is seen on the
        // next call.
        String rating = VtpProxies.getInstance().GetClientSetting("ReviewRating");
        if (rating == null)
        {
            return null;
        }
        RatingConfig config = new RatingConfig();
        // Float.valueOf accepts text such as "4.5" but throws NumberFormatException for text that
        // is not a number, and this method does not catch it.
        config.reviewRating = Float.valueOf(rating);
        return config;
    }

    /** The SIM number was verified by the call to it; it becomes the account's own number. */
    public void verifySimNumber(String number)
    {
        // Null or empty numbers are ignored. Otherwise the engine's own number is set first, then
        // the number is saved under VerifiedSimNumber in the ordinary settings file.
        if (number != null && !number.isEmpty())
        {
            LocalAccess.getInstance().SetOwnNumber(number);
            settings.putString("VerifiedSimNumber", number);
        }
    }

    /** Offers to buy credit; false when this build doesn't sell credit. */
    public boolean showBuyCredit()
    {
        // Reads the build's feature switches on every call, so MobileApplication.instance must
        // already hold its features.
        if (!MobileApplication.instance.features.isEnabled(FeatureConfig.Feature.buy_credit))
        {
            return false;
        }
        // The method returns true once the dialog is queued, and the dialog may appear later. The
        // buy button leads to openBuyCredit, and Cancel, with a null listener, only closes the
        // dialog.
        showDialog(context.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
                context.getString(R.string.AppUserControl_ShowBuyCreditDialogMessage),
                new BasicDialog.Button(context.getString(R.string.AppUserControl_BuyCredit), (dialog, which) -> openBuyCredit()),
                new BasicDialog.Button(context.getString(R.string.Global_ButtonTextCancel), null));
        return true;
    }

    /** Opens the purchase of credit through the store's billing. */
    public void openBuyCredit()
    {
        // The callback receives whether the purchase was paid. Only an unpaid result shows a
        // toast; a paid one shows nothing here.
        billing.Billing.getInstance().purchase("credit", (paid) -> {
            if (!paid)
            {
                showToast(context.getString(R.string.AppUserControl_BuyCreditNotPaid), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        });
    }

    public void showMessage(String header, String text, int duration, int gravity)
    {
        // The dialog gets a single OK button that only closes it.
        showDialog(header, text, new BasicDialog.Button(context.getString(R.string.Global_ButtonTextOk), null), null);
    }

    public void showToast(final String text, final int duration, final int gravity)
    {
        runOnMain(() -> {
            // duration is compared with 1, the value of Toast.LENGTH_LONG, and 0 or any other
            // number gives a short toast. A gravity of 0 keeps the default position. Example:
            // showToast(text, 1, 0) shows a long toast in the default place.
            Toast toast = Toast.makeText(context, text, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            if (gravity != 0)
            {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        });
    }

    /**
     * Shows a dialog where the user is: on the current activity, or on the next one when that one
     * closes; the second button may be null.
     */
    public void showDialog(final String title, final String message, final BasicDialog.Button positive, final BasicDialog.Button negative)
    {
        // The builder runs inside the onShown callback, so the dialog is built on whichever
        // activity BaseActivity hands over at that moment.
        runOnMain(() -> BaseActivity.onShown(activity -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
            if (positive != null)
            {
                builder.setPositiveButton(positive.text, positive.listener);
            }
            if (negative != null)
            {
                builder.setNegativeButton(negative.text, negative.listener);
            }
            builder.show();
        }));
    }

    private void runOnMain(Runnable runnable)
    {
        // On the main thread the work runs at once, before showDialog or showToast returns. From
        // other threads it is queued and runs later, in the order it was posted.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            mainHandler.post(runnable);
        }
    }
}
