package app.util;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LevelsDatabase;
import app.database.PatchDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.events.CourseEvent;
import app.events.DownloadEvent;
import app.progress.LevelStates;

/**
 * Fetches the course files from the content host (string resource content_host): the per-language
 * databases Words_<language>.db and Phrases_<language>.db and the alphabet database
 * FEL_Alphabet_Android_<course>.db into the databases folder, and the media zips into the files
 * folder, where AssetFiles looks for them. A zip of a level's media is unpacked into one zip per
 * file (AppUtils.extractAndRepackArchive), the form the resource checks count.
 *
 * Downloads run one after another on a worker thread. A download of a level reports under the key
 * "app_course_group_level" (alphabet: "1_course_1_1"; item ranges and the placement test:
 * "favourite_progress") as CourseEvent(key, status, percent): status 3 running, 1 done, 2 failed.
 * The level's LevelsState row is 3 while it runs, 2 when done and 5 (to download) when it failed;
 * a finished download posts DownloadEvent(app, 101) so the Learn page reloads. Callbacks and
 * listeners are called on the worker thread.
 *
 * Files on the content host:
 *   databases/Words_<language>.db, Phrases_<language>.db, FEL_Alphabet_Android_<course>.db
 *   Words|Phrases/Sound/<course>/Level_<level>.zip     the level's sounds, <AudioID>.mp3
 *   Words|Phrases/Image/Level_<level>.zip              the level's pictures, <ImageID>.png|.jpg
 *   Alphabet/<course>/audio.zip, images.zip, svg/paths.zip
 *   patch/patches.json                                 the media patch versions (AppUtils.syncMediaFromJson)
 *   the patches: Words|Phrases/Sound/<course>/Level_<level>_v<version>.zip,
 *   Words|Phrases/Image/Level_<level>_v<version>.zip, Alphabet/<course>/audio_v<version>.zip
 */
public class DownloadManager {

    public static final String RANGES_KEY = "favourite_progress";

    private static DownloadManager instance;

    private Context context;
    private boolean premium;
    private LanguageChangeListener listener;
    private int lastDownloadId;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // keys of the downloads that are queued or running
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    // the latest job of each key in pending
    private final Map<String, Job> jobs = Collections.synchronizedMap(new HashMap<String, Job>());
    // keys of the level downloads that failed since the app's start: they wait for the next start
    // or the learner's retry
    private final Set<String> failedKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Called from the listener of a database (or level) download: onDownloaded when the files are in place,
     * onFinished when the download has ended, whether or not it succeeded.
     */
    public interface DownloadCallback {
        default void onDownloaded() {
        }

        default void onFinished() {
        }
    }

    /**
     * Told how a download of a language's files went. onDownloadStatus: 1 downloaded, 0 failed;
     * onDownloadStatusSync (during selectLanguage): 2 the files are already on the device.
     */
    public interface LanguageChangeListener {
        default boolean onComplete(int downloadId, int languageId) {
            return false;
        }

        default boolean onFailed(int downloadId, int languageId) {
            return false;
        }

        default boolean onDownloadStatus(int status, int languageId) {
            return false;
        }

        default boolean onDownloadStatusSync(int status, int languageId) {
            return false;
        }
    }

    /** A level of an app to download. */
    public static class ListItem {
        public int appId;
        public Integer levelId;

        public ListItem(int appId, Integer levelId) {
            this.appId = appId;
            this.levelId = levelId;
        }
    }

    /** One download: files fetched in turn and reported under one key. */
    private class Job implements Runnable {
        final String key;
        final List<String[]> files = new ArrayList<>(); // {path on the host, local file, "repack" or ""}
        Runnable done;
        Runnable failed;

        Job(String key) {
            this.key = key;
            if (key != null) {
                synchronized (jobs) {
                    pending.add(key);
                    jobs.put(key, this);
                }
            }
        }

