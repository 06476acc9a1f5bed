package abcdata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of an alphabet session's game list, kept across activity recreation.
 */
public class LearnListHolder implements Serializable {
    public ArrayList<AbcGamesData> games;

    public LearnListHolder(ArrayList<AbcGamesData> games) {
        this.games = games;
    }

    public ArrayList<AbcGamesData> getGames() {
        return games;
    }
}
