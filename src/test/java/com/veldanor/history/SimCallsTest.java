/*
 * Drives the SIM call service and the call screen under Robolectric. Each test adds calls through
 * FakeTelecom and then checks the notifications, screen text, audio state and call states that
 * SimInCallService and SimCallActivity produce. A call is tied to its notification and to its
 * screen through service.ids, whose value for a call is both the notification id and the "call"
 * extra. The view helpers reach the screen by position: content root, its first child, then that
 * child's first child is the body holding the lines and buttons. Any change to that nesting breaks
 * every helper.
 */
package com.veldanor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Call;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SimCallsTest {

    private SimInCallService service;
    private FakeTelecom telecom;

    @Before
    public void inCallService() {
        // A fresh service is set up before each test, and FakeTelecom is built on that instance so
        // the calls it adds reach this service.
        service = Robolectric.setupService(SimInCallService.class);
        telecom = new FakeTelecom(service);
    }

    /**
     * Opens the call screen for one call, passing the call's value from service.ids as the "call"
     * extra.
     */
    private SimCallActivity screen(Call call) {
        return Robolectric.buildActivity(SimCallActivity.class, new Intent().putExtra("call", service.ids.get(call))).setup().get();
    }

    /**
     * Searches only the body's direct children for a Button with exactly this text, so keypad keys
     * nested in rows are never found here; a missing label fails the test with an AssertionError.
     */
    private static Button button(SimCallActivity screen, String label) {
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof Button && ((Button) body.getChildAt(i)).getText().toString().equals(label)) {
                return (Button) body.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * The child at index must be a TextView; on the call screen 0 is the number, 1 the state line
     * and 2 the elapsed time.
     */
    private static String line(SimCallActivity screen, int index) {
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return ((TextView) body.getChildAt(index)).getText().toString();
    }

    private void act(Notification notification, int index) throws Exception {
        // Sends the intent saved behind the action's PendingIntent, as a tap would, then idles the
        // main looper so the receiver has run before the caller asserts; in the incoming
        // notification index 0 is Answer and 1 is Decline.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(notification.actions[index].actionIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void incomingCallNotifiesWithAnswerAndDeclineThatActOnTheCall() throws Exception {
        Call first = telecom.add("+31611112222", Call.STATE_RINGING);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // The notification is looked up by the call's id from service.ids, the same value the
        // screen receives.
        Notification incoming = shadowOf(notifications).getNotification(service.ids.get(first));
        assertEquals("+31611112222", shadowOf(incoming).getContentTitle().toString());
        assertEquals("Answer", incoming.actions[0].title.toString());
        assertEquals("Decline", incoming.actions[1].title.toString());
        // Answering makes the call active and starts SimCallActivity, which shows up as the
        // application's next started activity.
        act(incoming, 0);
        assertEquals(Call.STATE_ACTIVE, first.getState());
        assertEquals(SimCallActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Call second = telecom.add("+31633334444", Call.STATE_RINGING);
        // Declining the second call reaches FakeTelecom as the recorded request "rejectCall
        // false", and the call is removed from service.ids.
        act(shadowOf(notifications).getNotification(service.ids.get(second)), 1);
        assertTrue(telecom.requests.contains("rejectCall false"));
        assertFalse(service.ids.containsKey(second));
    }

    @Test
    public void callScreenShowsTheCallAndItsControlsActOnIt() {
        Call call = telecom.add("+31611112222", Call.STATE_ACTIVE);
        SimCallActivity screen = screen(call);
        assertEquals("+31611112222", line(screen, 0));
        assertEquals("Connected", line(screen, 1));
        assertTrue(line(screen, 2).matches("\\d+:\\d\\d"));

        button(screen, "Mute").performClick();
        assertTrue(service.getCallAudioState().isMuted());
        // With earpiece and speaker both supported, Speaker opens a route chooser in which item 1
        // selects the speaker route.
        shadowOf(service).setSupportedRouteMask(android.telecom.CallAudioState.ROUTE_EARPIECE | android.telecom.CallAudioState.ROUTE_SPEAKER);
        button(screen, "Speaker").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(android.telecom.CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
        button(screen, "Keypad").performClick();
        for (View key : keys(screen)) {
            if (((Button) key).getText().toString().equals("5")) {
                // Keypad keys react to a touch going down rather than to a click, so a raw
                // ACTION_DOWN event is dispatched to the "5" key.
                key.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
            }
        }
        assertTrue(telecom.requests.contains("playDtmfTone 5"));
        assertEquals(View.VISIBLE, button(screen, "Hold").getVisibility());
        button(screen, "Hold").performClick();
        // The state change is only checked after 400 ms of main looper time, and the state line
        // then reads "On hold".
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Call.STATE_HOLDING, call.getState());
        assertEquals("On hold", line(screen, 1));
        button(screen, "Resume").performClick();
        assertEquals(Call.STATE_ACTIVE, call.getState());

        // With a second active call, "Other calls" offers a choice where item 1 switches the
        // screen to that call.
        Call other = telecom.add("+31655556666", Call.STATE_ACTIVE);
        button(screen, "Other calls").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("+31655556666", line(screen, 0));

        button(screen, "End call").performClick();
        // Ending the shown call disconnects it, and after 400 ms the screen falls back to the
        // remaining call.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Call.STATE_DISCONNECTED, other.getState());
        assertEquals("+31611112222", line(screen, 0));
        button(screen, "End call").performClick();
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Ending the last call finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordingAfterTheDisclosureRecordsWhileActiveAndStopsOnHoldAndARefusalShows() throws Exception {
        // The list is kept for the process; a new test process starts without it.
        org.robolectric.util.ReflectionHelpers.setStaticField(SimManualRecording.class, "cached", null);
        Call call = telecom.add("+31611112222", Call.STATE_ACTIVE);
        SimCallActivity screen = screen(call);
        // On the first tap a disclosure dialog comes before anything else; accepting it requests
        // RECORD_AUDIO.
        button(screen, "Record (experimental)").performClick();
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Experimental SIM recording", shadowOf(disclosure).getTitle().toString());
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.RECORD_AUDIO", asked[0]);
        // Request code 94 with result -1 (denied) makes the screen show the denial text.
        screen.onRequestPermissionsResult(94, asked, new int[]{-1});
        assertTrue(lineContains(screen, "Microphone permission denied"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // Once the permission is granted, accepting the disclosure starts recording straight away.
        button(screen, "Record (experimental)").performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The microphone's audio, as the phone's recorder writes it to the recording's file.
        File output = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(screen, "recording"), "file");
        // The recording's file lies in sim_manual_recordings under the no-backup files directory.
        assertEquals(new File(screen.getNoBackupFilesDir(), "sim_manual_recordings"), output.getParentFile());
        try (FileOutputStream microphone = new FileOutputStream(output)) {
            // Writes 4096 bytes so the file has content when the recording stops.
            microphone.write(new byte[4096]);
        }
        // While recording, the button's label changes to "Stop recording".
        assertEquals("Stop recording", button(screen, "Stop recording").getText().toString());

        telecom.state(call, Call.STATE_HOLDING);
        // Putting the call on hold stops the recording; after 400 ms the Record button is back,
        // and button() would throw if it were not.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        button(screen, "Record (experimental)");
        // The stopped recording is listed exactly once, with the call's number stored under
        // "number".
        assertEquals(1, SimManualRecording.all(screen).size());
        assertEquals("+31611112222", SimManualRecording.all(screen).get(0).getString("number"));
    }

    /**
     * Collects every child of every ViewGroup row inside each LinearLayout directly under the
     * body, which is where the keypad keys sit. The caller casts each entry to Button.
     */
    private static java.util.List<View> keys(SimCallActivity screen) {
        java.util.List<View> keys = new java.util.ArrayList<>();
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof android.widget.LinearLayout) {
                ViewGroup rows = (ViewGroup) body.getChildAt(i);
                for (int r = 0; r < rows.getChildCount(); r++) {
                    if (rows.getChildAt(r) instanceof ViewGroup) {
                        for (int k = 0; k < ((ViewGroup) rows.getChildAt(r)).getChildCount(); k++) {
                            keys.add(((ViewGroup) rows.getChildAt(r)).getChildAt(k));
                        }
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Matches by substring over the body's direct TextView children only. Buttons are TextViews
     * too, so a button label can match as well.
     */
    private static boolean lineContains(SimCallActivity screen, String text) {
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof TextView && ((TextView) body.getChildAt(i)).getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
