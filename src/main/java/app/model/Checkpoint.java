package app.model;

/**
 * Unless the three- or four-argument constructor sets them, t stays 0 and ls stays 1.
 */
public class Checkpoint {
    public long t = 0;
    public int ls = 1;
    public int p;
    public int s;

    public Checkpoint(int p, int s)
    {
        this.p = p;
        this.s = s;
    }

    public Checkpoint(long t, int p, int s)
    {
        this.t = t;
        this.p = p;
        this.s = s;
    }

    public Checkpoint(long t, int ls, int p, int s)
    {
        this.t = t;
        this.ls = ls;
        this.p = p;
        this.s = s;
    }
}
