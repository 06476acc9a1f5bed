package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the words to listen to, kept across recreation.
 */
public class SoundIdListHolder implements Serializable {
    public ArrayList<SoundWordId> list;

    public SoundIdListHolder(ArrayList<SoundWordId> list) {
        this.list = list;
    }

    public ArrayList<SoundWordId> getList() {
        return list;
    }
}
