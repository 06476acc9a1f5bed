package app.events;

/**
 * EventBus message that the favourites changed: 1 from the store, 2 after a sync.
 */
public class FavoriteEvent {

    public int action;

    public FavoriteEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
