package gamedata;

/**
 * EventBus message from the alphabet and rules games; action 1 asks to leave the game.
 */
public class CloseAbcEvent {

    public int action;

    public CloseAbcEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public int getCode() {
        return action;
    }
}
