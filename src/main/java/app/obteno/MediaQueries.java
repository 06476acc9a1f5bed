/*
 * Provides the database and file lookups behind the lesson screens. It turns Media rows into
 * highlighted HTML, loads drawing paths from a JSON file, looks up translations, and splits text
 * around a letter or a matched run. It also assembles per-formula word lists, picks distractor
 * items and fills a phoneme view. Most methods build raw SQL by concatenating ints and strings,
 * open a cursor on AlphabetDatabase, read it row by row and close it. getTopicWords also reads the
 * per-user database and moves a per-formula order position stored in AppPreferences, so repeated
 * calls advance through the words. highlightLetter goes through splitByLetters into
 * splitAroundMatch, and both path loaders re-read the JSON through readJsonFile on every call.
 */
package app.obteno;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.french6000.R;

import app.model.MediaItem;

import app.model.HighlightedText;
import levels.LessonWord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.WordsDatabase;

import drawing.PathItem;

import app.util.AppPreferences;
import util.AppUtils;
import app.util.AssetFiles;

public class MediaQueries {

    /**
     * Joins the children of parentId (a) to their own children (b) that have InfoN1 = 1. Each
     * result row is highlighted with a.InfoS1 as the text and b.InfoS2 as the part to mark.
     * Returns an empty string when the cursor is null or has no rows.
     */
    public String buildWordsHtml(Context context, int parentId) {
        String query = "Select a.InfoS1, b.InfoS2, b.InfoS1 from (Select MediaID, InfoS1 from Media " +
                "where ParentMediaID = " + parentId + ")as a " +
                "Join Media as b on a.MediaID = b.ParentMediaID and b.InfoN1 = 1";

        String fullString = "";
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A new LessonRepository is made for every row; highlight receives the parent
                    // text first and the child's InfoS2 second.
                    HighlightedText hText = new LessonRepository().highlight(cursor.getString(0), cursor.getString(1));
                    // The separator is skipped on the last row, so three rows give "x, y, z" with
                    // no trailing comma.
                    fullString += hText.toHtml("#582E54", "#FFFFFF", "#FFFFFF") + (cursor.isLast() ? "" : "<font color=#FFFFFF>, </font>");
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return fullString;
    }

    /**
     * Wraps the three parts from splitByLetters in font tags, with the middle part orange and
     * bold. The text must contain firstIndex or lastIndex, because otherwise splitByLetters
     * returns null and components[0] cannot be read.
     */
    public String highlightLetter(Context context, String s, char firstIndex, char lastIndex) {

        String[] components = splitByLetters(s, firstIndex, lastIndex);
        // The color resource is read as a string and placed into the font tag unchanged.
        String colorCode = context.getResources().getString(R.color.text_type_0_color);

        return "<font color='" + colorCode + "'>" + components[0] + "</font>" +
                "<font color='#FF9800'><b>" + components[1] + "</b></font>" +
                "<font color='" + colorCode + "'>" + components[2] + "</font>";
    }

