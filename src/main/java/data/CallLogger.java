/*
 * Writes one call-log row per call. insert builds the values, tries to update the row with the
 * same date, number and app key, and inserts only when no row matched.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import java.util.Date;

import logging.Logger;

/**
 * Writes the app's calls to the phone's call log: type 1 incoming, 2 outgoing, 3 missed. The
 * app's key goes into the row's account id, so the app finds its own rows; the charge (in
 * micro-units) is kept in the row's data usage column, the duration in seconds. A second write
 * for the same call (its date and number), such as the total charge that follows the end of a
 * callback call, completes that call's row.
 */
public class CallLogger
{
    private final Context context;

    public CallLogger(Context context)
    {
        this.context = context;
    }

    public void insert(Date date, int type, String appKey, String number, String name, Long charge, Long durationMs)
    {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, date.getTime());
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.PHONE_ACCOUNT_ID, appKey);
        // Every write, updates too, marks the row as new again.
        values.put(CallLog.Calls.NEW, 1);
        // Milliseconds are cut to whole seconds, so 61999 ms is stored as 61; a null duration is
        // stored as 0.
        values.put(CallLog.Calls.DURATION, durationMs == null ? 0 : durationMs / 1000);
        // Without a charge the column is left out, so an update keeps the charge written earlier.
        if (charge != null)
        {
            values.put(CallLog.Calls.DATA_USAGE, charge);
        }
        try
        {
            String sameCall = CallLog.Calls.DATE + " = ? AND " + CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.PHONE_ACCOUNT_ID + " = ?";
            // The key values are compared as text. update returns the number of rows changed, and
            // 0 means this call has no row yet.
            if (context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, sameCall,
                    new String[]{String.valueOf(date.getTime()), String.valueOf(number), String.valueOf(appKey)}) == 0)
            {
                context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
        }
        catch (SecurityException e)
        {
            // Without the call log permission nothing is written, and the caller isn't told.
            Logger.exception("CALLLOG", "Not allowed to write the call log", e);
        }
    }
}
