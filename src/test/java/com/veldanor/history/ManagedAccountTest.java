package com.veldanor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.itelsophtphone.contacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.communication.CallTarget;
import app.communication.History;
import app.debugsettings.LoginFragment;
import providers.ContactsProvider;
import server.AccountServer;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagedAccountTest {

    private MobileVoipApplication app;
    private AccountServer server;
    private MainActivity main;

    @Before
    public void accountServer() throws Exception {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        server = AccountServer.start("carol:sunrise9:carolarchive");
        ManagedClient.end();
        ManagedClient.setServer(app, server.url());
    }

    @After
    public void stopServer() {
        ManagedClient.end();
        server.stop();
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void signInOnTheLoginPage(String user, String password) {
        main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText(user);
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
    }

    @Test
    public void signInThroughTheManagedServerAndItsRefusal() {
        signInOnTheLoginPage("carol", "wrong");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The user name or password is not correct.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ManagedClient.active());
        assertEquals(LoginFragment.class.getName(), main.getCurrentFragmentName());

        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText("sunrise9");
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        await(() -> !LoginFragment.class.getName().equals(main.getCurrentFragmentName()));
        assertTrue(ManagedClient.active());
        assertEquals("carol|carolarchive", Ledger.account());
        assertNull(UserAccount.getInstance().GetUserAccountInfo());
    }

    @Test
    public void smsOverVoipReachesTheServerWithAManagedSessionAndTheEngineWithout() {
        signInOnTheLoginPage("carol", "sunrise9");
        await(ManagedClient::active);
        app.controller.setSelectedCallerId("+31200000000");
        ArrayList<CallTarget> to = new ArrayList<>();
        to.add(new CallTarget("+447700900999", null));
        app.communication.sendSms(to, "via the server", main);
        await(() -> server.getSms("carol").size() == 1);
        assertEquals("+447700900999: via the server", server.getSms("carol").get(0));
        await(() -> app.history.getSms().get(0).status == History.SmsEntry.Status.sendResponseSuccess);
        assertTrue(Sms.getInstance().GetSent().isEmpty());

        ManagedClient.end();
        UserAccount.getInstance().SetAccount("alice", "wonderland7");
        UserAccount.getInstance().LogOn();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        app.communication.sendSms(to, "via the engine", main);
        assertEquals(1, Sms.getInstance().GetSent().size());
        assertEquals(1, server.getSms("carol").size());
    }

    private void contact(int id, String name, String number) {
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("data1", number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    private static Button button(Activity activity, String text) {
        ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static String status(Activity activity) {
        ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return ((TextView) page.getChildAt(2)).getText().toString();
    }

    @Test
    public void contactsBackupUploadsDownloadsAndDeletesForTheSignedInAccountOnly() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        contact(1, "Ada Lovelace", "+442071234567");
        contact(2, "Bert Visser", "+31201112222");
        signInOnTheLoginPage("carol", "sunrise9");
        await(ManagedClient::active);

        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        assertTrue(history.unlocked);
        history.findViewById(android.R.id.content).findViewWithTag("itel-contacts-backup").performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        ContactsBackupActivity backup = Robolectric.buildActivity(ContactsBackupActivity.class, open).setup().get();
        await(() -> status(backup).equals("No saved backup yet."));

        button(backup, "Back up all contacts").performClick();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(consent).getMessage().toString().endsWith("carol|carolarchive"));
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> status(backup).equals("2 contacts backed up. Download from HOST on this account."));
        assertTrue(server.hasBackup("carol"));

        button(backup, "Download contacts (VCF)").performClick();
        await(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(backup).peekNextStartedActivityForResult();
            if (next != null && !Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) {
                shadowOf(backup).getNextStartedActivityForResult();
            }
            return next != null && Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction());
        });
        Intent create = shadowOf(backup).getNextStartedActivityForResult().intent;
        File saved = new File(app.getCacheDir(), "contacts.vcf");
        shadowOf(backup).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        await(() -> status(backup).equals("Contacts file saved."));
        String vcf = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(vcf.contains("FN:Ada Lovelace") && vcf.contains("TEL:+31201112222"));

        button(backup, "Delete cloud backup").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> status(backup).startsWith("Cloud backup deleted."));
        assertFalse(server.hasBackup("carol"));

        ManagedClient.end();
        button(backup, "Back up all contacts").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(server.hasBackup("carol"));
        assertNotNull(backup);
    }
}
