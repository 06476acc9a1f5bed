package app.model;

/**
 * Plain holder for one score row. Fields a constructor does not take keep Java defaults: 0, null
 * or false.
 */
public class ScoreRecord
{
    public int rank;
    public int total;
    public String title;
    public String note;
    public boolean done;
    public int stars;
    public int correct;

    public ScoreRecord(int r, int t)
    {
        rank = r;
        total = t;
    }

    public ScoreRecord(int r, int t, String ti, int s)
    {
        rank = r;
        total = t;
        title = ti;
        stars = s;
    }

    public ScoreRecord(int r, int t, String ti, String no, int s)
    {
        // Delegates so rank, total, title and stars are set in one place before note is added.
        this(r, t, ti, s);
        note = no;
    }

    public ScoreRecord(int r, int t, String ti, int s, boolean d)
    {
        this(r, t, ti, s);
        done = d;
    }

    public ScoreRecord(int r, int t, String ti, String no, int s, boolean d)
    {
        this(r, t, ti, s);
        note = no;
        done = d;
    }

    /**
     * The only constructor that sets correct; every other one leaves it at 0.
     */
    public ScoreRecord(int r, int t, String ti, String no, int s, int c, boolean d)
    {
        rank = r;
        total = t;
        correct = c;
        title = ti;
        note = no;
        stars = s;
        done = d;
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

    public void setDone(boolean d)
    {
        done = d;
    }
}
