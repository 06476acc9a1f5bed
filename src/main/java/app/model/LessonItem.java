/*
 * Holds one lesson row. completedStage is derived from stage: a stage of 3 gives 3, and any other
 * stage gives 0. Both constructors and setStage recompute it, but writing the public stage field
 * directly does not. The first constructor sets key and leaves position at 0; the second sets
 * position and leaves key at 0. The existing aliases let transfer-progress rows read the same
 * fields under other names.
 */
package app.model;

public class LessonItem
{
    public int order;
    public int stage;
    public int unit;
    public int key;
    public int position;
    /**
     * Only ever 0 or 3 when set through constructors or setStage. For example, stage 2 gives 0 and
     * stage 3 gives 3.
     */
    public int completedStage;

    public String name;
    public String description;

    public boolean locked;

    /**
     * position stays 0, so getPosition and getProgress return 0 for items built here.
     */
    public LessonItem(int key, int order, String name, String description, boolean locked, int unit, int stage)
    {
        this.key = key;
        this.order = order;
        this.name = name;
        this.description = description;
        this.locked = locked;
        this.unit = unit;
        this.stage = stage;
        this.completedStage = stage == 3 ? stage : 0;
    }

    /**
     * key stays 0, so getKey and getId return 0 for items built here.
     */
    public LessonItem(int order, String name, String description, boolean locked, int unit, int stage, int position)
    {
        this.order = order;
        this.name = name;
        this.description = description;
        this.locked = locked;
        this.unit = unit;
        this.stage = stage;
        this.position = position;
        this.completedStage = stage == 3 ? stage : 0;
    }

    public int getKey()
    {
        return key;
    }

    /**
     * The transfer-progress rows read the fields under these names: the key is the course id, the
     * order the icon, the name and description the two texts, and the position the amount (flowers).
     */
    public int getId()
    {
        return key;
    }

    public int getIconRes()
    {
        return order;
    }

    public String getTitle()
    {
        return name;
    }

    public String getSubtitle()
    {
        return description;
    }

    public int getProgress()
    {
        return position;
    }

    public String getDescription()
    {
        return description;
    }

    public int getOrder()
    {
        return order;
    }

    public int getPosition()
    {
        return position;
    }

    public int getCompletedStage()
    {
        return completedStage;
    }

    public String getName()
    {
        return name;
    }

    public int getUnit()
    {
        return unit;
    }

    public int getStage()
    {
        return stage;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Keeps completedStage in step. Assigning the stage field directly skips this.
     */
    public void setStage(int stage)
    {
        this.stage = stage;
        completedStage = stage == 3 ? stage : 0;
    }
}
