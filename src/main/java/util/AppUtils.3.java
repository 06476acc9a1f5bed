package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.norvotix.french6000.R;

import alphabet.AlphabetLetter;
import compat.DrawableUtil;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.dialog.InfoDialog;
import app.model4.LessonItem;
import app.model3.FilterOption;
import app.model3.TransferTask;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import zip.ZipArchive;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class AppUtils {

    // Returns {score, bonus} for a finished game; result is 1 for a win and 0 for a loss.
    public static int[] getGameResultScore(Context context, int appId, int itemId, int gameType, int result) {
        int winScore;
        int winBonus;
        int loseScore;
        switch (gameType) {
            case 102:
            case 112:
            case 114:
            case 115:
            case 116:
            case 127:
            case 128:
            case 129:
                winScore = 2;
                winBonus = 4;
                loseScore = -3;
                break;
            case 105:
            case 106:
            case 121:
                winScore = 3;
                winBonus = 6;
                loseScore = -4;
                break;
            case 107:
            case 108:
                winScore = 4;
                winBonus = 8;
                loseScore = -6;
                break;
            case 111:
            case 113:
                winScore = 1;
                winBonus = 2;
                loseScore = -1;
                break;
            default:
                return new int[]{0, 0};
        }
        // On a win the bonus is kept even when progress can't be recorded; only the score drops to
        // 0. For example, game 105 gives {3, 6}, or {0, 6} without progress.
        if (result == 1) {
            return new int[]{canRecordProgress(context, appId, itemId) ? winScore : 0, winBonus};
        }
        // A loss never earns a bonus, and the penalty applies only when progress can be recorded;
        // game 105 gives {-4, 0}. Any result other than 0 or 1 gives {0, 0}.
        if (result == 0 && canRecordProgress(context, appId, itemId)) {
            return new int[]{loseScore, 0};
        }
        return new int[]{0, 0};
    }

    public static ArrayList<FilterOption> getPosTranslations(Context context) {
        ArrayList<FilterOption> list = new ArrayList<>();
        BaseDatabase baseDatabase = WordsDatabase.getInstance(context);
        int idLang = getCurrentIndex(context);
        String dataBase = "Words_" + idLang;
        // The attach must happen first so that the "Words_N." prefix in the query resolves.
        baseDatabase.attachDatabase(context, dataBase);
        String whereValues = "";
        // Collects the PosIDs used in the current language's word translations as a
        // comma-separated list, for example "1,3,7".
        Cursor cursor = baseDatabase.rawQuery("Select PosID from " + dataBase + ".WordTranslations group by PosID HAVING COUNT(*) > 0");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    whereValues += cursor.getInt(0);
                    // No comma after the last id, so the list can go straight into IN ().
                    if (!cursor.isLast()) {
                        whereValues += ",";
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // PosTranslations is read from the main database, so the names come out in the base
        // language.
        cursor = baseDatabase.rawQuery("Select LanguageTranslation, PosID from PosTranslations where LanguageID = " + getBaseLanguageId(context) + " and PosID in (" + whereValues + ") order by PosID asc");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(new FilterOption(cursor.getString(0), cursor.getInt(1)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return list;
    }

    public static String getTranslationForLanguage(Context context, int appId, int languageId, int itemId) {
        // Returns the literal text "null", not a null reference, when context is null, no row
        // matches or the query throws.
        String res = "null";
        if (context != null) {
            try {
                String translationTable = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";
                String dataBase = (appId == 2 ? "Words_" : "Phrases_") + languageId;
                // The same language id picks both the attached database and the LanguageID filter.
                String query = "Select LanguageTranslation from " + dataBase + translationTable + " where " + (appId == 2 ? "WordID" : "PhraseID")
                        + " = " + itemId + " and LanguageID = " + languageId;
                BaseDatabase database;
                if (appId == 2) {
                    database = WordsDatabase.getInstance(context);
                } else {
                    database = PhrasesDatabase.getInstance(context);
                }
                database.attachDatabase(context, dataBase);
                Cursor cursor = database.rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        res = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // failures fall back to the default text
            }
        }
        return res;
    }

    public static boolean isWithoutLetters(String info) {
        int resCount = 0;
        // A blank or whitespace-only string is never treated as letter-free.
        if (info.trim().length() == 0) return false;

        // Splits on each single whitespace character, so runs of spaces produce empty tokens.
        // These still count toward data.length but never toward resCount: "12 34" gives true,
        // while "12  34" has three tokens and gives false.
        String[] data = info.split("\\s");
        if (data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                if (data[i].trim().length() > 0) {
                    int count = 0;
                    int strLenght = data[i].length();
                    for (int j = 0; j < strLenght; j++) {
                        Character character = data[i].charAt(j);
                        // Any non-letter counts, so tokens made only of punctuation also qualify.
                        if (Character.isDigit(character) || !Character.isLetter(character)) count++;
                    }
                    if (count == strLenght) resCount++;
                }
            }
        }
        boolean result = resCount >= data.length;
        return result;
    }

    public static void shareApp(Activity context) {
        openLink(context, "https://www.facebook.com/dialog/share?app_id=YOUR_FACEBOOK_APP_ID&href=https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName());
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            // The window token comes from the focused view, so with no focus nothing is hidden.
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    public static ArrayList<AlphabetLetter> getSetAlphabet(Context context, int id) {
        BaseDatabase database = AlphabetDatabase.getInstance(context);
        ArrayList<AlphabetLetter> data = new ArrayList<>();

        // Selects the children of every sibling of id's parent, where siblings share id's
        // grandparent and belong to the current language; id's own parent and its children are
        // left out.
        String query = "Select MediaID, InfoS1, InfoS2 from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + getCurrentIndex(context) + " and ParentMediaID in(Select MediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID = " + id + "))) and MediaID not in(Select ParentMediaID from Media where MediaID = " + id + "))";

        Cursor cursor = database.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Only the first character of InfoS1 and InfoS2 is kept, so each row needs
                    // both values non-empty.
                    data.add(new AlphabetLetter(cursor.getInt(0), cursor.getString(1).charAt(0), cursor.getString(2).charAt(0)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return data;
    }

    public static String getFormalityName(Context context, int phraseId) {
        Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select Informal from Phrases where PhraseID = " + phraseId);
        String name = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // An Informal value of 0 gives the formal name and any other value the informal
                // one. With no row the result is null.
                name = cursor.getInt(0) == 0 ? context.getResources().getString(R.string.report_formal_name)
                        : context.getResources().getString(R.string.report_informal_name);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Unlike getTranslationForLanguage, this has no LanguageID filter, returns null when nothing
     * is found and lets exceptions propagate.
     */
    public static String findTranslation(Context context, int appId, int langSpeak, int itemId) {
        String res = null;
        if (context != null) {
            String translationTable = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";
            String dataBase = (appId == 2 ? "Words_" : "Phrases_") + langSpeak;
            String query = "Select LanguageTranslation from " + dataBase + translationTable + " where " + (appId == 2 ? "WordID" : "PhraseID") + " = " + itemId;
            BaseDatabase database;
            if (appId == 2) {
                database = WordsDatabase.getInstance(context);
            } else {
                database = PhrasesDatabase.getInstance(context);
            }
            database.attachDatabase(context, dataBase);
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return res;
    }

    public static boolean hasCompletedLevel(Context context) {
        int langId = getCurrentIndex(context);
        // Without a subscription for the current language this always reports true.
        if (!SubscriptionManager.getInstance(context).isSubscribedTo(langId)) {
            return true;
        }

        boolean result = false;
        // True when any level of app 2 in this language has State 2.
        Cursor cursor = LanguageUserDatabase.getSharedInstance(context).rawQuery("Select * from LevelsState where AppID = 2 and LanguageID = " + langId + " and State = 2");
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    public static void showErrorDialog(Context context, String title, String message) {
        String dialogTitle = title == null ? context.getResources().getString(R.string.dialog_wrong_title) : title;
        String dialogMessage = message == null ? context.getResources().getString(R.string.dialog_wrong_title) : message;
        new InfoDialog().show(context, dialogTitle, dialogMessage);
    }

    public static void setStatusBarColor(Activity context, int id) {
        // Below API 24 the status bar keeps its theme color.
        if (Build.VERSION.SDK_INT >= 24) {
            Window window = context.getWindow();
            // setStatusBarColor only takes effect with system bar backgrounds drawn and
            // translucent status cleared, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(DrawableUtil.getColor(context, id));
        }
    }

    public static String getMediaInfo2(Context context, int mediaID) {
        BaseDatabase database = AlphabetDatabase.getInstance(context);
        // Returns the current-language InfoS1 of mediaID's parent, or "" when there is none.
        String name = "";

        Cursor cursor = database.rawQuery("Select InfoS1 from Media where LanguageID = " + getCurrentIndex(context) + " and MediaID in(Select ParentMediaID from Media where MediaID = " + mediaID + ")");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    // Returns {score, bonus} for a spelling answer; games 312 and 216 only score on a win or a loss.
    public static int[] getLoseSpelling(Context context, int appId, int gameType, int topicIndex, int status, String userInput, int result) {
        int[] scores = getScoreForInput(topicIndex, userInput, result);
        int score;
        int bonus;
        // For other games the input-based score and bonus pass through whatever the result.
        if (gameType != 312 && gameType != 216) {
            score = isProgressDue(context, appId, topicIndex, status) ? scores[0] : 0;
            bonus = scores[1];
        } else if (result == 1) {
            score = isProgressDue(context, appId, topicIndex, status) ? scores[0] : 0;
            bonus = scores[1];
        } else {
            // A loss in games 312 and 216 costs a fixed -6, not the input-based score. Any other
            // non-win result gives {0, 0}.
            score = result == 0 && isProgressDue(context, appId, topicIndex, status) ? -6 : 0;
            bonus = 0;
        }
        return new int[]{score, bonus};
    }

    public static String getAddressingType(Context context, int phraseId) {
        Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select ManWoman from Phrases where PhraseID = " + phraseId);
        String name = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // ManWoman values outside 1 to 8 leave the name null.
                switch (cursor.getInt(0)) {
                    case 1:
                        name = context.getResources().getString(R.string.addressing_type_1);
                        break;
                    case 2:
                        name = context.getResources().getString(R.string.addressing_type_2);
                        break;
                    case 3:
                        name = context.getResources().getString(R.string.addressing_type_3);
                        break;
                    case 4:
                        name = context.getResources().getString(R.string.addressing_type_4);
                        break;
                    case 5:
                        name = context.getResources().getString(R.string.addressing_type_5);
                        break;
                    case 6:
                        name = context.getResources().getString(R.string.addressing_type_6);
                        break;
                    case 7:
                        name = context.getResources().getString(R.string.addressing_type_7);
                        break;
                    case 8:
                        name = context.getResources().getString(R.string.addressing_type_8);
                        break;
                    default:
                        break;
                }
            }
            cursor.close();
        }
        return name;
    }

    // Returns the item's translation in the first and in the second language.
    public static String[] getTranslationPair(Context context, int appId, int firstLanguageId, int secondLanguageId, int itemId) {
        String[] res = new String[2];
        if (context != null) {
            String prefix = appId == 2 ? "Words_" : "Phrases_";
            String translationTable = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";
            String firstDataBase = prefix + firstLanguageId;
            String secondDataBase = prefix + secondLanguageId;
            String itemName = appId == 2 ? "WordID" : "PhraseID";
            // The item is looked up in the first database and joined by id to the second. If it is
            // missing from either, both entries stay null.
            String query = "Select l.LanguageTranslation, p.LanguageTranslation from (Select * from " + firstDataBase + translationTable + " where "
                    + itemName + " = " + itemId + ") as l Join " + secondDataBase + translationTable + " as p on p." + itemName + " = l." + itemName;
            BaseDatabase database;
            if (appId == 2) {
                database = WordsDatabase.getInstance(context);
            } else {
                database = PhrasesDatabase.getInstance(context);
            }
            // Both databases must be attached before the query, since it names both prefixes.
            database.attachDatabase(context, firstDataBase);
            database.attachDatabase(context, secondDataBase);
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res[0] = cursor.getString(0);
                    res[1] = cursor.getString(1);
                }
                cursor.close();
            }
        }
        return res;
    }

    public static boolean needsSubscription(Context context) {
        TransferTask fromFile = SubscriptionManager.getInstance(context).refreshStatus(getCurrentIndex(context));
        // Flags of 0 alone mean a subscription is needed. Otherwise kinds 3, 4 and 5 and states 6
        // and 12 each clear the need.
        return fromFile.getFlags() == 0 || (fromFile.getKind() != 3 && fromFile.getKind() != 4 && fromFile.getKind() != 5 && fromFile.getState() != 6 && fromFile.getState() != 12);
    }

    public static void setOrientationForDevice(Activity context) {
        // Tablets always follow the user's rotation. Phones do so only when the orientation mode
        // isn't 1 and isDashFirstStart(context, 2) holds; otherwise they are locked to portrait.
        setOrientation(context, context.getResources().getInteger(R.integer.tablete) != 0
                || (AppPreferences.getSettingsForCurrentUser(context).getOrientationMode() != 1 && AppPreferences.isDashFirstStart(context, 2))
                ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static ArrayList<FilterOption> getFilterOptions2(Context context) {
        ArrayList<FilterOption> list = new ArrayList<>();
        list.add(new FilterOption(context.getResources().getString(R.string.flt_28), 0));
        list.add(new FilterOption(context.getResources().getString(R.string.flt_29), 1));
        return list;
    }

    public static float computeMatchScore(String titleOfArticle, String query, String gap, ArrayList<String> listInfo, boolean inCurLanguage) {
        float res = 0;
        String tmpTitleOfArticle = titleOfArticle.toLowerCase();


        String[] arrWord;

        // In the current language, words are split on single spaces. Otherwise each listInfo entry
        // gets a "#" appended, all spaces are removed and the title is split on "#". For example,
        // "ab cd" with listInfo ["b"] becomes "ab# cd", then "ab#cd", giving ["ab", "cd"].
        if (inCurLanguage) {
            arrWord = tmpTitleOfArticle.split(" ");
        } else {
            for (String info : listInfo) {
                tmpTitleOfArticle = tmpTitleOfArticle.replace(info, info + "#");
            }
            tmpTitleOfArticle = tmpTitleOfArticle.replaceAll(" +", "");
            arrWord = tmpTitleOfArticle.split("#");
        }

        if (arrWord.length > 0) {

            for (String word : arrWord) {
                if (word.contains(gap) || word.equals(gap)) {
                    // The score is the share of the word covered by gap, and the best word wins.
                    // For example, gap "ca" in "cat" scores 2/3, about 0.67, and an exact match
                    // scores 1.
                    res = Math.max(res, ((float) gap.length()) / (float) word.length());

                }
            }
        }

        // Used only when no word contains gap: a query containing gap still scores a full 1.
        if (res == 0) {
            if (query.toLowerCase().contains(gap) || query.toLowerCase().equals(gap)) {
                res = 1;
            }
        }

        return res;
    }

    public static void hideKeyboardForView(Context context, EditText editText) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (editText != null) {
                // HIDE_IMPLICIT_ONLY leaves the keyboard up if the user opened it explicitly.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                imm.hideSoftInputFromWindow(null, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    public static void expandTouchArea(Activity context, View v, int dP, View contentView) {
        // A finishing activity is skipped.
        if (!context.isFinishing()) {
            TouchDelegate needExpand = createTouchDelegate(context, v, dP);
            if (needExpand != null) {
                // A view holds a single TouchDelegate, so this replaces any earlier one on
                // contentView. When none is created, the old one stays.
                contentView.setTouchDelegate(needExpand);
            }
        }
    }

    public static void setOrientation(Activity activity, int ornt) {
        activity.setRequestedOrientation(ornt);
        // The fullscreen flag is only ever added here and never cleared.
        if (AppPreferences.isScreenState(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // Returns the number of subtopics inside and outside the unlocked levels of a topic.
    public static int[] getSubtopicCounts(Context context, int appId, int topicIndex) {
        int[] counts = new int[2];
        String levelIds = new LevelStates(context).getUnlockedLevelIds(appId);
        // levelIds is a comma-separated list placed inside IN (). A subtopic with a group in any
        // unlocked level goes in counts[0]; every other subtopic of the topic goes in counts[1].
        // For example, a subtopic with groups in levels 1 and 3, with only level 1 unlocked,
        // counts once, in counts[0].
        String unlockedQuery = "Select SubtopicID from Groups where TopicID = " + topicIndex + " and LevelID in(" + levelIds
                + ") group by SubtopicID";
        String lockedQuery = "Select SubtopicID from Groups where TopicID = " + topicIndex
                + " and SubtopicID not in (Select SubtopicID from Groups where TopicID = " + topicIndex + " and levelID in ("
                + levelIds + ") group by SubtopicID) group by SubtopicID";
        BaseDatabase database;
        if (appId == 2) {
            database = WordsDatabase.getInstance(context);
        } else {
            database = PhrasesDatabase.getInstance(context);
        }
        Cursor cursor = database.rawQuery(unlockedQuery);
        if (cursor != null) {
            counts[0] = cursor.getCount();
            cursor.close();
        }
        Cursor lockedCursor = database.rawQuery(lockedQuery);
        if (lockedCursor != null) {
            counts[1] = lockedCursor.getCount();
            lockedCursor.close();
        }
        return counts;
    }

    public static String getNameOfSubTopic(Context context, int topicIndex, int subTopicIndex) {
        // Returns "" when no listed subtopic has the given id.
        ArrayList<LessonItem> list = getGameList(context, getBaseLanguageId(context), topicIndex, 8, 0, 0, 10);
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == subTopicIndex) return list.get(i).getName();
            }
        }
        return "";
    }

    /**
     * Same splitting and scoring as computeMatchScore but without the query fallback, so it
     * returns 0 when no word contains gap.
     */
    public static float computeListMatchScore(String titleOfArticle, String gap, ArrayList<String> listInfo, boolean inCurLanguage) {
        float res = 0;
        String tmpTitleOfArticle = titleOfArticle.toLowerCase();


        String[] arrWord;

        if (inCurLanguage) {
            arrWord = tmpTitleOfArticle.split(" ");
        } else {
            for (String info : listInfo) {
                tmpTitleOfArticle = tmpTitleOfArticle.replace(info, info + "#");
            }
            tmpTitleOfArticle = tmpTitleOfArticle.replaceAll(" +", "");
            arrWord = tmpTitleOfArticle.split("#");
        }

        if (arrWord.length > 0) {

            for (String word : arrWord) {
                if (word.contains(gap) || word.equals(gap)) {
                    res = Math.max(res, ((float) gap.length()) / (float) word.length());

                }
            }
        }
        return res;
    }

    public static boolean checkAndUpgradeVersion(Context context) {
        int currentVersion = AppPreferences.getAlphabetResourcesVersion(context);
        // True means the stored version was below 2 and setAlphabetResourcesVersion has been
        // called.
        if (currentVersion < 2) {
            AppPreferences.setAlphabetResourcesVersion(context);
            return true;
        }
        return false;
    }

    public static boolean isNotBlocked(Context context) {
        // Defaults to true for a null context or a null status; only kind 5 blocks.
        boolean res = true;
        if (context != null) {
            TransferTask fromFile = SubscriptionManager.getInstance(context).refreshStatus(getCurrentIndex(context));
            if (fromFile != null && fromFile.getKind() == 5) {
                res = false;
            }
        }
        return res;
    }

    public static String toLowerCaseIfNeeded(String text, int languageId) {
        if (isCaseSensitive(languageId)) {
            return text;
        }
        ArrayList<Character> characters = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            // Character.toLowerCase works per char without a locale, so the result has the same
            // length as the input.
            characters.add(i, Character.toLowerCase(text.charAt(i)));
        }
        Iterator<Character> iterator = characters.iterator();
        String res = "";
        while (iterator.hasNext()) {
            res = res + iterator.next().toString();
        }
        return res;
    }

    public static Locale parseLocale(String code) {
        Locale locale;
        // Codes are compared lower-cased, so "EN-rUS" matches. A bare "en" maps to Great Britain,
        // not the United States.
        switch (code.toLowerCase()) {
            case "en-rus":
                locale = new Locale("en", "US");
                break;
            case "pt-rbr":
                locale = new Locale("pt", "BR");
                break;
            case "zh-rtw":
                locale = new Locale("zh", "TW");
                break;
            case "en":
                locale = new Locale("en", "GB");
                break;
            case "bs-cyrl":
                locale = new Locale("bs", "BA", "");
                break;
            case "bs-latn":
                locale = new Locale("bs", "", "Latn");
                break;
            case "bsr-latn":
                locale = new Locale("sr", "RS", "Latn");
                break;
            default:
                // Any other code is passed whole as the language.
                locale = new Locale(code);
                break;
        }
        return locale;
    }

    public static BaseDatabase getDatabaseForApp(Context context, int app) {
        BaseDatabase database;
        switch (app) {
            case 1:
                database = AlphabetDatabase.getInstance(context);
                break;
            case 3:
                database = PhrasesDatabase.getInstance(context);
                break;
            // Any app other than 1 and 3, including 2, gets the words database.
            default:
                database = WordsDatabase.getInstance(context);
        }
        return database;
    }

    public static int getWordPosId(Context context, int wordId) {
        BaseDatabase wordsDatabase = WordsDatabase.getInstance(context);
        // Reads the base language's word database and returns 0 when the word has no row.
        String dataBase = "Words_" + getBaseLanguageId(context);
        wordsDatabase.attachDatabase(context, dataBase);

        Cursor cursor = wordsDatabase.rawQuery("Select PosID from " + dataBase + ".WordTranslations where WordID = " + wordId);
        int res = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                res = cursor.getInt(0);
            }
            cursor.close();
        }
        return res;
    }

    public static boolean isLanguageAvailable(Context context, Integer id) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(context);
        Cursor cursor = coursesDatabase.query("Select LanguageID from LanguageDescriptors where AppID = 1 and DescriptorID = 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // No null values are ever added, so a null id returns false.
        return result.contains(id);
    }

    public static String readAsset(Context context, String fileName) {
        try {
            InputStream stream = context.getAssets().open(fileName);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            // The bytes are decoded as UTF-8. Any IOException gives null.
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Extracts the archive next to itself and deletes the archive afterwards.
    public static boolean extractZip(String path) {
        boolean extracted = false;
        try {
            ZipArchive archive = new ZipArchive(path);
            // Extracts only an existing, non-empty and valid archive. Encrypted archives get the
            // password first.
            if (archive.getFile().exists() && archive.getFile().length() > 0L && archive.isValidZipFile()) {
                if (archive.isEncrypted()) {
                    archive.setPassword(ArchiveKeys.getPassword());
                }
                // Files go into the archive's own directory.
                archive.extractAll(new File(path).getParent());
                extracted = true;
            }
        } catch (Exception e) {
        }
        // The archive is deleted whether extraction succeeded, failed or threw.
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
        return extracted;
    }

    public static void refreshAll(Context context) {
        // Word groups are refreshed before phrase groups.
        refreshWordGroups(context, false);
        refreshPhraseGroups(context, false);
    }
}
