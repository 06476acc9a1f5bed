/*
 * Holds what one topic of a Learn dashboard page needs to draw itself: title, icon, ring and arc
 * colours, progress values and rows of subtopic cells. Every field except expanded and visible is
 * final and fixed by the constructor. The single-argument footer constructor leaves all other
 * fields at zero, null or false. Callers reach the same fields through several getter names.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One topic of a Learn dashboard page with its rows of subtopics. Id -145 is the alphabet tutorial
 * entry and -147 the footer.
 */
public class DashboardTopic implements Serializable {

    public final int id;
    public final String title;
    public final int iconRes;
    // ring colour once complete, ring colour before that, background
    public final int completedRingColor, ringColor, backgroundColor;
    // colours of the inactive, active and know arcs
    public final int inactiveArcColor, activeArcColor, knowArcColor;
    public final ProgressValues progress;
    public final ArrayList<ItemRow> rows;
    /**
     * Mutable through setExpanded, so a page can open or close the topic without building a new
     * object.
     */
    public boolean expanded;
    public final boolean locked;
    /**
     * Starts true for every instance; no constructor or setter in this class changes it.
     */
    public boolean visible = true;

    /**
     * The footer.
     */
    public DashboardTopic(int id) {
        // Footer topics have null title, progress and rows, and every colour and the icon are 0,
        // so code reading them must handle null.
        this(id, null, 0, 0, 0, 0, 0, 0, 0, null, null, false, false);
    }

    public DashboardTopic(int id, String title, int iconRes, int completedRingColor, int ringColor, int backgroundColor, int inactiveArcColor, int activeArcColor, int knowArcColor, ProgressValues progress, ArrayList<ItemRow> rows, boolean expanded, boolean locked) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.completedRingColor = completedRingColor;
        this.ringColor = ringColor;
        this.backgroundColor = backgroundColor;
        this.inactiveArcColor = inactiveArcColor;
        this.activeArcColor = activeArcColor;
        this.knowArcColor = knowArcColor;
        this.progress = progress;
        this.rows = rows;
        this.expanded = expanded;
        this.locked = locked;
    }

    public int getId() {
        return id;
    }

    public int getTopicId() {
        // Returns the raw id, not a position, so for the alphabet entry this and getIndex give
        // -145.
        return id;
    }

    public int getIndex() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public ProgressValues getProgress() {
        return progress;
    }

    public ArrayList<ItemRow> getRows() {
        return rows;
    }

    public ArrayList<ItemRow> getSections() {
        return rows;
    }

    /**
     * How the subtopics are grouped: the number of rows. A topic whose rows changed is rebuilt.
     */
    public int getGroupId() {
        // Null rows count as 0, so the footer and a topic with an empty row list give the same
        // value. For example, three rows of 3, 3 and 2 cells give 3.
        return rows == null ? 0 : rows.size();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        // Only this field and visible can change after construction.
        this.expanded = expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getActiveColor() {
        return completedRingColor;
    }

    public int getCompletedRingColor() {
        return completedRingColor;
    }

    public int getInactiveColor() {
        return ringColor;
    }

    public int getRingColor() {
        return ringColor;
    }

    public int getKnowColor() {
        return inactiveArcColor;
    }

    public int getActiveColorId() {
        return activeArcColor;
    }

    public int getKnowColorId() {
        return knowArcColor;
    }
}
