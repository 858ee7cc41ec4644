package telephony;

import android.telephony.TelephonyCallback;

import androidx.annotation.RequiresApi;

/**
 * The phone's call state callback (API 31 and up); a subclass handles onCallStateChanged.
 */
@RequiresApi(31)
public abstract class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener
{
}
