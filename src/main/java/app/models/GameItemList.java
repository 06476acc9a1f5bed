package app.models;

import java.io.Serializable;
import java.util.ArrayList;

import model.GameItem;

/**
 * Serializable form of the words of the rule-or-exception game, kept across recreation.
 */
public class GameItemList implements Serializable {
    public ArrayList<GameItem> items;

    public GameItemList(ArrayList<GameItem> items) {
        this.items = items;
    }

    public ArrayList<GameItem> getItems() {
        return items;
    }
}
