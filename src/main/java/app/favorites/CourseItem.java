package app.favorites;

/**
 * One row of a favourite's table: a group (type 1, with a name) or a word (2) or phrase (3) under
 * its parent group, with its order, its sync state (0 to upload, 1 synced, 2 deleted) and, for
 * words and phrases, its answers.
 */
public class CourseItem {
    public int parentId;
    public int itemId;
    public int typeId;
    public String name;
    public int sync;
    public int order;
    public int courseId;
    public ProgressStats progress;

    public CourseItem(int parentId, int itemId, int typeId, String name, int sync, int order, int courseId) {
        this.parentId = parentId;
        this.itemId = itemId;
        this.typeId = typeId;
        this.name = name;
        this.sync = sync;
        this.order = order;
        this.courseId = courseId;
    }

    public CourseItem(int parentId, int itemId, int typeId, int sync, int order, ProgressStats progress, int courseId) {
        this.parentId = parentId;
        this.itemId = itemId;
        this.typeId = typeId;
        this.sync = sync;
        this.order = order;
        this.progress = progress;
        this.courseId = courseId;
    }

    public int getParentId() {
        return parentId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getType() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public int getStatus() {
        return sync;
    }

    public int getOrder() {
        return order;
    }

    public int getCourseId() {
        return courseId;
    }

    public ProgressStats getProgress() {
        return progress;
    }

    public void setProgress(ProgressStats progress) {
        this.progress = progress;
    }
}
