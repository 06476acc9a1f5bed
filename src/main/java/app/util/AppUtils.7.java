package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.MonthDisplayHelper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.norvotix.french6000.R;

import app.progress.LevelStates;
import app.progress.SubscriptionManager;

import app.cloud.CloudStorage;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.dashboard3.BaseSignInActivity;
import app.levels.LanguageOption;
import app.levels.LevelInfo;
import app.media.AnswerOption;
import app.media.MediaEntry;
import app.model3.FilterOption;
import app.words.WordInfo;
import auth.UserProfile;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * A level can be unlocked only when its stored status in the language's default group is 2.
     * Without a default category, only level 1 qualifies.
     */
    public static boolean canUnlock(Context context, int appID, int levelID) {
        int langID = getCurrentIndex(context);
        LevelInfo defaultCategory = getDefaultCategory(context, appID, langID);
        boolean is_subscrbed = SubscriptionManager.getInstance(context).isSubscribedTo(langID);

        if (defaultCategory != null) {
            int groupID = defaultCategory.getGroupId();
            int status = new LevelStates(context).getLevelStatus(langID, appID, groupID, levelID, is_subscrbed);
            return status == 2;
        } else {
            return levelID == 1;
        }
    }


    /**
     * A null activity does nothing, and any exception during the transaction is swallowed, so a
     * failed replace is silent.
     */
    public static void replaceFragment(FragmentActivity context, Fragment fragment, boolean animation){
        if(context != null){
            try {
                FragmentTransaction fm = context.getSupportFragmentManager().n();

                if(animation){
                    fm.setCustomAnimations(R.animator.more_slide_out_to_right, R.animator.more_slide_in_from_left);
                }
                fm.q(fragment).i();
            }
            catch (Exception ignored){}

        }
    }

    /**
     * Channels can only be deleted from API 26, so older versions only cancel the notification.
     */
    public static void clearNotifications(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(576);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                notificationManager.deleteNotificationChannel("ChannelHF");
            }
        }
    }


    /**
     * Rewrites the saved state of every level in every language for app 2 or 3. Pairs listed in
     * the default categories get state 5, and all others get state 4. Any other appID leaves the
     * database null, so nothing is written.
     */
    public static void saveLevelStatuses(Context context, Integer appID){
        BaseDatabase database = null;
        ArrayList<LevelInfo> defaultCategories = new ArrayList<>();

        switch (appID){
            case 2:
                defaultCategories = getDefaultCategories(context, appID);
                database = WordsDatabase.getInstance(context);
                break;
            case 3:
                defaultCategories = getDefaultCategories(context, appID);
                database = PhrasesDatabase.getInstance(context);
                break;
        }

        if(database != null){
            ArrayList<LanguageOption> languageIds = getLanguageIds(context);
            final LevelStates levelStates = new LevelStates(context);

            for (LanguageOption language : languageIds) {
                ArrayList<LevelInfo> groups = new ArrayList<>();
                Cursor groupCursor = database.rawQuery("Select Distinct GroupID from Category where LanguageID = " + language.getLanguageId());

                if(groupCursor != null){
                    if(groupCursor.getCount() > 0) {
                        groupCursor.moveToFirst();

                        while (!groupCursor.isAfterLast()) {
                            LevelInfo levelInfo = new LevelInfo((groupCursor.getInt(0)));
                            Cursor levelCursor = database.rawQuery("Select LevelID from Category where GroupID = " + levelInfo.getGroupId() + " and LanguageID = " + language.getLanguageId());

                            if(levelCursor != null){
                                if(levelCursor.getCount() > 0) {
                                    levelCursor.moveToFirst();

                                    while (!levelCursor.isAfterLast()) {
                                        LevelInfo.LevelItem levelItem = new LevelInfo.LevelItem((levelCursor.getInt(0)));
                                        levelInfo.addLevel(levelItem);
                                        levelCursor.moveToNext();
                                    }
                                }
                                levelCursor.close();
                            }
                            // The group is kept even when its level query returned no rows, but
                            // its empty level list saves nothing.
                            groups.add(levelInfo);
                            groupCursor.moveToNext();
                        }
                    }
                    groupCursor.close();
                }

                if(groups.size() > 0){
                    for (LevelInfo group : groups) {
                        for (LevelInfo.LevelItem levels : group.getLevels()) {
                            if(containsPair(defaultCategories, group.getGroupId(), levels.getLevelId())){
                                levelStates.saveLevelStateForApp(language.getLanguageId(), appID, group.getGroupId(), levels.getLevelId(), 5);
                            }
                            else{
                                levelStates.saveLevelStateForApp(language.getLanguageId(),appID, group.getGroupId(), levels.getLevelId(), 4);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any exception, such as an invalid pattern, yields an empty string.
     */
    public static String formatTimestamp(long timestamp, String format){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            Calendar calendar = getDefaultCalendar();
            calendar.setTimeInMillis(timestamp);
            return sdf.format(calendar.getTime());
        }
        catch (Exception ignored){}

        return "";
    }

    /**
     * A null WordInfo gives an empty string.
     */
    public static String formatFullName(WordInfo fullName){
        String result = "";

        if(fullName != null) {
            String firstName = fullName.getFirstName();
            String lastName = fullName.getLastName();

            result = concatNullable(firstName, fullName.getMiddleName(), lastName);
        }

        return result;
    }

    /**
     * Falls back to the device clock when the other time source throws, so a value is always
     * returned.
     */
    public static long getNetworkTime(){
        long currentTimeMillis;

        try {
            currentTimeMillis = mm.f_2.h().getTime();
        }
        catch (Exception ex){
            currentTimeMillis = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        }

        return currentTimeMillis;
    }

    /**
     * Removes end signs first, then middle signs, as plain substring replaces, so a sign inside a
     * word is removed as well. With sign "?", "ça va?" becomes "ça va".
     */
    public static String stripWords(Context context, String input, int appID){
        ArrayList<String> signs = new ArrayList<>();
        signs.addAll(getEndSigns(context, appID));
        signs.addAll(getMiddleSigns(context, appID));


        String temp = input;
        if(signs.size() > 0){
            for(String sign : signs) {
                temp = temp.replace(sign, "");
            }
        }

        return temp;
    }

    /**
     * True only when the current language's ChallengeAlphabet is non-empty and is not the text
     * "null", which is treated the same as SQL NULL.
     */
    public static boolean hasChallengeAlphabet(Context context) {
        boolean hasIt = false;
        Cursor cursor;

        cursor = CoursesDatabase.getInstance(context).query("Select ChallengeAlphabet from Languages where languageID = " + getCurrentIndex(context));
        if(cursor != null){

            if(cursor.getCount() > 0){
                cursor.moveToFirst();

                if(cursor.getString(0) != null && !cursor.getString(0).isEmpty() && !cursor.getString(0).equalsIgnoreCase("null")){
                    hasIt = true;
                }
            }

            cursor.close();
        }

        return hasIt;
    }

    /**
     * Returns one pair per day from `from` through `to`, both inclusive, parsed as yyyy-MM-dd.
     * Equal dates give one pair. A `to` earlier than `from`, or a parse failure, gives an empty
     * list.
     */
    public static List<Date[]> getDayRanges(String from, String to){
        List<Date[]> dateRangeResult = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date first = formatter.parse(from);
            Date last = formatter.parse(to);

            Calendar startDate = getDefaultCalendar();
            startDate.setTime(first);

            Calendar endDate  = getDefaultCalendar();
            endDate.setTime(last);

            while(!startDate.after(endDate)){
                Date[] single = new Date[2];
                single[0] =  new Date(startDate.getTimeInMillis());
                // The end is the start plus a fixed 86,400,000 ms, while the next start advances
                // by one calendar day. On a daylight-saving change the two can differ by an hour.
                single[1] =  new Date(startDate.getTimeInMillis() + 86400000L);
                startDate.add(Calendar.DATE, 1);

                dateRangeResult.add(single);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateRangeResult;
    }

    /**
     * Returns -1 when the presentation has no group or the group has no row. The "=" subquery uses
     * only the first GroupID that SQLite returns.
     */
    public static int getLevelForPresentation(Context context, int appID, int presentationID){
        int levelID = -1;

        BaseDatabase database = getDatabaseForApp(context, appID);
        Cursor cursor = database.rawQuery("Select LevelID from Groups where GroupID = " + "(Select GroupID from GroupRelations where PresentationID = " + presentationID + ")");

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                levelID = cursor.getInt(0);
            }
            cursor.close();
        }

        return levelID;
    }

    /**
     * Devices with less than 1536 MB of total RAM count as low-memory: 2048 MB gives false and
     * 1024 MB gives true. A null context or any exception gives false.
     */
    public static boolean isLowMemoryDevice(Context context) {
        boolean status = false;

        if(context!= null){
            try {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Without an activity manager the device is treated as low on memory
                boolean lowMemory = true;

                if (activityManager != null) {
                    activityManager.getMemoryInfo(memoryInfo);
                    // Divides total bytes by 1048576 to get megabytes, and the int cast truncates,
                    // so 1535.9 MB counts as 1535.
                    int totalMemory = (int) (memoryInfo.totalMem / 1048576L);
                    lowMemory = totalMemory < 1536.0F;
                }
                status = lowMemory;
            } catch (Exception ignored) {}
        }
        return status;
    }

    /**
     * Rows must match all three of type, id and language. Types 3 and 4 also mark the course as
     * notified, even when the user database is missing.
     */
    public static void deleteNotification(Context context, int type, int notification_type, int language){
        BaseDatabase database = LanguageUserDatabase.getUserInstance(context);

        if(database != null) {
            database.deleteRows("Notifications", "type=? AND id=? AND language=?", new String[] {String.valueOf(type), String.valueOf(notification_type), String.valueOf(language)});
        }

        if(notification_type == 3 || notification_type == 4){
            AppPreferences.setCourseNotified(context, language, notification_type, true);
        }
    }

    public static void deleteProfileImages(Activity context){
        try {
            UserProfile user = ((BaseSignInActivity) context).getCurrentUser();

            if(user != null && !user.isAnonymous()){
                String docName = AppUtils.getUserDocId(user);

                if(getSdkVersionValue(context) != 0){
                    CloudStorage mStorageRef = CloudStorage.getInstance("gs://storage-bucket.example");
                    File file = new File(context.getFilesDir().getAbsolutePath() + "/big.png");

                    if(file.exists()) {
                        Uri localFile = Uri.fromFile(file);
                        mStorageRef.getReference().child("profile/" + docName + "/" + localFile.getLastPathSegment()).delete();
                    }

                    file = new File(context.getFilesDir().getAbsolutePath() + "/normal.png");

                    if(file.exists()) {
                        Uri localFile = Uri.fromFile(file);
                        mStorageRef.getReference().child("profile/" + docName + "/" + localFile.getLastPathSegment()).delete();
                    }
                }
            }
        }
        catch (Exception ignored){
        }
    }

    /**
     * Returns a letter of the same type as currentLetter, where a "vowelcons" letter also accepts
     * "vowel" entries. The letter must differ from currentLetter, and its generated answer must
     * not already be among answerOptions. Returns '#' when none qualifies or when currentLetter is
     * not found. Every entry's letter must be non-empty.
     */
    public static char pickShuffledLetter(ArrayList<MediaEntry> allItems, char currentLetter, ArrayList<AnswerOption> answerOptions, int app_id){
        char shuffledLetter = '#';

        String type = "";
        for (MediaEntry mediaEntry : allItems) {
            if(mediaEntry.getLetter().charAt(0) == currentLetter){
                type = mediaEntry.getType();
                break;
            }
        }

        if(!type.isEmpty()){
            // Shuffles the caller's list in place, so its order changes after every call.
            Collections.shuffle(allItems);

            for (MediaEntry mediaEntry : allItems) {
                if(mediaEntry.getLetter().charAt(0) != currentLetter && (mediaEntry.getType().equalsIgnoreCase(type) || (type.equalsIgnoreCase("vowelcons") && mediaEntry.getType().equalsIgnoreCase("vowel")))){
                    boolean matched = false;

                    for (AnswerOption answerOption : answerOptions) {
                        String generatedAnswer = AppUtils.replaceCharAt(answerOptions.get(0).getText(), app_id, mediaEntry.getLetter().charAt(0));

                        if(answerOption.getText().equalsIgnoreCase(generatedAnswer)){
                            matched = true;
                        }
                    }

                    if(!matched){
                        shuffledLetter = mediaEntry.getLetter().charAt(0);
                        break;
                    }
                }
            }
        }

        return shuffledLetter;
    }


    /**
     * Returns one pair per month from `from` through `to`, both inclusive, parsed as yyyy-MM. Each
     * pair runs from the month's first day to the midnight after its last day. If `from` fails to
     * parse, both calendars stay at the same instant and the list is empty. If only `to` fails,
     * the ranges run through the current month.
     */
    public static List<Date[]> getMonthRanges(String from, String to){
        List<Date[]> dateRangeResult = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

        Calendar startDate = getDefaultCalendar();
        Calendar endDate = getDefaultCalendar();
        startDate.setTimeInMillis(getNetworkTime());
        endDate.setTimeInMillis(getNetworkTime());

        try {
            startDate.setTime(formatter.parse(from));
            endDate.setTime(formatter.parse(to));
            // Moves the end one month past `to`, so the before() test still covers the `to` month.
            // Equal `from` and `to` give one range.
            endDate.add( Calendar.MONTH, 1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        while(startDate.before(endDate)){
            Date[] single = new Date[2];

            single[0] =  new Date(startDate.getTimeInMillis());
            MonthDisplayHelper helper = new MonthDisplayHelper(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH));
            Calendar day = (Calendar) startDate.clone();
            day.set(Calendar.DATE, helper.getNumberOfDaysInMonth());
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);

            single[1] =  new Date(day.getTimeInMillis() + 24*60*60*1000);
            dateRangeResult.add(single);

            startDate.add( Calendar.MONTH, 1);
        }

        return dateRangeResult;
    }

    /**
     * Falls back to the app's tab name when no translation row exists or the database is closed.
     * Other appIDs return "", and a NULL translation returns null.
     */
    public static String getLevelTranslation(Context context, int appID, int langID, int levelID){
        String title = "";

        BaseDatabase database = null;

        switch (appID){
            case 2:
                title = context.getString(R.string.app_words_tab_name);
                database = WordsDatabase.getInstance(context);
                break;
            case 3:
                title = context.getString(R.string.app_phrases_tab_name);
                database = PhrasesDatabase.getInstance(context);
                break;
        }

        if(database != null){
            Cursor cursor = database.rawQuery("Select LanguageTranslation from LevelTranslations where LevelID = " + levelID + " and LanguageID = " + langID);

            if(cursor != null){
                if(database.isOpen() && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    title = cursor.getString(0);
                }
                cursor.close();
            }
        }

        return title;
    }

    /**
     * Any appID other than 2 reads the phrases database.
     */
    public static ArrayList<FilterOption> getTopics(Context context, int appID){
        ArrayList<FilterOption> topics = new ArrayList<>();

        BaseDatabase database = appID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor cursor = database.rawQuery("Select LanguageTranslation, TopicID from TopicTranslations where LanguageID = "+ getLanguageId2(context) + " order by TopicID asc");

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();

                while (!cursor.isAfterLast()){
                    FilterOption item = new FilterOption(cursor.getString(0), cursor.getInt(1));
                    topics.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return topics;
    }


    /**
     * True when at least one LanguageDescriptors row exists for AppID 4, descriptor 1 and the
     * language from getLanguageId2.
     */
    public static boolean hasDescriptor(Context context){
        boolean hasIt = false;
        int descriptor_id = 1;
        Cursor cursor;

        cursor = CoursesDatabase.getInstance(context).query("Select * from LanguageDescriptors where AppID = 4 and DescriptorID = " + descriptor_id + " and LanguageID = " + getLanguageId2(context));
        if(cursor != null){

            if(cursor.getCount() > 0){
                hasIt = true;
            }

            cursor.close();
        }

        return hasIt;
    }


    /**
     * Replaces the character at position with c, upper-casing c when the replaced character was
     * uppercase. For example, ("cat", 0, 'b') gives "bat" and ("Cat", 0, 'b') gives "Bat".
     * position must lie inside s, or substring/charAt throws.
     */
    public static String replaceCharAt(String s, int position, char c) {
        char cAfter = c;
        boolean isUpperCaseFirst = Character.isUpperCase(s.charAt(position));
        if(isUpperCaseFirst){
            cAfter = Character.toUpperCase(c);
        }

        return s.substring(0, position) + cAfter + s.substring(position + 1);
    }

    /**
     * count carries the status from getUnlockStatus, and items is null unless that status is 1.
     */
    public static class ItemBundle{
        public int count;
        public ArrayList<DownloadManager.ListItem> items = new ArrayList<>();

        public ItemBundle(int count, ArrayList<DownloadManager.ListItem> items) {
            this.count = count;
            this.items = items;
        }

        public static int getCount(ItemBundle bundle) {
            return bundle.count;
        }

        public static ArrayList getItems(ItemBundle bundle) {
            return bundle.items;
        }
    }

    /**
     * Finds the distinct levels holding this app's items and folds their states into one status.
     * State 5 sets 1 unless a 2 is already set, state 4 sets 2, and state 3 sets 3. A later level
     * can overwrite an earlier result, so the outcome follows the query's row order. Only a final
     * 1 fills the list with one item per level. A null or empty items list gives status 0 and a
     * null list.
     */
    public static ItemBundle getUnlockStatus(Context context, int appID, int langID, ArrayList<int[]> items){
        int status = 0;
        ArrayList<DownloadManager.ListItem> list = null;

        if(items != null && items.size() != 0) {
            ArrayList<Integer> showList = new ArrayList<>();
            ArrayList<Integer> temp = new ArrayList<>();

            for (int[] item : items) {
                if (item[0] == appID) {
                    temp.add(item[1]);
                }
            }

            BaseDatabase database = AppUtils.getDatabaseForApp(context, appID);
            String concatIds = "";

            for(int i = 0; i<temp.size(); i++){
                // Joins the ids with commas and no trailing comma: ids 7, 9, 12 give "7,9,12".
                if(temp.size() > 1 && i < temp.size()-1){
                    concatIds = concatIds + temp.get(i) + ",";
                }
                else{
                    concatIds = concatIds + temp.get(i);
                }
            }

            Cursor cursor = database.rawQuery("Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (appID == 2 ? "WordID" : "PhraseID") + " in ( " + concatIds + ")))");

            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()){
                        showList.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            if(showList.size() > 0) {
                LevelInfo defaultCategory = AppUtils.getDefaultCategory(context, appID, langID);
                if(defaultCategory != null) {
                    int groupID = defaultCategory.getGroupId();
                    final LevelStates levelStates = new LevelStates(context);
                    boolean is_subscribed = SubscriptionManager.getInstance(context).isSubscribedTo(langID);

                    for (Integer itemID : showList) {
                        int level_status = levelStates.getLevelStatus(langID, appID, groupID, itemID, is_subscribed);

                        if(level_status == 5 && status != 2) {
                            status = 1;
                        }

                        if(level_status == 4) {
                            status = 2;
                        }

                        if(level_status == 3) {
                            status = 3;
                        }
                    }

                    if(status == 1) {
                        list = new ArrayList<>();

                        for (Integer itemID : showList) {
                            list.add(new DownloadManager.ListItem(appID, itemID));
                        }
                    }
                }
            }
        }
        else{
            status = 0;
            list = null;
        }

        return new ItemBundle(status, list);
    }


    /**
     * Acts only when s contains "1$s". It tries String.format first and falls back to a literal
     * replace of "1$s" if formatting throws. For example, "Hello %1$s" with "world" gives "Hello
     * world".
     */
    public static String fillPlaceholder(String s, String value){
        if (s.contains("1$s")) {
            String output = "";
            boolean formatFail = false;

            try {
                output = String.format(Locale.getDefault(), s, value);
            } catch (Exception exc) {
                output = s;
                formatFail = true;
            }

            if(formatFail){
                try {
                    s = s.replace("1$s", value);
                } catch (Exception exc) {}
            }
            else{
                s = output;
            }
        }

        return s;
    }


    // Splits the time from start up to the beginning of today into week ranges
    public static List<Date[]> getWeekRanges(Context context, Calendar start) {
        int firstDay = (new ConfigFactory()).getFirstDayOfWeek(context);
        List<Date[]> dateRangeResult = new ArrayList<>();

        Calendar startDate = getDefaultCalendar();
        startDate.setTimeInMillis(getNetworkTime());

        startDate.setFirstDayOfWeek(firstDay);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);

        int startWeekDay = start.get(Calendar.DAY_OF_WEEK);
        while(start.getTimeInMillis() < startDate.getTimeInMillis()) {
            boolean sameDay = start.get(Calendar.DAY_OF_WEEK) == startWeekDay;

            // A range that ends exactly where the next day starts marks the start of the next
            // week. From then on, startWeekDay switches to that weekday, so later ranges begin on
            // the configured first day.
            boolean sameWeek = !dateRangeResult.isEmpty() && start.getTimeInMillis() == dateRangeResult.get(dateRangeResult.size()-1)[1].getTime();
            if (sameDay || sameWeek) {
                Date[] single = new Date[2];

                single[0] =  new Date(start.getTimeInMillis());
                single[1] =  new Date(getNextDayOfWeek(start, firstDay));

                dateRangeResult.add(single);

                if(sameWeek){
                    startWeekDay = start.get(Calendar.DAY_OF_WEEK);
                }
            }

            start.add(Calendar.DATE, 1);
        }

        return dateRangeResult;
    }


    /**
     * Lists only levels whose id is at most the smaller of the two limits: limits 10 and 6 list
     * levels up to 6.
     */
    public static ArrayList<FilterOption> getLevels(Context context, int appID){
        ArrayList<FilterOption> levels = new ArrayList<>();

        BaseDatabase database = appID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor cursor = database.rawQuery("Select LevelName, LevelID from Category where LanguageID = "+ getLanguageId2(context) + " order by LevelID asc");

        if(cursor != null){
            if(cursor.getCount() > 0){
                int maxID = getParamId(context, appID, getCurrentIndex(context));
                int descriptorLevelId = getDescriptorParam(context, appID, getLanguageId2(context));
                int finalMax = Math.min(maxID, descriptorLevelId);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    String name = cursor.getString(0);
                    int id = cursor.getInt(1);

                    if(id <= finalMax) {
                        FilterOption item = new FilterOption(name, id);
                        levels.add(item);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return levels;
    }

    /**
     * presentationID is matched against WordID or PhraseID rather than PresentationID. Returns -1
     * when nothing matches and uses the first row when several match.
     */
    public static int getTopicIdForPresentation(Context context, int appID, int presentationID){
        int topicID = -1;

        String sQuery = "Select TopicID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in(Select PresentationID from Presentations where " + (appID == 2 ? "WordID" : "PhraseID") + " = " + presentationID + "))";

        BaseDatabase database = appID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor cursor = database.rawQuery(sQuery);

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                topicID = cursor.getInt(0);
            }
            cursor.close();
        }

        return topicID;
    }


    /**
     * True when the first install time equals the last update time, meaning the app has never been
     * updated. Also true when the package lookup fails.
     */
    public static boolean isFreshInstall(Context context){
        boolean isUpdate = true;

        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;

            isUpdate = (firstInstallTime == lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isUpdate;
    }



    /**
     * Colors all of s with fullColor, then colors the first case-insensitive match of query with
     * highlightColor and makes it bold. A null or empty query applies only the base color.
     */
    public static SpannableString highlightText(String s, String query, int fullColor, int highlightColor) {
        SpannableString result = new SpannableString(s);

        ForegroundColorSpan fgColorSpan= new ForegroundColorSpan(fullColor);
        result.setSpan(fgColorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(query != null && !query.isEmpty() && (s.equalsIgnoreCase(query) || s.toLowerCase().contains(query.toLowerCase()))){
            int spanStartIndex = s.toLowerCase().indexOf(query.toLowerCase());
            int spanEndIndex = spanStartIndex + query.length();

            fgColorSpan = new ForegroundColorSpan(highlightColor);
            result.setSpan(fgColorSpan, spanStartIndex, spanEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            result.setSpan(boldStyle,spanStartIndex,spanEndIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }



    /**
     * Works like getUnlockStatus, except that every level state is read as if the language were
     * subscribed.
     */
    public static ItemBundle getUnlockStatusAll(Context context, int appID, int langID, ArrayList<int[]> items){
        int status = 0;
        ArrayList<DownloadManager.ListItem> list = null;

        if(items != null && items.size() != 0) {
            ArrayList<Integer> showList = new ArrayList<>();
            ArrayList<Integer> temp = new ArrayList<>();

            for (int[] item : items) {
                if (item[0] == appID) {
                    temp.add(item[1]);
                }
            }

            BaseDatabase database = AppUtils.getDatabaseForApp(context, appID);
            String concatIds = "";

            for(int i = 0; i<temp.size(); i++){
                if(temp.size() > 1 && i < temp.size()-1){
                    concatIds = concatIds + temp.get(i) + ",";
                }
                else{
                    concatIds = concatIds + temp.get(i);
                }
            }

            Cursor cursor = database.rawQuery("Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (appID == 2 ? "WordID" : "PhraseID") + " in ( " + concatIds + ")))");

            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()){
                        showList.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            if(showList.size() > 0) {
                LevelInfo defaultCategory = AppUtils.getDefaultCategory(context, appID, langID);
                if(defaultCategory != null) {
                    int groupID = defaultCategory.getGroupId();
                    final LevelStates levelStates = new LevelStates(context);

                    for (Integer itemID : showList) {
                        int level_status = levelStates.getLevelStatus(langID, appID, groupID, itemID, true);

                        if(level_status == 5 && status != 2) {
                            status = 1;
                        }

                        if(level_status == 4) {
                            status = 2;
                        }

                        if(level_status == 3) {
                            status = 3;
                        }
                    }

                    if(status == 1) {
                        list = new ArrayList<>();

                        for (Integer itemID : showList) {
                            list.add(new DownloadManager.ListItem(appID, itemID));
                        }
                    }
                }
            }
        }
        else{
            status = 0;
            list = null;
        }

        return new ItemBundle(status, list);
    }
}
