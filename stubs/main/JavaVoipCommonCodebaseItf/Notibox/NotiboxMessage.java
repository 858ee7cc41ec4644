package JavaVoipCommonCodebaseItf.Notibox;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): a message of the server's
 * message box.
 */
public class NotiboxMessage {

    private final int id;
    private final int status;

    /** The message's creation time, id, title, time of this change, status and text. */
    public NotiboxMessage(long created, int id, String title, long updated, int status, String content) {
        this.id = id;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }
}
