package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of a rules game's chips or keys, kept across recreation.
 */
public class WordListHolder implements Serializable {
    public ArrayList<AnswerOption> list;

    public WordListHolder(ArrayList<AnswerOption> list) {
        this.list = list;
    }

    public ArrayList<AnswerOption> getList() {
        return list;
    }

    public ArrayList<AnswerOption> getItems() {
        return list;
    }
}
