/*
 * Provides static helpers for a course-based language-learning app. Most of them are lookups in
 * separate SQL databases for words, phrases, alphabet media, courses, levels and per-user state,
 * alongside small routines for UI animation, scoring, network type, files and locale. A typical
 * lookup builds a SQL string and runs it through a database singleton's rawQuery, query or
 * runQuery. It then reads the first row or walks every row, closes the cursor, and falls back to
 * null, 0, an empty string or the text "null" when the cursor is null or empty. Translation
 * lookups first attach a per-language database such as Words_<id> so the query can use that name
 * as a table prefix. The lower part of the class mostly forwards calls unchanged to
 * app.util.AppUtils and utils.AppUtils.
 */
package util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvotix.utils.NotificationPublisher;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.LanguageUserDatabase;
import app.database.LevelsDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.ui.adapter.SelectionAdapter.LanguageOption;
import alphabet.model.RandomMedia;
import app.model4.LessonItem;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.util.DownloadManager.ListItem;
import app.util.AppUtils.ItemBundle;
import static app.util.AppUtils.getUnlockStatus;
import static app.util.AppUtils.getUnlockStatusAll;
import model.WordInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import app.progress.BeeEarnings;
import model.WordItem;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import alphabet.model.MediaButton;
import app.model.MediaItem;
import com.norvotix.french6000.R;
import app.database.FavoritesDatabase;
import app.database.StatsDatabase;
import favorites.FavoriteItem2;
import app.model4.LabelScore;
import notifications.NotificationItem;
import app.progress.LevelStates;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.TouchDelegate;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import app.dialog.InfoDialog;
import app.model3.FilterOption;
import app.model3.TransferTask;
import net.lingala.zip4j.core.ZipFile;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import app.util.AppPreferences;
import app.util.AssetFiles;
import app.util.LocaleHelper;
import com.norvotix.widgets.textview.TextViewCustom;
import android.graphics.Bitmap;
import java.util.Calendar;
import model.LevelInfo;
import app.stats.search.ListedScoredEntry;
import com.google.firebase.auth.FirebaseUser;
import app.model4.SlotConfig;
import android.text.Spanned;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import com.android.billingclient.api.SkuDetails;

public class AppUtils {

    /**
     * Merges the list items of two unlock-status bundles, words first and then phrases, for the
     * given topic and {appId, itemId} pairs. A bundle whose list is null or empty adds nothing, so
     * when neither has items the result is an empty list, not null.
     */
    public static ArrayList<ListItem> getReviewItems(Context context, int topicId, ArrayList<int[]> array) {

        // The second argument is 2 here and 3 on the next line; topicId and the pair list are
        // passed to both calls unchanged.
        ItemBundle words = getUnlockStatus(context, 2, topicId, array);
        ItemBundle phrases = getUnlockStatus(context, 3, topicId, array);

        ArrayList<ListItem> data = new ArrayList<>();
        // The null test must come before isEmpty, because isEmpty on a null list would throw.
        if (ItemBundle.getItems(words) != null && !ItemBundle.getItems(words).isEmpty()) {
            data.addAll(ItemBundle.getItems(words));
        }
        if (ItemBundle.getItems(phrases) != null && !ItemBundle.getItems(phrases).isEmpty()) {
            data.addAll(ItemBundle.getItems(phrases));
        }

        return data;
    }

    /**
     * Returns the meaning column of the first Words row with this id. It gives null when the
     * cursor is null or has no row, and otherwise the stored value, which may itself be null.
     */
    public static String getWordMeaning(Context context, int wordId) {

        String result = null;

        BaseDatabase db = WordsDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select meaning from Words where WordID = " + wordId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Treats onboarding as complete unless the user is subscribed to the course from
     * getLanguageId2 and that course has a descriptor for app id 3 but no row in LevelsState with
     * AppID 3 and State 2. Example: subscribed, descriptor present, no such row gives false.
     * Adding one such row gives true. Not subscribed gives true at once.
     */
    public static boolean isOnboardingComplete(Context context) {

        // Starts true so that a course without the app id 3 descriptor skips the level check and
        // stays complete.
        boolean finished = true;

        int languageId = AppUtils.getLanguageId2(context);
        boolean subscribeToCurrentLanguage = SubscriptionManager.getInstance(context).isSubscribedTo(languageId);

        if (!subscribeToCurrentLanguage) {
            return true;
        }

        BaseDatabase db = LanguageUserDatabase.getSharedInstance(context);
        boolean hasPhrasesForLevels = AppUtils.hasDescriptor(context, 3, languageId);
        if (hasPhrasesForLevels) {
            Cursor cursor = db.rawQuery("Select * from LevelsState where AppID = 3 and LanguageID = " + languageId + " and State = 2");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    finished = true;
                } else {
                    finished = false;
                }
                cursor.close();
            } else {
                // A null cursor is treated like an empty result, so no finished level is assumed.
                finished = false;
            }
        }

