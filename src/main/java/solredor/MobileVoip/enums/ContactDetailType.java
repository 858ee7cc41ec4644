/*
 * One detail kind, Contact, passed as the int 0 from getValue rather than by ordinal.
 */
package solredor.MobileVoip.enums;

/** What the detail pane shows, passed to it as the int ContactDetailType. */
public enum ContactDetailType {
    Contact(0);

    private final int value;

    ContactDetailType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
