package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a review list load returns; each load fills one slot: the completed letters or the rule
 * topics of the alphabet, or the time buckets, lessons or battery groups of words and phrases.
 */
public class ReviewResult implements Serializable {
    public ArrayList<AlphabetItem> alphabetItems;
    public ArrayList<ReviewItem> items;
    public ArrayList<ReviewTime> times;
    public ArrayList<ProgressItem> lessons;
    public ArrayList<BatteryItem> subtopicItems;

    public ReviewResult(ArrayList<AlphabetItem> alphabetItems, ArrayList<ReviewItem> items) {
        this.alphabetItems = alphabetItems;
        this.items = items;
    }

    public ReviewResult(ArrayList<ReviewTime> times, ArrayList<ProgressItem> lessons, ArrayList<BatteryItem> subtopicItems) {
        this.times = times;
        this.lessons = lessons;
        this.subtopicItems = subtopicItems;
    }

    public ArrayList<AlphabetItem> getAlphabetItems() {
        return alphabetItems;
    }

    public ArrayList<ReviewItem> getItems() {
        return items;
    }

    public ArrayList<ReviewTime> getTimes() {
        return times;
    }

    public ArrayList<ProgressItem> getLessons() {
        return lessons;
    }

    public ArrayList<BatteryItem> getSubtopicItems() {
        return subtopicItems;
    }
}
