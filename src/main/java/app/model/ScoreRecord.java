/*
 * Holds one score row. The constructors taking a title all chain through the four-argument form
 * except the seven-argument one, which sets every field itself. Fields a constructor does not set
 * keep Java defaults: null title and note, 0 stars and correct, false done. Only done has a
 * setter.
 */
package app.model;

public class ScoreRecord
{
    public int rank;
    public int total;
    public String title;
    public String note;
    public boolean done;
    public int stars;
    public int correct;

    /**
     * title and note stay null, and stars, correct and done keep their zero or false defaults.
     */
    public ScoreRecord(int rank, int total)
    {
        this.rank = rank;
        this.total = total;
    }

    public ScoreRecord(int rank, int total, String title, int stars)
    {
        this.rank = rank;
        this.total = total;
        this.title = title;
        this.stars = stars;
    }

    public ScoreRecord(int rank, int total, String title, String note, int stars)
    {
        this(rank, total, title, stars);
        this.note = note;
    }

    public ScoreRecord(int rank, int total, String title, int stars, boolean done)
    {
        this(rank, total, title, stars);
        this.done = done;
    }

    public ScoreRecord(int rank, int total, String title, String note, int stars, boolean done)
    {
        this(rank, total, title, stars);
        this.note = note;
        this.done = done;
    }

    /**
     * The only constructor that sets correct; every other one leaves it at 0.
     */
    public ScoreRecord(int rank, int total, String title, String note, int stars, int correct, boolean done)
    {
        this.rank = rank;
        this.total = total;
        this.correct = correct;
        this.title = title;
        this.note = note;
        this.stars = stars;
        this.done = done;
    }

    public int getStars()
    {
        return stars;
    }

    public int getCorrect()
    {
        return correct;
    }

    public int getRank()
    {
        return rank;
    }

    public String getTitle()
    {
        return title;
    }

    public String getNote()
    {
        return note;
    }

    public int getTotal()
    {
        return total;
    }

    public boolean isDone()
    {
        return done;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }
}
