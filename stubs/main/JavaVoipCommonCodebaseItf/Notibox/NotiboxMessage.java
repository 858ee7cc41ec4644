package JavaVoipCommonCodebaseItf.Notibox;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): a message of the server's
 * message box.
 */
public class NotiboxMessage {

    private final long created;
    private final int id;
    private final String title;
    private final long updated;
    private final int status;
    private final String content;

    public NotiboxMessage(long created, int id, String title, long updated, int status, String content) {
        this.created = created;
        this.id = id;
        this.title = title;
        this.updated = updated;
        this.status = status;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }
}
