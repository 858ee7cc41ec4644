/*
 * Wraps a dialled number, taking null as empty.
 */
package data;

/**
 * A phone number as dialled, and its digits for comparing numbers.
 */
public class PhoneNumber
{
    private final String number;

    public PhoneNumber(String number)
    {
        this.number = number == null ? "" : number;
    }

    /** The digits, with a leading + kept. */
    public String normalized()
    {
        // "+1 (23) 45" gives "+12345" and "00 12" gives "0012"; a + anywhere but the start,
        // leading spaces aside, is dropped.
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    @Override
    public String toString()
    {
        return number;
    }
}