    /**
     * The JSON root is keyed by id as a string, and each value is an object whose key entry is an
     * array of path strings. Each string becomes one STROKE PathItem. A missing file, unparsable
     * JSON or an absent id gives an empty list. A missing key throws JSONException before anything
     * is added, so the list also comes back empty.
     */
    public List<PathItem> loadStrokePaths(Context context, int id, String key) {
        List<PathItem> paths = new ArrayList<>();
        String pathsJsonPath = AssetFiles.getPathsJsonPath(context);
        File pathsJson = new File(pathsJsonPath);
        JSONObject rootJsonObject = readJsonFile(pathsJson);

        if (rootJsonObject != null && !rootJsonObject.isNull(String.valueOf(id))) {
            try {
                JSONArray imageLabels = rootJsonObject.getJSONObject(String.valueOf(id)).getJSONArray(key);
                for (int i = 0; i < imageLabels.length(); i++) {
                    String fileName = imageLabels.getString(i);
                    PathItem path = new PathItem();
                    path.setPath(imageLabels.getString(i));
                    path.setStyle(Paint.Style.STROKE);
                    paths.add(path);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return paths;
    }

    /**
     * Same lookup as loadStrokePaths, but every PathItem gets FILL style.
     */
    public List<PathItem> loadFillPaths(Context context, int id, String key) {
        List<PathItem> paths = new ArrayList<>();
        String pathsJsonPath = AssetFiles.getPathsJsonPath(context);
        File pathsJson = new File(pathsJsonPath);
        JSONObject rootJsonObject = readJsonFile(pathsJson);

        if (rootJsonObject != null && !rootJsonObject.isNull(String.valueOf(id))) {
            try {
                JSONArray imageLabels = rootJsonObject.getJSONObject(String.valueOf(id)).getJSONArray(key);
                for (int i = 0; i < imageLabels.length(); i++) {
                    PathItem path = new PathItem();
                    path.setPath(imageLabels.getString(i));
                    path.setStyle(Paint.Style.FILL);
                    paths.add(path);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return paths;
    }

    /**
     * Returns null when the file does not exist or when reading or parsing throws. Exceptions are
     * printed, not rethrown, so callers only need a null check.
     */
    public final JSONObject readJsonFile(File file) {
        JSONObject rootJsonObject = null;
        if (file.exists()) {
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                // The buffer is sized from available() and filled with a single read call, then
                // decoded as UTF-8.
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                String jsonString = new String(buffer, StandardCharsets.UTF_8);
                rootJsonObject = new JSONObject(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
        }
        return rootJsonObject;
    }

    /**
     * Reads InfoN4 of the Media row in the second language and uses a non-zero value as a WordID
     * in the user's words database. A value of 0, a missing row or a null cursor all give "".
     */
    public String getTranslatedWord(Context context, int mediaId) {
        int languageId2 = AppUtils.getLanguageId2(context);
        // userLangId selects which Words_<n> database getWordTranslation attaches.
        int userLangId = AppUtils.getCurrentIndex(context);
        String query = "Select InfoN4 from Media where LanguageID = " + languageId2 + " and MediaID = " + mediaId;
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
        String word = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getInt(0) != 0)
                    word = getWordTranslation(context, userLangId, cursor.getInt(0));
            }

            cursor.close();
        }

        return word;
    }

    /**
     * Attaches the database named Words_<userLangId> under that same name, then reads
     * WordTranslations through it; userLangId 3 queries Words_3.WordTranslations. Only the first
     * row is used, and "" is returned when there is none.
     */
    public String getWordTranslation(Context context, int userLangId, int id) {
        BaseDatabase db = WordsDatabase.getInstance(context);
        String dbName = "Words_" + userLangId;
        db.attachDatabase(context, dbName);
        Cursor cursor = db.rawQuery("Select LanguageTranslation from " + dbName + ".WordTranslations where WordID = " + id);
        String transWord = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                transWord = cursor.getString(0);
            }

            cursor.close();
        }

        return transWord;
    }

    /**
     * Returns -1 when there is no matching row or the cursor is null, so callers can tell a
     * missing row from a stored value.
     */
    public int getInfoN1(Context context, int mediaId) {
        String query = "Select InfoN1 from Media where MediaID = " + mediaId + " and LanguageID = " + AppUtils.getLanguageId2(context);
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
        int oldWords = -1;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                oldWords = cursor.getInt(0);
            }

            cursor.close();
        }

        return oldWords;
    }

    public String[] splitByLetters(String s, char firstIndex, char lastIndex) {
        // A null match makes the middle part a single character, because matchLength becomes 0.
        return splitAroundMatch(s, null, firstIndex, lastIndex);
    }

