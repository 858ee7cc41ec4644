package com.veldanor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.itelsophtphone.contacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import server.AccountServer;
import sip.SipPeer;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagedCallTest {

    private MobileVoipApplication app;
    private AccountServer server;
    private SipPeer peer;
    private MainActivity main;
    private final AtomicInteger heard = new AtomicInteger();

    @Before
    public void managedSessionWithASipAccount() throws Exception {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        peer = new SipPeer("carol", "sunrise9");
        server = AccountServer.start("carol:sunrise9");
        server.setSip("127.0.0.1", peer.port());
        ManagedClient.end();
        ManagedClient.setServer(app, server.url());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * 0.4));
                }
                return sizeInShorts;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
            for (byte b : audioData) {
                if (b != 0) {
                    heard.incrementAndGet();
                    return;
                }
            }
        });
        main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText("carol");
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText("sunrise9");
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        ManagedAccountTest.await(ManagedClient::active);
    }

    @After
    public void stop() {
        ManagedClient.end();
        ShadowAudioRecord.clearSource();
        server.stop();
        peer.stop();
    }

    private static Button key(AlertDialog screen, String label) {
        ViewGroup page = (ViewGroup) shadowOf(screen).getView();
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                for (int k = 0; k < ((ViewGroup) child).getChildCount(); k++) {
                    if (((Button) ((ViewGroup) child).getChildAt(k)).getText().toString().equals(label)) {
                        return (Button) ((ViewGroup) child).getChildAt(k);
                    }
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void privateCallFromTheKeypadRegistersInvitesIsAnsweredCarriesAudioBothWaysAndHangUpSendsBye() throws Exception {
        ShadowLooper.idleMainLooper();
        android.widget.LinearLayout bar = main.findViewById(R.id.main_root).findViewWithTag("reference-nav");
        MainScreenTest.touch(bar.getChildAt(0));
        // Ready to call, with no VoIP engine balance: the managed account has none on the card.
        assertEquals("●  Online", ((android.widget.TextView) main.findViewById(R.id.itel_online)).getText().toString());
        assertEquals("—", ((android.widget.TextView) main.findViewById(R.id.itel_balance_amount)).getText().toString());
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("+442071234567");
        main.findViewById(R.id.main_root).findViewWithTag("reference-call").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog screen = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(screen.isShowing());
        ManagedAccountTest.await(() -> peer.getRequests().contains("ACK") && peer.getAudioPackets() > 10 && heard.get() > 0);
        assertEquals("REGISTER", peer.getRequests().get(0));
        assertEquals("REGISTER+auth", peer.getRequests().get(1));
        assertTrue(peer.getRequests().contains("INVITE+auth"));

        key(screen, "5").performClick();
        ManagedAccountTest.await(() -> peer.getDigits().equals("5"));
        // A re-INVITE without a body gets our SDP as the new offer.
        peer.reinvite();
        ManagedAccountTest.await(() -> peer.getReinviteAnswer() != null);
        assertTrue(peer.getReinviteAnswer().contains("m=audio "));
        key(screen, "Hang up").performClick();
        ManagedAccountTest.await(() -> peer.getRequests().contains("BYE+auth") && !screen.isShowing());
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePeersErrorAnswersEndTheCallWithTheirMessages() {
        String[][] answers = {{"486", "The number is busy"}, {"404", "Invalid number; include the country code (404)"},
                {"402", "Insufficient balance for this call"}};
        for (String[] answer : answers) {
            peer.answerWith(Integer.parseInt(answer[0]));
            ShadowToast.reset();
            assertTrue(app.communication.startCall("+442071234567", null, main));
            ManagedAccountTest.await(() -> answer[1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
