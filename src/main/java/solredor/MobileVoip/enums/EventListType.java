/*
 * Maps the kind of event list to the int the list page reads.
 */
package solredor.MobileVoip.enums;

/** Which list the event list page shows, passed to it as the int ListType. */
public enum EventListType {
    Events(0);

    public final int m_iValue;

    EventListType(int value) {
        m_iValue = value;
    }
}
