package ruleevents;

/**
 * EventBus message to the rule pages: 1 start speech input, 2 stop it, 3 show or hide the
 * examples; position is the rule page it is meant for.
 */
public class PlayRequestEvent {

    public int type;
    public int position;
    public boolean showExamples;

    public PlayRequestEvent(int type, int position) {
        this.type = type;
        this.position = position;
    }

    public PlayRequestEvent(int type, int position, boolean showExamples) {
        this(type, position);
        this.showExamples = showExamples;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public boolean isShowExamples() {
        return showExamples;
    }
}
