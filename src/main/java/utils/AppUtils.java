/*
 * Static helpers for a language course app, grouped around local SQLite content and the shared
 * preferences store. The database lookups fetch course titles, grammar labels, favorites and
 * known-word flags, while checkLanguagesSetup seeds per-language level rows once per install.
 * Search results are marked up with color, highlight and bold spans, and purchase product IDs and
 * item visibility are decided from fixed ID lists. Every query opens its own cursor and closes it
 * before returning, so no state is kept between calls beyond what AppPreferences and the databases
 * hold.
 */
package utils;
import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;
import com.norvotix.french6000.R;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.FavoritesDatabase;
import app.database.LanguageUserDatabase;
import app.database.LevelsDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.progress.SubscriptionManager;
import search.HighlightSpan;
import favorites.FavoriteItem2;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import app.util.AppPreferences;
import static app.util.AppUtils.*;
import static util.AppUtils.fadeView;
import static util.AppUtils.findTranslation;
import static util.AppUtils.scheduleNotification;
import static util.AppUtils.showErrorDialog;

/**
 * Has no fields; every member is static, so callers reach each helper through the class without an
 * instance.
 */
public class AppUtils {

    /**
     * Compares case-insensitively against five fixed SKUs; a null sku throws because
     * equalsIgnoreCase is called on it.
     */
    public static boolean isGamePackage(String sku) {
        return sku.equalsIgnoreCase("com.fel.all.gamepackage") ||
                sku.equalsIgnoreCase("com.fel.all.gamepackage1") ||
                sku.equalsIgnoreCase("com.fel.all.gamepackage2") ||
                sku.equalsIgnoreCase("com.fel.all.gamepackage3") ||
                sku.equalsIgnoreCase("com.fel.all.gamepackage4");
    }
    /**
     * True only for the six listed level IDs; every other ID, including zero and negatives, gives
     * false.
     */
    public static boolean isSpecialLevel(int levelId){
        if (levelId == 14 || levelId == 15 || levelId == 24 || levelId == 44 || levelId == 53 || levelId == 55) {
            return true;
        }
        return false;
    }

