package util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import alphabet.MediaButton;
import alphabet.MediaItem;
import com.norvotix.french6000.R;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.FavoritesDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import database.ProgressDatabase;
import database.StatisticsDatabase;
import app.database.WordsDatabase;
import favorites.FavoriteItem2;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import app.model4.LabelScore;
import notifications.NotificationItem;
import app.progress.LevelStates;

public class AppUtils {
    public static Configuration applyLocale(Context context, int languageID) {
        String languageCode = getLanguageCode(context, languageID);
        LocaleHelper.setLocale(parseLocale(languageCode));

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        Locale locale;
        // Layout direction follows the locale, so right-to-left languages mirror the layout.
        locale = parseLocale(languageCode.toLowerCase());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, null);
        // Returns the same configuration object that was updated in place.
        return configuration;
    }

    public static void removeStaleDatabase(Context context, String databaseName) {
        // "A" only serves to locate the app's database directory; its parent is used.
        String path = context.getDatabasePath("A").getParent() + "/" + databaseName;
        File databaseFile = new File(path);
        boolean shouldDeleteDatabase = false;

        try {
            if (databaseFile.exists()) {
                long fileSize = databaseFile.length();
                // A file from 1 byte up to 51,199 bytes (under 50 * 1024) counts as an incomplete
                // copy and is deleted. A zero-length file is left alone and its preference is not
                // cleared.
                if (fileSize > 0 && fileSize < 50 * 1024) {
                    databaseFile.delete();
                    shouldDeleteDatabase = true;
                }
            } else {
                shouldDeleteDatabase = true;
            }
        } catch (Exception ignored) {
        }

        if (shouldDeleteDatabase) {
            // Names other than these three are still deleted above, but no preference changes.
            switch (databaseName) {
                case "Courses.db":
                    AppPreferences.setCoursesDatabaseExists(context, false);
                    break;
                case "FEL_Words.db":
                    AppPreferences.setWordsDatabaseExists(context, false);
                    break;
                case "FEL_Phrases.db":
                    AppPreferences.setPhrasesDatabaseExists(context, false);
                    break;
            }
        }
    }

    public static int[] getLearnedCounts(Context context) {
        int languageID = getLanguageId2(context);
        int id = getCurrentIndex(context);

        // Each count stops at the lower of the two level limits.
        int wordID = Math.min(getDescriptorParam(context, 2, languageID), getParamId(context, 2, id));
        int phraseID = Math.min(getDescriptorParam(context, 3, languageID), getParamId(context, 3, id));

        int words = 0;
        int phrases = 0;

        // SUM returns one row even when no level matches, so the count is read from that single
        // row.
        String query = "Select SUM(NumberWords) from Levels where levelID <= " + wordID;
        Cursor cr = WordsDatabase.getInstance(context).rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                words = cr.getInt(0);
            }
            cr.close();
        }

        query = "Select SUM(NumberPhrases) from Levels where levelID <= " + phraseID;
        cr = PhrasesDatabase.getInstance(context).rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                phrases = cr.getInt(0);
            }
            cr.close();
        }

        int lang = getLanguageOptions(context).size();
        // Order is words, phrases, then the number of language options.
        return new int[]{words, phrases, lang};
    }

    public static String getFacebookPageURL(Context context) {
        final String FACEBOOK_URL = "https://www.facebook.com/ExampleLearningPage/";
        try {
            // The native app is used only when it is installed and enabled. A missing package
            // throws and falls back to the web address, as does a null context.
            if (context != null && context.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                return "fb://page/000000000000000";
            }
        } catch (Throwable e) {
        }
        return FACEBOOK_URL;
    }

    public static ArrayList<NotificationItem> getNotifications(Context context) {
        BaseDatabase userDB = LanguageUserDatabase.getUserInstance(context);
        int languageId = AppUtils.getLanguageId2(context);
        // Null means no user database or no cursor, while an empty list means no stored
        // notifications.
        if (userDB == null) return null;

        ArrayList<NotificationItem> list = new ArrayList<>();
        // Newest id first.
        Cursor cursor = userDB.rawQuery("Select type, id, language, title, message, question from Notifications ORDER BY id DESC");
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
                return list;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // The second selected column is id, not type. Rows whose id is 3 or 4 are kept
                // only when their language column equals the current language; every other row
                // passes.
                boolean isAllowed = (cursor.getInt(1) != 3 && cursor.getInt(1) != 4) || cursor.getInt(2) == languageId;
                if (isAllowed) {
                    list.add(new NotificationItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                }
                cursor.moveToNext();
            }
        } else {
            return null;
        }
        cursor.close();
        return list;
    }

    public static float matchScore(String text, String fallbackText, String term) {
        // Only the text is lower-cased, not the term, so callers pass the term in lower case.
        String[] words = text.toLowerCase().split(" ");
        float score = 0;
        if (words.length > 0) {
            for (String sample : words) {
                if (sample.contains(term) || sample.equals(term)) {
                    // A word containing the term scores term length over word length. "cat" in
                    // "cats" gives 0.75, and an exact word gives 1. The best word wins.
                    float termlen = (float) term.length() / (float) sample.length();
                    score = Math.max(score, termlen);
                }
            }
        }
        // A match only in the fallback text scores a full 1, ranking it with exact word matches.
        if (score == 0) {
            if (fallbackText.toLowerCase().contains(term) || fallbackText.toLowerCase().equals(term)) {
                score = 1;
            }
        }
        return score;
    }

    public static void animateTextColor(TextView textView, int targetColor) {
        int initialColor = textView.getCurrentTextColor();
        // ArgbEvaluator blends each channel, alpha included, from the current color over 500 ms.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), initialColor, targetColor);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                textView.setTextColor((int) animator.getAnimatedValue());
            }
        });
        animator.start();
    }

    public static void clearAlphabetCache(Context context) {
        if (AppPreferences.shouldCleanOldAlphabetData(context)) {
            try {
                // Covers alphabet indexes 0 to 99 inclusive, each with its database, journal and
                // sound folder.
                for (int i = 0; i < 100; i++) {
                    File fileDb = new File(context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + i + ".db");
                    File fileDbJ = new File(context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + i + ".db-journal");
                    if (fileDb.exists())
                        fileDb.delete();
                    if (fileDbJ.exists())
                        fileDbJ.delete();

                    File hintFolder = new File(context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/Alphabet/" + i);
                    if (hintFolder.exists() && hintFolder.isDirectory()) {
                        // File.delete does not remove a non-empty directory, so its files go
                        // first.
                        if (hintFolder.listFiles().length > 0) {
                            for (File f : hintFolder.listFiles()) {
                                f.delete();
                            }
                        }
                        hintFolder.delete();
                    }
                }
                // Levels are reset and the flag cleared only after the whole loop succeeds. An
                // exception skips both, so the cleanup runs again on the next call.
                LevelStates ls = new LevelStates(context);
                ls.resetLevelsForApp();
                AppPreferences.disableCleanOldAlphabetData(context);
            } catch (Exception ignored) {
            }
        }
    }

    public static String getTranslatedTitle(Context context, int gameId, int titleId) {
        String s = "";
        int languageId = getCurrentIndex(context);
        if (gameId == 1) {
            int mediaID = -1;
            switch (titleId) {
                case 1:
                case 2:
                    mediaID = 25;
                    break;
                case 3:
                case 4:
                case 5:
                    mediaID = 26;
                    break;
                case 35:
                    return context.getResources().getString(R.string.eg_20k_t);
                case 109:
                case 117:
                    return context.getResources().getString(R.string.end_game_title);
                default:
                    // Titles with no explicit mapping refer to media 100 below their id, e.g.
                    // title 112 reads media 12.
                    mediaID = titleId - 100;
                    break;
            }
            if (mediaID != -1) {
                String query = "SELECT Info FROM MediaTranslations WHERE LanguageID = " + languageId + " AND MediaID = " + mediaID;
                Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        s = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        } else {
            String query = "Select LanguageTranslation from GameTranslations where LanguageID = " + languageId + " and GameID = " + titleId;
            BaseDatabase db;
            // Game 2 reads the words database; every other non-alphabet game reads phrases.
            if (gameId == 2) {
                db = WordsDatabase.getInstance(context);
            } else {
                db = PhrasesDatabase.getInstance(context);
            }
            Cursor cursor = db.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    s = cursor.getString(0);
                }
                cursor.close();
            }
        }
        // Empty when no translation row exists.
        return s;
    }

    public static int getRemainingCount(Context context, int lessonID, int lessonType, String groupsUsed) {
        int value = 0;
        String resource = "NumberWords";
        // Lesson 2 reads word counts from the words database; any other lesson reads phrases.
        if (lessonID != 2) {
            resource = "NumberPhrases";
        }
        // Total items in all levels up to the unlocked limit minus the items in the used groups.
        // With levels 1 to 3 of 10 items each and groupsUsed "1,2", the result is 30 - 20 = 10.
        // groupsUsed is inserted as a comma-separated id list.
        String query = "Select (Select SUM(" + resource + ") from Levels where LevelID <= " + getDescriptorParam(context, lessonID, lessonType) + ")-SUM(a." + resource + ") from(Select " + resource + " from Levels where LevelID in (" + groupsUsed + ")) as a ";
        BaseDatabase db;
        if (lessonID == 2) {
            db = WordsDatabase.getInstance(context);
        } else {
            db = PhrasesDatabase.getInstance(context);
        }
        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getInt(0);
            }
            cursor.close();
        }
        return value;
    }

    public static boolean needsAudioDownload(Context context, int typeId, int lessonId, int levelId) {
        if (levelId == 1 && AppUtils.isSeparateApp(context)) {
            return false;
        }

        // Must equal both "limit 7" values in the query below, since the final check compares the
        // count of found archives against it.
        int number = 7;
        int counter = 0;
        String query = "Select AudioID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID = " + levelId + " and GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + typeId + ") order by random() limit " + (7) + ") " +
                " and PresentationID not in (select ItemID from ExcludeID where LanguageID = " + typeId + ") order by random() limit " + (7) + ")";
        Cursor cr = getDatabaseForApp(context, lessonId).rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    String path = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getMediaFolderName(lessonId) + typeId + "/" + cr.getInt(0) + ".zip";
                    File zip = new File(path);
                    if (zip.exists()) {
                        counter++;
                    }
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        // True unless exactly 7 archives were found, so a level that offers fewer than 7
        // presentations always reports that a download is needed. The sample is random, so
        // repeated calls can check different files.
        return (counter != number);
    }

    public static void applyPurchaseState(Context context, boolean value) {
        // Scene 2 is always marked and scene 4 is untouched; the other scenes take the opposite of
        // value.
        AppPreferences.setTutorialScene(context, 2, true);
        AppPreferences.setTutorialScene(context, 3, !value);
        AppPreferences.setTutorialScene(context, 5, !value);
        AppPreferences.setTutorialScene(context, 6, !value);
        AppPreferences.setTutorialScene(context, 7, !value);
        AppPreferences.setTutorialScene(context, 8, !value);
        AppPreferences.setTutorialScene(context, 9, !value);
        AppPreferences.setTutorialScene(context, 10, !value);
        AppPreferences.setTutorialScene(context, 11, !value);
        // A purchase clears language preferences, while the reverse clears tutorial state instead.
        if (value) {
            AppPreferences.clearLanguagesPreferences(context);
        }else{
            AppPreferences.clearTutorialState(context);
        }
        AppPreferences.setEndGameFavorite(context, !value);
        AppPreferences.setEndGameInvite(context, !value);
        AppPreferences.setEndGameLevel(context, !value);
    }

    public static void fadeView(View viewReference, float startFade, float endFade, boolean repeat) {
        AlphaAnimation animation1 = new AlphaAnimation(startFade, endFade);
        animation1.setInterpolator(new AccelerateDecelerateInterpolator());
        animation1.setDuration(250);
        if (repeat) {
            // With repeat, the animation plays once more in reverse, so the view fades out and
            // back over 500 ms and ends at startFade.
            animation1.setRepeatCount(1);
            animation1.setRepeatMode(Animation.REVERSE);
        }
        // Keeps the final alpha after the animation ends instead of restoring the view.
        animation1.setFillAfter(true);
        viewReference.startAnimation(animation1);
    }

    public static String getMediaField(Context context, String field, int mediaId) {
        // The field is inserted as a column name, so it must name a column of MediaTranslations.
        // Empty when no row matches.
        String query = "SELECT " + field + " FROM MediaTranslations WHERE LanguageID = " + getCurrentIndex(context) + " AND MediaID = " + mediaId;
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(query);
        String s = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                s = cursor.getString(0);
            }
            cursor.close();
        }
        return s;
    }

    public static FavoriteItem2 getFavorite(Context context, String resultId) {
        // With no matching row, this default item with a null id, type 1 and order 0 is returned.
        FavoriteItem2 item = new FavoriteItem2(null, 1, 0);
        // The uid is the current user database file name without ".db". Favorite ids are stored
        // without the "f_" prefix, which is added back when reading.
        String query = "Select * from favorites where uid = '" + AppPreferences.getCurrentUserDb(context).replace(".db", "") + "' and course = " + AppUtils.getLanguageId2(context) + " and fid = '" + resultId.replace("f_", "") + "' order by orderID";
        Cursor c = FavoritesDatabase.getInstance(context).query(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                item.setId("f_" + c.getString(c.getColumnIndex("fid")));
                item.setType(c.getInt(c.getColumnIndex("type")));
                item.setOrderId(c.getInt(c.getColumnIndex("orderID")));
            }
            c.close();
        }
        return item;
    }

    public static ArrayList<String> getSubscriptionIds() {
        ArrayList<String> list = new ArrayList<>();
        list.add("com.fel.all.subscription.12month.30off");
        list.add("com.fel.all.subscription.12month.50off");
        list.add("com.fel.all.subscription.12month");
        list.add("com.fel.all.subscription.6month.50off");
        list.add("com.fel.all.subscription.1month.trial");
        return list;
    }

    public static LabelScore getIdsForQuery(Context context, int lessonID, String query) {
        int fromId = AppUtils.getCurrentIndex(context);
        int toId = AppUtils.getLanguageId2(context);

        String fromTable = lessonID == 2 ? "Words_" + fromId : "Phrases_" + fromId;
        String toTable = lessonID == 2 ? "Words_" + toId : "Phrases_" + toId;

        StringBuilder builder = new StringBuilder();
        BaseDatabase db = lessonID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        // Both language tables are attached before the query runs, since it may refer to either.
        db.attachDatabase(context, fromTable);
        db.attachDatabase(context, toTable);

        int records = 0;
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    // Values are joined by commas with none after the last. Rows 4, 9 and 15 give
                    // "4,9,15" with a count of 3; no rows give "" and 0.
                    if (cr.isLast()) {
                        builder.append((cr.getString(0)));
                    } else {
                        builder.append((cr.getString(0))).append(',');
                    }
                    records++;
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        return new LabelScore(builder.toString(), records);
    }

    public static void updateStoreLabels(Context context, View view, boolean isUpgraded, boolean isSubscriber, int dropDownIndex
            , boolean isFreeForAppState, boolean isFree) {
        // Every view lookup is null-checked, so layouts that lack some of these items still work.
        if (view == null) {
            return;
        }
        // Upgraded, subscribed or free-for-app-state all count as premium for every label below.
        boolean isPremium = isUpgraded || isSubscriber || isFreeForAppState;
        Resources res = context.getResources();

        LinearLayout store_item_earn_hints = (LinearLayout) view.findViewById(R.id.earnHintsInfo);
        LinearLayout store_item_alphabets = (LinearLayout) view.findViewById(R.id.alphabetItem);
        LinearLayout store_item_courses = (LinearLayout) view.findViewById(R.id.unlockCourses);

        ImageView premium_image = (ImageView) view.findViewById(R.id.premiumImage);
        TextView store_text_earn_hints = (TextView) view.findViewById(R.id.earnHintsTxt);
        TextView store_text_advertisements = (TextView) view.findViewById(R.id.adsTxt);
        TextView store_text_alphabets = (TextView) view.findViewById(R.id.alphabetTxt);
        TextView store_text_words_levels = (TextView) view.findViewById(R.id.allWordsTxt);
        TextView store_text_phrases_levels = (TextView) view.findViewById(R.id.allSentencesTxt);
        TextView store_text_search = (TextView) view.findViewById(R.id.searchTxt);
        TextView store_text_unlimited_support = (TextView) view.findViewById(R.id.supportTxt);

        if (premium_image != null)
            premium_image.setImageResource(isPremium ? 2131232364 : 2131232363);

        // GET INFO ABOUT TIMERS FOR UI LABELS
        if (store_text_earn_hints != null && store_item_earn_hints != null) {
            // Earn-hint info is shown to non-premium users and to subscribers on drop-down 1, and
            // hidden for upgraded users.
            if ((isSubscriber && dropDownIndex == 1) || !isPremium) {
                int[] timings = new PauseTimings().getTimings(context, isFree);
                // Both bounds are scaled by 30 before formatting, e.g. timings 2 and 4 show as 60
                // and 120.
                String lowerLimit = String.valueOf(timings[0] * 30);
                String higherLimit = String.valueOf(timings[1] * 30);

                if (isUpgraded) {
                    store_item_earn_hints.setVisibility(View.GONE);
                } else {
                    store_text_earn_hints.setText(res.getString(isPremium ? R.string.s_p_d_a_p : R.string.s_p_d_b_p, lowerLimit, higherLimit));
                }
            } else {
                store_item_earn_hints.setVisibility(View.GONE);
            }
        }

        if (store_text_advertisements != null)
            store_text_advertisements.setText(res.getString(isPremium ? R.string.store_courses_remove_ads_subs : R.string.store_courses_remove_ads));

        if (store_item_courses != null) {
            store_item_courses.setVisibility(View.GONE);
        }


        if (store_text_alphabets != null)
            store_text_alphabets.setText(res.getString(isPremium ? R.string.store_courses_unlock_alphabets_subs : R.string.store_courses_unlock_alphabets));

        if (store_text_words_levels != null)
            store_text_words_levels.setText(res.getString(isPremium ? R.string.store_courses_unlock_words_levels_subs : R.string.store_courses_unlock_words_levels, String.valueOf(AppPreferences.getAvailableResource(context, "words"))));

        if (store_text_phrases_levels != null)
            store_text_phrases_levels.setText(res.getString(isPremium ? R.string.store_courses_unlock_phrases_levels_subs : R.string.store_courses_unlock_phrases_levels, String.valueOf(AppPreferences.getAvailableResource(context, "phrases"))));

        if (store_text_search != null)
            store_text_search.setText(res.getString(isPremium ? R.string.store_courses_unlock_search_subs : R.string.store_courses_unlock_search));

        // The support label changes only for premium users and keeps its layout text otherwise.
        if (store_text_unlimited_support != null && isPremium)
            store_text_unlimited_support.setText(res.getString(R.string.store_courses_unlock_support_levels_subs));

        if (store_item_alphabets != null) {
            // Hidden only when this is a separate app and the current language is not available in
            // it.
            store_item_alphabets.setVisibility((!(isSeparateApp(context) && !isLanguageAvailable(context, getLanguageId2(context)))) ? View.VISIBLE : View.GONE);
        }
    }

    public static ArrayList<MediaButton> getChildMediaList(Context context, int idParent, int modeParent) {
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        ArrayList<MediaButton> list = new ArrayList<>();

        // Only children with MediaID strictly below modeParent are listed.
        String query = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and ParentMediaID = " + idParent + " and MediaID < " + modeParent;
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    // Both columns must be non-empty, since only their first character is kept.
                    list.add(new MediaButton(cr.getInt(0), cr.getString(1).charAt(0), cr.getString(2).charAt(0)));
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        return list;
    }

    public static int getNetworkType2(Context context) {

        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // No active network reports 0.
                    if (activeNetwork == null) {
                        return 0;
                    } else {
                        boolean isNetwork = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        boolean isWifi = wifi.isAvailable();
                        // 3 means mobile active with Wi-Fi available, 2 Wi-Fi available without
                        // mobile, 1 mobile only, 0 neither. Wi-Fi counts when available, not only
                        // when it is the active network.
                        if (isWifi) return isNetwork ? 3 : 2;
                        return isNetwork ? 1 : 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Null context, no connectivity service or any exception all report 2.
        return 2;
    }

    public static LabelScore getCommaSeparatedIds(Context context, String query) {
        StringBuilder builder = new StringBuilder();
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        int records = 0;
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    // Same joining rule as getIdsForQuery, but run against the current user
                    // database.
                    if (cr.isLast()) {
                        builder.append((cr.getString(0)));
                    } else {
                        builder.append((cr.getString(0))).append(',');
                    }
                    records++;
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        return new LabelScore(builder.toString(), records);
    }

    /**
     * Releases every database holder in one place, so a new holder must be added here as well.
     */
    public static void closeAllDatabases() {
        AlphabetDatabase.resetInstance();
        CoursesDatabase.closeInstance();
        ProgressDatabase.closeInstance();
        LanguageUserDatabase.closeInstances();
        WordsDatabase.closeInstance();
        PhrasesDatabase.release();
        StatisticsDatabase.closeInstance();
    }

    public static ArrayList<MediaItem> getMediaButtons(Context context, String suffix) {
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        // Selects grandchildren of the current language's type-5 media with InfoN1 = 1, minus the
        // ids listed in suffix.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID from Media where ParentMediaID in(" +
                "SELECT MediaID FROM Media WHERE ParentMediaID in(select MediaID from Media where LanguageID = " + getLanguageId2(context) + " and TypeID = 5 and InfoN1 = 1))" +
                " and MediaID not in (" + suffix + ")";

        new StringBuilder().append("buttons: ").append(query);
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    // InfoS1 must be non-empty. An empty InfoS2 becomes a space, and an empty
                    // InfoS4 falls back to InfoS5.
                    MediaItem item = new MediaItem(cr.getInt(cr.getColumnIndex("MediaID")), cr.getString(cr.getColumnIndex("InfoS1")), cr.getString(cr.getColumnIndex("InfoS1")).charAt(0),
                            cr.getString(cr.getColumnIndex("InfoS2")).isEmpty() ? ' ' : cr.getString(cr.getColumnIndex("InfoS2")).charAt(0),
                            cr.getString(cr.getColumnIndex(cr.getString(cr.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")),
                            cr.getString(cr.getColumnIndex("InfoS6")), cr.getInt(cr.getColumnIndex("ParentMediaID")));
                    list.add(item);
                    new StringBuilder().append(cr.getInt(0)).append(" ").append(cr.getString(1)).append(" ")
                            .append(cr.getString(2)).append(" ").append(cr.getString(3)).append(" ")
                            .append(cr.getString(4));
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        return list;
    }

}
