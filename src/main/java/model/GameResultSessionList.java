/*
 * Wraps a list of GameItem answers so the whole session can be stored as one Serializable value;
 * the list is kept as passed.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answers of a session ("gameResultSessionList", "gameResultAllList").
 */
public class GameResultSessionList implements Serializable {
    public ArrayList<GameItem> items;

    public GameResultSessionList(ArrayList<GameItem> items) {
        this.items = items;
    }

    public ArrayList<GameItem> getItems() {
        return items;
    }
}