    /**
     * Returns {before, middle, after}. Concatenated in that order, the three parts always give
     * back the source. A space in firstIndex or lastIndex means that letter is not given. A match
     * of two or more characters is searched case-insensitively; otherwise the middle is one
     * letter. Returns null when neither given letter occurs in the source.
     */
    public String[] splitAroundMatch(String sourceCharSequences, String matchCharSequences, char firstIndex, char lastIndex) {
        // The middle span covers indices firstMark..firstMark+matchLength inclusive, so a
        // three-character match gives matchLength 2.
        int matchLength = (matchCharSequences != null) ? matchCharSequences.length() - 1 : 0;
        int firstMark = 0;
        int lastMark = 0;
        // A space letter is replaced by the other one, so with lastIndex ' ' both tests check
        // firstIndex. splitAroundMatch("bob", null, 'a', ' ') returns null.
        if (!sourceCharSequences.contains(String.valueOf((lastIndex != ' ') ? lastIndex : firstIndex))
                && !sourceCharSequences.contains(String.valueOf((firstIndex != ' ') ? firstIndex : lastIndex))) {
            return null;
        }
        if (matchCharSequences == null || matchCharSequences.length() <= 1) {
            // Prefers the first occurrence of firstIndex and falls back to the first occurrence of
            // lastIndex. When lastIndex is a space, the result is -1.
            if (sourceCharSequences.contains(String.valueOf(firstIndex))) {
                firstMark = sourceCharSequences.indexOf(String.valueOf(firstIndex));

            } else {
                firstMark = (lastIndex == ' ') ? -1 : sourceCharSequences.indexOf(String.valueOf(lastIndex));
            }
        } else {
            // Case-insensitive search; a match ending on the last character is not taken
            firstMark = -1;
            // With source "abc" and match "bc", c = 1 gives 2 + 1 >= 3, so the position is skipped
            // and firstMark stays -1.
            for (int c = 0; c < sourceCharSequences.length(); c++) {
                if (Character.toLowerCase(sourceCharSequences.charAt(c)) != Character.toLowerCase(matchCharSequences.charAt(0))
                        || matchCharSequences.length() + c >= sourceCharSequences.length()) {
                    continue;
                }

                boolean matches = true;
                // The inner loop compares every character without breaking early. It stays in
                // bounds because c + length is below the source length.
                for (int j = 0; j < matchCharSequences.length(); j++) {
                    if (Character.toLowerCase(sourceCharSequences.charAt(c + j)) != Character.toLowerCase(matchCharSequences.charAt(j))) {
                        matches = false;
                    }
                }
                if (matches) {
                    firstMark = c;
                    break;
                }
            }

        }

        // lastMark is the later of the last occurrences of the two letters, or of firstIndex alone
        // when lastIndex is a space.
        if (lastIndex != ' ') {
            lastMark = Math.max(sourceCharSequences.lastIndexOf(String.valueOf(firstIndex)),
                    sourceCharSequences.lastIndexOf(String.valueOf(lastIndex)));
        } else {
            lastMark = sourceCharSequences.lastIndexOf(String.valueOf(firstIndex));
        }

        // Fall back to the last occurrence of the letters
        if (firstMark != 0 && (lastMark == sourceCharSequences.length() - 1 || firstMark == -1)) {
            // With splitByLetters("data", 'a', ' '), firstMark is 1 and lastMark is 3 (= length -
            // 1), so firstMark becomes 3 and the result is {"dat", "a", ""}. A firstMark of 0 is
            // never replaced: "apa" gives {"", "a", "pa"}.
            firstMark = lastMark;
        }

        StringBuilder first = new StringBuilder();
        StringBuilder middle = new StringBuilder();
        StringBuilder end = new StringBuilder();

        // The three conditions split the indices into disjoint ranges that cover the whole string.
        // A firstMark of -1 with matchLength 0 puts the entire source into the last part.
        for (int i = 0; i < sourceCharSequences.length(); i++) {
            if (i < firstMark) {
                first.append(sourceCharSequences.charAt(i));
            }
            if (i >= firstMark && i <= firstMark + matchLength) {
                middle.append(sourceCharSequences.charAt(i));
            }
            if (i > firstMark + matchLength) {
                end.append(sourceCharSequences.charAt(i));
            }
        }

        return new String[]{String.valueOf(first), String.valueOf(middle), String.valueOf(end)};
    }

