package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The end screen's right or wrong list, passed as "listCorrectWords" / "listWrongWords".
 */
public class WordListHolder implements Serializable {
    public ArrayList<AnswerItem> items;

    public WordListHolder(ArrayList<AnswerItem> items) {
        this.items = items;
    }

    public ArrayList<AnswerItem> getItems() {
        return items;
    }
}
