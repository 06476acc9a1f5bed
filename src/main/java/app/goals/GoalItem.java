package app.goals;

/**
 * One daily-goal choice of the goal picker: its id (1 to 4), icon, title, the minutes it asks for,
 * and whether it is the stored goal.
 */
public class GoalItem
{
    public int id;
    public int iconRes;
    public String title;
    public String description;
    public boolean selected;

    public GoalItem(int id, int iconRes, String title, String description, boolean selected)
    {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.selected = selected;
    }

    public int getId()
    {
        return id;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
