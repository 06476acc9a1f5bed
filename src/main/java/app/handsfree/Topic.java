/*
 * Holds a topic's id and title and, once setSubtopics is called, its subtopics, each with an id, a
 * title and a list of Integer item ids. clone() builds a new Topic and new lists. The title
 * strings and Integer values are shared between copy and original, which is harmless because both
 * are immutable.
 */
package app.handsfree;

import java.util.ArrayList;

/**
 * A topic of the hands-free list with its subtopics and their item ids. clone() copies the
 * subtopics and their id lists, so changing a copy leaves the original whole.
 */
public class Topic {
    public int id;
    public String title;
    /**
     * Null until setSubtopics is called; clone() then leaves the copy's subtopics null as well.
     */
    public ArrayList<Subtopic> subtopics;

    public Topic(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Subtopic> getSubtopics() {
        return subtopics;
    }

    public void setSubtopics(ArrayList<Subtopic> subtopics) {
        this.subtopics = subtopics;
    }

    @Override
    public Topic clone() {
        Topic copy = new Topic(id, title);
        if (subtopics != null) {
            ArrayList<Subtopic> list = new ArrayList<>();
            for (Subtopic subtopic : subtopics) {
                list.add(new Subtopic(subtopic.getId(), subtopic.getTitle(), new ArrayList<>(subtopic.getWordIds())));
            }
            copy.setSubtopics(list);
        }
        return copy;
    }

    public static class Subtopic {
        public int id;
        public String title;
        public ArrayList<Integer> wordIds;

        public Subtopic(int id, String title, ArrayList<Integer> wordIds) {
            this.id = id;
            this.title = title;
            // A null list becomes an empty one, so a Subtopic made here always has a list for
            // clone() to copy.
            this.wordIds = wordIds != null ? wordIds : new ArrayList<>();
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<Integer> getWordIds() {
            return wordIds;
        }

        public void setWordIds(ArrayList<Integer> wordIds) {
            this.wordIds = wordIds;
        }
    }
}
