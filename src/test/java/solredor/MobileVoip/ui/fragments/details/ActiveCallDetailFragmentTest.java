/*
 * Drives a connected call on CallActivity and checks what ActiveCallDetailFragment shows and does.
 * The @Before step adds a proximity sensor, sets the voice-call volume, logs an account on, starts
 * a call from MainActivity and opens CallActivity for it. It idles the main looper between steps
 * so the callbacks posted to it run in order. Each test then clicks the fragment's views or sends
 * sensor events and broadcasts. It checks the views against app.communication, app.mediaControl,
 * AudioManager and CallControl.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.itelsophtphone.contacts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.communication.CallEventListener;
import app.communication.SettingKey;
import providers.ContactsProvider;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallDetailFragmentTest {

    private MobileVoipApplication app;
    private ActivityController<CallActivity> callScreen;
    private CallActivity screen;
    /**
     * Kept so the events sent in the proximity test carry the sensor that was added to the
     * SensorManager.
     */
    private Sensor proximity;

    @Before
    public void connectedCallOnTheCallScreen() {
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity test sends 0 and this maximum, 5, and expects them to hide and then show
        // the screen.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        // The voice-call volume set above is not zero because, as a later test shows, mute at
        // volume zero opens the debug settings instead of muting. An account is then logged on,
        // since a call starts only for a logged-on user.
        UserAccount.getInstance().SetAccount("alice", "wonderland7");
        UserAccount.getInstance().LogOn();
        // Lets the work the logon posted to the main looper run before the call is started.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        app.communication.startCall("+442071234567", "Ada", main);
        // 1000 ms is CallControl.RING_MS, so after this idle the call has rung and been reported
        // connected with its charge.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // With the activecall extra CallActivity shows ActiveCallDetailFragment, as the first test
        // checks; setup() takes it through create, start and resume.
        callScreen = Robolectric.buildActivity(CallActivity.class, new Intent().putExtra("activecall", true)).setup();
        screen = callScreen.get();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void connectedCallShowsNameNumberRunningTimeAndCharge() throws InterruptedException {
        assertTrue(screen.activeFragment instanceof ActiveCallDetailFragment);
        assertEquals("Ada", text(R.id.number_or_name));
        assertEquals("+442071234567", text(R.id.number));
        // Idling moves the looper's clock, which drives the duration's refresh; the text then has
        // the form 0:00:ss.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String shown = text(R.id.textviewduration);
        assertTrue(shown.matches("0:00:\\d\\d"));
        // The call's start time is the wall clock's, so the wall clock is let run.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(R.id.textviewduration).matches("0:00:\\d\\d"));
        // Both texts have the form 0:00:dd, so comparing them as strings orders them by seconds:
        // 0:00:02 after the sleep compares greater than 0:00:01.
        assertTrue(text(R.id.textviewduration).compareTo(shown) > 0);
        // The charge shown is compared with the app's own charge text, not with a fixed amount.
        assertEquals(app.communication.getChargeText(), text(R.id.textviewCallingCharge));
        assertTrue(text(R.id.textviewConnectionFee).contains("€"));
    }

    @Test
    public void theDurationRunsOnAfterTheScreenWasPausedAndResumed() throws InterruptedException {
        // The screen is paused and resumed before the first reading, so the check below fails if
        // the duration stops after a pause.
        callScreen.pause().resume();
        ShadowLooper.idleMainLooper();
        String shown = text(R.id.textviewduration);
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(R.id.textviewduration).compareTo(shown) > 0);
    }

    @Test
    public void aSavedContactsPictureShowsWhenAvatarsAreOn() {
        // Contacts are read from ContactsProvider, registered under the contacts authority, and
        // reading them needs READ_CONTACTS granted.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues row = new ContentValues();
        row.put("contact_id", 7);
        row.put("display_name", "Ada");
        // data1 is the phone column of ContactsContract's data rows; it holds the call's number so
        // the contact matches the call.
        row.put("data1", "+442071234567");
        row.put("photo", png.toByteArray());
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        app.prefs.putBoolean(SettingKey.Option.show_SmallContactAvatars.name(), true);
        // A new CallActivity is built after the contact and the avatar option exist, since the one
        // from the setup was made before them.
        CallActivity shown = Robolectric.buildActivity(CallActivity.class, new Intent().putExtra("activecall", true)).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.imageviewavatar)).getDrawable());
    }

    @Test
    public void muteSpeakerAndKeypadShowTheirWordsToggleAndDigitsGoOutAsDtmf() {
        View microphone = screen.findViewById(R.id.imagebuttonmicrophone);
        // Each button's label is the second child of its parent, so these lookups depend on that
        // layout order.
        assertEquals("Mute", ((TextView) ((android.view.ViewGroup) microphone.getParent()).getChildAt(1)).getText().toString());
        View end = screen.findViewById(R.id.fab_end_call);
        assertEquals("End call", ((TextView) ((android.view.ViewGroup) end.getParent()).getChildAt(1)).getText().toString());
        microphone.performClick();
        assertFalse(app.mediaControl.getState().microphoneOn);
        // The button's selected state follows microphoneOn: the first click mutes and clears it,
        // and the second turns the microphone back on and sets it.
        assertFalse(microphone.isSelected());
        microphone.performClick();
        assertTrue(microphone.isSelected());

        View speaker = screen.findViewById(R.id.imagebuttonspeaker);
        speaker.performClick();
        assertTrue(app.mediaControl.getState().speakerOn);
        assertTrue(speaker.isSelected());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        screen.findViewById(R.id.imagebuttondialer2).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dtmf_pane).getVisibility());
        View four = screen.findViewById(R.id.imagebutton4);
        assertEquals("4", ((TextView) ((android.view.ViewGroup) four.getParent()).getChildAt(1)).getText().toString());
        four.performClick();
        screen.findViewById(R.id.imagebuttonpound).performClick();
        // GetCallTo finds the call's reference by number and GetSentDtmf returns all digits sent
        // on it, so 4# shows that both keys went out in click order.
        assertEquals("4#", CallControl.getInstance().GetSentDtmf(CallControl.getInstance().GetCallTo("+442071234567")));
    }

    @Test
    public void muteAtVolumeZeroOpensTheDebugSettingsWithItsOverviewOnTheCallScreen() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        // At voice-call volume zero the mute button does not mute but opens DebugSettingsFragment
        // on the call screen.
        screen.findViewById(R.id.imagebuttonmicrophone).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.debugsettings.DebugSettingsFragment.class.getName(), screen.getCurrentFragmentName());
        screen.findViewById(R.id.ButtonShowOverview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.debugsettings.OverviewFragment.class.getName(), screen.getCurrentFragmentName());
    }

    @Test
    public void aUdpDisruptionWatchSetDuringTheCallLetsTheCallEnd() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        screen.findViewById(R.id.imagebuttonmicrophone).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.inputSetUdpDiruptionDelay)).setText("3000");
        ((EditText) screen.findViewById(R.id.inputSetUdpDiruptionDuration)).setText("5000");
        screen.findViewById(R.id.ButtonetUdpDiruptionSet).performClick();
        // Popping the debug settings brings the call fragment back, so fab_end_call below is its
        // button again and the call must end even with the disruption just set.
        screen.getSupportFragmentManager().popBackStackImmediate();
        screen.findViewById(R.id.fab_end_call).performClick();
        assertEquals(CallEventListener.CallState.Idle, app.communication.getCallState());
    }

    @Test
    public void endCallEndsItAndTheScreenClosesAfterwards() {
        screen.findViewById(R.id.fab_end_call).performClick();
        assertEquals(CallEventListener.CallState.Idle, app.communication.getCallState());
        // idleMainLooper() runs only what is due now, so the screen is not yet finishing; it
        // finishes only after CLOSE_DELAY_MS more of looper time.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(CallActivity.CLOSE_DELAY_MS, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void proximityHidesAndShowsTheScreenAndAHeadsetTurnsTheSpeakerOff() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent near = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(near);
        ShadowLooper.idleMainLooper();
        // A value of 0, below the maximum range, hides the whole content view; the maximum itself
        // shows it again.
        assertEquals(View.INVISIBLE, screen.findViewById(android.R.id.content).getVisibility());
        SensorEvent far = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build();
        shadowOf(sensors).sendSensorEventToListeners(far);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.content).getVisibility());

        screen.findViewById(R.id.imagebuttonspeaker).performClick();
        assertTrue(app.mediaControl.getState().speakerOn);
        // ACTION_HEADSET_PLUG with state 1 reports a plugged-in headset, which must switch the
        // speaker off and clear its button.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertFalse(app.mediaControl.getState().speakerOn);
        assertFalse(screen.findViewById(R.id.imagebuttonspeaker).isSelected());
    }
}
