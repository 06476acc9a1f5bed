package app.model;

import java.io.Serializable;

/**
 * A word to listen to: its id (its sound is r_<id>) and its rule's id (0 for a distractor).
 */
public class SoundWordId implements Serializable {
    public int id;
    public int parentId;

    public SoundWordId(int id, int parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }
}
