/*
 * Binds a list of Contact objects, held by ArrayAdapter, to rows inflated from the given layout.
 * getContentFilter returns the filter this list was built for; the adapter itself doesn't filter
 * by it.
 */
package d2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.itelsophtphone.contacts.R;

import java.util.List;

import app.communication.ContactFilterTypes.ContactFilter;
import n4.Contact;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * The rows of the contacts list: each contact's name and first number, for one filter.
 */
public class ContactsAdapter extends ArrayAdapter<Contact>
{
    private final ContactFilter filter;
    private final int layout;
    private final boolean showNumbers;

    public ContactsAdapter(ContactFilter filter, MobileVoipApplication app, int layout, List<Contact> contacts, boolean showNumbers)
    {
        super(app, layout, contacts);
        this.filter = filter;
        this.layout = layout;
        this.showNumbers = showNumbers;
    }

    public ContactFilter getContentFilter()
    {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused. A new one is inflated against parent for its layout params but
        // not attached, because the list attaches it.
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        Contact contact = getItem(position);
        ((TextView) row.findViewById(R.id.contact_name)).setText(contact.getName());
        TextView number = row.findViewById(R.id.contact_number);
        // The number field is set to empty when numbers are hidden or the contact has none, so a
        // recycled row never keeps another contact's number.
        number.setText(showNumbers && !contact.getNumbers().isEmpty() ? contact.getNumbers().get(0) : "");
        return row;
    }
}
