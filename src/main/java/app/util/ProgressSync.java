/*
 * Moves learning progress into the user progress store by one of three paths, which syncProgress
 * picks from stored flags. When an old-app stats database exists, StatsMigrationTask reads
 * per-word packed stats and per-category scores from it in the background and turns the scores
 * into bee and flower earnings. On the UI thread it then hands one progress item per correctly
 * answered word and game to a ProgressTask, deletes the old files and starts an upload. Otherwise
 * transferProgressWords or transferMasteredWords read the user's progress words, expand each to
 * the words of its subtopic across a count-dependent number of levels, and submit those items the
 * same way. Rewrite flags are cleared before each transfer starts, and the migration runs the full
 * rewrite itself on completion if that flag is still set.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.StatsDatabase;
import app.database.WordsDatabase;
import model.GameItem;
import app.progress.BeeEarnings;
import app.progress.ProgressTask;
import app.sync.ProgressUploader;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Holds no state of its own; the inner task calls back into the outer instance for status
 * decoding, the id mapping and the follow-up rewrite, so it must be created from a ProgressSync
 * instance.
 */
public class ProgressSync {
    /**
     * doInBackground reads and scores the old database off the UI thread and returns the items to
     * submit; onPostExecute submits them and cleans up. attachContext must be called before
     * execute, because both phases dereference contextRef directly.
     */
    public class StatsMigrationTask extends AsyncTask<Void, Void, ArrayList<GameItem>> {
        /**
         * Each GameStats score packs three level fields of 10 bits, so level n starts at bit n *
         * 10 and is read with the 0x3ff mask. That gives 0 to 1023 before the cap of 1000.
         */
        public final int INTERMEDIATE_SHIFT = 10, SHIFT_MASK = 0x3ff, MAX_STATS_WEIGHT = 1000;
        /**
         * A weight below CORRECT_THRESHOLD earns nothing; MAX_STATS_WEIGHT_SHIFT is the largest
         * value levelFor returns for one level of one score row.
         */
        public final int CORRECT_THRESHOLD = 100, MAX_STATS_WEIGHT_SHIFT = 3;

        /**
         * Held weakly so a running task does not keep the context alive; if it is already cleared
         * when doInBackground runs, an empty list is returned and onPostExecute's empty branch
         * returns without cleanup.
         */
        public WeakReference<Context> contextRef;
        /**
         * Filled by loadOldNewMap at the start of doInBackground; keys are the first number of
         * each asset pair, values the second, and stats word ids found among the keys are replaced
         * by their values.
         */
        public HashMap<Integer, Integer> newOldProgressMappings;

