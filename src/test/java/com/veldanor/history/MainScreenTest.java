/*
 * Robolectric tests of the signed-in main screen. The setup logs the engine on, lets the logon
 * run, then starts the main activity. Tests drive the screen with real touch events on the tab bar
 * and More sheet rows, clicks on tagged buttons, and choices in the alert dialogs these open,
 * reading the latest dialog from the shadow each time. They then check fragments, started intents,
 * the shadow telecom manager, toasts, recording files and the browser history file saved for the
 * signed-in user.
 */
package com.veldanor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itelsophtphone.contacts.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import dialer.DialerFragment;
import pages.CallHistoryFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MobileVoipApplication app;
    private MainActivity main;

    @Before
    public void signedInMainScreen() {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        // Logging on before the activity is created makes it open on the signed-in screen. The 200
        // ms of looper time lets the logon complete first.
        UserAccount.getInstance().SetAccount("alice", "wonderland7");
        UserAccount.getInstance().LogOn();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        main = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    /**
     * Depth-first search of the view tree for a TextView, or a subclass such as a button, whose
     * text equals the string exactly; every child of a ViewGroup is searched.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger's tap at the view's centre, given to its window as the touch screen gives it. */
    static void touch(View view) {
        // Dispatching to the root view goes through hit testing as a real touch does, so unlike
        // performClick, a covered view would not get the tap. For example, a 200 by 120 view at
        // window position 100, 1800 is tapped at 200, 1860.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Both events share one down time, and each is recycled once dispatched. The idle
            // afterwards runs whatever the tap posted.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    private void tab(int index) {
        // The bar is found by its tag; its children in order are keypad, history, messages and
        // More, as the tests below use them.
        LinearLayout bar = main.findViewById(R.id.main_root).findViewWithTag("reference-nav");
        touch(bar.getChildAt(index));
    }

    /** The row of the open More sheet: 1 recordings, 2 history, 3 contacts, 4 top up. */
    private static View moreRow(int index) {
        // The sheet's view holds a container as its first child, and the rows are that container's
        // children.
        return ((ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getChildAt(index);
    }

    private void keypadWith(String number) {
        // The keypad tab is opened first so the dial field is on screen before its text is set.
        tab(0);
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText(number);
    }

    @Test
    public void mainScreenShowsKeysBalanceLabelsAndTabsThatOpenTheirPages() {
        assertEquals("EUR 5.00", text(R.id.itel_balance_amount).getText().toString());
        assertEquals("●  Online", text(R.id.itel_online).getText().toString());
        assertEquals("Ready to call", text(R.id.itel_ready).getText().toString());
        LinearLayout bar = main.findViewById(R.id.main_root).findViewWithTag("reference-nav");
        assertEquals(4, bar.getChildCount());
        assertEquals("Keypad", ((TextView) bar.getChildAt(0)).getText().toString());

        tab(0);
        assertEquals(DialerFragment.class.getName(), main.getCurrentFragmentName());
        ImageButton five = main.findViewById(R.id.imagebutton5);
        // Keys draw with the screen's own key drawable, and a key press appends its digit to the
        // dial field.
        assertTrue(five.getDrawable() instanceof ReferenceUi.Key);
        five.performClick();
        assertEquals("5", ((EditText) main.findViewById(R.id.dialpad_edittext)).getText().toString());
        // The keypad's call row ends above the tab bar, not under it.
        View call = main.findViewById(R.id.main_root).findViewWithTag("reference-call");
        int[] callAt = new int[2], barAt = new int[2];
        call.getLocationInWindow(callAt);
        bar.getLocationInWindow(barAt);
        // The bottom edge of the call row must not pass the top edge of the bar. With the row at y
        // 1500 and 120 high, the bar must start at 1620 or lower.
        assertTrue(callAt[1] + call.getHeight() <= barAt[1]);

        tab(1);
        assertEquals(CallHistoryFragment.class.getName(), main.getCurrentFragmentName());
        tab(2);
        // The messages tab shows a separate messages container rather than a fragment. Returning
        // to the keypad hides that container again and shows the dialer.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_messages).getVisibility());
        assertNotNull(main.findViewById(R.id.fragment_messages).findViewWithTag("sms-inbox"));
        tab(0);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_messages).getVisibility());
        assertTrue(main.findViewById(R.id.fragment_dialer).isShown());
        tab(3);
        // The More tab opens a sheet dialog rather than a page.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shows(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "Call recordings"));
    }

    @Test
    public void moreSheetOpensTheContactsAndTopUpReachesBuyCreditUnpaid() {
        // A test contacts provider, the read permission and one seeded contact make the contacts
        // page reached from the sheet list exactly one row.
        Robolectric.setupContentProvider(providers.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("contact_id", 1);
        row.put("display_name", "Ada Lovelace");
        row.put("data1", "+442071234567");
        app.getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        tab(3);
        touch(moreRow(3));
        assertEquals(app.contacts.ContactsFragment.class.getName(), main.getCurrentFragmentName());
        assertEquals(1, ((android.widget.ListView) main.findViewById(R.id.ListViewMultipleContact)).getAdapter().getCount());

        // Top up is followed as far as the buy dialog's positive button; the test expects a
        // not-paid toast and an unchanged balance.
        long balance = UserAccount.getInstance().GetBalance();
        tab(3);
        touch(moreRow(4));
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(buy).getTitle().toString());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.AppUserControl_BuyCreditNotPaid), ShadowToast.getTextOfLatestToast());
        assertEquals(balance, UserAccount.getInstance().GetBalance());
    }

    @Test
    public void callChooserStartsACallbackCallAndACallByLocalAccess() {
        keypadWith("+442071234567");
        main.findViewById(R.id.main_root).findViewWithTag("reference-call").performClick();
        // In the call chooser, item 2 starts a callback call. With no caller id selected it first
        // asks for one, and choosing the first offered id is expected to start a phone-to-phone
        // session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        AlertDialog callerIds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), shadowOf(callerIds).getTitle().toString());
        shadowOf(callerIds).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertNotNull(app.communication.getPhone2PhoneInformation());
        // The session is ended before the second call choice.
        app.communication.endPhone2PhoneSession();

        keypadWith("+442071234567");
        main.findViewById(R.id.main_root).findViewWithTag("reference-call").performClick();
        // Item 3 chooses local access and opens its wizard page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals(pages.LocalAccessWizardFragment.class.getName(), main.getCurrentFragmentName());
    }

    @Test
    public void callButtonPlacesASimCallOrAPrivateCallOnceConnected() {
        // The permission is granted first because item 0 hands the number to the telecom manager
        // as a SIM call, which the shadow records as its only outgoing call.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        keypadWith("+31687654321");
        main.findViewById(R.id.main_root).findViewWithTag("reference-call").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        assertEquals("+31687654321", shadowOf(telecom).getOnlyOutgoingCall().address.getSchemeSpecificPart());

        // Item 1 places a private call through the engine and needs a selected caller id; the
        // keypad still holds the number from above.
        app.controller.setSelectedCallerId("+31201234567");
        main.findViewById(R.id.main_root).findViewWithTag("reference-call").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(CallControl.getInstance().GetCallTo("+31687654321") != 0);

        app.communication.stopCall();
        // Once the call is stopped and the engine is signed out, the same choice only shows a
        // toast asking to connect.
        UserAccount.getInstance().LogOff();
        main.findViewById(R.id.main_root).findViewWithTag("reference-call").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Connect your account before calling", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageButtonOpensSimOrPrivateMessagesAndAnEmptyNumberAsksForOne() {
        keypadWith("");
        main.findViewById(R.id.main_root).findViewWithTag("reference-message").performClick();
        // With an empty number, the private message choice sets an error on the dial field instead
        // of opening anything.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Enter number", ((EditText) main.findViewById(R.id.dialpad_edittext)).getError().toString());

        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("+31687654321");
        main.findViewById(R.id.main_root).findViewWithTag("reference-message").performClick();
        // Item 0 starts the SIM message activity with the number as its data. Item 1 sends
        // ACTION_SENDTO aimed back at the main activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent sim = shadowOf(main).getNextStartedActivity();
        assertEquals(SimSmsActivity.class.getName(), sim.getComponent().getClassName());
        assertEquals("+31687654321", sim.getData().getSchemeSpecificPart());

        main.findViewById(R.id.main_root).findViewWithTag("reference-message").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent privateMessage = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, privateMessage.getAction());
        assertEquals(MainActivity.class.getName(), privateMessage.getComponent().getClassName());
    }

    @Test
    public void moreSheetListsTheRecordingsAndOnePlaysAndIsDeleted() throws Exception {
        // The list is kept for the process; a new test process starts without it.
        org.robolectric.util.ReflectionHelpers.setStaticField(SimManualRecording.class, "cached", null);
        // Recordings are files in this no-backup folder, each described by a JSON entry in shared
        // preferences keyed by its file name; an empty file is enough for the list.
        File folder = new File(app.getNoBackupFilesDir(), "sim_manual_recordings");
        folder.mkdirs();
        File recording = new File(folder, "call-1.m4a");
        new FileOutputStream(recording).close();
        JSONObject meta = new JSONObject().put("file", "call-1.m4a").put("number", "+31612345678").put("started", 1700000000000L);
        app.getSharedPreferences("sim_manual_recordings", Context.MODE_PRIVATE).edit().putString("call-1.m4a", meta.toString()).apply();
        // Registering media info for the file's path, a 2000 ms duration with no preparation
        // delay, lets the shadow media player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The sheet is opened directly, without the tab. Row 1 is the recordings list, whose items
        // start with the recorded number.
        MainMenuUi.show(main);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(sheet).getView()).getChildAt(0);
        rows.getChildAt(1).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Local SIM recordings", shadowOf(list).getTitle().toString());
        assertTrue(shadowOf(list).getItems()[0].toString().startsWith("+31612345678"));
        shadowOf(list).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        AlertDialog player = ShadowAlertDialog.getLatestAlertDialog();
        // The player's second child toggles between Play and Pause. Its neutral button deletes the
        // file and its entry, leaving the list empty.
        Button toggle = (Button) ((ViewGroup) shadowOf(player).getView()).getChildAt(1);
        assertEquals("Play", toggle.getText().toString());
        toggle.performClick();
        assertEquals("Pause", toggle.getText().toString());
        player.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(recording.exists());
        assertTrue(SimManualRecording.all(app).isEmpty());
    }

    /**
     * Writes a zip with a single entry whose JSON object holds the visits under "Browser History",
     * and returns a file Uri for it.
     */
    private static Uri zip(File file, String entry, JSONArray visits) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(new JSONObject().put("Browser History", visits).toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return Uri.fromFile(file);
    }

    @Test
    public void browserHistoryImportSavesAndLinksRefreshRereadsAndAnUnsupportedFileKeepsTheCopy() throws Exception {
        // Only the two web page visits count; the internal browser page is skipped, so the import
        // reports 2 visits.
        JSONArray visits = new JSONArray()
                .put(new JSONObject().put("url", "https://example.org/a").put("title", "A").put("time_usec", 1700000000000000L))
                .put(new JSONObject().put("url", "https://example.org/b").put("title", "B").put("time_usec", 1700000001000000L))
                .put(new JSONObject().put("url", "chrome://settings").put("time_usec", 1700000002000000L));
        Uri takeout = zip(new File(app.getCacheDir(), "takeout.zip"), "Takeout/Chrome/BrowserHistory.json", visits);
        assertEquals("Browser: imported 2 visits", HistoryActivity.importFrom(app, takeout));
        // The import saves the history in a file for the signed-in user. It also links that file's
        // name to the source Uri in the browser_sources preferences, which is what refresh reads
        // again.
        File saved = HistoryActivity.saved(app, "alice");
        assertTrue(saved.exists());
        assertEquals(takeout.toString(), app.getSharedPreferences("browser_sources", Context.MODE_PRIVATE).getString(saved.getName(), null));

        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        ViewGroup page = (ViewGroup) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        // The refresh button is the direct child of the page whose text starts with "Refresh".
        Button refresh = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Button && ((Button) page.getChildAt(i)).getText().toString().startsWith("Refresh")) {
                refresh = (Button) page.getChildAt(i);
            }
        }
        refresh.performClick();
        // Refresh completes asynchronously, so the test polls the status text until it reports the
        // re-read.
        ManagedAccountTest.await(() -> history.browserStatus.getText().toString().equals("Browser: updated 2 visits from the linked Takeout file"));

        // A file with only an internal page has no supported visits. The import throws an
        // IOException with this message, and the saved history keeps its 2 visits.
        Uri empty = zip(new File(app.getCacheDir(), "empty.zip"), "BrowserHistory.json",
                new JSONArray().put(new JSONObject().put("url", "chrome://settings").put("time_usec", 1L)));
        try {
            HistoryActivity.importFrom(app, empty);
            throw new AssertionError("an unsupported file was imported");
        } catch (java.io.IOException expected) {
            assertEquals("No supported Chrome visits found. Existing history was kept.", expected.getMessage());
        }
        assertEquals(2, new JSONArray(new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).length());
    }
}
