/*
 * Plain serializable holder for one game entry, passed between screens inside Bundles. Each
 * constructor fills the fields it takes and leaves the rest at their defaults: 0, mode "c", no
 * letter and an empty item list. The getters return fields unchanged, and several pairs of getters
 * return the same field.
 */
package abcdata;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.MediaItem;

/**
 * One entry of an alphabet session: the game id with its topic, subtopic, game type (1 lesson, 3
 * review) and mode ("c" capitals, "s" small letters), and the letter or letters it plays.
 */
public class AbcGamesData implements Serializable {
    public int topicId;
    public int subtopicId;
    public int typeId;
    public int gameType;
    public String mode = "c";
    /**
     * Set only by the single-letter constructor. It is null for entries built from a type id alone
     * or from an item list.
     */
    public MediaItem letter;
    /**
     * The single-letter constructor also puts its letter here, so getItems() is non-empty whenever
     * getLetter() is non-null.
     */
    public ArrayList<MediaItem> items = new ArrayList<>();

    public AbcGamesData(int typeId) {
        this.typeId = typeId;
    }

    public AbcGamesData(int typeId, String mode) {
        this.typeId = typeId;
        this.mode = mode;
    }

    /**
     * A null letter leaves items empty, so getLetter() returns null and getItems() returns an
     * empty list.
     */
    public AbcGamesData(int topicId, int subtopicId, int typeId, int gameType, String mode, MediaItem letter) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.typeId = typeId;
        this.gameType = gameType;
        this.mode = mode;
        this.letter = letter;
        if (letter != null) {
            items.add(letter);
        }
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach this entry. letter stays
     * null, and a null list throws NullPointerException from the ArrayList copy constructor.
     */
    public AbcGamesData(int topicId, int subtopicId, int typeId, int gameType, String mode, ArrayList<MediaItem> items) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.typeId = typeId;
        this.gameType = gameType;
        this.mode = mode;
        this.items = new ArrayList<>(items);
    }

    public int getTypeId() {
        return typeId;
    }

    public int getGameId() {
        return typeId;
    }

    public String getMode() {
        return mode;
    }

    public String getLetterName() {
        return mode;
    }

    public int getSectionId() {
        return topicId;
    }

    public int getSubsectionId() {
        return subtopicId;
    }

    public int getGameMode() {
        return gameType;
    }

    public MediaItem getLetter() {
        return letter;
    }

    public MediaItem getCurrentLetter() {
        return letter;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in this
     * entry.
     */
    public ArrayList<MediaItem> getItems() {
        return items;
    }
}
