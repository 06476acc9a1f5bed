/*
 * Loads vocabulary items (words or phrases) from SQLite content databases on a background thread
 * and hands the resulting list to a registered listener on the main thread; it also offers
 * synchronous helpers that turn such lists into GameRound sequences and that load one item's full
 * presentation. A caller builds the task with a mode and language pair, optionally registers a
 * listener, and executes it with a LoadParams; doInBackground picks a loader by mode, every loader
 * ends in queryWords, and onPostExecute forwards the list through a ListenerHolder. The game
 * builders share the contextRef and settings fields and read game catalogues through AppUtils, so
 * settings must be set before they run. Randomness comes from Collections.shuffle and fresh Random
 * instances, so round order differs from call to call.
 */
package app.progress;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.french6000.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;

import app.model4.GameSettings;
import app.model4.GameTuning;
import app.model4.LessonItem;

import model.GameRound;
import model.WordInfo;
import model.WordItem;

import params.LoadParams;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;

/**
 * Takes LoadParams as input, reports no progress and produces an ArrayList of WordItem; only the
 * first params element is ever read.
 */
public class QuestionLoadTask extends AsyncTask<LoadParams, Void, ArrayList<WordItem>> {

    /**
     * Held weakly so a running task does not keep the Context alive; every use calls get() again
     * rather than caching the Context.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Selects the loader in doInBackground: only FROM_TEXTBOOK_M, FROM_TEXTBOOK_T and ONLY_ID_M
     * produce a list, any other value, Q_MODE included, yields null. It also steers queryWords and
     * buildGamesForType.
     */
    public final int mode;
    /**
     * Language id of the language being learned; it names the attached "Words_<id>" or
     * "Phrases_<id>" database and filters translation rows.
     */
    public final int targetLanguage;
    /**
     * Language id of the user's own language, used the same way as targetLanguage for the native
     * side of each translation.
     */
    public final int nativeLanguage;
    /**
     * Comma-separated level ids spliced verbatim into "LevelID in (...)"; only the eight-argument
     * constructor sets it, the others leave it null.
     */
    public final String levelIds;
    /**
     * Topic filter for the grouped query; 0 unless the eight-argument constructor supplies a
     * value.
     */
    public final int topicId;
    public final int subtopicId;
    /**
     * Per-language settings whose getJumpStep() drives the game builders and loadPresentation; it
     * is public and mutable, and the four-argument constructor leaves it null, so it must be
     * assigned before those methods run.
     */
    public GameSettings settings;
    /**
     * Created lazily by getListenerHolder; onPostExecute checks it for null before reading the
     * listener.
     */
    public ListenerHolder listenerHolder;

    /**
     * Mode used by the one-argument constructor; doInBackground has no case for it, so such a task
     * delivers null.
     */
    private static final int Q_MODE = 2;
    /**
     * Mode that loads a grouped lesson by level, topic and subtopic through queryAll.
     */
    private static final int FROM_TEXTBOOK_M = 8;
    /**
     * Mode that loads items by id through queryByIds.
     */
    private static final int FROM_TEXTBOOK_T = 9;
    /**
     * Mode that loads a mixed word and phrase id list through loadByIds; buildGamesForType also
     * uses it to choose getLessons over getGameList.
     */
    private static final int ONLY_ID_M = 10;

    /**
     * Derives both language ids from AppUtils and loads settings from preferences keyed by the
     * target language; no level or topic filter is set, so grouped queries are not meaningful from
     * this task.
     */
    public QuestionLoadTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.mode = Q_MODE;
        this.targetLanguage = AppUtils.getLanguageId2(context);
        this.nativeLanguage = AppUtils.getCurrentIndex(context);

