/*
 * Builds a debug settings screen from a layout and ties each group of controls to the store behind
 * it. onCreateView runs setup helpers that find views and attach listeners: trace and
 * mic-recording toggles write straight to getApp().prefs, and the audio-method and echo-canceller
 * radios write to MediaSettings. The test server fields, UDP disruption numbers and enforced codec
 * are copied into the controls by loadTestSettings from onResume and written back by
 * saveTestSettings from onPause, so onCreateView must have assigned those views first. The shown
 * calls into Connections, Media, CallControl, TraceManager and the app's communication and test
 * service sit inside a CLock myLock/myUnlock pair.
 */
package app.debugsettings;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.veldanor.history.BrandUi;
import com.itelsophtphone.contacts.R;

import app.communication.CallEventListener;

import audio.MediaSettings;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

import logging.DebugLog;
import logging.Logger;
import tracing.TraceManager;

/**
 * Debug settings detail pane. Its fields are assigned once in onCreateView's helpers and then read
 * by listeners and by the load/save pair driven by onResume and onPause.
 */
public class DebugSettingsFragment extends DetailBaseFragment {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private CheckBox logCatTraceBox;
    private CheckBox fileTraceBox;
    private CheckBox networkTraceBox;
    private EditText networkTraceAddress;
    private EditText networkTracePort;
    private RadioButton audioUnknownRadio;
    private RadioButton audioSlesRadio;
    private RadioButton audioJavaRadio;
    private RadioGroup audioMethodGroup;
    private RadioButton echoOffRadio;
    private RadioButton echoVccbRadio;
    private RadioButton echoNativeRadio;
    private RadioGroup echoCancellerGroup;
    private CheckBox codecCheckBox;
    private Spinner codecSpinner;
    /**
     * Codec list fetched once per view creation; list index equals spinner position, which
     * loadTestSettings uses to select a codec and saveTestSettings reads back through
     * getSelectedItem.
     */
    private ArrayList<Media.TCodec> supportedCodecs;
    private TextView resolutionView;
    private TextView scaleFactorView;
    private TextView pixelsPerInchView;
    private Button timerStartButton;
    private Button testAudioButton;
    private Button javaCrashButton;
    private EditText addressInput;
    private EditText portInput;
    private EditText addressSpInput;
    private EditText gatewayInput;
    private EditText vtpProxyInput;
    private EditText timeInput;
    private CheckBox sslCheckBox;
    private CheckBox vtpCheckBox;
    /**
     * The overrule boxes below each gate one input field, except sslVtpOverruleCheckBox, which
     * gates both sslCheckBox and vtpCheckBox; all six are themselves gated by
     * customSettingsCheckBox.
     */
    private CheckBox addressOverruleCheckBox;
    private CheckBox portOverruleCheckBox;
    private CheckBox addressSpOverruleCheckBox;
    private CheckBox gatewayOverruleCheckBox;
    private CheckBox vtpProxyOverruleCheckBox;
    private CheckBox sslVtpOverruleCheckBox;
    /**
     * Master switch: while unchecked, every overrule box and every server input is disabled,
     * whatever its own checked state.
     */
    private CheckBox customSettingsCheckBox;
    /**
     * Holds the most recently started timer; onFinish reads this field, not the timer instance it
     * runs on.
     */
    private CountDownTimer countDownTimer;
    private CheckBox recordMicCheckBox;
    private EditText udpDelayInput;
    private EditText udpDurationInput;

    /**
     * Sets the tab and body types used to place this fragment, and the title that onResume puts on
     * the toolbar.
     */
    public DebugSettingsFragment()
    {
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.DebugSettings;
        mTitle = "Debug Settings";
    }

