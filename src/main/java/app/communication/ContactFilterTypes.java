/*
 * Holds only the nested enum with the four filter choices of the contacts list.
 */
package app.communication;

/**
 * The filters of the contacts list.
 */
public class ContactFilterTypes
{
    public enum ContactFilter
    {
        All,
        Phone,
        Voip,
        Favorites
    }
}
