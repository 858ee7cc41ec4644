/*
 * Keeps a list in memory of the VoIP SMS entries, and reads operator codes from the
 * TelephonyManager each time they are asked for. The SMS methods share the instance lock, and
 * getSms hands out a copy, so a caller can iterate over it while others add. The idle flag and the
 * counter of ended calls are plain fields. Nothing here survives a restart.
 */
package app.communication;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A history of the app: the SMS sent over VoIP with their status, and what the phone's SIM and
 * network say about the operator. It is told when the phone goes idle and when a local access
 * call over the SIM has ended.
 */
public class HistoryControl
{
    private final Context context;
    private final List<History.SmsEntry> sms = new ArrayList<>();
    private boolean phoneIdle = true;
    private int localAccessCallsEnded = 0;

    public HistoryControl(Context context)
    {
        this.context = context;
    }

    public synchronized void addSms(History.SmsEntry entry)
    {
        sms.add(entry);
    }

    /** The entry is the one added; its status changed. */
    public synchronized void updateSms(History.SmsEntry entry)
    {
        // contains uses equals, which SmsEntry does not override, so only the very same object
        // counts as present. A new entry with the same fields is appended as a second one.
        if (!sms.contains(entry))
        {
            sms.add(entry);
        }
    }

    /** The SMS, newest last. */
    public synchronized List<History.SmsEntry> getSms()
    {
        // The copy is taken under the lock, so entries added later do not appear in it.
        return new ArrayList<>(sms);
    }

    /** The SIM operator's MCC and MNC as a number, or -1 when unknown. */
    public int getSimOperatorCode()
    {
        return operatorCode(telephony().getSimOperator());
    }

    /** The network operator's MCC and MNC as a number, or -1 when unknown. */
    public int getNetworkOperatorCode()
    {
        return operatorCode(telephony().getNetworkOperator());
    }

    private TelephonyManager telephony()
    {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static int operatorCode(String code)
    {
        // Accepts only five or six digits, the MCC followed by an MNC of two or three digits. An
        // empty string gives -1. Example: "310260" gives 310260, "31026a" gives -1, and "00101"
        // gives 101 because parseInt drops the leading zeros.
        if (code == null || !code.matches("[0-9]{5,6}"))
        {
            return -1;
        }
        return Integer.parseInt(code);
    }

    public void onPhoneIdle(boolean idle)
    {
        phoneIdle = idle;
    }

    public void onLocalAccessCallEnded()
    {
        localAccessCallsEnded++;
    }
}