    /**
     * Builds the lesson word list formula by formula. For each formula it takes up to two
     * most-missed words from the user database, then the next words by OrderID after the stored
     * position, wrapping to the start when short. It then stores the last OrderID read, so the
     * next call continues from there. txtIDs holds every MediaID added in this call, so later
     * queries skip duplicates across all formulas.
     */
    public ArrayList<LessonWord> getTopicWords(Context activityContext, int gameID, int topicId) {
        ArrayList<LessonWord> wordItems = new ArrayList<>();
        BaseDatabase userInstance = LanguageUserDatabase.getUserInstance(activityContext);
        ArrayList<Integer> txtIDs = new ArrayList<>();
        int languageId2 = AppUtils.getLanguageId2(activityContext);

        // Selects the TypeID 11 rows under topicId that have at least one TypeID 14 child in the
        // second language; only those formulas are visited.
        String formulaQuery = "Select MediaID FROM Media WHERE TypeID = 11 AND ParentMediaID = " + topicId + " and " +
                "MediaID IN(select ParentMediaID from Media where LanguageID = " + languageId2 + " and TypeID = 14 and " +
                "ParentMediaID IN(Select MediaID from Media where LanguageID = " + languageId2 + " and TypeID = 11 and ParentMediaID = " + topicId + "))";
        BaseDatabase db = AlphabetDatabase.getInstance(activityContext);
        Cursor formulaCursor = db.rawQuery(formulaQuery);

        if (formulaCursor != null && formulaCursor.getCount() > 0) {
            formulaCursor.moveToFirst();

            while (!formulaCursor.isAfterLast()) {
                // This is set again for each formula. Each most-missed word of the formula lowers
                // it for that formula only.
                int maxWords = 6;
                // Words most often answered wrong for this formula come first
                String missedQuery = "Select * from (" +
                        "SELECT WordID FROM alphabetWordsState WHERE TopicID = " + gameID + " and LastType = -1 and SubtopicID = " + topicId
                        + " and FormulaID = " + formulaCursor.getInt(0) + " order by Wrong DESC Limit 2" +
                        ")order by  random()";

                // The missed-word query reads LastType = -1 rows of this game, subtopic and
                // formula, ordered by Wrong count and limited to two.
                Cursor missedCursor = userInstance.rawQuery(missedQuery);

                if (missedCursor != null && missedCursor.getCount() > 0) {
                    missedCursor.moveToFirst();
                    while (!missedCursor.isAfterLast()) {
                        // Each missed WordID is looked up as a Media row and joined to its parent
                        // so the parent's InfoS1 and ids fill the LessonWord.
                        String wordQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, " +
                                "m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID," +
                                " m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE MediaID = "
                                + missedCursor.getInt(0) + ") as m " +
                                "LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";

                        Cursor wordCursor = db.rawQuery(wordQuery);
                        if (wordCursor != null && wordCursor.getCount() > 0) {
                            wordCursor.moveToFirst();
                            while (!wordCursor.isAfterLast()) {
                                wordItems.add(new LessonWord(wordCursor.getInt(0), wordCursor.getInt(1), wordCursor.getString(2),
                                        wordCursor.getString(3), wordCursor.getString(4), wordCursor.getInt(5), wordCursor.getInt(6)));
                                // Missed words are added without the txtIDs check but are recorded
                                // in it, so the sequential queries below skip them.
                                txtIDs.add(wordCursor.getInt(0));
                                // Each missed row lowers the budget. Two missed words with one row
                                // each take maxWords from 6 to 4, and the sequential query then
                                // asks for 4.
                                maxWords--;
                                wordCursor.moveToNext();
                            }
                        }
                        if (wordCursor != null)
                            wordCursor.close();

                        missedCursor.moveToNext();
                    }

                }
                if (missedCursor != null)
                    missedCursor.close();
                // Continue after the last stored order position of this formula
                String wordQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, " +
                        "m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID," +
                        " m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE " +
                        "TypeID = 14 and LanguageID = " + languageId2 + " AND  ParentMediaID = " + formulaCursor.getInt(0) + " and OrderID > "
                        + AppPreferences.getWordsOrder(activityContext, formulaCursor.getInt(0)) +
                        " order by OrderID Limit " + maxWords
                        + ") as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";

                // getCount includes rows skipped by the txtIDs check, so a skipped missed word
                // still counts toward the batch.
                Cursor wordCursor = db.rawQuery(wordQuery);
                if (wordCursor != null && wordCursor.getCount() > 0) {
                    wordCursor.moveToFirst();
                    while (!wordCursor.isAfterLast()) {
                        if (txtIDs.size() > 0 ? !txtIDs.contains(wordCursor.getInt(0)) : true) {
                            wordItems.add(new LessonWord(wordCursor.getInt(0), wordCursor.getInt(1), wordCursor.getString(2),
                                    wordCursor.getString(3), wordCursor.getString(4), wordCursor.getInt(5), wordCursor.getInt(6)));
                            txtIDs.add(wordCursor.getInt(0));
                        }
                        wordCursor.moveToNext();
                    }
                    // Compares the number of rows returned, not the number added. With maxWords 4
                    // and three rows left after the stored position, the wrap query asks for 1
                    // more row from OrderID > 0.
                    if (wordCursor.getCount() < maxWords) {
                        // Not enough words left: wrap around to the start of the formula
                        wordQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, " +
                                "m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, " +
                                "m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE TypeID = 14 and LanguageID = " + languageId2 + " AND  ParentMediaID = "
                                + formulaCursor.getInt(0) + " and OrderID > 0"
                                + " order by OrderID Limit " + (maxWords - wordCursor.getCount())
                                + ") as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";

                        // Closed before the variable is reassigned to the wrap query's cursor.
                        wordCursor.close();

                        wordCursor = db.rawQuery(wordQuery);
                        if (wordCursor != null) {
                            if (wordCursor.getCount() > 0) {
                                wordCursor.moveToFirst();
                                while (!wordCursor.isAfterLast()) {
                                    // The wrap can return a row already taken from the end of the
                                    // formula; this check drops it.
                                    if (txtIDs.size() > 0 ? !txtIDs.contains(wordCursor.getInt(0)) : true) {
                                        wordItems.add(new LessonWord(wordCursor.getInt(0), wordCursor.getInt(1), wordCursor.getString(2),
                                                wordCursor.getString(3), wordCursor.getString(4), wordCursor.getInt(5), wordCursor.getInt(6)));
                                        txtIDs.add(wordCursor.getInt(0));
                                    }
                                    wordCursor.moveToNext();
                                }

                                // The stored position becomes the last OrderID of the wrap rows
                                // and is written only when the wrap query returned rows.
                                wordCursor.moveToLast();
                                AppPreferences.setWordsOrder(activityContext, formulaCursor.getInt(0), wordCursor.getInt(7));
                            }
                            wordCursor.close();
                        }
                    } else {
                        // Enough rows came back, so the position moves to the last OrderID of this
                        // batch. With stored position 10 and rows 11 to 14 for maxWords 4, it
                        // stores 14.
                        wordCursor.moveToLast();
                        AppPreferences.setWordsOrder(activityContext, formulaCursor.getInt(0), wordCursor.getInt(7));
                        wordCursor.close();
                    }

                } else {
                    // Reached when the continue query was null or empty, so reading restarts from
                    // the first OrderID of the formula.
                    wordQuery = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, " +
                            "m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, " +
                            "m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE TypeID = 14 and LanguageID = " + languageId2 + " AND  ParentMediaID = "
                            + formulaCursor.getInt(0) + " and OrderID > 0"
                            + " order by OrderID Limit " + maxWords
                            + ") as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";

                    // The cursor may be non-null with zero rows here, so it is closed before being
                    // replaced.
                    if (wordCursor != null)
                        wordCursor.close();
                    wordCursor = db.rawQuery(wordQuery);
                    if (wordCursor != null) {
                        if (wordCursor.getCount() > 0) {
                            wordCursor.moveToFirst();
                            while (!wordCursor.isAfterLast()) {
                                if (txtIDs.size() > 0 ? !txtIDs.contains(wordCursor.getInt(0)) : true) {
                                    wordItems.add(new LessonWord(wordCursor.getInt(0), wordCursor.getInt(1), wordCursor.getString(2),
                                            wordCursor.getString(3), wordCursor.getString(4), wordCursor.getInt(5), wordCursor.getInt(6)));
                                    txtIDs.add(wordCursor.getInt(0));
                                }
                                wordCursor.moveToNext();
                            }

                            wordCursor.moveToLast();
                            // Saving the last OrderID lets the next call continue after this batch
                            // instead of starting over.
                            AppPreferences.setWordsOrder(activityContext, formulaCursor.getInt(0), wordCursor.getInt(7));
                        }
                        wordCursor.close();
                    }
                }

                formulaCursor.moveToNext();
            }

        }
        if (formulaCursor != null)
            formulaCursor.close();
        return wordItems;
    }

