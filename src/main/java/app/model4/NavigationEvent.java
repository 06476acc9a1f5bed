package app.model4;

/**
 * EventBus message to the main screen: action names the screen or change (3 store, 4 courses,
 * 18 sign-in, 22 subscription changed, ...); value and extra or time carry its arguments.
 */
public class NavigationEvent {

    public int action;
    public int value;
    public int extra;
    public long time;

    public NavigationEvent(int action) {
        this.action = action;
    }

    public NavigationEvent(int action, int value) {
        this.action = action;
        this.value = value;
    }

    public NavigationEvent(int action, int value, int extra) {
        this(action, value);
        this.extra = extra;
    }

    public NavigationEvent(int action, int value, long time) {
        this(action, value);
        this.time = time;
    }

    public int getAction() {
        return action;
    }

    public int getValue() {
        return value;
    }

    public int getExtra() {
        return extra;
    }

    public long getTime() {
        return time;
    }
}
