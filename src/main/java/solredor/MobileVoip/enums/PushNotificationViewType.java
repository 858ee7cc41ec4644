/*
 * Translates the server's numeric ViewType into the page a push message opens. fromInt scans the
 * constants in declaration order and falls back to Unknown, so any unrecognised number, such as 13
 * or -1, gives Unknown rather than an exception.
 */
package solredor.MobileVoip.enums;

/**
 * The page a push message opens, sent by the server as the decimal ViewType. An unknown value
 * is Unknown.
 */
public enum PushNotificationViewType {
    Unknown(0),
    Login(1),
    Register(2),
    TopUp(3),
    Feedback(4),
    Diagnose(5),
    CallerId(6),
    Notibox(7),
    Contacts(8),
    Dialpad(9),
    History(10),
    BuyCredit(11),
    Url(12);

    private final int value;

    PushNotificationViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the thirteen constants; each value is distinct, so at most one can match.
     */
    public static PushNotificationViewType fromInt(int value) {
        for (PushNotificationViewType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
