/*
 * Robolectric tests of the sign-in page the main activity shows before an account is signed in.
 * Each test first prepares state (account, connectivity, preferences or features), then starts the
 * activity with open() and fills the form with signIn(). It then checks the form, the logging-in
 * overlay and its options, toasts, dialogs and the fragment that ends up current. The logon gets
 * 200 ms of main looper time before its outcome is checked.
 */
package app.debugsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.communication.FeatureConfig;
import pages.CallHistoryFragment;
import pages.DiagnoseFragment;
import pages.FeedbackFragment;
import pages.ForgotFragment;
import pages.RegisterFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private MobileVoipApplication app;
    private MainActivity activity;

    @Before
    public void start() {
        // The activity is not started here because several tests must change engine, connectivity,
        // preference or feature state before the page is built.
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
    }

    private void open() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
    }

    private void signIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.EditTextSettingsName)).setText(user);
        ((EditText) activity.findViewById(R.id.EditTextSettingsPassword)).setText(password);
        // The login button's handler reads both fields, so they are set before the click.
        activity.findViewById(R.id.ButtonSettingsLogin).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void knownAccountSignsInAndTheFormGivesWayToTheTabs() {
        open();
        assertEquals(LoginFragment.class.getName(), activity.getCurrentFragmentName());
        signIn("alice", "wonderland7");
        // Right after the click, before the looper runs, the overlay is already showing.
        assertEquals(View.VISIBLE, visibility(R.id.LoggingInOverlay));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(IUserAccount.UserState.LoggedOn, app.controller.getUserState());
        // A successful logon replaces the sign-in page with the call history page.
        assertEquals(CallHistoryFragment.class.getName(), activity.getCurrentFragmentName());
    }

    @Test
    public void aSignedOutEngineShowsTheFormWithoutTheLoader() {
        // With the engine signed out before the activity starts, the page opens on the form and
        // not on the logging-in overlay.
        UserAccount.getInstance().LogOff();
        open();
        assertEquals(View.VISIBLE, visibility(R.id.LinearLayoutLoginHolder));
        assertEquals(View.GONE, visibility(R.id.LoggingInOverlay));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndEmptyFieldsAskWithoutSending() {
        open();
        // Each missing field gives its own toast: both fields empty, user name missing, or
        // password missing. None of these sends anything, so the account info stays null.
        signIn("", "");
        assertEquals(app.getString(R.string.LogOn_CheckParametersAskForCredentials), ShadowToast.getTextOfLatestToast());
        signIn("", "secret");
        assertEquals(app.getString(R.string.LogOn_CheckParametersAskForUsername), ShadowToast.getTextOfLatestToast());
        signIn("alice", "");
        assertEquals(app.getString(R.string.LogOn_CheckParametersAskForPassword), ShadowToast.getTextOfLatestToast());
        assertNull(UserAccount.getInstance().GetUserAccountInfo());

        // A wrong password ends in the failed state with an alert dialog, while the form stays on
        // screen on the sign-in page.
        signIn("alice", "wrong");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(IUserAccount.UserState.LoggedOnFailed, app.controller.getUserState());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log on failed", shadowOf(dialog).getTitle().toString());
        assertEquals("The user name or password is not correct.", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, visibility(R.id.LinearLayoutLogin));
        assertEquals(LoginFragment.class.getName(), activity.getCurrentFragmentName());
    }

    @Test
    public void withoutConnectionDiagnoseFeedbackAndCloseDoWhatTheySay() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the activity is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        signIn("alice", "wonderland7");
        // The overlay then shows the no-internet text along with diagnose, feedback and close
        // options.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(R.id.LayoutSettings_Diagnose));
        assertEquals(View.VISIBLE, visibility(R.id.LayoutSettings_Feedback));
        assertEquals(View.VISIBLE, visibility(R.id.LayoutSettings_Close));
        assertEquals(app.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                ((android.widget.TextView) activity.findViewById(R.id.LoggingInText)).getText().toString());

        // Close is handled at once, so no idle is needed before the overlay is gone and the form
        // is back.
        activity.findViewById(R.id.LayoutSettings_Close).performClick();
        assertEquals(View.GONE, visibility(R.id.LoggingInOverlay));
        assertEquals(View.VISIBLE, visibility(R.id.LinearLayoutLoginHolder));

        activity.findViewById(R.id.LayoutSettings_Feedback).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FeedbackFragment.class.getName(), activity.getCurrentFragmentName());
        // Popping returns to the sign-in page, so the diagnose option can be found.
        activity.getSupportFragmentManager().popBackStackImmediate();

        activity.findViewById(R.id.LayoutSettings_Diagnose).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DiagnoseFragment.class.getName(), activity.getCurrentFragmentName());
        // The diagnose page writes its results to the activity's diagnostics output, which must
        // report the missing network.
        assertTrue(activity.getDiagnosticsOutput().toString().contains("Network: not connected"));
    }

    @Test
    public void sipGoFillsProvidersAndSignsInWithTheCustomServer() {
        // The application type is stored before open() so that the page is built with it.
        app.prefs.putString("ApplicationType", "SipGo");
        open();
        Spinner providers = activity.findViewById(R.id.SipProviderSpinner);
        assertEquals(View.VISIBLE, providers.getVisibility());
        assertEquals(3, providers.getAdapter().getCount());
        assertEquals("SIP Provider One", providers.getAdapter().getItem(0));
        // Position 2 is the last of the three providers, the one expected to show the custom
        // server fields.
        providers.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(R.id.sip_login_custom_server));
        ((ToggleButton) activity.findViewById(R.id.sip_login_more_push)).setChecked(true);
        assertEquals(View.VISIBLE, visibility(R.id.sip_login_custom_server_more));
        ((EditText) activity.findViewById(R.id.sip_login_sip_server)).setText("sip.test");
        ((EditText) activity.findViewById(R.id.sip_login_proxy)).setText("proxy.test");
        ((EditText) activity.findViewById(R.id.sip_login_port)).setText("5070");
        signIn("alice", "wonderland7");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The SIP server string is the server, then ";proxy=", the proxy, a colon and the port:
        // sip.test, proxy.test and 5070 give "sip.test;proxy=proxy.test:5070".
        assertEquals("sip.test;proxy=proxy.test:5070", UserAccount.getInstance().GetSipServer());
        assertEquals(IUserAccount.UserState.LoggedOn, app.controller.getUserState());
    }

    @Test
    public void newUserAndForgottenCredentialsShowByFeatureAndOpenTheirPages() {
        // Disabling the forgot-username feature does not hide its button at first; it is expected
        // to be gone only after a failed logon. The forgot-password and new-user buttons stay
        // visible.
        app.features.setEnabled(FeatureConfig.Feature.forgot_username, false);
        open();
        assertEquals(View.VISIBLE, visibility(R.id.ButtonNewUser));
        assertEquals(View.VISIBLE, visibility(R.id.ButtonForgotUserName));
        signIn("alice", "wrong");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, visibility(R.id.ButtonForgotUserName));
        assertEquals(View.VISIBLE, visibility(R.id.ButtonForgotPassword));
        assertEquals(View.VISIBLE, visibility(R.id.ButtonNewUser));

        activity.findViewById(R.id.ButtonNewUser).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RegisterFragment.class.getName(), activity.getCurrentFragmentName());
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.ButtonForgotPassword).performClick();
        ShadowLooper.idleMainLooper();
        // The forgot page is read from the main pane to check its title.
        ForgotFragment page = (ForgotFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertNotNull(page);
        assertEquals("Forgot password", page.mTitle);
    }
}
