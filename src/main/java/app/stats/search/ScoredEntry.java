/*
 * Holds the text fields of a searchable entry together with its best search score so far, and
 * supplies the offerMatch rule that the subclass searches use to keep the highest-scoring field.
 * The int fields are filter and ordering data, set and read through accessors; some are filled
 * under other names, as the note on setTopicId explains. It also builds a highlighted span through
 * AppUtils, passing the entry's answer, translation and pronunciation along.
 */
package app.stats.search;

import android.content.Context;
import android.text.SpannableString;

import app.util.AppUtils;

public abstract class ScoredEntry
{
    /**
     * Every text field starts as an empty string so the searches can lowercase it without a null
     * check; a setter given null breaks that.
     */
    public String title        = "";
    public String subtitle     = "";
    public String altTitle     = "";
    public String answer       = "";
    public String translation  = "";
    public String pronunciation= "";
    public String example      = "";
    public String hint = "";
    public String category = "";
    /**
     * The three best fields change only through offerMatch, apart from the score reset at the
     * start of each search.
     */
    public float  bestScore    = 0f;
    public int    bestPosition = 0;
    public String bestMatch    = "";

    /**
     * All eight ints default to zero until their setters run.
     */
    public int weight, level, length, sortKey, position, count, start, end;

    /**
     * Keeps a candidate only when it beats the current score strictly, so an equal later score is
     * ignored and a zero score never counts. bestPosition becomes the length of the winning text,
     * e.g. 5 for "chien".
     */
    public void offerMatch(final float score, final String text)
    {
        if (score > bestScore)
        {
            bestScore    = score;
            bestMatch    = text;
            bestPosition = text.length();
        }
    }

    public void setLevel(final int level)
    {
        this.level = level;
    }

    public void setLength(final int length)
    {
        this.length = length;
    }

    /**
     * The search filters read an entry's topic as its length (filter 5) and its subtopic as its
     * level (filter 6); the lists are built under these names.
     */
    public void setTopicId(final int topicId)
    {
        setLength(topicId);
    }

    public void setSubtopicId(final int subtopicId)
    {
        setLevel(subtopicId);
    }

    public void setCount(final int count)
    {
        this.count = count;
    }

    public void setAnswer(final String answer)
    {
        this.answer = answer;
    }

    public void setTitle(final String title)
    {
        this.title = title;
    }

    public void setHint(final String hint)
    {
        this.hint = hint;
    }

    public void setPronunciation(final String pronunciation)
    {
        this.pronunciation = pronunciation;
    }

    public void setAltTitle(final String altTitle)
    {
        this.altTitle = altTitle;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public int getWeight()
    {
        return weight;
    }

    public String getBestMatch()
    {
        return bestMatch;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getCategory()
    {
        return category;
    }

    public String getExample()
    {
        return example;
    }

    public int getPosition()
    {
        return position;
    }

    public int getSortKey()
    {
        return sortKey;
    }

    public int getLevel()
    {
        return level;
    }

    public int getLength()
    {
        return length;
    }

    public String getAnswer()
    {
        return answer;
    }

    public String getTitle()
    {
        return title;
    }

    public String getHint()
    {
        return hint;
    }

    public String getAltTitle()
    {
        return altTitle;
    }

    /**
     * from and length go straight to AppUtils together with the entry's answer, translation and
     * pronunciation; the null and 0 arguments are fixed here.
     */
    public SpannableString buildHighlightedText(final Context context, final String text, int from, int length)
    {
        return AppUtils.highlightSearchMatch(context, text, null, from, length, 0, answer, translation, pronunciation);
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public void setEnd(int end)
    {
        this.end = end;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    @Override
    public String toString()
    {
        // An entry with sortKey 3, title "a", answer "b" and the other fields empty prints as "3
        // a|b|||".
        return sortKey + " " + title + "|" + answer + "|" + subtitle + "|" + translation + "|" + example;
    }

    public void setTranslation(final String translation)
    {
        this.translation = translation;
    }

    public void setSubtitle(final String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void setCategory(final String category)
    {
        this.category = category;
    }

    public void setExample(final String example)
    {
        this.example = example;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public void setSortKey(int sortKey)
    {
        this.sortKey = sortKey;
    }
}
