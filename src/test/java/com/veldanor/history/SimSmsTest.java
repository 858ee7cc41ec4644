/*
 * Exercises the SIM SMS features against a Robolectric SmsProvider registered under the "sms"
 * authority. Rows go in through the content resolver, and the tests then check the inbox in
 * MainActivity and SimSmsActivity, the conversation view, compose and send, the SMS receiver, the
 * quick-reply service and the manifest's intent filters. Whether this app is the default SMS
 * package is set through ShadowTelephony, and compose and receive behave differently on it. Views
 * are reached by child index or by collecting TextViews, so layout order matters. Data that loads
 * later is waited for with ManagedAccountTest.await rather than asserted at once.
 */
package com.veldanor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import providers.SmsProvider;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SimSmsTest {

    private Context app;

    @Before
    public void smsProvider() {
        app = RuntimeEnvironment.getApplication();
        // Registered before each test so every insert and query through Telephony.Sms.CONTENT_URI
        // reaches SmsProvider.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    private void defaultSmsApp() {
        // Makes this app's package the default SMS package, which the compose and receive paths
        // check.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    /**
     * Inserts one message row. type follows Telephony.Sms, with 1 for inbox and 2 for sent; read 0
     * means unread, and date is in milliseconds.
     */
    private Uri store(String address, String body, long date, int type, int read) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", date);
        row.put("type", type);
        row.put("read", read);
        return app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, row);
    }

    /**
     * Collects TextViews depth first, in child order. Buttons and EditTexts are TextViews, so they
     * are included too.
     */
    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static String rowText(ListView list, int position) {
        StringBuilder text = new StringBuilder();
        // Builds the row view with no recycled view and appends each text followed by '|'. For
        // example, texts "A" and "hi" give "A|hi|", so "name|" matches one whole text.
        for (TextView view : texts(list.getAdapter().getView(position, null, list))) {
            text.append(view.getText()).append('|');
        }
        return text.toString();
    }

    /** A 3GPP SMS-DELIVER PDU from the number, with the text in the GSM 7-bit alphabet. */
    private static byte[] deliverPdu(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // Only the plus sign is removed; any other non-digit would produce a wrong nibble.
        String digits = from.replace("+", "");
        // The address length counts digits, not octets: 11 digits still take 6 octets.
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits are packed two per octet with the first digit in the low nibble. An odd count is
        // padded with 0xF, so "31" becomes 0x13 and a final lone "4" becomes 0xF4.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00);
        pdu.write(0x00);
        for (int i = 0; i < 7; i++) {
            pdu.write(0x11);
        }
        // The user data length is the character count, one septet per character.
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray()) {
            // Packs 7 bits per character and writes each full octet. "Hi": 'H' (0x48) gives carry
            // 0x48 with 7 bits; 'i' (0x69) shifted by 7 makes 0x34C8 with 14 bits, so 0xC8 is
            // written, leaving 0x34 with 6 bits.
            carry |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        // Writes any bits still left over as a final partial octet, such as 0x34 in the "Hi"
        // example.
        if (bits > 0) {
            pdu.write(carry & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** A saved contact in the phone's contacts, readable by the app. */
    private void contact(String name, String number) {
        // Registers ContactsProvider under the contacts authority and grants READ_CONTACTS before
        // inserting. Every row uses contact_id 7, so two calls in one test would share that id.
        Robolectric.setupContentProvider(providers.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf((android.app.Application) app).grantPermissions("android.permission.READ_CONTACTS");
        ContentValues row = new ContentValues();
        row.put("contact_id", 7);
        row.put("display_name", name);
        row.put("data1", number);
        app.getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    /**
     * Counts matching SMS rows; a null selection counts every row.
     */
    private static int count(Context context, String selection, String[] args) {
        try (Cursor rows = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, selection, args, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void inboxListsOneRowPerAddressNewestFirstWithNameAndUnreadRefreshesOnArrivalAndSearchNarrowsIt() {
        shadowOf((android.app.Application) app).grantPermissions("android.permission.READ_SMS");
        defaultSmsApp();
        contact("Dora Explorer", "+31622222222");
        // Three rows from two addresses should collapse into two inbox rows, with the newer
        // message of the repeated address first.
        store("+31611111111", "old from one", 1000, 1, 1);
        store("+31622222222", "from two", 2000, 1, 0);
        store("+31611111111", "new from one", 3000, 1, 1);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_messages);
        ShadowLooper.idleMainLooper();
        ViewGroup panel = main.findViewById(R.id.fragment_messages);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The list is child 3 of the view tagged "sms-inbox".
        ListView list = (ListView) ((ViewGroup) panel.findViewWithTag("sms-inbox")).getChildAt(3);
        ManagedAccountTest.await(() -> list.getAdapter().getCount() == 2);
        assertTrue(rowText(list, 0).contains("new from one"));
        assertTrue(rowText(list, 1).contains("from two"));
        // The row whose address matches a saved contact shows the contact's name as a whole text,
        // and its unread message shows the dot marker.
        assertTrue(rowText(list, 1).contains("Dora Explorer|"));
        assertTrue(rowText(list, 1).contains("●"));
        // A row inserted while the inbox is open appears on top without reopening it.
        store("+31633333333", "just in", 4000, 1, 0);
        ManagedAccountTest.await(() -> list.getAdapter().getCount() == 3);
        assertTrue(rowText(list, 0).contains("just in"));

        SimSmsActivity inbox = Robolectric.setupActivity(SimSmsActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) inbox.findViewById(android.R.id.content)).getChildAt(0);
        ListView rows = (ListView) root.getChildAt(3);
        ManagedAccountTest.await(() -> rows.getAdapter().getCount() == 3);
        ((EditText) root.getChildAt(2)).setText("dora");
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rowText(rows, 0).contains("Dora Explorer|from two"));
    }

    @Test
    public void conversationShowsItsMessagesInOrderAndLoadsEarlierOnes() {
        shadowOf((android.app.Application) app).grantPermissions("android.permission.READ_SMS");
        defaultSmsApp();
        // 105 messages alternating between inbox and sent, dated 1000 to 1104, all unread.
        for (int i = 0; i < 105; i++) {
            store("+31611111111", "message " + i, 1000 + i, i % 2 == 0 ? 1 : 2, 0);
        }
        SimSmsActivity conversation = Robolectric.buildActivity(SimSmsActivity.class,
                new Intent(app, SimSmsActivity.class).putExtra("address", "+31611111111")).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) conversation.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup messages = (ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        // Only the newest 100 are loaded at first, oldest on top: "message 5" through "message
        // 104".
        ManagedAccountTest.await(() -> messages.getChildCount() == 100);
        assertTrue(texts(messages.getChildAt(0)).get(0).getText().toString().equals("message 5"));
        assertTrue(texts(messages.getChildAt(99)).get(0).getText().toString().equals("message 104"));
        ((Button) root.getChildAt(3)).performClick();
        ManagedAccountTest.await(() -> messages.getChildCount() == 105);
        assertEquals("message 0", texts(messages.getChildAt(0)).get(0).getText().toString());
        // Opening the conversation leaves no unread rows in the store.
        assertEquals(0, count(app, "read=0", null));
    }

    @Test
    public void composeAsDefaultAppConfirmsStoresOutboxSendsAndTheResultMarksIt() throws Exception {
        shadowOf((android.app.Application) app).grantPermissions("android.permission.READ_SMS", "android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE");
        defaultSmsApp();
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        // A single active subscription with id 1, which the sent message is later read back from.
        shadowOf(subscriptions).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("SIM 1").buildSubscriptionInfo());
        SimSmsActivity compose = Robolectric.buildActivity(SimSmsActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+31%206%203333-3333")).putExtra("sms_body", longText())).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup composer = (ViewGroup) root.getChildAt(4);
        // The composer's send button (child 1) first asks which SIM to use, where item 0 picks the
        // only one, then asks for confirmation mentioning carrier charges.
        composer.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Carrier SMS charges apply."));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The message is stored in the outbox before any part reports a result.
        assertEquals(1, count(app, "type=" + Telephony.Sms.MESSAGE_TYPE_OUTBOX, null));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("+31633333333", sent.getDestinationAddress());
        assertEquals(3, sent.getParts().size());
        // Android delivers each part's result as an ordered broadcast with the result code set.
        for (android.app.PendingIntent part : sent.getSentIntents()) {
            app.sendOrderedBroadcast(shadowOf(part).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
            ShadowLooper.idleMainLooper();
        }
        // After every part reports RESULT_OK, the row becomes sent.
        assertEquals(1, count(app, "type=" + Telephony.Sms.MESSAGE_TYPE_SENT, null));

        // With another package as the default SMS app, send opens a different dialog instead of
        // sending.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ((EditText) composer.getChildAt(0)).setText("hello");
        composer.getChildAt(1).performClick();
        assertEquals("Default SMS — text-only test", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Twenty copies of a 20-character phrase, 400 characters in all.
     */
    private static String longText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("part of a long text ");
        }
        return text.toString();
    }

    @Test
    public void receivingTwoPartsStoresOneInboxMessageAndAFailedInsertIsRecoveredLater() throws Exception {
        shadowOf((android.app.Application) app).grantPermissions("android.permission.READ_SMS", "android.permission.BROADCAST_SMS");
        contact("Dora Explorer", "+31644444444");
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+31644444444", "Hello "), deliverPdu("+31644444444", "world")})
                .putExtra("format", "3gpp");
        // Addressed to SimSmsReceiver directly, carrying two PDUs from the same sender.
        deliver.setComponent(new ComponentName(app, SimSmsReceiver.class));
        app.sendBroadcast(deliver);
        File pending = new File(app.getNoBackupFilesDir(), "pending_sms");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // While this app is not the default SMS app, nothing is written to the provider. The
        // delivery is kept as one file in pending_sms, and a notification tells the user.
        ManagedAccountTest.await(() -> notified(notifications, "Keep your previous SMS app until testing is complete"));
        assertEquals(1, pending.listFiles().length);
        assertEquals(0, count(app, null, null));

        defaultSmsApp();
        // As the default app, the same two parts are joined into a single "Hello world" row, and
        // the notification is titled with the contact's name.
        app.sendBroadcast(deliver);
        ManagedAccountTest.await(() -> notified(notifications, "New SMS message"));
        assertEquals(1, count(app, "body=?", new String[]{"Hello world"}));
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "Dora Explorer".equals(String.valueOf(shadowOf(n).getContentTitle()))));

        SimSmsActivity conversation = Robolectric.buildActivity(SimSmsActivity.class, new Intent(app, SimSmsActivity.class).putExtra("address", "+31644444444")).setup().get();
        assertTrue(texts(conversation.findViewById(android.R.id.content)).stream().anyMatch(t -> t.getText().toString().equals("Dora Explorer")));
        // Opening the conversation recovers the pending file: a second "Hello world" row appears
        // and pending_sms is emptied.
        ManagedAccountTest.await(() -> count(app, "body=?", new String[]{"Hello world"}) == 2);
        assertEquals(0, pending.listFiles().length);
    }

    private static boolean notified(NotificationManager notifications, String text) {
        // Compares the content text exactly, not by substring.
        return shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> text.equals(String.valueOf(shadowOf(n).getContentText())));
    }

    @Test
    public void quickReplySendsTheTextAndABlankTextSendsNothing() {
        defaultSmsApp();
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        SimSmsReplyService service = Robolectric.setupService(SimSmsReplyService.class);
        SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(1);
        // Text made only of spaces sends nothing, so the last multipart params stay null.
        service.onStartCommand(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+31655555555"))
                .putExtra(Intent.EXTRA_TEXT, "   "), 0, 1);
        assertEquals(null, shadowOf(manager).getLastSentMultipartTextMessageParams());
        service.onStartCommand(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+31655555555"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now"), 0, 2);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(manager).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("+31655555555", sent.getDestinationAddress());
        // The parts sent, joined, give back the reply text exactly.
        assertEquals("Can't talk now", String.join("", sent.getParts()));
    }

    @Test
    public void manifestOffersWhatTheSmsAndPhoneRolesRequire() {
        android.content.pm.PackageManager packages = app.getPackageManager();
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message");
        // Each query takes the first match, so these checks depend on this app's components being
        // the only handlers in the test manifest.
        assertEquals("android.permission.BROADCAST_WAP_PUSH", packages.queryBroadcastReceivers(push, 0).get(0).activityInfo.permission);
        assertEquals(SimSmsActivity.class.getName(),
                packages.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:+31611111111")), 0).get(0).activityInfo.name);
        assertEquals(SimSmsReplyService.class.getName(), packages.queryIntentServices(
                new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("mms:+31611111111")), 0).get(0).serviceInfo.name);
        assertEquals(MainActivity.class.getName(),
                packages.queryIntentActivities(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31611111111")), 0).get(0).activityInfo.name);
        assertEquals(MainActivity.class.getName(), packages.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0).get(0).activityInfo.name);
    }

    @Test
    public void withoutSmsPermissionTheInboxSaysSoAndAsksForIt() {
        // Without READ_SMS the status line at child 1 asks for access.
        SimSmsActivity inbox = Robolectric.setupActivity(SimSmsActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) inbox.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(1);
        assertEquals("Tap to allow access to your messages", status.getText().toString());
        Intent settings = new Intent(inbox, SimSmsActivity.class).putExtra("settings", true);
        // The "settings" extra opens a dialog in which item 0 requests READ_SMS.
        SimSmsActivity withSettings = Robolectric.buildActivity(SimSmsActivity.class, settings).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String[] asked = shadowOf(withSettings).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.READ_SMS", asked[0]);
    }
}
