/*
 * Drives the in-call screen: it shows the caller, a running duration, the charges and the call
 * quality, and lets the user toggle microphone, speaker, Bluetooth routing and a DTMF keypad.
 * onCreateView wires the views and reads the charges and headset flags from saved state or the
 * arguments. onResume registers a headset-plug receiver and the proximity listener and restarts
 * the one-second duration timer; onPause undoes these and writes the headset flags back into the
 * arguments. Call-state, charge, quality, Bluetooth and call-ended broadcasts arrive through
 * registerBroadcastReceivers and update the views. Ending runs through scheduleEndCall, which
 * after 1.5 seconds clears the media flags, stops the audio session and restores the screen.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import audio.AudioRouter;
import audio.DtmfPad;
import audio.VoipAudioSession;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.itelsophtphone.contacts.R;

import app.communication.AppCommunicationControl;
import app.communication.CallEventListener;
import app.communication.ContactRepository;
import app.communication.MediaState;
import app.communication.ScreenController;
import app.communication.SettingKey;

import logging.DebugLog;
import logging.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import volume.AudioController;
import volume.VolumeController;

import java.util.List;
import java.util.Locale;

import sensors.ProximityClassifier;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastHub;

import app.debugsettings.DebugSettingsFragment;

/**
 * Bluetooth button state and routing come through getButtonState, setBluetoothRouting,
 * getBluetoothState and routeAudio. As an AudioRouter.Listener it receives volume changes and
 * hands them to AudioController.
 */
public class ActiveCallDetailFragment extends BlueToothControl implements AudioRouter.Listener {

    /**
     * Static, so it is read from resources only on the first onCreateView of any instance in the
     * process; later instances reuse the cached string.
     */
    private static String greetingText;
    /**
     * numberInput holds the number and is VISIBLE only when a distinct caller name sits in
     * numberOrNameInput. Otherwise it is blank and INVISIBLE, and appendDigit writes keypad digits
     * into numberOrNameInput instead.
     */
    private EditText numberInput;
    private EditText numberOrNameInput;
    private ImageButton digitButton1;
    private ImageButton digitButton2;
    private ImageButton digitButton3;
    private ImageButton digitButton4;
    private ImageButton digitButton5;
    private ImageButton digitButton6;
    private ImageButton digitButton7;
    private ImageButton digitButton8;
    private ImageButton digitButton9;
    private ImageButton digitButton0;
    private ImageButton starButton;
    private ImageButton poundButton;
    private ImageButton microphoneButton;
    private ImageButton dialerButton;
    private ImageButton bluetoothButton;
    private ImageButton speakerButton;
    /**
     * Shows elapsed time as H:MM:SS. updateDuration rewrites it on each tick of timerRunnable.
     */
    private TextView durationView;
    private TextView callingStateView;
    private TextView connectionFeeView;
    private TextView callingChargeView;
    private LinearLayout bluetoothLayout;
    private TextView qualityText;
    /**
     * Starts at rating 0 in onCreateView; updateQuality maps the broadcast level onto one to five
     * stars.
     */
    private RatingBar qualityBar;

    private DtmfPad dtmfPad;
    private AudioRouter audioRouter;

    private ContactRepository.ContactInfo contactInfo;
    private ImageView avatarView;
    /**
     * Set true only after registerListener in onResume and false after unregisterListener in
     * onPause, always under proximityListener's monitor. onSensorChanged drops events while it is
     * false, so an event delivered after unregistration cannot hide or show the screen.
     */
    private boolean proximityRegistered = false;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * fragment. Every remove-then-post pair for timerRunnable synchronizes on it, which keeps at
     * most one tick pending.
     */
    private final Handler uiHandler = new Handler();
    boolean initialized;
    /**
     * Both are filled in onResume only while a call is active. onPause checks that sensorList is
     * non-empty before it unregisters.
     */
    SensorManager sensorManager = null;
    List sensorList;

    /**
     * A new filter and receiver are built on each onResume and registered on the application
     * context. onPause unregisters that same receiver instance.
     */
    IntentFilter headsetFilter;
    HeadsetPlugReceiver headsetReceiver;
    /**
     * The last state applied by updateCallState. It is null until the first call, so the first
     * update always takes the changed-state branch.
     */
    CallEventListener.CallState currentCallState = null;

