package app.debugsettings;

import java.util.ArrayList;
import java.util.List;

import app.communication.CallLauncher;
import com.itelsophtphone.contacts.R;
import n4.Contact;
import pages.PageFragment;

/**
 * The detail pane of a contact: its name and numbers; tapping a number calls it through the
 * call hub.
 */
public class ContactDetailFragment extends PageFragment
{
    @Override
    protected void build()
    {
        String id = getArguments() == null ? null : getArguments().getString("ContactId");
        String name = getArguments() == null ? null : getArguments().getString("ContactName");
        Contact contact = id != null ? getApp().contactsManager.getContact(id) : null;
        if (contact == null && name != null)
        {
            for (Contact candidate : getApp().contactsManager.getFilteredContacts())
            {
                if (candidate.getName().equals(name))
                {
                    contact = candidate;
                }
            }
        }
        if (contact == null)
        {
            setTitle(name != null ? name : "");
            setText("This contact has no numbers.");
            return;
        }
        final Contact shown = contact;
        setTitle(shown.getName());
        final List<String> numbers = new ArrayList<>(shown.getNumbers());
        setText(shown.getType() == Contact.ContactType.Voip ? "VoIP contact" : "Phone contact");
        setList(numbers);
        listView.setOnItemClickListener((parent, view, position, rowId) -> {
            String number = numbers.get(position);
            CallLauncher.getInstance().requestCall("Contacts", R.id.fab_voip_type, number, shown.getName(), getBaseActivity());
        });
    }
}
