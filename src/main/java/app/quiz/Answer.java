package app.quiz;

import java.io.Serializable;

/**
 * The answers given to one word of a rules session: topic, subtopic, game type, the word's rule
 * (formula) and the word, with the wrong and right counts and whether the last answer was right.
 * Written to alphabetWordsState at the end of the session.
 */
public class Answer implements Serializable {
    public int topicId;
    public int subtopicId;
    public int gameType;
    public int formulaId;
    public int wordId;
    public int wrong;
    public int correct;
    public boolean lastType;

    public Answer(int topicId, int subtopicId, int gameType, int formulaId, int wordId, int wrong, int correct, boolean lastType) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.gameType = gameType;
        this.formulaId = formulaId;
        this.wordId = wordId;
        this.wrong = wrong;
        this.correct = correct;
        this.lastType = lastType;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getGameType() {
        return gameType;
    }

    public int getFormulaId() {
        return formulaId;
    }

    public int getWordId() {
        return wordId;
    }

    public int getMediaId() {
        return wordId;
    }

    public int getWrong() {
        return wrong;
    }

    public int getAttempts() {
        return wrong;
    }

    public int getWrongCount() {
        return wrong;
    }

    public int getCorrect() {
        return correct;
    }

    public int getCorrectCount() {
        return correct;
    }

    public boolean isLastType() {
        return lastType;
    }

    public boolean isCorrect() {
        return lastType;
    }
}
