package JavaVoipCommonCodebaseItf.UserAccount;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the user account's types and
 * the callback of its state changes.
 */
public interface IUserAccount {

    enum UserState {
        Unknown(-1, "Unknown"),
        NotLoggedOn(0, "Not logged on"),
        Connecting(1, "Connecting"),
        LoggingOn(2, "Logging on"),
        LoggedOn(3, "Logged on"),
        LoggedOnFailed(4, "Log on failed"),
        Disconnected(5, "Disconnected"),
        NoInternet(6, "No internet");

        private final int id;
        private final String text;

        UserState(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String toUserFriendlyString() {
            return text;
        }

        /** The state with the id; Unknown for -1 and every id that no state has. */
        public static UserState parse(int id) {
            for (UserState state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return Unknown;
        }
    }

    enum OutboxStatus {
        New(0),
        Opened(1);

        private final int id;

        OutboxStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    class UserAccountInfo {
        public String sUserName;
        public String sPassword;
    }

    /** The user state changed; on a failure the header and text say why, else they are null. */
    void IUserAccountStateChanged(UserState eState, String sErrorHeader, String sErrorText);
}
