package gamedata;

import java.io.Serializable;
import java.util.ArrayList;

import app.game.WordResult;

/**
 * Serializable form of a rules session's per-game results, kept across activity recreation.
 */
public class UserDataHolder implements Serializable {
    public ArrayList<WordResult> list;

    public UserDataHolder(ArrayList<WordResult> list) {
        this.list = list;
    }

    public ArrayList<WordResult> getList() {
        return list;
    }
}