    /**
     * Takes the grandchildren of the given ids and, for each, up to three of its TypeID 14
     * children joined to their parent. The combined list is then shuffled.
     */
    public ArrayList<LessonWord> getRandomMediaItems(Context context, ArrayList<String> ids) {
        ArrayList<LessonWord> mediaItems = new ArrayList<>();

        // The ids become an SQL IN list by swapping brackets for parentheses: ["3", "7"] gives
        // "[3, 7]" and then "(3, 7)".
        String query = "Select MediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaId in (Select MediaID from Media where MediaID in " + Arrays.toString(ids.toArray(new String[ids.size()])).replace("[", "(").replace("]", ")") + "))";
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String mediaReq = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, " +
                            "m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID from (Select MediaID, ParentMediaID, InfoS1, InfoS2 FROM Media " +
                            "WHERE TypeID = 14 AND  ParentMediaID = " + cursor.getInt(0) + " limit 3) as m LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID order by random()";

                    Cursor mediaCursor = AlphabetDatabase.getInstance(context).rawQuery(mediaReq);
                    if (mediaCursor != null) {
                        if (mediaCursor.getCount() > 0) {
                            mediaCursor.moveToFirst();
                            while (!mediaCursor.isAfterLast()) {
                                mediaItems.add(new LessonWord(mediaCursor.getInt(0), mediaCursor.getInt(1), mediaCursor.getString(2), mediaCursor.getString(3), mediaCursor.getString(4), mediaCursor.getInt(5), mediaCursor.getInt(6)));

                                mediaCursor.moveToNext();
                            }

                        }
                        mediaCursor.close();
                    }

                    cursor.moveToNext();
                }

            }

            cursor.close();
        }

        Collections.shuffle(mediaItems);

        return mediaItems;
    }

    /**
     * Picks up to maxCount distractor rows in the second language. They come from under the TypeID
     * 5 rows with InfoN1 = 1, and exclude the item itself and any row sharing its InfoS1 or InfoS2
     * character. Results are returned shuffled.
     */
    public ArrayList<MediaItem> getWrongLetters(Context context, MediaItem mediaItem, int maxCount) {
        ArrayList<MediaItem> items = new ArrayList<>();
        BaseDatabase db = AlphabetDatabase.getInstance(context);

        // A space character adds no filter. An item with InfoS1Char 'b' and InfoS2Char ' ' gives "
        // And InfoS1 != 'b'".
        String exclude = (mediaItem.getInfoS1Char() != ' ' ? " And InfoS1 != '" + mediaItem.getInfoS1Char() + "'" : "") +
                (mediaItem.getInfoS2Char() != ' ' ? " And InfoS2 != '" + mediaItem.getInfoS2Char() + "'" : "");
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media " +
                "where MediaID in (Select MediaID from Media where ParentMediaID in(Select MediaID from Media where ParentMediaID in (Select MediaID from Media where TypeID = 5 and InfoN1 = 1))) and MediaID != " + mediaItem.getMediaId() + " and languageID = " + AppUtils.getLanguageId2(context) + exclude + " order by random() Limit " + maxCount;

        Cursor mediaCursor = db.rawQuery(query);
        if (mediaCursor != null) {
            // On an empty cursor, moveToFirst leaves the position after the last row, so the loop
            // body never runs.
            mediaCursor.moveToFirst();
            while (!mediaCursor.isAfterLast()) {
                MediaItem item;
                // An empty InfoS2 becomes ' ', the same value the exclude clause treats as "no
                // character".
                items.add(item = new MediaItem(mediaCursor.getInt(0), mediaCursor.getString(1), AppUtils.getInitialChar(mediaCursor.getString(1)),
                        (!mediaCursor.getString(2).isEmpty() ? mediaCursor.getString(2).charAt(0) : ' '),
                        mediaCursor.getString(3), mediaCursor.getString(4), mediaCursor.getInt(5)));
                mediaCursor.moveToNext();
            }
            mediaCursor.close();
        }

        Collections.shuffle(items);

        return items;
    }

    /**
     * Expects a non-empty excluded list, because the trailing ", " is cut by removing the last two
     * characters. Unlike getWrongLetters, the language filter applies to the TypeID 5 rows and
     * there is no character exclusion.
     */
    public ArrayList<MediaItem> getWrongLettersExcluding(Context context, ArrayList<MediaItem> excluded, int maxCount) {
        StringBuilder ids = new StringBuilder();
        for (MediaItem item : excluded) {
            ids.append(item.getMediaId()).append(", ");
        }
        // Turns "4, 9, " into "4, 9" for the NOT IN clause.
        ids.replace(ids.length() - 2, ids.length(), "");

        ArrayList<MediaItem> items = new ArrayList<>();
        BaseDatabase db = AlphabetDatabase.getInstance(context);

        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where ParentMediaID in" +
                " (Select MediaID from Media where ParentMediaID in " +
                "(Select MediaID from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeID = 5 and InfoN1 = 1)) " +
                "and MediaID not in (" + ids + ") order by random() Limit " + maxCount;

        Cursor mediaCursor = db.rawQuery(query);
        if (mediaCursor != null) {
            mediaCursor.moveToFirst();
            while (!mediaCursor.isAfterLast()) {
                items.add(new MediaItem(mediaCursor.getInt(0), mediaCursor.getString(1), AppUtils.getInitialChar(mediaCursor.getString(1)),
                        (!mediaCursor.getString(2).isEmpty() ? mediaCursor.getString(2).charAt(0) : ' '),
                        mediaCursor.getString(3), mediaCursor.getString(4), mediaCursor.getInt(5)));
                mediaCursor.moveToNext();
            }

            mediaCursor.close();
        }

        Collections.shuffle(items);

        return items;
    }

    /**
     * Tries up to three queries in turn, each broader than the last, and returns {MediaID, InfoS1}
     * of the first random row from the first query that yields rows. Returns null when all three
     * are empty or the first cursor is null. Each attempt writes its query and each hit writes its
     * details to Crashlytics custom keys, so they appear with later crash reports.
     */
    public String[] findSoundPronunciation(Context context, int topicId, String wordAudio, int wordFormula, String formleID, String phonemeText) {
        String frontLetter = "";
        String backLetters = "";

        // Formula part that ends with "(sp", starting after the preceding '+'
        int formuleLetterIdx = formleID.indexOf("(sp");
        int etalon = 0;
        int wordStart = 0;
        // Scans back from "(sp" to the nearest '+'. For "x+ab(sp1", "(sp" is at 4 and '+' at 1, so
        // etalon is 1 and wordStart is 2. The loop stops before index 0, so a '+' there is not
        // found.
        for (int c = formuleLetterIdx; c > 0; c--) {
            if (formleID.charAt(c) == '+') {
                etalon = c;
                wordStart = c + 1;
                break;
            }
        }

        // For "x+ab(sp1", wordPart is "ab(sp" and wordPart2 is "+ab(sp".
        String wordPart = formleID.substring(wordStart, formuleLetterIdx + 3);
        String wordPart2 = formleID.substring(etalon, formuleLetterIdx + 3);

        // When no '+' was found, etalon is 0 and "ab(sp" becomes "+ab(sp", so the contains-match
        // always has a leading '+'.
        wordPart2 = wordPart2.charAt(0) != '+' ? "+" + wordPart2 : wordPart2;

        // First attempt: TypeID 14 rows whose InfoS3 lacks the phoneme and whose InfoS1 differs
        // from wordAudio. Their parent must sit under a TypeID 9 row of another phoneme in the
        // second language. The parent's own InfoS1 must also start with wordPart or contain
        // wordPart2.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS3 from Media where TypeID = 14 and InfoS3 NOT LIKE '%" + phonemeText + "%' and (InfoS1 != '" + wordAudio + "' and " +
                "ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where TypeID = 9 and InfoS1 != '" + phonemeText + "' and LanguageID = " + AppUtils.getLanguageId2(context) + ") and " +
                "(InfoS1 LIKE '" + wordPart + "%' or InfoS1 LIKE '%" + wordPart2 + "%'))) order by Random()";

        FirebaseCrashlytics.getInstance().setCustomKey("frewfrewfe", "query_1: " + query);

        BaseDatabase db = AlphabetDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    frontLetter = cursor.getString(0);
                    backLetters = cursor.getString(1);
                    FirebaseCrashlytics.getInstance().setCustomKey("spGet", "1: phoneme: " + phonemeText + " formula: " + formleID + " wordF:  formuleID: " + wordFormula + " topicID: " + topicId + cursor.getString(2) + " pron: " + cursor.getString(3));
                    cursor.close();
                    // Only the first random row is used, and the cursor is closed before
                    // returning.
                    return new String[]{frontLetter, backLetters};
                }
            } else {
                // Repeats the backward search for '+' and takes the text between it and "(sp"
                // without either marker: "x+ab(sp1" gives "+ab" and then "ab".
                formuleLetterIdx = formleID.indexOf("(sp");
                etalon = 0;
                for (int c = formuleLetterIdx; c > 0; c--) {
                    if (formleID.charAt(c) == '+') {
                        etalon = c;
                        break;
                    }
                }

                wordPart2 = formleID.substring(etalon, formuleLetterIdx);

                wordPart2 = wordPart2.charAt(0) == '+' ? wordPart2.substring(1) : wordPart2;

                // Second attempt: any TypeID 14 row in the second language whose own InfoS1
                // contains that text and whose InfoS3 lacks the phoneme. Texts found as
                // grandchildren of any row with InfoS1 equal to the phoneme are left out. GROUP BY
                // yields one row per distinct InfoS1.
                query = "SELECT MediaID, InfoS1, InfoS2, InfoS3 FROM Media WHERE TypeID = 14 and LanguageID = " + AppUtils.getLanguageId2(context) + " and InfoS1 LIKE '%" + wordPart2 + "%' AND InfoS3 NOT LIKE '%" + phonemeText + "%' " +
                        " AND InfoS1 NOT IN (SELECT InfoS1 FROM Media WHERE ParentMediaID IN (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where InfoS1 = '" + phonemeText + "')))" +
                        "  GROUP BY InfoS1 order by random()";
                FirebaseCrashlytics.getInstance().setCustomKey("frewfrewfe", "query_2: " + query);
                Cursor cursor1 = db.rawQuery(query);

                if (cursor1 != null) {
                    if (cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        if (!cursor1.isAfterLast()) {
                            frontLetter = cursor1.getString(0);
                            backLetters = cursor1.getString(1);
                            FirebaseCrashlytics.getInstance().setCustomKey("spGet", "2: phoneme: " + phonemeText + " formula: " + formleID + " wordF:  formuleID: " + wordFormula + " topicID: " + topicId + cursor1.getString(2) + " pron: " + cursor1.getString(3));
                            cursor1.close();
                            cursor.close();

                            return new String[]{frontLetter, backLetters};
                        }
                    } else {
                        // Third attempt: drops the formula text and takes any TypeID 14 row
                        // outside the word's own formula. The row must still lack the phoneme and
                        // sit under a TypeID 9 row of another phoneme.
                        query = "Select MediaID, InfoS1, InfoS2, InfoS3 from Media where " +
                                "TypeID = 14 and InfoS3 NOT LIKE '%" + phonemeText + "%' and ParentMediaID != " + wordFormula + " and InfoS1 != '" + wordAudio + "' and " +
                                "ParentMediaID in " +
                                "(Select MediaID from Media where ParentMediaID in " +
                                "(Select MediaID from Media where TypeID = 9 and InfoS1 != '" + phonemeText + "' and LanguageID = " + AppUtils.getLanguageId2(context) + ")) order by random()";
                        FirebaseCrashlytics.getInstance().setCustomKey("frewfrewfe", "query_3: " + query);

                        Cursor cursor2 = db.rawQuery(query);
                        if (cursor2 != null) {
                            if (cursor2.getCount() > 0) {
                                cursor2.moveToFirst();
                                if (!cursor2.isAfterLast()) {
                                    frontLetter = cursor2.getString(0);
                                    backLetters = cursor2.getString(1);
                                    FirebaseCrashlytics.getInstance().setCustomKey("spGet", "3: phoneme: " + phonemeText + " formula: " + formleID + " wordF:  formuleID: " + wordFormula + " topicID: " + topicId + cursor2.getString(2) + " pron: " + cursor2.getString(3));
                                    cursor2.close();
                                    // Every cursor still open in this branch is closed before the
                                    // early return.
                                    cursor1.close();
                                    cursor.close();
                                    return new String[]{frontLetter, backLetters};
                                }
                            }

                            cursor2.close();
                        }
                    }

                    // Reached when the second query was empty or the third found nothing; cursor
                    // is still closed below.
                    cursor1.close();

                }
            }

            cursor.close();

        }

        // Null signals that no alternative was found in any of the three attempts.
        return null;
    }

    /**
     * Fills whichever of the phoneme and letter-type views exist in mView and skips any that are
     * absent.
     */
    public void bindPhonemeView(Context mContext, View mView, MediaItem item) {
        if (mContext == null || mView == null || item == null)
            return;

        TextView phonemTxt = mView.findViewById(R.id.phonemeTxt);
        View letterContainer = mView.findViewById(R.id.letterContainer);
        LinearLayout typeContainer = mView.findViewById(R.id.letter_type_container);
        TextView typeTxt = mView.findViewById(R.id.typeTxt);
        TextView typeNameTxt = mView.findViewById(R.id.typeNameTxt);


        if (phonemTxt != null) {
            // A phoneme "a" shows as "/a/"; a null or empty phoneme shows "".
            phonemTxt.setText((item.getPhoneme() != null && !item.getPhoneme().isEmpty()) ? "/" + item.getPhoneme() + "/" : "");
        }

        if (letterContainer != null) {
            // This only ever sets GONE and never sets the container back to VISIBLE.
            if (item.getPhoneme() == null || item.getPhoneme().isEmpty())
                letterContainer.setVisibility(View.GONE);
        }

        if (typeTxt != null && typeNameTxt != null) {
            // Media fields 56 and 55 supply the short bracketed label and the full name for the
            // "vowel" and "cons" cases; "[x]" is built from the InfoShort value x.
            String vowelShort = "[" + AppUtils.getMediaField(mContext, "InfoShort", 56) + "]";
            String consShort = "[" + AppUtils.getMediaField(mContext, "InfoShort", 55) + "]";
            String typeNameVowel = AppUtils.getMediaField(mContext, "Info", 56);
            String typeNameCons = AppUtils.getMediaField(mContext, "Info", 55);

            // The letter type is trimmed before comparing. Any value other than "vowel" or "cons"
            // hides the type container instead of setting text.
            if (item.getLetterType().trim().equals("vowel")) {
                typeTxt.setText(vowelShort);
                typeNameTxt.setText(typeNameVowel);
            } else if (item.getLetterType().trim().equals("cons")) {
                typeTxt.setText(consShort);
                typeNameTxt.setText(typeNameCons);
            } else if (typeContainer != null){
                typeContainer.setVisibility(View.GONE);
            }
        }
    }
}
