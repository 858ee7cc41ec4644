package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Stand-in for the phone's SMS provider (content://sms), which Robolectric lacks: the messages
 * in an in-memory SQLite table. As on the phone, reading needs READ_SMS and only the default
 * SMS app may write (others are refused: insert answers null, update and delete 0), and each
 * write notifies the observers of content://sms. The start
 * command and the tests register it with Robolectric.setupContentProvider.
 */
public class SmsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, body TEXT,"
                + " date INTEGER, date_sent INTEGER, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1)");
        return true;
    }

    private boolean writer() {
        return getContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getContext()));
    }

    /** The selection, narrowed to the row when the URI names one. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().isEmpty()) {
            return selection;
        }
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_SMS not granted");
        }
        return db.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /**
     * The row is stored as given, while the phone's provider fills in a missing thread_id from the
     * address and a missing date.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!writer()) {
            return null;
        }
        return changed(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, values)));
    }

    private Uri changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = writer() ? db.update("sms", values, where(uri, selection), selectionArgs) : 0;
        if (rows > 0) {
            changed(uri);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = writer() ? db.delete("sms", where(uri, selection), selectionArgs) : 0;
        if (rows > 0) {
            changed(uri);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
    }
}
