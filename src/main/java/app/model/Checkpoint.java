/*
 * A checkpoint record made of a menu id and a response, optionally tagged with a session and a
 * level. All four fields are public and can be changed after construction.
 */
package app.model;

/**
 * Unless the three- or four-argument constructor sets them, session stays 0 and level stays 1.
 */
public class Checkpoint {
    public long session = 0;
    public int level = 1;
    public int menuId;
    public int response;

    public Checkpoint(int menuId, int response)
    {
        this.menuId = menuId;
        this.response = response;
    }

    public Checkpoint(long session, int menuId, int response)
    {
        this.session = session;
        this.menuId = menuId;
        this.response = response;
    }

    public Checkpoint(long session, int level, int menuId, int response)
    {
        this.session = session;
        this.level = level;
        this.menuId = menuId;
        this.response = response;
    }
}
