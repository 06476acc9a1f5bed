package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import levels.LessonWord;

/**
 * One entry of a rules session: the game id (lessonId) with its topic, subtopic and game type
 * (levelId: 2 lesson, 4 review), the lesson's words and the word the game asks about. mediaList,
 * when given, names the word to ask about instead of wordItem.
 */
public class AlphabetLevelData implements Serializable {
    public int topicId;
    public int subtopicId;
    public int gameId;
    public int gameType;
    public ArrayList<LessonWord> wordList;
    public LessonWord wordItem;
    public ArrayList<LessonWord> mediaList;

    public AlphabetLevelData(int gameId) {
        this.gameId = gameId;
    }

    public AlphabetLevelData(int topicId, int subtopicId, int gameId, int gameType, ArrayList<LessonWord> wordList, LessonWord wordItem, ArrayList<LessonWord> mediaList) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.gameId = gameId;
        this.gameType = gameType;
        this.wordList = wordList != null ? new ArrayList<>(wordList) : null;
        this.wordItem = wordItem;
        this.mediaList = mediaList;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getLessonId() {
        return gameId;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getLevelId() {
        return gameType;
    }

    public ArrayList<LessonWord> getWordList() {
        return wordList;
    }

    public LessonWord getWordItem() {
        return wordItem;
    }

    public ArrayList<LessonWord> getMediaList() {
        return mediaList;
    }
}
