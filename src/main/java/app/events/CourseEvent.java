package app.events;

import java.util.ArrayList;

/**
 * EventBus message about courses. With an action: 1 reload all, 2 reload the alphabet, 3 reset the
 * tabs, 4 reload page app with itemIds. With a key: the progress of the download named by key,
 * status 1 done, 2 failed, 3 progress in percent.
 */
public class CourseEvent {

    public int action;
    public int app;
    public boolean refresh;
    public ArrayList<Integer> itemIds;

    public String key;
    public int status;
    public int progress;

    public CourseEvent(int action) {
        this.action = action;
    }

    public CourseEvent(int action, int app, boolean refresh) {
        this.action = action;
        this.app = app;
        this.refresh = refresh;
    }

    public CourseEvent(int action, int app, boolean refresh, ArrayList<Integer> itemIds) {
        this(action, app, refresh);
        this.itemIds = itemIds;
    }

    public CourseEvent(String key, int status, int progress) {
        this.key = key;
        this.status = status;
        this.progress = progress;
    }

    public int getAction() {
        return action;
    }

    public int getApp() {
        return app;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public ArrayList<Integer> getItemIds() {
        return itemIds;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
