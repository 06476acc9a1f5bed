package app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.NotificationPublisher;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import org.greenrobot.eventbus.EventBus;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.drawable.DrawableUtils;
import app.event.ActionEvent;
import app.model3.FilterOption;
import app.progress.ProgressAnimation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Deletes the contents of a folder; the folder itself is never removed. Any exception ends the
     * pass silently, and the remaining entries stay.
     */
    public static void deleteDirectory(String folderPath) {
        try {
            File file = new File(folderPath);
            if (file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                for (File child : children) {
                    if (child.isDirectory()) {
                        File[] grandChildren = child.listFiles();
                        // A subfolder with entries is emptied by the recursive call but stays in
                        // place; only subfolders that are already empty get deleted here.
                        if (grandChildren.length > 0) {
                            deleteDirectory(child.getAbsolutePath());
                        } else {
                            child.delete();
                        }
                    } else {
                        child.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks every subfolder and deletes files whose names start with the prefix and end in ".db".
     * Folders and all other files are kept, and errors end the walk silently.
     */
    public static void deleteDatabasesWithPrefix(String folder, String phasPrefix) {
        try {
            File file = new File(folder);
            if (file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteDatabasesWithPrefix(child.getAbsolutePath(), phasPrefix);
                    } else {
                        String n = child.getName();
                        if (n.startsWith(phasPrefix) && n.endsWith(".db")) {
                            child.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks a word or phrase as known or not. AppID 2 uses progressWords and any other value uses
     * progressPhrases. IDs of 0 or below change nothing, and the know flag is always returned
     * unchanged.
     */
    public static boolean saveProgressStatus(Context context, int languageID, int selectedAppID, int selectedWordID, boolean know) {
        if (selectedWordID > 0) {

            int timestamp;
            String progressTable = "progressPhrases";
            if (selectedAppID == 2) {
                progressTable = "progressWords";
            }

            BaseDatabase userDatabase = LanguageUserDatabase.getUserInstance(context);

            // This read filters on the languageID argument, but the update and insert below use
            // getLanguageId2(context); they only address the same row when the two IDs are equal.
            String selectQuery = "Select timestamp from " + progressTable + " where p_WP_ID = " + selectedWordID + " and languageID = " + languageID;
            Cursor cursorInsert = userDatabase.rawQuery(selectQuery);

            // New rows get the flag mask alone, while an existing row ORs the mask into its stored
            // value so bits set earlier survive. For example, stored 0b0101 with mask 0b1000 gives
            // 0b1101.
            timestamp = getFlagMask(selectedAppID, 410);

            if (cursorInsert != null) {
                if (cursorInsert.getCount() > 0) {
                    cursorInsert.moveToFirst();

                    int timestampRead = cursorInsert.getInt(0);
                    timestamp = getFlagMask(selectedAppID, 410) | timestampRead;
                }

                cursorInsert.close();
            }

            ContentValues values = new ContentValues();
            values.put("changed", 1);
            values.put("isKnow", know);
            values.put("knowEd", AppUtils.getNetworkTime());
            values.put("timestamp", timestamp);

            // Update first and insert only when no row matched. The insert reuses these values and
            // adds the key columns and zeroed counters, so a new row starts with no play history.
            int updateChange = userDatabase.updateRows(progressTable, values, "languageID=? AND p_WP_ID=? ",
                    new String[]{String.valueOf(AppUtils.getLanguageId2(context)), String.valueOf(selectedWordID)});

            if (updateChange == 0) {
                values.put("p_WP_ID", selectedWordID);
                values.put("languageID", AppUtils.getLanguageId2(context));
                values.put("gamesPlayedStatus", 0);
                values.put("gamesBestAnswerStatus", 0);
                values.put("gamesLastAnswerStatus", 0);
                values.put("iterationsPlayedStatus", 0);
                values.put("iterationsBestAnswerStatus", 0);
                values.put("iterationsLastAnswerStatus", 0);
                values.put("answers", 0);
                values.put("correctness", 0);
                values.put("activityState", 0);
                values.put("activityCorrectAnswerDate", 0);
                values.put("activityCycle", 0);
                values.put("activityExpiration", 0);
                values.put("sessionDayStamp", 0);
                values.put("sessionIterationsPlayedStatus", 0);
                values.put("sessionOptions", 0);
                values.put("views", 0);

                userDatabase.insertRow(progressTable, null, values);
            }
        }

        return know;
    }

    public static ArrayList<FilterOption> getSubtopicsByTopics(Context context, int selectedAppID, ArrayList<Integer> selectedTopicIndexes) {

        ArrayList<FilterOption> subtopicListNew = new ArrayList<>();

        String topicIDs = "";

        if (selectedTopicIndexes != null && !selectedTopicIndexes.isEmpty()) {
            for (int i = 0; i < selectedTopicIndexes.size(); i++) {
                // Builds the list for the SQL "in" clause, e.g. [3, 7, 12] becomes "3,7,12". A
                // null or empty list returns an empty result without querying.
                topicIDs = topicIDs + selectedTopicIndexes.get(i);
                if (i < selectedTopicIndexes.size() - 1) {
                    topicIDs = topicIDs + ",";
                }
            }

            BaseDatabase database = selectedAppID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);

            // "group by" lists each subtopic once even when it belongs to several selected topics.
            // Results are sorted by translated name.
            Cursor cur_sub = database.rawQuery("Select LanguageTranslation, SubtopicID from SubtopicTranslations where LanguageID = " + AppUtils.getCurrentIndex(context) + " and SubtopicID in (Select SubtopicID from Groups where TopicID in ( " + topicIDs + " ) group by SubtopicID) order by LanguageTranslation asc");

            if (cur_sub != null) {

                if (cur_sub.getCount() > 0) {
                    cur_sub.moveToFirst();
                    while (!cur_sub.isAfterLast()) {
                        FilterOption filterOption = new FilterOption(cur_sub.getString(0), cur_sub.getInt(1));
                        subtopicListNew.add(filterOption);
                        cur_sub.moveToNext();
                    }
                }

                cur_sub.close();
            }
        }

        return subtopicListNew;
    }

    public static void openStoreListing(Context context) {
        String appPackageName = context.getApplicationContext().getPackageName();
        try {
            // The rate state is recorded before launching, so it is set even if neither store
            // intent can start.
            AppPreferences.setRateAppState(context);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                // This is the web fallback, used when nothing handles the market scheme; its
                // failure is ignored.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception e) {
            }
        }
    }

    public static void crossfadeBackground(final Context context, final View view, final int firstDrawable, final int secondDrawable, final int duration, final int adDelayMills) {
        final Drawable[] drawableStart = new Drawable[2];
        drawableStart[0] = DrawableUtils.getDrawable(context, firstDrawable);
        drawableStart[1] = DrawableUtils.getDrawable(context, secondDrawable);
        final TransitionDrawable transitionStart = new TransitionDrawable(drawableStart);
        view.setBackground(transitionStart);
        transitionStart.startTransition(duration);

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. For example, duration 300 and adDelayMills 1000 start the reverse
        // fade at 1300 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                final Drawable[] drawableBack = new Drawable[2];
                drawableBack[0] = DrawableUtils.getDrawable(context, secondDrawable);
                drawableBack[1] = DrawableUtils.getDrawable(context, firstDrawable);

                final TransitionDrawable transitionBack = new TransitionDrawable(drawableBack);
                view.setBackground(transitionBack);
                transitionBack.startTransition(duration);
            }
        }, duration + adDelayMills);
    }

    public static void crossfadeBackgroundIfPresent(final Context context, final View view, final int firstDrawable, final int secondDrawable, final int thirdBackDrawable, final int duration) {

        if (view != null) {

            final Drawable[] drawableStart = new Drawable[2];
            drawableStart[0] = DrawableUtils.getDrawable(context, firstDrawable);
            drawableStart[1] = DrawableUtils.getDrawable(context, secondDrawable);
            final TransitionDrawable transitionMiddle = new TransitionDrawable(drawableStart);
            view.setBackground(transitionMiddle);
            transitionMiddle.startTransition(duration);

            // The second fade starts right as the first one ends, since the delay equals the
            // duration.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    final Drawable[] drawableBack = new Drawable[2];
                    drawableBack[0] = DrawableUtils.getDrawable(context, secondDrawable);
                    drawableBack[1] = DrawableUtils.getDrawable(context, thirdBackDrawable);

                    final TransitionDrawable transitionBack = new TransitionDrawable(drawableBack);
                    view.setBackground(transitionBack);
                    transitionBack.startTransition(duration);
                }
            }, duration);
        }
    }

    public static void fadeImageResource(final ImageView imageView, final int newImageResource, final long duration) {

        if (imageView != null) {
            try {
                imageView.setImageResource(newImageResource);

                // The image is swapped before the effects start, and both effects start on the
                // same view at once. Errors, including OutOfMemoryError, are ignored.
                new EffectAnimator.Builder(imageView)
                        .addEffect(new SlideEffect()
                                .setDuration(duration)
                                .setDirection(Direction.OUT))
                        .build()
                        .start();

                new EffectAnimator.Builder(imageView)
                        .addEffect(new SlideEffect()
                                .setDuration(duration)
                                .setDirection(Direction.IN))
                        .build()
                        .start();
            } catch (OutOfMemoryError e) {
            } catch (Exception ignored) {
            }
        }
    }

    public static void changeTextAnimated(final TextViewCustom view, final String text, final long duration) {

        if (view != null) {
            final Animation animationFadeOut = new AlphaAnimation(1, 0);
            animationFadeOut.setDuration(duration);
            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The text changes only once the fade-out ends, so the old text stays visible
                    // while fading. The whole change takes twice the duration.
                    view.setTextHtml(text);
                    final Animation animationFadeIn = new AlphaAnimation(0, 1);
                    animationFadeIn.setDuration(duration);

                    view.startAnimation(animationFadeIn);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            view.startAnimation(animationFadeOut);
        }
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed as JSON.
     */
    public static JSONObject loadPatchJson(Context context) {

        JSONObject patchObj = null;

        File jsonFile = new File(context.getFilesDir().getAbsolutePath() + "/patch/patches.json");
        if (jsonFile.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(jsonFile));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String jsonString = new String(buffer, StandardCharsets.UTF_8);
                patchObj = new JSONObject(jsonString);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return patchObj;
    }

    public static Bitmap decodeRotatedBitmap(int check, String filePath) {
        Bitmap bitmap = null;
        try {

            Bitmap decoded = BitmapFactory.decodeFile(filePath);
            // Check 1 rotates by the EXIF orientation and check 2 turns landscape images by 180
            // degrees. Any other check, or any exception, returns null.
            switch (check) {
                case 1:
                    ExifInterface ei = new ExifInterface(filePath);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateBitmap(decoded, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateBitmap(decoded, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateBitmap(decoded, 270);
                            break;
                        // Mirrored and transposed EXIF orientations fall through here and are
                        // returned unrotated.
                        default:
                            bitmap = decoded;
                            break;
                    }
                    break;
                case 2:
                    int width = decoded.getWidth();
                    int heigth = decoded.getHeight();
                    if (width > heigth) {
                        bitmap = rotateBitmap(decoded, 180);
                    } else {
                        bitmap = decoded;
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception ignored) {
        }

        return bitmap;
    }

    /**
     * Returns 16 when the code is null or empty, when no row matches, or when the query fails. The
     * first matching row wins.
     */
    public static int getLanguageIdByCode(Context context, String code) {
        int languageID = 16;
        try {
            if (code != null && !code.isEmpty()) {
                CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(context);
                // Single quotes are doubled so a quote in the code stays inside the SQL literal.
                // Lower-casing makes the match case-insensitive, e.g. "pt-BR" becomes "pt-br".
                String lowerCode = code.toLowerCase().replace("'", "''");
                String selectQuery = "Select LanguageID from Languages where (lower(LanguageCodeIOS) = '" + lowerCode + "' OR lower(LanguageCodeAndroid) = '" + lowerCode + "')";

                Cursor cursorLog = coursesDatabase.query(selectQuery);
                if (cursorLog != null) {
                    if (cursorLog.getCount() > 0) {
                        cursorLog.moveToFirst();
                        languageID = cursorLog.getInt(0);
                    }
                    cursorLog.close();
                }
            }
        } catch (Exception e) {
        }

        return languageID;
    }

    public static long getSkuPriceValue(Context context, SkuDetails skuDetails) {
        long price = skuDetails.getIntroductoryPriceAmountMicros();

        // The introductory price counts only when it is non-zero and no purchase of this SKU is
        // recorded; otherwise the regular price is used. The value is in micros, so 1990000 means
        // 1.99.
        if (price == 0 || !AppPreferences.isPurchaseNotRecorded(context, skuDetails.getSku())) {
            price = skuDetails.getPriceAmountMicros();
        }

        return price;
    }

    public static String getSkuLabel(Context context, SkuDetails skuDetails) {
        String price = skuDetails.getIntroductoryPrice();

        // This applies the same rule as getSkuPriceValue to the formatted label. A null or empty
        // introductory label falls back to the regular one.
        if (price == null || price.isEmpty() || !AppPreferences.isPurchaseNotRecorded(context, skuDetails.getSku())) {
            price = skuDetails.getPrice();
        }

        return price;
    }

    /**
     * A null context gives an empty string. Codes 5 and 6 have their own messages, and every other
     * code gets the general one.
     */
    public static String getSubErrorMessage(Context context, int code) {
        if (context != null) {
            Resources resources = context.getResources();
            String message;
            switch (code) {
                case 5:
                    message = resources.getString(R.string.sub_err_msg_5);
                    break;
                case 6:
                    message = resources.getString(R.string.sub_err_msg_6);
                    break;
                default:
                    message = resources.getString(R.string.sub_err_msg_0);
                    break;
            }

            return message;
        } else {
            return "";
        }
    }

    public static ArrayList<String> getOneSubscriptionIds() {
        // A new list is built on each call, so callers may modify it.
        ArrayList<String> subscriptionIds = new ArrayList<>();

        subscriptionIds.add("com.fel.one.subscription.12month");
        subscriptionIds.add("com.fel.one.subscription.12month.notrial");
        subscriptionIds.add("com.fel.one.subscription.6month");
        subscriptionIds.add("com.fel.one.subscription.1month");

        return subscriptionIds;
    }

    public static ArrayList<String> getAllSubscriptionIds() {
        ArrayList<String> subscriptionIds = new ArrayList<>();

        subscriptionIds.add("com.fel.all.subscription.12month.30off");
        subscriptionIds.add("com.fel.all.subscription.12month.50off");
        subscriptionIds.add("com.fel.all.subscription.12month");
        subscriptionIds.add("com.fel.all.subscription.12month.notrial");
        subscriptionIds.add("com.fel.all.subscription.6month.50off");
        subscriptionIds.add("com.fel.all.subscription.6month");
        subscriptionIds.add("com.fel.all.subscription.1month.trial");
        subscriptionIds.add("com.fel.all.subscription.1month");

        return subscriptionIds;
    }

    /**
     * Appends the locally stored token to the profile's token list and writes it back. Nothing
     * happens when signed out, when the token is empty, or when the read fails.
     */
    public static void updateFcmToken(Context context) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser != null) {
            String fcmToken = AppPreferences.getFirebaseToken(context);
            if (!fcmToken.isEmpty()) {
                FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

                firebaseFirestore.collection("app").document("c_v1").collection("u").document(getUserDocId(firebaseUser)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot dbUser = task.getResult();
                            ArrayList<String> fcmTokens = new ArrayList<>();

                            if (dbUser.exists() && dbUser.contains("profile")) {
                                Map<String, Object> profile = (Map<String, Object>) dbUser.get("profile");
                                if (profile != null && profile.containsKey("fcm")) {
                                    fcmTokens = (ArrayList<String>) profile.get("fcm");

                                    // keep at most three tokens after adding the new one
                                    if (fcmTokens != null && fcmTokens.size() >= 3) {
                                        // Only the oldest entry at index 0 is dropped. For
                                        // example, [a, b, c] plus d becomes [b, c, d], while a
                                        // stored list longer than three shrinks by one per call.
                                        fcmTokens.remove(0);
                                    }
                                }
                            }

                            // The "fcm" key may exist with a null value; this turns it into an
                            // empty list.
                            if (fcmTokens == null) {
                                fcmTokens = new ArrayList<>();
                            }

                            // The token is appended even if it is already in the list, so
                            // duplicates can be stored.
                            fcmTokens.add(fcmToken);
                            uploadFcmTokens(context, fcmTokens);
                        }
                    }
                });
            }
        }
    }

    /**
     * API 23 and later uses getNetworkType; older versions use getNetworkType2.
     */
    public static int getSdkVersionValue(Context context) {

        int foundValue = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foundValue = getNetworkType(context);
        } else {
            foundValue = getNetworkType2(context);
        }

        return foundValue;
    }

    public static ArrayList<String> loadNameList(Context context) {

        ArrayList<String> names = new ArrayList<>();

        try {

            final AssetManager am = context.getAssets();
            if (am != null) {

                final String file = "NameFiles/" + AppUtils.getLanguageId2(context) + ".txt";
                final InputStream inputStream = am.open(file);
                if (inputStream != null) {

                    Scanner sc = new Scanner(inputStream);
                    // Entries are split on whitespace, so a name containing a space becomes
                    // several entries. A missing asset gives an empty list.
                    while (sc.hasNext()) {
                        names.add(sc.next().trim());
                    }

                    sc.close();
                    inputStream.close();
                }
            }

        } catch (Exception e) {
        }

        return names;
    }


    public static Calendar createCalendar(TimeZone timeZone, Locale locale) {
        Calendar calendar = Calendar.getInstance(timeZone, locale);
        // The calendar uses network time rather than the device clock.
        calendar.setTimeInMillis(AppUtils.getNetworkTime());
        return calendar;
    }

    public static void animateProgress(ProgressBar progress, float i) {
        // The target is 1000 × i, so i = 0.42 animates from 0 to 420 over 500 ms.
        ProgressAnimation pa = new ProgressAnimation(progress, 0.0f, 1000.0f * i);
        pa.setDuration(500);
        pa.setInterpolator(new AccelerateDecelerateInterpolator());
        progress.startAnimation(pa);
    }

    public static void saveNotification(Context context, int type, int id, int toLanguage, String title, String message, String question) {
        BaseDatabase database = LanguageUserDatabase.getUserInstance(context);

        if (database != null) {

            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("id", id);
            values.put("language", toLanguage);
            values.put("title", title == null ? "" : title);
            values.put("message", message == null ? "" : message);
            values.put("question", question == null ? "" : question);

            // This is an upsert keyed on type, id and language. Null texts are stored as empty
            // strings, and nothing is written when the database is null.
            int updates = database.updateRows("Notifications", values, "type=? AND id=? AND language=?",
                    new String[]{String.valueOf(type), String.valueOf(id), String.valueOf(toLanguage)});

            if (updates == 0) {
                database.insertRow("Notifications", null, values);
            }
        }
    }

    public static Notification buildStoreNotification(Context context, String title, String message, int notificationID) {

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "General")
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(2131232071)
                .setColor(Color.parseColor("#EB9700"))
                .setColorized(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        Intent resultIntent = new Intent(context, SplashActivity.class);
        resultIntent.setAction("open_store");
        resultIntent.putExtra(NotificationPublisher.ID_KEY, notificationID);
        // CLEAR_TASK together with NEW_TASK starts the splash screen in a fresh task, dropping any
        // activities already open.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is the notification ID, so each ID gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same ID, so the extras are always
        // the latest.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(pendingIntent);

        return notification.build();
    }

    public static void notifyLatestPayment(Context context) {
        final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Anonymous users are skipped.
        if (firebaseUser != null && !firebaseUser.isAnonymous()) {

            final String userId = getUserDocId(firebaseUser);

            // automatic payments the user has not been told about yet
            firebaseFirestore.collection("app").document("c_v1").collection("u").document(userId).collection("phf")
                    .whereEqualTo("type", 3)
                    .whereEqualTo("automatic", true)
                    .whereEqualTo("s", false)
                    .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    for (DocumentSnapshot queryDocumentSnapshot : queryDocumentSnapshots.getDocuments()) {
                        if (queryDocumentSnapshot != null && queryDocumentSnapshot.getData() != null) {
                            Map<String, Object> serverData = queryDocumentSnapshot.getData();
                            if (serverData != null) {
                                int amount = Integer.parseInt(String.valueOf(serverData.get("amount")));
                                long timeStamp = Long.parseLong(String.valueOf(serverData.get("date")));
                                Date date = new Date(timeStamp);
                                // The date is formatted with the device's default locale and time
                                // zone. For example, epoch millis 0 shows as 01-01-1970 in UTC.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                                String formattedDate = dateFormat.format(date);

                                String languageTitle = getLanguageTitle(context, getLanguageId2(context));

                                logEvent(context, 2, 11, 0, context.getString(R.string.m_a_r_t), context.getString(R.string.m_a_r_m, String.valueOf(amount), formattedDate, languageTitle));

                                Map<String, Object> updateData = new HashMap<>();
                                updateData.put("s", true);

                                // Setting "s" to true takes this payment out of the query's
                                // results on later calls, so each payment is announced once.
                                firebaseFirestore.collection("app").document("c_v1").collection("u").document(userId).collection("phf").document(queryDocumentSnapshot.getId()).set(updateData, SetOptions.merge());

                                // Only the first usable payment is handled per call; any others
                                // wait for later calls.
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    public static void uploadUsername(Context context) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            Map<String, Object> userData = new HashMap<>();
            final String username = createUsername();
            Map<String, Object> profile = new HashMap<>();
            profile.put("username", username);
            userData.put("profile", profile);

            // set() without merge replaces the whole u_p document. The local username and event
            // 104 follow only after the server write succeeds.
            firebaseFirestore.collection("app").document("c_v1").collection("u_p").document(getUserDocId(firebaseUser)).set(userData).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    AppPreferences.setUsername(context, username);
                    EventBus.getDefault().post(new ActionEvent(104));
                }
            });
        }
    }

    public static String getLanguageCode(Context context, int languageID) {
        CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(context);
        // Returns "en" when the language has no row or the database is null.
        String languageCode = "en";

        if (coursesDatabase != null) {
            Cursor cursor = coursesDatabase.query("Select LanguageCodeAndroid from Languages where LanguageID = " + languageID);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    languageCode = cursor.getString(0);
                }
                cursor.close();
            }
        }

        return languageCode;
    }

    public static String getChallengeAlphabet(Context context, int languageID) {
        // The built-in default is returned when the language has no row.
        String alphabet = "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a@\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d@\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0451";

        Cursor cursor = CoursesDatabase.getInstance(context).query("Select ChallengeAlphabet from Languages where languageID = " + languageID);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                alphabet = cursor.getString(0);
            }
            cursor.close();
        }

        return alphabet;
    }

    public static void deleteLanguageData(Context context, int languageID) {
        BaseDatabase userDatabase = LanguageUserDatabase.getInstance(context);
        // the name only serves to locate the databases folder
        String databaseFolder = context.getDatabasePath("A").getParent();
        String soundsFolder = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory";

        // Alphabet databases are removed under two name prefixes. Matching is case-sensitive and
        // also requires the ".db" ending.
        deleteDatabasesWithPrefix(databaseFolder, "FEL_Alphabet_Android_" + languageID);
        deleteDatabasesWithPrefix(databaseFolder, "Alphabet_" + languageID + "_");

        deleteDirectory(soundsFolder + "/Alphabet/" + languageID);
        // Alphabet level rows for this language are deleted outright, unlike the words and phrases
        // rows below, which are reset.
        userDatabase.execSQL("DELETE FROM LevelsState WHERE AppID = 1 and LanguageID = " + languageID);

        deleteDirectory(soundsFolder + "/Words/" + languageID);
        int wordsLevelID = getDefaultLevelId(context, 2);
        // For words and phrases, the level rows are kept rather than deleted. The default level
        // gets state 5 and every other level of that app and language gets state 4.
        userDatabase.execSQL("UPDATE LevelsState Set State = 4 WHERE AppID = 2 and LanguageID = " + languageID + " and LevelID != " + wordsLevelID);
        userDatabase.execSQL("UPDATE LevelsState Set State = 5 WHERE AppID = 2 and LanguageID = " + languageID + " and LevelID == " + wordsLevelID);

        deleteDirectory(soundsFolder + "/Phrases/" + languageID);
        int phrasesLevelID = getDefaultLevelId(context, 3);
        userDatabase.execSQL("UPDATE LevelsState Set State = 4 WHERE AppID = 3 and LanguageID = " + languageID + " and LevelID != " + phrasesLevelID);
        userDatabase.execSQL("UPDATE LevelsState Set State = 5 WHERE AppID = 3 and LanguageID = " + languageID + " and LevelID == " + phrasesLevelID);
    }

    // Returns the second character when the text holds exactly two visible characters, else the first one
    public static char pickDisplayChar(String text) {
        char[] chars = text.toCharArray();
        int visibleCount = 0;
        for (char character : chars) {
            if (!Character.isIdentifierIgnorable(character)) {
                visibleCount++;
            }
        }

        // charAt(1) is the raw second char, not the second visible one. For example, "ab" gives
        // 'b' and "abc" gives 'a'. An empty string throws here.
        return visibleCount == 2 ? text.charAt(1) : text.charAt(0);
    }

    public static String getLanguageTitleTranslation(Context context, int languageIDFrom, int languageIDTo) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("SELECT LanguageTitle from LanguageTranslations WHERE LanguageIDFrom = " + languageIDFrom
                        + " and LanguageIDTo = " + languageIDTo);
        // Returns "en" when no translation row exists for the pair.
        String title = "en";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                title = cursor.getString(0);
            }
            cursor.close();
        }

        return title;
    }

    public static boolean isUpdateDue(Context context) {
        Long now = Calendar.getInstance().getTimeInMillis();
        Long lastUpdate = AppPreferences.getLastUpdateTime(context);
        // Due when the interval has elapsed on the device clock, or when no update was ever
        // recorded (0).
        return now - lastUpdate >= Const.UPDATE_INTERVAL.intValue() || lastUpdate.longValue() == 0L;
    }

}
