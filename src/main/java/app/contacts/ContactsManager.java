package app.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.communication.ContactFilterTypes.ContactFilter;
import n4.Contact;

/**
 * The phone's contacts from the contacts provider, each with its numbers: a contact of this
 * app's account type is a VoIP contact, any other a phone contact. The list shown is narrowed
 * by the filter (the content view) and the search text; changing the filter broadcasts
 * CONTACTS_CHANGED with it. While listening, a change of the phone's contacts is broadcast as
 * CONTACTS_CHANGED too, and with auto update on the contacts are read again.
 */
public class ContactsManager
{
    private final Context context;
    private List<Contact> contacts = null;
    private ContactFilter contentView = ContactFilter.All;
    private String searchText = "";
    private boolean autoUpdate = true;
    private ContentObserver observer = null;

    public ContactsManager(Context context)
    {
        this.context = context;
    }

    /** Reads the contacts again and returns those the filter and search text let through. */
    public Contact[] getAllContacts()
    {
        contacts = load();
        return getFilteredContacts();
    }

    /** The contacts read last that the filter and search text let through. */
    public Contact[] getFilteredContacts()
    {
        // An empty list is read again: contacts may have come, or the permission to read them.
        if (contacts == null || contacts.isEmpty())
        {
            contacts = load();
        }
        String search = searchText.toLowerCase(Locale.ROOT);
        List<Contact> result = new ArrayList<>();
        for (Contact contact : contacts)
        {
            boolean passes = contentView == ContactFilter.All
                    || (contentView == ContactFilter.Phone && contact.getType() == Contact.ContactType.Phone)
                    || (contentView == ContactFilter.Voip && contact.getType() == Contact.ContactType.Voip)
                    || (contentView == ContactFilter.Favorites && contact.isFavorite());
            boolean found = search.isEmpty() || contact.getName().toLowerCase(Locale.ROOT).contains(search);
            for (String number : contact.getNumbers())
            {
                found = found || number.contains(search);
            }
            if (passes && found)
            {
                result.add(contact);
            }
        }
        return result.toArray(new Contact[0]);
    }

    /** The contact with the id, or null. */
    public Contact getContact(String id)
    {
        if (contacts == null)
        {
            contacts = load();
        }
        for (Contact contact : contacts)
        {
            if (contact.getId().equals(id))
            {
                return contact;
            }
        }
        return null;
    }

    private List<Contact> load()
    {
        Map<String, Contact> byId = new LinkedHashMap<>();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.RawContacts.ACCOUNT_TYPE};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE"))
        {
            while (cursor != null && cursor.moveToNext())
            {
                String id = cursor.getString(0);
                Contact contact = byId.get(id);
                if (contact == null)
                {
                    boolean voip = context.getPackageName().equals(cursor.getString(4));
                    contact = new Contact(id, cursor.getString(1), voip ? Contact.ContactType.Voip : Contact.ContactType.Phone, cursor.getInt(3) == 1);
                    byId.put(id, contact);
                }
                contact.getNumbers().add(cursor.getString(2));
            }
        }
        catch (SecurityException e)
        {
            return new ArrayList<>();
        }
        return new ArrayList<>(byId.values());
    }

    public ContactFilter getContentView()
    {
        return contentView;
    }

    public void setContentView(ContactFilter filter)
    {
        contentView = filter;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED");
        intent.putExtra("SelectedFilterView", filter);
        context.sendBroadcast(intent);
    }

    public void setSearchText(String text)
    {
        searchText = text == null ? "" : text;
    }

    /** Whether the list is read again when the phone's contacts change. */
    public void setAutoUpdate(boolean update)
    {
        autoUpdate = update;
    }

    /** Whether changes of the phone's contacts are followed. */
    public void setListening(boolean listen)
    {
        if (listen && observer == null)
        {
            observer = new ContentObserver(new Handler(Looper.getMainLooper()))
            {
                @Override
                public void onChange(boolean selfChange)
                {
                    if (autoUpdate)
                    {
                        contacts = null;
                    }
                    context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED"));
                }
            };
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        }
        else if (!listen && observer != null)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
