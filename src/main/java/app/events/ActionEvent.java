package app.events;

/**
 * EventBus message for account, store and search actions. The type says what happened; value
 * carries a number (sync result, sort order) and email a text (an address or a login payload).
 */
public class ActionEvent {

    /** Posted when the subscription state or a purchase changed. */
    public static final int SUBSCRIPTION_UPDATED = 1;
    public static final int UPDATE = SUBSCRIPTION_UPDATED;
    public static final int courseEventType = SUBSCRIPTION_UPDATED;
    public static final Integer CourseEventType = SUBSCRIPTION_UPDATED;

    public int type;
    public int value;
    public String email;

    public ActionEvent(int type) {
        this.type = type;
    }

    public ActionEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public ActionEvent(int type, String email) {
        this.type = type;
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public String getEmail() {
        return email;
    }

    public String getPayload() {
        return email;
    }
}