        return finished;
    }

    /**
     * Schedules a one-shot broadcast to NotificationPublisher that carries the notification and
     * its id. The id doubles as the PendingIntent request code, so with FLAG_CANCEL_CURRENT a
     * second call with the same id replaces the pending broadcast instead of adding a second one.
     * AlarmManager.set with RTC reads delay as an absolute wall-clock time in milliseconds since
     * the epoch, not as an offset from now.
     */
    public static void scheduleNotification(Context context, Notification notification, int id, long delay) {

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.ID_KEY, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_KEY, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an alarm service nothing is scheduled and no error reaches the caller.
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, delay, pendingIntent);
        }
    }

    /**
     * Posts the product id, this app's package name and the purchase token as a JSON body to the
     * receipt-check host read from string resources, with "/product" appended. Volley hands the
     * reply text or the error to the two listeners passed in. A JSONException while building the
     * body means no request is sent.
     */
    public static void verifyPurchase(Context context, String productId, String purchaseToken, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("product_id", productId);
            jsonBody.put("package_name", context.getPackageName());
            jsonBody.put("purchase_token", purchaseToken);

            // getHeaders and getBody are overridden because a plain StringRequest would send
            // form-encoded parameters. Here the body is the raw JSON with a JSON content type.
            StringRequest loginRequest = new StringRequest(Request.Method.POST, context.getString(R.string.host_receipt_check) + "/product", responseListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> valuesMap = new HashMap<>();
                    valuesMap.put("Content-Type", "application/json");
                    return valuesMap;
                }

                @Override
                public byte[] getBody() {
                    try {
                        // The body is rebuilt from jsonBody each time Volley asks for it, encoded
                        // as UTF-8 bytes.
                        return jsonBody.toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception ignored) {
                        return null;
                    }
                }
            };
            // Each call creates a new request queue, so no queue is shared between calls.
            Volley.newRequestQueue(context).add(loginRequest);
        } catch (JSONException e) {
        }
    }

    /**
     * Concatenates two getGameList results that differ only in the third argument, 2 and then 3.
     * All entries for 2 stay ahead of those for 3. The list returned by the first call is extended
     * in place and returned.
     */
    public static ArrayList<LessonItem> getLessons(Context context, int topicId, int appId, int group, int level, int order) {
        ArrayList<LessonItem> data = getGameList(context, topicId, 2, appId, group, level, order);
        data.addAll(getGameList(context, topicId, 3, appId, group, level, order));
        return data;
    }

    /**
     * Builds the same words-then-phrases merge as getReviewItems, but the bundles come from
     * getUnlockStatusAll instead of getUnlockStatus. Null or empty item lists add nothing.
     */
    public static ArrayList<ListItem> getPracticeItems(Context context, int topicId, ArrayList<int[]> array) {

        ItemBundle words = getUnlockStatusAll(context, 2, topicId, array);
        ItemBundle phrases = getUnlockStatusAll(context, 3, topicId, array);

        ArrayList<ListItem> data = new ArrayList<>();
        if (ItemBundle.getItems(words) != null && !ItemBundle.getItems(words).isEmpty()) {
            data.addAll(ItemBundle.getItems(words));
        }

        if (ItemBundle.getItems(phrases) != null && !ItemBundle.getItems(phrases).isEmpty()) {
            data.addAll(ItemBundle.getItems(phrases));
        }

        return data;
    }

    /**
     * Finds an item's translation into the language from getCurrentIndex in two steps. First the
     * item's Presentations row gives a translation id. Then that id is looked up in the attached
     * per-language translation table. appId 2 selects words, and any other value is handled as
     * phrases.
     */
    public static String getTranslation(Context context, int appId, int itemId) {

        int targetLanguageId = AppUtils.getCurrentIndex(context);

        String target = "Words_" + targetLanguageId;
        String translationHelperDB = ".WordTranslations";
        String tableId = "WordID";
        if (appId != 2) {
            target = "Phrases_" + targetLanguageId;
            translationHelperDB = ".PhraseTranslations";
            tableId = "PhraseID";
        }

        BaseDatabase db = null;
        if (appId == 2) {
            db = WordsDatabase.getInstance(context);
        } else {
            db = PhrasesDatabase.getInstance(context);
        }
        // Attaching makes the per-language database reachable under its name, which the second
        // query uses as a prefix, as in Words_5.WordTranslations.
        db.attachDatabase(context, target);

        // Stays 0 when the item has no Presentations row; the second query then looks for
        // translation id 0.
        int translationId = 0;
        Cursor cursor = db.rawQuery("Select Translation" + tableId + " from Presentations where " + tableId + " = " + itemId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationId = cursor.getInt(0);
            }
            cursor.close();
        }

        // Words also fetch the Prefix and Suffix columns, while phrases fetch only the translation
        // text, so the two patterns differ in the selected columns only.
        String pattern = "Select LanguageTranslation, Prefix, Suffix from " + target + translationHelperDB + " where " + tableId + " = " + translationId + " and LanguageID = " + targetLanguageId;
        String pattern2 = "Select LanguageTranslation from " + target + translationHelperDB + " where " + tableId + " = " + translationId + " and LanguageID = " + targetLanguageId;
        cursor = db.rawQuery(appId == 2 ? pattern : pattern2);
        // When no translation row is found, the method returns the four-letter text "null" rather
        // than a null reference.
        String translation = "null";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                if (appId == 2) {

                    // Example: a stored prefix "ab_" becomes "ab", and a stored suffix "_cd"
                    // becomes "cd". A null or empty stored part is passed to concatNonNull as
                    // null, so it adds nothing to the joined text.
                    String prefix = cursor.getString(1) != null && !cursor.getString(1).isEmpty() ? cursor.getString(1).substring(0, cursor.getString(1).length() - 1) : null;  //drop the last character
                    String suffix = cursor.getString(2) != null && !cursor.getString(2).isEmpty() ? cursor.getString(2).substring(1) : null;  //drop the first character
                    translation = concatNonNull(prefix, cursor.getString(0), suffix);
                } else {
                    translation = cursor.getString(0);
                }
            }
            cursor.close();
        }

        return translation;
    }

    /**
     * Returns {InfoS2 of the media row, InfoS1 of its parent row}. The parent must belong to the
     * course from getLanguageId2. The join yields no row, and the method returns null, when there
     * is no parent in that course or no media row with this id.
     */
    public static String[] getMediaInfo(Context context, int mediaId) {

        String[] result = null;
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select b.InfoS2, a.InfoS1 from (Select InfoS1 from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and MediaId in (Select ParentMediaID from Media where MediaID = " + mediaId + ")) as a Join Media as b where b.MediaID = " + mediaId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new String[]{cursor.getString(0), cursor.getString(1)};
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Tests whether getLanguageId2's id is one of eight fixed ids. ArrayList.contains compares the
     * boxed Integers with equals, so value equality decides.
     */
    public static boolean isSupportedLanguage(Context context) {
        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(80, 16, 21, 24, 34, 53, 49, 48));
        return list.contains(AppUtils.getLanguageId2(context));
    }


    /**
     * Logs a placement_test analytics event carrying the reached level. The started_trial flag is
     * put into the bundle only when showTrial is true, so a missing flag stands for false.
     */
    public static void logPlacementTest(Context context, int maxLevel, boolean showTrial) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putInt("level", maxLevel);
        if (showTrial) {
            bundle.putBoolean("started_trial", true);
        }
        firebaseAnalytics.logEvent("placement_test", bundle);
    }

    /**
     * The words of a lesson as {appId, wordId} pairs, the form the resource checks and downloads
     * take.
     */
    public static ArrayList<int[]> getCourseWords(ArrayList<WordItem> words) {
        ArrayList<int[]> items = new ArrayList<>();
        // A null word list yields an empty list, not null, and the order of the words is kept.
        if (words != null) {
            for (WordItem word : words) {
                items.add(new int[]{word.getAppId(), word.getWordId()});
            }
        }
        return items;
    }

    /**
     * Derives one state value for a set of items from the counts of the word and phrase bundles.
     */
    public static int getMaxState(Context context, int appId, ArrayList<int[]> array) {

        // appId goes into the same argument position where getReviewItems passes its topic id.
        ItemBundle words = getUnlockStatus(context, 2, appId, array);
        ItemBundle phrases = getUnlockStatus(context, 3, appId, array);

        // Only the exact counts 1, 2 and 3 set a state, and the checks run in rising order, so the
        // highest match wins. Example: word count 1 and phrase count 3 give 3. Counts 0 and 5 give
        // 0, because neither equals 1, 2 or 3.
        int maxState = 0;

        if (ItemBundle.getCount(words) == 1 || ItemBundle.getCount(phrases) == 1) {
            maxState = 1;
        }

        if (ItemBundle.getCount(words) == 2 || ItemBundle.getCount(phrases) == 2) {
            maxState = 2;
        }

        if (ItemBundle.getCount(words) == 3 || ItemBundle.getCount(phrases) == 3) {
            maxState = 3;
        }

        return maxState;
    }

    /**
     * Returns the ids from getOnePremiumProductIds followed by those from getAllProductIds. An id
     * found in both lists appears twice.
     */
    public static ArrayList<String> getLanguageNames(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getOnePremiumProductIds());
        list.addAll(getAllProductIds(context));
        return list;
    }

    /**
     * Resolves a drawable by its resource name at run time. getIdentifier returns 0 for an unknown
     * name, and in that case the id of the item_transparency drawable is returned instead.
     */
    public static Integer getDrawableId(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resourceId != 0) {
            return resourceId;
        } else {
            return context.getResources().getIdentifier("item_transparency", "drawable", context.getPackageName());
        }
    }

    /**
     * Joins the native prefix, word and suffix with concatNonNull. Unlike getTranslation, it uses
     * the prefix and suffix as stored, without dropping a character from either.
     */
    public static String buildTranslationText(WordInfo info) {
        String prefixString = info.getNativePrefix() ;
        String suffixString = info.getNativeSuffix() ;
        return AppUtils.concatNonNull(prefixString, info.getNativeWord(), suffixString);
    }

    //checks whether the default locale's display name starts with a right-to-left character
    public static boolean isRtlLocale() {
        boolean isRTLLocal = false;

        try {
            // An empty display name makes charAt(0) throw, and the catch turns that into false.
            // Both the plain and the Arabic right-to-left classes count.
            int directionality = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
            isRTLLocal = directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        } catch (Exception ignored) {
        }

        return isRTLLocal;
    }

    /**
     * Applies the same exact-match rule as getMaxState to a single bundle from getUnlockStatusAll.
     * Count 1, 2 or 3 becomes that state, and any other count gives 0.
     */
    public static int getStateFor(Context context, int appId, int topicId, ArrayList<int[]> array) {

        ItemBundle items = getUnlockStatusAll(context, appId, topicId, array);

        int maxState = 0;

        if (ItemBundle.getCount(items) == 1) {
            maxState = 1;
        }

        if (ItemBundle.getCount(items) == 2) {
            maxState = 2;
        }

        if (ItemBundle.getCount(items) == 3) {
            maxState = 3;
        }

        return maxState;
    }

    /**
     * Returns the ids from getOneSubscriptionIds followed by those from getAllSubscriptionIds; an
     * id found in both appears twice.
     */
    public static ArrayList<String> getDefaultNames() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getOneSubscriptionIds());
        list.addAll(getAllSubscriptionIds());
        return list;
    }

    /**
     * Computes a pause in milliseconds from the sound length, the word length and answerType. It
     * uses five timings that PauseTimings returns in the order maxPause, initialPause, charPause,
     * hintPause, pronounce. The array must hold at least five values.
     */
    public static long computePauseDuration(Context context, long soundDuration, String word, int answerType) {
        long maxPause;
        long initialPause;
        long charPause;
        long hintPause;
        long pronounce;

        long[] tempArray = (new PauseTimings()).getTimings(context);

        maxPause = tempArray[0];
        initialPause = tempArray[1];
        charPause = tempArray[2];
        hintPause = tempArray[3];
        pronounce = tempArray[4];

        // With sound, the base is its duration plus 500. Without sound the base is 0, and the 0, 1
        // and 2 cases below replace it entirely.
        long result = soundDuration;
        result += soundDuration > 0L ? 500L : 0L;

        long wordPause = 0;
        if (word != null && !word.isEmpty()) {
            // Example: a 6-letter word with charPause 100 gives wordPause 600. A null or empty
            // word gives 0.
            wordPause = (long) ((float) word.length() * charPause);  //text time depends on the length of the word
        }

        // Types 0 and 1 differ from type 2 only by the added hintPause. Any other type keeps the
        // base and adds 1000, whether or not there was sound.
        switch (answerType) {
            case 0:
            case 1:
                if (soundDuration == 0) {  //no sound duration
                    // Example: no sound, wordPause 600, initialPause 1000 and maxPause 1500 give
                    // min(1500, 1600) = 1500. maxPause caps only the no-sound cases.
                    result = Math.min(maxPause, wordPause + initialPause);
                } else {
                    result += pronounce;

                }
                break;

            case 2:
                if (soundDuration == 0) {  //no sound duration
                    result = Math.min(maxPause, wordPause + initialPause + hintPause);
                } else {
                    // With sound nothing is capped. Example: 2000 ms of sound gives 2000 + 500 +
                    // hintPause + pronounce.
                    result += hintPause + pronounce;
                }
                break;

            default:
                result += 1000;
                break;
        }


        StringBuilder builder = new StringBuilder();
        builder.append("soundDuration: ").append(soundDuration).append(", word: ").append(word).append(", answer: ").append(answerType)
                .append(", maxPause: ").append(maxPause).append(", initialPause: ").append(initialPause).append(", charPause: ").append(charPause)
                .append(", hintPause: ").append(hintPause).append(", pronounce: ").append(pronounce).append(", result: ").append(result);

        return result;
    }

    /**
     * Returns max - min level values for one kind of content. The languageId argument chooses the
     * tables: 1 reads the alphabet tables, 2 the word tables, and anything else the phrase tables.
     * It is also used as AppID in the descriptor queries. A null context, an exception during a
     * lookup, min left at -1, or max not above 0 all give 0.
     */
    public static int getLevelDifference(Context context, int languageId) {

        if (context == null) {
            return 0;
        }

        // both stay -1 when a lookup fails, which yields 0
        int min = -1;
        int max = -1;

        try {
            int targetLanguageId = getCurrentIndex(context);
            int sourceLanguageId = getLanguageId2(context);

            LevelsDatabase db = null;

            db = LevelsDatabase.getInstance(context);

            CoursesDatabase coursesDB = CoursesDatabase.getInstance(context);

            // Alphabet case: min is the available value of getLanguageId2's course row. max is 1
            // when isLanguageAvailable lists that course and 0 otherwise, so the result is 1 -
            // available or 0.
            if (languageId == 1) {
                String pattern = "Select available from Alphabet_Levels_Info where language_id = " + sourceLanguageId;
                Cursor cursor = db.runQuery(pattern);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        min = cursor.getInt(0);
                    }
                    cursor.close();
                }

                boolean result = isLanguageAvailable(context, sourceLanguageId);
                max = result ? 1 : 0;
            } else {

                int minimumA = 0;
                int minimumB = 0;

                String patternA = "";
                String patternB = "";

                if (languageId == 2) {
                    patternA = "Select translation_level from Words_Levels_Info where language_id = " + targetLanguageId;
                    patternB = "Select audio_level from Words_Levels_Info where language_id = " + sourceLanguageId;
                } else {
                    patternA = "Select translation_level from Phrases_Levels_Info where language_id = " + targetLanguageId;
                    patternB = "Select audio_level from Phrases_Levels_Info where language_id = " + sourceLanguageId;
                }


                Cursor cursor = db.runQuery(patternA);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        minimumA = cursor.getInt(0);
                    }
                    cursor.close();
                }

                cursor = db.runQuery(patternB);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        minimumB = cursor.getInt(0);
                    }
                    cursor.close();
                }

                // min is the lower of the translation level for getCurrentIndex's id and the audio
                // level for getLanguageId2's id. Each of the two reads 0 if its row is missing.
                min = Math.min(minimumA, minimumB);
                // minimumA and minimumB are reused below. If a descriptor row is missing, the
                // variable keeps the level value read above instead of going back to 0.
                String pattern = "Select ParamID1 from LanguageDescriptors where AppID = " + languageId + " and DescriptorID = 1 and LanguageID = " + targetLanguageId;
                cursor = coursesDB.query(pattern);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        minimumA = cursor.getInt(0);
                    }

                    cursor.close();
                }

                pattern = "Select ParamID2 from LanguageDescriptors where AppID = " + languageId + " and DescriptorID = 1 and LanguageID = " + sourceLanguageId;
                cursor = coursesDB.query(pattern);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        minimumB = cursor.getInt(0);
                    }
                    cursor.close();
                }
                // Example: levels 3 and 5 give min 3, and ParamID1 12 with ParamID2 10 give max
                // 10, so the method returns 7.
                max = Math.min(minimumA, minimumB);
            }
        } catch (Exception ignored) {
        }

        // In the word and phrase case min can only stay -1 if an exception struck before it was
        // set. Otherwise the max > 0 test decides between max - min and 0.
        return min != -1 && max > 0 ? max - min : 0;
    }

    /**
     * Picks a media row three parent levels below the rows whose InfoN2 equals filterValue,
     * limited to rows with InfoN3 = 1 and an InfoS1 longer than two characters.
     */
    public static RandomMedia getRandomMedia(Context context, int filterValue) {

        RandomMedia data = null;
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        String pattern = "Select MediaId, InfoS1 from Media where ParentMediaId in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaID in(Select MediaId from Media where InfoN2 = " + filterValue + "))) and infoN3 = 1 order by random()";
        Cursor cursor = db.rawQuery(pattern);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Rows arrive in random order, and every qualifying row overwrites data. The last
                // qualifying row in that order is therefore returned, and null when none
                // qualifies.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String filename = cursor.getString(1);
                    // The null test must come first because length() would throw on null. A length
                    // above 2 already rules out the empty string.
                    if (filename != null && !filename.isEmpty() && filename.length() > 2) {
                        data = new RandomMedia(cursor.getInt(0), cursor.getString(1));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return data;
    }

    /**
     * Fades the view's background over 500 ms from its current solid color to fadeToColor. A
     * background that is not a ColorDrawable, or no background at all, starts from 0, which is
     * fully transparent.
     */
    public static void animateBackgroundColor(final View view, int fadeToColor) {
        int startColor = 0;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            startColor = ((ColorDrawable) background).getColor();
        }

        // ArgbEvaluator interpolates the alpha, red, green and blue channels separately, so the
        // fade passes through blended colors instead of jumping between integer values.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, fadeToColor);
        animator.setDuration(500);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        animator.start();
    }

    /**
     * Deletes the files directly inside sdata and idata under the app's files directory, then
     * FELData.db and its journal in the databases directory. File.delete does not remove a
     * directory that still has content, so non-empty subfolders stay. Any exception ends the
     * cleanup silently, and the later steps are then skipped.
     */
    public static void clearCachedFiles(Context context) {
        try {
            File dir = new File(context.getFilesDir(), "sdata/");
            if (dir.exists() && dir.isDirectory()) {
                File files[] = dir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
            dir = new File(context.getFilesDir(), "idata/");
            if (dir.exists() && dir.isDirectory()) {
                File files[] = dir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }

            // getDatabasePath("A").getParent() is the app's databases directory; the file A only
            // serves to build that path and need not exist.
            File db = new File(context.getDatabasePath("A").getParent() + "/FELData.db");
            if (db.exists()) {
                db.delete();
            }

            // The -journal file is SQLite's rollback journal, removed together with the database
            // so none is left beside a newly created file.
            db = new File(context.getDatabasePath("A").getParent() + "/FELData.db-journal");
            if (db.exists()) {
                db.delete();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the subscribed courses with titles translated into the language from getCurrentIndex.
     * The order follows the subscribed-id list from UserSettings, reversed.
     */
    public static ArrayList<LanguageOption> getLanguageList(Context context) {

        //keep only the languages whose ids are in the subscribed list
        ArrayList<Integer> subscribedLanguagesId = (new UserSettings(context)).getSubscribedLanguageIds();

        ArrayList<LanguageOption> data = new ArrayList<>();

        CoursesDatabase db = CoursesDatabase.getInstance(context);
        // Rows come from course descriptors with AppID 4 and DescriptorID 1, joined to their title
        // translations. The loop below drops any row whose id is not subscribed.
        String pattern = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = " + AppUtils.getCurrentIndex(context);
        Cursor cursor = db.query(pattern);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    if(subscribedLanguagesId.contains(cursor.getInt(0))){
                        data.add(new LanguageOption(cursor.getInt(0), cursor.getString(1)));
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        ArrayList<LanguageOption> result = new ArrayList<>();
        if(data.size() > 0){
            // This reverses the list from getSubscribedLanguageIds in place. Example: subscribed
            // [5, 9, 2] with titles for 5 and 2 becomes [2, 9, 5], which yields the options for 2
            // and then 5; 9 adds nothing. An id listed twice adds its option twice.
            Collections.reverse(subscribedLanguagesId);  //result follows the reversed id order
            for(Integer id : subscribedLanguagesId){
                for(LanguageOption option : data){
                    if(id.equals(option.getId())){
                        result.add(option);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Splits the EndSigns strings of the matching Languages rows into one-character strings. The
     * rows' strings are joined in the order the query returns them, and a missing row gives an
     * empty list.
     */
    public static ArrayList<String> getEndSigns(Context context, int sourceLanguageId) {

        ArrayList<String> data = new ArrayList<>();

        String pattern = "";

        int question = AppPreferences.getSettingsForCurrentUser(context).getQuestionMode();
        boolean showBaseSigns = question == 1;

        if(showBaseSigns){  //also include the signs of language 16
            pattern = "Select EndSigns from Languages where LanguageId = " + sourceLanguageId + " or LanguageId = 16";
        } else {
            pattern = "Select EndSigns from Languages where LanguageId = " + sourceLanguageId;
        }


        String endSigns = "";
        CoursesDatabase db = CoursesDatabase.getInstance(context);

        Cursor cursor = db.query(pattern);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A null EndSigns value adds nothing, whereas plain string concatenation would
                    // add the text "null".
                    endSigns += cursor.getString(0) != null ? cursor.getString(0) : "";
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if (endSigns != null && !endSigns.isEmpty()) {
            for (int i = 0; i < endSigns.length(); i++) {
                String csign = String.valueOf(endSigns.charAt(i));
                if (!csign.trim().equals(" "))
                    data.add(csign);
            }
        }

        return data;
    }
    public static int getNetworkType(Context context) {

        int result = 2; // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: mobile,wifi both; 4: VPN, ethernet or Wi-Fi Aware;
        // A null context reports 2, the same code as Wi-Fi.
        if(context == null){
            return result;
        }




        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network, or no capabilities for it, gives 0.
        if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                boolean isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

                boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                // TRANSPORT_WIFI_AWARE exists only from API 26 (O), hence the version check. It is
                // read only when neither Ethernet nor VPN was found.
                if(!isVpn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
                }

                // Wi-Fi takes precedence: Wi-Fi alone gives 2 and Wi-Fi with cellular gives 3.
                // Without Wi-Fi, Ethernet, VPN or Wi-Fi Aware give 4 even when cellular is also
                // present. Cellular alone gives 1, and anything else 0. Example: a VPN over
                // cellular with no Wi-Fi transport gives 4.
                result = hasWifi ? (isCellular ? 3 : result) : (isVpn ? 4 : (isCellular ? 1 : 0));
            }else{
                result = 0;
            }
        }else{
            result = 0;
        }
        return result;
    }


    //highest ratio of the word's length to the length of a token containing it
    public static float getMatchScore(String phrase, String word) {
        // Only the phrase is lowercased, so a word holding capitals never matches. Example: phrase
        // "Big cats" with word "cat" scores 3 / 4 = 0.75 from the token "cats". No containing
        // token leaves the score at 0.
        float score = 0;

        String[] temp = phrase.toLowerCase().split(" ");
        if(temp.length > 0){
            for (String s : temp) {
                if (s.contains(word) || s.equals(word)) {
                    score = Math.max(score, (float) word.length() / s.length());
                }
            }
        }

        return score;
    }



    //true when one of the test classes is present
    public static synchronized boolean hasReviewModule() {
        // The three class names are tried in order and the first one found returns true. Being
        // synchronized, concurrent callers do the lookups one at a time.
        try {
            Class.forName("com.norvotix.suite.OnboardingLevelsReview");
            return true;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.norvotix.uitest.ReviewTest");
                return true;
            } catch (ClassNotFoundException ignored) {
                try {
                    Class.forName("com.norvotix.uitest.GameTest");
                    return true;
                } catch (ClassNotFoundException ignore) {

                }
            }
        }
        return false;
    }


    /**
     * Turns a language id into a Locale through getLanguageCode and parseLocale. It hands the
     * Locale to LocaleHelper and writes it, with the matching layout direction, into the app
     * Resources configuration, then returns that configuration.
     */
    public static Configuration applyLocale(Context context, int languageID) {
        String languageCode = getLanguageCode(context, languageID);
        LocaleHelper.setLocale(parseLocale(languageCode));

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        Locale locale;
        locale = parseLocale(languageCode.toLowerCase());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // Passing null for the display metrics leaves them as they are; only the configuration
        // changes.
        resources.updateConfiguration(configuration, null);
        return configuration;
    }

    /**
     * Deletes a database file that is not empty but smaller than 50 * 1024 = 51200 bytes. For
     * Courses.db, FEL_Words.db and FEL_Phrases.db it clears the matching exists flag when the file
     * was deleted or was missing. An empty file, or one of 51200 bytes or more, is kept and its
     * flag left alone. Other names only get the size check.
     */
    public static void removeStaleDatabase(Context context, String databaseName) {
        String path = context.getDatabasePath("A").getParent() + "/" + databaseName;
        File databaseFile = new File(path);
        boolean shouldDeleteDatabase = false;

        try {
            if (databaseFile.exists()) {
                long fileSize = databaseFile.length();
                // Example: a 20000-byte file is deleted and its flag cleared. A 0-byte or
                // 60000-byte file is neither deleted nor flagged.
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

    /**
     * Returns {words, phrases, courses}. The first two are the numbers of words and phrases in
     * every level up to a shared limit. The third is the size of the getLanguageOptions list.
     */
    public static int[] getLearnedCounts(Context context) {
        int languageID = getLanguageId2(context);
        int id = getCurrentIndex(context);

        // Each limit is the lower of the descriptor value for getLanguageId2's course and the
        // param for getCurrentIndex's id. Example: 12 and 10 give 10, so the NumberWords of levels
        // 1 to 10 are summed.
        int wordID = Math.min(getDescriptorParam(context, 2, languageID), getParamId(context, 2, id));
        int phraseID = Math.min(getDescriptorParam(context, 3, languageID), getParamId(context, 3, id));

        int words = 0;
        int phrases = 0;

        String query = "Select SUM(NumberWords) from Levels where levelID <= " + wordID;
        Cursor cr = WordsDatabase.getInstance(context).rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                // SUM over no rows yields one row holding NULL, which getInt reads as 0.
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
        return new int[]{words, phrases, lang};
    }

    /**
     * Returns the app deep link to the page when the Facebook app is installed and enabled, and
     * the web address of the page otherwise.
     */
    public static String getFacebookPageURL(Context context) {
        final String FACEBOOK_URL = "https://www.facebook.com/ExampleLearningPage/";
        try {
            // getApplicationInfo throws NameNotFoundException for a missing package, and the
            // Throwable catch turns that, like any other failure, into the web address.
            if (context != null && context.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                return "fb://page/000000000000000";
            }
        } catch (Throwable e) {
        }
        return FACEBOOK_URL;
    }

    /**
     * Reads the stored notifications, highest id first. Returns null when the user database or the
     * cursor is null, and an empty list when there are no rows.
     */
    public static ArrayList<NotificationItem> getNotifications(Context context) {
        BaseDatabase userDB = LanguageUserDatabase.getUserInstance(context);
        int languageId = AppUtils.getLanguageId2(context);
        if (userDB == null) return null;

        ArrayList<NotificationItem> list = new ArrayList<>();
        Cursor cursor = userDB.rawQuery("Select type, id, language, title, message, question from Notifications ORDER BY id DESC");
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
                return list;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // A row whose id column is 3 or 4 is kept only when its language column equals
                // getLanguageId2's value; all other rows are kept. Example: id 3 with language 5
                // while the course is 7 is dropped.
                boolean isAllowed = (cursor.getInt(1) != 3 && cursor.getInt(1) != 4) || cursor.getInt(2) == languageId;
                if (isAllowed) {
                    // The constructor receives the columns in select order: type, id, language,
                    // title, message, question.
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

    /**
     * Scores text the same way getMatchScore scores a phrase, then falls back to fallbackText. If
     * no token of text contains term, a fallbackText that contains term anywhere, after
     * lowercasing, scores 1.
     */
    public static float matchScore(String text, String fallbackText, String term) {
        String[] words = text.toLowerCase().split(" ");
        float score = 0;
        if (words.length > 0) {
            for (String sample : words) {
                if (sample.contains(term) || sample.equals(term)) {
                    float termlen = (float) term.length() / (float) sample.length();
                    score = Math.max(score, termlen);
                }
            }
        }
        // Example: text "red car", fallbackText "a car park" and term "park" give 0 from the
        // tokens, then 1 from the fallback.
        if (score == 0) {
            if (fallbackText.toLowerCase().contains(term) || fallbackText.toLowerCase().equals(term)) {
                score = 1;
            }
        }
        return score;
    }

    /**
     * Fades the text color over 500 ms from the color the view currently shows. The three-argument
     * overload further down takes the start color as an argument instead.
     */
    public static void animateTextColor(TextView textView, int targetColor) {
        int initialColor = textView.getCurrentTextColor();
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

    /**
     * Runs while AppPreferences reports that old alphabet data should be cleaned. For ids 0 to 99
     * it deletes FEL_Alphabet_Android_<id>.db, its journal, and the files in
     * SoundsDirectory/Alphabet/<id>, then resets the level states and turns the request off.
     */
    public static void clearAlphabetCache(Context context) {
        if (AppPreferences.shouldCleanOldAlphabetData(context)) {
            try {
                for (int i = 0; i < 100; i++) {
                    File fileDb = new File(context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + i + ".db");
                    File fileDbJ = new File(context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + i + ".db-journal");
                    if (fileDb.exists())
                        fileDb.delete();
                    if (fileDbJ.exists())
                        fileDbJ.delete();

                    File hintFolder = new File(context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/Alphabet/" + i);
                    if (hintFolder.exists() && hintFolder.isDirectory()) {
                        if (hintFolder.listFiles().length > 0) {
                            for (File f : hintFolder.listFiles()) {
                                f.delete();
                            }
                        }
                        // The folder is removed after its files. A subfolder inside it keeps the
                        // folder itself from being deleted.
                        hintFolder.delete();
                    }
                }
                // Reached only when no earlier step threw. An exception skips the reset and leaves
                // the request on, so the cleanup runs again on the next call.
                LevelStates ls = new LevelStates(context);
                ls.resetLevelsForApp();
                AppPreferences.disableCleanOldAlphabetData(context);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns a game title in the language from getCurrentIndex, or an empty string when no row is
     * found. gameId 1 maps titleId to an alphabet media id and reads MediaTranslations, except for
     * titles answered from string resources. gameId 2 reads GameTranslations from the words
     * database, and any other gameId reads it from the phrases database.
     */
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
                    // Example: titleId 112 reads media 12, and titleId 40 reads media -60. titleId
                    // 99 gives -1, which the check below treats as no media, so the query is
                    // skipped.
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
        return s;
    }

    /**
     * Returns how many words (lessonID 2) or phrases (any other value) lie in levels up to the
     * descriptor limit but outside the levels named in groupsUsed. groupsUsed is a comma-separated
     * LevelID list pasted into the SQL as is.
     */
    public static int getRemainingCount(Context context, int lessonID, int lessonType, String groupsUsed) {
        int value = 0;
        String resource = "NumberWords";
        if (lessonID != 2) {
            resource = "NumberPhrases";
        }
        // Example: levels 1 to 3 hold 10, 20 and 30 words and the limit is 3. With groupsUsed
        // "1,3" the result is 60 - (10 + 30) = 20.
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

    /**
     * Samples up to seven presentations of the level and reports true unless all seven have their
     * audio zip present. The presentations come from up to seven random groups not excluded for
     * typeId, leaving out excluded items. Level 1 of a separate app never needs a download.
     */
    public static boolean needsAudioDownload(Context context, int typeId, int lessonId, int levelId) {
        if (levelId == 1 && AppUtils.isSeparateApp(context)) {
            return false;
        }

        // number mirrors the two limit values in the query. A level that yields fewer than seven
        // presentations always reports true, because counter cannot reach 7.
        int number = 7;
        int counter = 0;
        String query = "Select AudioID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID = " + levelId + " and GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + typeId + ") order by random() limit " + (7) + ") " +
                " and PresentationID not in (select ItemID from ExcludeID where LanguageID = " + typeId + ") order by random() limit " + (7) + ")";
        Cursor cr = getDatabaseForApp(context, lessonId).rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    // The path is SoundsDirectory/<name from
                    // getMediaFolderName><typeId>/<AudioID>.zip. The folder name and typeId are
                    // joined with no separator between them.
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
        return (counter != number);
    }

    /**
     * Rewrites tutorial and end-game flags for a purchase state. Scene 2 is always set to true.
     * Scenes 3 and 5 to 11 and the three end-game flags get !value, and scene 4 is left as it is.
     */
    public static void applyPurchaseState(Context context, boolean value) {
        AppPreferences.setTutorialScene(context, 2, true);
        AppPreferences.setTutorialScene(context, 3, !value);
        AppPreferences.setTutorialScene(context, 5, !value);
        AppPreferences.setTutorialScene(context, 6, !value);
        AppPreferences.setTutorialScene(context, 7, !value);
        AppPreferences.setTutorialScene(context, 8, !value);
        AppPreferences.setTutorialScene(context, 9, !value);
        AppPreferences.setTutorialScene(context, 10, !value);
        AppPreferences.setTutorialScene(context, 11, !value);
        // A true value also clears the language preferences, while false clears the tutorial state
        // instead. Either call runs after the scene flags above are written.
        if (value) {
            AppPreferences.clearLanguagesPreferences(context);
        }else{
            AppPreferences.clearTutorialState(context);
        }
        AppPreferences.setEndGameFavorite(context, !value);
        AppPreferences.setEndGameInvite(context, !value);
        AppPreferences.setEndGameLevel(context, !value);
    }

    /**
     * Plays a 250 ms alpha animation with acceleration and deceleration. With repeat it plays once
     * forward and once in reverse, ending back at startFade.
     */
    public static void fadeView(View viewReference, float startFade, float endFade, boolean repeat) {
        AlphaAnimation animation = new AlphaAnimation(startFade, endFade);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(250);
        if (repeat) {
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
        }
        // setFillAfter keeps the final alpha on screen after the animation ends. The view's own
        // alpha property is not changed, only how it is drawn.
        animation.setFillAfter(true);
        viewReference.startAnimation(animation);
    }

    /**
     * Reads one column of the media's MediaTranslations row in getCurrentIndex's language; the
     * column name in field is pasted into the SQL as is. Returns an empty string when there is no
     * row.
     */
    public static String getMediaField(Context context, String field, int mediaId) {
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

    /**
     * Looks up a favorite for the current user and the course from getLanguageId2. With no match
     * it returns the default item built from (null, 1, 0), so the caller never receives null.
     */
    public static FavoriteItem2 getFavorite(Context context, String resultId) {
        FavoriteItem2 item = new FavoriteItem2(null, 1, 0);
        // The user key is the current user database name with ".db" removed, and the id loses its
        // "f_" prefix. replace removes every occurrence of these, not only at the ends, and setId
        // below puts "f_" back.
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

    /**
     * Returns a new list of five fixed store subscription ids in this order on each call.
     */
    public static ArrayList<String> getSubscriptionIds() {
        ArrayList<String> list = new ArrayList<>();
        list.add("com.fel.all.subscription.12month.30off");
        list.add("com.fel.all.subscription.12month.50off");
        list.add("com.fel.all.subscription.12month");
        list.add("com.fel.all.subscription.6month.50off");
        list.add("com.fel.all.subscription.1month.trial");
        return list;
    }

    /**
     * Runs a caller-supplied query on the words database (lessonID 2) or the phrases database,
     * with the Words_ or Phrases_ databases for getCurrentIndex's and getLanguageId2's ids
     * attached. It returns the first column of every row joined by commas, together with the row
     * count.
     */
    public static LabelScore getIdsForQuery(Context context, int lessonID, String query) {
        int fromId = AppUtils.getCurrentIndex(context);
        int toId = AppUtils.getLanguageId2(context);

        String fromTable = lessonID == 2 ? "Words_" + fromId : "Phrases_" + fromId;
        String toTable = lessonID == 2 ? "Words_" + toId : "Phrases_" + toId;

        StringBuilder builder = new StringBuilder();
        BaseDatabase db = lessonID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        db.attachDatabase(context, fromTable);
        db.attachDatabase(context, toTable);

        int records = 0;
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    // isLast picks the separator so that no comma trails the last value. Example:
                    // rows 4, 9 and 12 give "4,9,12" and 3. No rows give "" and 0.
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
     * Fills the store screen's feature labels for premium or free users. Each view is looked up by
     * id, and any the layout lacks is skipped.
     */
    public static void updateStoreLabels(Context context, View view, boolean isUpgraded, boolean isSubscriber, int dropDownIndex
            , boolean isFreeForAppState, boolean isFree) {
        if (view == null) {
            return;
        }
        // Premium means upgraded, subscribed, or free because of the app state; the other flags
        // then decide the earn-hints row.
        boolean isPremium = isUpgraded || isSubscriber || isFreeForAppState;
        Resources res = context.getResources();

        LinearLayout store_item_earn_hints = view.findViewById(R.id.earnHintsInfo);
        LinearLayout store_item_alphabets = view.findViewById(R.id.alphabetItem);
        LinearLayout store_item_courses = view.findViewById(R.id.unlockCourses);

        ImageView premium_image = view.findViewById(R.id.premiumImage);
        TextView store_text_earn_hints = view.findViewById(R.id.earnHintsTxt);
        TextView store_text_advertisements = view.findViewById(R.id.adsTxt);
        TextView store_text_alphabets = view.findViewById(R.id.alphabetTxt);
        TextView store_text_words_levels = view.findViewById(R.id.allWordsTxt);
        TextView store_text_phrases_levels = view.findViewById(R.id.allSentencesTxt);
        TextView store_text_search = view.findViewById(R.id.searchTxt);
        TextView store_text_unlimited_support = view.findViewById(R.id.supportTxt);

        if (premium_image != null)
            premium_image.setImageResource(isPremium ? R.drawable.ic_premium_on : R.drawable.ic_premium_off);

        // GET INFO ABOUT TIMERS FOR UI LABELS
        if (store_text_earn_hints != null && store_item_earn_hints != null) {
            // The earn-hints text is filled for subscribers with dropDownIndex 1 and for
            // non-premium users. Upgraded users have the row hidden even in that case.
            if ((isSubscriber && dropDownIndex == 1) || !isPremium) {
                // The two timing values times 30 fill the text. Example: timings 2 and 5 give "60"
                // and "150".
                int[] timings = new PauseTimings().getTimings(context, isFree);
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
            // The unlock-courses row is hidden whatever the flags are.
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

        // Only premium users get the support text replaced; others keep the text from the layout.
        if (store_text_unlimited_support != null && isPremium)
            store_text_unlimited_support.setText(res.getString(R.string.store_courses_unlock_support_levels_subs));

        if (store_item_alphabets != null) {
            // The alphabet row is hidden only when this is a separate app and isLanguageAvailable
            // does not list the course from getLanguageId2.
            store_item_alphabets.setVisibility((!(isSeparateApp(context) && !isLanguageAvailable(context, getLanguageId2(context)))) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds buttons for the child media of idParent in getLanguageId2's course whose MediaID is
     * below modeParent. Each button takes the id and the first characters of InfoS1 and InfoS2, so
     * both columns must hold non-empty text or charAt throws.
     */
    public static ArrayList<MediaButton> getChildMediaList(Context context, int idParent, int modeParent) {
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        ArrayList<MediaButton> list = new ArrayList<>();

        String query = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and ParentMediaID = " + idParent + " and MediaID < " + modeParent;
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    list.add(new MediaButton(cr.getInt(0), cr.getString(1).charAt(0), cr.getString(2).charAt(0)));
                    cr.moveToNext();
                }
            }
            cr.close();
        }
        return list;
    }

    /**
     * Gives a NetworkInfo-based network code: 0 with no active network, 1 for mobile without Wi-Fi
     * available, 2 for Wi-Fi, and 3 for mobile with Wi-Fi available. It never returns 4. A null
     * context, a missing service or any exception gives 2.
     */
    public static int getNetworkType2(Context context) {

        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork == null) {
                        return 0;
                    } else {
                        boolean isNetwork = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // isAvailable says Wi-Fi could connect, not that it carries the active
                        // connection. So an active mobile link with Wi-Fi available gives 3, and
                        // any other active type with Wi-Fi available gives 2.
                        boolean isWifi = wifi.isAvailable();
                        if (isWifi) return isNetwork ? 3 : 2;
                        return isNetwork ? 1 : 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return 2;
    }

    /**
     * Joins the first column of every row with commas and counts the rows, as getIdsForQuery does,
     * but against the user database and with nothing attached.
     */
    public static LabelScore getCommaSeparatedIds(Context context, String query) {
        StringBuilder builder = new StringBuilder();
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        int records = 0;
        Cursor cr = db.rawQuery(query);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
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
     * Releases seven database singletons in turn, each through its own class's reset, close or
     * release method.
     */
    public static void closeAllDatabases() {
        AlphabetDatabase.resetInstance();
        CoursesDatabase.closeInstance();
        LevelsDatabase.closeInstance();
        LanguageUserDatabase.closeInstances();
        WordsDatabase.closeInstance();
        PhrasesDatabase.release();
        StatsDatabase.closeInstance();
    }

    /**
     * Builds MediaItems for the grandchildren of the course's media rows with TypeID 5 and InfoN1
     * 1, the course being getLanguageId2's. Ids listed in suffix are left out; suffix is a
     * comma-separated list pasted into the SQL.
     */
    public static ArrayList<MediaItem> getMediaButtons(Context context, String suffix) {
        BaseDatabase db = AlphabetDatabase.getInstance(context);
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
                    // Columns are read by name. The first char is InfoS1's first character, which
                    // must exist. The second char is a space when InfoS2 is empty. The text comes
                    // from InfoS4, or from InfoS5 when InfoS4 is empty.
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



    /**
     * Flowers are won or lost for an alphabet subtopic only while it is being learned: until the
     * progress recorded for it in progressAbc reaches 1.
     */
    public static boolean canRecordProgress(Context context, int topicId, int subtopicId) {
        // Reads the summed progress of the subtopic in getLanguageId2's course from progressAbc.
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        float progress = 0;
        // The values go in as selection arguments. A null user database, or one that ensureOpen
        // cannot open, leaves progress at 0, so recording stays allowed.
        Cursor cursor = db != null && db.ensureOpen() ? db.database.rawQuery("Select SUM(Progress) from progressAbc where languageID = ? and TopicID = ? and SubtopicID = ?",
                new String[]{String.valueOf(getLanguageId2(context)), String.valueOf(topicId), String.valueOf(subtopicId)}) : null;
        if (cursor != null) {
            // SUM over no rows yields NULL, which getFloat reads as 0. Example: a total of 0.75
            // allows recording, and 1.0 does not.
            if (cursor.moveToFirst()) {
                progress = cursor.getFloat(0);
            }
            cursor.close();
        }
        return progress < 1f;
    }

    // Returns {score, bonus} for a finished game; result is 1 for a win and 0 for a loss.
    public static int[] getGameResultScore(Context context, int appId, int itemId, int gameType, int result) {
        // Each listed game type has a win score, a win bonus and a loss score; any other type
        // returns {0, 0} before progress is read.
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
        // A win always pays the bonus but scores only while canRecordProgress allows it, and a
        // loss costs loseScore only under the same check. Example: type 105 won with progress 0.5
        // gives {3, 6}, and with progress 1 gives {0, 6}. Lost with progress 0.5 it gives {-4, 0}.
        if (result == 1) {
            return new int[]{canRecordProgress(context, appId, itemId) ? winScore : 0, winBonus};
        }
        if (result == 0 && canRecordProgress(context, appId, itemId)) {
            return new int[]{loseScore, 0};
        }
        return new int[]{0, 0};
    }

    // {score, bonus} of a typed answer: a right one scores 1 with a bonus of 2, a wrong one -1.
    public static int[] getScoreForInput(int itemId, String input, int result) {
        // Only result decides the pair; any value other than 0 or 1 gives {0, 0}.
        if (result == 1) {
            return new int[]{1, 2};
        }
        return new int[]{result == 0 ? -1 : 0, 0};
    }

    // German writes its nouns with a capital letter, so its answers keep their case.
    public static boolean isCaseSensitive(int languageId) {
        // Only id 24 is treated as case-sensitive, and toLowerCaseIfNeeded relies on this to skip
        // lowercasing.
        return languageId == 24;
    }


    /**
     * The flowers and bees a word or phrase answer earns: {flowers, bees}, by the game played
     * (gameId; inside the mixed rounds 216 and 312 the sub-game) and the answer (1 right first
     * time, 2 right with a hint, 0 wrong). A right answer gives both, a wrong one costs flowers,
     * one solved by a hint gives nothing; a vocabulary card gives a bee per word of text.
     */
    public static int[] resolveKeyAction(Context context, int appId, int circleId, int gameId, int wordId, String text, int result) {
        // The pair comes from resolveStatusPair, which receives only gameId, text and result from
        // this call.
        return app.util.AppUtils.resolveStatusPair(gameId, text, result);
    }

    /**
     * Whether the flowers screen (28) follows a lesson that earned flowers: for users without a
     * subscription, while their flowers, with this session's, stay below the 20000 they can keep;
     * the first time, then each time the total has passed another thousand. The total shown is
     * stored per course, so the screen's way on to the end screen does not show it again.
     */
    public static boolean updateStorageLimit(Context context, boolean subscribed, int sessionFlowers) {
        // The total adds the first value of getCurrentCourseEarnings for the course to this
        // session's flowers.
        int total = new BeeEarnings().getCurrentCourseEarnings(context)[0] + sessionFlowers;
        if (subscribed || total >= 20000) {
            return false;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("end_game_flowers", Context.MODE_PRIVATE);
        String key = "shown_" + app.util.AppUtils.getLanguageId2(context);
        // -1 marks a course where nothing has been shown yet, so the first call with a total under
        // 20000 shows the screen.
        int lastShown = prefs.getInt(key, -1);
        // The screen shows again only when the total reaches a higher thousand than the stored
        // one. Example: stored 1800, a total of 1950 stays hidden (1 <= 1), and 2050 shows (2 > 1)
        // and becomes the new stored value.
        if (lastShown >= 0 && total / 1000 <= lastShown / 1000) {
            return false;
        }
        // The preferences file and key are per course id, so each course keeps its own mark.
        prefs.edit().putInt(key, total).apply();
        return true;
    }

    /**
     * Finds the part-of-speech ids used in the attached Words_ translation table for
     * getCurrentIndex's id. It returns their names from PosTranslations in getBaseLanguageId's
     * language, sorted by id.
     */
    public static ArrayList<FilterOption> getPosTranslations(Context context) {
        ArrayList<FilterOption> list = new ArrayList<>();
        BaseDatabase baseDatabase = WordsDatabase.getInstance(context);
        int idLang = getCurrentIndex(context);
        String dataBase = "Words_" + idLang;
        baseDatabase.attachDatabase(context, dataBase);
        String whereValues = "";
        // Grouping yields each PosID once, and the ids are joined into a comma-separated list for
        // the next query.
        Cursor cursor = baseDatabase.rawQuery("Select PosID from " + dataBase + ".WordTranslations group by PosID HAVING COUNT(*) > 0");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    whereValues += cursor.getInt(0);
                    if (!cursor.isLast()) {
                        whereValues += ",";
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // With no PosIDs the IN list is empty and the query matches nothing, so the result is an
        // empty list.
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

    /**
     * Returns the item's translation into languageId from the attached Words_ or Phrases_ database
     * of that same language. It gives the text "null" for a null context, a missing row or any
     * exception.
     */
    public static String getTranslationForLanguage(Context context, int appId, int languageId, int itemId) {
        String res = "null";
        if (context != null) {
            try {
                String translationTable = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";
                String dataBase = (appId == 2 ? "Words_" : "Phrases_") + languageId;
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

    /**
     * Returns true when every piece of info between whitespace consists only of characters that
     * are not letters. A blank string gives false. Example: "12 ?!" gives true, and "12 a" gives
     * false because "a" holds a letter.
     */
    public static boolean isWithoutLetters(String info) {
        int resCount = 0;
        if (info.trim().length() == 0) return false;

        String[] data = info.split("\\s");
        if (data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                if (data[i].trim().length() > 0) {
                    int count = 0;
                    int strLenght = data[i].length();
                    for (int j = 0; j < strLenght; j++) {
                        Character character = data[i].charAt(j);
                        if (Character.isDigit(character) || !Character.isLetter(character)) count++;
                    }
                    if (count == strLenght) resCount++;
                }
            }
        }
        return resCount >= data.length;
    }

    /**
     * Opens a Facebook share dialog through openLink, with this app's store page as the shared
     * address.
     */
    public static void shareApp(Activity context) {
        openLink(context, "https://www.facebook.com/dialog/share?app_id=YOUR_FACEBOOK_APP_ID&href=https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName());
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. Without an activity or a
     * focused view nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Builds buttons for the children of every sibling of id's parent. The siblings share id's
     * grandparent, are in getCurrentIndex's language, and exclude id's parent itself. Each button
     * takes the id and the first characters of InfoS1 and InfoS2, which must be non-empty.
     */
    public static ArrayList<MediaButton> getSetAlphabet(Context context, int id) {
        BaseDatabase database = AlphabetDatabase.getInstance(context);
        ArrayList<MediaButton> data = new ArrayList<>();

        String query = "Select MediaID, InfoS1, InfoS2 from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + getCurrentIndex(context) + " and ParentMediaID in(Select MediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID = " + id + "))) and MediaID not in(Select ParentMediaID from Media where MediaID = " + id + "))";

        Cursor cursor = database.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    data.add(new MediaButton(cursor.getInt(0), cursor.getString(1).charAt(0), cursor.getString(2).charAt(0)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return data;
    }

    /**
     * An Informal value of 0 gives the formal label and any other value the informal one. A
     * missing phrase gives null.
     */
    public static String getFormalityName(Context context, int phraseId) {
        Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select Informal from Phrases where PhraseID = " + phraseId);
        String name = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getInt(0) == 0 ? context.getResources().getString(R.string.report_formal_name)
                        : context.getResources().getString(R.string.report_informal_name);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Reads the translation of the item from the attached Words_ or Phrases_ database of
     * langSpeak, without filtering on LanguageID. It returns the first row if several match, null
     * if none or for a null context, and lets any exception reach the caller.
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

    /**
     * Not subscribed to getCurrentIndex's course gives true. Otherwise the result is true only
     * when LevelsState holds a row with AppID 2 and State 2, and a null cursor gives false.
     */
    public static boolean hasCompletedLevel(Context context) {
        int langId = getCurrentIndex(context);
        if (!SubscriptionManager.getInstance(context).isSubscribedTo(langId)) {
            return true;
        }

        boolean result = false;
        Cursor cursor = LanguageUserDatabase.getSharedInstance(context).rawQuery("Select * from LevelsState where AppID = 2 and LanguageID = " + langId + " and State = 2");
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    /**
     * A null title or message is replaced by the dialog_wrong_title string, while an empty string
     * is shown as given.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        String dialogTitle = title == null ? context.getResources().getString(R.string.dialog_wrong_title) : title;
        String dialogMessage = message == null ? context.getResources().getString(R.string.dialog_wrong_title) : message;
        new InfoDialog().show(context, dialogTitle, dialogMessage);
    }

    /**
     * Runs only on API 24 and above. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and
     * FLAG_TRANSLUCENT_STATUS cleared for setStatusBarColor to take effect.
     */
    public static void setStatusBarColor(Activity context, int id) {
        if (Build.VERSION.SDK_INT >= 24) {
            Window window = context.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(context, id));
        }
    }

    /**
     * Returns InfoS1 of mediaID's parent when that parent is in getCurrentIndex's language, and an
     * empty string otherwise. getMediaInfo uses getLanguageId2 for the same parent check.
     */
    public static String getMediaInfo2(Context context, int mediaID) {
        BaseDatabase database = AlphabetDatabase.getInstance(context);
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
        // Outside games 312 and 216 the pair from getScoreForInput is used, with the score kept
        // only while isItemSessionDue allows it. Example: a wrong answer (0) gives {-1, 0} when
        // due and {0, 0} when not.
        if (gameType != 312 && gameType != 216) {
            score = app.util.AppUtils.isItemSessionDue(context, appId, topicIndex, status) ? scores[0] : 0;
            bonus = scores[1];
        } else if (result == 1) {
            score = app.util.AppUtils.isItemSessionDue(context, appId, topicIndex, status) ? scores[0] : 0;
            bonus = scores[1];
        } else {
            // In games 312 and 216 a wrong answer costs 6 instead of 1 when the item is due. Any
            // other non-win result gives {0, 0}.
            score = result == 0 && app.util.AppUtils.isItemSessionDue(context, appId, topicIndex, status) ? -6 : 0;
            bonus = 0;
        }
        return new int[]{score, bonus};
    }

    /**
     * Maps the phrase's ManWoman values 1 to 8 to the matching addressing_type string. Any other
     * value, or no phrase row, gives null.
     */
    public static String getAddressingType(Context context, int phraseId) {
        Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select ManWoman from Phrases where PhraseID = " + phraseId);
        String name = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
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
            // Joins the two per-language translation tables on the item id, after both databases
            // are attached. Both entries stay null when either language lacks the item.
            String query = "Select l.LanguageTranslation, p.LanguageTranslation from (Select * from " + firstDataBase + translationTable + " where "
                    + itemName + " = " + itemId + ") as l Join " + secondDataBase + translationTable + " as p on p." + itemName + " = l." + itemName;
            BaseDatabase database;
            if (appId == 2) {
                database = WordsDatabase.getInstance(context);
            } else {
                database = PhrasesDatabase.getInstance(context);
            }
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

    /**
     * Reads the status from refreshStatus for getCurrentIndex's course. Returns true when getFlags
     * is 0, or when the kind is not 3, 4 or 5 and the state is neither 6 nor 12. Example: flags 1,
     * kind 2, state 6 gives false, while flags 1, kind 2, state 1 gives true.
     */
    public static boolean needsSubscription(Context context) {
        TransferTask fromFile = SubscriptionManager.getInstance(context).refreshStatus(getCurrentIndex(context));
        return fromFile.getFlags() == 0 || (fromFile.getKind() != 3 && fromFile.getKind() != 4 && fromFile.getKind() != 5 && fromFile.getState() != 6 && fromFile.getState() != 12);
    }

    /**
     * Devices where the tablete integer resource is nonzero may rotate freely. Elsewhere free
     * rotation needs an orientation mode other than 1 together with isDashFirstStart for 2;
     * otherwise portrait is locked.
     */
    public static void setOrientationForDevice(Activity context) {
        setOrientation(context, context.getResources().getInteger(R.integer.tablete) != 0
                || (AppPreferences.getSettingsForCurrentUser(context).getOrientationMode() != 1 && AppPreferences.isDashFirstStart(context, 2))
                ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Returns two fixed options: flt_28 with value 0 and flt_29 with value 1.
     */
    public static ArrayList<FilterOption> getFilterOptions2(Context context) {
        ArrayList<FilterOption> list = new ArrayList<>();
        list.add(new FilterOption(context.getResources().getString(R.string.flt_28), 0));
        list.add(new FilterOption(context.getResources().getString(R.string.flt_29), 1));
        return list;
    }

    /**
     * Scores how closely gap matches a token of the lowercased title: the best ratio of gap length
     * to token length among tokens containing gap. In the current language the title is split at
     * spaces. Otherwise each listInfo entry gets a # after it, all spaces are removed, and the
     * text is split at #.
     */
    public static float computeMatchScore(String titleOfArticle, String query, String gap, ArrayList<String> listInfo, boolean inCurLanguage) {
        float res = 0;
        String tmpTitleOfArticle = titleOfArticle.toLowerCase();


        String[] arrWord;

        if (inCurLanguage) {
            arrWord = tmpTitleOfArticle.split(" ");
        } else {
            for (String info : listInfo) {
                // Example: title "ab cd" with listInfo ["b", "d"] becomes "ab# cd#", then
                // "ab#cd#", and splits into "ab" and "cd". A gap of "c" then scores 1 / 2 = 0.5.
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

        // Only when no token matched does the lowercased query count: if it contains gap the score
        // is 1, otherwise it stays 0.
        if (res == 0) {
            if (query.toLowerCase().contains(gap) || query.toLowerCase().equals(gap)) {
                res = 1;
            }
        }

        return res;
    }

    /**
     * HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not explicitly open it. A null
     * context does nothing.
     */
    public static void hideKeyboardForView(Context context, EditText editText) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (editText != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                imm.hideSoftInputFromWindow(null, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Installs on contentView the TouchDelegate from createTouchDelegate that widens v's touch
     * area by dP. A finishing activity or a null delegate skips it. A view hands touches only to
     * its own delegate, so contentView must be an ancestor of v.
     */
    public static void expandTouchArea(Activity context, View v, int dP, View contentView) {
        if (!context.isFinishing()) {
            TouchDelegate needExpand = createTouchDelegate(context, v, dP);
            if (needExpand != null) {
                contentView.setTouchDelegate(needExpand);
            }
        }
    }

    /**
     * Requests the orientation first. When AppPreferences.isScreenState is true, the window is
     * also switched to full screen.
     */
    public static void setOrientation(Activity activity, int ornt) {
        activity.setRequestedOrientation(ornt);
        if (AppPreferences.isScreenState(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // Returns the number of subtopics inside and outside the unlocked levels of a topic.
    public static int[] getSubtopicCounts(Context context, int appId, int topicIndex) {
        int[] counts = new int[2];
        String levelIds = new LevelStates(context).getUnlockedLevelIds(appId);
        // levelIds from getUnlockedLevelIds is pasted into both IN lists. A subtopic with groups
        // in both unlocked and locked levels is counted only in the first number, because the
        // second query excludes any subtopic found in the first.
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
            // Only the row counts are used; each grouped row stands for one subtopic.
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

    /**
     * Searches the getGameList result, called with getBaseLanguageId's id, the topic and the fixed
     * values 8, 0, 0 and 10, for the entry whose id equals subTopicIndex. Returns an empty string
     * when none matches.
     */
    public static String getNameOfSubTopic(Context context, int topicIndex, int subTopicIndex) {
        ArrayList<LessonItem> list = getGameList(context, getBaseLanguageId(context), topicIndex, 8, 0, 0, 10);
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == subTopicIndex) return list.get(i).getName();
            }
        }
        return "";
    }

    /**
     * Uses the same tokenizing and ratio as computeMatchScore but has no query fallback, so a
     * title without a matching token scores 0.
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

    /**
     * A stored version below 2 makes it call setAlphabetResourcesVersion and return true. Version
     * 2 or above returns false.
     */
    public static boolean checkAndUpgradeVersion(Context context) {
        int currentVersion = AppPreferences.getAlphabetResourcesVersion(context);
        if (currentVersion < 2) {
            AppPreferences.setAlphabetResourcesVersion(context);
            return true;
        }
        return false;
    }

    /**
     * Returns false only when refreshStatus for getCurrentIndex's course gives a non-null status
     * of kind 5. A null context or a null status counts as not blocked.
     */
    public static boolean isNotBlocked(Context context) {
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
            characters.add(i, Character.toLowerCase(text.charAt(i)));
        }
        Iterator<Character> iterator = characters.iterator();
        String res = "";
        while (iterator.hasNext()) {
            res = res + iterator.next().toString();
        }
        return res;
    }

    /**
     * Maps a few codes, compared in lowercase, to Locale objects. The -r forms become a language
     * plus region, plain "en" becomes British English, and the bs and sr forms pass Latn as the
     * locale variant, not as a script. Any other code goes to new Locale as is, so a code such as
     * "de-at" becomes a language of "de-at" with no region.
     */
    public static Locale parseLocale(String code) {
        Locale locale;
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
                locale = new Locale(code);
                break;
        }
        return locale;
    }

    /**
     * App 1 maps to the alphabet database and 3 to phrases. Every other value, 2 included, maps to
     * words.
     */
    public static BaseDatabase getDatabaseForApp(Context context, int app) {
        BaseDatabase database;
        switch (app) {
            case 1:
                database = AlphabetDatabase.getInstance(context);
                break;
            case 3:
                database = PhrasesDatabase.getInstance(context);
                break;
            default:
                database = WordsDatabase.getInstance(context);
        }
        return database;
    }

    /**
     * Returns the word's part-of-speech id from the attached Words_ database for
     * getBaseLanguageId's id, or 0 when there is no row.
     */
    public static int getWordPosId(Context context, int wordId) {
        BaseDatabase wordsDatabase = WordsDatabase.getInstance(context);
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

    /**
     * Returns true when id is among the LanguageIDs with an alphabet descriptor (AppID 1,
     * DescriptorID 1). The full list is read on every call, and a null id never matches.
     */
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
        return result.contains(id);
    }

    /**
     * Reads an asset file whole as UTF-8 text into a buffer sized by available(). If the file
     * cannot be opened or read, it prints the stack trace and returns null.
     */
    public static String readAsset(Context context, String fileName) {
        try {
            InputStream stream = context.getAssets().open(fileName);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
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
            ZipFile archive = new ZipFile(path);
            // Only an existing, non-empty file that zip4j accepts as a zip is extracted. An
            // encrypted archive gets its password from AssetFiles first.
            if (archive.getFile().exists() && archive.getFile().length() > 0L && archive.isValidZipFile()) {
                if (archive.isEncrypted()) {
                    archive.setPassword(AssetFiles.getZipPassword());
                }
                // Entries are written into the directory that holds the archive.
                archive.extractAll(new File(path).getParent());
                extracted = true;
            }
        } catch (Exception e) {
        }
        // The archive is deleted whether or not extraction worked, so after a failure it has to be
        // obtained again.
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
        // Word groups are refreshed before phrase groups, both with groupsRemoved false.
        refreshWordGroups(context, false);
        refreshPhraseGroups(context, false);
    }

    /* The same helpers as in app.util.AppUtils and utils.AppUtils, under the names the callers of this class use. */

    public static void addIfAbsent(Context context, int param, String suggestion, boolean strictMatch) {
        app.util.AppUtils.addIfAbsent(context, param, suggestion, strictMatch);
    }

    public static void animateScale(View view, float from, float to, boolean reverse) {
        app.util.AppUtils.animateScale(view, from, to, reverse);
    }

    public static void animateTextColor(TextView textView, int fromColor, int toColor) {
        // Unlike the two-argument overload above, the start color is passed in rather than read
        // from the view.
        app.util.AppUtils.animateTextColor(textView, fromColor, toColor);
    }

    public static void applyDefaultSettings(Context context) {
        app.util.AppUtils.applyDefaultSettings(context);
    }

    public static void applyNightMode(Context context) {
        app.util.AppUtils.applyNightMode(context);
    }

    public static boolean areLanguagesSimilar(Context context) {
        return app.util.AppUtils.areLanguagesSimilar(context);
    }

    public static ArrayList<FilterOption> buildFilterItems(Context con, int experience) {
        return app.util.AppUtils.buildFilterItems(con, experience);
    }

    public static ArrayList<FilterOption> buildSortItems(Context con) {
        return app.util.AppUtils.buildSortItems(con);
    }

    public static boolean canShowOffer(Context context) {
        return app.util.AppUtils.canShowOffer(context);
    }

    public static void changeTextAnimated(TextViewCustom view, String text, long duration) {
        app.util.AppUtils.changeTextAnimated(view, text, duration);
    }

    public static void checkLanguagesSetup(Context context) {
        utils.AppUtils.checkLanguagesSetup(context);
    }

    public static String concatNonNull(String one, String two, String three) {
        // getTranslation and buildTranslationText join prefix, word and suffix through this call.
        return utils.AppUtils.concatNonNull(one, two, three);
    }

    public static boolean createDirectory(String path) {
        return app.util.AppUtils.createDirectory(path);
    }

    public static TouchDelegate createTouchDelegate(Context ctx, View bigView, int bigEdgeSize) {
        // Supplies the delegate that the four-argument expandTouchArea installs on its content
        // view.
        return app.util.AppUtils.createTouchDelegate(ctx, bigView, bigEdgeSize);
    }

    public static Bitmap decodeRotatedBitmap(int check, String filePath) {
        return app.util.AppUtils.decodeRotatedBitmap(check, filePath);
    }

    public static void deleteNotification(Context context, int type, int notification_type, int language) {
        app.util.AppUtils.deleteNotification(context, type, notification_type, language);
    }

    public static void deleteProfileImages(Activity context) {
        app.util.AppUtils.deleteProfileImages(context);
    }

    public static int dpToPx(float dp) {
        return app.util.AppUtils.dpToPx(dp);
    }

    public static void expandTouchArea(Activity activity, View view, int direction) {
        // This three-argument overload takes no content view; the work is done in
        // app.util.AppUtils.
        app.util.AppUtils.expandTouchArea(activity, view, direction);
    }

    public static String formatFullName(WordInfo fullName) {
        return app.util.AppUtils.formatFullName(fullName);
    }

    public static String formatNumber(Context context, int levelID) {
        return app.util.AppUtils.formatNumber(context, levelID);
    }

    public static String formatPrice(Context context, String currencyCode, long priceMicros) {
        return app.util.AppUtils.formatPrice(context, currencyCode, priceMicros);
    }

    public static String formatTimestamp(long timestamp, String format) {
        return app.util.AppUtils.formatTimestamp(timestamp, format);
    }

    public static int[] getAdjustedLocation(Activity activity, View view) {
        return app.util.AppUtils.getAdjustedLocation(activity, view);
    }

    public static ArrayList<String> getAllProductIds(Context context) {
        // Supplies the second part of the list getLanguageNames returns.
        return utils.AppUtils.getAllProductIds(context);
    }

    public static ArrayList<String> getAllSubscriptionIds() {
        // Supplies the second part of the list getDefaultNames returns.
        return app.util.AppUtils.getAllSubscriptionIds();
    }

    public static int getAppliedLanguage(Context context) {
        return app.util.AppUtils.getAppliedLanguage(context);
    }

    public static ArrayList<Integer> getAvailableLanguageIds(Context context) {
        return app.util.AppUtils.getAvailableLanguageIds(context);
    }

    public static int getCurrentIndex(Context context) {
        // The id it returns names the per-language databases attached by getTranslation,
        // getIdsForQuery and getPosTranslations, and the LanguageID of most translation queries
        // above.
        return app.util.AppUtils.getCurrentIndex(context);
    }

    public static int getDaysRemaining() {
        return app.util.AppUtils.getDaysRemaining();
    }

    public static Calendar getDefaultCalendar() {
        return app.util.AppUtils.getDefaultCalendar();
    }

    public static LevelInfo getDefaultCategory(Context context, Integer type, Integer languageId) {
        return app.util.AppUtils.getDefaultCategory(context, type, languageId);
    }

    public static long getDelayMillis(Context context) {
        return app.util.AppUtils.getDelayMillis(context);
    }

    public static int getDescriptorParam(Context context, int appID, int languageID) {
        // Supplies the level limits used by getLearnedCounts and getRemainingCount.
        return app.util.AppUtils.getDescriptorParam(context, appID, languageID);
    }

    public static int getDescriptorStatus(Context context, int appId, int language) {
        return app.util.AppUtils.getDescriptorStatus(context, appId, language);
    }

    public static ArrayList<FavoriteItem2> getFavorites(Context context) {
        return utils.AppUtils.getFavorites(context);
    }

    public static int[] getFeatureFlags(Context context, int type) {
        return app.util.AppUtils.getFeatureFlags(context, type);
    }

    public static ArrayList<FilterOption> getFilterOptions(Context context) {
        return app.util.AppUtils.getFilterOptions(context);
    }

    public static ArrayList<LessonItem> getGameList(Context activity, int languageID, int typeId, int unitListID, int unitID, int sectionID, int unitListCount) {
        // getLessons passes its topicId in the languageID position and 2 or 3 as typeId.
        // getNameOfSubTopic passes getBaseLanguageId's id there.
        return app.util.AppUtils.getGameList(activity, languageID, typeId, unitListID, unitID, sectionID, unitListCount);
    }

    public static int getItemWidth(Context context, RecyclerView list) {
        return app.util.AppUtils.getItemWidth(context, list);
    }

    public static String getLanguageCode(Context context, int languageID) {
        // Its code is what applyLocale hands to parseLocale and LocaleHelper.
        return app.util.AppUtils.getLanguageCode(context, languageID);
    }

    public static int getLanguageId2(Context context) {
        // Its id selects the course in most queries above, among them LevelsState, Media,
        // progressAbc and favorites.
        return app.util.AppUtils.getLanguageId2(context);
    }

    public static int getLanguageIdByCode(Context context, String code) {
        return app.util.AppUtils.getLanguageIdByCode(context, code);
    }

    public static ArrayList<LanguageOption> getLanguageOptions(Context context) {
        // getLearnedCounts returns the size of this list as its third value.
        return app.util.AppUtils.getLanguageOptions(context);
    }

    public static String getLanguageTitle(Context context, int languageId) {
        return app.util.AppUtils.getLanguageTitle(context, languageId);
    }

    public static String getLanguageTitleTranslation(Context context, int languageIdFrom, int languageIdTo) {
        return app.util.AppUtils.getLanguageTitleTranslation(context, languageIdFrom, languageIdTo);
    }

    public static long getLatestTime() {
        return app.util.AppUtils.getLatestTime();
    }

    public static ArrayList<FilterOption> getLevels(Context context, int appID) {
        return app.util.AppUtils.getLevels(context, appID);
    }

    public static String getLocalizedString(Context context, int resc_id) {
        return app.util.AppUtils.getLocalizedString(context, resc_id);
    }

    public static String getLoginProviderName(Context context) {
        return utils.AppUtils.getLoginProviderName(context);
    }

    public static String getMediaFolderName(Integer type) {
        // needsAudioDownload joins this name directly with a type id to build sound folder paths.
        return app.util.AppUtils.getMediaFolderName(type);
    }

    public static long getNetworkTime() {
        return app.util.AppUtils.getNetworkTime();
    }

    public static ArrayList<String> getOnePremiumProductIds() {
        // Supplies the first part of the list getLanguageNames returns.
        return utils.AppUtils.getOnePremiumProductIds();
    }

    public static ArrayList<String> getOneSubscriptionIds() {
        // Supplies the first part of the list getDefaultNames returns.
        return app.util.AppUtils.getOneSubscriptionIds();
    }

    public static int getParamId(Context context, int appId, int languageId) {
        // getLearnedCounts pairs it with getDescriptorParam and uses the lower of the two values.
        return app.util.AppUtils.getParamId(context, appId, languageId);
    }

    public static ArrayList<ListedScoredEntry> getPhraseSearchItems(Context context) {
        return app.util.AppUtils.getPhraseSearchItems(context);
    }

    public static int getSdkVersionValue(Context context) {
        return app.util.AppUtils.getSdkVersionValue(context);
    }

    public static int getStoredIndex(Context context) {
        return app.util.AppUtils.getStoredIndex(context);
    }

    public static ArrayList<FilterOption> getSubtopicsByTopics(Context context, int selectedAppID, ArrayList<Integer> selectedTopicIndexes) {
        return app.util.AppUtils.getSubtopicsByTopics(context, selectedAppID, selectedTopicIndexes);
    }

    public static int getTopicIdForPresentation(Context context, int appID, int presentationID) {
        return app.util.AppUtils.getTopicIdForPresentation(context, appID, presentationID);
    }

    public static ArrayList<FilterOption> getTopics(Context context, int appID) {
        return app.util.AppUtils.getTopics(context, appID);
    }

    public static String getTransliteration(Context context, int languageId, int type, int itemId) {
        return app.util.AppUtils.getTransliteration(context, languageId, type, itemId);
    }

    public static String getUserDocId(FirebaseUser profile) {
        return app.util.AppUtils.getUserDocId(profile);
    }

    public static void handleNotificationIntent(Intent intent, Context context) {
        app.util.AppUtils.handleNotificationIntent(intent, context);
    }

    public static boolean hasAnyAccessRight(Context context) {
        return app.util.AppUtils.hasAnyAccessRight(context);
    }

    public static boolean hasChallengeAlphabet(Context context) {
        return app.util.AppUtils.hasChallengeAlphabet(context);
    }

    public static boolean hasRandomImages(Context context, int currentLanguageId, int appId, int groupId) {
        return utils.AppUtils.hasRandomImages(context, currentLanguageId, appId, groupId);
    }

    public static boolean isDevelopmentBuild(Context context) {
        return app.util.AppUtils.isDevelopmentBuild(context);
    }

    public static boolean isFlaggedCode(int code) {
        return app.util.AppUtils.isFlaggedCode(code);
    }

    public static boolean isFreshInstall(Context context) {
        return app.util.AppUtils.isFreshInstall(context);
    }

    public static boolean isRtlLanguageId(Context con, int languageId) {
        return app.util.AppUtils.isRtlLanguageId(con, languageId);
    }

    public static boolean isLowMemoryDevice(Context context) {
        return app.util.AppUtils.isLowMemoryDevice(context);
    }

    public static boolean isNotExcludedType(int typeId) {
        return app.util.AppUtils.isNotExcludedType(typeId);
    }

    public static boolean isNotPurchased(Context context) {
        return app.util.AppUtils.isNotPurchased(context);
    }

    public static boolean isRtlChar(char chr) {
        return utils.AppUtils.isRtlChar(chr);
    }

    public static boolean isNativeLanguageRtl(Context context) {
        return app.util.AppUtils.isNativeLanguageRtl(context);
    }

    public static boolean isSeparateApp(Context context) {
        // needsAudioDownload and updateStoreLabels decide on this value.
        return utils.AppUtils.isSeparateApp(context);
    }

    public static boolean isSpecialCourse(Context context) {
        return utils.AppUtils.isSpecialCourse(context);
    }

    public static boolean isSubscribed(Context context) {
        return app.util.AppUtils.isSubscribed(context);
    }

    public static boolean isValidEmail(CharSequence target) {
        return utils.AppUtils.isValidEmail(target);
    }

    public static void loadUserProfile(Context context) {
        app.util.AppUtils.loadUserProfile(context);
    }

    public static int mapTypeCategory(int category, int value) {
        return app.util.AppUtils.mapTypeCategory(category, value);
    }

    public static void openStoreListing(Context context) {
        app.util.AppUtils.openStoreListing(context);
    }

    public static SlotConfig parseDebounceResponse(String response) {
        return app.util.AppUtils.parseDebounceResponse(response);
    }

    public static void refreshPhraseGroups(Context applicationContext, boolean groupsRemoved) {
        // refreshAll calls this with groupsRemoved false, after refreshWordGroups.
        app.util.AppUtils.refreshPhraseGroups(applicationContext, groupsRemoved);
    }

    public static void refreshWordGroups(Context applicationContext, boolean groupsRemoved) {
        // refreshAll calls this first, with groupsRemoved false.
        app.util.AppUtils.refreshWordGroups(applicationContext, groupsRemoved);
    }

    public static String removeFieldPrefix(String value) {
        return utils.AppUtils.removeFieldPrefix(value);
    }

    public static float roundFloat(float number, int scale) {
        return app.util.AppUtils.roundFloat(number, scale);
    }

    public static void saveCounts(Context context) {
        app.util.AppUtils.saveCounts(context);
    }

    public static void saveLevelStatuses(Context context, Integer appID) {
        app.util.AppUtils.saveLevelStatuses(context, appID);
    }

    public static void saveProfileImages(Activity activity, Bitmap bitmap) {
        app.util.AppUtils.saveProfileImages(activity, bitmap);
    }

    public static void scheduleNotifications(Context context, int userIsInLanguageID) {
        utils.AppUtils.scheduleNotifications(context, userIsInLanguageID);
    }

    public static void setLanguageSelected(Context context, int languageID) {
        utils.AppUtils.setLanguageSelected(context, languageID);
    }

    public static boolean shouldShowRating(Context con) {
        return app.util.AppUtils.shouldShowRating(con);
    }

    public static ArrayList<Character> sortLetters(Context context, ArrayList<Character> letters) {
        return app.util.AppUtils.sortLetters(context, letters);
    }

    public static void tintDrawableForTheme(Context context, Drawable drawable) {
        app.util.AppUtils.tintDrawableForTheme(context, drawable);
    }

    public static Spanned toSpanned(String htmlText) {
        return utils.AppUtils.toSpanned(htmlText);
    }

    /* Also defined in app.util.AppUtils. */

    public static String formatDate(long time, String pattern) {
        return app.util.AppUtils.formatDate(time, pattern);
    }

    public static int getBaseLanguageId(Context context) {
        // Its id picks the language for part-of-speech names, word part-of-speech lookups and
        // subtopic names above.
        return app.util.AppUtils.getBaseLanguageId(context);
    }

    public static char getInitialChar(String text) {
        return app.util.AppUtils.getInitialChar(text);
    }

    public static ArrayList<String> getMiddleSigns(Context context, int language) {
        return app.util.AppUtils.getMiddleSigns(context, language);
    }

    public static boolean hasNoPhraseSpaces(Context context, int language) {
        return app.util.AppUtils.hasNoPhraseSpaces(context, language);
    }

    public static boolean isRtl(Context context) {
        return app.util.AppUtils.isRtl(context);
    }

    public static boolean isUserLoggedIn(Context context) {
        return app.util.AppUtils.isUserLoggedIn(context);
    }

    public static void showFragmentWithAnimation(FragmentActivity activity, Fragment fragment) {
        app.util.AppUtils.showFragmentWithAnimation(activity, fragment);
    }

    /* Helpers of app.util.AppUtils under the names this class's callers use. */

    public static String getFavoriteKey(Context context, String fid) {
        return app.util.AppUtils.getFavoriteKey(context, fid);
    }

    public static String getNameById(Context context, int appId, int gameId) {
        return app.util.AppUtils.getNameById(context, appId, gameId);
    }

    public static int getLayoutMode(Context context) {
        return app.util.AppUtils.getLayoutMode(context);
    }

    public static String getBeeAnimationFile(float progress) {
        return app.util.AppUtils.getBeeAnimationFile(progress);
    }

    public static int getMonthId(Context context) {
        return app.util.AppUtils.getMonthId(context);
    }

    public static boolean shouldShowWeeklyReminder(Context context, int count, boolean shown) {
        return app.util.AppUtils.shouldShowWeeklyReminder(context, count, shown);
    }

    public static boolean shouldShowEndGame20k(Context context, int count, boolean shown) {
        return app.util.AppUtils.shouldShowEndGame20k(context, count, shown);
    }

    public static void openLink(Activity activity, String url) {
        // shareApp sends its share address through here.
        app.util.AppUtils.openLink(activity, url);
    }

    public static void showFragmentByTag(FragmentActivity activity, String tag, boolean animate) {
        app.util.AppUtils.showFragmentByTag(activity, tag, animate);
    }

    public static boolean copyAsset(Context context, int appId, String fileName, int type) {
        return app.util.AppUtils.copyAsset(context, appId, fileName, type);
    }

    public static boolean unpackFile(String zipPath) {
        return app.util.AppUtils.unpackFile(zipPath);
    }

    public static void refreshNotifications(Context context) {
        app.util.AppUtils.refreshNotifications(context);
    }

    public static boolean skipsCourseSelection(Context context) {
        return app.util.AppUtils.skipsCourseSelection(context);
    }

    public static Integer getLayoutDirection(Context context) {
        return app.util.AppUtils.getLayoutDirection(context);
    }

    public static int getSelectedLanguage(Context context) {
        return app.util.AppUtils.getSelectedLanguage(context);
    }

    public static long getPriceMicros(Context context, SkuDetails details) {
        return app.util.AppUtils.getPriceMicros(context, details);
    }

    public static int getDiscountPercent(Context context, SkuDetails details, SkuDetails discountedDetails) {
        return app.util.AppUtils.getDiscountPercent(context, details, discountedDetails);
    }

    public static boolean hasDescriptor(Context context, int appId, int languageId) {
        // isOnboardingComplete calls it with app id 3 to decide whether the level check applies.
        return app.util.AppUtils.hasDescriptor(context, appId, languageId);
    }

    /**
     * True when the device's language is written right to left.
     */
    public static boolean isRtl() {
        // This overload needs no context and takes its answer from isRtlLocale, while
        // isRtl(Context) above is answered by app.util.AppUtils.
        return isRtlLocale();
    }

    /* More helpers of app.util.AppUtils under the names this class's callers use. */

    public static void showWrongAnswerDialog(Context context, String message) {
        // The empty title is shown as is, since showErrorDialog replaces only a null title.
        showErrorDialog(context, "", message);
    }

    /**
     * Checks the address with the e-mail checking service; the reply goes to the listener.
     */
    public static void fetchEmailInfo(Context context, String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Forwards to checkEmail, which bears a different name from this method.
        app.util.AppUtils.checkEmail(context, email, listener, errorListener);
    }

    public static void logEvent(Context context, int index, int itemId, int titleId, String titleTranslation, String collectionTranslation) {
        // The five values are forwarded in the same order.
        app.util.AppUtils.logEvent(context, index, itemId, titleId, titleTranslation, collectionTranslation);
    }
}