        public void attachContext(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public ArrayList<GameItem> doInBackground(Void... params) {
            // Stays empty when the context is gone, the old file is absent or no stat decodes to
            // WSL_CORRECT, which sends onPostExecute down its no-submit branch.
            ArrayList<GameItem> actionsList = new ArrayList<>();
            if (contextRef.get() != null) {
                // load stats from table
                ArrayList<WordStat> statsList = new ArrayList<>();
                newOldProgressMappings = loadOldNewMap(contextRef.get());

                // The databases directory is found as the parent of an arbitrary database path; if
                // the old file is not there, nothing is read and no earnings are granted.
                File file = new File(contextRef.get().getDatabasePath("A").getParent() + "/StatsData.db");
                if (file.exists()) {
                    StatsDatabase database = StatsDatabase.getInstance(contextRef.get());
                    Cursor cursor = database.rawQuery("Select WordID, Stat from WordStats");
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                // Each row keeps the raw packed stat; decoding into per-game
                                // statuses happens after the database is closed.
                                statsList.add(new WordStat(cursor.getInt(0), cursor.getInt(1)));
                            }
                        }
                        cursor.close();
                    }

                    int beginnerScore = 0, intermediateScore = 0, advanceScore = 0;
                    // Every score row adds to all three totals; for example, a row whose beginner
                    // field holds 500 adds round(500 * 3 / 1000) = 2 to beginnerScore.
                    Cursor gameStatsCursor = database.rawQuery("SELECT Score FROM GameStats ORDER BY SCatID ASC ");
                    if (gameStatsCursor != null) {
                        if (gameStatsCursor.getCount() > 0) {
                            for (gameStatsCursor.moveToFirst(); !gameStatsCursor.isAfterLast(); gameStatsCursor.moveToNext()) {
                                int score = gameStatsCursor.getInt(0);
                                beginnerScore += levelFor(score, 0);
                                intermediateScore += levelFor(score, 1);
                                advanceScore += levelFor(score, 2);
                            }
                        }
                        gameStatsCursor.close();
                    }

                    // Rewards scale by level: a beginner point is worth 5 bees and 10 flowers,
                    // intermediate 10 and 20, advanced 15 and 30. So beginnerScore 4 with
                    // intermediateScore 2 gives 40 bees and 80 flowers.
                    int bee = 0, flower = 0;
                    if (beginnerScore > 0) {
                        AppPreferences.setBeginnerFlowersOldApp(contextRef.get(), beginnerScore);
                        bee += beginnerScore * 5;
                        flower += beginnerScore * 10;
                    }
                    if (intermediateScore > 0) {
                        AppPreferences.setIntermediateFlowersOldApp(contextRef.get(), intermediateScore);
                        bee += intermediateScore * 10;
                        flower += intermediateScore * 20;
                    }
                    if (advanceScore > 0) {
                        AppPreferences.setAdvancedFlowersOldApp(contextRef.get(), advanceScore);
                        bee += advanceScore * 15;
                        flower += advanceScore * 30;
                    }

                    // Club bonuses depend on the stored difficulty and purchase state. Difficulty
                    // 2 with more than 1000 beginner points adds 40000 bees, and difficulty 3 with
                    // more than 500 intermediate points adds 100000. When isUlu is true, a flat
                    // 100000 is added instead, and flowers are never changed by these bonuses.
                    if (!AppPreferences.isUlu(contextRef.get())) {
                        int uDiff = AppPreferences.getUDiff(contextRef.get());

                        // intermediate club
                        if (uDiff == 2 && !AppPreferences.isIntermediatePurchased(contextRef.get()) && !AppPreferences.isUp(contextRef.get()) && beginnerScore > 1000) {
                            bee += 40000;
                        }
                        // advance club
                        if (uDiff == 3 && !AppPreferences.isAdvancedPurchased(contextRef.get()) && !AppPreferences.isUp(contextRef.get()) && intermediateScore > 500) {
                            bee += 100000;
                        }
                    } else {
                        bee += 100000;
                    }
                    // While the offer countdown is positive, the trial offer time is set to
                    // network time minus one day (86400000 ms) plus ten seconds.
                    if (AppPreferences.getDaysUntilOffer(contextRef.get()) > 0) {
                        AppPreferences.setTrialOffer(contextRef.get(), (AppUtils.getNetworkTime() - 86400000L + 10 * 1000));
                    }

                    // Earnings are recorded, and the old-app upload flag set, only when at least
                    // one bee was computed; flowers alone never trigger this.
                    if (bee > 0) {
                        AppPreferences.setNeedUploadOldAppData(contextRef.get(), true);
                        BeeEarnings beeEarnings = new BeeEarnings();
                        beeEarnings.addEarnings(contextRef.get(), 2, bee, flower);
                    }
                }
                // Runs whether or not the file existed, so no instance stays open when
                // onPostExecute deletes the files.
                StatsDatabase.closeInstance();