    /**
     * Set sends the two typed numbers to startUdpDisruptionWatch; Clear sends 0 and 0, the same
     * values loadTestSettings shows when no watch exists.
     */
    private void setupUdpDisruptionControls(View view)
    {
        udpDelayInput = view.findViewById(R.id.inputSetUdpDiruptionDelay);
        udpDurationInput = view.findViewById(R.id.inputSetUdpDiruptionDuration);

        Button setUdpDiruption = view.findViewById(R.id.ButtonetUdpDiruptionSet);
        setUdpDiruption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                CLock.getInstance().myLock();
                try
                {
                    // Integer.decode accepts decimal, a 0x or # hex prefix and a leading-zero
                    // octal, so "010" becomes 8 and "0x10" becomes 16. Both fields are decoded
                    // before the call, so an empty or non-numeric field throws
                    // NumberFormatException, which the catch below reports, and the watch is left
                    // as it was.
                    getApp().communication.startUdpDisruptionWatch(Integer.decode(udpDelayInput.getText().toString()), Integer.decode(udpDurationInput.getText().toString()));
                }
                catch (Throwable e)
                {
                    Logger.report("SetTestCallUdpDisruption", e);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        Button clearUdpDiruption = view.findViewById(R.id.ButtonetUdpDiruptionClear);
        clearUdpDiruption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                CLock.getInstance().myLock();
                try
                {
                    getApp().communication.startUdpDisruptionWatch(0, 0);
                }
                catch (Throwable e)
                {
                    Logger.report("SetTestCallUdpDisruption CLEAR", e);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Static so onCreateView can pass it to inflate without instance state.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_debugsettings;
    }

    /**
     * Fetches the codec list under the lock, then gives the spinner an adapter that reads
     * supportedCodecs on every call. loadTestSettings and saveTestSettings both depend on this
     * having run first.
     */
    private void setupCodecSpinner(final View view)
    {
        CLock.getInstance().myLock();
        try
        {
            supportedCodecs = Media.getInstance().GetSupportedCodecs();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        codecCheckBox = view.findViewById(R.id.Codec_checkbox);

        codecSpinner  = view.findViewById(R.id.Codec_spinner);
        if (codecSpinner != null)
        {
            // Tints the spinner's background drawable with the ContentImage colour, SRC_ATOP
            // keeping the drawable's shape.
            codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
            // The observer methods are empty, so the spinner is never told of list changes;
            // supportedCodecs is only replaced when this setup runs again for a new view.
            codecSpinner.setAdapter(new SpinnerAdapter()
            {
                @Override
                public int getCount()
                {
                    return supportedCodecs.size();
                }

                @Override
                public View getDropDownView(int i, View view, ViewGroup viewGroup)
                {
                    // The drop-down rows reuse getView, so the open list and the closed spinner
                    // show the same description text.
                    return getView(i, view, viewGroup);
                }

                @Override
                public Object getItem(int i)
                {
                    return supportedCodecs.get(i);
                }

                @Override
                public long getItemId(int i)
                {
                    // Ids come from hashCode and hasStableIds returns false, so the spinner does
                    // not rely on an id staying tied to one position.
                    return supportedCodecs.get(i).hashCode();
                }

                @Override
                public int getItemViewType(int i)
                {
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup)
                {
                    // A recycled view is cast straight to TextView; this is sound because the
                    // adapter reports a single view type and getView only ever returns TextViews.
                    // A null convertView gets a new TextView.
                    TextView    text_view   = (TextView)view;

                    if (text_view == null)
                    {
                        text_view   = new TextView(getActivity());
                    }

                    Media.TCodec  codec = supportedCodecs.get(i);

                    text_view.setText(codec.getDescription());
                    // The tag keeps the codec object on the row view alongside its description.
                    text_view.setTag(codec);

                    return text_view;
                }

                @Override
                public int getViewTypeCount()
                {
                    return 1;
                }

                @Override
                public boolean hasStableIds()
                {
                    return false;
                }

                @Override
                public boolean isEmpty()
                {
                    return supportedCodecs.isEmpty();
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer)
                {
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer)
                {
                }
            });
        }
    }

    /**
     * Throws a RuntimeException from the click handler with nothing here to catch it, so it leaves
     * the UI thread's click dispatch uncaught.
     */
    private void setupCrashButton(View view)
    {
        javaCrashButton = view.findViewById(R.id.JavaCrash);
        javaCrashButton.setOnClickListener(new View.OnClickListener()   {
            @Override
            public void onClick(View view)
            {
                throw new RuntimeException();
            }
        });
    }

    /**
     * Finds the server inputs and wires the two-level enable scheme: the master box enables the
     * overrule boxes, and each overrule box enables its input. The master listener reads the
     * overrule box fields, which are assigned further down; this holds because no check change can
     * fire before this method returns.
     */
    private void setupServerInputs(View view)
    {
        addressInput = view.findViewById(R.id.Input_Address);
        portInput = view.findViewById(R.id.Input_Port);
        addressSpInput = view.findViewById(R.id.Input_Address_SP);
        gatewayInput = view.findViewById(R.id.Input_Gateway);
        vtpProxyInput = view.findViewById(R.id.Input_VTP_Proxy);
        sslCheckBox = view.findViewById(R.id.SSL_checkbox);
        vtpCheckBox = view.findViewById(R.id.VTP_checkbox);
        customSettingsCheckBox = view.findViewById(R.id.use_custom_settings_checkbox);
        customSettingsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // On: the overrule boxes become usable and each input follows its own box. For
                // example, address box checked and port box unchecked leaves the address editable
                // and the port greyed.
                if (b)
                {
                    addressOverruleCheckBox.setEnabled(true);
                    portOverruleCheckBox.setEnabled(true);
                    addressSpOverruleCheckBox.setEnabled(true);
                    gatewayOverruleCheckBox.setEnabled(true);
                    vtpProxyOverruleCheckBox.setEnabled(true);
                    sslVtpOverruleCheckBox.setEnabled(true);

                    addressInput.setEnabled(addressOverruleCheckBox.isChecked());
                    portInput.setEnabled(portOverruleCheckBox.isChecked());
                    addressSpInput.setEnabled(addressSpOverruleCheckBox.isChecked());
                    gatewayInput.setEnabled(gatewayOverruleCheckBox.isChecked());
                    vtpProxyInput.setEnabled(vtpProxyOverruleCheckBox.isChecked());
                    sslCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
                    vtpCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
                } else {
                    addressInput.setEnabled(false);
                    portInput.setEnabled(false);
                    addressSpInput.setEnabled(false);
                    gatewayInput.setEnabled(false);
                    vtpProxyInput.setEnabled(false);
                    addressOverruleCheckBox.setEnabled(false);
                    portOverruleCheckBox.setEnabled(false);
                    addressSpOverruleCheckBox.setEnabled(false);
                    gatewayOverruleCheckBox.setEnabled(false);
                    vtpProxyOverruleCheckBox.setEnabled(false);
                    sslVtpOverruleCheckBox.setEnabled(false);
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);
                }
            }
        });

