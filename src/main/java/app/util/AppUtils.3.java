package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import com.norvotix.french6000.R;

import app.progress.SubscriptionManager;
import app.model4.LessonItem;
import app.model4.SlotConfig;
import app.favorite.FavoriteItem;
import app.level.LevelInfo;
import app.media.MediaItem;
import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.database.AlphabetDatabase;
import app.database.CoursesDatabase;
import app.database.PatchDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers around the course databases, prices and files. Every cursor opened here is closed
 * before the method returns.
 */
public class AppUtils {


    public static ArrayList<LessonItem> getGameList(Context activity, int languageID, int typeId, int unitListID, int unitID, int sectionID, int unitListCount) {
        ArrayList<LessonItem> result = new ArrayList<>();
        // Unit 8 gets a fixed three-game list, with no query and without the eligibility and
        // visibility filters.
        if (unitID == 8) {
            result.add(new LessonItem(typeId, 217, "True or False"));
            result.add(new LessonItem(typeId, 218, "Choose Article"));
            result.add(new LessonItem(typeId, 219, "Write Article"));
        } else {
            // Games with OrderId 0 are left out. The rest come in OrderID order, each with its
            // translation for languageID.
            String query = "Select a.GameID, a.LanguageTranslation from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + languageID + " and GameID in (Select GameID from Games where OrderId != 0 order by OrderID))as a Join Games as b on a.GameID = b.GameID order by b.OrderID";

            Cursor gamesGroupCursor;

            if (typeId == 2) {
                gamesGroupCursor = WordsDatabase.getInstance(activity).rawQuery(query);
            } else {
                gamesGroupCursor = PhrasesDatabase.getInstance(activity).rawQuery(query);
            }

            if (gamesGroupCursor != null) {
                int count = gamesGroupCursor.getCount();
                if (count > 0) {
                    gamesGroupCursor.moveToFirst();
                    while (!gamesGroupCursor.isAfterLast()) {
                        int gameID;

                        if (typeId == 2) {
                            // Game ids are offset by type: GameID 4 becomes 204 for words (typeId
                            // 2) and 304 for any other type. These are the ids used in
                            // getIdsForType and getFilteredItems.
                            gameID = 200 + gamesGroupCursor.getInt(0);
                        } else {
                            gameID = 300 + gamesGroupCursor.getInt(0);
                        }

                        new StringBuilder().append(unitListID).append(" ").append(sectionID).append(" ").append(unitListCount).append(" ")
                                .append(gamesGroupCursor.getString(1));
                        // A game is listed only when both checks pass.
                        if (AppUtils.isEligible(unitListCount, gameID) && AppUtils.isItemVisible(activity, unitListID, unitID, gameID, sectionID)) {
                            result.add(new LessonItem(typeId, gameID, gamesGroupCursor.getString(1)));
                        }
                        gamesGroupCursor.moveToNext();
                    }
                }
                gamesGroupCursor.close();
            }
        }
        return result;
    }

    // Price per unit: micros divided by the number of units.
    public static String formatPricePerUnit(Context context, String currencyCode, long priceMicros, int units) {
        // Locale.US keeps '.' as the decimal separator on any device. Three decimals are formatted
        // and the last one is cut off, so two remain: 4_990_000 micros over 3 units is 1.6633,
        // formatted "1.663", shown as "1.66". units must be non-zero.
        String formatted = String.format(Locale.US, "%.3f", Float.valueOf(priceMicros / 1E06F / units));
        String amount = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        StringBuilder builder;
        // A real currency symbol goes before the amount, a plain code after it
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            builder = new StringBuilder();
            builder.append(symbol);
            builder.append(amount);
        } else {
            builder = new StringBuilder();
            builder.append(amount);
            builder.append(" ");
            builder.append(symbol);
        }
        return builder.toString();
    }

    public static boolean hasMediaForLanguage(Context applicationContext, Integer languageID) {

        String query = "Select MediaID from Media where TypeID = 5 and LanguageID = " + languageID + " and InfoN1 = 2";

        Cursor cursor = AlphabetDatabase.getInstance(applicationContext).rawQuery(query);
        if (cursor != null) {

            int count = cursor.getCount();
            cursor.close();

            return count > 0;
        }

        return false;

    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text gives the same hash
            // only where that charset matches.
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                // Masking with 0xff drops the sign extension, so byte -1 becomes 255 and prints
                // "ff", not "ffffffff". The loop below pads single digits (0x0a gives "0a"), so
                // the result is always 32 lowercase hex characters.
                String hex = Integer.toHexString(value & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string is returned instead of throwing when MD5 is unavailable.
            return "";
        }
    }

    // Extracts the archive next to itself, then packs every extracted file into its own zip
    // in the archive's folder and removes the extracted files.
    public static boolean extractAndRepackArchive(String zipPath) {
        boolean success = true;
        try {
            File zipFile = new File(zipPath);
            // replace removes every ".zip" in the name, so "a.zip" is extracted into the sibling
            // folder "a/".
            String folderName = zipFile.getName().replace(".zip", "");
            ZipFile archive = new ZipFile(zipPath);
            if (archive.getFile().exists() && archive.getFile().length() > 0L && archive.isValidZipFile()) {
                if (archive.isEncrypted()) {
                    archive.setPassword(ArchiveKeys.getPassword());
                }
                archive.extractAll(new File(zipPath).getParent() + "/" + folderName + "/");
                success = true;
            } else {
                success = false;
            }
            // The source archive is deleted whether or not it passed the validity check.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            File extractedDir = new File(new File(zipPath).getParent() + "/" + folderName);
            if (extractedDir.isDirectory()) {
                File[] files = extractedDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Zero-length files are neither repacked nor deleted. File.delete() fails
                        // on a non-empty folder, so such a file keeps the extracted folder in
                        // place.
                        if (file.length() > 0L) {
                            ZipFile entryArchive = new ZipFile(file.getAbsolutePath() + ".zip");
                            ZipParameters parameters = new ZipParameters();
                            parameters.o(0);
                            entryArchive.addFile(new File(file.getAbsolutePath()), parameters);
                            // split takes a regex, hence the escaped dot. The last extension is
                            // replaced by .zip and the zip moves up one level, so
                            // "<parent>/a/clip.mp3" ends as "<parent>/clip.zip".
                            String[] nameParts = file.getName().split("\\.");
                            String extension = nameParts[nameParts.length - 1];
                            entryArchive.getFile().renameTo(new File(extractedDir.getAbsoluteFile().getParent() + "/"
                                    + file.getName().replace("." + extension, ".zip")));
                            file.delete();
                        }
                    }
                }
                extractedDir.delete();
            }
        } catch (Exception ignored) {
        }
        // Exceptions are swallowed, and the result keeps the value it had at that point: true
        // unless the validity check had already failed.
        return success;
    }


    public static void refreshPhraseGroups(Context applicationContext, boolean groupsRemoved) {

        int custCourseID = AppPreferences.getCourseGroupsForPhrases(applicationContext);
        int natURNativeCourseID = AppPreferences.getNativeCourseGroupsForPhrases(applicationContext);
        int courseID = AppUtils.getLanguageId2(applicationContext);
        int nativeCourseID = AppUtils.getCurrentIndex(applicationContext);

        // The preferences are written before the tables are rebuilt. If a statement fails, the
        // exception is swallowed and the rebuild does not run again until the ids change or
        // groupsRemoved forces it.
        if (custCourseID != courseID || natURNativeCourseID != nativeCourseID || groupsRemoved) {
            AppPreferences.setCourseGroupsForPhrases(applicationContext, courseID);
            AppPreferences.setNativeCourseGroupsForPhrases(applicationContext, nativeCourseID);

            try {
                BaseDatabase database = PhrasesDatabase.getInstance(applicationContext);
                // The table is emptied and refilled from GroupRelationsFull, so the result depends
                // only on the current course and native language. Exclusions listed for either
                // language apply.
                database.execute("Delete from GroupRelations");
                database.execute("INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where PhraseID in (Select ItemID from ExcludeID where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + "))");
                database.execute("Delete from Groups");
                database.execute("INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + ")");
            } catch (Exception ignored) {
            }
        }
    }

    public static ArrayList<Integer> getLevelIds(Context mainActivity, int gameID) {
        ArrayList<Integer> llist = new ArrayList<Integer>();
        // Level 1 is included only when the game is active. Levels 2 and 3 are always included.
        if (!isNotActive(mainActivity, gameID)) {
            llist.add(1);
        }
        llist.add(2);
        llist.add(3);
        return llist;
    }

    public static ArrayList<Integer> getIdsForType(int typeID) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Each list keeps the order written here, so 309 and 308 come after 311. Any other type
        // returns an empty list.
        switch (typeID) {
            case 2:
                list.add(201);
                list.add(202);
                list.add(208);
                list.add(209);
                list.add(212);
                list.add(213);
                list.add(214);
                list.add(216);
                break;
            case 3:
                list.add(301);
                list.add(302);
                list.add(303);
                list.add(304);
                list.add(305);
                list.add(306);
                list.add(307);
                list.add(310);
                list.add(311);
                list.add(309);
                list.add(308);
                list.add(312);
                break;
            default:
                break;
        }
        return list;
    }

    // Price for several units: micros multiplied by the number of units.
    public static String formatPriceMultiplied(Context context, String currencyCode, long priceMicros, int units) {
        // Same two-decimal cut as the per-unit variant: 990_000 micros times 12 is "11.880", shown
        // as "11.88".
        String formatted = String.format(Locale.US, "%.3f", Float.valueOf(priceMicros / 1E06F * units));
        String amount = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        StringBuilder builder;
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            builder = new StringBuilder();
            builder.append(symbol);
            builder.append(amount);
        } else {
            builder = new StringBuilder();
            builder.append(amount);
            builder.append(" ");
            builder.append(symbol);
        }
        return builder.toString();
    }

    public static boolean hasLanguageDescriptor(Context context, int appID, Integer languageID) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select * from LanguageDescriptors where AppID = " + appID + " and DescriptorID = 1 and LanguageID = "
                        + languageID);
        boolean found = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
        }
        return found;
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_MULTIPLE_TASK
            intent.setFlags(402653184);
            // NEW_TASK lets this start from a non-Activity context. Failures, such as no app
            // handling the URL, are swallowed.
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    public static void refreshWordGroups(Context applicationContext, boolean groupsRemoved) {

        int custCourseID = AppPreferences.getCourseGroupsForWords(applicationContext);
        int natURNativeCourseID = AppPreferences.getNativeCourseGroupsForWords(applicationContext);
        int courseID = AppUtils.getLanguageId2(applicationContext);
        int nativeCourseID = AppUtils.getCurrentIndex(applicationContext);

        if (custCourseID != courseID || natURNativeCourseID != nativeCourseID || groupsRemoved) {
            AppPreferences.setCourseGroupsForWords(applicationContext, courseID);
            AppPreferences.setNativeCourseGroupsForWords(applicationContext, nativeCourseID);

            try {
                BaseDatabase database = WordsDatabase.getInstance(applicationContext);
                // The table is emptied and refilled from GroupRelationsFull, so the result depends
                // only on the current course and native language. Exclusions listed for either
                // language apply.
                database.execute("Delete from GroupRelations");
                database.execute("INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where WordID in (Select ItemID from ExcludeID where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + "))");
                database.execute("Delete from Groups");
                database.execute("INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + ")");
            } catch (Exception ignored) {
            }
        }
    }

    public static int getDescriptorParam(Context context, int appID, int languageID) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select ParamID2 from LanguageDescriptors where AppID = " + appID
                        + " and DescriptorID = 1 and LanguageID = " + languageID);
        int param = 0;
        if (cursor != null) {
            // Returns 0 both when no descriptor row exists and when ParamID2 is 0.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                param = cursor.getInt(0);
            }
            cursor.close();
        }
        return param;
    }

    public static ArrayList<FavoriteItem> getFilteredItems(Context mainActivity, String groupKey, int typeId) {

        ArrayList<FavoriteItem> elements = new ArrayList<FavoriteItem>();
        List<Integer> favList = AppPreferences.getFavoriteGames(mainActivity, groupKey);

        BaseDatabase database;
        if (typeId == 2) {
            database = WordsDatabase.getInstance(mainActivity);
        } else {
            database = PhrasesDatabase.getInstance(mainActivity);
        }

        String query = "Select a.GameID, a.LanguageTranslation from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + AppUtils.getCurrentIndex(mainActivity) + " and GameID in (Select GameID from Games where OrderId != 0 order by OrderID))as a Join Games as b on a.GameID = b.GameID order by b.OrderID";

        Cursor cursor = database.rawQuery(query);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int gameID;

                    if (typeId == 2) {
                        gameID = 200 + cursor.getInt(0);
                    } else {
                        gameID = 300 + cursor.getInt(0);
                    }

                    // 201, 301, 216 and 312 are never offered as favorites. 209 and 304 are also
                    // left out when the languages are similar.
                    if (gameID != 201 && gameID != 301 && gameID != 216 && gameID != 312
                            && (!AppUtils.areLanguagesSimilar(mainActivity) || (gameID != 209 && gameID != 304))) {

                        int groupId = AppUtils.getCircleId(mainActivity, typeId, cursor.getInt(0));
                        // The favorite flag is set from the ids saved under groupKey.
                        elements.add(new FavoriteItem(gameID, groupId, cursor.getString(1), favList.contains(gameID)));
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return elements;
    }

    public static String formatPrice(Context context, String currencyCode, long priceMicros) {
        // 2_490_000 micros gives "2.490", shown as "2.49". Rounding happens at the third decimal,
        // so 1_999_900 gives "2.000", shown as "2.00".
        String formatted = String.format(Locale.US, "%.3f", Float.valueOf(priceMicros / 1E06F));
        String amount = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        StringBuilder builder;
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            builder = new StringBuilder();
            builder.append(symbol);
            builder.append(amount);
        } else {
            builder = new StringBuilder();
            builder.append(amount);
            builder.append(" ");
            builder.append(symbol);
        }
        return builder.toString();
    }

    public static Boolean containsLevelItem(ArrayList<LevelInfo> levels, Integer levelId, Integer itemId) {
        for (LevelInfo level : levels) {
            for (LevelInfo.Item item : level.getItems()) {
                // The Integer arguments are unboxed, so ids are compared by value, not by
                // reference. The level test sits inside the item loop, so a level without items
                // never matches. A null levelId or itemId throws.
                if (level.getId() == levelId.intValue() && item.getId() == itemId.intValue()) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public static SlotConfig parseDebounceResponse(String response) {
        SlotConfig result = new SlotConfig();
        try {
            JSONObject json = new JSONObject(response); //full response
            json = json.getJSONObject("debounce"); //debounce object
            // Both values are read before either is set. A missing key or malformed JSON therefore
            // returns a fresh SlotConfig with neither field set.
            int code = json.getInt("code");
            String suggestion = json.getString("did_you_mean");
            result.setCode(code); //set debounce code
            result.setSuggestion(suggestion); //set suggested email
        } catch (JSONException e) {

        }
        return result;
    }

    public static boolean isUserDataDatabase(Context activity) {
        // The stored database file name is compared case-insensitively.
        return AppPreferences.getCurrentUserDb(activity).equalsIgnoreCase("languages_user_data.db");
    }

    public static String toPersianDigits(Context activity, int value) {
        if (AppUtils.isSecondaryActive(activity)) {
            String num = "";
            try {
                num = String.valueOf(value);
                char[] result = num.toCharArray();
                num = "";
                for (char c : result) {
                    // U+06F0 to U+06F9 are the Extended Arabic-Indic digits. Any other character
                    // is dropped, so -12 gives only two digits with no sign.
                    switch (c) {
                        case '0':
                            num += "\u06f0";
                            break;
                        case '1':
                            num += "\u06f1";
                            break;
                        case '2':
                            num += "\u06f2";
                            break;
                        case '3':
                            num += "\u06f3";
                            break;
                        case '4':
                            num += "\u06f4";
                            break;
                        case '5':
                            num += "\u06f5";
                            break;
                        case '6':
                            num += "\u06f6";
                            break;
                        case '7':
                            num += "\u06f7";
                            break;
                        case '8':
                            num += "\u06f8";
                            break;
                        case '9':
                            num += "\u06f9";
                            break;
                    }
                }
            } catch (Exception ignored) {
                return String.valueOf(value);
            }
            return num;
        } else {
            return String.valueOf(value);
        }
    }

    public static long getDelayMillis(Context context) {

        long[] timeouts = (new ConfigFactory()).getTimeouts(context);
        // The delay is the seventh entry of the timeouts. With fewer than seven entries it falls
        // back to 1000 ms.
        if (timeouts.length > 6) {
            return timeouts[6];
        } else {
            return 1_000;
        }
    }

    public static String getTabName(Context context, int id, int languageID) {

        String tabName = "";
        BaseDatabase database = null;

        if (id == 2) {
            tabName = context.getString(R.string.app_words_tab_name);
            database = WordsDatabase.getInstance(context);
        } else if (id == 3) {
            tabName = context.getString(R.string.app_phrases_tab_name);
            database = PhrasesDatabase.getInstance(context);
        }

        if (database != null) {
            Cursor cursor = database.rawQuery("Select LanguageTranslation from LevelGroupTranslations where LanguageID = " + languageID);
            if (cursor != null) {
                // The database translation replaces the resource string only when the database is
                // open and has a row, and the first row is used. Any id other than 2 or 3 returns
                // "".
                if (database.isOpen() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tabName = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return tabName;
    }

    public static int chooseSide(String text, MediaItem mediaListItem) {
        ArrayList<Character> seperators = new ArrayList<Character>();
        seperators.add('I');
        seperators.add('l');

        // The separator check runs only when the first or the last character is not found at the
        // start of text.
        if (text.indexOf(mediaListItem.getFirstChar()) != 0 || text.indexOf(mediaListItem.getLastChar()) != 0) {
            for (int i = 0; i < seperators.size(); i++) {
                // The separators are tried in order, 'I' before 'l', and for each one the first
                // character is checked before the last. So a first char 'I' returns 1, but a first
                // char 'l' with a last char 'I' returns 0.
                if (mediaListItem.getFirstChar() == seperators.get(i)) {
                    return 1;
                } else if (mediaListItem.getLastChar() == seperators.get(i)) {
                    return 0;
                }
            }
        }

        // random choice if none
        Random randomGenerator = new Random();
        // Returns 0 or 1.
        return randomGenerator.nextInt(2);
    }

    // On the first runs the received database versions are only stored;
    // later a newer version of the current course or native language is passed to the updater.
    public static void syncDatabaseVersions(Context context) {
        JSONObject versions = getDatabaseVersions(context);
        if (versions == null) {
            return;
        }
        int openCount = AppPreferences.getOpenCount(context);
        try {
            // Only the first two app opens (counts 0 and 1) store the received versions as a
            // baseline. From the third open on, only a strictly newer version triggers an update.
            boolean storeOnly = openCount < 2;
            int courseID = getLanguageId2(context);
            int nativeCourseID = getCurrentIndex(context);
            boolean unlocked = SubscriptionManager.getInstance(context).isLanguageUnlocked(courseID);
            PatchDatabase patchDatabase = PatchDatabase.getInstance(context);
            DatabaseUpdater updater = DatabaseUpdater.getInstance(context, unlocked);
            JSONObject current = versions.optJSONObject("v1");
            if (current != null) {
                JSONObject alphabet = current.optJSONObject("alphabet");
                if (alphabet != null) {
                    JSONObject alphabetDb = alphabet.optJSONObject("db");
                    if (alphabetDb != null) {
                        Iterator<String> iterator = alphabetDb.keys();
                        if (iterator.hasNext()) {
                            // Only the first key of the alphabet map is read. Any further
                            // languages listed there are ignored.
                            int languageID = Integer.valueOf(iterator.next());
                            // optString also returns numbers as text, so a version sent as 7 or
                            // "7" parses the same way. A non-numeric key or value throws, and the
                            // outer catch then ends the whole sync, skipping the sections after
                            // it.
                            int version = Integer.valueOf(alphabetDb.optString(String.valueOf(languageID)));
                            int courseVersion = patchDatabase.getVersion(1, courseID);
                            if (storeOnly) {
                                PatchDatabase.getInstance(context).setVersion(1, languageID, version);
                            } else if (courseID == languageID && version > courseVersion) {
                                updater.updateAlphabet(courseID, version);
                            }
                        }
                    }
                }
            }
            JSONObject words = current.optJSONObject("words");
            if (words != null) {
                JSONObject wordsDb = words.optJSONObject("db");
                if (wordsDb != null) {
                    Iterator<String> iterator = wordsDb.keys();
                    while (iterator.hasNext()) {
                        int languageID = Integer.valueOf(iterator.next());
                        int version = Integer.valueOf(wordsDb.optString(String.valueOf(languageID)));
                        if (storeOnly) {
                            PatchDatabase.getInstance(context).setVersion(2, languageID, version);
                            continue;
                        }
                        int courseVersion = patchDatabase.getVersion(2, courseID);
                        if (courseID == languageID && version > courseVersion) {
                            updater.update(2, courseID, version);
                        }
                        int nativeVersion = patchDatabase.getVersion(2, nativeCourseID);
                        // The native language gets its own update only when it differs from the
                        // course, so one language is never updated twice in the same pass.
                        if (nativeCourseID == languageID && nativeCourseID != courseID && version > nativeVersion) {
                            updater.update(2, nativeCourseID, version);
                        }
                    }
                }
            }
            JSONObject phrases = current.optJSONObject("phrases");
            if (phrases != null) {
                JSONObject phrasesDb = phrases.optJSONObject("db");
                if (phrasesDb != null) {
                    Iterator<String> iterator = phrasesDb.keys();
                    while (iterator.hasNext()) {
                        int languageID = Integer.valueOf(iterator.next());
                        int version = Integer.valueOf(phrasesDb.optString(String.valueOf(languageID)));
                        if (storeOnly) {
                            PatchDatabase.getInstance(context).setVersion(3, languageID, version);
                            continue;
                        }
                        int courseVersion = patchDatabase.getVersion(3, courseID);
                        if (courseID == languageID && version > courseVersion) {
                            updater.update(3, courseID, version);
                        }
                        int nativeVersion = patchDatabase.getVersion(3, nativeCourseID);
                        if (nativeCourseID == languageID && nativeCourseID != courseID && version > nativeVersion) {
                            updater.update(3, nativeCourseID, version);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void checkEmail(Context context, String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final String apiKey = "YOUR_DEBOUNCE_API_KEY";
        // Uri.encode escapes the address, so characters like '@' and '+' reach the query as given.
        String url = "https://api.debounce.io/v1/?api=" + apiKey + "&email=" + Uri.encode(email);

        Request<String> request = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // DefaultRetryPolicy takes the initial timeout in ms, the maximum retries and the backoff
        // multiplier: here 0, one retry, and a timeout that does not grow.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1F));
        // A new request queue is created on every call.
        Volley.newRequestQueue(context).add(request);
    }

    // Copies an image (type 111) or sound (type 222) from the assets into the app's files folder.
    public static boolean copyAssetFile(Context context, int languageID, String fileName, int type) {
        try {
            AssetManager assets = context.getAssets();
            byte[] buffer = new byte[16384];
            String assetFolder;
            String targetFolder;
            String subFolder;
            // Sounds go into an extra subfolder named by getSoundFolderId. Any other type leaves
            // all three folder names empty.
            if (type == 111) {
                assetFolder = "Image";
                targetFolder = "ImagesDirectory";
                subFolder = "";
            } else if (type == 222) {
                subFolder = getSoundFolderId(context) + "/";
                assetFolder = "Sound";
                targetFolder = "SoundsDirectory";
            } else {
                assetFolder = "";
                targetFolder = "";
                subFolder = "";
            }
            InputStream input = null;
            OutputStream output = null;
            boolean copied = false;
            try {
                // A missing asset throws IOException here, which ends the copy with false.
                input = assets.open(getMediaFolderName(Integer.valueOf(languageID)) + assetFolder + "/" + fileName);
                String targetPath = context.getFilesDir().getAbsolutePath() + "/" + targetFolder + "/"
                        + getMediaFolderName(languageID) + subFolder;
                // The target folder must exist before the output file is opened.
                createDirectory(targetPath);
                File file = new File(targetPath, fileName);
                output = new FileOutputStream(file);
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                copied = true;
            } catch (IOException ignored) {
                // the streams are closed below and false is returned
            } finally {
                // The streams are closed here only on failure. On success they are closed below,
                // so a close error can still turn the result into false.
                if (!copied) {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            if (!copied) {
                return false;
            }
            boolean inputClosed = false;
            try {
                input.close();
                inputClosed = true;
            } catch (IOException ignored) {
            }
            try {
                output.close();
                // Returns true only when the copy finished and both streams closed without error.
                return inputClosed;
            } catch (IOException e) {
                return false;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String readStream(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                // Every line, the last one included, ends with "\n", so "a\r\nb" becomes "a\nb\n".
                // Any exception returns "", the same as an empty stream.
                builder.append("\n");
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
