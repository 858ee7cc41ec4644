/*
 * Builds the calls list from the system call log. Without READ_CALL_LOG it shows a hint, asks for
 * the permission and rebuilds once the user grants it. With the permission it queries only entries
 * whose phone account id is this app's package name, newest first, and turns each row into a
 * two-line entry.
 */
package pages;

import android.database.Cursor;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The calls tab: the calls that the app wrote to the phone's call log, newest first, each with
 * its direction, number or name, time and duration.
 */
public class CallHistoryFragment extends PageFragment
{
    /**
     * Indexed by the call log's TYPE: 1 incoming, 2 outgoing, 3 missed; any other type gets no
     * label.
     */
    private static final String[] DIRECTIONS = {"", "Incoming", "Outgoing", "Missed"};

    @Override
    protected void build()
    {
        setTitle("Calls");
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.READ_CALL_LOG") != 0)
        {
            setText("Allow the app to read the call log to see your calls.");
            // The answer arrives in onRequestPermissionsResult below.
            requestPermissions(new String[]{"android.permission.READ_CALL_LOG"}, 9);
            return;
        }
        List<String> calls = new ArrayList<>();
        String[] columns = {CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        try (Cursor cursor = requireContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, columns,
                CallLog.Calls.PHONE_ACCOUNT_ID + "=?", new String[]{getPackageName()}, CallLog.Calls.DATE + " DESC"))
        {
            while (cursor != null && cursor.moveToNext())
            {
                int type = cursor.getInt(0);
                // Uses the cached name when it is non-empty, otherwise the number; the column
                // indexes follow the columns array above.
                String who = cursor.getString(2) != null && !cursor.getString(2).isEmpty() ? cursor.getString(2) : cursor.getString(1);
                // E.g. type 2, name Ann and 42 seconds give "Outgoing  Ann", then a line with the
                // date and time and "42 s".
                calls.add((type > 0 && type < DIRECTIONS.length ? DIRECTIONS[type] : "") + "  " + who + "\n"
                        + DateFormat.getDateTimeInstance().format(new Date(cursor.getLong(3))) + "  " + cursor.getLong(4) + " s");
            }
        }
        setText(calls.isEmpty() ? "No calls yet." : calls.size() + " calls");
        setList(calls);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Rebuilds only when the view exists, since build writes into it, and the first permission
        // asked was granted (0).
        if (getView() != null && grantResults.length > 0 && grantResults[0] == 0)
        {
            build();
        }
    }
}
