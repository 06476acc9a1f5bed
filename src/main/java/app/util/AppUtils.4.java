package app.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.media.session.MediaButtonReceiver;
import com.norvotix.french6000.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.PatchDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.language.LanguageOption;
import app.model.WordItem;
import app.model3.FilterOption;
import app.model3.TransferTask;
import app.progress.SubscriptionManager;
import app.ui.adapter.SelectionAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public class AppUtils {

    public static ArrayList<SelectionAdapter.LanguageOption> loadLanguages(Context con, Integer language) {
        ArrayList<SelectionAdapter.LanguageOption> tempData = new ArrayList<>();

        // A language of -1 means the device language from getLanguageId. Each row gives the ID,
        // the title translated into that language, and the language's name in itself. Rows are
        // ordered by ParamID1.
        Cursor data = CoursesDatabase.getInstance(con).query("Select LanguageID, x.LanguageTitle, (Select LanguageTitle from LanguageTranslations where LanguageIDFrom = LanguageDescriptors.LanguageID and LanguageIDTo = LanguageDescriptors.LanguageID) as original from LanguageDescriptors, LanguageTranslations as x where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID and x.LanguageIdTo = " + (language != -1 ? language : getLanguageId(con)) + " order by ParamID1");

        // A null or empty cursor yields an empty list rather than null.
        if (data != null) {
            if (data.getCount() > 0) {
                for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
                    SelectionAdapter.LanguageOption temp = new SelectionAdapter.LanguageOption();
                    temp.setId(data.getInt(0));
                    temp.setName(data.getString(1));
                    temp.setTranslatedName(data.getString(2));

                    tempData.add(temp);
                }
            }
            data.close();

        }
        return tempData;
    }

    /**
     * Builds "experience: level: topic: subtopic". Experience 2 reads the words database and every
     * other value reads the phrases one. A missing topic or subtopic leaves an empty segment, as
     * in "A: B: : ".
     */
    public static String buildTitle(Context con, int experience, int presentationID) {
        String result = "";

        int languageId = getCurrentIndex(con);
        String experienceName = getTabName(con, experience, languageId);
        int level = getLevelForPresentation(con, experience, presentationID);
        String levelName = getLevelTranslation(con, experience, languageId, level);


        String query = "";

        BaseDatabase db = null;

        if (experience == 2)
            db = WordsDatabase.getInstance(con);
        else
            db = PhrasesDatabase.getInstance(con);

        String topic = "", subTopic = "";

        // This resolves presentation to group to topic through nested single-row subqueries. Only
        // the first row is used.
        query = "Select LanguageTranslation from TopicTranslations where TopicID = (Select TopicID from Groups where GroupID = (Select GroupId from GroupRelations where PresentationID = " + presentationID + ")) and LanguageID = " + languageId;

        Cursor c = db.rawQuery(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                topic = c.getString(0);
            }
            c.close();
            c = null;
        }

        query = "Select LanguageTranslation from SubtopicTranslations where SubtopicID = (Select subtopicID from Groups where GroupID = (Select GroupId from GroupRelations where PresentationID = " + presentationID + ")) and LanguageID = " + languageId;
        c = db.rawQuery(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                subTopic = c.getString(0);
            }
            c.close();
        }

        result = experienceName + ": " + levelName + ": " + topic + ": " + subTopic;
        return result;
    }

    public static int getScreenWidth(FragmentActivity activity) {
        Point size = new Point(0, 0);

        try {

            final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            wm.getDefaultDisplay().getSize(size);
        } catch (Exception ignore) {
        }

        // Falls back when the display lookup threw or reported a width of zero.
        if (size.x > 0)
            return size.x;
        else {
            return getDisplayWidth(activity);
        }

    }

    /**
     * Only levels 3, 28, 45 and 61 are locked. A null context always reports unlocked.
     */
    public static boolean isLockedLevel(Context con, int level) {
        boolean locked = false;
        if (con != null) {
            ArrayList<Integer> d5 = new ArrayList<>();
            d5.add(3);
            d5.add(28);
            d5.add(45);
            d5.add(61);

            locked = d5.contains(level);
        }

        return locked;
    }

    /**
     * Merges the v1 media manifest into PatchDatabase. When the user state is below 2, the
     * manifest versions are only recorded and nothing is downloaded. Otherwise each entry newer
     * than the stored version is fetched from stored+1 up to the manifest value. For example,
     * stored 3 and manifest 6 downloads versions 4 to 6. Any exception stops the remaining
     * sections silently, but sections already handled keep their writes.
     */
    public static void syncMediaFromJson(Context con) {
        JSONObject mediaData = loadPatchJson(con);
        if (mediaData == null) return;

        int check = AppPreferences.getUserState(con);
        try {
            boolean existingUser = (check < 2);

            int languageId = getCourseLanguageId(con), currentProgress;
            boolean isPremium = SubscriptionManager.getInstance(con).isSubscribedTo(languageId);
            PatchDatabase patchDatabase = PatchDatabase.getInstance(con);
            DownloadManager downloader = DownloadManager.getInstance(con, isPremium);

            JSONObject rootObj = mediaData.optJSONObject("v1");
            if (rootObj != null) {
                //alphabet audio
                JSONObject alphabet = rootObj.optJSONObject("alphabet");
                if (alphabet != null) {
                    JSONObject mediaObj = alphabet.optJSONObject("audio");
                    if (mediaObj != null) {
                        Iterator<String> keys = mediaObj.keys();
                        if (keys.hasNext()) {
                            // Only the first key of the alphabet audio object is read. Any further
                            // language entries are ignored.
                            int jsonLanguageId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(mediaObj.optString(String.valueOf(jsonLanguageId)));

                            currentProgress = patchDatabase.getAlphabetAudioVersion(languageId);

                            if (existingUser) {
                                //write progress and exit
                                PatchDatabase.getInstance(con).setAlphabetAudioVersion(jsonLanguageId, jsonProgress);
                            } else {
                                // A download happens only when the manifest entry belongs to the
                                // current course language.
                                if (languageId == jsonLanguageId && jsonProgress > currentProgress) {
                                    downloader.downloadAlphabetAudio(languageId, currentProgress + 1, jsonProgress);
                                }
                            }
                        }
                    }
                }

                //words
                JSONObject words = rootObj.optJSONObject("words");
                if (words != null) {
                    //audio
                    JSONObject mediaObj = words.optJSONObject("audio");
                    if (mediaObj != null) {
                        // Word audio is nested by course language, then by group. Only the current
                        // course language's block is read.
                        JSONObject groupData = mediaObj.optJSONObject(String.valueOf(languageId));

                        Iterator<String> keys = groupData.keys();
                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(groupData.optString(String.valueOf(jsonGroupId)));
                            currentProgress = patchDatabase.getAudioLevel(2, languageId, jsonGroupId);

                            // A group for which shouldUpdateProgress is true is treated like an
                            // existing user. Its version is recorded and no download happens for
                            // it.
                            if (existingUser || shouldUpdateProgress(con, 2, jsonGroupId)) {
                                PatchDatabase.getInstance(con).setAudioLevel(2, languageId, jsonGroupId, jsonProgress);
                            } else if (jsonProgress > currentProgress) {
                                // A newer version still downloads only for groups canUnlock
                                // allows. Other groups keep their old stored version, so they are
                                // retried on a later sync.
                                if (canUnlock(con, 2, jsonGroupId)) {
                                    downloader.downloadAudio(2, languageId, jsonGroupId, currentProgress + 1, jsonProgress);
                                }
                            }
                        }

                    }

                    //images
                    mediaObj = words.optJSONObject("image");
                    if (mediaObj != null) {
                        Iterator<String> keys = mediaObj.keys();

                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(mediaObj.optString(String.valueOf(jsonGroupId)));
                            currentProgress = patchDatabase.getImageLevel(2, jsonGroupId);

                            if (existingUser || shouldUpdateProgress(con, 2, jsonGroupId)) {
                                PatchDatabase.getInstance(con).setImageLevel(2, jsonGroupId, jsonProgress);
                            } else if (jsonProgress > currentProgress) {
                                if (canUnlock(con, 2, jsonGroupId)) {
                                    downloader.downloadImages(2, jsonGroupId, currentProgress + 1, jsonProgress);
                                }
                            }
                        }
                    }
                }

                //phrases
                JSONObject phrases = rootObj.optJSONObject("phrases");
                if (phrases != null) {
                    //audio
                    JSONObject mediaObj = phrases.optJSONObject("audio");
                    if (mediaObj != null) {
                        JSONObject groupData = mediaObj.optJSONObject(String.valueOf(languageId));

                        Iterator<String> keys = groupData.keys();
                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(groupData.optString(String.valueOf(jsonGroupId)));

                            currentProgress = patchDatabase.getAudioLevel(3, languageId, jsonGroupId);

                            if (existingUser || shouldUpdateProgress(con, 3, jsonGroupId)) {
                                PatchDatabase.getInstance(con).setAudioLevel(3, languageId, jsonGroupId, jsonProgress);
                            } else if (jsonProgress > currentProgress) {
                                if (canUnlock(con, 3, jsonGroupId)) {
                                    downloader.downloadAudio(3, languageId, jsonGroupId, currentProgress + 1, jsonProgress);
                                }
                            }
                        }

                    }

                    //images
                    mediaObj = phrases.optJSONObject("image");
                    if (mediaObj != null) {
                        Iterator<String> keys = mediaObj.keys();

                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(mediaObj.optString(String.valueOf(jsonGroupId)));

                            currentProgress = patchDatabase.getImageLevel(3, jsonGroupId);

                            if (existingUser || shouldUpdateProgress(con, 3, jsonGroupId)) {
                                PatchDatabase.getInstance(con).setImageLevel(3, jsonGroupId, jsonProgress);
                            } else if (jsonProgress > currentProgress) {
                                if (canUnlock(con, 3, jsonGroupId)) {
                                    downloader.downloadImages(3, jsonGroupId, currentProgress + 1, jsonProgress);
                                }
                            }
                        }

                    }
                }

            }
        } catch (Exception ex) {
        }

    }

    /**
     * Runs only with a context and a signed-in user. The tokens are stored under the profile map's
     * "fcm" key. The uploaded flag is set only from the callback, not right after the write is
     * issued.
     */
    public static void uploadFcmTokens(Context con, ArrayList<String> data)
    {
        ih.t user = FirebaseAuth.getInstance().f();
        if (con != null && user != null)
        {
            FirebaseFirestore firestore = FirebaseFirestore.e();

            Map<String, Object> finalObj = new HashMap<>();
            Map<String, Object> profile = new HashMap<>();

            profile.put("fcm", data);

            finalObj.put("profile", profile);

            firestore.a("app").E("c_v1").f("u").E( getUserDocId(user)).v(finalObj).j(new we.h_2<Void>()
            {
                @Override public void a(Void aVoid)
                {
                    AppPreferences.setFcmTokensUploaded(con);
                }
            });
        }
    }

    /**
     * The canvas grows by padding only once per axis, yet the source is drawn at (padding,
     * padding). For a 100x80 bitmap with padding 8, the result is 108x88. The image sits at 8,8,
     * so the padding lands on the left and top only.
     */
    public static Bitmap addBitmapPadding(Bitmap srcBitmap, int padding) {
        Bitmap bitmap = Bitmap.createBitmap(
                srcBitmap.getWidth() + padding,
                srcBitmap.getHeight() + padding,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // All channels at zero make the new bitmap fully transparent around the drawn image.
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        canvas.drawBitmap(srcBitmap, padding, padding, null);
        return bitmap;
    }

    /**
     * Each item becomes a two-element pair of {id, level}, in input order.
     */
    public static ArrayList<int[]> toIntArrays(ArrayList<WordItem> values) {
        ArrayList<int[]> result = new ArrayList<>();
        for (WordItem val : values) {
            int[] obj = new int[]{val.getId(), val.getLevel()};
            result.add(obj);
        }

        return result;
    }

    /**
     * Filter values run from 1 to 6. Experience 2 uses labels flt_11 to flt_16 and anything else
     * uses flt_37 to flt_42.
     */
    public static ArrayList<FilterOption> buildFilterItems(Context con, int experience) {
        ArrayList<FilterOption> data = new ArrayList<>();
        data.add(new FilterOption(R.drawable.selector_circle_img1, R.drawable.selector_check_img1, con.getResources().getString(experience == 2 ? R.string.flt_11 : R.string.flt_37), 1));
        data.add(new FilterOption(R.drawable.selector_circle_img2, R.drawable.selector_check_img2, con.getResources().getString(experience == 2 ? R.string.flt_12 : R.string.flt_38), 2));
        data.add(new FilterOption(R.drawable.selector_circle_img3, R.drawable.selector_check_img3, con.getResources().getString(experience == 2 ? R.string.flt_13 : R.string.flt_39), 3));
        data.add(new FilterOption(R.drawable.selector_circle_img4, R.drawable.selector_check_img4, con.getResources().getString(experience == 2 ? R.string.flt_14 : R.string.flt_40), 4));
        data.add(new FilterOption(R.drawable.selector_circle_img5, R.drawable.selector_check_img5, con.getResources().getString(experience == 2 ? R.string.flt_15 : R.string.flt_41), 5));
        data.add(new FilterOption(R.drawable.selector_circle_img6, R.drawable.selector_check_img6, con.getResources().getString(experience == 2 ? R.string.flt_16 : R.string.flt_42), 6));
        return data;
    }

    /**
     * Value 1 pairs with the ascending selector and value 0 with the descending selector.
     */
    public static ArrayList<FilterOption> buildSortItems(Context con) {
        ArrayList<FilterOption> data = new ArrayList<>();
        data.add(new FilterOption(R.drawable.selector_sort_asc, R.drawable.sort_dsc, con.getResources().getString(R.string.flt_8), 1));
        data.add(new FilterOption(R.drawable.sort_asc, R.drawable.selector_sort_dsc, con.getResources().getString(R.string.flt_9), 0));
        return data;
    }

    public static ArrayList<String> getProductSkus() {
        ArrayList<String> response = new ArrayList<>();

        response.add("norvotix_words_unlock_all");
        response.add("sku_norvotix_unlocklevels");
        response.add("sku_norvotix_premium");
        response.add("norvotix_words_unlock_all_offer_30");
        response.add("sku_norvotix_offer30");
        response.add("sku_norvotix_premium30");
        response.add("norvotix_words_unlock_all_offer_50");
        response.add("sku_norvotix_offer50");
        response.add("sku_norvotix_premium50");
        response.add("norvotix_words_unlock_all_offer_70");
        response.add("sku_norvotix_offer70");
        response.add("sku_norvotix_premium70");
        response.add("norvotix_words_unlock_advanced");
        response.add("norvotix_words_unlock_intermediate");
        response.add("norvotix_words_remove_ads");
        response.add("sku_norvotix_remove_ads");
        return response;
    }

    /**
     * Shows an offer only to non-premium users installed more than 72 hours ago. The task must
     * have priority 1, kind 1 and flags other than 0, 1 and 5. Its getSize value, read here as a
     * millisecond time, must also be under 14 days old.
     */
    public static boolean shouldShowOffer(Context con, TransferTask data) {
        boolean showOffer = false;
        if (!AppPreferences.isPremiumUser(con)) {
            // 72 hours is 259,200,000 ms, computed in int and widened for the comparison.
            boolean installedOver72h = (getNetworkTime() - AppPreferences.getInstallTime(con)) > (72 * 60 * 60 * 1000);

            new StringBuilder().append(installedOver72h).append(" ").append(data.getKind()).append(" ").append(data.getPriority()).append(" ")
                    .append(data.getStatus());

            // 14 days is 1,209,600,000 ms. That still fits in an int, so this int product does not
            // overflow.
            showOffer = installedOver72h && data.getPriority() == 1 && data.getKind() == 1 && data.getFlags() != 0 && data.getFlags() != 1 && data.getFlags() != 5 && ((getNetworkTime() - data.getSize()) < (14 * 24 * 60 * 60 * 1000));
        }

        return showOffer;
    }

    /**
     * Each string becomes {type, level, 0}. A non-numeric entry throws NumberFormatException.
     */
    public static ArrayList<int[]> toIntArrayList(int type, String[] level) {
        ArrayList<int[]> result = new ArrayList<>();

        for (String level1 : level) {
            result.add(new int[]{type, Integer.parseInt(level1), 0});
        }

        return result;
    }

    /**
     * Experience 2 resolves "circle_words_<idx>" and any other value resolves "circle_phr_<idx>".
     */
    public static int getCircleId(Context con, int experience, int idx) {
        int result = 0;
        if (experience == 2)
            result = getDrawableId(con, "circle_words_" + idx);
        else
            result = getDrawableId(con, "circle_phr_" + idx);
        return result;
    }

    public static String formatDate(Date date) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, 0);
        return sdf.format(cal.getTime());
    }

    /**
     * Does nothing for a missing or finishing activity or a null view. Direction 1, 2 and 3 give
     * 10, 30 and 50. Any other value keeps 5.
     */
    public static void expandTouchArea(final Activity act, final View bigView, int direction) {
        if (act == null || act.isFinishing() || bigView == null)
            return;

        try {
            final View parentView = (View) bigView.getParent();

            int size = 5;

            switch (direction) {
                case 1:
                    size = 10;
                    break;
                case 2:
                    size = 30;
                    break;
                case 3:
                    size = 50;
                    break;
            }

            final int biggerInPixels = size;
            // This is posted to the parent so it runs after the pending layout pass, when the
            // child's hit rect has its final position.
            parentView.post(() -> AppUtils.applyExpandedTouchArea(act, bigView, biggerInPixels, parentView));
        } catch (Exception ignore) {
        }
    }

    /**
     * ArgbEvaluator blends each channel separately over 250 ms, including alpha.
     */
    public static void animateTextColor(final TextView tv, int fromRGB, int toRGB) {
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), fromRGB, toRGB);
        anim.setDuration(250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                tv.setTextColor(animatedValue);
            }
        });
        anim.start();
    }

    /**
     * Posts the ongoing media notification, always under id 576, so each call replaces the
     * previous one. Action slots are always Previous, Play/Pause, Stop and Next, in that order.
     */
    public static void showMediaNotification(Context con, String title, String text, boolean play, boolean pause, boolean stop) {
        boolean isNoyLolipipOrHigher = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? true : false;

        int languageId = AppUtils.getCourseLanguageId(con);

        Spannable spanRtitle = new SpannableString(title);
        spanRtitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ChallengeResultDialog.ThemeColor theme = new ChallengeResultDialog().getThemeColor(languageId);
        String lgName = "";

        ArrayList<LanguageOption> languages = AppUtils.getLanguageList(con);
        // If several entries share the language ID, the last one wins. If none matches, the name
        // stays empty.
        for (LanguageOption lgs : languages) {
            if (lgs.getId() == languageId)
                lgName = lgs.getName();
        }

        NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only when missing, since re-creating it on every call is
        // unnecessary. Channels exist only on API 26 and above.
        if (isNoyLolipipOrHigher) {
            boolean contain = false;
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getId().equals("ChannelHF")) {
                    contain = true;
                    break;
                }
            }

            if (!contain)
                notificationManager.createNotificationChannel(new NotificationChannel("ChannelHF", "HandsFreeChannel", NotificationManager.IMPORTANCE_DEFAULT));
        }


        d1.k_2.e_2 noti = new d1.k_2.e_2(con, "General")
                .E(R.drawable.status_bar_icon)
                .p(spanRtitle)
                .o(text)
                .H(lgName)
                .B(-2)
                .K(1)
                .j("ChannelHF")
                .D(true);


        if (isNoyLolipipOrHigher) {
            if (theme != null && theme.getColor() != null) {
                noti
                        .k(Color.parseColor(theme.getColor()))
                        .l(true);
            }
        }

        noti.i(false)
                .w(AppUtils.addBitmapPadding(BitmapFactory.decodeResource(con.getResources(), AppUtils.getDrawableId(con, "course_" + languageId)), con.getResources().getDimensionPixelSize(R.dimen.padding_small)));


        // With play false, Previous is still shown, but with a disabled icon and no intent.
        if (play)
            noti.b(new d1.k_2.a_2(R.drawable.playappnotif, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        else
            noti.b(new d1.k_2.a_2(R.drawable.playappdisabled, "Previous", null));

        // When pause is true, the Play button is shown. Otherwise the Pause button is shown.
        if (pause)
            noti.b(new d1.k_2.a_2(R.drawable.playnotification, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_PLAY)));
        else
            noti.b(new d1.k_2.a_2(R.drawable.pausenotification, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_PAUSE)));


        noti.b(new d1.k_2.a_2(R.drawable.stopapp, "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_STOP)));

        if (stop)
            noti.b(new d1.k_2.a_2(R.drawable.forwardappnotif, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        else
            noti.b(new d1.k_2.a_2(R.drawable.forwardappdisabled, "Next", null));

        h2.a_2 media = new h2.a_2().i(1, 2);
        noti.G(media);
        Notification no = noti.d();
        // This makes the notification survive "clear all". On API 26 and above it is also flagged
        // as a foreground-service notification.
        no.flags = Notification.FLAG_NO_CLEAR;

        if (isNoyLolipipOrHigher)
            no.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        notificationManager.notify(576, no);
    }

    /**
     * Collects the user databases and preference files that exist into one archive in the files
     * directory. Missing files are skipped. Returns null if any step throws.
     */
    public static File createBackupZip(Context ctx) {
        try {
            ArrayList<File> fileNames = new ArrayList<>();
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), AppPreferences.getUserDatabaseName(ctx)));
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), "Subscriptions.db"));
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), "Courses.db"));
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), "Levels_Database.db"));
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), "languages_user_data.db"));
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), "Favorites.db"));
            fileNames.add(new File(ctx.getDatabasePath("A").getParent(), "Challenge.db"));
            fileNames.add(new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/languages_preferences.xml"));
            fileNames.add(new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/languages_courses.xml"));
            fileNames.add(new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/languages_fireBase.xml"));
            fileNames.add(new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/languages_user_settings.xml"));
            fileNames.add(new File("/data/data/" + ctx.getPackageName() + "/shared_prefs/UserPreferences.xml"));

            dq.m_2 params = new dq.m_2();
            params.p(8);
            params.o(5);
            params.q(true);
            params.s("ZIP_PASSWORD_PLACEHOLDER");
            params.r(0);


            String fileName = ctx.getResources().getString(R.string.zendesk_attach_file_name);

            // This strips punctuation, including the dot, from the resource name. For example,
            // "a-b.zip" becomes "abzip". If nothing is left, the name falls back to "Ticket".
            fileName = fileName.replaceAll("[-\\[\\]^/,'*:.!><~@#$%+=?|\"()]", "");
            if (fileName.isEmpty())
                fileName = "Ticket";

            File out = new File(ctx.getFilesDir() + "/" + fileName);

            // An earlier archive is removed first, so files from a previous run do not carry over
            // into the new one.
            if (out.exists())
                out.delete();

            xp.c_2 zipFiles = new xp.c_2(out);

            for (int i = 0; i < fileNames.size(); i++) {
                File itemToCompress = fileNames.get(i);
                if (itemToCompress.exists())
                    zipFiles.a(itemToCompress, params);
            }

            return out;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The margin is given in dp and added on every side of the hit rect. For example, 10 dp at
     * density 1.5 is 15 px per side, so the touch area becomes 30 px wider and taller. Returns
     * null if anything throws.
     */
    public static TouchDelegate createTouchDelegate(Context ctx, View bigView, int bigEdgeSize) {
        try {
            // Convert dp to pixels
            float bigEdgeInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    bigEdgeSize,
                    ctx.getResources().getDisplayMetrics());

            Rect bigRect = new Rect();
            bigView.getHitRect(bigRect);
            // The compound assignment casts the float back to int, so fractional pixels are
            // dropped.
            bigRect.left -= bigEdgeInPixels;
            bigRect.right += bigEdgeInPixels;
            bigRect.top -= bigEdgeInPixels;
            bigRect.bottom += bigEdgeInPixels;

            return new TouchDelegate(bigRect, bigView);
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Any failure, including a missing file, returns an empty string. That result cannot be told
     * apart from an empty file.
     */
    public static String readFile(String address) {
        String response = "";
        try {
            File openFile = new File(address);

            FileInputStream openStream = new FileInputStream(openFile);
            response = readStreamToString(openStream);
            openStream.close();
        } catch (Exception ex) {
            response = "";
        }
        return response;
    }

    /**
     * Each reminder is logged only while its state is still 0. They use event kinds 7, 8 and 9
     * under group 4.
     */
    public static void showSocialReminders(final Context ctx) {
        applyDefaultSettings(ctx);

        if (ctx != null) {
            PauseTimings times = new PauseTimings();

            if (AppPreferences.getFacebookLikeState(ctx) == 0) {
                String value = String.valueOf(times.getFacebookLikeValue(ctx));
                AppUtils.logEvent(ctx, 4, 7, 0, ctx.getString(R.string.n_fb_lk_tl), ctx.getString(R.string.n_fb_lk_ms, value));
            }

            if (AppPreferences.getFacebookShareState(ctx) == 0) {
                String value = String.valueOf(times.getFacebookShareValue(ctx));
                AppUtils.logEvent(ctx, 4, 8, 0, ctx.getString(R.string.n_fb_sh_tl), ctx.getString(R.string.n_fb_sh_ms, value));
            }

            if (AppPreferences.getInstagramFollowState(ctx) == 0) {
                String value = String.valueOf(times.getInstagramFollowValue(ctx));
                AppUtils.logEvent(ctx, 4, 9, 0, ctx.getString(R.string.n_in_fl_tl), ctx.getString(R.string.n_in_fl_ms, value));
            }
        }
    }

    /**
     * A rating prompt needs rating state 0 and more than two days since first launch. A last
     * rating time of -1 always blocks it. A value of 0 allows it at once. Any other value needs
     * more than seven days to have passed.
     */
    public static boolean shouldShowRating(Context con) {
        boolean show = false;
        // Two days is 172,800,000 ms, which fits in an int.
        if (AppPreferences.getRatingState(con) == 0 && (getNetworkTime() - AppPreferences.getFirstLaunchTime(con)) > (2 * 24 * 60 * 60 * 1000)) {
            long lastDate = AppPreferences.getLastRatingTime(con);
            // The 7-day span ends in L, so it is computed as a long: 604,800,000 ms.
            if (lastDate != -1 && (lastDate == 0 || (getNetworkTime() - lastDate) > (7 * 24 * 60 * 60 * 1000L)))
                show = true;
        }
        return show;
    }
}
