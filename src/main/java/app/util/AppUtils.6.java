package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.FavoritesDatabase;
import app.database.LanguageUserDatabase;
import app.database.LevelsDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.model.ActionEvent;
import app.model.LevelInfo;
import app.progress.BeeEarnings;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvotix.french6000.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

// Static helpers for loading the user profile, looking up languages and synonyms, swapping fragments,
// date arithmetic and price discounts.
public class AppUtils
{
    public static void loadUserProfile(final Context context) {

        FirebaseUser profile = FirebaseAuth.getInstance().getCurrentUser();

        if (profile != null) {
            // The listener runs asynchronously after this method returns, so the context is used
            // later. Both a missing document and a failed read fall back to saveUsername.
            FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u_p").document(getUserDocId(profile)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {
                            Map<String, Object> data = (Map<String, Object>) document.get("profile");
                            AppPreferences.setUserNormalName(context, (String) data.get("username"));
                            EventBus.getDefault().post(new ActionEvent(104));

                        } else {
                            saveUsername(context);
                        }

                    } else {
                        saveUsername(context);

                    }

                }
            });
        }

    }

    public static void tintDrawableForTheme(Context context, Drawable drawable) {
        if (context != null) {
            int nightMode = AppPreferences.getAppearanceState(context), mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Tints only for appearance state 2, or state 3 while the system reports night mode.
            if ((nightMode == 2) || ((nightMode == 3) && (mode == Configuration.UI_MODE_NIGHT_YES))) {
                AppUtils.tintDrawable(drawable, context.getResources().getColor(R.color.dash_selected_tab_text_color));
            }
        }
    }

    public static String getUserDocId(FirebaseUser profile) {
        // The character mapping below decides which document a user reads. Changing it would point
        // existing users at different documents. A null value makes trim throw, and the null is
        // returned unchanged.
        String docId = profile.o2();
        try {
            docId = docId.trim();
            docId = docId.replaceAll("\\.", "-");
            docId = docId.replaceAll("#", "*");
            docId = docId.replaceAll("\\$", "~");
            docId = docId.replaceAll("\\[", "<");
            docId = docId.replaceAll("]", ">");
        } catch (Exception ignored) {
        }
        return docId;
    }

    public static String getLanguageTitle(Context context, int languageId) {
        // "Undefined" is returned for a null context, no row, or any exception.
        String languageName = "Undefined";
        if (context != null) {
            try {
                Cursor cursor = CoursesDatabase.getInstance(context).query("SELECT LanguageTitle from LanguageTranslations WHERE LanguageIDFrom = " + languageId + " and LanguageIDTo = " + AppUtils.getCurrentIndex(context));
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        languageName = cursor.getString(0);
                    }

                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return languageName;
    }

    public static int getSubtopicId(Context context, int type, int id) {
        new StringBuilder().append(type).append(" ").append(id);
        String query = "Select SubtopicID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in(Select PresentationID from Presentations where "
                + (type == 2 ? "WordID" : "PhraseID") + " = " + id + "))";
        new StringBuilder().append(type).append(" ").append(query);
        // Type 2 searches words, and any other type searches phrases. Only the first row is read,
        // and no row gives -1.
        Cursor cursor = (type == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context)).rawQuery(query);
        int subtopicId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                subtopicId = cursor.getInt(0);
            }
            cursor.close();
        }
        return subtopicId;
    }

    public static ArrayList<String> loadSlangs(Context context) {
        ArrayList<String> list = new ArrayList<>();

        try {
            AssetManager assetManager = context.getAssets();

            if (assetManager != null) {

                InputStream inputStream = assetManager.open("slangs.txt");

                Scanner scanner = new Scanner(inputStream);
                // Tokens are split on whitespace, so a multi-word line becomes separate entries.
                // Collections.sort is stable, so entries of equal length keep their file order. An
                // exception returns whatever was read so far.
                while (scanner.hasNext()) {

                    list.add(scanner.next().trim());
                }

                scanner.close();
                inputStream.close();
            }

            //First order the list so we get the biggest one first
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1.length() == o2.length())
                        return 0;
                    else if (o1.length() > o2.length())
                        return -1;
                    else
                        return 1;
                }
            });
        } catch (Exception e) {
        }

        return list;
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate() keeps the tint from spreading to other drawables that share the same
            // constant state.
            DrawableCompat.setTintList(DrawableCompat.wrap(drawable).mutate(), ColorStateList.valueOf(color));
        }
    }

    public static boolean createDirectory(String path) {
        File pathToSave = new File(path);
        if (!pathToSave.isDirectory()) {
            return pathToSave.mkdirs();
        }

        // false also means the directory already existed, so false alone does not signal a
        // failure.
        return false;
    }

    public static void fetchCountry(final Context context, Response.Listener<String> listener) {

        Request<String> stringRequest = new StringRequest(Request.Method.GET, "https://getcountry.example/", listener, null);
        // Initial timeout 0 with one retry. With a null error listener, a failure reaches no
        // callback. Each call builds a new request queue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Volley.newRequestQueue(context).add(stringRequest);
    }

    public static ArrayList<String> getSynonyms(Context context, String text, int languageId) {
        ArrayList<String> list = new ArrayList<>();
        try {
            String searchText = text.trim();
            // The text must sit between two '#' delimiters, so only whole entries match. Double
            // quotes are doubled to stay inside the SQL string literal.
            Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select Synonyms from GroupSynonyms where LanguageID = " + languageId + " and Synonyms like \"%#" + searchText.replace("\"", "\"\"") + "#%\"");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    String records = "";
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        records = records + cursor.getString(0);
                        cursor.moveToNext();
                    }

                    if (!records.isEmpty()) {
                        String[] strings = records.split("#");
                        if (strings.length > 0) {
                            list = new ArrayList<>(Arrays.asList(strings));
                        }

                        // Removes the empty and blank pieces that split leaves at leading or
                        // doubled delimiters. Duplicates are kept.
                        Iterator<String> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            String s = iterator.next();
                            if (s.trim().isEmpty()) {
                                iterator.remove();
                            }
                        }
                    }
                }

                cursor.close();
            }
        } catch (Exception ignored) {
        }

        return list;
    }

    public static void applyDefaultSettings(Context context) {
        if (context != null) {
            deleteNotification(context, 4, 7, 0);
            deleteNotification(context, 4, 8, 0);
            deleteNotification(context, 4, 9, 0);
            deleteNotification(context, 4, 10, 0);
        }
    }

    public static void applyNightMode(Context context) {
        if (context != null) {
            int nightMode = AppPreferences.getAppearanceState(context);

            // If the system reports neither yes nor no, nothing is applied. Any state other than 1
            // or 2 leaves the default night mode untouched.
            if (nightMode == -1) {//follow the system
                int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (mode == Configuration.UI_MODE_NIGHT_YES) {
                    nightMode = 2;

                } else if (mode == Configuration.UI_MODE_NIGHT_NO) {
                    nightMode = 1;

                }

            }
            if (nightMode == 1) {//day
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            } else if (nightMode == 2) {//night
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            }
        }
    }

    public static int parseCourseId(String jsonData) {
        // Stays -1 when the key is missing, its value is JSON null, or the text fails to parse.
        int courseId = -1;
        try {
            JSONObject object = new JSONObject(jsonData);
            if (!object.isNull("course_id")) {
                courseId = object.getInt("course_id");
            }
        } catch (JSONException e) {
            String m = e.getMessage() + "";
        }

        new StringBuilder().append("getCourseIdFromJson: ").append(courseId);
        return courseId;
    }

    public static String getLanguageTitleOrEmpty(Context context, int defaultLanguageId, int translationLanguageId) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select LanguageTitle from LanguageTranslations where LanguageIDFrom = " + defaultLanguageId + " and LanguageIDTo = " + translationLanguageId);
        // Returns "" when there is no row. Unlike getLanguageTitle, query errors are not caught
        // here.
        String title = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                title = cursor.getString(0);
            }
            cursor.close();
        }
        return title;
    }

    public static HashSet<String> findSynonymWords(Context context, String text, ArrayList<String> expressions, int languageId) {
        HashSet<String> set = new HashSet<>();

        try {

            String searchText = text.trim();
            String records = "";

            if ((expressions != null) && (expressions.size() > 0)) {

                for (String expression : expressions) {

                    // Each expression is removed before searching. If that leaves the text empty,
                    // the LIKE pattern matches every row and every multi-word entry gets split.
                    searchText = searchText.replace(expression, "");
                }
            }

            Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select Synonyms from GroupSynonyms where LanguageID = " + languageId + " and Synonyms like \"%" + searchText.replace("\"", "\"\"") + "%\"");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        records = records + cursor.getString(0);
                        cursor.moveToNext();

                    }

                    // Runs of '#' collapse into one, so split yields fewer empty pieces. Rows are
                    // joined with no separator between them.
                    records = records.replaceAll("#+", "#");

                    if (!records.isEmpty()) {

                        String[] strings = records.split("#");

                        if (strings.length > 0) {

                            for (String string : strings) {

                                if (!string.trim().isEmpty()) {

                                    // Only entries containing a space and the lower-cased search
                                    // text are split into words. For example, the entry "good day"
                                    // searched with "good" adds "day". Words equal to the search
                                    // text, ignoring case, are dropped.
                                    if (string.contains(" ") && string.contains(searchText.toLowerCase())) {
                                        String[] subStrings = string.split(" ");
                                        if (subStrings.length > 1) {

                                            for (String subString : subStrings) {

                                                if (!subString.trim().isEmpty() && !subString.equalsIgnoreCase(searchText)) {

                                                    set.add(subString);
                                                }

                                            }

                                        }

                                    }
                                }

                            }

                        }

                    }

                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return set;
    }

    public static boolean isAppInForeground(final Context context) {

        try {

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

                if (runningProcesses == null) {
                    return false;
                }

                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {

                    // Only a process whose name exactly equals the package name counts. Processes
                    // with a suffixed name never match.
                    if ((processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (processInfo.processName.equals(packageName))) {
                        return true;
                    }
                }
            }

        } catch (Exception | IllegalAccessError ignored) {
        }

        return false;
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment) {
        if ((activity != null) && (fragment != null)) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            fragmentTransaction.q(fragment).i();
        }
    }

    public static ArrayList<Character> sortLetters(Context context, ArrayList<Character> listLetters) {
        // Language 35 gets a random order, every other language gets character-code order. The
        // list is changed in place, and the same instance is returned.
        if (AppUtils.getLanguageId2(context) == 35) {
            Collections.shuffle(listLetters);
        } else {
            Collections.sort(listLetters, new Comparator<Character>() {
                @Override
                public int compare(Character o1, Character o2) {
                    return o1.compareTo(o2);
                }
            });
        }
        return listLetters;
    }

    public static String getCurrencySymbol(Context context, String currencyCode) {

        try {
            int currentCourse = AppUtils.getCurrentIndex(context);
            String code = getLanguageCode(context, currentCourse);

            // The symbol is localized to the course language code. An unknown currency code or any
            // other failure returns the code itself.
            return Currency.getInstance(currencyCode).getSymbol(new Locale(code));

        } catch (Exception e) {
            return currencyCode;
        }

    }

    public static long getNextDayOfWeek(Calendar nowTime, int day) {
        //get the next week day
        Calendar calendar = (Calendar) nowTime.clone();
        int currentMonth = nowTime.get(Calendar.MONTH);

        // The search starts with the day after nowTime, so nowTime itself is never returned. It
        // stops at the first day that either falls on the requested Calendar.DAY_OF_WEEK value (1
        // to 7) or lies in a different month than nowTime. With a valid day, seven steps always
        // reach it.
        for (int i = 0; i < 7; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (calendar.get(Calendar.DAY_OF_WEEK) == day) {
                return calendar.getTimeInMillis();

            } else if (calendar.get(Calendar.MONTH) != currentMonth) {
                return calendar.getTimeInMillis();

            }

        }

        return calendar.getTimeInMillis();
    }

    public static HashSet<String> findSynonymWordsForAll(Context context, String[] texts, ArrayList<String> expressions, int languageId) {
        HashSet<String> set = new HashSet<>();

        if (texts != null) {
            try {
                if (texts.length > 0) {
                    for (String text : texts) {
                        set.addAll(findSynonymWords(context, text, expressions, languageId));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return set;
    }

    public static boolean isAlphabetSessionDue(Context context, int topicId, int subtopicId) {
        String query = "Select DataTime from  progressAbc where LanguageID = " + getLanguageId2(context) + " and TopicID = " + topicId
                + " and SubtopicID = " + subtopicId;
        Cursor cursor = LevelsDatabase.getInstance(context).rawQuery(query);
        boolean isDue = true;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long elapsed = getNetworkTime() - cursor.getLong(0);
                // Integer division by 86400000 ms (one day) means 23 hours elapsed gives 0 days,
                // so the session is not due. A stored time later than now also stays not due. No
                // row means due.
                long days = elapsed / 86400000L;
                new StringBuilder().append(getNetworkTime()).append(" ").append(cursor.getLong(0)).append(" ").append(elapsed)
                        .append(" ").append(days);
                // due again once at least one full day has passed
                if (days < 1L) {
                    isDue = false;
                }
            }
            cursor.close();
        }
        return isDue;
    }

    public static void showFragmentAnimated(FragmentActivity activity, Fragment fragment) {
        if (activity != null) {
            try {
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                // The enter and exit animations always slide the same way, chosen by
                // isSecondaryActive.
                fragmentTransaction.setCustomAnimations(isSecondaryActive(activity) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                        isSecondaryActive(activity) ? R.animator.slide_out_to_left : R.animator.slide_out_to_right);
                fragmentTransaction.q(fragment).i();
            } catch (Exception ignored) {
            }
        }
    }

    public static int getColumnSize(Context context, RecyclerView view) {
        // For example, a width of 1200 gives 200. If the parent is 300 high, 200 * 2 > 300, so the
        // size becomes 150.
        int size = view.getMeasuredWidth() / 6;
        // on phones in orientation 2 two items have to fit into the parent's height
        if (context != null && context.getResources().getInteger(R.integer.tablete) == 0 && getScreenOrientation(context).intValue() == 2) {
            try {
                View parent = (View) view.getParent();
                if (parent != null && parent.getMeasuredHeight() > 0 && size * 2 > parent.getMeasuredHeight()) {
                    size = parent.getMeasuredHeight() / 2;
                }
            } catch (Exception ignored) {
            }
        }
        return size;
    }

    public static boolean shouldShowWeeklyPrompt(Context context, int count, boolean shown) {
        // All three conditions must hold: a positive count, not yet shown, and a first earnings
        // count of at least 20000.
        if (count > 0 && !shown && new BeeEarnings().getCounts(context)[0] >= 20000) {
            long now = getNetworkTime();
            // at most once every seven days
            if (now - AppPreferences.getLastWeeklyPromptTime(context) > 604800000L) {
                AppPreferences.setLastWeeklyPromptTime(context, now);
                return true;
            }
        }
        return false;
    }

    public static int getLanguageId2(Context context) {
        int languageId = AppPreferences.getSelectedLanguageId(context);
        // -1 means no language is stored yet. The value from UserSettings is saved, so later calls
        // read it from preferences.
        if (languageId == -1) {
            languageId = new UserSettings(context).getLanguageId();
            AppPreferences.setSelectedLanguageId(context, languageId);
        }
        return languageId;
    }

    public static int getModePosition(Context context) {
        int mode = AppPreferences.getLearnMode(context);
        // Mapping: without a purchase, mode 3 gives 1 and anything else gives 0. With a purchase,
        // mode 1 gives 0, mode 3 gives 2 and anything else gives 1.
        if (isNotPurchased(context)) {
            if (mode != 3) {
                return 0;
            }
            return 1;
        }
        if (mode != 1) {
            if (mode != 3) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public static String getFavoritesId(Context context, String favoriteId) {
        // The user id is the user database name without ".db". Single quotes are doubled for the
        // SQL literal. No matching row returns null.
        String userId = AppPreferences.getUserDatabaseName(context).replace(".db", "");
        int languageId = getLanguageId2(context);
        if (favoriteId == null) {
            String id = null;
            Cursor cursor = FavoritesDatabase.getInstance(context)
                    .query("Select fid from favorites where uid = '" + userId.replace("'", "''") + "' and course = " + languageId + " and type = 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    id = "f_" + cursor.getString(0);
                }
                cursor.close();
            }
            return id;
        }
        return "f_" + favoriteId;
    }

    public static boolean isItemSessionDue(Context context, int type, int subtopicId, int itemId) {
        BaseDatabase database = LevelsDatabase.getInstance(context);
        new StringBuilder().append(type).append(" ").append(itemId);
        String table;
        if (type == 2) {
            table = "progressWords";
        } else {
            table = "progressPhrases";
        }
        int flagMask = getFlagMask(type, subtopicId);
        // A row comes back only when at least one of the item's rows has a status bit in flagMask
        // set. Otherwise the cursor is empty and the item counts as due.
        Cursor cursor = database.rawQuery("Select sessionDayStamp from " + table + " where languageID = " + getLanguageId2(context)
                + " and p_WP_ID = " + itemId + " and (Select SUM((sessionIterationsPlayedStatus & " + flagMask
                + ") > 0) as g  from " + table + " where languageID = " + getLanguageId2(context) + " and p_WP_ID in(" + itemId + ")) > 0");
        boolean isDue = true;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The stamp is first moved to the value getStartOfDay returns for it, so the day
                // count runs from that point rather than from the exact stamp time.
                long dayStart = getStartOfDay(cursor.getLong(0));
                long elapsed = getNetworkTime() - dayStart;
                long days = elapsed / 86400000L;
                new StringBuilder().append(getNetworkTime()).append(" ").append(cursor.getLong(0)).append(" ").append(dayStart)
                        .append(" ").append(elapsed).append(" ").append(days);
                if (days < 1L) {
                    isDue = false;
                }
            }
            cursor.close();
        }
        return isDue;
    }

    public static String removeSynonyms(Context context, String text, int languageId) {

        String deleteSynonymPhrase = text;
        ArrayList<String> synonyms = AppUtils.getEndSigns(context, languageId);
        if (synonyms.size() > 0) {

            for (String synonym : synonyms) {

                // Removals run in list order, so an earlier sign can break a later, overlapping
                // one.
                deleteSynonymPhrase = deleteSynonymPhrase.replace(synonym, "");
            }
        }
        return deleteSynonymPhrase;
    }

    public static int getDiscountPercent(SkuDetails details, SkuDetails discountedDetails) {
        int percent = 0;
        try {
            // rounded to a multiple of 5
            percent = 100 - Math.round(discountedDetails.e() / 1E06F / (details.e() / 1E06F) * 100.0F / 5.0F) * 5;
        } catch (Exception ignored) {
        }
        return percent;
    }

    public static boolean shouldShowMilestone(Context context, boolean shown, int count) {
        if (!shown) {
            int milestone = 500;
            // Buckets: [500,1000) gives 500, [1000,5000) gives 1000, [5000,10000) gives 5000,
            // [10000,20000) gives 10000. Below 500, or 20000 and above, gives 0 and never fires.
            if (count < 500 || count >= 1000) {
                if (count >= 1000 && count < 5000) {
                    milestone = 1000;
                } else if (count >= 5000 && count < 10000) {
                    milestone = 5000;
                } else if (count >= 10000 && count < 20000) {
                    milestone = 10000;
                } else {
                    milestone = 0;
                }
            }
            // Fires only when the bucket differs from the stored one, so repeated calls inside one
            // bucket fire once. Moving into any other bucket fires again.
            if (milestone != 0 && AppPreferences.getLastMilestone(context) != milestone) {
                AppPreferences.setLastMilestone(context, milestone);
                return true;
            }
        }
        return false;
    }

    public static int getMilestone(int[] counts) {
        // Reads counts[1], so the array needs at least two entries. Below 100 returns 0.
        // Everything from 10000 upward returns 10000.
        if (counts[1] >= 100 && counts[1] < 1000) {
            return 100;
        }
        if (counts[1] >= 1000 && counts[1] < 5000) {
            return 1000;
        }
        if (counts[1] >= 5000 && counts[1] < 10000) {
            return 5000;
        }
        if (counts[1] >= 10000) {
            return 10000;
        }
        return 0;
    }

    public static String formatDate(long time, String pattern) {
        // Locale.US keeps digits and names independent of the device locale. A new formatter per
        // call means no instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static boolean isLevelPending(Context context, int type, int levelId) {
        int languageId = getLanguageId2(context);
        LevelInfo levelInfo = getDefaultCategory(context, type, languageId);
        boolean isPurchased = SubscriptionManager.getInstance(context).isSubscribedTo(languageId);
        boolean pending = false;
        if (levelInfo != null) {
            int levelCode = levelInfo.getLevelCode();
            int state = new LevelStates(context).getLevelState(languageId, type, levelCode, levelId, isPurchased);
            // The default level is never pending. Without a LevelInfo the result is always false.
            if (state != 2 && state != 1 && levelId != getDefaultLevelId(context, type)) {
                pending = true;
            }
        }
        return pending;
    }

    public static void replaceFragmentByTag(FragmentActivity activity, String tag, boolean animate) {
        if (activity != null) {
            try {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                // Does nothing when no fragment carries the tag.
                if (fragment != null) {
                    replaceFragment(activity, fragment, animate);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static int getSkuDiscountPercent(Context context, SkuDetails details, SkuDetails discountedDetails) {
        if (details != null && discountedDetails != null) {
            try {
                // Same rounding as getDiscountPercent, but the discounted value comes from
                // getSkuPriceValue. A ratio of 0.48 gives 48 / 5 = 9.6, rounded to 10, so 100 - 50
                // = 50 percent.
                return 100 - Math.round(getSkuPriceValue(context, discountedDetails) / 1E06F / (details.e() / 1E06F) * 100.0F / 5.0F) * 5;
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    public static void syncLanguageDescriptors(Context context) {
        if (context == null) {
            return;
        }
        int courseId = getCurrentIndex(context);
        int languageId = getLanguageId2(context);
        try {
            CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(context);
            LanguageUserDatabase userDatabase = LanguageUserDatabase.getInstance(context);
            // Availability is written first, so it is stored even if a later descriptor query
            // throws. Any exception silently skips the remaining steps.
            userDatabase.setLanguageAvailable(languageId, isLanguageAvailable(context, Integer.valueOf(languageId)) ? 1 : 0);
            // AppID 2 fills the word descriptors and AppID 3 fills the phrase descriptors. Only
            // the first row of each is used.
            Cursor cursor = coursesDatabase.query("Select ParamID1, ParamID2 from LanguageDescriptors where AppID = 2 and DescriptorID = 1 and LanguageID = "
                    + languageId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userDatabase.setWordDescriptors(languageId, courseId, cursor.getInt(0), cursor.getInt(1));
                }
                cursor.close();
            }
            Cursor phraseCursor = coursesDatabase.query("Select ParamID1, ParamID2 from LanguageDescriptors where AppID = 3 and DescriptorID = 1 and LanguageID = "
                    + languageId);
            if (phraseCursor != null) {
                if (phraseCursor.getCount() > 0) {
                    phraseCursor.moveToFirst();
                    userDatabase.setPhraseDescriptors(languageId, courseId, phraseCursor.getInt(0), phraseCursor.getInt(1));
                }
                phraseCursor.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static String getTranslation(Context context, int type, int id) {
        int languageId = getLanguageId2(context);
        String prefix = type == 2 ? "Words_" : "Phrases_";
        String tableName;
        if (type == 2) {
            tableName = ".WordTranslations";
        } else {
            tableName = ".PhraseTranslations";
        }
        String databaseName = prefix + languageId;
        String column;
        if (type == 2) {
            column = "WordID";
        } else {
            column = "PhraseID";
        }
        BaseDatabase database;
        if (type == 2) {
            database = WordsDatabase.getInstance(context);
        } else {
            database = PhrasesDatabase.getInstance(context);
        }
        // The per-language database Words_<id> or Phrases_<id> is attached so the second query can
        // qualify its table with that name.
        database.attachDatabase(context, databaseName);
        // Two-step lookup: the presentation row gives the translation id, then that id is looked
        // up in the attached table. A missing presentation row gives id 0.
        Cursor cursor = database.rawQuery("Select Translation" + column + " from Presentations where " + column + " = " + id);
        int translationId;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationId = cursor.getInt(0);
            } else {
                translationId = 0;
            }
            cursor.close();
        } else {
            translationId = 0;
        }
        String wordQuery = "Select LanguageTranslation, Prefix, Suffix from " + databaseName + tableName + " where " + column + " = " + translationId
                + " and LanguageID = " + languageId;
        String phraseQuery = "Select LanguageTranslation from " + databaseName + tableName + " where " + column + " = " + translationId + " and LanguageID = "
                + languageId;
        Cursor translationCursor = database.rawQuery(type != 2 ? phraseQuery : wordQuery);
        // The literal string "null", not a null reference, is returned when no translation row
        // exists.
        String translation = "null";
        if (translationCursor != null) {
            if (translationCursor.getCount() > 0) {
                translationCursor.moveToFirst();
                if (type == 2) {
                    // A prefix has its '#' characters stripped. An empty prefix or suffix is
                    // passed to concatNullable as null.
                    String start = translationCursor.getString(1) != null && !translationCursor.getString(1).isEmpty()
                            ? translationCursor.getString(1).replace("#", "") : null;
                    String end = translationCursor.getString(2) != null && !translationCursor.getString(2).isEmpty() ? translationCursor.getString(2)
                            : null;
                    translation = concatNullable(start, translationCursor.getString(0), end);
                } else {
                    translation = translationCursor.getString(0);
                }
            }
            translationCursor.close();
        }
        return translation;
    }

    public static long getDateOffsetMillis(int days) {
        // Inputs below 17000, including negative values, are raised to 17000. The result is that
        // many days after millis 0 in the calendar getDefaultCalendar returns.
        days = Math.max(17000, days);//at least 46 years

        Calendar calendar = AppUtils.getDefaultCalendar();
        calendar.setTimeInMillis(0);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

}
