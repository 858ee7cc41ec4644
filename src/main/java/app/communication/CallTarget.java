/*
 * A mutable pair of a number and its display name, passed around as one recipient. Neither field
 * is checked, so either may be null.
 */
package app.communication;

/**
 * A recipient of a message or call: the number and the name shown for it.
 */
public class CallTarget
{
    public String phoneNumber;
    public String name;

    public CallTarget(String phoneNumber, String name)
    {
        this.phoneNumber = phoneNumber;
        this.name = name;
    }
}
