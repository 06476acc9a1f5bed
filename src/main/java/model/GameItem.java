package model;

import java.io.Serializable;

/**
 * One answer given in a lesson: app (2 words, 3 phrases), topic, subtopic, the circle game the
 * round belongs to, the game actually played, the word, its text in the course language, the
 * answer code (1 right first time, 2 right with a hint, 0 wrong), whether it counts for the
 * session's rewards, and when it was given (0: at the save). ProgressTask writes these into the progress tables.
 * The rules-exceptions game keeps its rows (id, parent rule, type, text, active) in it too.
 */
public class GameItem implements Serializable {
    public int appId;
    public int topicId;
    public int subtopicId;
    public int circleId;
    public int gameId;
    public int wordId;
    public String text;
    public int answer;
    public boolean counted;
    public long timestamp;
    public int itemId;
    public int parentId;
    public int type;

    public GameItem(int appId, int topicId, int subtopicId, int circleId, int gameId, int wordId, String text, int answer, boolean counted) {
        this.appId = appId;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.circleId = circleId;
        this.gameId = gameId;
        this.wordId = wordId;
        this.text = text;
        this.answer = answer;
        this.counted = counted;
    }

    /**
     * A game already played, as the progress sync rebuilds it: answered right, at the given time
     * (0 takes the time of the save).
     */
    public GameItem(int appId, Integer wordId, int gameId, long timestamp) {
        this.appId = appId;
        this.wordId = wordId;
        this.circleId = gameId;
        this.gameId = gameId;
        this.answer = 1;
        this.counted = true;
        this.timestamp = timestamp;
    }

    public GameItem(int itemId, int parentId, int type, String text, boolean active) {
        this.itemId = itemId;
        this.parentId = parentId;
        this.type = type;
        this.text = text;
        this.counted = active;
    }

    public int getAppId() {
        return appId;
    }

    public int getAppType() {
        return appId;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getCircleId() {
        return circleId;
    }

    public int getGameId() {
        return circleId;
    }

    /**
     * The game played, which differs from the circle game inside the mixed rounds 216 and 312.
     */
    public int getGameType() {
        return gameId;
    }

    public int getIterationId() {
        return gameId;
    }

    public int getWordId() {
        return wordId;
    }

    public int getWpId() {
        return wordId;
    }

    public String getText() {
        return text;
    }

    public int getAnswer() {
        return answer;
    }

    public int getResult() {
        return answer;
    }

    public boolean isCorrect() {
        return counted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getId() {
        return itemId;
    }

    public int getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public void setActive(boolean active) {
        this.counted = active;
    }
}
