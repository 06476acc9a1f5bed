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
import language.LanguageOption;
import media.RandomMedia;
import app.model4.LessonItem;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import util.ReviewData.ReviewItem;
import vocabulary.WordInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static class ItemBundle {
        public int count;
        public ArrayList<ReviewItem> items = new ArrayList<>();

        public ItemBundle(int count, ArrayList<ReviewItem> items) {
            this.count = count;
            this.items = items;
        }

        public static int getCount(ItemBundle instance) {
            return instance.count;
        }

        public static ArrayList getItems(ItemBundle instance) {
            return instance.items;
        }
    }

    /**
     * Words come before phrases in the result, and a null or empty bundle contributes nothing.
     */
    public static ArrayList<ReviewItem> getReviewItems(Context context, int topicId, ArrayList<int[]> array) {

        ItemBundle words = getUnlockStatus(context, 2, topicId, array);
        ItemBundle phrases = getUnlockStatus(context, 3, topicId, array);

        ArrayList<ReviewItem> data = new ArrayList<>();
        if (ItemBundle.getItems(words) != null && !ItemBundle.getItems(words).isEmpty()) {
            data.addAll(ItemBundle.getItems(words));
        }
        if (ItemBundle.getItems(phrases) != null && !ItemBundle.getItems(phrases).isEmpty()) {
            data.addAll(ItemBundle.getItems(phrases));
        }

        return data;
    }

    public static String getWordMeaning(Context context, int wordId) {

        String result = null;

        // Returns null when the word has no row.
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
     * Returns true when the user is not subscribed to the current language or it has no descriptor
     * 3. Otherwise it is true only when LevelsState has a row for AppID 3 in State 2. A null
     * cursor counts as not finished.
     */
    public static boolean isOnboardingComplete(Context context) {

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
                finished = false;
            }
        }

        return finished;
    }

    public static void scheduleNotification(Context context, Notification notification, int id, long delay) {

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.ID_KEY, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_KEY, notification);

        // With FLAG_CANCEL_CURRENT, a new call with the same id cancels the earlier PendingIntent,
        // so only the newest notification extras stay scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // AlarmManager.RTC takes an absolute wall-clock time in milliseconds and does not wake
            // the device.
            alarmManager.set(AlarmManager.RTC, delay, pendingIntent);
        }
    }

    /**
     * The body is a JSON object with product_id, package_name and purchase_token. If building it
     * throws, no request is sent and neither listener is called.
     */
    public static void verifyPurchase(Context context, String productId, String purchaseToken, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("product_id", productId);
            jsonBody.put("package_name", context.getPackageName());
            jsonBody.put("purchase_token", purchaseToken);

            StringRequest loginRequest = new StringRequest(Request.Method.POST, "https://receipt-check.example/product", responseListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> valuesMap = new HashMap<>();
                    valuesMap.put("Content-Type", "application/json");
                    return valuesMap;
                }

                @Override
                public byte[] getBody() {
                    try {
                        return jsonBody.toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception ignored) {
                        return null;
                    }
                }
            };
            // A new Volley queue is created for every call.
            Volley.newRequestQueue(context).add(loginRequest);
        } catch (JSONException e) {
        }
    }

    /**
     * The list returned for appId 2 gets the appId 3 games appended, so it must be non-null and
     * mutable.
     */
    public static ArrayList<LessonItem> getLessons(Context context, int topicId, int appId, int group, int level, int order) {
        ArrayList<LessonItem> data = getGameList(context, topicId, 2, appId, group, level, order);
        data.addAll(getGameList(context, topicId, 3, appId, group, level, order));
        return data;
    }

    /**
     * Same ordering as getReviewItems, but built from getUnlockStatusAll.
     */
    public static ArrayList<ReviewItem> getPracticeItems(Context context, int topicId, ArrayList<int[]> array) {

        ItemBundle words = getUnlockStatusAll(context, 2, topicId, array);
        ItemBundle phrases = getUnlockStatusAll(context, 3, topicId, array);

        ArrayList<ReviewItem> data = new ArrayList<>();
        if (ItemBundle.getItems(words) != null && !ItemBundle.getItems(words).isEmpty()) {
            data.addAll(ItemBundle.getItems(words));
        }

        if (ItemBundle.getItems(phrases) != null && !ItemBundle.getItems(phrases).isEmpty()) {
            data.addAll(ItemBundle.getItems(phrases));
        }

        return data;
    }

    /**
     * appId 2 reads the words tables and databases, and any other value reads the phrases ones.
     * The item is first mapped to a translation id through Presentations, then looked up in the
     * attached target database.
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
        // The attach must come before the second query, which names the table with the attached
        // schema. Example: targetLanguageId 7 with appId 2 gives "Words_7.WordTranslations".
        db.attachDatabase(context, target);

        // When Presentations has no row, the lookup runs with translation id 0.
        int translationId = 0;
        Cursor cursor = db.rawQuery("Select Translation" + tableId + " from Presentations where " + tableId + " = " + itemId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationId = cursor.getInt(0);
            }
            cursor.close();
        }

        String pattern = "Select LanguageTranslation, Prefix, Suffix from " + target + translationHelperDB + " where " + tableId + " = " + translationId + " and LanguageID = " + targetLanguageId;
        String pattern2 = "Select LanguageTranslation from " + target + translationHelperDB + " where " + tableId + " = " + translationId + " and LanguageID = " + targetLanguageId;
        cursor = db.rawQuery(appId == 2 ? pattern : pattern2);
        // When no translation row exists, the caller gets the four-letter string "null", not a
        // null reference.
        String translation = "null";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                if (appId == 2) {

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

    public static String[] getMediaInfo(Context context, int mediaId) {

        String[] result = null;
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        // Returns InfoS2 of the media and InfoS1 of its parent row for the current language, in
        // that order. Returns null when no row matches.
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

    public static boolean isSupportedLanguage(Context context) {
        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(80, 16, 21, 24, 34, 53, 49, 48));
        return list.contains(AppUtils.getLanguageId2(context));
    }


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
     * Later checks overwrite earlier ones, so the highest count from 1 to 3 in either bundle wins.
     * Example: words 3 and phrases 1 give 3. Counts outside 1 to 3 leave 0.
     */
    public static int getMaxState(Context context, int appId, ArrayList<int[]> array) {

        ItemBundle words = getUnlockStatus(context, 2, appId, array);
        ItemBundle phrases = getUnlockStatus(context, 3, appId, array);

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

    public static ArrayList<String> getLanguageNames(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getOnePremiumProductIds());
        list.addAll(getAllProductIds(context));
        return list;
    }

    public static Integer getDrawableId(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resourceId != 0) {
            return resourceId;
        } else {
            // If the fallback is also missing, getIdentifier returns 0.
            return context.getResources().getIdentifier("item_transparency", "drawable", context.getPackageName());
        }
    }

    public static String buildTranslationText(WordInfo info) {
        String prefixString = info.getPrefix() ;
        String suffixString = info.getSuffix() ;
        return AppUtils.concatNonNull(prefixString, info.getWord(), suffixString);
    }

    //checks whether the default locale's display name starts with a right-to-left character
    public static boolean isRtlLocale() {
        boolean isRTLLocal = false;

        try {
            // An empty display name throws here, and the catch turns that into false.
            int directionality = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
            isRTLLocal = directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        } catch (Exception ignored) {
        }

        return isRTLLocal;
    }

    /**
     * Returns the bundle count when it is 1, 2 or 3, and 0 otherwise.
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

    public static ArrayList<String> getDefaultNames() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getOneSubscriptionIds());
        list.addAll(getAllSubscriptionIds());
        return list;
    }

    /**
     * Returns a pause in the same unit as soundDuration and the timing values, whose order in the
     * array is maxPause, initialPause, charPause, hintPause, pronounce. With sound, types 0 and 1
     * give soundDuration + 500 + pronounce, type 2 also adds hintPause, and any other type adds
     * 1000. Without sound, types 0 to 2 skip the 500 and are capped at maxPause.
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

        long result = soundDuration;
        result += soundDuration > 0L ? 500L : 0L;

        long wordPause = 0;
        if (word != null && !word.isEmpty()) {
            wordPause = (long) ((float) word.length() * charPause);  //text time depends on the length of the word
        }

        switch (answerType) {
            case 0:
            case 1:
                // Example: the word "house" with charPause 100, initialPause 800 and maxPause 2000
                // gives min(2000, 500 + 800) = 1300.
                if (soundDuration == 0) {  //no sound duration
                    result = Math.min(maxPause, wordPause + initialPause);
                } else {
                    result += pronounce;

                }
                break;

            case 2:
                // With hintPause 1000 and the same numbers, 2300 is capped to 2000.
                if (soundDuration == 0) {  //no sound duration
                    result = Math.min(maxPause, wordPause + initialPause + hintPause);
                } else {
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
     * Returns max - min. It returns 0 when the context is null, a lookup throws, no min row is
     * found, or max is not above 0.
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

            // For languageId 1, max is 1 only when the language is available, so the result is 1 -
            // min or 0.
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

                // In this branch min starts from two zeroes, so it is never -1. Example: levels 3
                // and 5 give min 3, ParamIDs 10 and 8 give max 8, and the result is 5.
                min = Math.min(minimumA, minimumB);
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
                max = Math.min(minimumA, minimumB);
            }
        } catch (Exception ignored) {
        }

        return min != -1 && max > 0 ? max - min : 0;
    }

    public static RandomMedia getRandomMedia(Context context, int filterValue) {

        RandomMedia data = null;
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        // Candidates sit four levels below the rows whose InfoN2 equals filterValue, and only
        // those with infoN3 = 1 are used.
        String pattern = "Select MediaId, InfoS1 from Media where ParentMediaId in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaID in(Select MediaId from Media where InfoN2 = " + filterValue + "))) and infoN3 = 1 order by random()";
        Cursor cursor = db.rawQuery(pattern);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Every row is visited, and the last one whose file name is longer than 2
                // characters is kept. Since the rows come in random order, this picks a random
                // qualifying media. The result is null when none qualifies.
                while (!cursor.isAfterLast()) {
                    String filename = cursor.getString(1);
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

    public static void animateBackgroundColor(final View view, int fadeToColor) {
        // A background that is not a plain color starts from 0, which is transparent black.
        // ArgbEvaluator interpolates each channel over the 500 ms.
        int startColor = 0;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            startColor = ((ColorDrawable) background).getColor();
        }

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
     * Only files directly inside sdata and idata are removed, since File.delete fails on a
     * non-empty directory. Any exception stops the remaining steps silently.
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

            // The parent of getDatabasePath gives the app's databases directory.
            File db = new File(context.getDatabasePath("A").getParent() + "/FELData.db");
            if (db.exists()) {
                db.delete();
            }

            // The rollback journal is deleted along with the database so SQLite cannot pair a
            // leftover journal with a new file of that name.
            db = new File(context.getDatabasePath("A").getParent() + "/FELData.db-journal");
            if (db.exists()) {
                db.delete();
            }

        } catch (Exception ignored) {
        }
    }

    public static ArrayList<LanguageOption> getLanguageList(Context context) {

        //keep only the languages whose ids are in the subscribed list
        ArrayList<Integer> subscribedLanguagesId = (new UserSettings(context)).getSubscribedLanguageIds();

        ArrayList<LanguageOption> data = new ArrayList<>();

        CoursesDatabase db = CoursesDatabase.getInstance(context);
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
        // No matching rows give an empty list.
        if(data.size() > 0){
            Collections.reverse(subscribedLanguagesId);  //result follows the reversed id order
            // For each id, every option with that id is added, so the result follows the reversed
            // subscribed order. Example: subscribed [5, 9] with rows 9 and 5 yields [9, 5].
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

    public static ArrayList<String> getEndSigns(Context context, int sourceLanguageId) {

        ArrayList<String> data = new ArrayList<>();

        String pattern = "";

        int question = AppPreferences.getSettingsForCurrentUser(context).getQuestionMode();
        boolean showBaseSigns = question == 1;

        // Question mode 1 reads the rows of both languages.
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
                    endSigns = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if (endSigns != null && !endSigns.isEmpty()) {
            // Each character of the string becomes its own entry, kept in order.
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
        // Without a context the Wi-Fi value 2 is returned, not 0.
        if(context == null){
            return result;
        }




        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                boolean isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

                boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                // TRANSPORT_WIFI_AWARE only exists from API 26, so older devices skip that check.
                if(!isVpn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
                }

                // Wi-Fi alone keeps the initial 2, and Wi-Fi with cellular gives 3. Without Wi-Fi,
                // ethernet, VPN or Wi-Fi Aware gives 4 even when cellular is present. Cellular
                // alone gives 1, and anything else gives 0.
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
        float score = 0;

        // Only the phrase is lowercased, so word must already be lowercase to match. Example:
        // "Good morning" with "morn" scores 4 / 7, about 0.57. No matching token gives 0.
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

}