    /**
     * Runs its inserts only while the user-levels preference is false, and sets that preference
     * only when all three insert groups report success, so a partly failed run is retried on the
     * next call.
     */
    public static void checkLanguagesSetup(Context context) {
        if (AppPreferences.isUserLevelsAvailable(context) == false) {

            boolean hasDefaultLevelSet = false;
            boolean hasDefaultWordLevelSet = false;
            boolean hasDefaultPhraseLevelSet = false;

            // Courses supplies the language list and descriptors, and Levels receives the inserted
            // rows.
            CoursesDatabase cdb = CoursesDatabase.getInstance(context);
            LevelsDatabase ldb = LevelsDatabase.getInstance(context);
            Cursor cursor = cdb.query("Select LanguageID from Languages");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    hasDefaultLevelSet = false;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int langId = cursor.getInt(0);
                        // The second argument is 1 when the language is available to this user and
                        // 0 otherwise; the flag keeps only the result of the latest insert in the
                        // loop.
                        hasDefaultLevelSet = ldb.insertAlphabetLevel(langId, isLanguageAvailable(context, langId) ? 1 : 0);
                        cursor.moveToNext();
                    }

                }
                cursor.close();
            }

            // AppID 2 descriptors hold the word level parameters for each language; a query with
            // no rows leaves the flag false.
            cursor = cdb.query("Select LanguageID, ParamID1, ParamID2 from LanguageDescriptors where AppID = 2 and DescriptorID = 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    hasDefaultWordLevelSet = false;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        hasDefaultWordLevelSet = ldb.insertWordLevel(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                        cursor.moveToNext();
                    }

                }
                cursor.close();
            }

            // Same pass for phrase levels, read from AppID 3 descriptors.
            cursor = cdb.query("Select LanguageID, ParamID1, ParamID2 from LanguageDescriptors where AppID = 3 and DescriptorID = 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    hasDefaultPhraseLevelSet = false;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        hasDefaultPhraseLevelSet = ldb.insertPhraseLevel(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                        cursor.moveToNext();
                    }

                }
                cursor.close();
            }

            // All three flags must be true, so an empty language list or descriptor set keeps the
            // preference unset.
            if (hasDefaultLevelSet && hasDefaultWordLevelSet && hasDefaultPhraseLevelSet) {
                AppPreferences.setUserLevelsAvailable(context, true);
            }

        }
    }

    /**
     * Returns 1 when no row has DefaultSelected = 1 or when any exception is thrown, so callers
     * always get a usable level ID.
     */
    public static int getDefaultLevelId(Context context, int tableType){
        int levelId = 1;
        try {
            BaseDatabase db;

            // Type 2 reads the words database; any other value reads the phrases database.
            if(tableType == 2){
                db = WordsDatabase.getInstance(context);
            } else {
                db = PhrasesDatabase.getInstance(context);
            }

            Cursor cursor = db.rawQuery("Select LevelID from LevelGroupRelations where DefaultSelected = 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // With several default rows, the first one the cursor returns wins.
                    cursor.moveToFirst();
                    levelId = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return levelId;
    }

    /**
     * Passing -1 uses network time instead of a given timestamp; the time fields are then cleared
     * to midnight in the calendar's zone.
     */
    public static long getStartOfDay(long dateMillis) {
        Calendar calendar = getDefaultCalendar();

        if(dateMillis != -1){
            calendar.setTimeInMillis(dateMillis);
        } else {
            calendar.setTimeInMillis(getNetworkTime());
        }

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Lifetime IDs are always included; store SKUs are added only when the separate-app resource
     * flag is set.
     */
    public static ArrayList<String> getAllProductIds(Context context){
        ArrayList<String> allProductIds = new ArrayList<>();
        allProductIds.addAll(getLifetimeProductIds());

        if(isSeparateApp(context)){
            allProductIds.addAll(getProductSkus());
        }

        return allProductIds;
    }

    public static ArrayList<String> getLifetimeProductIds() {
        ArrayList<String> products = new ArrayList<>();
        products.add("com.fel.premium.lifetime");
        products.add("com.fel.premium.lifetime.30off");
        products.add("com.fel.premium.lifetime.50off");
        return products;
    }

    public static Spanned toSpanned(String htmlText) {
        // On API 24 and later the legacy mode flag is passed explicitly; older versions use the
        // one-argument overload.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(htmlText);
    }

    /**
     * Returns a two-element array whose entries stay null when their query finds no row. Alphabet
     * content (appId 1) fills index 0 from the level's media and index 1 from the group's media;
     * other apps fill both from topic and subtopic translations.
     */
    public static String[] getMediaInfo(Context context, int appId, int levelId, int groupId, int translationLanguageId, int languageId, boolean joinString) {
        String[] result = new String[2];
        String sql;

        if (appId == 1) {

            BaseDatabase db = AlphabetDatabase.getInstance(context);

            sql = "Select InfoS1 from Media where LanguageID = " + languageId + " and TypeID = 7 and MediaID = " + levelId;

            Cursor cursor = db.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result[0] = cursor.getString(0);
                }
                cursor.close();
            }

            // Row matched by both parent level and group ID; with joinString, InfoS2 is appended
            // directly after InfoS1 with no separator.
            sql = "Select InfoS1, infoS2, TypeID from Media where LanguageID = " + languageId + " and TypeID = 9 and ParentMediaID = " + levelId + " and MediaID = " + groupId;

            cursor = db.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String siginfoS1 = cursor.getString(0);

                    if (joinString) {
                        siginfoS1 += cursor.getString(1);
                    }

                    result[1] = siginfoS1;
                }
                cursor.close();
            }


        } else {
            // The derived table t yields the topic title, and the join adds the subtopic title,
            // both in the translation language.
            sql = "Select t.languageTranslation, s.languageTranslation from " +
                    "(Select LanguageTranslation from topicTranslations where topicID = " + levelId +
                    " and languageID = " + translationLanguageId + ") as t " +
                    "Join subtopicTranslations " +
                    "as s on s.subtopicID = " + groupId +
                    " and s.languageID = " + translationLanguageId;

            BaseDatabase db;

            // appId 2 uses the words database; anything else uses the phrases database.
            if(appId == 2){
                db = WordsDatabase.getInstance(context);
            } else {
                db = PhrasesDatabase.getInstance(context);
            }

            Cursor cursor = db.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result[0] = cursor.getString(0);
                    result[1] = cursor.getString(1);
                }
                cursor.close();
            }

        }

        return result;
    }

    // Topic and subtopic titles in language 16
    public static String[] getBaseTopicTitles(Context context, int appId, int levelId, int groupId) {
        // Same two-slot shape as getMediaInfo, with entries left null when no row matches.
        String[] result = new String[2];
        String sql = "Select t.languageTranslation, s.languageTranslation from " +
                "(Select LanguageTranslation from topicTranslations where topicID = " + levelId +
                " and languageID = 16) as t " +
                "Join subtopicTranslations " +
                "as s on s.subtopicID = " + groupId +
                " and s.languageID = 16";

        BaseDatabase db;

        if(appId == 2){
            db = WordsDatabase.getInstance(context);
        } else {
            db = PhrasesDatabase.getInstance(context);
        }

        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result[0] = cursor.getString(0);
                result[1] = cursor.getString(1);
            }
            cursor.close();
        }

        return result;
    }

    public static String getTranslatedText(Context context, int placeID, int sentenceID) {
        // Delegates with fixed type 2 and the given place and sentence IDs.
        return findTranslation(context, 2, placeID, sentenceID);
    }

    /**
     * Always returns null regardless of input.
     */
    public static String getFallbackText(Context context, int sentenceID){
        return null;
    }

    /**
     * Builds a parenthesised label from part of speech, gender and number in the current interface
     * language. Each missing or empty part is skipped, and a ", " goes only between present parts.
     * For example, POS "noun", gender "masculine", number "" gives "(noun, masculine)", and all
     * three empty gives "".
     */
    public static String getGrammarLabel(Context context, int genderID, int POSID, int numberID) {

        int languageID = getCurrentIndex(context);

        String genderSql = "Select LanguageTranslation from GenderTranslations where GenderId = " + genderID + " and LanguageID = " + languageID;
        String POSSql = "Select LanguageTranslation from PosTranslations where PosID = " + POSID + " and LanguageID = " + languageID;
        String numberSql = "Select LanguageTranslation from NumberTranslations where NumberID = " + numberID + " and LanguageID = " + languageID;

        WordsDatabase db = WordsDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(genderSql);

        // Start as empty strings so that a query with no rows leaves the part out; a null from
        // getString is also skipped by the checks below.
        String gender = "";
        String POS = "";
        String number = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                gender = cursor.getString(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery(POSSql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                POS = cursor.getString(0);
            }
            cursor.close();
        }

        cursor = db.rawQuery(numberSql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                number = cursor.getString(0);
            }
            cursor.close();
        }

        String returnValue = "";

        // Counts how many parts are already written so a separator is added only before a second
        // or later part.
        int count = 0;
        if (POS != null && !POS.isEmpty()) {
            returnValue += POS;
            count++;
        }

        if (gender != null && !gender.isEmpty()) {

            if (count > 0) {
                returnValue += ", ";
            }

            returnValue += gender;

            count++;
        }

        if (number != null && !number.isEmpty()) {

            if (count > 0) {
                returnValue += ", ";
            }

            returnValue += number;
        }

        // Parentheses are added only when something was found, so callers can test the result for
        // emptiness.
        if (!returnValue.isEmpty()) {
            returnValue = "(" + returnValue + ")";
        }

        return returnValue;
    }

    public static ArrayList<FavoriteItem2> getFavorites(Context context) {

        ArrayList<FavoriteItem2> favoriteList = new ArrayList<FavoriteItem2>();
        // The user key is the current user database file name without ".db", and rows are limited
        // to the current course and sorted by orderID.
        String sql = "Select * from favorites where uid = '" + AppPreferences.getCurrentUserDb(context).replace(".db", "") + "' and course = " + getLanguageId2(context) + " order by orderID";

        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    // Columns are read by name, so the favorites table must keep the fid, type and
                    // orderID column names.
                    String typeString = cursor.getString(cursor.getColumnIndex("fid"));
                    FavoriteItem2 item = new FavoriteItem2(getFavoriteKey(context, typeString), cursor.getInt(cursor.getColumnIndex("type")), cursor.getInt(cursor.getColumnIndex("orderID")));

                    favoriteList.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return favoriteList;
    }

    public static boolean isSpecialCourse(Context context) {
        int languageId = getLanguageId2(context);
        // True only for course IDs 35 and 3.
        return languageId == 35 || languageId == 3;
    }

    /**
     * A null sentence becomes "". Word content (appId 2) and sentences shorter than two characters
     * come back unchanged. Otherwise at most one leading and one trailing end sign is removed; for
     * example, with "!" in the list, "!hi!" becomes "hi".
     */
    public static String stripDelimiters(Context context, int appId, int searchMode, int languageId, int languageIdSearch, String sentence) {
        if (sentence != null) {

            int langId = languageId;

            // Search mode 1 reads end signs of languageId; any other mode uses the search
            // language.
            if (searchMode != 1) {
                langId = languageIdSearch;
            }

            if(appId == 2){
                return sentence;
            }

            if (sentence.length() >= 2) {

                ArrayList<String> delimiters = getEndSigns(context, langId);

                if (delimiters.size() > 0) {

                    String firstCharacter = sentence.substring(0, 1);
                    if (delimiters.contains(firstCharacter)) {
                        sentence = sentence.substring(1);
                    }

                    // Removing the first character leaves at least one character, so taking the
                    // last character here cannot go out of range.
                    String lastCharacter = sentence.substring(sentence.length() - 1);
                    if (delimiters.contains(lastCharacter)) {
                        sentence = sentence.substring(0, sentence.length() - 1);
                    }

                }
            }
        } else {
            sentence = "";
        }

        return sentence;
    }

    /**
     * True when at least one progress row for this item in this language has isKnow = 1; type 2
     * reads word progress, anything else phrase progress.
     */
    public static boolean isWordKnown(Context context, int languageID, int wordsType, int wordId) {

        boolean result = false;
        LanguageUserDatabase db = LanguageUserDatabase.getUserInstance(context);
        String sql;

        String tableName = "";
        if (wordsType == 2) {
            tableName = "progressWords";
        } else {
            tableName = "progressPhrases";
        }

        sql = "Select p_WP_ID from " + tableName + " where p_WP_ID = " + wordId + " and languageID = " + languageID + " and isKnow = 1";
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns text with spans only when searchText is found. A whole-string match colors all of
     * text, and a partial match gets a highlight span plus bold.
     */
    public static SpannableString highlightText(String searchText, int backgroundID, int textColor, String text, String textWithoutSigns, String textWithoutDelimiters) {
        SpannableString spannableString = new SpannableString(text);

        if (searchText == null || searchText.isEmpty()) {
            return spannableString;
        }
        int start;
        int end;

        boolean fromSmart = false;
        String matchText;

        // The sign-free text is tried first, then the displayed text, then the delimiter-free
        // text; contains is case-sensitive here, while the index search below is not.
        if (textWithoutSigns.contains(searchText) || textWithoutSigns.equalsIgnoreCase(searchText)) {
            matchText = textWithoutSigns;
        } else if (text.contains(searchText) || text.equalsIgnoreCase(searchText)) {
            matchText = text;
        } else {
            matchText = textWithoutDelimiters;
        }

        // Example: matchText "bonjour", search "jour" gives start 3 and end 7, and because the
        // strings differ the highlight path is taken; indexOf returns -1 when nothing is found,
        // which skips the spans.
        start = matchText.toLowerCase().indexOf(searchText.toLowerCase());
        end = start + searchText.length();

        // When the whole match string equals the search ignoring case, the span covers all of text
        // from 0 to text.length().
        if (matchText.equalsIgnoreCase(searchText)) {
            fromSmart = false;
            end = text.length();
            start = 0;
        } else {
            fromSmart = true;
        }

        // Span offsets are applied to text even though they may have been found in one of the
        // other two strings.
        if (start > -1 && start <= end) {
            if (fromSmart == false) {
                spannableString.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new HighlightSpan(backgroundID, textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Like highlightText, but works on phraseSearchMatchSafe and can append an addition after two
     * spaces, styled smaller and in its own color.
     */
    public static SpannableString highlightSearchMatch(Context context, String searchText, String addition, int backgroundID, int textColor, int additionColor, String phraseSearchMatchSafe, String presentationText, String textWithoutDelimiters) {
        SpannableString spannableString = null;

        if (addition == null) {
            spannableString = new SpannableString(phraseSearchMatchSafe);
        } else {
            // Two spaces separate the phrase from the addition; the span offsets at the end count
            // these two characters.
            spannableString = new SpannableString(phraseSearchMatchSafe + "  " + addition);
        }

        int start;
        int end;

        if (searchText != null && !searchText.isEmpty()) {

            boolean fromSmart = false;
            boolean fromDelimiters = false;
            String matchText;

            // Matching order is presentation text, then the safe phrase, then the delimiter-free
            // text; only the last choice sets fromDelimiters.
            if (presentationText.contains(searchText) || presentationText.equalsIgnoreCase(searchText)) {
                matchText = presentationText;
            } else if (phraseSearchMatchSafe.contains(searchText) || phraseSearchMatchSafe.equalsIgnoreCase(searchText)) {
                matchText = phraseSearchMatchSafe;
            } else {
                matchText = textWithoutDelimiters;
                fromDelimiters = true;
            }

            start = matchText.toLowerCase().indexOf(searchText.toLowerCase());
            end = start + searchText.length();

            // The text without delimiters was matched: locate the first and last search words in the shown text
            if (fromDelimiters) {

                int currentID = getCurrentIndex(context);
                boolean removeSpaces = hasNoPhraseSpaces(context, currentID);
                ArrayList<String> delimiters = getMiddleSigns(context, currentID);
                String[] splitWords = null;
                String safeSearchText = searchText.trim().toLowerCase();

                // Languages without spaces between words are split on single spaces. Otherwise
                // each middle sign becomes "#", spaces are dropped, and the text is split on "#".
                // For example, "bon, jour" with "," becomes "bon#jour" and then ["bon", "jour"].
                if (removeSpaces) {
                    splitWords = safeSearchText.split(" ");
                } else {
                    for (String delimiter : delimiters) {
                        // Each delimiter is replaced as a literal, so a sign such as "." or "?"
                        // matches only itself.
                        safeSearchText = safeSearchText.replace(delimiter, "#");
                    }

                    safeSearchText = safeSearchText.replaceAll(" +", "");

                    splitWords = safeSearchText.split("#");
                }

                // With several pieces, the span runs from the first piece's first occurrence to
                // the end of the last piece's last occurrence in the safe phrase.
                if (splitWords.length > 1) {

                    String first = splitWords[0];

                    if (!first.trim().isEmpty()) {
                        start = phraseSearchMatchSafe.toLowerCase().indexOf(first);
                    }

                    String last = splitWords[splitWords.length - 1];

                    if (!last.trim().isEmpty()) {
                        // lastIndexOf lets the span reach the final occurrence when the last piece
                        // repeats in the phrase.
                        end = phraseSearchMatchSafe.toLowerCase().lastIndexOf(last);
                        end = end + last.length();
                    }

                } else if (splitWords.length == 1) {

                    String first = splitWords[0];

                    if (!first.trim().isEmpty()) {
                        start = phraseSearchMatchSafe.toLowerCase().indexOf(first);
                        end = start + first.length();
                    }

                }
            }

            // An exact match, ignoring case, overrides the offsets found above and colors the
            // whole phrase.
            if (matchText.equalsIgnoreCase(searchText)) {
                fromSmart = false;
                end = phraseSearchMatchSafe.length();
                start = 0;
            } else {
                fromSmart = true;
            }

            if (start > -1 && start <= end) {
                if (fromSmart == false) {
                    spannableString.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableString.setSpan(new HighlightSpan(backgroundID, textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (addition != null) {
            // Example: phrase "merci" (5 chars) and addition "ab" give "merci  ab", and the
            // addition spans cover 5 to 9, including the two spaces.
            start = phraseSearchMatchSafe.length();

            end = start + addition.length() + 2;
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
            spannableString.setSpan(sizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan span = new ForegroundColorSpan(additionColor);
            spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Decides visibility from app, group, category and discount type. Discount type 1 hides fixed
     * group lists per app, and other discount types defer to isRestricted, returning false when it
     * is false. App IDs outside 8, 23, 9, 216 and 312 are always visible.
     */
    public static boolean isItemVisible(Context context, int appId, int categoryId, int groupId, int discountType) {
        boolean bVisible = false;

        if (appId == 8 || appId == 23) {

            if (discountType == 1) {

                if (groupId == 212 || groupId == 213 || groupId == 306 || groupId == 307 ||
                        groupId == 308 ||groupId == 309 ||groupId == 310 ||groupId == 311) {
                    return false;
                }

                return true;
            }

            // For apps 8 and 23 outside discount type 1, the result is isRestricted itself.
            return isRestricted(context, groupId);

        } else if (appId == 9) {

            if (discountType == 1) {

                if (groupId == 201 || groupId == 216 || groupId == 301 || groupId == 212 || groupId == 213 ||
                        groupId == 306 || groupId == 307 ||
                        groupId == 308 ||groupId == 309 ||groupId == 310 ||groupId == 311) {
                    return false;
                }

                // Group 312 under discount type 1 is shown only in categories 4 and 5.
                if (groupId == 312) {
                    if (categoryId == 4 || categoryId == 5) {
                        bVisible = true;
                    }
                    return bVisible;
                }

                return true;
            }

            if (!isRestricted(context, groupId)) {
                return false;
            }

            // Groups 201 and 301 stay hidden; 216 and 312 show only in categories 4 and 5; every
            // other restricted group is shown.
            if (groupId == 201 || groupId == 301) {
                bVisible = false;
            } else if (groupId == 216 || groupId == 312) {
                if (categoryId == 4 || categoryId == 5) {
                    bVisible = true;
                }
            } else {
                return true;
            }

        } else if (appId == 216 || appId == 312) {

            if (discountType == 1) {

                if (groupId == 201 || groupId == 209 || groupId == 216 || groupId == 301 || groupId == 304 ||
                        groupId == 212 || groupId == 213 ||
                        groupId == 306 ||
                        groupId == 307 ||
                        groupId == 308 ||
                        groupId == 309 ||
                        groupId == 310 ||
                        groupId == 311 ||groupId == 312) {
                    return false;
                }

                return true;
            }

            if (!isRestricted(context, groupId)) {
                return false;
            }

            // Listed groups fall through to bVisible, which is still false here, so they are
            // hidden.
            if (groupId == 201 || groupId == 209 || groupId == 216 || groupId == 301 || groupId == 304 || groupId == 306 || groupId == 312) {
                bVisible = false;
            } else {
                return true;
            }

        } else {
            return true;
        }

        return bVisible;
    }

    /**
     * Returns true unless exactly seven image archives are found on disk, so fewer than seven
     * query rows always give true. Group 1 returns false before any query. Because the query picks
     * rows at random, two calls can give different answers.
     */
    public static boolean hasRandomImages(Context context, int currentLanguageId, int appId, int groupId) {

        int existFiles = 0;
        int neededFiles = 7;

        if (groupId == 1) {
            return false;
        }

        String beginPath = context.getFilesDir().getAbsolutePath() + "/ImagesDirectory/";

        // Picks up to seven random groups of the level, excluding the language's excluded groups,
        // then up to seven random presentations in them, excluding excluded items, and returns
        // their image IDs.
        String sql = "Select ImageID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID = " + groupId + " and GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + currentLanguageId + ") order by random() limit 7)  " +
                "and PresentationID not in (select ItemID from ExcludeID where LanguageID = " + currentLanguageId + ") order by random() limit 7)";
        BaseDatabase db = getDatabaseForApp(context, appId);
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Each image is expected as "<ImageID>.zip" inside the app's media folder
                    // under ImagesDirectory in app-private storage.
                    String imageId = cursor.getInt(0) + ".zip";
                    String appFolder = getMediaFolderName(appId);
                    String finalPath = beginPath + appFolder + imageId;
                    File file = new File(finalPath);

                    if (file.exists()) {
                        existFiles += 1;
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        return existFiles == neededFiles ? false : true;
    }


    public static void showWrongAnswerDialog(Context context, String text) {
        // The title comes from resources, and only the body text varies per call.
        showErrorDialog(context, context.getResources().getString(R.string.dialog_wrong_title), text);
    }

    public static void setLanguageSelected(Context context, int languageID) {
        // The language ID is stored through the last-app preference.
        AppPreferences.setLastApp(context, languageID);
    }

    public static long getTodayStart() {
        // Offset 0 is passed, meaning the current day.
        return getDayStartUtcMillis(0);
    }

    /**
     * Timestamps below the fixed floor are raised to it; the local zone offset at that instant is
     * added before converting to whole days. For example, with a one-hour offset, 23:30 UTC counts
     * as the next local day.
     */
    public static int getDayNumber(long timeStamp) {
        long ts = Math.max(1382400000000L, timeStamp);
        long result = TimeUnit.DAYS.convert(ts + TimeZone.getDefault().getOffset(ts), TimeUnit.MILLISECONDS);
        return (int) result;
    }

    /**
     * Each of the two course notifications (keys 3 and 4) is handled on its own, and saved only
     * when the course is not yet marked notified for that key and its descriptor exists.
     */
    public static void scheduleNotifications(Context context, int userIsInLanguageID){

        String notificationTitle = "";
        String notificationDescription = "";
        String notificationQuestion = "";

        boolean canSchedule = false;

        if(!AppPreferences.isCourseNotified(context, userIsInLanguageID, 3)){

            canSchedule = hasDescriptor4(context);

            if(canSchedule){
                notificationTitle = context.getResources().getString(R.string.n_t_js);
                notificationDescription =  context.getResources().getString(R.string.notification_just_to_speak_message);
                notificationQuestion =  context.getResources().getString(R.string.notification_just_to_speak_message_question);

                saveNotification(context, 3, 3, userIsInLanguageID, notificationTitle, notificationDescription, notificationQuestion);
            }
        }

        if(!AppPreferences.isCourseNotified(context, userIsInLanguageID, 4)){

            canSchedule = hasDescriptor5(context);

            if(canSchedule){
                notificationTitle = context.getResources().getString(R.string.n_t_sm);
                notificationDescription =  context.getResources().getString(R.string.notification_stress_marks_message);
                notificationQuestion =  context.getResources().getString(R.string.notification_stress_marks_message_question);

                saveNotification(context, 3, 4, userIsInLanguageID, notificationTitle, notificationDescription, notificationQuestion);
            }
        }

    }

    // Schedules the free trial reminder four days ahead, once
    public static void scheduleFreeTrialNotification(Context context) {
        // All three conditions must hold: the trial push not yet shown, the current course not
        // purchased, and the yearly subscription product available.
        boolean coursePurchased = SubscriptionManager.getInstance(context).isCoursePurchased(getLanguageId2(context));
        boolean trialProductAvailable = AppPreferences.isProductAvailable(context, "com.fel.all.subscription.12month");

        if (!AppPreferences.isShowTrialPushNotification(context) && !coursePurchased && trialProductAvailable) {
            // ID 111 is used both to build and to schedule the notification, so the scheduled
            // alarm and the notification it shows share one ID.
            Notification notification = buildStoreNotification(context, context.getString(R.string.push_notification_free_trial_title),
                    context.getString(R.string.push_notification_free_trial_message) + "\ud83d\udd25", 111);
            Calendar calendar = getDefaultCalendar();
            calendar.setTimeInMillis(getNetworkTime());
            calendar.add(Calendar.DAY_OF_MONTH, 4);
            scheduleNotification(context, notification, 111, calendar.getTimeInMillis());
            // Setting the flag after scheduling stops later calls from adding another reminder.
            AppPreferences.setShowTrialPushNotification(context, true);
        }
    }

    public static void checkFreeTrialNotification(Context context) {
        scheduleFreeTrialNotification(context);
    }

    public static String concatNonNull(String one, String two, String three) {
        // Each null argument becomes "", so (null, "a", null) gives "a" rather than "nullanull".
        String oneNonNull = one == null ? "" : one;
        String twoNonNull = two == null ? "" : two;
        String threeNonNull = three == null ? "" : three;

        return oneNonNull + twoNonNull + threeNonNull;
    }

    public static boolean isSeparateApp(Context context) {

        if (context != null) {
            // A null context gives false; otherwise the result is true only when the isSeparate
            // string resource is exactly "true".
            if (context.getString(R.string.isSeparate).equals("true")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPremiumActive(Context context) {
        // Read straight from the stored premium flag, with no purchase lookup.
        return AppPreferences.isPremiumUser(context);
    }

    public static boolean isRtlChar(char chr) {
        boolean isRtl = false;
        try {
            int directionality = Character.getDirectionality(chr);
            // Only strong right-to-left and Arabic-letter directionality count; digits, spaces and
            // punctuation give false.
            if ((directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT) || (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)) {
                isRtl = true;
            } else {
                isRtl = false;
            }
        } catch (Exception e) {
        }

        return isRtl;
    }

    public static String getLoginProviderName(Context context) {
        String result = "";

        // Sign-in types 1 through 7 map to fixed provider labels; any other value returns "".
        switch (AppPreferences.getUserSignInType(context)) {
            case 3: {
                result = "Google";
                break;
            }
            case 4: {
                result = "Facebook";
                break;
            }
            case 5: {
                result = "Email";
                break;
            }
            case 1: {
                result = "Microsoft";
                break;
            }
            case 2: {
                result = "Yahoo";
                break;
            }
            case 6: {
                result = "GooglePlayGames";
                break;
            }
            case 7: {
                result = "Apple";
                break;
            }
        }

        return result;
    }

    public static String removeFieldPrefix(String value){
        // Removes every occurrence of "f_", not just a leading one; "f_name" becomes "name", and
        // "af_b" becomes "ab".
        value = value.replace("f_", "");
        return value;
    }

    /**
     * Type 2 adds 200 and type 3 adds 300 to appID, so appID 5 with type 3 gives 305; other types
     * return 0, not appID.
     */
    public static int getTypeOffset(int currentType, int appID){
        int lastType;

        switch (currentType){
            case 2: {
                lastType = 200;
                break;
            }
            case 3: {
                lastType = 300;
                break;
            }
            default: {
                return 0;
            }

        }

        return appID + lastType;
    }

    /**
     * Undoes getTypeOffset for the same type, so 305 with type 3 gives back 5; other types also
     * return 0.
     */
    public static int removeTypeOffset(int currentType, int appID){
        int lastType;

        switch (currentType){
            case 2: {
                lastType = 200;
                break;
            }
            case 3: {
                lastType = 300;
                break;
            }
            default: {
                return 0;
            }

        }

        return appID - lastType;
    }

    public static boolean isOnePremiumProduct(String productId) {
        return getOnePremiumProductIds().contains(productId);
    }

    public static boolean isPremiumProduct(String productId) {
        // Checks membership in the subscription ID list, not the one-time premium list used by
        // isOnePremiumProduct.
        return getOneSubscriptionIds().contains(productId);
    }

    public static ArrayList<String> getOnePremiumProductIds() {
        ArrayList<String> products = new ArrayList<>();
        products.add("com.fel.one.premium.lifetime");
        return products;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null is rejected first, and the platform email pattern must match the whole sequence.
        if (target == null) return false;
        else return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void animateView(View view, float to, float from, boolean isRtl) {
        // Arguments are passed to fadeView unchanged and in the same order.
        fadeView(view, to, from, isRtl);
    }

}
