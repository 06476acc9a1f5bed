package notifications;

/**
 * One row of the in-app notification list (user table Notifications): kind is the row's "type"
 * column (2/3 general, 4 earn offer; 1, 5 and 6 are the list's own placeholder and dividers), type
 * its "id" column (what the notification is about; it picks the buttons and their action), code
 * its "language" column.
 */
public class NotificationItem {

    public final int kind;
    public final int type;
    public final int code;
    public final String title;
    public final String message;
    public final String question;

    public NotificationItem(int kind, int type, int code, String title, String message) {
        this(kind, type, code, title, message, null);
    }

    public NotificationItem(int kind, int type, int code, String title, String message, String question) {
        this.kind = kind;
        this.type = type;
        this.code = code;
        this.title = title;
        this.message = message;
        this.question = question;
    }

    public int getKind() {
        return kind;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    /**
     * Same as the kind: two rows with equal type and action are the same notification.
     */
    public int getAction() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getQuestion() {
        return question;
    }
}
