package leveldata;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.AlphabetLevelData;

/**
 * Serializable form of a rules session's game list, kept across activity recreation.
 */
public class LevelsDataHolder implements Serializable {
    public ArrayList<AlphabetLevelData> list;

    public LevelsDataHolder(ArrayList<AlphabetLevelData> list) {
        this.list = list;
    }

    public ArrayList<AlphabetLevelData> getList() {
        return list;
    }
}