        Job add(String path, File target, boolean repack) {
            files.add(new String[]{path, target.getAbsolutePath(), repack ? "repack" : ""});
            return this;
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                for (int i = 0; i < files.size(); i++) {
                    // removeLevel takes the key out: the rest of the download is dropped
                    if (key != null && (!pending.contains(key) || jobs.get(key) != this)) throw new IOException("cancelled");
                    String[] f = files.get(i);
                    fetch(f[0], new File(f[1]), this, i);
                    if (!f[2].isEmpty() && !AppUtils.extractAndRepackArchive(f[1])) {
                        throw new IOException("cannot unpack " + f[1]);
                    }
                }
                ok = true;
            } catch (IOException | RuntimeException e) {
                // reported below as failed
            }
            boolean current = true;
            if (key != null) {
                synchronized (jobs) {
                    current = jobs.get(key) == this;
                    if (current) {
                        jobs.remove(key);
                        pending.remove(key);
                    }
                }
            }
            if (!current) return;
            if (ok) {
                if (done != null) done.run();
                progress(key, 1, 100);
            } else {
                if (failed != null) failed.run();
                progress(key, 2, 0);
            }
        }
    }

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context, boolean premium) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        instance.init(context);
        instance.premium = premium;
        return instance;
    }

    /**
     * At the app's start: a level that was still downloading when the app ended is marked to be
     * downloaded again, and the levels that failed are tried again.
     */
    public static DownloadManager prepare(Context context, boolean premium) {
        DownloadManager manager = getInstance(context, premium);
        manager.failedKeys.clear();
        new LevelStates(manager.context).resetInProgressLevels();
        return manager;
    }

    /** Mode 1 also fetches the patch manifest and applies it; then starts what is to download. */
    public void start(int mode) {
        if (mode == 1) {
            Job patches = new Job(null).add("patch/patches.json", new File(context.getFilesDir(), "patch/patches.json"), false);
            patches.done = new Runnable() {
                @Override
                public void run() {
                    AppUtils.syncMediaFromJson(context);
                }
            };
            worker.execute(patches);
        }
        startDownload();
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getAppName(int appId) {
        switch (appId) {
            case 1:
                return "Alphabet";
            case 2:
                return "Words";
            case 3:
                return "Phrases";
            default:
                return "";
        }
    }

    /**
     * Downloads what the current course still lacks: the words and phrases databases of the course
     * and the native language, the alphabet, and every level marked to download (state 5) that has
     * not failed since the start. A locked level (4) is fetched only when the learner chooses it on
     * the levels screen (LevelsInGroupAdapter), where the purchase decides.
     */
    public void startDownload() {
        int course = AppUtils.getLanguageId2(context);
        int language = AppUtils.getCurrentIndex(context);
        for (int app = 2; app <= 3; app++) {
            if (!databaseFile(app, course).exists() || !databaseFile(app, language).exists()) {
                queueDatabases(app, false, null);
            }
        }
        LevelStates states = new LevelStates(context);
        if (util.AppUtils.isLanguageAvailable(context, course)
                && (states.getDefaultStatus(course, premium) != 2 || !AlphabetDatabase.isDatabaseReady(context, course))) {
            downloadLevel(1, course, 1, 1);
        }
        for (int app = 2; app <= 3; app++) {
            for (LevelStates.LevelRecord record : states.getLevelRecords(course, app)) {
                if (record.getState() != 5) continue;
                int group = getLevelGroup(app, course, record.getLevelId());
                if (!failedKeys.contains(app + "_" + course + "_" + group + "_" + record.getLevelId())) {
                    downloadLevel(app, course, group, record.getLevelId());
                }
            }
        }
    }

    /** Downloads a level's files (app 1: the alphabet), unless it is queued already. */
    public void downloadLevel(final int app, final int course, final int group, final int level) {
        downloadLevel(app, course, group, level, null);
    }

    /** As above, and tells the callback how this download ends (not told when one is queued already). */
    public void downloadLevel(final int app, final int course, final int group, final int level, final DownloadCallback callback) {
        final String key = app + "_" + course + "_" + group + "_" + level;
        if (!pending.add(key)) return;
        Job job = new Job(key);
        addLevelFiles(job, app, course, level);
        job.done = new Runnable() {
            @Override
            public void run() {
                levelDone(app, course, group, level);
                if (callback != null) {
                    callback.onDownloaded();
                    callback.onFinished();
                }
            }
        };
        job.failed = new Runnable() {
            @Override
            public void run() {
                failedKeys.add(key);
                saveLevelState(app, course, group, level, 5);
                if (callback != null) callback.onFinished();
            }
        };
        saveLevelState(app, course, group, level, 3);
        worker.execute(job);
    }

    /** Cancels the level's queued or running download; the level stays marked to download. */
    public void removeLevel(int app, int course, int group, int level) {
        pending.remove(app + "_" + course + "_" + group + "_" + level);
        saveLevelState(app, course, group, level, 5);
    }

    /** Placement test: queues the tested level for download. */
    public void enqueue(Integer app, int course, int group, int level) {
        downloadLevel(app, course, group, level);
    }

    /** Downloads the levels of the listed items (review and favourites), reported as one. */
    public void downloadRanges(final int course, final ArrayList<ListItem> items) {
        if (items == null || !pending.add(RANGES_KEY)) return;
        Job job = new Job(RANGES_KEY);
        final ArrayList<int[]> levels = new ArrayList<>();
        for (ListItem item : items) {
            int group = getLevelGroup(item.appId, course, item.levelId);
            levels.add(new int[]{item.appId, group, item.levelId});
            addLevelFiles(job, item.appId, course, item.levelId);
            saveLevelState(item.appId, course, group, item.levelId, 3);
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                for (int[] l : levels) levelDone(l[0], course, l[1], l[2]);
            }
        };
        job.failed = new Runnable() {
            @Override
            public void run() {
                for (int[] l : levels) saveLevelState(l[0], course, l[1], l[2], 5);
            }
        };
        worker.execute(job);
    }

    /** The placement test's files: the words and phrases of the first level in both languages. */
    public void downloadPlacement() {
        if (!pending.add(RANGES_KEY)) return;
        final int course = AppUtils.getLanguageId2(context);
        Job job = new Job(RANGES_KEY);
        final int[][] levels = new int[2][];
        for (int app = 2; app <= 3; app++) {
            int[] first = queryLevel(app, "Select GroupID, LevelID from Category where LanguageID = ? and DefaultSelected = 1",
                    String.valueOf(course));
            levels[app - 2] = new int[]{app, first[0], first[1]};
            addLevelFiles(job, app, course, first[1]);
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                for (int[] l : levels) levelDone(l[0], course, l[1], l[2]);
            }
        };
        worker.execute(job);
    }

    /**
     * Downloads again the words (2) or phrases (3) databases of the course and the native
     * language. False when there is no connection and nothing was queued.
     */
    public boolean enqueue(int type, DownloadCallback callback) {
        if (AppUtils.getSdkVersionValue(context) == 0) return false;
        queueDatabases(type, true, callback);
        return true;
    }

    public void downloadDatabase(int type, DownloadCallback callback) {
        queueDatabases(type, true, callback);
    }

    public boolean isLanguageDownloaded(int languageId) {
        return databaseFile(2, languageId).exists() && databaseFile(3, languageId).exists();
    }

    public void setListener(LanguageChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the listener of the language download that selectLanguage starts. */
    public void downloadLanguage(LanguageChangeListener listener) {
        setListener(listener);
    }

    public void selectLanguage(int languageId) {
        if (isLanguageDownloaded(languageId)) {
            if (listener != null) listener.onDownloadStatusSync(2, languageId);
        } else {
            downloadLanguage(languageId);
        }
    }

    /** Downloads a language's words and phrases databases and tells the listener. */
    public void downloadLanguage(final int languageId) {
        final int downloadId = ++lastDownloadId;
        final LanguageChangeListener languageListener = listener;
        Job job = new Job(null);
        for (int app = 2; app <= 3; app++) {
            job.add("databases/" + databaseFile(app, languageId).getName(), databaseFile(app, languageId), false);
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                databasesChanged(2, languageId);
                databasesChanged(3, languageId);
                if (languageListener != null) {
                    languageListener.onDownloadStatus(1, languageId);
                    languageListener.onComplete(downloadId, languageId);
                }
            }
        };
        job.failed = new Runnable() {
            @Override
            public void run() {
                if (languageListener != null) {
                    languageListener.onDownloadStatus(0, languageId);
                    languageListener.onFailed(downloadId, languageId);
                }
            }
        };
        worker.execute(job);
    }

    /** Media patches: the level's sounds of the given versions. */
    public void downloadAudio(final int app, final int languageId, final int level, int fromVersion, final int toVersion) {
        Job job = new Job(null);
        for (int v = fromVersion; v <= toVersion; v++) {
            String name = "Level_" + level + "_v" + v + ".zip";
            job.add(AppUtils.getMediaFolderName(app) + "Sound/" + languageId + "/" + name,
                    new File(context.getFilesDir(), "SoundsDirectory/" + AppUtils.getMediaFolderName(app) + languageId + "/" + name), true);
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                PatchDatabase.getInstance(context).setAudioLevel(app, languageId, level, toVersion);
            }
        };
        worker.execute(job);
    }

    /** Media patches: the level's pictures of the given versions. */
    public void downloadImages(final int app, final int level, int fromVersion, final int toVersion) {
        Job job = new Job(null);
        for (int v = fromVersion; v <= toVersion; v++) {
            String name = "Level_" + level + "_v" + v + ".zip";
            job.add(AppUtils.getMediaFolderName(app) + "Image/" + name,
                    new File(context.getFilesDir(), "ImagesDirectory/" + AppUtils.getMediaFolderName(app) + name), true);
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                PatchDatabase.getInstance(context).setImageLevel(app, level, toVersion);
            }
        };
        worker.execute(job);
    }

    /** Media patches: the alphabet's sounds of the given versions. */
    public void downloadAlphabetAudio(final int languageId, int fromVersion, final int toVersion) {
        Job job = new Job(null);
        for (int v = fromVersion; v <= toVersion; v++) {
            job.add("Alphabet/" + languageId + "/audio_v" + v + ".zip",
                    new File(context.getFilesDir(), "AlphabetDirectory/" + languageId + "/audio/audio_v" + v + ".zip"), true);
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                PatchDatabase.getInstance(context).setAlphabetAudioVersion(languageId, toVersion);
            }
        };
        worker.execute(job);
    }

    // --- the files of a download

    private void queueDatabases(final int app, boolean again, final DownloadCallback callback) {
        final int course = AppUtils.getLanguageId2(context);
        final int language = AppUtils.getCurrentIndex(context);
        Job job = new Job(null);
        for (int id : course == language ? new int[]{course} : new int[]{course, language}) {
            if (again || !databaseFile(app, id).exists()) {
                job.add("databases/" + databaseFile(app, id).getName(), databaseFile(app, id), false);
            }
        }
        job.done = new Runnable() {
            @Override
            public void run() {
                databasesChanged(app, course);
                if (language != course) databasesChanged(app, language);
                if (callback != null) {
                    callback.onDownloaded();
                    callback.onFinished();
                }
            }
        };
        job.failed = new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFinished();
            }
        };
        worker.execute(job);
    }

    private void addLevelFiles(Job job, int app, int course, int level) {
        File files = context.getFilesDir();
        if (app == 1) {
            String name = "FEL_Alphabet_Android_" + course + ".db";
            String dir = "AlphabetDirectory/" + course + "/";
            job.add("databases/" + name, context.getDatabasePath(name), false)
                    .add("Alphabet/" + course + "/audio.zip", new File(files, dir + "audio/audio.zip"), true)
                    .add("Alphabet/" + course + "/images.zip", new File(files, dir + "images/images.zip"), true)
                    .add("Alphabet/" + course + "/svg/paths.zip", new File(files, dir + "svg/paths.zip"), false);
            return;
        }
        int language = AppUtils.getCurrentIndex(context);
        for (int id : new int[]{course, language}) {
            if (!databaseFile(app, id).exists()) {
                job.add("databases/" + databaseFile(app, id).getName(), databaseFile(app, id), false);
            }
        }
        String folder = AppUtils.getMediaFolderName(app);
        String name = "Level_" + level + ".zip";
        job.add(folder + "Sound/" + course + "/" + name, new File(files, "SoundsDirectory/" + folder + course + "/" + name), true)
                .add(folder + "Image/" + name, new File(files, "ImagesDirectory/" + folder + name), true);
    }

    private void levelDone(int app, int course, int group, int level) {
        saveLevelState(app, course, group, level, 2);
        int language = AppUtils.getCurrentIndex(context);
        LevelsDatabase levels = LevelsDatabase.getInstance(context);
        if (app == 1) {
            AlphabetDatabase.resetInstance();
            levels.updateAlphabetLevel(course, 1);
        } else if (app == 2) {
            levels.updateWordLevels(course, language, level, level);
        } else {
            levels.updatePhraseLevels(course, language, level, level);
        }
        EventBus.getDefault().post(new DownloadEvent(app, 101));
    }

    private void saveLevelState(int app, int course, int group, int level, int state) {
        LevelStates states = new LevelStates(context);
        if (app == 1) states.saveDefaultState(course, state);
        else states.saveLevelStateForApp(course, app, group, level, state);
    }

    /** The level group (Category.GroupID) that holds the level in the course; 1 if none. */
    private int getLevelGroup(int app, int course, int level) {
        return queryLevel(app, "Select GroupID, LevelID from Category where LanguageID = ? and LevelID = ?",
                String.valueOf(course), String.valueOf(level))[0];
    }

    /** {GroupID, LevelID} of the first Category row found, {1, 1} if none. */
    private int[] queryLevel(int app, String sql, String... args) {
        BaseDatabase db = app == 3 ? PhrasesDatabase.getInstance(context) : WordsDatabase.getInstance(context);
        int[] level = {1, 1};
        if (db.ensureOpen()) {
            Cursor cursor = db.database.rawQuery(sql, args);
            if (cursor.moveToFirst()) level = new int[]{cursor.getInt(0), cursor.getInt(1)};
            cursor.close();
        }
        return level;
    }

    private File databaseFile(int app, int languageId) {
        return context.getDatabasePath((app == 3 ? "Phrases_" : "Words_") + languageId + ".db");
    }

    /**
     * A new per-language file is attached afresh by the next query; the Learn page reloads. The
     * detach runs on the main thread, between the app's own attach-and-query steps there (on the
     * download's thread it could fall between them: "no such table").
     */
    private void databasesChanged(final int app, final int languageId) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaseDatabase db = app == 3 ? PhrasesDatabase.instance : WordsDatabase.instance;
                if (db != null) db.detachDatabase(context, (app == 3 ? "Phrases_" : "Words_") + languageId);
                EventBus.getDefault().post(new DownloadEvent(app, 101));
            }
        });
    }

    // --- HTTP

    private void fetch(String path, File target, Job job, int index) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.content_host) + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            long read = 0;
            int percent = -1;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    int now = (int) ((index + (length > 0 ? (double) read / length : 1)) * 100 / job.files.size());
                    if (now != percent && now < 100) {
                        percent = now;
                        progress(job.key, 3, now);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    private void progress(String key, int status, int percent) {
        if (key != null) EventBus.getDefault().post(new CourseEvent(key, status, percent));
    }
}