        levelIds = null;
        topicId = 0;
        subtopicId  = 0;
        settings = AppPreferences.getSettings(context, targetLanguage);
    }

    /**
     * Leaves settings null; assign the public field before calling any game builder or
     * loadPresentation.
     */
    public QuestionLoadTask(Context context, int mode, int targetLanguage, int nativeLanguage) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.targetLanguage = targetLanguage;
        this.nativeLanguage = nativeLanguage;
        this.levelIds = null;
        topicId = 0;
        subtopicId  = 0;
    }

    /**
     * Sets everything except the level, topic and subtopic filters, which stay null and 0.
     */
    public QuestionLoadTask(Context context, int mode, int targetLanguage, int nativeLanguage, GameSettings settings) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.targetLanguage = targetLanguage;
        this.nativeLanguage = nativeLanguage;
        this.levelIds = null;
        topicId = 0;
        subtopicId  = 0;
        this.settings = settings;
    }

    /**
     * The only constructor that supplies levelIds, topicId and subtopicId, which the grouped query
     * in queryWords needs.
     */
    public QuestionLoadTask(Context context, int mode, int targetLanguage, int nativeLanguage, String levelIds, int topicId, int subtopicId, GameSettings settings) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.targetLanguage = targetLanguage;
        this.nativeLanguage = nativeLanguage;
        this.levelIds = levelIds;
        this.topicId = topicId;
        this.subtopicId  = subtopicId;
        this.settings = settings;
    }

    @Override
    public final ArrayList<WordItem> doInBackground(LoadParams... params) {
        switch (mode) {
            case FROM_TEXTBOOK_M:
                return queryAll(params[0].getAppType());
            case FROM_TEXTBOOK_T:
                return queryByIds(params[0].getAppType(), params[0].getPairs());
            case ONLY_ID_M:
                return loadByIds(params[0].getPairs());
            default:
                return null;
        }
    }

    /**
     * Passing null ids forces queryWords into the grouped branch, which filters by levelIds,
     * topicId and subtopicId.
     */
    public ArrayList<WordItem> queryAll(int appType) {
        return queryWords(appType, null);
    }

    /**
     * Builds an SQL id list from the second element of each pair, ignoring the first: pairs
     * [[2,5],[2,7]] give "(5,7)", and an empty list gives "()".
     */
    public ArrayList<WordItem> queryByIds(int appType, ArrayList<int[]> pairs) {
        StringBuilder ids = new StringBuilder("(");
        for (int i = 0; i < pairs.size(); i++) {
            ids.append(pairs.get(i)[1]);
            if (i != pairs.size() - 1) ids.append(",");
        }
        ids.append(")");
        return queryWords(appType, ids.toString());
    }

    /**
     * Central loader used by every background mode. For appType 2 it reads words, for 3 phrases,
     * and any other value returns an empty list. It attaches both per-language translation
     * databases, chooses between the grouped query and the id query, and turns each row into a
     * WordItem carrying the item id, the audio id and whether AppUtils reports it as known.
     */
    public final ArrayList<WordItem> queryWords(int appType, String ids) {
        Context context = contextRef.get();
        // A local copy reloaded from preferences that shadows the settings field; only its guide
        // level is read here.
        GameSettings settings = AppPreferences.getSettings(context, targetLanguage);

        if(appType == 2)
        {
            String wordsNCodeN = "Words_" + nativeLanguage;
            String wordsNCodeL = "Words_" + targetLanguage;
            String firstQuery;

            // Both per-language databases are attached so the SQL can address their
            // WordTranslations tables through the "Words_<id>." prefixes used below.
            BaseDatabase db = WordsDatabase.getInstance(contextRef.get());
            db.attachDatabase(contextRef.get(), wordsNCodeN);
            db.attachDatabase(contextRef.get(), wordsNCodeL);
            ArrayList<WordItem> list = new ArrayList<>();

            // The grouped branch runs when mode is FROM_TEXTBOOK_M even if ids were supplied, or
            // whenever ids is null. It walks Groups to GroupRelations to Presentations, keeps only
            // words present in both translation tables, adds "w.Adult = 0" when the guide level is
            // 1, and orders rows by GroupRelations.OrderID; the id branch only joins Images and
            // keeps no particular order.
            if(mode == FROM_TEXTBOOK_M || ids == null) {
                //  levelID, topicID, subtopicID
                firstQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID, PresentationID from Presentations where PresentationID in " +
                        "(Select PresentationID from GroupRelations where GroupID in " +
                        "(Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + ")" +
                        ")) as a Join Images as b on b.ImageID = a.ImageID Join GroupRelations as c on a.PresentationID = c.PresentationID " +
                        "Join Words as w Join " +
                        wordsNCodeN + ".WordTranslations as q Join " +
                        wordsNCodeL + ".WordTranslations as z on a.WordID = w.WordID and a.WordID = q.WordID and a.WordID = z.WordID " + (settings.getGuideLevel() == 1 ? "and w.Adult = 0 " : "") + "order by c.OrderID";

            }
            else
                firstQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID in " + ids + ") as a Join Images as b on a.ImageID = b.ImageID";

            // A null cursor is skipped and the method returns the still empty list.
            Cursor dbCursor = db.rawQuery(firstQuery);
            if ((dbCursor != null)) {
                // Of the selected columns only 0 (item id) and 2 (audio id) are read; the rest
                // travel through the query without being copied into the WordItem.
                if (dbCursor.getCount() > 0) {
                    dbCursor.moveToFirst();
                    while (!dbCursor.isAfterLast()) {
                        int id = dbCursor.getInt(0);
                        int audioId = dbCursor.getInt(2);
                        // One AppUtils.isWordKnown call per row sets the WordItem's known flag.
                        list.add(new WordItem(appType, id, audioId, AppUtils.isWordKnown(context, targetLanguage, appType, id)));
                        dbCursor.moveToNext();
                    }
                }
                // Closed inside the null check, the only place a cursor exists to close.
                dbCursor.close();
            }
            return list;

        }
        else if(appType == 3)
        {
            // Phrase path mirrors the word path, attaching "Phrases_<id>" databases and reading
            // PhraseTranslations.
            String wordsNCodeN = "Phrases_" + nativeLanguage;
            String wordsNCodeL = "Phrases_" + targetLanguage;
            String firstQuery;

            BaseDatabase db = PhrasesDatabase.getInstance(contextRef.get());
            db.attachDatabase(contextRef.get(), wordsNCodeN);
            db.attachDatabase(contextRef.get(), wordsNCodeL);
            ArrayList<WordItem> list = new ArrayList<>();

            // Grouped phrase query: the same group walk, with the adult filter appended to the
            // Phrases join condition and rows ordered by OrderID.
            if(mode == FROM_TEXTBOOK_M || ids == null) {
                //  levelID, topicID, subtopicID
                firstQuery = "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID from(Select PhraseID, TranslationPhraseID, AudioID, ImageID, PresentationID from Presentations where PresentationID in " +
                        "(Select PresentationID from GroupRelations where GroupID in " +
                        "(Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + ")" +
                        "))as a Join GroupRelations as c Join " +
                        wordsNCodeN + ".PhraseTranslations as q Join " +
                        wordsNCodeL + ".PhraseTranslations as z on a.PresentationID = c.PresentationID and a.PhraseID = q.PhraseID and z.PhraseID = a.PhraseID " +
                        "Join Phrases as p on a.PhraseID = p.PhraseID " + (settings.getGuideLevel() == 1 ? "and p.Adult = 0 " : "") + " order by c.OrderID";
            }
            else {
                // Id path for phrases reads Presentations alone with no Images join, so a phrase
                // needs no image row to be returned.
                firstQuery = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID in " + ids;
            }

            // Rows are read exactly as in the word branch: column 0 as the id and column 2 as the
            // audio id.
            Cursor dbCursor = db.rawQuery(firstQuery);
            if ((dbCursor != null)) {
                if (dbCursor.getCount() > 0) {
                    dbCursor.moveToFirst();
                    while (!dbCursor.isAfterLast()) {
                        int id = dbCursor.getInt(0);
                        int audioId = dbCursor.getInt(2);
                        list.add(new WordItem(appType, id, audioId, AppUtils.isWordKnown(context, targetLanguage, appType, id)));
                        dbCursor.moveToNext();
                    }
                }
                dbCursor.close();
            }
            return list;
        }
        else
            return new ArrayList<>();
    }

    /**
     * Runs on the main thread after doInBackground; the result, which can be null for unsupported
     * modes, reaches the listener only when both a holder and a listener exist, otherwise it is
     * dropped.
     */
    @Override
    public void onPostExecute(ArrayList<WordItem> result) {
        super.onPostExecute(result);
        if (listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null)
            ListenerHolder.getListener(listenerHolder).onQuestionsLoaded(result);
    }

    /**
     * Takes pairs of [kind, id]; kind 2 goes to the word query, every other kind to the phrase
     * query (appType 3). It then rebuilds the input order: for pairs [[3,7],[2,4]] the queries
     * return word 4 and phrase 7, and the result is [phrase 7, word 4]. Pairs with no matching row
     * are left out and a repeated pair adds the same WordItem twice.
     */
    public ArrayList<WordItem> loadByIds(ArrayList<int[]> pairs) {
        ArrayList<WordItem> resultList = new ArrayList<>();

        ArrayList<WordItem> wpList = new ArrayList<>();
        ArrayList<Integer> words = new ArrayList<>();
        ArrayList<Integer> phrases = new ArrayList<>();

        // Splits ids by kind so at most two queries run, one per database.
        for (int[] pair : pairs) {
            if (pair[0] == 2)
                words.add(pair[1]);
            else
                phrases.add(pair[1]);
        }

        if (!words.isEmpty()) {
            // Arrays.toString turns [4, 9] into "[4, 9]", and the bracket replacements give "(4,
            // 9)", the form the id branch of queryWords expects.
            String wpIDs = Arrays.toString(words.toArray(new Integer[words.size()])).replace("[", "(").replace("]", ")");
            wpList.addAll(queryWords(2, wpIDs));
        }

        if (!phrases.isEmpty()) {
            String wpIDs = Arrays.toString(phrases.toArray(new Integer[phrases.size()])).replace("[", "(").replace("]", ")");
            wpList.addAll(queryWords(3, wpIDs));
        }

        // Matching needs both the pair's kind to equal the item's app id and the ids to agree;
        // break takes only the first match per pair.
        if (!wpList.isEmpty()) {
            for (int[] pair : pairs)
                for (WordItem wi : wpList)
                    if (pair[0] == wi.getAppId() && pair[1] == wi.getWordId()) {
                        resultList.add(wi);
                        break;
                    }
        }

        return resultList;
    }

    /**
     * Builds rounds for one requested gameType. It fetches the ordered game catalogue, finds the
     * first entry whose id equals gameType, and either makes one single-word round per unlearned
     * word (category 1 from mapTypeCategory) or one round holding every word. If no catalogue
     * entry matches, or either list is empty, the result is empty.
     */
    public ArrayList<GameRound> buildGamesForType(int appType, ArrayList<WordItem> list, int reviewType, int gameType) {
        ArrayList<GameRound> result = new ArrayList<>();

        ArrayList<LessonItem> orderedList;
        // ONLY_ID_M reads the catalogue through getLessons, all other modes through getGameList
        // for the given appType; both receive the unlearned count of the list.
        if (mode == ONLY_ID_M)
            orderedList = AppUtils.getLessons(contextRef.get(), AppUtils.getCurrentIndex(contextRef.get()), 8, -1, settings.getJumpStep(), countUnlearned(list));
        else
            orderedList = AppUtils.getGameList(contextRef.get(), AppUtils.getCurrentIndex(contextRef.get()), appType, 8, -1, settings.getJumpStep(), countUnlearned(list));

        if (!orderedList.isEmpty() && !list.isEmpty()) {
            // Copying keeps the shuffle from reordering the caller's list; the WordItem objects
            // themselves are shared.
            ArrayList<WordItem> copied = new ArrayList<>(list);
            // Game types 201 and 301 keep the caller's order; every other type gets shuffled
            // words.
            if (gameType != 201 && gameType != 301)
                Collections.shuffle(copied);
            for (int i = 0; i < orderedList.size(); i++) {
                if (orderedList.get(i).getId() == gameType) {
                    // Single-word rounds take their app id from each word, while the shared round
                    // below takes it from the catalogue entry.
                    if (AppUtils.mapTypeCategory(orderedList.get(i).getAppId(), gameType) == 1) {
                        for (int j = 0; j < copied.size(); j++) {
                            // Learned words get no round in the category-1 case; in the
                            // shared-round case they stay in the list.
                            if (!copied.get(j).isLearned()) {
                                ArrayList<WordItem> tmp = new ArrayList<>();
                                tmp.add(copied.get(j));
                                result.add(new GameRound(copied.get(j).getAppId(), reviewType, gameType, orderedList.get(i).getName(), tmp));
                            }
                        }
                        // Stops after the first matching catalogue entry, so duplicates of
                        // gameType in the catalogue add nothing.
                        break;
                    } else {
                        result.add(new GameRound(orderedList.get(i).getAppId(), reviewType, orderedList.get(i).getId(), orderedList.get(i).getName(), copied));
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Assigns every word a randomly picked game from arrayForRand, grouping words into rounds,
     * then splits rounds of certain games back into single-word rounds and shuffles. The pass
     * repeats bigListPlayDeep times and result accumulates across passes, so each word can appear
     * in several rounds. pickGame shuffles arrayForRand in place, so the caller's array order
     * changes.
     */
    public ArrayList<GameRound> buildGames(ArrayList<WordItem> list, int reviewType, int[] arrayForRand) {
        GameTuning defaultTuning = new ConfigFactory().getTuning(contextRef.get());
        ArrayList<GameRound> result = new ArrayList<>();
        if (list != null && !list.isEmpty()) {

            // Lists over 100 words get one pass, smaller lists defaultTuning.columns passes: 150
            // words give 1 pass, 40 words with columns 3 give 3 passes.
            int bigListPlayDeep = list.size() > 100 ? 1 : defaultTuning.columns;

            for (int k = 0; k < bigListPlayDeep; k++) {
                for (WordItem word : list) {
                    // Passing -1 as current excludes no game; when no id in arrayForRand suits the
                    // app, pickGame returns an item with id -1 and a null name, which still flows
                    // into the round.
                    LessonItem game = pickGame(word.getAppId(), -1, arrayForRand);
                    if (AppUtils.mapTypeCategory(word.getAppId(), game.getId()) == 1) {// create new game with one word in a list!
                        ArrayList<WordItem> tmp = new ArrayList<>();
                        tmp.add(word);
                        result.add(new GameRound(word.getAppId(), reviewType, game.getId(), game.getName(), tmp));
                    } else {
                        // The merge target is the first round of the same app whose game has
                        // category 3, whatever its game id, so the game just picked for this word
                        // is not used when such a round exists.
                        boolean contains = false;
                        for (GameRound wp : result)// add to game
                            if (wp.getAppId() == word.getAppId() && AppUtils.mapTypeCategory(wp.getAppId(), wp.getGameId()) == 3) {
                                contains = true;
                                ArrayList<WordItem> tmp = wp.getWords();
                                // Word ids already in the target round are skipped, so repeated
                                // passes do not duplicate a word inside one grouped round.
                                if (!containsId(tmp, word.getWordId())) {
                                    tmp.add(word);
                                    wp.setWords(tmp);
                                }
                                break;
                            }
                        // Without a category-3 round for this app the word opens a new round with
                        // its picked game.
                        if (!contains) { // add new game to main array
                            ArrayList<WordItem> tmp = new ArrayList<>();
                            tmp.add(word);
                            result.add(new GameRound(word.getAppId(), reviewType, game.getId(), game.getName(), tmp));
                        }
                    }
                }

                // reorganize to right set
                for (int j = result.size() - 1; j >= 0; j--) {
                    // Walking from the end lets result.remove act on this round without shifting
                    // the rounds not yet visited, and rounds appended during the walk lie above j
                    // and are not rechecked in the same pass.
                    GameRound wp = result.get(j);
                    // Rounds of game 209, and of game 304 holding fewer than 3 words, are replaced
                    // by single-word rounds whose game is picked again with the current game
                    // excluded.
                    if (wp.getGameId() == 209 || (wp.getGameId() == 304 && wp.getWords().size() < 3)) {
                        for (WordItem iWP : wp.getWords()) {
                            LessonItem game = pickGame(iWP.getAppId(), wp.getGameId(), arrayForRand);
                            ArrayList<WordItem> tmp = new ArrayList<>();
                            tmp.add(iWP);
                            result.add(new GameRound(wp.getAppId(), reviewType, game.getId(), game.getName(), tmp));
                        }
                        result.remove(wp);
                    } else if (wp.getGameId() == 306) {
                        // Game 306 rounds are always split into single-word rounds, whatever their
                        // size.
                        for (WordItem iWP : wp.getWords()) {

                            LessonItem game = pickGame(iWP.getAppId(), wp.getGameId(), arrayForRand);
                            ArrayList<WordItem> tmp = new ArrayList<>();
                            tmp.add(iWP);
                            result.add(new GameRound(wp.getAppId(), reviewType, game.getId(), game.getName(), tmp));
                        }
                        result.remove(wp);
                    }
                }

                // Shuffles all rounds gathered so far at the end of each pass.
                Collections.shuffle(result);
            }
        }
        return result;
    }

    /**
     * Builds single-word rounds for one app using games 216 (appId 2) or 312 (any other appId) as
     * the review slot. Words and games are both shuffled, then paired round robin and finally
     * grouped by game through orderByGameOptions, which shuffles the game order again.
     */
    public ArrayList<GameRound> buildWordGames(Context context, int appId, ArrayList<WordItem> list) {
        ArrayList<GameRound> result = new ArrayList<>();
        int reviewType = 0;
        int gameType = appId == 2 ? 216 : 312;

        // Review type 0 and the fixed gameType select the catalogue; the unlearned count is
        // computed even for a null list, where countUnlearned gives 0.
        ArrayList<LessonItem> orderedList = AppUtils.getGameList(context, AppUtils.getCurrentIndex(context), appId, gameType, reviewType, settings.getJumpStep(), countUnlearned(list) );

        if (list != null) {
            ArrayList<WordItem> copied = new ArrayList<>(list);
            Collections.shuffle(copied);
            Collections.shuffle(orderedList);
            // i advances only inside the inner loop: with 5 words and 2 games the pairs are
            // word0-game0, word1-game1, word2-game0, word3-game1, word4-game0.
            for (int i = 0; i < copied.size(); ) {
                for (int j = 0; j < orderedList.size() && i < copied.size(); j++, i++) {
                    // A learned word consumes its game slot but produces no round.
                    if (!copied.get(i).isLearned()) {
                        ArrayList<WordItem> tmp = new ArrayList<>();
                        tmp.add(copied.get(i));
                        // The second constructor argument, the review slot in other calls,
                        // receives gameType here.
                        result.add(new GameRound(appId, gameType, orderedList.get(j).getId(), orderedList.get(j).getName(), tmp));
                    }
                }
            }
        }
        //reorganize to right set
        result = orderByGameOptions(result, orderedList);
        return result;
    }

    /**
     * Turns a word list into review rounds by reviewType: 4 and 5 use stored progress bits, 8 uses
     * the three article games, 7 spreads words over the whole catalogue, 111 makes one flashcard
     * round; any other value, or a null or empty list, yields an empty result.
     */
    public final ArrayList<GameRound> buildGameList(int appType, ArrayList<WordItem> list, int reviewType) {

        ArrayList<GameRound> result = new ArrayList<>();

        if (list != null && !list.isEmpty()) {
            if (reviewType == 4 || reviewType == 5) {
                // learnedList becomes the joined ids, e.g. "3, 8, 12", for the IN clause below.
                String learnedList = "", lernedRequest = "";
                for (int i = 0; i < list.size(); i++) {
                    learnedList += list.get(i).getWordId();
                    if (i < list.size() - 1) learnedList += ", ";
                }

                ArrayList<GameRound> reviewTmp = new ArrayList<>();
                // Unlike the other catalogue lookups this passes a fixed 3 instead of the
                // unlearned count.
                ArrayList<LessonItem> possibleGames = AppUtils.getGameList(contextRef.get(), AppUtils.getCurrentIndex(contextRef.get()),
                        appType, 9, reviewType, settings.getJumpStep(), 3);
                // Progress rows live in the user database, not in the content databases used by
                // queryWords.
                BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());

                // Phrase progress is read for any appType other than 2; the language id comes from
                // AppUtils rather than from the targetLanguage field.
                if (appType != 2)
                    lernedRequest = "Select p_WP_ID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus from progressPhrases where languageID = " + AppUtils.getLanguageId2(contextRef.get()) + " and p_WP_ID in (" + learnedList + ")";
                else
                    lernedRequest = "Select p_WP_ID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus from progressWords where languageID = " + AppUtils.getLanguageId2(contextRef.get()) + " and p_WP_ID in (" + learnedList + ")";

                Cursor dbCursor = db.rawQuery(lernedRequest);
                if ((dbCursor != null)) {
                    if (dbCursor.getCount() > 0) {
                        dbCursor.moveToFirst();
                        while (!dbCursor.isAfterLast()) {
                            // Column 0 is p_WP_ID, the item id, which findById matches against
                            // getWordId.
                            int languageId = dbCursor.getInt(0);
                            int bestAnswer = dbCursor.getInt(2);
                            // Column 1 is gamesPlayedStatus; each game owns one bit per column,
                            // selected by AppUtils.getFlagMask.
                            int status = dbCursor.getInt(1);
                            int latest = dbCursor.getInt(3);

                            ArrayList<WordItem> midArray = new ArrayList<>();
                            // findById returns null when no list item has this id, in which case
                            // the list holds one null entry.
                            midArray.add(findById(list, languageId));

                            if (!midArray.isEmpty()) {
                                for (LessonItem gameId : possibleGames) {
                                    // Because && binds tighter than ||, the two clauses are
                                    // alternatives. Review 4 picks games whose bit is clear in the
                                    // best-answer field: mask 4, best 3 gives 3&4 = 0, so the game
                                    // is chosen. Review 5 picks games played but missed last time:
                                    // status 6, latest 2, mask 4 give 6&4 = 4 and 2&4 = 0, so it
                                    // is chosen.
                                    if (reviewType == 4 && ((bestAnswer & AppUtils.getFlagMask(appType, gameId.getId())) == 0)
                                            || reviewType == 5 && ((status & AppUtils.getFlagMask(appType, gameId.getId())) != 0 && ((latest & AppUtils.getFlagMask(appType, gameId.getId())) == 0))) {
                                        // Games 216 and 312 go through buildWordGames for this
                                        // single item, which yields no round when the item is
                                        // learned.
                                        if (gameId.getId() == 216 || gameId.getId() == 312) {
                                            reviewTmp.addAll(buildWordGames(contextRef.get(), appType, new ArrayList<>(Collections.singletonList(findById(list, languageId)))));
                                        }else
                                            reviewTmp.add(new GameRound(appType, gameId.getId(), gameId.getId(), gameId.getName(), midArray));
                                    }
                                }
                            }

                            dbCursor.moveToNext();
                        }
                    }
                    dbCursor.close();
                }

                // reorganize to right set
                ArrayList<GameRound> bestMode = new ArrayList<>();
                ArrayList<GameRound> articleMode = new ArrayList<>();
                // Backwards walk so remove(j) leaves unvisited indices unchanged; rounds of games
                // 209 or 304 are gathered into bestMode, those of 306 into articleMode.
                for (int j = reviewTmp.size() - 1; j >= 0; j--) {
                    GameRound wpWord = reviewTmp.get(j);
                    if (wpWord.getGameId() == 209 || wpWord.getGameId() == 304) {
                        bestMode.add(wpWord);
                        reviewTmp.remove(j);
                    } else if (wpWord.getGameId() == 306) {
                        articleMode.add(wpWord);
                        reviewTmp.remove(j);
                    }
                }

                // Merges gathered rounds into one, taking review type, game id and name from the
                // first gathered round, which is the last in reviewTmp: [A(209,w1), B(304,w2)]
                // merge into one 304 round with words [w2, w1].
                if (!bestMode.isEmpty()) {
                    ArrayList<WordItem> tmp = new ArrayList<>();
                    for (GameRound wpWord : bestMode)
                        tmp.addAll(wpWord.getWords());
                    reviewTmp.add(new GameRound(appType, bestMode.get(0).getReviewType(), bestMode.get(0).getGameId(), bestMode.get(0).getGameName(), tmp));
                }

                if (!articleMode.isEmpty()) {
                    ArrayList<WordItem> tmp = new ArrayList<>();
                    for (GameRound wpWord : articleMode)
                        tmp.addAll(wpWord.getWords());
                    reviewTmp.add(new GameRound(appType, articleMode.get(0).getReviewType(), articleMode.get(0).getGameId(), articleMode.get(0).getGameName(), tmp));
                }

                // Only the fully built review set is added and shuffled, so the result is empty
                // when no progress row qualified.
                if (!reviewTmp.isEmpty()) {
                    result.addAll(reviewTmp);
                    Collections.shuffle(result);
                }
            } else if (reviewType == 8) {
                ArrayList<LessonItem> only_article = articleGameOptions();
                int counter = 0;
                for (WordItem wp : list) {
                    LessonItem tmp;
                    if (counter < only_article.size()) {
                        tmp = only_article.get(counter++);
                    } else
                        tmp = pickOtherGame(result.get(result.size() - 1).getGameId());

                    ArrayList<WordItem> now = new ArrayList<>();
                    now.add(wp);
                    // The review slot and the game id both receive the article game's id.
                    result.add(new GameRound(appType, tmp.getId(), tmp.getId(), tmp.getName(), now));
                }
            } else if (reviewType == 7) {
                // Review 7 walks the catalogue repeatedly, feeding words from a shuffled copy
                // until finish items are consumed, then orders rounds by the catalogue order.
                ArrayList<GameRound> tmpRes = new ArrayList<>();
                ArrayList<WordItem> longList = new ArrayList<>(list);
                Collections.shuffle(longList);
                // loadGameOptions moves games 209, 304 and 306 to the end of the catalogue, which
                // is also the final order of the rounds.
                ArrayList<LessonItem> listOfGames = loadGameOptions(appType, list, reviewType);

                // finish caps at 200 and floors at 5: 3 words give 5, 50 give 50, 250 give 200.
                int finish = longList.size() > 200 ? 200 : Math.max(longList.size(), 5);
                for (int now = 0; now < finish; ) {
                    for (int gameId = 0; gameId < listOfGames.size(); gameId++) {
                        int gameIndex = listOfGames.get(gameId).getId();

                        if (now < finish) {
                            WordItem wPItem;
                            // Once now passes the list size, words are drawn at random, so lists
                            // under 5 items repeat some words.
                            if (now < longList.size()) {
                                wPItem = longList.get(now);
                            } else {
                                Random random = new Random();
                                wPItem = longList.get(random.nextInt(longList.size()));
                            }

                            ArrayList<WordItem> tmp = new ArrayList<>();
                            // Category-1 games take one word and advance now by one.
                            if (AppUtils.mapTypeCategory(appType, gameIndex) == 1){
                                tmp.add(wPItem);
                                now++;
                            }
                            else {
                                // Multi-word games take a slice only when at least 3 items remain;
                                // otherwise tmp stays empty and the next game is tried.
                                if(finish - now >= 3) {
                                    // Slices hold up to 10 items: finish 25 and now 0 give words 0
                                    // to 9, now 20 gives 20 to 24; indices past the list size add
                                    // nothing but still advance now.
                                    int sliceSize = finish - now >= 10 ? now + 10 : finish;

                                    for (int i = now; i < sliceSize; i++, now++)
                                        if (i < longList.size())
                                            tmp.add(longList.get(i));
                                }
                            }

                            if (!tmp.isEmpty()) {
                                if (AppUtils.mapTypeCategory(appType, gameIndex) == 1)// create new game with one word in a list!
                                    tmpRes.add(new GameRound(appType, listOfGames.get(gameId).getId(), listOfGames.get(gameId).getId(), listOfGames.get(gameId).getName(), tmp));
                                else {
                                    boolean contains = false;
                                    // A multi-word slice merges into an existing category-3 round
                                    // of the same app and game, skipping ids already present.
                                    for (GameRound wpWord : tmpRes) {// add to game
                                        if (wpWord.getAppId() == appType && wpWord.getGameId() == gameIndex && AppUtils.mapTypeCategory(wpWord.getAppId(), wpWord.getGameId()) == 3) {
                                            contains = true;
                                            ArrayList<WordItem> tmpList = wpWord.getWords();
                                            for (WordItem item : tmp)
                                                if (!containsId(tmpList, item.getWordId()))
                                                    tmpList.add(item);
                                            wpWord.setWords(tmpList);
                                            break;
                                        }
                                    }
                                    if (!contains)  // add new game
                                        tmpRes.add(new GameRound(appType, listOfGames.get(gameId).getId(), listOfGames.get(gameId).getId(), listOfGames.get(gameId).getName(), tmp));
                                }
                            }
                        } else
                            break;
                    }
                }

                // With no rounds built, result stays empty.
                if (!tmpRes.isEmpty())
                    result = orderByGameOptionsLogged(tmpRes, listOfGames);
            } else if (reviewType == 111) {
                // Flashcards use game 201 for words and 301 for phrases, with the same value as
                // review slot.
                int gameType = appType == 2 ? 201 : 301;
                // the user may have chosen a random order for flashcards
                if (AppPreferences.getFlashcardOrder(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()), appType) == 2)
                    Collections.shuffle(list);
                // The round holds the caller's list itself, which may just have been shuffled in
                // place.
                result.add(new GameRound(appType, gameType, gameType, contextRef.get().getResources().getString(R.string.h_f_v_t), list));
            }
        }

        return result;
    }

    /**
     * Reshuffles a fresh list of the three article games until its first entry differs from
     * lessonId; since the three ids are distinct, a differing one always exists.
     */
    public final LessonItem pickOtherGame(int lessonId) {
        ArrayList<LessonItem> only_article = articleGameOptions();
        do {
            Collections.shuffle(only_article);
        } while (only_article.get(0).getId() == lessonId);
        return only_article.get(0);
    }

    /**
     * Builds a new list on every call, so callers can shuffle or consume it without affecting
     * other calls; every item has app id 2.
     */
    public final ArrayList<LessonItem> articleGameOptions() {
        ArrayList<LessonItem> only_article = new ArrayList<>();
        only_article.add(new LessonItem(2, 217, "True or False"));
        only_article.add(new LessonItem(2, 218, "Choose Article"));
        only_article.add(new LessonItem(2, 219, "Write Article"));
        return only_article;
    }

    /**
     * Loads one item's full presentation into a WordInfo. Words run a Presentations query, then a
     * translation query keyed by TranslationWordID; phrases do the same with PhraseTranslations. A
     * default WordInfo comes back when any step finds nothing, when the guide-level filter rejects
     * the row, or for unsupported app types.
     */
    public WordInfo loadPresentation(int appType, int wpId) {
        Context context = contextRef.get();
        WordInfo result = new WordInfo();
        switch (appType) {
            case 2: {// words
                // Guide level comes from preferences here, while the jump-step check further down
                // reads the settings field.
                GameSettings settings = AppPreferences.getSettings(context, targetLanguage);
                String wordsNCodeN = "Words_" + nativeLanguage;
                String wordsNCodeL = "Words_" + targetLanguage;

                BaseDatabase db = WordsDatabase.getInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), wordsNCodeN);
                db.attachDatabase(contextRef.get(), wordsNCodeL);

                // Only the first row of this lookup is used.
                String firstQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID = " + wpId + ") as a Join Images as b on a.ImageID = b.ImageID";

                Cursor dbCursor = db.rawQuery(firstQuery);
                if ((dbCursor != null)) {
                    if (dbCursor.getCount() > 0) {
                        dbCursor.moveToFirst();
                        int id = dbCursor.getInt(0);
                        boolean isLearned = AppUtils.isWordKnown(context, targetLanguage, appType, id);
                        int translationId = dbCursor.getInt(1);
                        int audioId = dbCursor.getInt(2);
                        int imageId = dbCursor.getInt(3);
                        int animationId = dbCursor.getInt(4);

                        // Each CASE keeps 0 when the part-of-speech, number or gender id is 0 and
                        // otherwise looks up the per-language value; the "...Native" columns
                        // translate the learned word's attributes into the native language.
                        String query = "Select b.WordID as WordID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, " +
                                "case when b.PosID = 0 then b.PosID else (Select PosID from PosTranslations where PosID = b.PosID and LanguageID = " + nativeLanguage + ") end as NativePosID, " +
                                "case when c.PosID = 0 then c.PosID else (Select PosID from PosTranslations where PosID = c.PosID and LanguageID = " + targetLanguage + ") end as LearnPosID, " +
                                "case when b.PosID = 0 then b.PosID else (Select LanguageTranslation from PosTranslations where PosID = b.PosID and LanguageID = " + nativeLanguage + ") end as NativePosTrl, " +
                                "case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from PosTranslations where PosID = c.PosID and LanguageID = " + nativeLanguage + ") end as LearnPosTrlNative, " +
                                "case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from PosTranslations where PosID = c.PosID and LanguageID = " + targetLanguage + ") end as LearnPosTrl, " +
                                "case when b.NumberID = 0 then b.NumberID else (Select NumberID from NumberTranslations where NumberID = b.NumberID and LanguageID = " + nativeLanguage + ") end as NativeNumbID, " +
                                "case when c.NumberID = 0 then c.NumberID else (Select NumberID from NumberTranslations where NumberID = c.NumberID and LanguageID = " + targetLanguage + ") end as LearnNumbID, " +
                                "case when b.NumberID = 0 then b.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = b.NumberID and LanguageID = " + nativeLanguage + ") end as NativeNumbTrl, " +
                                "case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = c.NumberID and LanguageID = " + nativeLanguage + ") end as LearnNumbTrlNative, " +
                                "case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = c.NumberID and LanguageID = " + targetLanguage + ") end as LearnNumbTrl, " +
                                "case when b.GenderID = 0 then b.GenderID else (Select GenderID from GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguage + ") end as NativeGenderID, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select GenderID from GenderTranslations where GenderID = c.GenderID and LanguageID = " + targetLanguage + ") end as LearnGenderID, " +
                                "case when b.GenderID = 0 then b.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguage + ") end as NativeGenderTrl, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + nativeLanguage + ") end as LearnGenderTrlNative, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + targetLanguage + ") end as LearnGenderTrl," +
                                "case when b.GenderID = 0 then b.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguage + ") end as NativeGenderShort, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + nativeLanguage + ") end as LearnGenderShortNative, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + targetLanguage + ") end as LearnGenderShort," +
                                "c.Phoneme as Phoneme, b.Prefix as NativePrefix, b.Suffix as NativeSuffix, c.Prefix as LearnPrefix, " +
                                "c.Suffix as LearnSuffix, c.Transliteration as Transliteration, d.Adult as Adult, c.TranslationStressMarks as TranslationStressMarks from " +
                                "(Select * from " + wordsNCodeN + ".WordTranslations where LanguageID = " + nativeLanguage + " and WordID = " + translationId + ")" +
                                " as b Join " + wordsNCodeL + ".WordTranslations as c on c.WordID = b.WordID Join Words as d on d.WordID = c.WordID and c.LanguageID = " + targetLanguage;

                        Cursor wordTranslation = db.rawQuery(query);
                        if (wordTranslation != null) {
                            if (wordTranslation.getCount() > 0) {
                                wordTranslation.moveToFirst();
                                // Columns are found by alias, so the long select list can change
                                // order without breaking the reads below.
                                int adultId = wordTranslation.getColumnIndex("Adult");

                                // Guide level 0 accepts every row, level 1 only rows with Adult 0,
                                // and any other level rejects all rows.
                                boolean isCurrentFound = (settings.getGuideLevel() == 0 || (settings.getGuideLevel() == 1 && wordTranslation.getInt(adultId) == 0));

                                if (isCurrentFound) {
                                    int phonemeId = wordTranslation.getColumnIndex("Phoneme");
                                    int nativePrefixId = wordTranslation.getColumnIndex("NativePrefix");
                                    int nativeSuffixId = wordTranslation.getColumnIndex("NativeSuffix");
                                    int learnPrefixId = wordTranslation.getColumnIndex("LearnPrefix");
                                    int learnSuffixId = wordTranslation.getColumnIndex("LearnSuffix");
                                    int transliterationId = wordTranslation.getColumnIndex("Transliteration");
                                    int stressId = wordTranslation.getColumnIndex("TranslationStressMarks");

                                    // Empty strings become null so callers test a single absent
                                    // value.
                                    String phoneme = wordTranslation.getString(phonemeId) == null || wordTranslation.getString(phonemeId).isEmpty() ? null : wordTranslation.getString(phonemeId);
                                    // Prefixes have every '#' removed; suffixes are kept as
                                    // stored.
                                    String nativePrefix = wordTranslation.getString(nativePrefixId) == null || wordTranslation.getString(nativePrefixId).isEmpty() ? null : wordTranslation.getString(nativePrefixId).replace("#", "");
                                    String nativeSuffix = wordTranslation.getString(nativeSuffixId) == null || wordTranslation.getString(nativeSuffixId).isEmpty() ? null : wordTranslation.getString(nativeSuffixId);
                                    String languagePrefix = wordTranslation.getString(learnPrefixId) == null || wordTranslation.getString(learnPrefixId).isEmpty() ? null : wordTranslation.getString(learnPrefixId).replace("#", "");
                                    String languageSuffix = wordTranslation.getString(learnSuffixId) == null || wordTranslation.getString(learnSuffixId).isEmpty() ? null : wordTranslation.getString(learnSuffixId);
                                    String transliteration = wordTranslation.getString(transliterationId) == null || wordTranslation.getString(transliterationId).isEmpty() ? null : wordTranslation.getString(transliterationId);
                                    String stressStates = wordTranslation.getString(stressId) == null || wordTranslation.getString(stressId).isEmpty() ? null : wordTranslation.getString(stressId);

                                    // Jump step 0 accepts the row, jump step 1 only when a
                                    // transliteration exists, and other values leave the default
                                    // WordInfo.
                                    if (this.settings.getJumpStep() == 0 || (this.settings.getJumpStep() == 1 && transliteration != null)) {
                                        result = new WordInfo(
                                                id,
                                                wordTranslation.getString(wordTranslation.getColumnIndex("NativeWord")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnWord")),

                                                wordTranslation.getInt(wordTranslation.getColumnIndex("NativePosID")),
                                                wordTranslation.getInt(wordTranslation.getColumnIndex("LearnPosID")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("NativePosTrl")),

                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnPosTrlNative")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnPosTrl")),

                                                wordTranslation.getInt(wordTranslation.getColumnIndex("NativeNumbID")),
                                                wordTranslation.getInt(wordTranslation.getColumnIndex("LearnNumbID")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("NativeNumbTrl")),

                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnNumbTrlNative")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnNumbTrl")),

                                                wordTranslation.getInt(wordTranslation.getColumnIndex("NativeGenderID")),
                                                wordTranslation.getInt(wordTranslation.getColumnIndex("LearnGenderID")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("NativeGenderTrl")),

                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnGenderTrlNative")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnGenderTrl")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("NativeGenderShort")),

                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnGenderShortNative")),
                                                wordTranslation.getString(wordTranslation.getColumnIndex("LearnGenderShort")),
                                                phoneme,
                                                transliteration,
                                                imageId,
                                                audioId,
                                                nativePrefix,
                                                nativeSuffix,
                                                languagePrefix,
                                                languageSuffix,
                                                animationId,
                                                isLearned,
                                                stressStates
                                        );
                                    }
                                }
                            }
                            // Closed whether or not a row was accepted; the outer cursor is closed
                            // afterwards.
                            wordTranslation.close();
                        }
                    }
                    dbCursor.close();
                }
            }
            break;

            // Unlike the word case, every row of both cursors is visited and each accepted row
            // overwrites result, so the last accepted row wins; no jump-step check applies here.
            case 3://phrases
            {
                GameSettings settings = AppPreferences.getSettings(context, targetLanguage);
                String wordsNCodeN = "Phrases_" + nativeLanguage;
                String wordsNCodeL = "Phrases_" + targetLanguage;

                BaseDatabase db = PhrasesDatabase.getInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), wordsNCodeN);
                db.attachDatabase(contextRef.get(), wordsNCodeL);

                // No Images join, so phrases carry no animation id.
                String firstQuery = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID = " + wpId;

                Cursor dbCursor = db.rawQuery(firstQuery);
                if ((dbCursor != null)) {
                    if (dbCursor.getCount() > 0) {
                        dbCursor.moveToFirst();
                        while (!dbCursor.isAfterLast()) {
                            int id = dbCursor.getInt(0);
                            boolean isLearned = AppUtils.isWordKnown(context, targetLanguage, appType, id);
                            int translationId = dbCursor.getInt(1);
                            int audioId = dbCursor.getInt(2);
                            int imageId = dbCursor.getInt(3);

                            String query = "Select b.PhraseID as PhraseID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, " +
                                    "c.Phoneme as Phoneme, c.Transliteration, d.Informal as Informal, c.PhraseSpace as PhraseSpace, d.Adult, c.TranslationStressMarks from" +
                                    " (Select * from " + wordsNCodeN + ".PhraseTranslations where LanguageID = " + nativeLanguage + " and PhraseID = " + translationId + " ) as b Join " +
                                    wordsNCodeL + ".PhraseTranslations as c on c.PhraseID = b.PhraseID and c.LanguageID = " + targetLanguage + " Join Phrases as d on c.PhraseID = d.PhraseID";

                            Cursor wordTranslation = db.rawQuery(query);
                            if (wordTranslation != null) {
                                if (wordTranslation.getCount() > 0) {
                                    wordTranslation.moveToFirst();
                                    while (!wordTranslation.isAfterLast()) {
                                        // Column 7 is d.Adult; the same guide-level rule as for
                                        // words applies.
                                        if (settings.getGuideLevel() == 0 || (settings.getGuideLevel() == 1 && wordTranslation.getInt(7) == 0)) {
                                            String phoneme = wordTranslation.getString(3) == null || wordTranslation.getString(3).isEmpty() ? null : wordTranslation.getString(3);
                                            String transliteration = wordTranslation.getString(4) == null || wordTranslation.getString(4).isEmpty() ? null : wordTranslation.getString(4);
                                            String stressStates = wordTranslation.getString(8) == null || wordTranslation.getString(8).isEmpty() ? null : wordTranslation.getString(8);

                                            // Index mapping: 0 PhraseID, 1 native text, 2 learned
                                            // text, 5 Informal, 6 PhraseSpace; 3, 4 and 8 were
                                            // normalised to null above.
                                            result = new WordInfo(
                                                    wordTranslation.getInt(0),
                                                    wordTranslation.getString(1), /*(Native)*/
                                                    wordTranslation.getString(2), /*(Language)*/

                                                    phoneme,
                                                    transliteration,
                                                    imageId,
                                                    audioId,
                                                    wordTranslation.getInt(5), /*(Informal)*/
                                                    wordTranslation.getString(6), /*(PhraseSpace)*/

                                                    isLearned,
                                                    stressStates
                                            );
                                        }
                                        wordTranslation.moveToNext();
                                    }
                                }
                                wordTranslation.close();
                            }
                            // Advances the outer cursor after the inner one is closed, so one
                            // translation cursor is open at a time.
                            dbCursor.moveToNext();
                        }
                    }
                    dbCursor.close();
                }
            }
            break;

            default:
                // Unsupported app types return the default WordInfo.
                break;
        }

        return result;
    }

    /**
     * Callback receiving the list on the main thread; it can receive null for unsupported modes.
     */
    public interface OnQuestionsLoadedListener {
        void onQuestionsLoaded(ArrayList<WordItem> questions);
    }

    /**
     * Creates the holder on first use and replaces any previously set listener.
     */
    public void setListener(OnQuestionsLoadedListener listener) {
        ListenerHolder.setListener(getListenerHolder(), listener);
    }

    /**
     * Lazily creates the holder so onPostExecute and setListener share one instance.
     */
    public final ListenerHolder getListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        } else {
            listenerHolder = new ListenerHolder();
        }
        return listenerHolder;
    }

    /**
     * Mutable box for the listener; its static accessors dereference the holder directly, which is
     * why onPostExecute checks the holder for null first.
     */
    public static class ListenerHolder {
        public OnQuestionsLoadedListener listener;

        public static OnQuestionsLoadedListener getListener(ListenerHolder holder) {
            return holder.listener;
        }

        public static OnQuestionsLoadedListener setListener(ListenerHolder holder, OnQuestionsLoadedListener listener) {
            holder.listener = listener;
            // Returns the same listener it stored, allowing chained use.
            return listener;
        }
    }

    //////==========================   Helper methods ==========================
    public final LessonItem pickGame(int appId, int current, int[] rand) {
        // Shuffles the caller's array in place, then returns the first id that AppUtils lists for
        // this app and that differs from current. When none qualifies, the result has app id -1,
        // game id -1 and a null name.
        shuffleArray(rand);
        for (int gameId : rand)
            if (AppUtils.getIdsForType(appId).contains(gameId) && gameId != current) return new LessonItem(appId, gameId, AppUtils.getNameById(contextRef.get(), appId, gameId));

        return new LessonItem(-1, -1, null);
    }

    // shuffles in place, drawing again whenever an element would stay at its own position
    public static void shuffleArray(int[] arr) {
        // A new Random per call; the seed is not controllable from outside.
        Random rng = new Random();
        for (int i = arr.length - 1; i > 0; i--) {
            int x = rng.nextInt(i + 1);
            // Setting i++ before continue cancels the loop's i--, so the same position draws again
            // until x falls below i. Every position therefore swaps with a strictly lower index,
            // giving one cycle through all positions: [1,2,3] becomes [2,3,1] or [3,1,2]. Arrays
            // of length 0 or 1 are left as they are.
            if (i == x) {
                i++;
                continue;
            }
            int tmp = arr[x];
            arr[x] = arr[i];
            arr[i] = tmp;
        }
    }

    /**
     * Null lists, empty lists and null entries count as 0.
     */
    public final int countUnlearned(ArrayList<WordItem> words) {
        int unLearnedCount = 0;
        if(words != null && !words.isEmpty()) {
            for (WordItem list : words)
                if (list != null)
                    unLearnedCount += !list.isLearned() ? 1 : 0;
        }
        return unLearnedCount;
    }

    /**
     * Moves games 209, 304 and 306 to the end while keeping relative order: [209, 210, 304, 211]
     * becomes [210, 211, 209, 304]. Decrementing both i and end keeps moved items from being
     * visited again; remove(Object) drops the first equal element, which is the one at i because
     * earlier entries are not among those ids.
     */
    public final ArrayList<LessonItem> loadGameOptions(int appType, ArrayList<WordItem> list, int reviewType) {
        ArrayList<LessonItem> lessons = AppUtils.getGameList(contextRef.get(), AppUtils.getCurrentIndex(contextRef.get()), appType, 9, reviewType, settings.getJumpStep(), countUnlearned(list));
        for (int i = 0, end = lessons.size(); i < end; i++) {
            LessonItem lesson = lessons.get(i);
            if (lesson.getId() == 209 || lesson.getId() == 304 || lesson.getId() == 306) {
                lessons.add(lesson);
                lessons.remove(lessons.get(i));
                i--;
                end--;
            }
        }
        return lessons;
    }

    /**
     * Linear search by word id alone, ignoring app id; returns the first match or null.
     */
    public final WordItem findById(ArrayList<WordItem> list, int id) {
        for (WordItem word : list)
            if (word.getWordId() == id)
                return word;
        return null;
    }

    /**
     * Shuffles the caller's game list in place, then emits rounds grouped by game in that random
     * order; rounds whose game id is absent from the list are dropped, and a game listed twice
     * repeats its rounds.
     */
    public final ArrayList<GameRound> orderByGameOptions(ArrayList<GameRound> tmp, ArrayList<LessonItem> listOfGames) {
        Collections.shuffle(listOfGames);
        ArrayList<GameRound> result = new ArrayList<>();
        for (int i = 0; i < listOfGames.size(); i++)
            for (int j = 0; j < tmp.size(); j++)
                if (listOfGames.get(i).getId() == tmp.get(j).getGameId())
                    result.add(tmp.get(j));
        return result;
    }

    /**
     * Same grouping as orderByGameOptions without the shuffle, so round order follows listOfGames
     * exactly.
     */
    public final ArrayList<GameRound> orderByGameOptionsLogged(ArrayList<GameRound> tmp, ArrayList<LessonItem> listOfGames) {
        ArrayList<GameRound> result = new ArrayList<>();
        for (int i = 0; i < listOfGames.size(); i++) {
            for (int j = 0; j < tmp.size(); j++)
                if (listOfGames.get(i).getId() == tmp.get(j).getGameId()){
                    result.add(tmp.get(j));
                }
        }
        return result;
    }

    /**
     * Linear check by word id alone; used to keep grouped rounds free of repeated ids.
     */
    public final boolean containsId(ArrayList<WordItem> tmpList, int wordId) {
        for (WordItem midWP : tmpList)
            if (midWP.getWordId() == wordId)
                return true;
        return false;
    }

    /**
     * Delegates unchanged to buildGameList.
     */
    public ArrayList<GameRound> buildReviewGames(int appType, ArrayList<WordItem> list, int reviewType) {
        return buildGameList(appType, list, reviewType);
    }

    /**
     * Same as setListener.
     */
    public void setOnQuestionsLoadedListener(OnQuestionsLoadedListener listener) {
        setListener(listener);
    }
}
