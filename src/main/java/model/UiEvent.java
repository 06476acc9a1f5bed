package model;

/**
 * EventBus message for the vocabulary pages. type says what happened; active carries an on/off
 * state, value a word id, request code or height, and target/state a tutorial scene status.
 */
public class UiEvent {

    public int type;
    public boolean active;
    public int value;
    public int target;
    public int state;

    public UiEvent(int type) {
        this.type = type;
    }

    public UiEvent(int type, boolean active) {
        this.type = type;
        this.active = active;
    }

    public UiEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public UiEvent(int type, int target, int state) {
        this.type = type;
        this.target = target;
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public int getItemId() {
        return value;
    }

    public int getTargetId() {
        return value;
    }

    public int getHeight() {
        return value;
    }

    public int getTarget() {
        return target;
    }

    public int getState() {
        return state;
    }
}
