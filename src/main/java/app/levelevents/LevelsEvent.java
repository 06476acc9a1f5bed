package app.levelevents;

/**
 * EventBus message about the course levels. MainCoursesFragment reloads its list on type 2.
 */
public class LevelsEvent {

    public final int type;

    public LevelsEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
