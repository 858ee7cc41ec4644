/*
 * Robolectric tests of the debug settings page. The setup starts the main activity and shows the
 * page; each test changes its widgets, then checks the engine singletons, the logger or the app's
 * communication object. Many settings reach the engine only when the page pauses, so those tests
 * leave and reopen the page before asserting. The reopened widgets prove the values are also read
 * back on resume.
 */
package app.debugsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import audio.MediaSettings;
import logging.Logger;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsFragmentTest {

    private MobileVoipApplication app;
    private MainActivity activity;

    @Before
    public void openDebugSettings() {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(MainActivity.class);
        open();
    }

    private void open() {
        // showFragment only schedules the transaction; the idle commits it so the page's views can
        // be found.
        activity.showFragment(DebugSettingsFragment.class);
        ShadowLooper.idleMainLooper();
    }

    /** Leaves the page (it pauses and saves) and opens it anew. */
    private void reopen() {
        // popBackStackImmediate runs the removal at once instead of posting it, so the page has
        // paused before open() shows a new instance.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        open();
    }

    /**
     * Unchecked cast: the type comes from the assignment or cast at the call site, so a wrong
     * widget type fails there with a ClassCastException rather than here.
     */
    private <T> T view(int id) {
        return (T) activity.findViewById(id);
    }

    @Test
    public void echoCancellerAndAudioMethodAreStoredAndShownAgain() {
        ((RadioButton) view(R.id.RadioButton_EC_Native)).performClick();
        ((RadioButton) view(R.id.RadioButton_SLESAudioMethode)).performClick();
        // The radio choices are applied at once, without a reopen, and each selects value 1.
        assertEquals(1, MediaSettings.getInstance().getEchoCanceller());
        assertEquals(1, MediaSettings.getInstance().getAudioMethod());
        // The rebuilt page must show both choices checked again.
        reopen();
        assertTrue(((RadioButton) view(R.id.RadioButton_EC_Native)).isChecked());
        assertTrue(((RadioButton) view(R.id.RadioButton_SLESAudioMethode)).isChecked());
    }

    @Test
    public void enforcedCodecReachesTheEngineAndUncheckingResetsIt() {
        Spinner codecs = view(R.id.Codec_spinner);
        // The spinner offers four codecs; position 2 is expected to be the one described below.
        assertEquals(4, codecs.getAdapter().getCount());
        codecs.setSelection(2);
        ((CheckBox) view(R.id.Codec_checkbox)).setChecked(true);
        // The enforced codec reaches the engine only once the page pauses, so it is checked after
        // the reopen. Unchecking and reopening again clears it back to null.
        reopen();
        assertEquals("G.729 8 kbit/s", CallControl.getInstance().GetEnforcedCodec().getDescription());
        assertEquals(2, ((Spinner) view(R.id.Codec_spinner)).getSelectedItemPosition());
        ((CheckBox) view(R.id.Codec_checkbox)).setChecked(false);
        reopen();
        assertNull(CallControl.getInstance().GetEnforcedCodec());
    }

    @Test
    public void testServerOverridesReachTheEngineOnPauseAndShowOnResume() {
        ((CheckBox) view(R.id.use_custom_settings_checkbox)).setChecked(true);
        ((CheckBox) view(R.id.Input_Address_checkbox)).setChecked(true);
        ((EditText) view(R.id.Input_Address)).setText("server.test");
        ((CheckBox) view(R.id.Input_Port_checkbox)).setChecked(true);
        ((EditText) view(R.id.Input_Port)).setText("8443");
        // For an override to be taken, the custom-settings checkbox and the field's own checkbox
        // must both be checked. After the reopen the engine holds the port parsed as the number
        // 8443, and the fields show the stored text.
        reopen();
        Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
        assertTrue(server.use_custom_settings);
        assertEquals("server.test", server.address);
        assertEquals(8443, server.port);
        assertEquals("server.test", ((EditText) view(R.id.Input_Address)).getText().toString());
        assertEquals("8443", ((EditText) view(R.id.Input_Port)).getText().toString());

        // An emptied port keeps the stored one, and the other fields are still saved.
        ((EditText) view(R.id.Input_Port)).setText("");
        ((EditText) view(R.id.Input_Address)).setText("other.test");
        reopen();
        assertEquals("other.test", Connections.getInstance().GetTestConnectionServer().address);
        assertEquals(8443, Connections.getInstance().GetTestConnectionServer().port);
    }

    @Test
    public void traceSwitchesSendLinesToTheNetworkTraceAndSwitchLogcatAndFile() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. The five-second timeout
        // makes receive throw instead of hanging if no trace line arrives.
        try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            sink.setSoTimeout(5000);
            ((EditText) view(R.id.edittext_networktraces_adress)).setText("127.0.0.1");
            ((EditText) view(R.id.edittext_networktraces_port)).setText(Integer.toString(sink.getLocalPort()));
            ((CheckBox) view(R.id.checkbox_networktrace)).setChecked(true);
            Logger.info("TRACETEST", "over the network");
            String line = "";
            // Other log lines may arrive on the same socket first, so datagrams are read until one
            // holds the tag. A datagram longer than 4096 bytes is cut to the buffer size.
            while (!line.contains("TRACETEST")) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                sink.receive(packet);
                line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }
            assertTrue(line.contains("TRACETEST: over the network"));
        }

        ((CheckBox) view(R.id.checkbox_filetrace)).setChecked(true);
        ((CheckBox) view(R.id.checkbox_logcattrace)).setChecked(false);
        // Clearing the shadow log first means the checks below see only lines logged after the
        // switches changed.
        ShadowLog.clear();
        Logger.info("TRACETEST", "to the file only");
        // With logcat tracing off, the line reaches only the trace file in the app's files
        // directory.
        assertTrue(ShadowLog.getLogsForTag("TRACETEST").isEmpty());
        File trace = new File(app.getFilesDir(), "trace.log");
        assertTrue(new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8).contains("to the file only"));
        ((CheckBox) view(R.id.checkbox_logcattrace)).setChecked(true);
        Logger.info("TRACETEST", "back in logcat");
        // Exactly one entry: the line logged while logcat tracing was off is absent, and only the
        // one logged after switching it back on is there.
        assertEquals(1, ShadowLog.getLogsForTag("TRACETEST").size());
    }

    @Test
    public void udpDisruptionSetStartsTheWatchAndClearStopsIt() {
        ((EditText) view(R.id.inputSetUdpDiruptionDelay)).setText("3000");
        ((EditText) view(R.id.inputSetUdpDiruptionDuration)).setText("5000");
        ((android.widget.Button) view(R.id.ButtonetUdpDiruptionSet)).performClick();
        // Set creates a watch on the communication object with the delay as its first interval and
        // the duration as its second; Clear removes it again.
        assertNotNull(app.communication.getUdpDisruptionWatch());
        assertEquals(3000, app.communication.getUdpDisruptionWatch().getFirstInterval());
        assertEquals(5000, app.communication.getUdpDisruptionWatch().getSecondInterval());
        ((android.widget.Button) view(R.id.ButtonetUdpDiruptionClear)).performClick();
        assertNull(app.communication.getUdpDisruptionWatch());
    }

    @Test
    public void timerOverviewEventListAndTestAudioDoWhatTheySay() {
        ((EditText) view(R.id.inputSetTime)).setText("500");
        ((android.widget.Button) view(R.id.ButtonTimerStart)).performClick();
        // The test runs for the 500 ms typed in; idling 600 ms of looper time passes its end, so
        // it is no longer running.
        assertTrue(app.testService.isTestRunning());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(app.testService.isTestRunning());

        int runs = CJavaVoipCommonCodebaseItf.getInstance().GetTestRuns();
        ((android.widget.Button) view(R.id.ButtonTestAudio)).performClick();
        // Pressing the test audio button adds exactly one to the engine's count of test runs.
        assertEquals(runs + 1, CJavaVoipCommonCodebaseItf.getInstance().GetTestRuns());

        ((android.widget.Button) view(R.id.ButtonShowOverview)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(OverviewFragment.class.getName(), activity.getCurrentFragmentName());
        // Popping returns to the settings page, so the event list button can be found.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((android.widget.Button) view(R.id.ButtonShowEventList)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EventListFragment.class.getName(), activity.getCurrentFragmentName());
    }
}
