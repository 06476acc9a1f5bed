package gamedata;

import java.io.Serializable;
import java.util.ArrayList;

import app.game.WordResult;

/**
 * Serializable form of a session's per-game results, kept across activity recreation.
 */
public class GameResultList implements Serializable {
    public ArrayList<WordResult> results;

    public GameResultList(ArrayList<WordResult> results) {
        this.results = results;
    }

    public ArrayList<WordResult> getResults() {
        return results;
    }
}
