package app.util;

/**
 * EventBus message about sound: 1 a sound started (screens warn when the volume is off), 2 the
 * hands-free loop was stopped.
 */
public class VolumeEvent {

    public int type;

    public VolumeEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
