/*
 * Shows a username and password login form, starts a login through the app controller, and swaps
 * the form for an animated loading overlay while the account state moves through connecting and
 * logging on. State broadcasts and onResume both feed updateUserState, which sets what is visible,
 * reports failures through handleLoginResult, and removes the fragment once the controller no
 * longer needs a login. The loader animation is a chain of 100 ms posts on one Handler:
 * scheduleFrame posts, advanceAndSchedule shows the next frame and posts again, and stopAnimation
 * cancels the chain. onCreateView must run first, because it binds every view field and fills
 * loaderFrames before any other method touches them. With the SipGo application type, login goes
 * through a provider spinner and logInSip instead of setAccount and logIn.
 */
package app.debugsettings;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import network.NetworkUtils;

import com.veldanor.history.BrandUi;
import com.veldanor.history.ManagedClient;
import com.itelsophtphone.contacts.R;

import app.communication.UserControl;
import app.communication.FeatureConfig;

import logging.DebugLog;
import logging.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import pages.RegisterFragment;
import pages.DiagnoseFragment;
import pages.FeedbackFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The title set in the constructor is written to the activity toolbar by updateUserState and
 * onResume whenever the user state is not LoggedOn.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Highest loader frame index for the default brand; onCreateView may lower lastFrameIndex
     * below it, but the array size stays fixed by this constant.
     */
    private static final int LAST_FRAME_INDEX = 16;

    private EditText usernameField;
	private EditText passwordField;
	private EditText sipServerField;
	private EditText proxyField;
	private EditText customPortField;
	private Button diagnoseButton;
    private Button feedbackButton;
    private Button newUserButton;
    private Button forgotPasswordButton;
    private Button forgotUsernameButton;
	/**
	 * Its checked state only decides whether customServerMoreLayout is shown; selecting a named
	 * provider unchecks it.
	 */
	private ToggleButton pushToggle;

    private Button loginButton;
    private Button closeButton;
    /**
     * Filled and made visible only for the SipGo application type; its last entry is the custom
     * label, which switches to the custom server fields.
     */
    private NoDefaultSpinner sipProviderSpinner;
    /**
     * Shown only while the custom label is selected in the spinner; customServerMoreLayout
     * additionally follows pushToggle.
     */
    private RelativeLayout customServerLayout;
    private LinearLayout customServerMoreLayout;
    
    private LinearLayout loginLayout;
    /**
     * Checked for null at each use, since findViewById returns null when the inflated layout has
     * no such id; loggingInOverlay is used without that check.
     */
    private LinearLayout loginHolder;
    private LinearLayout loggingInOverlay;
    /**
     * Set by the close button and cleared only by a LoggedOn, LoggedOnFailed or NotLoggedOn update.
     */
    private Boolean loginDismissed = false;
    /**
     * Set by showLoggingInOverlay and cleared by handleLoginResult for LoggedOn, NoInternet and
     * LoggedOnFailed; it gates handleLoginResult and tells onResume to restart the animation.
     */
    private boolean loggingIn = false;
    private TextView loggingInText;

    private ImageView brandLogo;
    private ImageView callmiLogo;

    /**
     * Stays within 0 to lastFrameIndex.
     */
    private int frameIndex = 0;
    /**
     * Defaults to 16 and becomes 9 in onCreateView when brandName is "mobicalls" ignoring case, so
     * advanceFrame then cycles through indices 0 to 9 only.
     */
    private int lastFrameIndex = LAST_FRAME_INDEX;
    /**
     * The array holds LAST_FRAME_INDEX + 1 entries: with lastFrameIndex 16, indices 0 to 16 are
     * shown, which is 17 frames.
     */
    private int[] loaderFrames = new int[LAST_FRAME_INDEX + 1];
    private ImageView loaderImage;
    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so every
     * frame runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Non-null exactly while a frame post is pending; isAnimating reads it and scheduleFrame posts
     * only when it is null, which keeps a single chain of frames alive.
     */
    private Runnable frameRunnable = null;

    /**
     * Reset at the start of each updateUserState and set only by its default branch; while true
     * the login form is kept rather than removed.
     */
    private boolean unknownState;

    /**
     * The credentials last accepted from the form or from setCredentials; attemptLogin compares
     * against them to decide whether setAccount is needed, and loginWithSelectedProvider sends
     * them to logInSip.
     */
    private String lastUsername = "";
    private String lastPassword = "";

    /**
     * Read from a string resource in onCreateView and used only to pick the number of loader
     * frames.
     */
    private String brandName;

    /**
     * Set only when the controller returns a non-empty provider list, so an empty result leaves it
     * false and a later fill call asks the controller again.
     */
    boolean providersLoaded = false;

    /**
     * Default constructor of LoginFragment.
     */
    public LoginFragment() {
        // mTitle is written to the toolbar by updateUserState and onResume for any state other
        // than LoggedOn.
        this.mTitle = "Login";
    }

    /**
     * Handle loginResult.
     *
     * @param userState userState
     * @param intent    intent
     */
    private void handleLoginResult(IUserAccount.UserState userState, Intent intent) {

        // Only handle results while a login is in progress
        if (!loggingIn) {
            return;
        }

        // Switch on result
        switch (userState) {
            // LoggedOn ends the login without a message; the caller hides the overlay. States
            // without a case here, such as NotLoggedOn or LoggingOn, leave loggingIn unchanged.
            case LoggedOn:
                loggingIn = false;
                stopAnimation();
                break;

            // The header and text come from the broadcast extras; a missing or empty header falls
            // back to the login-failed title and a missing or empty text to the no-internet text.
            case NoInternet: {
                String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String headerString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                if (headerString == null || headerString.isEmpty())
                    headerString = getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);

                getApp().controller.showMessage(headerString, (errorString == null || errorString.isEmpty()) ? getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet) : errorString, Toast.LENGTH_LONG, Gravity.CENTER);

                loggingIn = false;
                stopAnimation();

                break;
            }

            // Same fallback scheme as NoInternet, with the login-failed text as the default body;
            // an intent built by onResume carries no extras, so both defaults are shown then.
            case LoggedOnFailed: {
                String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String headerString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                if (headerString == null || headerString.isEmpty())
                    headerString = getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);

                getApp().controller.showMessage(headerString, (errorString == null || errorString.isEmpty()) ? getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed) : errorString, Toast.LENGTH_LONG, Gravity.CENTER);

                loggingIn = false;
                stopAnimation();

                break;
            }
        }
    }

    /**
     * Checks run in a fixed order and each can end the attempt: the managed client hook,
     * controller availability, empty fields, then storing the account when the credentials
     * changed. A login started here shows the overlay only when logIn returns 0.
     */
    private void attemptLogin() {
        // A true result from ManagedClient.begin ends the attempt before any field is read.
        if (ManagedClient.begin(this))
            return;

        // When the controller reports LogIn as unavailable, the connection layer is told and no
        // field is checked or stored.
        if (!getApp().controller.isAvailable(UserControl.Operation.LogIn)) {
            getApp().connection.notifyNotConnected();
            return;
        }

        // replaceAll takes a regular expression, so every newline and tab anywhere in the text is
        // removed before trim drops the outer whitespace; for example " bob\n" becomes "bob" and
        // "pa\tss" becomes "pass".
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // Let's remove any "red flag" characters
        username = username.replaceAll("\\n", "").replaceAll("\\t", "").trim();
        password = password.replaceAll("\\n", "").replaceAll("\\t", "").trim();

        // If we have neither a username nor a password, don't continue...
        if ((username == null || username.equalsIgnoreCase("")) && (password == null || password.equalsIgnoreCase("")))
        {
            getApp().controller.showToast(getBaseResources().getString(R.string.LogOn_CheckParametersAskForCredentials), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // Reached only when at least one field is filled, so each of the next two checks reports
        // the single value that is missing.
        if (username == null || username.equalsIgnoreCase("")) {
            getApp().controller.showToast(getBaseResources().getString(R.string.LogOn_CheckParametersAskForUsername), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        if (password == null || password.equalsIgnoreCase("")) {
            getApp().controller.showToast(getBaseResources().getString(R.string.LogOn_CheckParametersAskForPassword), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // Only store the account again when the credentials have changed
        if (lastUsername != null && !lastUsername.equalsIgnoreCase(username) || lastPassword != null && lastPassword.compareTo(password) != 0) {

            // The condition groups as (username changed ignoring case) or (password differs
            // exactly). With last values "Bob" and "pw", entering "bob" and "pw" counts as
            // unchanged, while "bob" and "PW" counts as changed.
            lastUsername = username;
            lastPassword = password;

            // Handle SIP.go
            if (getApp().controller.getApplicationType()== IConfigurationStorage.ApplicationType.SipGo) {
                loginWithSelectedProvider();
                return;
            }

            // The account is stored with empty strings and -1 for the remaining parameters; logIn
            // is tried only when setAccount returns true.
            if (getApp().controller.setAccount(username, password, "", "", -1, "", -1)) {
                // logIn runs between CLock myLock and myUnlock, the same lock the other controller
                // calls in this class take.
                CLock.getInstance().myLock();
                // Toggle Login Animation
                if (getApp().controller.logIn(username) == 0) {
                    // Login started, show loading animation
                    showLoggingInOverlay();
                }
                CLock.getInstance().myUnlock();
            } else {
                // A refused account is not kept as the last one, so the next attempt stores it
                // again.
                lastPassword = "";
            }
        } else {

            // Handle SIP.go
            if (getApp().controller.getApplicationType()== IConfigurationStorage.ApplicationType.SipGo) {
                loginWithSelectedProvider();
                return;
            }

            // With unchanged credentials setAccount is skipped and logIn uses the account stored
            // by an earlier attempt.
            CLock.getInstance().myLock();
            // Toggle Login Animation
            if (getApp().controller.logIn(username) == 0) {
                // Login started, show loading animation
                showLoggingInOverlay();
            }
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Sends lastUsername and lastPassword, set just before by attemptLogin, rather than reading
     * the fields again. toggleSoftInput flips the keyboard, hiding it if it is shown and showing
     * it if it is hidden.
     */
    private void loginWithSelectedProvider() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // getSelectedItem returns null when the spinner has no selection, and then nothing is
        // sent.
        String selectedProvider = (String)sipProviderSpinner.getSelectedItem();
        if (selectedProvider == null) {
            return;
        }

        // The custom label is matched ignoring case against the same resource that
        // fillSipProviderSpinner appends as the last entry.
        if (selectedProvider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
            String customServer = sipServerField.getText().toString();
            String customProxy = proxyField.getText().toString();
            int customPort = 0;

            // Integer.parseInt accepts only an optional sign and digits, so "5060" gives 5060
            // while "" or " 5060" leave the port at 0.
            try {
                customPort = Integer.parseInt(customPortField.getText().toString());
            } catch (NumberFormatException nfe) {
                // Keep port 0 when the field holds no number.
            }

            CLock.getInstance().myLock();
            getApp().controller.logInSip(lastUsername, lastPassword, null, customServer, customProxy, customPort);
            CLock.getInstance().myUnlock();

        } else {
            CLock.getInstance().myLock();
            // A named provider is sent with null server and proxy and port -1, so only the custom
            // branch passes the typed server fields.
            getApp().controller.logInSip(lastUsername, lastPassword, selectedProvider, null, null, -1);
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Cancels the pending frame and resets the index. It does not hide the overlay; callers do
     * that where needed.
     */
    private void stopAnimation() {
        // Stop animation
        handler.removeCallbacks(this.frameRunnable);
        // Parking the index at lastFrameIndex makes the next advanceFrame wrap to 0. A restarted
        // animation therefore always begins at the first frame. For example 16 becomes 17, which
        // is greater than 16, so it wraps to 0.
        this.frameIndex = this.lastFrameIndex;
        // Clearing the field makes isAnimating false and lets the next scheduleFrame post a fresh
        // runnable.
        this.frameRunnable = null;
    }

    /**
     * Needs loaderFrames filled and loaderImage bound; onCreateView does both before its own first
     * call here.
     */
    private void showCurrentFrame() {
        // Show current frame
        loaderImage.setImageResource(this.loaderFrames[this.frameIndex]);
    }

    private void advanceFrame () {
        this.frameIndex++;
        // The test is ">" and not ">=", so the frame at index lastFrameIndex is shown before
        // wrapping. With lastFrameIndex 16 the sequence runs 15, 16, 0. The array size at the field
        // relies on this.
        if (this.frameIndex > this.lastFrameIndex)
            this.frameIndex = 0;
        showCurrentFrame();
    }

    /**
     * The layout that onCreateView inflates.
     */
    public static int getLayoutIds(){
        return R.layout.fragment_login;
    }


    /**
     * Shows the next frame at once and posts the one after it. If a post is already pending,
     * scheduleFrame adds nothing, so repeated calls speed the frames up without starting a second
     * chain.
     */
    private void advanceAndSchedule () {
        // Advance one frame
        advanceFrame();

        scheduleFrame();
    }

    /**
     * Runs once per login: while loggingIn is already true it changes nothing. It hides the form,
     * shows the overlay, starts the frames and then marks the login as running.
     */
    private void showLoggingInOverlay () {
        if (!this.loggingIn) {
            if (this.loginHolder != null) {
                BrandUi.visible(this.loginHolder, View.GONE);
                }
            BrandUi.visible(this.loggingInOverlay, View.VISIBLE);

            advanceAndSchedule();

            this.loggingIn = true;
        }
    }

    /**
     * Reads the state id from the intent extra, which defaults to -1 when absent, and drives every
     * visible part from it. Terminal states restore the form and stop the frames, in-progress
     * states show the overlay, and afterwards the method either removes the fragment or refills
     * the form.
     */
    private void updateUserState(Intent intent) {

        Logger.log("LOGINFRAGMENT", "[" + getClass().getName() + "] > update()");

        // Fetched before any branch and used only at the end, to refill the fields when the form
        // stays.
        IUserAccount.UserAccountInfo userAccount = this.getApp().controller.getUserAccountInfo();

        // Cleared on each call so only the current state decides whether it counts as unknown.
        this.unknownState = false;
        int userStateIntValue = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);

        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "[LoginFragment] update - userState: %s(%d)", IUserAccount.UserState.parse(userStateIntValue).toUserFriendlyString(), userStateIntValue);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Set title while not logged on
        if (IUserAccount.UserState.parse(userStateIntValue) != IUserAccount.UserState.LoggedOn && IUserAccount.UserState.parse(userStateIntValue) != IUserAccount.UserState.Unknown) {
            // Set for every state except LoggedOn and Unknown.
            getBaseActivity().getToolbar().setTitle(this.mTitle);
        }

        // Unknown returns before any visibility change, so the screen keeps whatever the previous
        // update showed.
        if (IUserAccount.UserState.parse(userStateIntValue) == IUserAccount.UserState.Unknown) {

            CLock.getInstance().myLock();
            try {
                DebugLog.print("[LoginFragment] update - Unknown UserState. Do nothing");
            } finally {
                CLock.getInstance().myUnlock();
            }

            return;
        }

        // Switch on current user state
        switch (IUserAccount.UserState.parse(userStateIntValue)) {
            // Terminal states clear loginDismissed, report the result while loggingIn is still
            // true, bring back the form, hide the overlay and stop the frames.
            case LoggedOn:
            case LoggedOnFailed:
            case NotLoggedOn:
                this.loginDismissed = false;
                handleLoginResult(IUserAccount.UserState.parse(userStateIntValue), intent);
            {
                if (this.loginHolder != null) {
                    BrandUi.visible(this.loginHolder, View.VISIBLE);
                    }
                BrandUi.visible(this.loggingInOverlay, View.GONE);

                // This second call does nothing, because the call above has already cleared
                // loggingIn, and NotLoggedOn has no result to report.
                handleLoginResult(IUserAccount.UserState.parse(userStateIntValue), intent);

                stopAnimation();

                break;
            }

            // In-progress states and NoInternet hide the form and show the overlay.
            // handleLoginResult here only acts on NoInternet, which shows its message and ends the
            // login.
            case LoggingOn:
            case Connecting:
            case Disconnected:
            case NoInternet:
			{
                if (this.loginHolder != null) {
                    BrandUi.visible(this.loginHolder, View.GONE);
                    }
                BrandUi.visible(this.loggingInOverlay, View.VISIBLE);

                // When frames are already running this only advances one frame at once; the
                // pending post keeps the single chain going.
                advanceAndSchedule();

                handleLoginResult(IUserAccount.UserState.parse(userStateIntValue), intent);

                break;
            }

            // Any state not listed above marks the state as unknown, which keeps the login form in
            // place further down.
            default: {
                this.unknownState = true;
                break;
            }
        }
        
        // Diagnose, feedback and close buttons are only visible without internet
        if(IUserAccount.UserState.parse(userStateIntValue) == IUserAccount.UserState.NoInternet)
        {
            // For NoInternet the close button is shown because the frames are stopped below and
            // the overlay would otherwise stay with no way back to the form.
            BrandUi.visible(this.diagnoseButton, View.VISIBLE);
            BrandUi.visible(this.feedbackButton, View.VISIBLE);
            BrandUi.visible(this.closeButton, View.VISIBLE);
        }
        else
        {
            BrandUi.visible(this.diagnoseButton, View.GONE);
            BrandUi.visible(this.feedbackButton, View.GONE);
            BrandUi.visible(this.closeButton, View.GONE);
        }

            // Sets the overlay text for the in-progress states; other states leave the previous
            // text. NoInternet stops the frames so the overlay shows a still frame with its text.
            switch (IUserAccount.UserState.parse(userStateIntValue))
            {
                case Connecting:
                    this.loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
                    break;

                case LoggingOn:
                    this.loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
                    break;

                case Disconnected:
                    this.loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
                    break;

                case NoInternet:
                    this.loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
                    stopAnimation();
                    break;
            }


        // The sign up button is only updated while the login form stays
        if (getApp().controller.needsLogin() || this.loggingIn || this.unknownState) {
            if (getApp().features.isEnabled(FeatureConfig.Feature.sign_up)) {
                BrandUi.visible(this.newUserButton, View.VISIBLE);
            }
            else {
                BrandUi.visible(this.newUserButton, View.GONE);
            }
        }

        // Unlike the sign-up button, the forgot-username and forgot-password buttons follow their
        // feature flags on every update, whatever the state.
        if (getApp().features.isEnabled(FeatureConfig.Feature.forgot_username)) {
            BrandUi.visible(this.forgotUsernameButton, View.VISIBLE);
            }
        else {
            BrandUi.visible(this.forgotUsernameButton, View.GONE);
            }

        if (getApp().features.isEnabled(FeatureConfig.Feature.forgot_password)) {
            BrandUi.visible(this.forgotPasswordButton, View.VISIBLE);
            }
        else {
            BrandUi.visible(this.forgotPasswordButton, View.GONE);
        }

		// The form is dropped only when the controller needs no login, no login is running here
		// and the state is known; otherwise the else branch shows it again.
		if (!getApp().controller.needsLogin() && !this.loggingIn && !this.unknownState) {

            // The keyboard is hidden for both fields before the layout is hidden, since either may
            // hold focus.
            InputMethodManager inputManager =
                    (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

            BrandUi.visible(this.loginLayout, View.GONE);

            if (this.brandLogo != null) {
                this.brandLogo.setVisibility(View.GONE);
                }

            // Remove the fragment once the login form is no longer needed
            SharedPreferences settings = getBaseActivity().getPreferences(Context.MODE_PRIVATE);

            // Activity.getPreferences reads a file private to the hosting activity; "FirstTimeRun"
            // is true while the key has never been written.
            boolean isFirstRun = settings.getBoolean("FirstTimeRun", true);

            // The first LoggedOn in MainActivity writes the flag as false and removes the
            // fragment. commit writes synchronously, so the flag is stored before the removal.
            if(getBaseActivity().getClass().getName() == MainActivity.class.getName() && IUserAccount.UserState.parse(userStateIntValue) == IUserAccount.UserState.LoggedOn && isFirstRun)
            {
                SharedPreferences.Editor settingsEditor = settings.edit();
                settingsEditor.putBoolean("FirstTimeRun",false);
                settingsEditor.commit();
                getBaseActivity().removeFragment(this.getFragmentTag());
            }
            else
            {
                // Connecting and LoggingOn keep the fragment even though the form is hidden, so a
                // later terminal state can still update it.
                if (IUserAccount.UserState.parse(userStateIntValue) == IUserAccount.UserState.Connecting || IUserAccount.UserState.parse(userStateIntValue) == IUserAccount.UserState.LoggingOn) {
                    return;
                }

                Logger.log("FRAGMENT", String.format(Locale.US, "Removing LoginDetailsFragment with tag %s", this.getFragmentTag()));
                getBaseActivity().removeFragment(this.getFragmentTag());
            }
		} else {
            // The form stays: the layout is shown and the fields are refilled from the
            // controller's account info.
            BrandUi.visible(this.loginLayout, View.VISIBLE);
            if (this.brandLogo != null) {
                this.brandLogo.setVisibility(View.VISIBLE);
            }
            // getUserAccountInfo may return null, and then the fields keep what they hold.
            if (userAccount != null) {
                this.setCredentials(userAccount.sUserName, userAccount.sPassword);
            }
		}
    }


    /**
     * Schedules the next loader frame.
     */
    private void scheduleFrame() {
        // Start loading spinner
        if (this.frameRunnable == null) {
            // The runnable clears frameRunnable before calling advanceAndSchedule, so the
            // scheduleFrame inside that call sees null and posts the next frame; without that
            // order the chain would stop after one frame.
            this.frameRunnable = new Runnable () {
                @Override
                public void run() {
                    frameRunnable = null;
                    advanceAndSchedule();
                }
            };
            // Each frame lasts 100 ms. A full loop of 17 frames takes about 1.7 s; with
            // lastFrameIndex 9 it takes 10 frames, about 1 s.
            handler.postDelayed (this.frameRunnable, 100);
        }
    }

    /**
     * True from a post until the runnable fires or stopAnimation removes it.
     */
    private boolean isAnimating() {
        return this.frameRunnable != null;
    }

    /**
     * Fills the sip provider spinner.
     */
    public void fillSipProviderSpinner() {

        Logger.log("FRAGMENT", "[" + this.getClass().getName() + "] > fillSipProviderSpinner()");

        // Once a non-empty list has been loaded, later calls keep the existing adapter.
        if (this.providersLoaded) {
            return;
        }

        // Load the sip provider names
        String[] sipProviderArray = getApp().controller.getSipProviders();

        // If we do not have any sip providers, add empty value
        if (sipProviderArray == null || sipProviderArray.length == 0) {
            // An empty or null list becomes a single empty entry, so the spinner shows an empty
            // row and the custom label, and providersLoaded stays false.
            sipProviderArray = new String[] {""};
        } else {
            providersLoaded = true;
        }

        // The list backs the adapter, and adapter.add appends the custom label to it: providers
        // "A" and "B" give the entries A, B and the custom label.
        List<String> spinnerArray = new ArrayList<>(sipProviderArray.length + 1);
        for (String provider : sipProviderArray) {
            spinnerArray.add(provider);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_item, spinnerArray);
        adapter.add(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));
        sipProviderSpinner.setAdapter(adapter);
    }
    
    /**
     * lastUsername is always replaced. lastPassword is cleared when either argument is null or
     * empty, and otherwise keeps its previous value; the password field is filled from
     * lastPassword, not from the argument.
     */
    public void setCredentials (String username, String password) {
        lastUsername = username;

        if (username == null || username.compareTo("") == 0 || password == null || password.compareTo("") == 0) {
            lastPassword = "";
        }

        usernameField.setText(username);
        passwordField.setText(lastPassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Set view of current fragment
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        // Disable Click through
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            }
        });

        Logger.log("LOGINFRAGMENT", "[" + this.getClass().getName() + "] > onCreateView()");

        // brandName is read here only to choose the loader frame count further down.
        this.brandName = getResources().getString(R.string.hello);

        this.loginHolder = rootView.findViewById(R.id.LinearLayoutLoginHolder);
        this.loginLayout = rootView.findViewById(R.id.LinearLayoutLogin);

        this.diagnoseButton = rootView.findViewById(R.id.LayoutSettings_Diagnose);
        this.feedbackButton = rootView.findViewById(R.id.LayoutSettings_Feedback);
		this.closeButton = rootView.findViewById(R.id.LayoutSettings_Close);

        this.passwordField = rootView.findViewById(R.id.EditTextSettingsPassword);

        this.loginButton = rootView.findViewById(R.id.ButtonSettingsLogin);

        this.sipProviderSpinner = rootView.findViewById(R.id.SipProviderSpinner);

        this.customServerLayout = rootView.findViewById(R.id.sip_login_custom_server);
        this.customServerMoreLayout = rootView.findViewById(R.id.sip_login_custom_server_more);
        this.sipServerField = rootView.findViewById(R.id.sip_login_sip_server);
        this.proxyField = rootView.findViewById(R.id.sip_login_proxy);
        this.customPortField = rootView.findViewById(R.id.sip_login_port);
        this.pushToggle = rootView.findViewById(R.id.sip_login_more_push);
        // The extra custom server options are shown only while the toggle is checked.
        this.pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    BrandUi.visible(customServerMoreLayout, View.VISIBLE);
                } else {
                    BrandUi.visible(customServerMoreLayout, View.GONE);
                }
            }
        });

        // Keeps the custom server fields in step with the selection, so a later custom pick starts
        // from defaults.
        this.sipProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String selectedProvider = (String)sipProviderSpinner.getSelectedItem();

                // Picking the custom label shows the server fields and puts the default port in an
                // empty port field, leaving a typed port as it is.
                if (selectedProvider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
                    if (customPortField.getText().toString().isEmpty()) {
                        customPortField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                    }
                    BrandUi.visible(customServerLayout, View.VISIBLE);
                } else {
                    // Any named provider hides both custom layouts, unchecks the toggle and resets
                    // server, proxy and port, so leftovers never reach a later custom login.
                    BrandUi.visible(customServerLayout, View.GONE);
                    BrandUi.visible(customServerMoreLayout, View.GONE);
                    pushToggle.setChecked(false);
                    sipServerField.setText("");
                    proxyField.setText("");
                    customPortField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        this.newUserButton = rootView.findViewById(R.id.ButtonNewUser);
        final Drawable createUserIconDrawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_person_add_white_36dp);
        createUserIconDrawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        this.forgotUsernameButton = rootView.findViewById(R.id.ButtonForgotUserName);
        final Drawable forgotUsernameButtonIconDrawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_username_white_36dp);
        forgotUsernameButtonIconDrawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        this.forgotPasswordButton = rootView.findViewById(R.id.ButtonForgotPassword);
        final Drawable forgotPasswordButtonIconDrawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_password_white_36dp);
        forgotPasswordButtonIconDrawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        this.usernameField = rootView.findViewById(R.id.EditTextSettingsName);
        this.loggingInOverlay = rootView.findViewById(R.id.LoggingInOverlay);
        this.loggingInText = rootView.findViewById(R.id.LoggingInText);

        // The extra logo is shown only for the Callmi application type.
        if(getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            this.callmiLogo = rootView.findViewById(R.id.imageLoginLogo);
            this.callmiLogo.setVisibility(View.VISIBLE);
        }

        // Diagnose button
        this.diagnoseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The diagnostics start and the fragment switch run under CLock and inside
                // DebugLog begin and end, released in finally even if either call throws.
                CLock.getInstance().myLock();
                DebugLog.begin();
                try {

                    final BaseActivity activity = getBaseActivity();
                    if (Objects.nonNull(activity)) {
                        getApp().diagnostics.start("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getDiagnosticsOutput());
                        activity.showFragment(DiagnoseFragment.class);
                    }
                }finally {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        this.feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final BaseActivity activity = getBaseActivity();
                if(Objects.nonNull(activity))
                    activity.showFragment(FeedbackFragment.class);
            }
        });

        this.newUserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Registration opens only while NetworkUtils reports a connection; offline the
                // user gets a dialog with a single OK button and no action.
                if (NetworkUtils.isConnected(getContext())) {

                    final BaseActivity activity = getBaseActivity();
                    if (Objects.nonNull(activity)) {
                        activity.showFragment(RegisterFragment.class);
                        mTracker.trackEvent(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1);
                    }
                } else {
                    getApp().controller.showDialog(LoginFragment.this.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                            LoginFragment.this.getString(R.string.SettingsActivity_CreateUserNoConnection),
                            new UserControl.BasicDialog.Button(LoginFragment.this.getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });

        this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final BaseActivity activity = getBaseActivity();
                // Only a MainActivity host can show the forgot-password screen; in any other
                // activity the click does nothing.
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).showForgotPassword();
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                }
            }
        });

        this.forgotUsernameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final BaseActivity activity = getBaseActivity();
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).showForgotUsername();
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                }
            }
        });

        // Closing hides the overlay but leaves loggingIn unchanged. loginDismissed makes onResume
        // skip its refresh until a LoggedOn, LoggedOnFailed or NotLoggedOn update clears it.
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopAnimation();
                loginDismissed = true;
                BrandUi.visible(loggingInOverlay,View.GONE);
                BrandUi.visible(loginHolder,View.VISIBLE);
            }
        });

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is tracked after attemptLogin whether or not a login was actually
                // started.
                attemptLogin();
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
            }
        });

        // Enter or the Done action runs the same path as the login button, tracking included.
        // Returning false leaves the event unconsumed, so the editor's default handling still
        // runs.
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    loginButton.performClick();
                }
                return false;
            }
        });

        // Indices 0 to 16 map to frame drawables 1 to 17, which is LAST_FRAME_INDEX + 1 entries.
        this.loaderFrames[0] = R.drawable.loader_frame_1;
        this.loaderFrames[1] = R.drawable.loader_frame_2;
        this.loaderFrames[2] = R.drawable.loader_frame_3;
        this.loaderFrames[3] = R.drawable.loader_frame_4;
        this.loaderFrames[4] = R.drawable.loader_frame_5;
        this.loaderFrames[5] = R.drawable.loader_frame_6;
        this.loaderFrames[6] = R.drawable.loader_frame_7;
        this.loaderFrames[7] = R.drawable.loader_frame_8;
        this.loaderFrames[8] = R.drawable.loader_frame_9;
        this.loaderFrames[9] = R.drawable.loader_frame_10;
        this.loaderFrames[10] = R.drawable.loader_frame_11;
        this.loaderFrames[11] = R.drawable.loader_frame_12;
        this.loaderFrames[12] = R.drawable.loader_frame_13;
        this.loaderFrames[13] = R.drawable.loader_frame_14;
        this.loaderFrames[14] = R.drawable.loader_frame_15;
        this.loaderFrames[15] = R.drawable.loader_frame_16;
        this.loaderFrames[16] = R.drawable.loader_frame_17;
        this.loaderImage = rootView.findViewById(R.id.LoggingInLoader);

        // With lastFrameIndex 9 only frames 0 to 9 are shown, which is 10 frames, and entries 10
        // to 16 are never used.
        if (this.brandName.equalsIgnoreCase("mobicalls")) {
            this.lastFrameIndex = 9;
        }

        // The first frame is shown at once so the overlay has an image before any animation
        // starts.
        this.frameIndex = 0;
        showCurrentFrame();

        // Only SipGo needs a provider choice, so the spinner is filled and shown just for that
        // type.
        if (getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
            this.fillSipProviderSpinner();
            BrandUi.visible(this.sipProviderSpinner, View.VISIBLE);
        }

        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onCreate - End");
        } finally {
            CLock.getInstance().myUnlock();
        }

        return rootView;
    }

    /**
     * Both broadcasts go to updateUserState, and only while the fragment is visible. onResume
     * rebuilds the current state, so updates skipped while hidden are caught up when the fragment
     * returns.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent)
            {
                // The balance broadcast's intent goes through the same state extra lookup, which
                // falls back to -1 when that extra is absent.
                if (isVisible()) {
                    updateUserState(intent);
                }
            }
        });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                // The state is read here only for the log line; updateUserState reads and parses
                // the extra again itself.
                int userStateIntValue = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));

                CLock.getInstance().myLock();
                try {
                    DebugLog.debug(this, "[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)",
                            userState.toUserFriendlyString(), userStateIntValue);
                }
                finally {
                    CLock.getInstance().myUnlock();
                }

                // Updates arriving while the fragment is hidden are logged and dropped.
                if(isVisible()) {
                    updateUserState(intent);
                } else {
                    CLock.getInstance().myLock();
                    try {
                        DebugLog.print("SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        });
    }

    /**
     * Clears field focus and stops the frames. loggingIn keeps its value, so onResume can restart
     * the animation for a login that is still running.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        this.usernameField.clearFocus();
        this.passwordField.clearFocus();
        // Only a running chain is stopped, so frameIndex is left as it is when nothing was
        // animating.
        if (isAnimating())
            stopAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the close button, nothing is refreshed until a terminal state clears
        // loginDismissed; the title check below still runs.
        if (!this.loginDismissed) {
            // stopAnimation parked frameIndex at lastFrameIndex, so the first post wraps to frame
            // 0: with 16, onResume posts, and 100 ms later advanceFrame makes 17, which wraps to
            // 0.
            if (this.loggingIn && !isAnimating())
                scheduleFrame();

            // The intent built here carries only the state id, so handleLoginResult finds no error
            // extras and falls back to the resource texts.
            int userStateIntValue = getApp().controller.getUserState().getId();

            Intent intent = new Intent();
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", userStateIntValue);

            updateUserState(intent);
        }

        // The title is set here even when loginDismissed skipped the refresh above.
        if(getApp().controller.getUserState() != IUserAccount.UserState.LoggedOn)
            getBaseActivity().getToolbar().setTitle(mTitle);

    }
}
