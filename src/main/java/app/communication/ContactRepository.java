/*
 * Finds the phone-book contact for a number through the ContactsContract phone-lookup provider,
 * then loads its thumbnail and full photo with one stream per size. Every failure, from an empty
 * number to a refused provider query, ends in null rather than an exception, so callers need only
 * a null check. It also keeps the latest search text, storing null as an empty string.
 */
package app.communication;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * The phone's contacts looked up by number, with their pictures, and the search text of the
 * contacts list.
 */
public class ContactRepository
{
    /** A contact found for a number: its name and small and large picture (null without one). */
    public static class ContactInfo
    {
        public String name;
        public Bitmap smallAvatar;
        public Bitmap largeAvatar;
    }

    private final Context context;
    private String searchText = "";

    public ContactRepository(Context context)
    {
        this.context = context;
    }

    /** The contact with the number, or null when none is found or contacts may not be read. */
    public ContactInfo lookup(String number)
    {
        if (number == null || number.isEmpty())
        {
            return null;
        }
        // Uri.encode keeps characters such as + and spaces from breaking the filter path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // Only the id and the display name are requested, which is why column 0 is read as the id
        // and column 1 as the name. Try-with-resources closes the cursor on every path, including
        // a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null))
        {
            // When several contacts share the number, only the first row is used.
            if (cursor == null || !cursor.moveToFirst())
            {
                return null;
            }
            ContactInfo info = new ContactInfo();
            info.name = cursor.getString(1);
            Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(0));
            info.smallAvatar = picture(contact, false);
            info.largeAvatar = picture(contact, true);
            return info;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * large set to true asks for the full-size photo and false for the thumbnail. A contact
     * without a photo gives a null stream, and bytes that cannot be decoded give null from
     * decodeStream.
     */
    private Bitmap picture(Uri contact, boolean large)
    {
        try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact, large))
        {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void updateSearch(String text)
    {
        searchText = text == null ? "" : text;
    }
}
