package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the end screen's answer groups, kept across recreation.
 */
public class AnswerListHolder implements Serializable {
    public ArrayList<AnswerGroup> answerGroups;

    public AnswerListHolder(ArrayList<AnswerGroup> answerGroups) {
        this.answerGroups = answerGroups;
    }

    public ArrayList<AnswerGroup> getAnswerGroups() {
        return answerGroups;
    }
}
