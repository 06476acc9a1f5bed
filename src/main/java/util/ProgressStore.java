package util;

import android.content.Context;

import java.util.ArrayList;

import app.progress.LevelStates;
import app.util.DownloadManager;

/**
 * The levels of the course whose content is still to be fetched (state 5 in LevelsState), handed
 * to DownloadManager. Between beginUpdate and endUpdate the levels are only collected; endUpdate
 * then starts them together.
 */
public class ProgressStore {

    public static ProgressStore instance;

    public Context context;
    public boolean premium;
    public boolean updating;
    public final ArrayList<int[]> pending = new ArrayList<>();

    public static synchronized ProgressStore getInstance(Context context, boolean premium) {
        if (instance == null) instance = new ProgressStore();
        instance.context = context.getApplicationContext();
        instance.premium = premium;
        return instance;
    }

    public void addLevelToSync(Integer app, int course, int group, int level) {
        pending.add(new int[]{app, course, group, level});
        if (!updating) endUpdate();
    }

    public void beginUpdate() {
        updating = true;
    }

    public void endUpdate() {
        updating = false;
        DownloadManager manager = DownloadManager.getInstance(context, premium);
        for (int[] level : new ArrayList<>(pending)) {
            manager.downloadLevel(level[0], level[1], level[2], level[3]);
        }
        pending.clear();
    }

    /**
     * Collects the levels of the current course that are marked to be downloaded.
     */
    public void loadProgress(Context context) {
        int course = AppUtils.getLanguageId2(context);
        LevelStates states = new LevelStates(context);
        for (int app = 2; app <= 3; app++) {
            for (LevelStates.LevelRecord record : states.getLevelRecords(course, app)) {
                if (record.getState() == 5) pending.add(new int[]{app, course, 1, record.getLevelId()});
            }
        }
    }

    public boolean hasPendingChanges() {
        return !pending.isEmpty();
    }
}
