package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the phone's contacts provider (content://com.android.contacts), which
 * Robolectric lacks: the phone numbers of the contacts (data/phones, one row a number, with
 * contact_id, display_name, data1 = number, starred, account_type and photo), the contacts with
 * their lookup keys (contacts), each contact's picture (contacts/ID/photo), each contact as a vCard
 * (contacts/as_vcard/KEY) and the lookup of a number (phone_lookup/NUMBER), each answering the
 * columns asked for. Tests insert the rows into data/phones. The start command and
 * the tests register it with Robolectric.setupContentProvider.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                + " data1 TEXT, starred INTEGER DEFAULT 0, account_type TEXT, photo BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As the phone's provider does, reading needs READ_CONTACTS.
        if (getContext().checkCallingOrSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_CONTACTS not granted");
        }
        // Only an exact match of data1 is found, and at most one row comes back; the phone's
        // provider matches numbers loosely, ignoring formatting, and answers every matching
        // contact.
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            return db.query("(SELECT contact_id AS _id, display_name, data1 AS number FROM phones)", projection,
                    "number = ?", new String[]{uri.getLastPathSegment()}, null, null, null, "1");
        }
        if (uri.getPathSegments().size() == 3 && "photo".equals(uri.getLastPathSegment())) {
            return db.rawQuery("SELECT photo AS data15 FROM phones WHERE contact_id = ? AND photo IS NOT NULL LIMIT 1",
                    new String[]{uri.getPathSegments().get(1)});
        }
        if ("contacts".equals(uri.getPathSegments().get(0))) {
            // Here lookup is the contact id, whereas the phone's provider gives an opaque key that
            // only lookup URIs resolve.
            return db.query(true, "(SELECT contact_id AS _id, contact_id AS lookup, display_name FROM phones)", projection,
                    selection, selectionArgs, null, null, sortOrder, null);
        }
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** contacts/as_vcard/KEY: the contact (KEY is its id) as a vCard 3.0 with its numbers. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unlike the phone's provider, this needs no READ_CONTACTS and ignores mode.
        StringBuilder card = new StringBuilder();
        try (Cursor rows = db.rawQuery("SELECT display_name, data1 FROM phones WHERE contact_id = ?", new String[]{uri.getLastPathSegment()})) {
            while (rows.moveToNext()) {
                if (card.length() == 0) {
                    card.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:").append(rows.getString(0)).append("\r\n");
                }
                card.append("TEL:").append(rows.getString(1)).append("\r\n");
            }
        }
        if (card.length() == 0) {
            throw new FileNotFoundException(uri.toString());
        }
        card.append("END:VCARD\r\n");
        try {
            File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
            Files.write(file.toPath(), card.toString().getBytes(StandardCharsets.UTF_8));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Insert, update and delete check no WRITE_CONTACTS here, unlike the phone's provider, and
     * none of them reads the URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, db.insert("phones", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("phones", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("phones", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
    }
}
