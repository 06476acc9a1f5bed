package app.game;

import java.io.Serializable;

/**
 * The merged result of one game of an alphabet or rules session: its topic, subtopic, game id and
 * game type, the flowers and bees earned, the progress share (percent) it adds to the subtopic,
 * the right and wrong answers and the time spent, in milliseconds.
 */
public class WordResult implements Serializable {
    public int topicId;
    public int subtopicId;
    public int gameId;
    public int gameType;
    public int flowers;
    public int bees;
    public float percent;
    public int trueAnswers;
    public int wrongAnswers;
    public long timeInGame;

    public WordResult(int topicId, int subtopicId, int gameId, int gameType, int flowers, int bees, float percent, int trueAnswers, int wrongAnswers, long timeInGame) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.gameId = gameId;
        this.gameType = gameType;
        this.flowers = flowers;
        this.bees = bees;
        this.percent = percent;
        this.trueAnswers = trueAnswers;
        this.wrongAnswers = wrongAnswers;
        this.timeInGame = timeInGame;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getGameId() {
        return gameId;
    }

    public int getGameType() {
        return gameType;
    }

    public int getFlowers() {
        return flowers;
    }

    public int getBees() {
        return bees;
    }

    public float getPercent() {
        return percent;
    }

    public float getProgress() {
        return percent;
    }

    public int getTrueAnswers() {
        return trueAnswers;
    }

    public int getWrongAnswers() {
        return wrongAnswers;
    }

    public long getTimeInGame() {
        return timeInGame;
    }
}
