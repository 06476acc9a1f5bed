package answers;

import java.io.Serializable;
import java.util.ArrayList;

import app.quiz.Answer;

/**
 * Serializable form of a rules session's per-word answers, kept across activity recreation.
 */
public class WrongWordsHolder implements Serializable {
    public ArrayList<Answer> list;

    public WrongWordsHolder(ArrayList<Answer> list) {
        this.list = list;
    }

    public ArrayList<Answer> getList() {
        return list;
    }
}
