package events;

import com.norvotix.widgets.SmartEditText;

/**
 * EventBus message from a game screen. type: 1 back (index is the game or screen id), 2 show the
 * keyboard for text, 3 hide the keyboard, 4 skip, 5 stop, 8 suggestions changed.
 */
public class GameEvent {

    public int appId;
    public int index;
    public int type;
    public SmartEditText text;

    public GameEvent(int type) {
        this.type = type;
    }

    public GameEvent(int type, SmartEditText text) {
        this.type = type;
        this.text = text;
    }

    public GameEvent(int index, int type) {
        this.index = index;
        this.type = type;
    }

    public GameEvent(int appId, int index, int type) {
        this.appId = appId;
        this.index = index;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public int getAppId() {
        return appId;
    }

    public SmartEditText getText() {
        return text;
    }
}