    private Handler delayHandler = new Handler();
    /**
     * Set by endCall so that further taps on the end button do nothing. onCreateView resets it for
     * a new view.
     */
    boolean endingCall = false;
    /**
     * headsetInUse tracks a plugged wired headset (and, on tablets, the unplugged case too).
     * headsetAndSpeakerInUse records that the speaker was on while the headset was in use, so
     * replugging restores the speaker. Both survive recreation through the arguments (onPause) and
     * savedInstanceState.
     */
    boolean headsetAndSpeakerInUse = false;
    boolean headsetInUse = false;
    /**
     * Keeps endCallRunnable from being posted twice. It is set when the runnable is posted and
     * cleared when the runnable runs.
     */
    private boolean endCallScheduled = false;
    /**
     * A single buffer reused for each duration tick; setLength(0) empties it before each rebuild.
     */
    private StringBuilder durationBuilder = new StringBuilder();

    /**
     * Registered in onResume and unregistered in onPause. Its own monitor guards both registration
     * steps and event handling, so classification never runs at the same moment as unregistration.
     */
    final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            synchronized (proximityListener) {
                if (!proximityRegistered) return;
                // ProximityClassifier turns the raw event into Hide or Show. Any other result
                // matches no case and has no effect.
                switch (ProximityClassifier.classify(sensorEvent)) {
                    case Hide:
                        DebugLog.log(this,"ProximityEventListener - ************* HIDE SCREEN");
                        synchronized (uiHandler) {
                            // Stops the duration timer while the screen is hidden, since the view
                            // cannot be seen.
                            uiHandler.removeCallbacks(timerRunnable);
                        }

                        ScreenController.getInstance().setProximityHidden(getBaseActivity(), true);
                        break;
                    case Show:
                        DebugLog.log(this,"ProximityEventListener - ************* SHOW SCREEN");
                        ScreenController.getInstance().setProximityHidden(getBaseActivity(), false);

                        // The screen is restored first. The timer restarts at once only while the
                        // call is Connected, so a hide and show during ringing does not start the
                        // count.
                        synchronized (uiHandler) {
                            CallEventListener.CallState callState = getApp().communication.getCallState();
                            if(callState == CallEventListener.CallState.Connected) {
                                uiHandler.postDelayed(timerRunnable, 0);
                            }
                        }

                        break;
                }
            }
        }
    };



    /**
     * Posted by scheduleEndCall with a 1500 ms delay. The null guard covers only the media-flag
     * reset; the audio session is stopped and the screen restored either way. Clearing
     * endCallScheduled at the end lets a later end be scheduled again.
     */
    private Runnable endCallRunnable = new Runnable() {
        @Override
        public void run() {
            if(getApp() != null && getApp().mediaControl != null) {
                getApp().mediaControl.getState().speakerOn = false;
                getApp().mediaControl.getState().microphoneOn = false;
            } else {
                Logger.warn("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }
            VoipAudioSession.getInstance().stop();
            ScreenController.getInstance().restoreScreen((BaseActivity)getActivity());
            endCallScheduled = false;
        }
    };

    /**
     * Each tick redraws the duration, then reschedules itself one second later. removeCallbacks
     * comes first, so a copy posted elsewhere in the meantime does not leave two ticks running.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            ActiveCallDetailFragment.this.updateDuration();
            synchronized (uiHandler) {
                uiHandler.removeCallbacks(timerRunnable);
                uiHandler.postDelayed(timerRunnable, 1000);
            }
        }
    };

    /**
     * Elapsed time is the current clock minus the communication layer's call start time. If the
     * application, the communication control or the start time is missing, the view shows 0:00:00.
     * For example, 3,725,000 ms gives h = 3725000 / 3600000 = 1, m = 62 - 60 = 2 and s = 3725 -
     * 3600 - 120 = 5, rendered as "1:02:05".
     */
    private void updateDuration() {
        long startTime = 0;
        boolean hasStartTime = false;

        MobileVoipApplication app = getApp();
        if(app != null) {
            AppCommunicationControl appCom = getApp().communication;
            if (appCom != null) {
                if (appCom.getCallStartTime() != null) {
                    startTime = appCom.getCallStartTime().getTime();
                    hasStartTime = true;
                }
            } else {
                Logger.warn("FRAGMENT", "Unable to get AppCommunicationControl");
            }
        } else {
            Logger.warn("FRAGMENT", "Unable to get MobileVoipApplication");
        }

        if(hasStartTime) {
            // The int cast holds elapsed values up to 2^31-1 ms, roughly 596 hours.
            int duration = (int) (System.currentTimeMillis() - startTime);

            int h = duration / (3600 * 1000);
            int m = duration / (60 * 1000) - h * 60;
            int s = duration / 1000 - h * 3600 - m * 60;

            durationBuilder.setLength(0);
            durationBuilder.append(h);
            durationBuilder.append(':');
            // Minutes and seconds are zero-padded to two digits; hours are not padded. For
            // example, 0 h, 5 m and 7 s becomes "0:05:07".
            if (m < 10) {
                durationBuilder.append('0');
            }
            durationBuilder.append(m);
            durationBuilder.append(':');
            if (s < 10) {
                durationBuilder.append('0');
            }
            durationBuilder.append(s);
            if (durationView != null) durationView.setText(durationBuilder.toString());
        } else {
            durationView.setText("0:00:00");
        }
    }

    /**
     * Inserts a pressed key into whichever number field is visible, then reruns the contact search
     * with the new text. A null or empty digit is ignored. With "12" and the cursor at 1, pressing
     * "5" gives "152" with the cursor at 2. With "123" and 0..2 selected, pressing "9" gives "93"
     * with the cursor at 1.
     */
    private void appendDigit(String digit) {

        EditText input = numberInput;
        if (input.getVisibility() != View.VISIBLE)
            input = numberOrNameInput;

        if (digit != null && !digit.isEmpty()) {

            // Without focus the selection may sit anywhere, so it is moved to the end and the key
            // appends.
            if (!input.hasFocus())
                input.setSelection(input.length());

            int cursorStart = input.getSelectionStart();
            int cursorEnd = input.getSelectionEnd();

            // Equal start and end means a plain caret, so the digit is inserted at that position.
            if (cursorStart == cursorEnd) {
                //No range selected, simply insert at cursor
                StringBuilder newInputBuilder = new StringBuilder(input.getText().toString());
                newInputBuilder.insert(cursorStart, digit);
                input.setText(newInputBuilder);
                input.setSelection(cursorStart + 1);
                getApp().contacts.updateSearch(input.getText().toString());
            } else if (cursorStart >= 0 && cursorEnd >= 0) {
                //Range selected, replace the selection with the digit
                StringBuilder newInputBuilder = new StringBuilder(input.getText().toString());
                // The replace runs only when the selection lies inside the current text. Otherwise
                // the text stays unchanged and no search update is sent.
                if (newInputBuilder.length() > 0 && cursorStart < newInputBuilder.length()
                        && cursorEnd <= newInputBuilder.length()) {
                    newInputBuilder.replace(cursorStart, cursorEnd, digit);
                    input.setText(newInputBuilder);
                    input.setSelection(cursorStart + 1);
                    getApp().contacts.updateSearch(input.getText().toString());
                }
            }
        }

    }

    /**
     * Sets both the selected flag and the tint, so the look matches the state. The dialer handler
     * reads isSelected back as its toggle state.
     */
    private void setButtonActive(ImageButton button, Boolean active) {
        button.setSelected(active);
        if (active) {
            button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
        } else {
            button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        }
    }

    /**
     * Swaps the visibility of the call-info area and the keypad pane. If the layout lacks either
     * view, nothing changes. It needs getView() to be non-null, so it works only after
     * onCreateView.
     */
    private void toggleDtmfPane(boolean dtmfOn) {

        final View callinfo = getView().findViewById(R.id.callinfo);
        final View dtmf = getView().findViewById(R.id.dtmf_pane);

        if (dtmfOn) {

            if (callinfo != null && dtmf != null) {
                callinfo.setVisibility(View.GONE);
                dtmf.setVisibility(View.VISIBLE);
            }

        }
        else if (callinfo != null && dtmf != null) {
            callinfo.setVisibility(View.VISIBLE);
            dtmf.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the layout id is available without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Local audio is stopped and the microphone and speaker flags cleared before the communication
     * layer is asked to stop the call. The fragment's own teardown runs later through
     * scheduleEndCall.
     */
    private void endCall() {
        Logger.info("APPCOM", "[" + this.getClass().getName() + "] EndCall()");
        endingCall = true;
        getApp().mediaControl.getState().speakerOn = false;
        getApp().mediaControl.getState().microphoneOn = false;
        VoipAudioSession.getInstance().stop();
        getApp().communication.stopCall();
    }

    /**
     * Branch order sets precedence. An Active Bluetooth button wins: speaker shown off, Bluetooth
     * shown on. Next, a tablet with no speaker shows the speaker as on. Then headset plus speaker
     * shows the speaker as on and records headsetAndSpeakerInUse. Otherwise the buttons mirror the
     * state. The second and third branches leave bluetoothButton untouched. For example, on a
     * phone with headsetInUse, speakerOn and Bluetooth Inactive, the third branch sets
     * headsetAndSpeakerInUse to true.
     */
    public void updateButtons(MediaState state) {
        setButtonActive(microphoneButton, state.microphoneOn);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (getButtonState() == ButtonState.Active) {
            setButtonActive(speakerButton, false);
            setButtonActive(bluetoothButton, true);
        }
        else if(isTablet && !AudioController.getInstance().isSpeakerAvailable()) {
            setButtonActive(speakerButton, true);
        } else if (headsetInUse && state.speakerOn) {
            headsetAndSpeakerInUse = true;
            setButtonActive(speakerButton, true);
        } else {
            setButtonActive(speakerButton, state.speakerOn);
            setButtonActive(bluetoothButton, false);
            headsetAndSpeakerInUse = false;
        }
    }

    /**
     * A null or empty string hides the matching view; any other text is shown. compareTo("") != 0
     * is the same test as a non-empty string.
     */
    void updateCharge(String setupCharge, String callCharge) {
        if (setupCharge != null && setupCharge.compareTo("") != 0) {
            connectionFeeView.setText(setupCharge);
            connectionFeeView.setVisibility(View.VISIBLE);
        } else {
            connectionFeeView.setVisibility(View.GONE);
        }

        if (callCharge != null && callCharge.compareTo("") != 0) {
            callingChargeView.setText(callCharge);
            callingChargeView.setVisibility(View.VISIBLE);
        } else {
            callingChargeView.setVisibility(View.GONE);
        }
    }

    /**
     * Both strings write the same qualityText, and callQuality is checked second, so it decides
     * the final text and visibility. With quality "Good" and an empty callQuality, the view ends
     * up hidden.
     */
    void updateQuality(String quality, String callQuality, int level) {
        if (qualityText != null) {
            if (quality != null && quality.compareTo("") != 0) {
                qualityText.setText(quality);
                qualityText.setVisibility(View.VISIBLE);
            } else {
                qualityText.setVisibility(View.GONE);
            }

            if (callQuality != null && callQuality.compareTo("") != 0) {
                qualityText.setText(callQuality);
                qualityText.setVisibility(View.VISIBLE);
            } else {
                qualityText.setVisibility(View.GONE);
            }
        }

        if (qualityBar != null) {
            // Maps a 0-10 level onto stars: 0-1 gives 1, 2-4 gives 2, 5-6 gives 3, 7-9 gives 4 and
            // 10 gives 5. Any other level leaves the rating as it was.
            switch (level) {
                case 1:
                case 0:
                    qualityBar.setRating(1);
                    break;
                case 2:
                case 3:
                case 4:
                    qualityBar.setRating(2);
                    break;
                case 5:
                case 6:
                    qualityBar.setRating(3);
                    break;
                case 7:
                case 8:
                case 9:
                    qualityBar.setRating(4);
                    break;
                case 10:
                    qualityBar.setRating(5);
                    break;
            }
        }
    }

    /**
     * Sets the Bluetooth row from the button state, then refreshes every button from the media
     * state. When Bluetooth is Active and the speaker is on, the speaker is toggled off so the two
     * outputs are not on together. It dereferences bluetoothLayout, so it must run after that view
     * is found.
     */
    void updateBluetoothState() {
        switch (getButtonState()) {
            case Active:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                if (getApp().mediaControl.getState().speakerOn)
                    getApp().mediaControl.toggleSpeaker();
                break;
            case Inactive:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                break;
            case NotClickable:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(false);
                break;
            case Hide:
                bluetoothLayout.setVisibility(View.GONE);
                break;
        }

        updateButtons(getApp().mediaControl.getState());
    }

    /**
     * Only the volume is passed on; the stream type is only logged.
     */
    @Override
    public void onVolumeChanged(int audioStreamType, int audioStreamVolume) {
        Logger.info("CALL", "audioStreamType: " + audioStreamType + ", volume: " + audioStreamVolume);
        AudioController.getInstance().setVolume(audioStreamVolume);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("VIEW", "Creating ActiveCall Fragment");

        if (greetingText == null) {
            greetingText = getResources().getString(R.string.hello);
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(getLayoutIds(), container, false);

        // On first creation the arguments take the place of saved state, so the same keys serve
        // both recreation and the first show. These are the keys that onPause and
        // onSaveInstanceState write.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        String setupCharge = null;
        String callCharge = null;

        if (savedInstanceState != null) {
            setupCharge = savedInstanceState.getString("setupcharge");
            callCharge = savedInstanceState.getString("charge");
            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
        }

        microphoneButton = v.findViewById(R.id.imagebuttonmicrophone);
        microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When VolumeController reports level 0, a microphone tap opens the debug settings
                // fragment instead of toggling the microphone.
                if(VolumeController.getInstance().getVolumeLevel(true) == 0) {
                    getBaseActivity().showFragment(DebugSettingsFragment.class, null);
                } else {
                    getApp().mediaControl.toggleMicrophone();
                    // The state is read after the toggle, so both the analytics event and the
                    // button refresh follow the new microphone value.
                    MediaState state = getApp().mediaControl.getState();
                    if (state.microphoneOn) {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                    } else {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                    }
                    updateButtons(state);
                }
            }
        });

        // This button is optional in the layout, hence the null check. It acts only in portrait,
        // toggling its own selected state and the keypad pane to match.
        dialerButton = v.findViewById(R.id.imagebuttondialer2);
        if (dialerButton != null) {
            dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

            dialerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                        setButtonActive(dialerButton, !dialerButton.isSelected());
                        toggleDtmfPane(dialerButton.isSelected());
                    }

                }
            });
        }

        bluetoothButton = v.findViewById(R.id.imagebuttonbluetooth);
        bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                // A tap while Inactive requests Bluetooth routing. A tap in any other state
                // (Active or NotClickable) requests it off. The state is then re-read to refresh
                // the row.
                boolean selected = getButtonState() == ButtonState.Inactive;
                setBluetoothRouting(selected);
                updateBluetoothState();
            }
        });

        speakerButton = v.findViewById(R.id.imagebuttonspeaker);
        speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bluetooth routing is released first. Otherwise updateButtons would keep showing
                // Bluetooth as active and the speaker as off after the toggle.
                if (getButtonState() == ButtonState.Active) {
                    setBluetoothRouting(false);
                }

                getApp().mediaControl.toggleSpeaker();
                MediaState state = getApp().mediaControl.getState();

                if (state.speakerOn) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                } else {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                }

                updateButtons(state);
            }
        });

        FloatingActionButton endCallButton = v.findViewById(R.id.fab_end_call);
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once endCall has run for this view.
                if (!endingCall) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
                    endCall();
                }
            }
        });

        FloatingActionButton hideActiveCall = v.findViewById(R.id.fab_hide_active_call);
        hideActiveCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands off to the activity's back handling; this handler does not end the call.
                getActivity().onBackPressed();
            }
        });

        FloatingActionButton selectedCallType = v.findViewById(R.id.fab_selected_call_type);
        selectedCallType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedIndex = dtmfPad.getSelectedIndex();
                dtmfPad.selectIndex(selectedIndex, true);
            }
        });

        // The pad is initialised against the inflated view before the call-type button's parent is
        // possibly hidden.
        dtmfPad = new DtmfPad(this);
        dtmfPad.init(v);
        // This application type has no call-type choice, so the button is hidden with its word.
        if (getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            ((View) selectedCallType.getParent()).setVisibility(View.GONE);
        }

        endingCall = false;
        initialized = false;

        numberInput = v.findViewById(R.id.number);
        numberOrNameInput = v.findViewById(R.id.number_or_name);
        Logger.info("FRAGMENT", "[" + this.getClass().getName() + "]onCreateView > textviewPhoneNumber: " + numberInput);

        durationView = v.findViewById(R.id.textviewduration);

        // For Connected, Ended or Idle, the duration comes from the start time. Any other state
        // shows zero, and if the volume level lies in 0 up to but not including lowVolumeLimit a
        // short toast warns the user. For example, level 45 shows the toast and level 60 does not.
        CallEventListener.CallState callState = getApp().communication.getCallState();
        if (callState == CallEventListener.CallState.Connected ||
                callState == CallEventListener.CallState.Ended || callState == CallEventListener.CallState.Idle) {
            updateDuration();
        } else {
            durationView.setText("0:00:00");
            int minVolumeLevel = 0;
            int lowVolumeLimit = 60;
            int volumeLevel = VolumeController.getInstance().getVolumeLevel(true);
            if (volumeLevel >= minVolumeLevel && volumeLevel < lowVolumeLimit) {
                String lowVolumeMsg = getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume);
                getApp().controller.showToast(lowVolumeMsg, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }

        // The text starts as the "measuring" string and the rating at 0 until the first quality
        // broadcast arrives.
        qualityText = v.findViewById(R.id.call_quality_text);
        if (qualityText != null) {
            qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            qualityText.setVisibility(View.VISIBLE);
        }

        qualityBar = v.findViewById(R.id.call_quality_value);
        if (qualityBar != null) {
            qualityBar.setRating(0);
        }

        connectionFeeView = v.findViewById(R.id.textviewConnectionFee);
        // The fee view only gets its text here and is not hidden. updateCharge below then sets the
        // text and visibility of both charge views from the communication layer.
        if (setupCharge != null && !(setupCharge.isEmpty())) {
            if (connectionFeeView != null) {
                connectionFeeView.setText(setupCharge);
            }
        }

        callingChargeView = v.findViewById(R.id.textviewCallingCharge);
        if (callingChargeView != null) {
            if (callCharge != null && !(callCharge.isEmpty())) {
                callingChargeView.setText(callCharge);
            } else {
                callingChargeView.setVisibility(View.GONE);
            }
        }

        // Looked up by name through getIdentifier, so a layout without that id yields null and the
        // view is skipped.
        callingStateView = v.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));
        if (callingStateView != null) {
            callingStateView.setVisibility(View.GONE);
        }

        // Show initial state
        {
            // currentCallState is still null here, so this always takes the changed branch. A
            // Connected call starts the timer one second later.
            CallEventListener.CallState initialState = getApp().communication.getCallState();
            updateCallState(initialState);
        }

        bluetoothLayout = v.findViewById(R.id.linearLayoutBluetooth);


        //Digit buttons
        digitButton1 = v.findViewById(R.id.imagebutton1);
        // Key clicks are silenced. Each key sends its tone to the call first, then echoes the
        // character into the visible number field.
        digitButton1.setSoundEffectsEnabled(false);
        digitButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("1");
                appendDigit("1");
            }
        });
        digitButton2 = v.findViewById(R.id.imagebutton2);
        digitButton2.setSoundEffectsEnabled(false);
        digitButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("2");
                appendDigit("2");
            }
        });
        digitButton3 = v.findViewById(R.id.imagebutton3);
        digitButton3.setSoundEffectsEnabled(false);
        digitButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("3");
                appendDigit("3");
            }
        });
        digitButton4 = v.findViewById(R.id.imagebutton4);
        digitButton4.setSoundEffectsEnabled(false);
        digitButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("4");
                appendDigit("4");
            }
        });
        digitButton5 = v.findViewById(R.id.imagebutton5);
        digitButton5.setSoundEffectsEnabled(false);
        digitButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("5");
                appendDigit("5");
            }
        });
        digitButton6 = v.findViewById(R.id.imagebutton6);
        digitButton6.setSoundEffectsEnabled(false);
        digitButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("6");
                appendDigit("6");
            }
        });
        digitButton7 = v.findViewById(R.id.imagebutton7);
        digitButton7.setSoundEffectsEnabled(false);
        digitButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("7");
                appendDigit("7");
            }
        });
        digitButton8 = v.findViewById(R.id.imagebutton8);
        digitButton8.setSoundEffectsEnabled(false);
        digitButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("8");
                appendDigit("8");
            }
        });
        digitButton9 = v.findViewById(R.id.imagebutton9);
        digitButton9.setSoundEffectsEnabled(false);
        digitButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("9");
                appendDigit("9");
            }
        });
        digitButton0 = v.findViewById(R.id.imagebutton0);
        digitButton0.setSoundEffectsEnabled(false);
        digitButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("0");
                appendDigit("0");
            }
        });
        poundButton = v.findViewById(R.id.imagebuttonpound);
        poundButton.setSoundEffectsEnabled(false);
        poundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("#");
                appendDigit("#");
            }
        });
        starButton = v.findViewById(R.id.imagebuttonstar);
        starButton.setSoundEffectsEnabled(false);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communication.sendDtmf("*");
                appendDigit("*");
            }
        });

        String callerNumber = getApp().communication.getCallerNumber();
        String callerName = getApp().communication.getCallerName();
        // A caller name that differs from the number, ignoring case, goes on top and is not
        // selectable, with the number shown below. Otherwise the number goes in numberOrNameInput
        // as selectable text and numberInput is blanked and made INVISIBLE, which points
        // appendDigit at numberOrNameInput.
        if (callerName != null && numberOrNameInput != null && callerName.compareToIgnoreCase(callerNumber) != 0) {
            Logger.info("ACTIVECALL", " -----====== SET Name: " + callerName + " AS PHONE NUMBER ======-----");

            numberOrNameInput.setText(callerName);
            numberOrNameInput.setTextIsSelectable(false);

            numberInput.setText(callerNumber);
            numberInput.setVisibility(View.VISIBLE);

        } else {
            if (numberOrNameInput != null) {
                Logger.info("ACTIVECALL", " -----====== SET PhoneNumber: " + callerNumber + " AS PHONE NUMBER ======-----");
                numberOrNameInput.setText(callerNumber);
                numberOrNameInput.setTextIsSelectable(true);

                //Hide phone number
                numberInput.setText("");
                numberInput.setVisibility(View.INVISIBLE);
            } else {
                // For layouts without number_or_name, the number is shown in numberInput.
                numberInput.setText(callerNumber);
                numberInput.setVisibility(View.VISIBLE);
            }
        }

        // Runs only after bluetoothLayout and bluetoothButton are both set, because it
        // dereferences them.
        updateBluetoothState();

        // Attached in onStart and detached in onDestroy. onStart runs after onCreateView, so the
        // router exists by the first attach.
        audioRouter = new AudioRouter(getContext());

        //----------------------------------------------------------------------------------------------
        // Update charge texts and contact avatar image
        CLock.getInstance().myLock();
        // The CLock is held while the charges and the contact are read. The finally block releases
        // it even if the lookup throws.
        try {
            updateCharge(getApp().communication.getSetupChargeText(), getApp().communication.getChargeText());

            avatarView = v.findViewById(R.id.imageviewavatar);
            contactInfo = getApp().contacts.lookup(getApp().communication.getCallerNumber());
            if (contactInfo != null) {
                // If both avatar options are enabled, the large avatar is set last and replaces
                // the small one.
                if (getApp().prefs.isEnabled(SettingKey.Option.show_SmallContactAvatars)) {
                    if (contactInfo.smallAvatar != null && avatarView != null) {
                        avatarView.setImageBitmap(contactInfo.smallAvatar);
                    }
                }
                if (getApp().prefs.isEnabled(SettingKey.Option.show_LargeContactAvatars)) {
                    if (contactInfo.largeAvatar != null && avatarView != null) {
                        avatarView.setImageBitmap(contactInfo.largeAvatar);
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the volume keys to the default stream, makes sure the screen is not left hidden
        // by the proximity sensor, and releases the audio router.
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        ScreenController.getInstance().setProximityHidden(getBaseActivity(), false);
        if (audioRouter != null)
            audioRouter.detach();
    }

    /**
     * Reads the ACTION_HEADSET_PLUG "state" extra, where 0 means unplugged and 1 means plugged. A
     * missing extra gives -1 and matches neither case, but the buttons are still refreshed. On
     * unplug, tablets switch to the speaker and keep headsetInUse true, while phones clear it. On
     * plug, the speaker stays on only if headsetAndSpeakerInUse was recorded.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            MediaState state = getApp().mediaControl.getState();
            switch (intent.getIntExtra("state", -1)) {
                case 0:
                    Logger.info("onreceive","off");

                    if(isTablet) {
                        state.speakerOn = true;
                        getApp().mediaControl.setSpeakerRouting(true);
                        headsetInUse = true;
                    } else {
                        headsetInUse = false;
                    }
                    headsetAndSpeakerInUse = false;

                    break;
                case 1:
                    Logger.info("onreceive", "on");
                    if(headsetAndSpeakerInUse) {
                        getApp().mediaControl.setSpeakerRouting(true);
                        state.speakerOn = true;
                    } else {
                        getApp().mediaControl.setSpeakerRouting(false);
                        state.speakerOn = false;
                    }
                    headsetInUse = true;
                    break;
            }
            updateButtons(state);
        }
    }

    @Override
    public void onDestroyView(){
        Logger.info("APPCOM", "[" + this.getClass().getName() + "] onDestroyView() > m_bEndingCall: " + endingCall);
        super.onDestroyView();
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume: it drops keep-screen-on, unregisters the headset receiver and stops the
        // timer.
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getApplicationContext().unregisterReceiver(this.headsetReceiver);
        synchronized(uiHandler) {
            uiHandler.removeCallbacks(timerRunnable);
        }
        // onResume reads the headset flags from the arguments, so they keep the current ones.
        if (getArguments() != null) {
            getArguments().putBoolean("headsetInUse", headsetInUse);
            getArguments().putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
        }
        synchronized (proximityListener) {
            // This return leaves onPause early, but the headset flags were already saved above, so
            // only the proximity unregistration is skipped.
            if(!VolumeController.getInstance().isSensorEnabled()) return;
            if(sensorList != null && sensorList.size() > 0)
            {
                DebugLog.log(this,"onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                sensorManager.unregisterListener(proximityListener);
                proximityRegistered = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on the application context. For a sticky broadcast such as
        // ACTION_HEADSET_PLUG, the last plug state is also delivered once registration completes.
        headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetPlugReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter,Context.RECEIVER_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);
        }

        CallEventListener.CallState callState = getApp().communication.getCallState();
        // Headset flags come from the arguments here, not from savedInstanceState; onPause keeps
        // them current there. updateButtons then re-applies them to the current media state.
        if(callState != CallEventListener.CallState.Ended && callState != CallEventListener.CallState.Idle) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                headsetInUse = bundle.getBoolean("headsetInUse");
                headsetAndSpeakerInUse = bundle.getBoolean("headsetAndSpeakerInUse");
            }

            updateButtons(getApp().mediaControl.getState());

            // onPause stopped the duration timer, so a connected call starts it again here.
            if (callState == CallEventListener.CallState.Connected) {
                synchronized (uiHandler) {
                    // A zero delay draws the duration right away rather than after a one-second
                    // gap.
                    uiHandler.postDelayed(timerRunnable, 0);
                }
            }

            // Keep screen always on
            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            synchronized (proximityListener) {
                // When the sensor option is off, this return skips only the registration, since it
                // is the last step.
                if(!VolumeController.getInstance().isSensorEnabled()) return;
                if(sensorList != null && sensorList.size() > 0)
                {
                    DebugLog.log(this,"onResume - REGISTER PROXIMITY LISTENER **************");
                    sensorManager.registerListener(proximityListener, (Sensor) sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                    proximityRegistered = true;
                }
            }
        } else {
            // The call is already Ended or Idle at resume, so an end is scheduled instead of
            // restoring the call UI. The fragment is found by its class-name tag in CallActivity's
            // manager, and the post runs on that activity's UI thread. endCallScheduled keeps the
            // runnable from being posted twice.
            if(!endCallScheduled) {
                CallActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = CallActivity.instance.getSupportFragmentManager();
                        ActiveCallDetailFragment activeCallDetailFragment = (ActiveCallDetailFragment) fragmentManager.findFragmentByTag(ActiveCallDetailFragment.class.getName());
                        if (activeCallDetailFragment != null) {
                            activeCallDetailFragment.scheduleEndCall();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the charge texts as currently shown, possibly empty, together with the headset
        // flags, under the keys that onCreateView reads back.
        outState.putString("setupcharge", connectionFeeView.getText().toString());
        outState.putString("charge", callingChargeView.getText().toString());
        outState.putBoolean("headsetInUse", headsetInUse);
        outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The router is null until onCreateView has run. Each attach passes the current route and
        // this fragment as listener.
        if (audioRouter != null)
           audioRouter.attach(AudioController.getInstance().getAudioRoute(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // A route request is acted on only while the fragment is visible and Bluetooth is on.
        subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                if (ActiveCallDetailFragment.this.isVisible()) {
                    if(getBluetoothState() == BluetoothState.BluetoothOn) {
                        routeAudio();
                    }
                }
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                // -1 marks a missing extra, and the broadcast is then ignored.
                int id = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);

                if (id != -1) {
                    CallEventListener.CallState state = CallEventListener.CallState.fromValue(id);
                    ActiveCallDetailFragment.this.updateCallState(state);
                }
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                // A null or empty string hides the matching charge view.
                updateCharge(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"), intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                // A missing quality level defaults to 0, which shows one star.
                updateQuality(intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"), intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"), intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0));
            }
        });

        subscription.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                Logger.info("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", ActiveCallDetailFragment.this.getFragmentTag()));
                // The teardown runs 1.5 seconds later through endCallRunnable. A repeat broadcast
                // while one is pending only stops the timer.
                scheduleEndCall();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastHub.Receiver() {
            @Override
            public void receive(Intent intent) {
                updateBluetoothState();
            }
        });

        // The superclass registers its own broadcasts after this fragment's.
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Shows the new call state and (re)starts the duration timer while connected
     *
     * @param newState New call state
     * @return true if the state changed to a state other than connected
     */
    public boolean updateCallState(CallEventListener.CallState newState) {
        // For a repeated Connected state, the timer is re-armed for one second, so exactly one
        // tick stays pending. The return value is true only for a changed state other than
        // Connected. For example, null to Ringing gives true, Ringing to Connected gives false,
        // and Connected to Connected gives false.
        if (currentCallState == newState) {
            if (newState == CallEventListener.CallState.Connected) {
                synchronized (uiHandler) {
                    uiHandler.removeCallbacks(timerRunnable);
                    uiHandler.postDelayed(timerRunnable, 1000);
                }

            }
        } else {
            if (callingStateView != null) {
                // Shows the communication layer's current state, not the newState argument.
                callingStateView.setText(getApp().communication.getCallState().toString());
                if (!callingStateView.isShown()) callingStateView.setVisibility(View.VISIBLE);

            }
            currentCallState = newState;

            switch (newState) {
                case Connected:
                    synchronized (uiHandler) {
                        uiHandler.removeCallbacks(timerRunnable);
                        uiHandler.postDelayed(timerRunnable, 1000);
                    }
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Stops the duration timer at once and posts endCallRunnable a single time, 1500 ms later. The
     * delayHandler is separate from uiHandler, so removing timer callbacks never cancels a pending
     * end.
     */
    public void scheduleEndCall() {
        uiHandler.removeCallbacks(timerRunnable);
        if(!endCallScheduled) {
            delayHandler.postDelayed(endCallRunnable, 1500);
            endCallScheduled = true;
        }
    }
}
