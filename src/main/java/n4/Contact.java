/*
 * A contact record whose id, name, type and favorite flag are fixed at construction. Its number
 * list starts empty and is filled by callers through getNumbers.
 */
package n4;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone: its id, name, numbers and whether it is a phone or a VoIP contact.
 */
public class Contact
{
    public enum ContactType
    {
        Phone(0),
        Voip(1);

        /**
         * A fixed int for each type, Phone 0 and Voip 1, kept apart from the enum's ordinal.
         */
        private final int typeValue;

        ContactType(int typeValue)
        {
            this.typeValue = typeValue;
        }

        public int getTypeValue()
        {
            return typeValue;
        }
    }

    private final String id;
    private final String name;
    private final ContactType type;
    private final boolean favorite;
    private final List<String> numbers = new ArrayList<>();

    public Contact(String id, String name, ContactType type, boolean favorite)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.favorite = favorite;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public ContactType getType()
    {
        return type;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this contact.
     */
    public List<String> getNumbers()
    {
        return numbers;
    }

    @Override
    public String toString()
    {
        // The name alone, so lists that display objects by toString, such as an ArrayAdapter, show
        // the contact's name.
        return name;
    }
}
