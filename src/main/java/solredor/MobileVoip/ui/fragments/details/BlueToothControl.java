/*
 * Keeps the user's wish to send call audio over a Bluetooth SCO link in the routing flag, and
 * derives the button and Bluetooth states from that flag and isBluetoothScoAvailableOffCall.
 * setBluetoothRouting stores the choice, applies it with routeAudio and broadcasts the change. A
 * SCO update heard while the page is started also broadcasts, and on a disconnect it first clears
 * the flag.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The base of the in-call page: the call's audio over a Bluetooth headset. The button is
 * active while audio goes to the headset, inactive while a headset could take it, and not
 * clickable without one; every change is broadcast as BLUETOOTH_BUTTON_STATE_CHANGED.
 */
public class BlueToothControl extends BaseFragment
{
    public enum ButtonState
    {
        Active,
        Inactive,
        NotClickable,
        Hide
    }

    public enum BluetoothState
    {
        BluetoothOn,
        BluetoothOff
    }

    private boolean routing = false;

    private AudioManager audio()
    {
        return (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public BluetoothState getBluetoothState()
    {
        // Both must hold: a wish to route on a device without SCO support reports BluetoothOff.
        return audio().isBluetoothScoAvailableOffCall() && routing ? BluetoothState.BluetoothOn : BluetoothState.BluetoothOff;
    }

    public ButtonState getButtonState()
    {
        if (!audio().isBluetoothScoAvailableOffCall())
        {
            return ButtonState.NotClickable;
        }
        return routing ? ButtonState.Active : ButtonState.Inactive;
    }

    /** Sends the call's audio to the headset, or back to the phone. */
    public void setBluetoothRouting(boolean on)
    {
        // A request to turn routing on is dropped when the device reports no SCO support, so
        // routing is never true there.
        routing = on && audio().isBluetoothScoAvailableOffCall();
        routeAudio();
        requireContext().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED"));
    }

    public void routeAudio()
    {
        if (routing)
        {
            // On, the link is started before SCO is switched on; off takes the reverse order.
            audio().startBluetoothSco();
            audio().setBluetoothScoOn(true);
        }
        else
        {
            audio().setBluetoothScoOn(false);
            audio().stopBluetoothSco();
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, new BroadcastHub.Receiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Only a disconnect clears the flag; other states only rebroadcast so that the
                // button refreshes. A missing extra reads as -1 and changes nothing.
                if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                {
                    routing = false;
                }
                requireContext().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED"));
            }
        });
    }
}