                // stats transfer
                if (!statsList.isEmpty()) {
                    // Every stat is checked against every GameType. GAMETYPE_INVALID maps to
                    // action type 0 and is skipped, so one word yields at most seven items, one
                    // per game whose status decodes to WSL_CORRECT.
                    for (WordStat wordStat : statsList) {
                        for (int itt = 0; itt < GameType.values().length; itt++) {
                            GameType game = GameType.values()[itt];

                            // For example, a stat of 0x10 holds 1 in the vocabulary field, which
                            // decodes to WSL_CORRECT and produces action type 201.
                            WordStatus status = wordStatusFor(wordStat.getStat(), game);
                            if (status == WordStatus.WSL_CORRECT) {
                                int actionType = 0;
                                if (game == GameType.GAMETYPE_VOCABULARY) {
                                    actionType = 201;
                                } else if (game == GameType.GAMETYPE_FIND_IMAGE) {
                                    actionType = 202;
                                } else if (game == GameType.GAMETYPE_CHOOSE_WORD) {
                                    actionType = 208;
                                } else if (game == GameType.GAMETYPE_LISTEN_CHOOSE) {
                                    actionType = 214;
                                } else if (game == GameType.GAMETYPE_MATCH_WORDS) {
                                    actionType = 209;
                                } else if (game == GameType.GAMETYPE_LISTEN_WRITE) {
                                    actionType = 213;
                                } else if (game == GameType.GAMETYPE_WRITE_WORD) {
                                    actionType = 212;
                                }
                                if (actionType > 0) {
                                    Integer wordID = wordStat.getWordId();
                                    // Ids absent from the mapping pass through unchanged, and so
                                    // do all ids when the asset could not be read.
                                    if (newOldProgressMappings != null && newOldProgressMappings.containsKey(wordID)) {
                                        wordID = newOldProgressMappings.get(wordID);
                                    }
                                    actionsList.add(new GameItem(2, wordID, actionType, 0L));
                                }
                            }
                        }
                    }
                }
            }
            return actionsList;
        }

        @Override
        public void onPostExecute(ArrayList<GameItem> gameItems) {
            super.onPostExecute(gameItems);

            // transfer the collected progress
            if (!gameItems.isEmpty()) {
                ProgressTask task = new ProgressTask(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()), gameItems, 8);
                task.setListener(new ProgressTask.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onComplete() {
                        // delete file
                        deleteStatsFiles();
                        // Clearing the sync flag stops syncProgress from starting this migration
                        // again; the uploader is then started for the current language.
                        AppPreferences.setNeedSynchroniseOldApp(contextRef.get(), false);
                        AppPreferences.setNeedUploadOldAppData(contextRef.get(), true);
                        new ProgressUploader(contextRef.get()).execute(new Integer[]{AppUtils.getLanguageId2(contextRef.get()), 2, 3});

                        // The full rewrite is run here because syncProgress reaches its rewrite
                        // branch only when no migration is pending.
                        if (AppPreferences.isNeedToRewriteProgress(contextRef.get())) {
                            AppPreferences.clearNeedToRewriteProgress(contextRef.get());
                            AppPreferences.clearNeedToRewriteProgressV2(contextRef.get());
                            ProgressSync.this.transferProgressWords(contextRef.get());
                        }
                    }
                });
                task.execute();
            } else {
                // With no items there is nothing to wait for, so cleanup and the optional rewrite
                // run at once; unlike the other branch, no upload is started.
                Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                deleteStatsFiles();
                AppPreferences.setNeedSynchroniseOldApp(context, false);
                if (AppPreferences.isNeedToRewriteProgress(context)) {
                    AppPreferences.clearNeedToRewriteProgress(context);
                    AppPreferences.clearNeedToRewriteProgressV2(context);
                    ProgressSync.this.transferProgressWords(context);
                }
            }
        }

        // each level keeps a 10-bit weight in the score
        public final int cappedWeightForGame(int stat, int gameShift) {
            // Moves the requested level's field to the low bits and caps it, so a field holding
            // 1023 returns 1000.
            return Math.min(extractBits(stat, gameShift * INTERMEDIATE_SHIFT, SHIFT_MASK), MAX_STATS_WEIGHT);
        }

        /**
         * Maps a capped weight to 0 through 3. Weights under 100 give 0; otherwise round(weight *
         * 3 / 1000) is clamped to 1..3. So 100 gives 1 (0.3 rounds to 0 and is raised), 500 gives
         * 2 and 1000 gives 3.
         */
        public final int levelFor(int stat, int gameShift) {
            int weight = cappedWeightForGame(stat, gameShift);
            if (weight < CORRECT_THRESHOLD) {
                return 0;
            }
            return Math.max(1, Math.min(MAX_STATS_WEIGHT_SHIFT, (int) Math.round(weight * 3 * 1.0 / MAX_STATS_WEIGHT)));
        }

        /**
         * The mask drops bits filled in by the sign-extending shift, so a negative stat still
         * yields a value within 0..mask.
         */
        public final int extractBits(int stat, int shift, int mask) {
            return (stat >> shift) & mask;
        }

        /**
         * Removes both the database and its rollback journal, so a later migration finds no file;
         * contextRef must still hold a live context when this runs.
         */
        public final void deleteStatsFiles() {
            File mainFile = new File(contextRef.get().getDatabasePath("A").getParent() + "/StatsData.db");
            if (mainFile.exists()) {
                mainFile.delete();
            }
            File journalFile = new File(contextRef.get().getDatabasePath("A").getParent() + "/StatsData.db-journal");
            if (journalFile.exists()) {
                journalFile.delete();
            }
        }
    }

    /**
     * A decoded 4-bit value is used as an index into these constants, so their order must stay
     * fixed; values 4 to 15 fall outside and wordStatusFor returns WSL_NONE for them.
     */
    public enum WordStatus {
        WSL_NONE,
        WSL_CORRECT,
        WSL_WRONG,
        WSL_LEGACY
    }

    /**
     * The ordinal selects which 4-bit field holds a game's status, from bits 0-3 for
     * GAMETYPE_INVALID to bits 28-31 for GAMETYPE_WRITE_WORD, so reordering constants changes
     * decoding.
     */
    public enum GameType {
        GAMETYPE_INVALID,
        GAMETYPE_VOCABULARY,
        GAMETYPE_FIND_IMAGE,
        GAMETYPE_CHOOSE_WORD,
        GAMETYPE_LISTEN_CHOOSE,
        GAMETYPE_MATCH_WORDS,
        GAMETYPE_LISTEN_WRITE,
        GAMETYPE_WRITE_WORD
    }

    /**
     * One row of the old WordStats table: a word id and its packed per-game status value.
     */
    public static class WordStat {
        public int wordId, stat;

        public WordStat(int wordId, int stat) {
            this.wordId = wordId;
            this.stat = stat;
        }

        public int getStat() {
            return stat;
        }

        public int getWordId() {
            return wordId;
        }
    }

    /**
     * Reads whitespace-separated tokens of the form number-number from the asset, skipping any
     * token that does not split into exactly two parts. A repeated first number keeps its last
     * pair. Any exception, such as a missing asset or a non-numeric part, stops reading and
     * returns the pairs loaded so far, possibly none.
     */
    public final HashMap<Integer, Integer> loadOldNewMap(Context context) {
        HashMap<Integer, Integer> mappings = new HashMap<>();
        try {
            InputStream is = context.getAssets().open("old_new_progress.txt");
            Scanner sc = new Scanner(is);
            while (sc.hasNext()) {
                String map = sc.next();
                String[] mapItems = map.split("-");
                if (mapItems.length == 2) {
                    String oldId = mapItems[0];
                    String newId = mapItems[1];
                    mappings.put(Integer.valueOf(oldId), Integer.valueOf(newId));
                }
            }
            sc.close();
            is.close();
        } catch (Exception ignored) {
        }
        return mappings;
    }

    public final void transferProgressWords(Context context) {
        // The context must be a MainActivity, since it is cast to refresh notifications. The query
        // selects every progress word of the current language whose best-answer status is not 255.
        Cursor cursor = LanguageUserDatabase.getUserInstance(context).rawQuery("Select p_WP_ID from progressWords where languageID = " + AppUtils.getLanguageId2(context) + " and gamesBestAnswerStatus != 255");

        ArrayList<Integer> idsArray = new ArrayList<>();
        // get levels to scan
        int levels = 0, maxItems = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                idsArray = new ArrayList<>();
                int count = cursor.getCount();
                // Larger sets scan more levels: under 1000 rows gives two levels, and each further
                // 1000 adds one, up to seven. maxItems allows twice the row count, so 1500 rows
                // give three levels and a budget of 3000 words.
                if (count < 1000) {
                    levels = 2;
                } else if (count < 2000) {
                    levels = 3;
                } else if (count < 3000) {
                    levels = 4;
                } else if (count < 4000) {
                    levels = 5;
                } else if (count < 5000) {
                    levels = 6;
                } else {
                    levels = 7;
                }
                maxItems = count * 2;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    idsArray.add(cursor.getInt(0));
                }
            }
            cursor.close();
        }

        // The start notice is logged and the scan run only when at least one source id was found;
        // otherwise the method has no visible effect.
        if (!idsArray.isEmpty()) {
            // show transfer message
            AppUtils.logEvent(context, 2, 5, 0, context.getString(R.string.n_t_gm), context.getString(R.string.dialog_transfer_start_message));
            ((MainActivity) context).setupNotifications();

            int addedCount = 0;
            // generate game items list
            ArrayList<GameItem> gameItems = new ArrayList<>();
            // Word lookups go to the words database, while the source ids came from the user
            // database.
            BaseDatabase database = WordsDatabase.getInstance(context);
            for (int i = 1; i <= levels; i++) {
                for (Integer id : idsArray) {
                    // Finds the subtopic of the group that contains this id, then returns every
                    // word in that subtopic's groups at level i. Ids from the same subtopic return
                    // the same words, and the list is not deduplicated here.
                    Cursor wordsCursor = database.rawQuery("Select PresentationID from GroupRelations where GroupId in (Select GroupID from Groups where SubtopicID = (Select subtopicID from Groups where GroupID = (Select GroupId from GroupRelations where PresentationID = " + id + ")) and  LevelID = " + i + ")");
                    if (wordsCursor != null) {
                        if (wordsCursor.getCount() > 0) {
                            // The budget counts whole cursors, so the cursor that crosses it
                            // contributes nothing. The break leaves only this level's id loop, and
                            // because addedCount stays over budget, each later level stops at its
                            // first non-empty cursor.
                            addedCount += wordsCursor.getCount();
                            if (addedCount > maxItems) {
                                wordsCursor.close();
                                break;
                            }
                            for (wordsCursor.moveToFirst(); !wordsCursor.isAfterLast(); wordsCursor.moveToNext()) {
                                int wordID = wordsCursor.getInt(0);
                                // Each word gets eight items: the seven game action types used by
                                // the migration, plus 216.
                                gameItems.add(new GameItem(2, wordID, 201, 0L));
                                gameItems.add(new GameItem(2, wordID, 202, 0L));
                                gameItems.add(new GameItem(2, wordID, 208, 0L));
                                gameItems.add(new GameItem(2, wordID, 209, 0L));
                                gameItems.add(new GameItem(2, wordID, 212, 0L));
                                gameItems.add(new GameItem(2, wordID, 213, 0L));
                                gameItems.add(new GameItem(2, wordID, 214, 0L));
                                gameItems.add(new GameItem(2, wordID, 216, 0L));
                            }
                        }
                        wordsCursor.close();
                    }
                }
            }
            // Completion notices and the upload wait for ProgressTask; with no items, the start
            // notice is removed and the end notice logged at once.
            if (!gameItems.isEmpty()) {
                ProgressTask task = new ProgressTask(context, AppUtils.getLanguageId2(context), gameItems, 8);
                task.setListener(new ProgressTask.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onComplete() {
                        AppUtils.deleteNotification(context, 2, 5, 0);
                        AppUtils.logEvent(context, 2, 6, 0, context.getString(R.string.dialog_transfer_end_title), context.getString(R.string.dialog_transfer_end_message));
                        ((MainActivity) context).setupNotifications();
                        new ProgressUploader(context).execute(new Integer[]{AppUtils.getLanguageId2(context), 2, 3});
                    }
                });
                task.execute();
            } else {
                AppUtils.deleteNotification(context, 2, 5, 0);
                AppUtils.logEvent(context, 2, 6, 0, context.getString(R.string.dialog_transfer_end_title), context.getString(R.string.dialog_transfer_end_message));
                ((MainActivity) context).setupNotifications();
            }
        }
    }

    public final void transferMasteredWords(Context context) {
        // Uses the same context cast, level banding and budget as transferProgressWords, but
        // starts from words whose best-answer status equals 127.
        Cursor cursor = LanguageUserDatabase.getUserInstance(context).rawQuery("Select p_WP_ID from progressWords where languageID = " + AppUtils.getLanguageId2(context) + " and gamesBestAnswerStatus = 127 ");

        ArrayList<Integer> idsArray = new ArrayList<>();
        // get levels to scan
        int levels = 0, maxItems = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                idsArray = new ArrayList<>();
                int count = cursor.getCount();
                if (count < 1000) {
                    levels = 2;
                } else if (count < 2000) {
                    levels = 3;
                } else if (count < 3000) {
                    levels = 4;
                } else if (count < 4000) {
                    levels = 5;
                } else if (count < 5000) {
                    levels = 6;
                } else {
                    levels = 7;
                }
                maxItems = count * 2;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    idsArray.add(cursor.getInt(0));
                }
            }
            cursor.close();
        }

        if (!idsArray.isEmpty()) {
            // show transfer message
            AppUtils.logEvent(context, 2, 5, 0, context.getString(R.string.n_t_gm), context.getString(R.string.dialog_transfer_start_message));
            ((MainActivity) context).setupNotifications();

            int addedCount = 0;
            // generate game items list
            ArrayList<GameItem> gameItems = new ArrayList<>();
            BaseDatabase database = WordsDatabase.getInstance(context);
            // The level loop and the budget stop behave exactly as in transferProgressWords,
            // including dropping the cursor that crosses maxItems.
            for (int i = 1; i <= levels; i++) {
                for (Integer id : idsArray) {
                    Cursor wordsCursor = database.rawQuery("Select PresentationID from GroupRelations where GroupId in (Select GroupID from Groups where SubtopicID = (Select subtopicID from Groups where GroupID = (Select GroupId from GroupRelations where PresentationID = " + id + ")) and  LevelID = " + i + ")");
                    if (wordsCursor != null) {
                        if (wordsCursor.getCount() > 0) {
                            addedCount += wordsCursor.getCount();
                            if (addedCount > maxItems) {
                                wordsCursor.close();
                                break;
                            }
                            for (wordsCursor.moveToFirst(); !wordsCursor.isAfterLast(); wordsCursor.moveToNext()) {
                                int wordID = wordsCursor.getInt(0);
                                // Only action type 216 is added, one item per word found.
                                gameItems.add(new GameItem(2, wordID, 216, 0L));
                            }
                        }
                        wordsCursor.close();
                    }
                }
            }
            if (!gameItems.isEmpty()) {
                ProgressTask task = new ProgressTask(context, AppUtils.getLanguageId2(context), gameItems, 8);
                task.setListener(new ProgressTask.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onComplete() {
                        AppUtils.deleteNotification(context, 2, 5, 0);
                        AppUtils.logEvent(context, 2, 6, 0, context.getString(R.string.dialog_transfer_end_title), context.getString(R.string.dialog_transfer_end_message));
                        ((MainActivity) context).setupNotifications();
                        new ProgressUploader(context).execute(new Integer[]{AppUtils.getLanguageId2(context), 2, 3});
                    }
                });
                task.execute();
            } else {
                AppUtils.deleteNotification(context, 2, 5, 0);
                AppUtils.logEvent(context, 2, 6, 0, context.getString(R.string.dialog_transfer_end_title), context.getString(R.string.dialog_transfer_end_message));
                ((MainActivity) context).setupNotifications();
            }
        }
    }

    // each game type keeps a 4-bit status in the stat value
    public final WordStatus wordStatusFor(int stat, GameType game) {
        // Game ordinal n uses bits 4n to 4n+3; for GAMETYPE_FIND_IMAGE (ordinal 2), a stat of
        // 0x200 gives state 2, which is WSL_WRONG.
        int state = (stat >> (game.ordinal() * 4)) & 0xf;
        return state < WordStatus.values().length ? WordStatus.values()[state] : WordStatus.WSL_NONE;
    }

    public void syncProgress(Context context) {
        // At most one path runs per call, in priority order: pending old-app migration, then the
        // full rewrite, then the mastered-words pass, and the two rewrite paths also need a
        // language code set. Each rewrite flag is cleared before its transfer starts, so a second
        // call does not start that transfer again.
        if (AppPreferences.isNeedToSynchroniseOldApp(context)) {
            StatsMigrationTask task = new ProgressSync.StatsMigrationTask();
            task.attachContext(context);
            task.execute();
        } else if (AppPreferences.isUlangCodeSet(context) && AppPreferences.isNeedToRewriteProgress(context)) {
            AppPreferences.clearNeedToRewriteProgress(context);
            AppPreferences.clearNeedToRewriteProgressV2(context);
            transferProgressWords(context);
        } else if (AppPreferences.isUlangCodeSet(context) && AppPreferences.isNeedToRewriteProgressV2(context)) {
            AppPreferences.clearNeedToRewriteProgressV2(context);
            transferMasteredWords(context);
        }
    }
}