        addressOverruleCheckBox = view.findViewById(R.id.Input_Address_checkbox);
        addressOverruleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Android calls this synchronously when setChecked changes the state, so
                // loadTestSettings' programmatic setChecked also updates the field here.
                if (b)
                {
                    addressInput.setEnabled(true);
                } else {
                    addressInput.setEnabled(false);
                }
            }
        });

        portOverruleCheckBox = view.findViewById(R.id.Input_Port_checkbox);
        portOverruleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Same pattern as the address box: port input enabled exactly while this box is
                // checked.
                if (b)
                {
                    portInput.setEnabled(true);
                } else {
                    portInput.setEnabled(false);
                }
            }
        });

        addressSpOverruleCheckBox = view.findViewById(R.id.Input_Address_SP_checkbox);
        addressSpOverruleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Same pattern for the service processor address input.
                if (b)
                {
                    addressSpInput.setEnabled(true);
                } else {
                    addressSpInput.setEnabled(false);
                }
            }
        });

        gatewayOverruleCheckBox = view.findViewById(R.id.Input_Gateway_checkbox);
        gatewayOverruleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Same pattern for the gateway address input.
                if (b)
                {
                    gatewayInput.setEnabled(true);
                } else {
                    gatewayInput.setEnabled(false);
                }
            }
        });

        vtpProxyOverruleCheckBox = view.findViewById(R.id.Input_VTP_Proxy_checkbox);
        vtpProxyOverruleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Same pattern for the VTP proxy input.
                if (b)
                {
                    vtpProxyInput.setEnabled(true);
                } else {
                    vtpProxyInput.setEnabled(false);
                }
            }
        });

        sslVtpOverruleCheckBox = view.findViewById(R.id.Input_SSL_VTP_checkbox);
        sslVtpOverruleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // One box drives two controls: the SSL and VTP checkboxes are enabled or disabled
                // together.
                if (b)
                {
                    sslCheckBox.setEnabled(true);
                    vtpCheckBox.setEnabled(true);
                } else {
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);
                }
            }
        });

        // Applies the initial enable state from the layout's default check states;
        // loadTestSettings later changes the checks from stored settings in onResume.
        if (customSettingsCheckBox.isChecked())
        {
            addressOverruleCheckBox.setEnabled(true);
            portOverruleCheckBox.setEnabled(true);
            addressSpOverruleCheckBox.setEnabled(true);
            gatewayOverruleCheckBox.setEnabled(true);
            vtpProxyOverruleCheckBox.setEnabled(true);
            sslVtpOverruleCheckBox.setEnabled(true);

            addressInput.setEnabled(addressOverruleCheckBox.isChecked());
            portInput.setEnabled(portOverruleCheckBox.isChecked());
            addressSpInput.setEnabled(addressSpOverruleCheckBox.isChecked());
            gatewayInput.setEnabled(gatewayOverruleCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyOverruleCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
        } else {
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            addressSpInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            addressOverruleCheckBox.setEnabled(false);
            portOverruleCheckBox.setEnabled(false);
            addressSpOverruleCheckBox.setEnabled(false);
            gatewayOverruleCheckBox.setEnabled(false);
            vtpProxyOverruleCheckBox.setEnabled(false);
            sslVtpOverruleCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
    }

    /**
     * Fills three labels from the default display's metrics; a label missing from the layout is
     * skipped.
     */
    private void setupDisplayInfo(View view)
    {
        resolutionView      = view.findViewById(R.id.Resolution);
        scaleFactorView     = view.findViewById(R.id.ScaleFactor);
        pixelsPerInchView = view.findViewById(R.id.PixelsPerInch);

        DisplayMetrics  display_metrics = new DisplayMetrics();

        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

        if (resolutionView != null)
        {
            // Diagonal in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2) using float division. For 1080 x
            // 1920 at 420 dpi on both axes: 2.571^2 + 4.571^2 = 6.61 + 20.90 = 27.51, root 5.245,
            // shown with %.1f as 5.2 in the default locale's decimal format.
            String  resolution      = Integer.toString(display_metrics.widthPixels) + " x " + Integer.toString(display_metrics.heightPixels) + " (" + String.format("%.1f", Math.sqrt(Math.pow(display_metrics.widthPixels / display_metrics.xdpi, 2) + Math.pow(display_metrics.heightPixels / display_metrics.ydpi, 2))) + " inch" + ")";

            String  resolution_text = getBaseResources().getString(R.string.debug_resolution) + " " + resolution;

            resolutionView.setText(resolution_text);
        }

        if (scaleFactorView != null)
        {
            String  resource_qualifier = "";

            // Buckets the density factor by upper bound, first match wins: 2.625 is above 2.0 and
            // at most 3.0, so it shows XXHDPI. A value at or below 0.75, including zero, lands in
            // LDPI. NaN fails every comparison and leaves the qualifier empty.
            if (display_metrics.density <= 0.75)
            {
                resource_qualifier = "LDPI";
            } else if (display_metrics.density <= 1.0)
            {
                resource_qualifier = "MDPI";
            } else if (display_metrics.density <= 1.5)
            {
                resource_qualifier = "HDPI";
            } else if (display_metrics.density <= 2.0)
            {
                resource_qualifier = "XHDPI";
            } else if (display_metrics.density <= 3.0)
            {
                resource_qualifier = "XXHDPI";
            } else if (display_metrics.density <= 4.0)
            {
                resource_qualifier = "XXXHDPI";
            } else if (display_metrics.density > 4.0)
            {
                resource_qualifier = "UNKNOWN";
            }

            String  scale_text = getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(display_metrics.density) + " (" + resource_qualifier + ")";

            scaleFactorView.setText(scale_text);
        }

        if (pixelsPerInchView != null)
        {
            // Pixels divided by density give dp: 1080 / 2.625 = 411.43, so a 1080 x 1920 screen at
            // density 2.625 reads as 411.43 x 731.43 dp.
            float   widthDpi = display_metrics.widthPixels / display_metrics.density;
            float   heightDpi = display_metrics.heightPixels / display_metrics.density;
            Logger.info("METRICS", "Width: dp" + widthDpi + " Height: " + heightDpi + "dp");

            // smallestScreenWidthDp comes from the resource configuration, not from the metrics
            // above, so the label shows both sources side by side.
            int     smallestDpWidth = getResources().getConfiguration().smallestScreenWidthDp;
            String  itemValue       = getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(display_metrics.densityDpi) + " ( sw" + smallestDpWidth + "dp -> " + widthDpi + " x " + heightDpi + " )";

            pixelsPerInchView.setText(itemValue);
        }
    }

    /**
     * Maps the stored audio method to a radio button (-1 unknown, 1 SLES, 0 Java); any other value
     * leaves the group unchecked. The group is checked before the listeners are attached, so this
     * initial selection does not write back to MediaSettings.
     */
    private void setupAudioMethod(View view)
    {
        int audioMethod = MediaSettings.getInstance().getAudioMethod();


        audioMethodGroup = view.findViewById(R.id.RadioGroup_AudioMethode);
        if (audioMethod == -1)
        {
            audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
        }
        if (audioMethod == 1)
        {
            audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
        }
        if (audioMethod == 0)
        {
            audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);
        }

        audioUnknownRadio = view.findViewById(R.id.RadioButton_UnknownAudioMethode);
        audioUnknownRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // A RadioGroup switch fires the old button with false and the new one with true;
                // only the true call writes, so each switch stores one value.
                if (isChecked)
                {
                    MediaSettings.getInstance().setAudioMethod(-1);
                }
            }
        });

        audioSlesRadio = view.findViewById(R.id.RadioButton_SLESAudioMethode);
        audioSlesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    MediaSettings.getInstance().setAudioMethod(1);
                }
            }
        });

        audioJavaRadio = view.findViewById(R.id.RadioButton_JavaAudioMethode);
        audioJavaRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    MediaSettings.getInstance().setAudioMethod(0);
                }
            }
        });
    }
    /**
     * Same scheme as setupAudioMethod for the echo canceller: -1 off, 0 VCCB, 1 native, with
     * unmatched values leaving no button checked. The initial check again comes before the
     * listeners, so loading does not write back.
     */
    private void setupEchoCanceller(View view)
    {
        echoCancellerGroup = view.findViewById(R.id.RadioGroup_EchoCanceller);

        int audioMethod = MediaSettings.getInstance().getEchoCanceller();

        switch (audioMethod)
        {
            case -1:
                echoCancellerGroup.check(R.id.RadioButton_EC_Off);
                break;
            case 0:
                echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
                break;
            case 1:
                echoCancellerGroup.check(R.id.RadioButton_EC_Native);
                break;
        }

        echoOffRadio = view.findViewById(R.id.RadioButton_EC_Off);
        echoOffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Writes only when this button becomes checked, ignoring the unchecked call from
                // the button being left.
                if (isChecked)
                {
                    MediaSettings.getInstance().setEchoCanceller(-1);
                }
            }
        });

        echoVccbRadio = view.findViewById(R.id.RadioButton_EC_VCCB);
        echoVccbRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    MediaSettings.getInstance().setEchoCanceller(0);
                }
            }
        });

        echoNativeRadio = view.findViewById(R.id.RadioButton_EC_Native);
        echoNativeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    MediaSettings.getInstance().setEchoCanceller(1);
                }
            }
        });
    }

    /**
     * Two layers of catching: an error while opening the list on click is logged with
     * Logger.exception, and a setup failure such as a missing button is reported so the rest of
     * onCreateView still runs.
     */
    private void setupEventListButton(View view)
    {
        try
        {
            Button b = view.findViewById(R.id.ButtonShowEventList);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        showEventList();
                    } catch (Throwable e) {
                        Logger.exception("MobileVoip", "", e);
                    }
                }
            });
        }
        catch (Throwable e)
        {
            Logger.report("mobilevoip", e);
        }
    }

    /**
     * Opens a new OverviewFragment as a detail pane, with no bundle, through the host listener.
     */
    private void setupOverviewButton(View view)
    {
        try
        {
            Button b = view.findViewById(R.id.ButtonShowOverview);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // m_onItemSelectedListener is null after onDetach, so a click then would
                        // throw here and be caught and logged below.
                        m_onItemSelectedListener.onDisplayDetailFragment(null, DebugSettingsFragment.this, new OverviewFragment(), null, false);
                    } catch (Throwable e) {
                        Logger.exception("MobileVoip", "", e);
                    }
                }
            });
        }
        catch (Throwable e)
        {
            Logger.report("mobilevoip", e);
        }
    }

    /**
     * Runs the native interface's TestFunction under the lock. There is no catch: an exception
     * still goes through finally, which leaves DebugLog and then unlocks, the reverse of the entry
     * order, before propagating.
     */
    private void setupTestAudioButton(View view)
    {
        testAudioButton = view.findViewById(R.id.ButtonTestAudio);
        testAudioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    CJavaVoipCommonCodebaseItf.getInstance().TestFunction();
                }
                finally
                {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Starts a countdown whose length in milliseconds is decoded from the time field, marking the
     * test service as running for that time.
     */
    private void setupTimerButton(View view)
    {
        timeInput = view.findViewById(R.id.inputSetTime);

        timerStartButton = view.findViewById(R.id.ButtonTimerStart);
        timerStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                CLock.getInstance().myLock();
                try
                {
                    // The tick interval is 1 ms and onTick is empty, so only onFinish matters.
                    // Integer.decode means "5000" and "0x1388" both give a 5-second timer; a bad
                    // value throws before any timer exists and is silently caught below, leaving
                    // the running flag unchanged.
                    countDownTimer = new CountDownTimer(Integer.decode(timeInput.getText().toString()), 1)
                    {
                        @Override
                        public void onTick(long millisUntilFinished)
                        {

                        }

                        @Override
                        public void onFinish()
                        {
                            // Clears the running flag when the countdown ends; any failure is
                            // swallowed, and the lock is released after the try rather than in a
                            // finally.
                            CLock.getInstance().myLock();
                            try {
                                getApp().testService.setTestRunning(false);
                                countDownTimer.cancel();
                            } catch (Throwable e) {

                            }
                            CLock.getInstance().myUnlock();
                        }
                    };

                    countDownTimer.start();
                    // The timer is started before the flag is set; the flag is set on the UI
                    // thread while onFinish, also on the UI thread, clears it later.
                    getApp().testService.setTestRunning(true);
                }
                catch (Throwable e)
                {

                }
                CLock.getInstance().myUnlock();

            }
        });
    }

    /**
     * Loads trace settings from prefs (address "" , port 7600, network off, LogCat on, file off
     * when unset) and wires controls that write them back. All initial setText and setChecked
     * calls come before the listeners and watchers are added, so loading never triggers a write.
     */
    private void setupTraceSettings(View view)
    {
        logCatTraceBox = view.findViewById(R.id.checkbox_logcattrace);
        fileTraceBox = view.findViewById(R.id.checkbox_filetrace);
        networkTraceBox = view.findViewById(R.id.checkbox_networktrace);
        networkTraceAddress = view.findViewById(R.id.edittext_networktraces_adress);
        networkTracePort = view.findViewById(R.id.edittext_networktraces_port);

        networkTraceAddress.setText(getApp().prefs.getString("NetworkTraces_IP", ""));
        networkTracePort.setText(Integer.toString(getApp().prefs.getInt("NetworkTraces_port", 7600)));
        networkTraceBox.setChecked(getApp().prefs.getBoolean("NetworkTraces_enabled", false));
        networkTraceBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    // Enabling requires both fields to be non-empty. Otherwise a toast is shown
                    // and setChecked(false) re-enters this listener synchronously with b false,
                    // which takes the disable branch and stores enabled = false.
                    if (b)
                    {
                        if (networkTraceAddress.getText().toString().isEmpty())
                        {
                            getApp().controller.showToast("Before enabling network traces fill in the IP-adress field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceBox.setChecked(false);
                        } else if (networkTracePort.getText().toString().isEmpty())
                        {
                            getApp().controller.showToast("Before enabling network traces fill in the port field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceBox.setChecked(false);
                        } else {
                            getApp().prefs.putString("NetworkTraces_IP", networkTraceAddress.getText().toString());
                            // parseInt, unlike the decode calls elsewhere, rejects "0x1F"; a
                            // non-numeric port throws out of this listener after the finally block
                            // unlocks. All three prefs are written before updateNetworkTrace is
                            // called.
                            getApp().prefs.putInt("NetworkTraces_port", Integer.parseInt(networkTracePort.getText().toString()));
                            getApp().prefs.putBoolean("NetworkTraces_enabled", true);
                            TraceManager.getInstance().updateNetworkTrace();
                        }
                    } else {
                        // Disabling always stores false and refreshes the trace; the
                        // setChecked(false) does not fire again because the box is already
                        // unchecked.
                        networkTraceBox.setChecked(false);
                        getApp().prefs.putBoolean("NetworkTraces_enabled", false);
                        TraceManager.getInstance().updateNetworkTrace();
                    }
                } finally {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        logCatTraceBox.setChecked(getApp().prefs.getBoolean("LogCatTraces_enabled", true));
        logCatTraceBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    // The pref is written before updateLogCatTrace is called, with the new checked
                    // state as its value.
                    getApp().prefs.putBoolean("LogCatTraces_enabled", b);
                    TraceManager.getInstance().updateLogCatTrace();
                } finally {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        fileTraceBox.setChecked(getApp().prefs.getBoolean("FileTraces_enabled", false));
        fileTraceBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    // Same order as LogCat: pref first, then updateFileTrace.
                    getApp().prefs.putBoolean("FileTraces_enabled", b);
                    TraceManager.getInstance().updateFileTrace();
                } finally {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        networkTraceAddress.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Runs on every edit, including clearing the field to "", and refreshes the network
            // trace even while the network trace box is off.
            @Override
            public void afterTextChanged(Editable editable)
            {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    getApp().prefs.putString("NetworkTraces_IP", networkTraceAddress.getText().toString());
                    TraceManager.getInstance().updateNetworkTrace();
                } finally {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        networkTracePort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    int     network_port;

                    try
                    {
                        // An empty or non-numeric port, such as "" or "76a", makes parseInt throw
                        // and the return below skips the write, keeping the last stored port; the
                        // return still runs the finally block, so DebugLog is left and the lock
                        // released.
                        network_port  = Integer.parseInt(networkTracePort.getText().toString());
                    } catch (NumberFormatException e)
                    {
                        return;
                    }


                    getApp().prefs.putInt("NetworkTraces_port", network_port);
                    TraceManager.getInstance().updateNetworkTrace();
                } finally {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Hides main_pane through BrandUi; does nothing before the view exists, after it is destroyed,
     * or when the layout has no main_pane.
     */
    @Override
    public void hideMainPane()  {
        if (getView() != null) {
            View main_pane = getView().findViewById(R.id.main_pane);
            if (main_pane != null) {
                BrandUi.visible(main_pane, View.GONE);
            }
        }
    }

    /**
     * Opens an EventListFragment with a bundle holding the Events list type value and the sNumber
     * of a newly built CUniqueNr as ClientId. Needs m_onItemSelectedListener to be set, so it only
     * works while attached.
     */
    public void showEventList() {
        IConfigurationStorage.CUniqueNr nr = new IConfigurationStorage.CUniqueNr();

        Bundle bundle = new Bundle();
        bundle.putInt("ListType", EventListType.Events.m_iValue);
        bundle.putString("ClientId", nr.sNumber);

        m_onItemSelectedListener.onDisplayDetailFragment(bundle, DebugSettingsFragment.this, new EventListFragment(), null, false);
    }

    /**
     * Copies the stored test server, service processor and gateway settings, the UDP disruption
     * watch and the enforced codec into the controls under the lock, then reapplies enable states
     * outside it. Needs the views from setupServerInputs, setupUdpDisruptionControls and
     * setupCodecSpinner.
     */
    public void loadTestSettings()
    {
        CLock.getInstance().myLock();
        try
        {
            Connections.TestConnectionServer testConnectionServerSetting = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor testServiceProcessorSetting = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway testVoipGatewaySetting = Connections.getInstance().GetTestVoipGateway();

            // setChecked here fires the setupServerInputs listeners whenever a state changes, so
            // enable states shift while the fields are being filled.
            customSettingsCheckBox.setChecked(testConnectionServerSetting.use_custom_settings);
            addressInput.setText(testConnectionServerSetting.address);
            addressOverruleCheckBox.setChecked(testConnectionServerSetting.overrule_address);
            // The port is shown in decimal; saveTestSettings reads it back with Integer.decode, so
            // an unedited field decodes to the same number and causes no write.
            portInput.setText(Integer.toString(testConnectionServerSetting.port));
            portOverruleCheckBox.setChecked(testConnectionServerSetting.overrule_port);
            addressSpInput.setText(testServiceProcessorSetting.address);
            addressSpOverruleCheckBox.setChecked(testServiceProcessorSetting.overrule_address);
            gatewayInput.setText(testVoipGatewaySetting.address);
            gatewayOverruleCheckBox.setChecked(testVoipGatewaySetting.overrule_address);
            vtpProxyInput.setText(testConnectionServerSetting.vtpProxy);
            vtpProxyOverruleCheckBox.setChecked(testConnectionServerSetting.overrule_vtpProxy);
            sslCheckBox.setChecked(testConnectionServerSetting.ssl);
            vtpCheckBox.setChecked(testConnectionServerSetting.vtp);
            sslVtpOverruleCheckBox.setChecked(testConnectionServerSetting.overrule_ssl_vtp);


            // With no watch the fields show "0", matching what the Clear button sends.
            CallEventListener.DisruptionWatch disruption = getApp().communication.getUdpDisruptionWatch();
            if (disruption != null)
            {
                udpDelayInput.setText(Integer.toString(disruption.getFirstInterval()));
                udpDurationInput.setText(Integer.toString(disruption.getSecondInterval()));
            }
            else
            {
                udpDelayInput.setText("0");
                udpDurationInput.setText("0");
            }

            // A null enforced codec unchecks the codec box, so saveTestSettings will then reset
            // enforcement on the next pause.
            Media.TCodec  enforced_codec = CallControl.getInstance().GetEnforcedCodec();

            if (enforced_codec != null)
            {
                if (codecCheckBox != null)
                {
                    codecCheckBox.setChecked(true);
                }
                // Matches on codec, data rate, frame time and sample rate rather than the object
                // reference, and the first matching index wins. With no match the box is still
                // checked but the spinner keeps its current selection.
                for (int i = 0; i < supportedCodecs.size(); i++)
                {
                    Media.TCodec  codec = supportedCodecs.get(i);
                    if (enforced_codec.getCodec() == codec.getCodec() && enforced_codec.getDataRate() == codec.getDataRate() && enforced_codec.getFrameTime() == codec.getFrameTime() && enforced_codec.getSampleRate() == codec.getSampleRate())
                    {
                        if (codecSpinner != null)
                        {
                            // The false argument selects without animation.
                            codecSpinner.setSelection(i, false);
                        }
                        break;
                    }
                }
            }
            else
            {
                if (codecCheckBox != null)
                {
                    codecCheckBox.setChecked(false);
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        // Reapplies enable states from the now-loaded checkboxes after releasing the lock,
        // covering boxes whose state did not change and so fired no listener.
        if (customSettingsCheckBox.isChecked())
        {
            addressInput.setEnabled(addressOverruleCheckBox.isChecked());
            portInput.setEnabled(portOverruleCheckBox.isChecked());
            addressSpInput.setEnabled(addressSpOverruleCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyOverruleCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
        } else {
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            addressSpInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            addressOverruleCheckBox.setEnabled(false);
            portOverruleCheckBox.setEnabled(false);
            addressSpOverruleCheckBox.setEnabled(false);
            vtpProxyOverruleCheckBox.setEnabled(false);
            sslVtpOverruleCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
    }

    /**
     * Stores the host activity as the listener the overview and event list buttons use; onDetach
     * clears it again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }
    }

    /**
     * Returns false when the child back stack is empty so the caller handles Back; otherwise pops
     * one entry and returns true. An exception is logged and still returns true, marking the press
     * as consumed.
     */
    @Override
    public boolean onBackPressed() {

        // Let's first try to go back in the back stack
        try {
            if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
                return false;
            }
            getChildFragmentManager().popBackStack();
        } catch (Exception e) {
            Logger.error("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
        }

        return true;
    }

    /**
     * Inflates the layout and runs each setup helper once. The server, UDP and codec setups must
     * run here, before onResume calls loadTestSettings, because that method dereferences the
     * fields they assign.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating DebugSettings Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        setupDisplayInfo(view);
        setupEchoCanceller(view);
        setupAudioMethod(view);
        setupCodecSpinner(view);
        setupRecordMic(view);
        setupTraceSettings(view);
        setupServerInputs(view);
        setupUdpDisruptionControls(view);

        setupTimerButton(view);
        setupOverviewButton(view);
        setupEventListButton(view);
        setupTestAudioButton(view);
        setupCrashButton(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later button clicks cannot reach a detached host; the click handlers
        // catch the resulting exception.
        m_onItemSelectedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause writes any edits back before the screen is left or covered.
        saveTestSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so values changed elsewhere while paused replace what the
        // controls showed.
        loadTestSettings();

        getBaseActivity().getToolbar().setTitle(mTitle);
    }

    /**
     * Compares each control with the stored test settings and writes all three only when something
     * differs; the enforced codec is written on every call, either set from the spinner or reset.
     */
    public void saveTestSettings()
    {
        CLock.getInstance().myLock();
        try
        {
            Connections.TestConnectionServer testConnectionServerSetting = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor testServiceProcessorSetting = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway testVoipGatewaySetting = Connections.getInstance().GetTestVoipGateway();
            // An empty or unparsable port field keeps the stored port.
            int port = testConnectionServerSetting.port;
            try
            {
                port = Integer.decode(portInput.getText().toString());
            }
            catch (NumberFormatException e)
            {
                Logger.report("SaveTestSettings", e);
            }

            // only store the connection settings when one of them changed
            if (customSettingsCheckBox.isChecked() != testConnectionServerSetting.use_custom_settings ||
                    addressInput.getText().toString().compareTo(testConnectionServerSetting.address) != 0 ||
                    addressOverruleCheckBox.isChecked() != testConnectionServerSetting.overrule_address ||
                    port != testConnectionServerSetting.port ||
                    portOverruleCheckBox.isChecked() != testConnectionServerSetting.overrule_port ||
                    addressSpInput.getText().toString().compareTo(testServiceProcessorSetting.address) != 0 ||
                    addressSpOverruleCheckBox.isChecked() != testServiceProcessorSetting.overrule_address ||
                    gatewayInput.getText().toString().compareTo(testVoipGatewaySetting.address) != 0 ||
                    gatewayOverruleCheckBox.isChecked() != testVoipGatewaySetting.overrule_address ||
                    vtpProxyInput.getText().toString().compareTo(testConnectionServerSetting.vtpProxy) != 0 ||
                    vtpProxyOverruleCheckBox.isChecked() != testConnectionServerSetting.overrule_vtpProxy ||
                    sslCheckBox.isChecked() != testConnectionServerSetting.ssl ||
                    vtpCheckBox.isChecked() != testConnectionServerSetting.vtp ||
                    sslVtpOverruleCheckBox.isChecked() != testConnectionServerSetting.overrule_ssl_vtp)
            {
                // All three test settings are written together whenever any field differs, and
                // each setter gets the same custom-settings flag. The port went through
                // Integer.decode, so "0x1F40" and "8000" store the same number.
                Connections.getInstance().SetTestConnectionServer(customSettingsCheckBox.isChecked(), addressInput.getText().toString(), addressOverruleCheckBox.isChecked(), port, portOverruleCheckBox.isChecked(), vtpProxyInput.getText().toString(), vtpProxyOverruleCheckBox.isChecked(), sslCheckBox.isChecked(), vtpCheckBox.isChecked(), sslVtpOverruleCheckBox.isChecked());
                Connections.getInstance().SetTestServiceProcessor(customSettingsCheckBox.isChecked(), addressSpInput.getText().toString(), addressSpOverruleCheckBox.isChecked());
                Connections.getInstance().SetTestVoipGateway(customSettingsCheckBox.isChecked(), gatewayInput.getText().toString(), gatewayOverruleCheckBox.isChecked());
            }

            // Enforcement is set only when the codec box is checked and both views exist;
            // otherwise it is reset, so unchecking the box clears the enforced codec on the next
            // pause.
            if ((codecCheckBox != null) && codecCheckBox.isChecked() && (codecSpinner != null))
            {
                // getSelectedItem returns the adapter's getItem result, which is the
                // supportedCodecs entry at the selected position.
                Media.TCodec  enforced_codec = (Media.TCodec)codecSpinner.getSelectedItem();

                CallControl.getInstance().SetEnforcedCodec(enforced_codec);
            }
            else
            {
                CallControl.getInstance().ResetEnforcedCodec();
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Shows the stored mic-recording flag (false when unset) and writes each toggle straight to
     * prefs under the lock; the initial setChecked runs before the listener, so loading does not
     * write.
     */
    public void setupRecordMic(View view)     {
        recordMicCheckBox   = view.findViewById(R.id.RecordMic_checkbox);

        recordMicCheckBox.setChecked(getApp().prefs.getBoolean("EnableMicRecording", false));
        recordMicCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                CLock.getInstance().myLock();
                DebugLog.enter();
                try
                {
                    getApp().prefs.putBoolean("EnableMicRecording", b);
                }
                finally
                {
                    DebugLog.leave();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Mirror of hideMainPane: makes main_pane visible again through BrandUi when the view and the
     * pane exist.
     */
    @Override
    public void showMainPane() {

        if (getView() != null) {
            View main_pane = getView().findViewById(R.id.main_pane);

            if (main_pane != null) {
                BrandUi.visible(main_pane, View.VISIBLE);
            }
        }
    }
}
