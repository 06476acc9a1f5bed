/*
 * Serializable record of one level's settings and counts, set entirely through the constructor.
 * Besides plain getters it derives two lists: getWordList splits the comma-separated wordList
 * string, and getLevelCounts gathers the six difficulty counts in a fixed order.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LevelInfo implements Serializable
{
    public String title;
    public int lessonId;
    public int pages;
    public int stars;
    public int wordCount;
    public int phraseCount;
    public int timeLimit;
    /**
     * Comma-separated words, turned into a list only by getWordList.
     */
    public String wordList;
    public int easy;
    public int medium;
    public int hard;
    public int expert;
    public int bonus;
    public int total;
    public int progress;

    public LevelInfo(String title, int lessonId, int pages, int stars, int wordCount, int phraseCount, int timeLimit, String wordList, int easy, int medium, int hard, int expert, int bonus, int total, int progress)
    {
        this.title = title;
        this.lessonId = lessonId;
        this.pages = pages;
        this.stars = stars;
        this.wordCount = wordCount;
        this.phraseCount = phraseCount;
        this.timeLimit = timeLimit;
        this.wordList = wordList;
        this.easy = easy;
        this.medium = medium;
        this.hard = hard;
        this.expert = expert;
        this.bonus = bonus;
        this.total = total;
        this.progress = progress;
    }

    /**
     * Builds a fresh list on each call, and a null or empty wordList gives an empty list.
     * StringTokenizer drops empty tokens, so "a,,b" yields [a, b], while spaces around commas stay
     * part of the words.
     */
    public List<String> getWordList()
    {
        List<String> wordList = new ArrayList<String>();
        if (this.wordList != null && !this.wordList.isEmpty())
        {
            StringTokenizer stringTokenizer = new StringTokenizer(this.wordList, ",");
            while (stringTokenizer.hasMoreTokens())
            {
                String word = stringTokenizer.nextToken();
                wordList.add(word);
            }
        }
        return wordList;
    }

    /**
     * The order is fixed as easy, medium, hard, expert, bonus, total, so callers index by
     * position; for example index 4 is bonus. Each call returns a new list.
     */
    public List<Integer> getLevelCounts()
    {
        List<Integer> levels = new ArrayList<Integer>();
        levels.add(easy);
        levels.add(medium);
        levels.add(hard);
        levels.add(expert);
        levels.add(bonus);
        levels.add(total);
        return levels;
    }

    public int getStars()
    {
        return stars;
    }

    public int getWordCount()
    {
        return wordCount;
    }

    public int getPhraseCount()
    {
        return phraseCount;
    }

    public int getTimeLimit()
    {
        return timeLimit;
    }

    public int getPages()
    {
        return pages;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getEasy()
    {
        return easy;
    }

    public int getMedium()
    {
        return medium;
    }

    public int getHard()
    {
        return hard;
    }

    public int getExpert()
    {
        return expert;
    }

    public int getBonus()
    {
        return bonus;
    }

    public int getTotal()
    {
        return total;
    }
}
