/*
 * Static helpers that most screens call for course data, preferences, cloud profile sync, prices,
 * dates, notifications and small view effects. Most lookups build SQL text, run it on one of the
 * shared database singletons (courses, words, phrases, alphabet, user progress, favourites), walk
 * the Cursor row by row, close it, and return a default when no row matches. Two ids run through
 * almost everything: getLanguageId2 gives the course being learned and getCurrentIndex gives the
 * native language. Word or phrase queries attach the per-language database ("Words_<id>" or
 * "Phrases_<id>") before they name its tables. Day and reminder checks use getNetworkTime, and a
 * lazily built Volley queue is the only mutable static state. A long tail of methods are aliases,
 * or forward to util.AppUtils and utils.AppUtils.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import com.norvotix.french6000.R;
import com.nex3z.flowlayout.FlowLayout;
import app.dashboard3.BaseSignInActivity;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import events.GameEvent;
import favorites.FavoriteItem2;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.StorageReference;
import app.ui.adapter.SelectionAdapter.LanguageOption;
import model.LevelInfo;
import org.greenrobot.eventbus.EventBus;
import app.model.AnswerOption;
import app.model.HighlightedText;
import quiz.MediaEntry;
import search.HighlightSpan;
import com.google.android.gms.tasks.OnSuccessListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.FragmentActivity;
import app.model3.FilterOption;
import app.stats.search.ListedScoredEntry;
import app.stats.search.PlainScoredEntry;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Locale;
import android.content.res.AssetManager;
import app.model4.LessonItem;
import app.model4.SlotConfig;
import app.favorite.FavoriteItem;
import app.model.MediaItem;
import app.database.PatchDatabase;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.media.session.MediaButtonReceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import model.WordItem;
import app.model3.TransferTask;
import app.ui.adapter.SelectionAdapter;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.NotificationPublisher;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import org.greenrobot.eventbus.EventBus;
import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.database.LanguageUserDatabase;
import androidx.core.content.ContextCompat;
import app.events.ActionEvent;
import app.animation.ProgressAnimation;
import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import android.app.ActivityManager;
import android.content.res.ColorStateList;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import app.database.FavoritesDatabase;
import app.database.LevelsDatabase;
import app.progress.BeeEarnings;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import android.content.pm.PackageManager;
import android.util.MonthDisplayHelper;
import com.google.firebase.storage.FirebaseStorage;
import model.WordInfo;
import java.text.ParseException;
import android.util.Base64;
import android.util.DisplayMetrics;
import app.sync.Tracker;
import util.PauseTimings;
import app.model4.LabelScore;
import notifications.NotificationItem;
import alphabet.model.RandomMedia;
import android.widget.EditText;
import com.instacart.library.truetime.TrueTime;

/**
 * Every member is static. The class is never instantiated, and apart from the shared request queue
 * it keeps no state between calls.
 */
public class AppUtils {


    /**
     * Writes the picked picture as two square PNGs in the app's files folder, 512 px as big.png
     * and 64 px as normal.png. It then calls syncProfileImages with force set, so the "uploaded"
     * flags are reset and both new files are sent. The files must be written before the sync,
     * because the sync uploads only files that exist.
     */
    public static void saveProfileImages(Activity activity, Bitmap bitmap) {
        saveScaledBitmap(activity, bitmap, 512, "big.png");
        saveScaledBitmap(activity, bitmap, 64, "normal.png");
        syncProfileImages(activity, true);
    }

    /**
     * Creates a list of answer options based on media entries, a highlighted text fragment,
     * a provided answer, and the ID of the relevant question. The options consist of parts
     * of the answer, closely associated with specific characters highlighted in the text.
     *
     * @param context The context for accessing resources and utilities
     * @param highlightedText Information about the highlighted portion of text
     * @param answer The base answer string
     * @param questionId The ID of the associated question
     * @return A list of answer options, or null if specific conditions are met
     */
    public static ArrayList<AnswerOption> createAnswerOptions(Context context, HighlightedText highlightedText, String answer,
                                                              int questionId) {
        // The first option added is always the correct segment; every later option is the same
        // segment with one letter swapped.
        ArrayList<AnswerOption> answerOptions = new ArrayList<>();
        int[] matchPosition = highlightedText.getMatchPosition();
        int[] wordPosition = highlightedText.getWordPosition();

        // nextInt(3) yields 0 to 2, so between 3 and 5 replacement positions are aimed for on each
        // call.
        int numberOfOptions = 3 + new Random().nextInt(3);
        ArrayList<Integer> specialCharIndexes = new ArrayList<>();

        int answerLength = answer.length();
        // Positions are start-inclusive and end-exclusive, as substring uses them, so these
        // differences are character counts.
        int wordRange = wordPosition[1] - wordPosition[0];
        int matchRange = matchPosition[1] - matchPosition[0];

        ArrayList<MediaEntry> mediaEntries = new ArrayList<>();
        StringBuilder sqlBuilder = new StringBuilder();
        // Loads the letters of the course's alphabet as MediaEntry rows: the grandchildren of the
        // course's TypeID 5, InfoN1 1 media entries. pickShuffledLetter draws replacement letters
        // of the same type from this list.
        sqlBuilder.append("Select MediaID, InfoS1, InfoS2, InfoS6 from Media Where ParentMediaID in (Select MediaID from Media Where ParentMediaID in " +
                "(Select MediaId from Media where LanguageID = ").append(getLanguageId2(context)).
                append(" and TypeID = 5 and InfoN1 = 1))");

        // The media list is filled before the early return below, so the query runs even when no
        // options are built.
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(sqlBuilder.toString());
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    mediaEntries.add(new MediaEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // When the highlighted match spans the whole answer, no character outside it is left to
        // vary, so there is nothing to build options from.
        if (matchPosition[0] == 0 && matchPosition[1] == answerLength) {
            return null;
        }

        // The part of the answer the options are built from, and the range inside it whose letters may be replaced
        String segment;
        int optionStart;
        int optionEnd;

        // The match lies strictly inside one word. The segment is that word, and the replaceable
        // range is the part of the word outside the match.
        if (matchRange < wordRange) {
            int wordStart = wordPosition[0];
            segment = answer.substring(wordPosition[0], wordPosition[1]);

            int rangeStart;
            int rangeEnd;
            // Match at the start of the word: for word [4,10) and match [4,6), matchRange is 2, so
            // the range is [6,10), which is [2,6) relative to the word.
            if (matchPosition[0] == wordPosition[0]) {
                rangeStart = wordPosition[0] + matchRange;
                rangeEnd = wordPosition[1];
            } else if (matchPosition[1] == wordPosition[1]) {
                rangeStart = wordPosition[0];
                rangeEnd = wordPosition[1] - matchRange;
            } else {
                // When the match sits in the middle of the word, a coin flip picks the letters
                // before it or after it.
                if (new Random().nextInt(2) == 1) {
                    rangeStart = wordPosition[0];
                    rangeEnd = matchPosition[0];
                } else {
                    rangeStart = matchPosition[1];
                    rangeEnd = wordPosition[1];
                }
                // In this case the segment runs from the word start to the end of the whole
                // answer, while the offsets stay relative to the word start, so they still index
                // into the segment.
                segment = answer.substring(wordPosition[0]);
            }

            // Converts the absolute range into offsets inside the segment; both branches above
            // produce a segment that begins at wordStart.
            optionStart = rangeStart - wordStart;
            optionEnd = rangeEnd - wordStart;

        } else {
            // The match starts the answer. The segment runs up to one character past the match,
            // and only that character varies: for answer "chat" with match [0,2), the segment is
            // "cha" and the range is [2,3).
            if (matchPosition[0] == 0) {
                segment = answer.substring(0, matchPosition[1] + 1);
                optionStart = matchPosition[1];
                optionEnd = matchPosition[1] + 1;
            } else {
                int endBase;
                int endOffset;
                // The match ends the answer, so the character before it is taken into the segment.
                // Both offsets are computed against wordStart: optionStart is matchStart −
                // wordStart and optionEnd one more.
                if (matchPosition[1] == answerLength) {
                    segment = answer.substring(matchPosition[0] - 1, answerLength);
                    optionStart = matchPosition[0] - 1 - (wordPosition[0] - 1);
                    endBase = matchPosition[0];
                    endOffset = wordPosition[0] - 1;
                } else if (new Random().nextInt(2) != 1) {
                    segment = answer.substring(matchPosition[0], matchPosition[1] + 1);
                    optionStart = matchPosition[1] - wordPosition[0];
                    endBase = matchPosition[1] + 1;
                    endOffset = wordPosition[0];
                } else {
                    // The other coin-flip branch varies the character right before the match. The
                    // segment runs from matchStart − 1 to matchEnd.
                    segment = answer.substring(matchPosition[0] - 1, matchPosition[1]);
                    optionStart = matchPosition[0] - 1 - (wordPosition[0] - 1);
                    endBase = matchPosition[0];
                    endOffset = wordPosition[0] - 1;
                }
                // optionEnd is endBase − endOffset. For example, endBase 8 and wordStart 5 in the
                // middle branch give optionEnd 3.
                optionEnd = endBase - endOffset;
            }

            if(optionStart == -1) {
                String text = matchPosition[0] + " " + matchPosition[1] + " " + segment + " " + answer;
            }
        }

        // Keeps only the offsets in [optionStart, optionEnd) that also fall inside the segment. An
        // offset beyond the segment's length is silently skipped.
        for (int k = 0; k < segment.length(); k++) {
            if (k >= optionStart && k < optionEnd) {
                specialCharIndexes.add(k);
            }
        }

        // When no usable position is left, the question gets no options at all, and null is
        // returned just as in the whole-match case.
        if (specialCharIndexes.size() == 0) {
            String text = segment + " " + answer + " " + optionStart + " " + optionEnd;
            return null;
        }

        // The correct option carries the question id; generated wrong options are added with id 0.
        answerOptions.add(new AnswerOption(questionId, segment, true, optionStart, optionEnd));

        // With more candidate positions than wanted, the list is shuffled and cut from the end
        // until numberOfOptions + 1 entries remain.
        if (specialCharIndexes.size() > numberOfOptions) {
            Collections.shuffle(specialCharIndexes);
            for (int k = specialCharIndexes.size() - 1; k > numberOfOptions; k--) {
                specialCharIndexes.remove(k);
            }
        } else if (specialCharIndexes.size() < numberOfOptions) {
            // With fewer candidate positions than wanted, random existing positions are repeated,
            // so the same position can be tried again with another replacement letter.
            int addNumber = numberOfOptions - specialCharIndexes.size();
            for (int k = 0; k < addNumber; k++) {
                specialCharIndexes.add(specialCharIndexes.get(new Random().nextInt(specialCharIndexes.size())));
            }
        }

        for (int k = 0; k < specialCharIndexes.size(); k++) {
            // The letter at the position is lowered before lookup, because the media letters are
            // matched against that form. The position itself is passed on so the candidate answer
            // can be rebuilt for the duplicate check.
            char newChar = pickShuffledLetter(mediaEntries,
                    Character.toLowerCase(segment.charAt(specialCharIndexes.get(k))),
                    answerOptions,
                    specialCharIndexes.get(k));
            // '#' is pickShuffledLetter's sign that no same-type letter gave a new answer, so the
            // position yields no option.
            if (newChar != '#') {
                // replaceCharAt keeps the case of the replaced character, so a capital first
                // letter stays capital in the wrong answer.
                String newAnswer = replaceCharAt(segment, specialCharIndexes.get(k), newChar);
                boolean addAnswer = true;

                // Options that differ only in case count as duplicates. Repeated positions can
                // therefore end up adding fewer options than were aimed for.
                for (AnswerOption option : answerOptions) {
                    if (option.getText().equalsIgnoreCase(newAnswer)) {
                        addAnswer = false;
                    }
                }

                if (addAnswer) {
                    answerOptions.add(new AnswerOption(0, newAnswer, true, optionStart, optionEnd));
                }
            }
        }

        if (answerOptions.size() < 2) {
            String text = questionId + " " + answer;
            for (AnswerOption option : answerOptions) {
                text = option.getQuestionId() + " " + option.getText();
            }
        }

        // The list may hold only the correct option when no alternative letter could be found.
        return answerOptions;
    }

    /**
     * Retrieves the list of available language IDs from a database query.
     *
     * @param context The context used for accessing the database and resources.
     * @return A list of available language IDs.
     */
    public static ArrayList<Integer> getAvailableLanguageIds(Context context) {
        // Only the language id column is kept; the title joined from LanguageTranslations for the
        // native language (getCurrentIndex) is read by the query but not used. Ids come back in
        // ParamID1 order.
        ArrayList<Integer> languageIds = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations as x ")
                .append("where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID ")
                .append("and x.LanguageIdTo = ").append(getCurrentIndex(context)).append(" order by ParamID1");

        Cursor cursor = CoursesDatabase.getInstance(context).query(query.toString());
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    languageIds.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return languageIds;
    }

    /**
     * Retrieves a parameter ID value associated with the specified criteria from a database query.
     *
     * @param context The context used for accessing the database and resources.
     * @param appId The app identifier used to specify a particular configuration or description.
     * @param languageId The language identifier used to match language descriptors.
     * @return The parameter ID value obtained from the query, or 0 if not found.
     */
    public static int getParamId(Context context, int appId, int languageId) {
        // Only the first matching row is read. A language with no DescriptorID 1 row for the app
        // yields 0, which callers such as getLevels treat as a level cap of 0.
        int paramIdValue = 0;
        StringBuilder query = new StringBuilder();
        query.append("Select ParamID1 from LanguageDescriptors where AppID = ").
                append(appId).append(" and DescriptorID = ").append(1).
                append(" and LanguageID = ").append(languageId);

        Cursor cursor = CoursesDatabase.getInstance(context).query(query.toString());
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                paramIdValue = cursor.getInt(0);
            }
            cursor.close();
        }

        return paramIdValue;
    }


    /**
     * Checks if the current context implements the BaseSignInActivity and returns the subscription status.
     *
     * @param context The context to be checked if it is a BaseSignInActivity.
     * @return true if the activity is a BaseSignInActivity and user is subscribed, false otherwise.
     */
    public static boolean isSubscribed(Context context) {
        if (context instanceof BaseSignInActivity)
            return ((BaseSignInActivity) context).isSubscribed();
        else return false;
    }


    /**
     * Fits the default text size to accommodate all texts in the provided layout.
     *
     * @param context          The context used for resource retrieval.
     * @param mainLayout       The main layout whose dimensions limit the texts.
     * @param flowLayout       The flow layout containing the texts to be fitted.
     * @param texts            The list of texts to be fitted into the flow layout.
     * @return                 The calculated text size that fits all texts within the flow layout.
     */
    public static int fitTextSize(Context context, LinearLayout mainLayout,
                                  FlowLayout flowLayout, ArrayList<String> texts){
        // Get the default text size
        int defaultTextSize = context.getResources().getDimensionPixelSize(R.dimen.normal_text_size);
        // Adjust font size with 20% if needed
        if(AppPreferences.getTextFontDimension(context) == 2){
            // Text-size setting 2 enlarges the starting size by a fifth before fitting begins; for
            // example, 40 px becomes 48 px.
            float bigTextFontProcent = 1.2F;
            defaultTextSize = (int)(defaultTextSize * bigTextFontProcent);
        }

        // Get the padding values from the context
        int paddingNormalDp = Math.round(context.getResources().getDimensionPixelSize(R.dimen.padding_normal));
        // getDimensionPixelSize already returns whole pixels, so both paddings are exact pixel
        // counts.
        int paddingRowSpaceDp = Math.round(context.getResources().getDimensionPixelSize(R.dimen.padding_row_space));

        // Get the dimensions of the main layout
        int checkBookHeight = mainLayout.getHeight();
        // The main layout must already be laid out. With a height of 0, every pass counts as too
        // tall, and the size shrinks all the way to the minimum.
        int checkBookWidth = mainLayout.getWidth();

        // Get the spacing values from the flow layout
        int chilCustomItemsHorizontalSpacing = flowLayout.getChildSpacing();
        // The row spacing is counted twice per row in the height formula below, above and below
        // the text.
        float startYPosition = flowLayout.getRowSpacing();

        // Loop until the text size fits all texts in the flow layout
        boolean isFit = false;
        // Each pass measures every text again at the current size, so the loop may run dozens of
        // passes before a size fits.
        while (!isFit) {
            Paint myPaint = new Paint();
            Rect bounds = new Rect();

            // Set the text size for the paint object
            myPaint.setTextSize(defaultTextSize);

            // Initialize variables for height calculation
            int rowNrForHeight = 1; // Rows count in the end
            int currentTotalTextWidth = 0;

            // Iterate through all the texts to calculate their dimensions
            for (int index = 0; index < texts.size(); index++) {
                String text = texts.get(index);
                myPaint.getTextBounds(text, 0, text.length(), bounds);
                // An item's width is the measured text, plus normal padding on both sides, plus
                // the flow layout's child spacing on both sides.
                int tempTextWidth = paddingNormalDp + bounds.width() + paddingNormalDp;
                int tempCustomItemWidth = chilCustomItemsHorizontalSpacing + tempTextWidth + chilCustomItemsHorizontalSpacing;
                currentTotalTextWidth += tempCustomItemWidth;

                // Check if the width exceeds the layout width, increment row count and reset width
                if (currentTotalTextWidth >= checkBookWidth) {
                    // The item that overflows starts the new row, so its width is carried over.
                    // With a width of 300 and items of 120, the running totals are 120, 240, then
                    // 360, which opens row 2 holding 120.
                    currentTotalTextWidth = tempCustomItemWidth;
                    rowNrForHeight++;
                }
            }

            // Calculate the total height required
            int totalHeight = (int)(rowNrForHeight *
                    (startYPosition + paddingRowSpaceDp + defaultTextSize + paddingRowSpaceDp + startYPosition));

            // Check if the total height exceeds the available height and the text size is not too small
            if(totalHeight >= checkBookHeight && defaultTextSize > 5){
                // Shrinks by one pixel per pass and stops once the rows fit or the size reaches 5
                // px, so the result is never below 5.
                defaultTextSize--;
            } else isFit = true; // Exit the loop if the text size is suitable
        }

        return defaultTextSize; // Return the calculated text size
    }


    /**
     * Uploads the profile images to cloud storage if they are not uploaded yet.
     *
     * @param context The context of the calling component.
     * @param force A boolean flag indicating whether to reset the uploaded state first.
     */
    public static void syncProfileImages(Activity context, boolean force){
        // The activity passed in must be a BaseSignInActivity, because the current user comes from
        // it; anonymous users are skipped.
        FirebaseUser user = ((BaseSignInActivity)context).getCurrentUser();
        if (user != null && !user.isAnonymous()) {
            // The user document id is also the storage folder name and the key for the per-user
            // "uploaded" flags.
            String userDocId = getUserDocId(user);
            if (force) AppPreferences.resetProfileImagesUploaded(context, userDocId);

            // No upload when the SDK value is 0
            if (getSdkVersionValue(context) == 0) {
                return;
            }

            FirebaseStorage storage = FirebaseStorage.getInstance("gs://app-bucket.example");

            // Flag 1 tracks big.png. Its success handling is left to PurchaseCallback, which
            // receives the activity, the document id, the reference and the user.
            if(!AppPreferences.isProfileImagesUploaded(context, userDocId, 1)) {
                File bigImg = new File(context.getFilesDir().getAbsolutePath() + "/big.png");
                if(bigImg.exists()) {
                    Uri file = Uri.fromFile(bigImg);
                    StorageReference imgRef = storage.getReference().child("profile/" + userDocId + "/" + file.getLastPathSegment());

                    imgRef.putFile(file).addOnSuccessListener(new PurchaseCallback(context, userDocId, imgRef, user));
                }
            }

            // Flag 2 tracks normal.png, and it is set only after a successful upload, so a failed
            // upload is retried on the next sync.
            if(!AppPreferences.isProfileImagesUploaded(context, userDocId, 2)) {
                File smallImg = new File(context.getFilesDir().getAbsolutePath() + "/normal.png");
                if(smallImg.exists()) {
                    Uri file = Uri.fromFile(smallImg);
                    StorageReference imgRef = storage.getReference().child("profile/" + userDocId + "/" + file.getLastPathSegment());
                    imgRef.putFile(file).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot item) {
                            // The flag is written only while the activity is not finishing. An
                            // upload that completes after the screen closes is therefore sent
                            // again by a later sync.
                            if(!context.isFinishing()) AppPreferences.setProfileImagesUploaded(context, userDocId, 2, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Generates a random user ID with a specific length and format.
     *
     * @return The generated user ID.
     */
    public static String generateUserId(){
        // The random part is 8 to 15 characters long, drawn from 37 symbols (digits, lower-case
        // letters and '_'), so ids are 12 to 19 characters with the "user" prefix. Nothing here
        // checks that an id is unique.
        Random rand = new Random();
        String key = "0123456789abcdefghijklmnopqrstuvwxyz_";
        int len = 8 + new Random().nextInt(8);

        char[] buf = new char[len];
        for (int i = 0; i < buf.length; i++) buf[i] = key.charAt(rand.nextInt(key.length()));

        return "user" + new String(buf);
    }

    /**
     * Retrieves the number of milliseconds of the start of the day (UTC time zone).
     * If the custom time is 0, the current network time is used as a base; otherwise, the custom time's day is used.
     * This returns the start of the day at 00:00:00 in the UTC time zone.
     *
     * @param customTime an epoch milliseconds representing a specific time. If 0, uses current network time.
     * @return the UTC time in milliseconds for the start of the day.
     */
    public static long getDayStartUtcMillis(long customTime) {
        // Create a Calendar instance with the UTC time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // If customTime is specified (not 0), set the Calendar's time to that time.
        // Otherwise, get the current network time.
        if (customTime != 0) {
            // Example: 1,000,000,000 ms lies in day 11 since the epoch, so it returns 11 ×
            // 86,400,000 = 950,400,000.
            cal.setTimeInMillis(customTime);
        } else {
            cal.setTimeInMillis(getNetworkTime());
        }

        new StringBuilder().append("getDayUTCMilliseconds: ").append(cal.getTimeInMillis());
        // Set milliseconds, seconds, minutes, and hour to zero to get the start of the day.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        // Return the timestamp of the beginning of the day.
        return cal.getTimeInMillis();
    }

    /**
     * Fetches the transliteration for a specific word or phrase based on its language and ID.
     * This involves composing table names and SQL queries dynamically, querying the appropriate translation database,
     * and extracting the transliteration.
     *
     * @param context    The application context to access the database.
     * @param languageId The ID of the language for which the transliteration is needed.
     * @param type       The type of the item (word or phrase). 2 for word, otherwise phrase.
     * @param itemId     The ID of the specific word or phrase.
     * @return The transliteration of the specified word or phrase, or null if not found.
     */
    public static String getTransliteration(Context context, int languageId, int type, int itemId) {
        // Determine the portion of the table name based on the type (word or phrase).
        String typeTableNamePortion = (type == 2) ? ".WordTranslations" : ".PhraseTranslations";

        // Construct the base table name depending on the type.
        String baseTableName = (type == 2) ? "Words_" : "Phrases_";

        // Create the full table name for the specific language.
        String languageTableName = baseTableName + languageId;

        // Initialize a StringBuilder for constructing the SQL query.
        StringBuilder sqlBuilder = new StringBuilder();

        // Construct the SQL query to select the transliteration for the specific word or phrase and language.
        sqlBuilder.append("Select Transliteration from ").append(languageTableName)
                .append(typeTableNamePortion).append(" where ")
                .append((type == 2) ? "WordID" : "PhraseID").append(" = ").append(itemId)
                .append(" and LanguageID = ").append(languageId);

        // Get an instance of the appropriate database connection.
        BaseDatabase database = (type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);

        // Attach the specific language table to the database instance.
        database.attachDatabase(context, languageTableName);

        // Execute the constructed SQL query.
        Cursor cursor = database.rawQuery(sqlBuilder.toString());

        // Initialize a variable to store the transliteration.
        String transliteration = null;

        // If the query returned a non-null Cursor object...
        if (cursor != null) {
            // If the Cursor contains data...
            if (cursor.getCount() > 0) {
                // Move the Cursor to its first row.
                cursor.moveToFirst();

                // Check if the transliteration field is not empty or null.
                if (cursor.getString(0) != null && !cursor.getString(0).isEmpty())
                    // Retrieve the transliteration.
                    transliteration = cursor.getString(0);
            }

            // Close the Cursor object.
            cursor.close();
        }

        // Return the found transliteration.
        return transliteration;
    }

    /**
     * Highlights the first occurrence of the term in the given original text.
     *
     * @param term          The term to be highlighted.
     * @param color         The first color passed to the highlight span.
     * @param specialColor  The color used for the highlighted text.
     * @param original      The text the returned SpannableString is built from.
     * @param underline     The text searched for the term; the original text is used if it does not contain it.
     * @return A SpannableString with the term highlighted or colored.
     */
    public static SpannableString highlightMatch(String term, int color, int specialColor, String original, String underline) {
        // Create a SpannableString from the original text.
        SpannableString ssb = new SpannableString(original);

        // Proceed only if the term is not null and not empty.
        if (term != null && !term.isEmpty()) {

            // If the underline parameter does not contain the term, set underline to the original text.
            if (!underline.contains(term) && !underline.equalsIgnoreCase(term)) underline = original;

            // Find the index of the term in the underline string (case-insensitive).
            int beginIndex = underline.toLowerCase().indexOf(term.toLowerCase());

            // Calculate the ending index for the highlighted/colored text.
            int endIndex = beginIndex + term.length();

            // partialMatch is true whenever underline differs from the term (ignoring case). The
            // indices found in underline are applied to original, so both strings must line up
            // character by character.
            boolean partialMatch = false;

            // Check if the underline is equal to the term (case-insensitive).
            if (underline.equalsIgnoreCase(term)) {
                // If so, highlight the entire original text.
                endIndex = original.length();
                // When underline equals the term, the whole original is styled. For term "chat",
                // underline "CHAT" and original "le chat", all seven characters are colored and
                // bold.
                beginIndex = 0;
            } else partialMatch = true;

            // If the term is found within the original text...
            if (beginIndex > -1 && beginIndex <= endIndex) {
                // Use the highlight span when only a part of the text matches.
                if (partialMatch) {
                    // For term "at", underline "chat" and original "chat", the match gives [2,4),
                    // so "at" gets the highlight span and bold, while "ch" stays unstyled.
                    ssb.setSpan(new HighlightSpan(color, specialColor),
                            beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else { // If the whole text matches, colorize it.
                    // Set the foreground color for the text.
                    ssb.setSpan(new ForegroundColorSpan(specialColor),
                            beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Apply the bold style to the term.
                ssb.setSpan(new StyleSpan(Typeface.BOLD),
                        beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Return the SpannableString.
        return ssb;
    }

    /**
     * Handles the "url" and "offer" extras of a notification intent.
     *
     * @param intent  The received intent.
     * @param context The context used to open links and store the offer URL.
     */
    public static void handleNotificationIntent(Intent intent, Context context){
        // Every failure is swallowed, including a missing browser for the link, so a bad
        // notification payload never crashes the caller.
        try{
            if(intent != null && intent.getExtras() != null){
                // Each extra key is handled on its own; an intent with both keys opens the link
                // and stores the offer URL, and unknown keys are ignored.
                for (String key : intent.getExtras().keySet()){
                    switch (key) {
                        case "url": {
                            String url = intent.getExtras().getString(key);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                            // activity, for example when called from a receiver.
                            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(openLinkIntent);
                            break;
                        }
                        case "offer": {
                            // The offer value is not opened here. It is appended as
                            // "offer=<value>" to the site URL and stored for a later screen to
                            // read.
                            String url = "https://www.app.example/?" + key + "=" + intent.getExtras().getString(key);
                            AppPreferences.setFirebaseActionUrl(context, url);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch(Exception ignore){}
    }

    /**
     * Returns the list of subscription product IDs.
     * @return A list of product IDs.
     */
    public static ArrayList<String> getSubscriptionProductIds() {
        // These four ids are also the first four of getAllSubscriptionIds.
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("com.fel.all.subscription.12month.30off");
        productIds.add("com.fel.all.subscription.12month.50off");
        productIds.add("com.fel.all.subscription.12month");
        productIds.add("com.fel.all.subscription.12month.notrial");
        return productIds;
    }

    /**
     * Retrieves a list of default levels based on the provided category.
     *
     * @param context    The application context used to access resources and databases.
     * @param categoryId The identifier of the category from which to retrieve default levels.
     * @return An ArrayList of LevelInfo objects representing the default levels for the category.
     */
    public static ArrayList<LevelInfo> getDefaultCategories(Context context, Integer categoryId)  {
        // Any exception, including unboxing a null categoryId in the switch, falls back to a
        // single group 1 with level 1.
        try {

            // Initialize an ArrayList to store the default levels.
            ArrayList<LevelInfo> levels = new ArrayList<>();

            // Initialize a BaseDatabase object to be used for querying.
            BaseDatabase queryDatabase = null;

            // Set the appropriate BaseDatabase instance based on the provided category ID.
            switch (categoryId) {
                case 2:
                    // Only categories 2 (words) and 3 (phrases) have a database. Any other id
                    // leaves queryDatabase null, and an empty list is returned.
                    queryDatabase = WordsDatabase.getInstance(context);
                    break;
                case 3:
                    queryDatabase = PhrasesDatabase.getInstance(context);
                    break;
            }

            // If a valid database instance is available...
            if (queryDatabase != null) {
                // Construct the SQL query to select the default levels for the specific category.
                StringBuilder sb = new StringBuilder();
                // Unlike getDefaultCategory, this query has no LanguageID filter, so default rows
                // of every language are returned.
                sb.append("Select GroupID, LevelID from Category where DefaultSelected = 1");

                // Execute the SQL query.
                Cursor cursor = queryDatabase.rawQuery(sb.toString());

                // If the query result is not null...
                if (cursor != null) {
                    // If the result set contains data...
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        // Iterate through the result set.
                        while (!cursor.isAfterLast()) {
                            // Extract the group ID from the current row.
                            int groupId = cursor.getInt(0);
                            // Each row becomes its own LevelInfo holding one level, even when
                            // several rows share a group id.
                            LevelInfo topicInfo = new LevelInfo(groupId);

                            // Add a LevelItem to the current LevelInfo with the level ID from the current row.
                            topicInfo.addLevel(new LevelInfo.LevelItem(cursor.getInt(1)));

                            // Add the LevelInfo to the ArrayList of levels.
                            levels.add(topicInfo);

                            // Move to the next row in the result set.
                            cursor.moveToNext();
                        }
                    }

                    // Close the Cursor object.
                    cursor.close();
                }
            }

            // Return the list of default levels.
            return levels;
        } catch (Exception ignore) { // Catch any exceptions and return a default list of levels.

            // Initialize an ArrayList to store the default levels.
            ArrayList<LevelInfo> levels = new ArrayList<>();

            // Create a new LevelInfo object with the first category.
            LevelInfo levelInfo = new LevelInfo(1);

            // Set the level ID in the LevelInfo object.
            levelInfo.addLevel(new LevelInfo.LevelItem(1));

            // Add the LevelInfo to the ArrayList of levels.
            levels.add(levelInfo);

            // Return the list of default levels.
            return levels;
        }
    }

    /**
     * Adjusts the location of the given view by computing its absolute screen position,
     * taking into consideration any system windows or window insets.
     *
     * @param activity The Activity containing the view.
     * @param view     The View whose screen location is to be adjusted.
     * @return An integer array containing the adjusted X and Y coordinates of the view.
     */
    public static int[] getAdjustedLocation(Activity activity, View view) {
        // Create an array to store the adjusted location.
        int[] location = new int[2];

        // Proceed only if the activity and the view are not null.
        if (activity != null && view != null) {

            // Get the location of the view in its window.
            view.getLocationInWindow(location);

            // Initialize left and top inset values to zero.
            int insetLeft = 0;
            // Below API 23 both insets stay 0, so the location is returned as window coordinates.
            int insetTop = 0;

            // If the device is running Android Marshmallow (API level 23) or newer...
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Retrieve the root window insets of the activity.
                WindowInsets sensitivNot = activity.getWindow().getDecorView().getRootWindowInsets();
                // If the insets are not null...
                if (sensitivNot != null) {
                    // Retrieve the left and top stable insets and update the inset values.
                    insetLeft = sensitivNot.getStableInsetLeft();
                    // Stable insets are used instead of the current ones, so the offset does not
                    // change while system bars are shown or hidden.
                    insetTop = sensitivNot.getStableInsetTop();
                }
            }

            // Check the screen state using AppPreferences.
            boolean screenRotated = AppPreferences.isScreenState(activity);

            // The top inset is ignored in this screen state.
            if (screenRotated) {
                insetTop = 0;
            }

            // Subtract the inset values from the view's location.
            // This will adjust the location.
            location[0] -= insetLeft;
            location[1] -= insetTop;
        }

        // Return the adjusted location.
        return location;
    }

    /**
     * Gets the title for the transliteration menu item based on the user's chosen language settings.
     *
     * @param context: The application context.
     * @return The title of the transliteration menu item.
     */
    public static String getTransliterationMenuTitle(Context context) {
        // Retrieve the user's preferred language.
        int codeLanguage = new UserSettings(context).getLanguageCode();

        // Initialize a string variable to hold the menu item title.
        String menuTranslation;

        // Languages 10 and 11 use the pinyin title.
        if (codeLanguage == 10 || codeLanguage == 11) {
            menuTranslation = context.getResources().getString(R.string.more_menu_item_trans_pinyin);
        } else {
            // For all other languages, use the transliteration title.
            menuTranslation = context.getResources().getString(R.string.more_menu_item_trans_trans);
        }

        // Return the title of the transliteration menu item.
        return menuTranslation;
    }

    /**
     * Checks if two languages are similar based on language IDs and the database entries.
     *
     * @param context The context in which the method is called.
     * @return True if the two languages are similar, false otherwise.
     */
    public static boolean areLanguagesSimilar(Context context) {
        // The course language, compared with the native language on the next line.
        int languageID1 = getLanguageId2(context);
        int languageID2 = getCurrentIndex(context);

        // Initialize a flag to be used in case of exceptions.
        boolean flag = false;

        // If the two language IDs are the same, return true.
        if (languageID1 == languageID2)
            return true;

        // The Languages table records similarity in one direction per row, so the query checks
        // both directions. One row in either direction is enough.
        try {
            // Prepare the SQL query to check if the two languages are similar.
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("Select count(*) from Languages where ((LanguageID = ")
                    .append(languageID1)
                    .append(" and Similar = ")
                    .append(languageID2)
                    .append(") or (LanguageID = ")
                    .append(languageID2)
                    .append(" and Similar = ")
                    .append(languageID1)
                    .append("))");

            // Get an instance of the CoursesDatabase and execute the query.
            Cursor cursor = CoursesDatabase.getInstance(context).query(sqlBuilder.toString());

            // Check if the cursor is not null.
            if (cursor != null) {
                // Move the cursor to the first row.
                if (cursor.getCount() > 0) {
                    // The count query always returns one row, so the count decides the result. A
                    // query error leaves false.
                    cursor.moveToFirst();
                    // If the count is greater than 0, the languages are similar.
                    flag = (cursor.getInt(0) > 0);
                }
                // Close the cursor to release resources.
                cursor.close();
            }
        } catch (Exception ignored) {}

        // Return the result.
        return flag;
    }

    /**
     * Rotates a given bitmap by a specific angle in degrees.
     *
     * @param source  The source bitmap to be rotated.
     * @param degrees The angle in degrees by which the bitmap is to be rotated.
     * @return A new bitmap that is a rotated version of the source bitmap, or null if the input bitmap is null.
     */
    public static Bitmap rotateBitmap(Bitmap source, float degrees) {

        // Check if the source bitmap is not null.
        if (source != null) {
            // Create a new Matrix object for applying transformations.
            Matrix matrix = new Matrix();

            // Set the rotation angle on the Matrix object.
            matrix.postRotate(degrees);

            // Create and return a new Bitmap object that is a rotated version of the source.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        // Return null if the source bitmap is null.
        return null;
    }


    /**
     * Adds a search suggestion if it is not already in the list.
     *
     * @param context   The context from which the method is called.
     * @param param     An identifier for the specific category or type of suggestion.
     * @param suggestion The new search suggestion to be added.
     * @param strictMatch Indicates whether to consider only exact matches or partial matches as well.
     */
    public static void addIfAbsent(Context context, int param, String suggestion, boolean strictMatch) {
        // A blank suggestion is dropped, but a non-blank one is stored untrimmed.
        if (suggestion.trim().isEmpty())
            return;

        // Retrieve the existing search suggestions.
        ArrayList<String> suggestions = AppPreferences.getSearchSuggestions(context, param);

        boolean exists = false;
        // Check if the new suggestion exists in the list of existing suggestions.
        for (String cat : suggestions) {
            // In non-strict mode, a stored suggestion that contains the new one blocks it: with
            // "bonjour" stored, "jour" is not added. contains is case-sensitive, while the
            // equality check ignores case.
            if (strictMatch ? cat.equalsIgnoreCase(suggestion) : (cat.equalsIgnoreCase(suggestion) || cat.contains(suggestion))) {
                exists = true;
                break;
            }
        }

        // If the new suggestion does not exist, add it to the list of suggestions.
        if (!exists) {
            // The GameEvent(8) below is posted only when something was added, so listeners don't
            // refresh for duplicates.
            AppPreferences.addSearchSuggestion(context, param, suggestion);
            EventBus.getDefault().post(new GameEvent(8));  // Notify other components that the suggestions list has been updated.
        }
    }

    /**
     * Returns the media folder name for the given content type.
     *
     * @param type The content type: 1 alphabet, 2 words, 3 phrases.
     * @return The folder name followed by "/", or just "/" for other types.
     */
    public static String getMediaFolderName(Integer type) {

        // A null type throws when the switch unboxes it. For example, 2 gives "Words/", and an
        // unknown type like 5 gives just "/".
        String groupFolder;
        switch (type) {
            case 2:
                groupFolder = "Words";
                break;
            case 3:
                groupFolder = "Phrases";
                break;
            case 1:
                groupFolder = "Alphabet";
                break;
            default:
                groupFolder = "";
                break;
        }
        return groupFolder + "/";
    }

    /**
     * Fetches the default category for the given type and language.
     *
     * @param context The application context.
     * @param type The type of category to fetch.
     * @param languageId The ID of the language.
     * @return LevelInfo object containing the default category, or null if not found.
     */
    public static LevelInfo getDefaultCategory(Context context, Integer type, Integer languageId) {

        // A null type or any database error ends in the catch, which answers group 1 with level 1
        // instead of null.
        try {

            LevelInfo mCategory = null;
            BaseDatabase mDataBase = null;

            // Only words (2) and phrases (3) have categories. Other types return null without
            // querying.
            switch (type) {
                case 2:
                    mDataBase = WordsDatabase.getInstance(context);
                    break;
                case 3:
                    mDataBase = PhrasesDatabase.getInstance(context);
                    break;
            }

            if (mDataBase != null) {
                // Construct the SQL query to get the category and its level.
                StringBuilder sb = new StringBuilder();
                sb.append("Select GroupID, LevelID from Category where LanguageID = ").append(languageId)
                        .append(" and DefaultSelected = 1");

                Cursor cursor = mDataBase.rawQuery(sb.toString());
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Each row overwrites mCategory, so when a language has several default
                        // rows the last one returned is used.
                        while (!cursor.isAfterLast()) {
                            int tempGroup = cursor.getInt(0);
                            mCategory  = new LevelInfo(tempGroup);
                            mCategory.addLevel(new LevelInfo.LevelItem(cursor.getInt(1)));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            return mCategory;
        } catch (Exception ignore) {
            LevelInfo mCategory = new LevelInfo(1);
            mCategory.addLevel(new LevelInfo.LevelItem(1));
            return mCategory;
        }
    }

    /**
     * Returns the location of the child view relative to the source view, in window coordinates.
     *
     * @param src The source View.
     * @param child The child View.
     * @return An array containing the child's location relative to the source view.
     */
    public static int[] getRelativeLocation(View src, View child) {
        int[] src_location = new int[2];
        int[] child_location = new int[2];
        src.getLocationInWindow(src_location);
        child.getLocationInWindow(child_location);
        // Negative source coordinates are clamped to 0. With the source at (-20, 50) and the child
        // at (100, 200), the result is (100, 150).
        child_location[0] -= Math.max(src_location[0], 0);
        child_location[1] -= Math.max(src_location[1], 0);
        return child_location;
    }

    /**
     * Builds a payload to be used for subscription or purchase confirmation.
     *
     * @param context The context from which the method is called.
     * @param sku The product SKU.
     * @return A JSON string containing the payload.
     */
    public static String buildCoursePayload(Context context, String sku) {
        // The course id is put into the payload only for the premium products or for one of
        // getProductSkus; any other sku records course 0.
        int payload = 0; // default courseId
        if (isOnePremiumProduct(sku) || isPremiumProduct(sku) || getProductSkus().contains(sku))
            payload = getLanguageId2(context);

        // The result looks like {"course_id":12}; parseCourseId reads it back. It stays "" only if
        // the JSON cannot be built.
        String customParam = ""; // default
        try {
            JSONObject json = new JSONObject();
            json.put("course_id", payload);
            customParam = json.toString();
        } catch (JSONException ignored) {}
        return customParam;
    }

    /**
     * Checks if the user has any access to the chosen language and options,
     * based on various AppPreferences settings.
     *
     * @param context The context used to access application resources and preferences.
     * @return True if the user has at least one kind of access, false otherwise.
     */
    public static boolean hasAnyAccessRight(Context context) {
        // Retrieve the user's preferred language settings.
        boolean hasAccessRight;
        // The audio checks are per course language code, while the image checks below are global;
        // the first true check returns at once.
        int codeLanguage = new UserSettings(context).getLanguageCode();

        // Check if Words Audio or Phrases Audio placement is set for the chosen language.
        hasAccessRight = AppPreferences.isWordsAudioPlacement(context, codeLanguage);
        if (hasAccessRight) return true;

        hasAccessRight = AppPreferences.isPhrasesAudioPlacement(context, codeLanguage);
        if (hasAccessRight) return true;

        // Check if Words Image or Phrases Image placement is set in general.
        hasAccessRight = AppPreferences.isWordsImagePlacement(context);
        if (hasAccessRight) return true;

        hasAccessRight = AppPreferences.isPhrasesImagePlacement(context);
        return hasAccessRight;
    }

    /**
     * Rounds a float value to a specified number of decimal places.
     *
     * @param number The float value to be rounded.
     * @param scale  The number of decimal places.
     * @return       The rounded float value.
     */
    public static float roundFloat(float number, int scale) {
        // Going through Float.toString keeps the decimal the float prints as. 2.675f becomes 2.68
        // at scale 2 with half-up rounding, although converting back to float can still carry
        // binary error.
        return new BigDecimal(Float.toString(number)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Checks whether the current language has a language descriptor with ID 6.
     *
     * @param context The context used to access the database.
     * @return True if such a descriptor exists, false otherwise.
     */
    public static boolean hasLanguageFlag(Context context) {
        // Only the existence of a descriptor 6 row for the course matters. The AppID column that
        // is selected is never read.
        boolean found = false;
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("Select AppID from LanguageDescriptors where LanguageID = ").append(getLanguageId2(context))
                .append(" and DescriptorID = 6");
        Cursor cursor = CoursesDatabase.getInstance(context).query(sqlBuilder.toString());
        if (cursor != null) {
            if (cursor.getCount() > 0)
                found = true;
            cursor.close();
        }
        return found;
    }

    /**
     * Retrieves the list of language options from the CoursesDatabase.
     *
     * @param context The context used to access the database.
     * @return A list of language options.
     */
    public static ArrayList<LanguageOption> getLanguageOptions(Context context) {
        // Same query as getAvailableLanguages but without removing excluded languages. Titles are
        // in the native language, ordered by ParamID1 then title.
        ArrayList<LanguageOption> options = new ArrayList<>();

        // Build the SQL query to get the list of languages from CoursesDatabase.
        // It selects the language's ID and its title.
        StringBuilder query = new StringBuilder();
        query.append("Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 ")
                .append("and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = ")
                .append(getCurrentIndex(context)).append(" order by ParamID1, LanguageTitle ASC");

        // Execute the query.
        Cursor cursor = CoursesDatabase.getInstance(context).query(query.toString());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Add the language options to the list.
                    options.add(new LanguageOption(cursor.getInt(0), cursor.getString(1)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return options;
    }

    /**
     * Retrieves the name of the selected item from the favorites.
     *
     * @param context The context used to access the database.
     * @return The name of the selected item, or null if none is selected.
     */
    public static String getSelectedItemName(Context context) {
        // Returns the first favourite flagged selected; when several are flagged, the later ones
        // are ignored.
        ArrayList<FavoriteItem2> mylist = AppUtils.getFavorites(context);
        for (FavoriteItem2 item : mylist) {
            if (item.getSelected() == 1)
                return item.getName();
        }
        return null;
    }

    /**
     * Formats a level number for display.
     *
     * @param context   The application context.
     * @param levelID   The ID of the level.
     * @return A string representing the level.
     */
    public static String formatNumber(Context context, int levelID) {
        // Subscribers get the text LevelStates builds from levelID. Everyone else gets the default
        // level id as a number string, e.g. "1".
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        if (subscriptionManager.isSubscribedTo(getLanguageId2(context)))
            return new LevelStates(context).getUnlockedLevelIds(levelID);

        return String.valueOf(AppUtils.getDefaultLevelId(context, levelID));
    }

    /**
     * Checks if the provided language code is in the list of special languages.
     *
     * @param codeLanguage The integer representation of the language.
     * @return Returns true if the language is special, false otherwise.
     */
    public static boolean isSpecialLanguage(int codeLanguage) {
        // The codes are compared as strings, so the int is turned into its decimal text first.
        try {
            // List of known special languages
            ArrayList<String> specialLanguages = new ArrayList<>();
            specialLanguages.add("11");
            specialLanguages.add("58");
            specialLanguages.add("10");
            specialLanguages.add("29");
            specialLanguages.add("28");
            specialLanguages.add("35");
            specialLanguages.add("37");

            // Returns whether the given language is in the list of special languages
            return specialLanguages.contains(String.valueOf(codeLanguage));
        } catch (Exception ignore) {
            return false;
        }
    }


    /**
     * Lists the languages offered for the native language (getCurrentIndex), skipping those in
     * UserSettings' excluded list. Titles are in the native language, ordered by ParamID1 and then
     * by title.
     */
    public static ArrayList<LanguageOption> getAvailableLanguages(Context context) {
        ArrayList<LanguageOption> languages = new ArrayList<>();
        UserSettings us = new UserSettings(context);
        ArrayList<Integer> excludedLanguages = us.getExcludedLanguages();
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String languageString = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = " + getCurrentIndex(context) + " order by ParamID1, LanguageTitle ASC";
        Cursor language = db.query(languageString);

        if (language != null) {
            if (language.getCount() > 0) {
                language.moveToFirst();
                while (!language.isAfterLast()) {
                    // contains boxes the id to an Integer, so the check compares values, not
                    // references.
                    if (!excludedLanguages.contains(language.getInt(0))) {
                        languages.add(new LanguageOption(language.getInt(0), language.getString(1)));
                    }
                    language.moveToNext();
                }
            }
            language.close();
        }
        return languages;
    }

    /**
     * The device's first system locale is mapped to a language id. A failure to read it falls back
     * to the JVM default locale, and getLanguageIdByCode answers 16 for unknown codes.
     */
    public static int getLanguageId(Context context) {
        String lang;
        try {
            lang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        } catch (Exception e) {
            lang = Locale.getDefault().getLanguage();
        }
        return getLanguageIdByCode(context, lang);
    }


    /**
     * Two filter entries with ids 1 and 2 and labels from string resources.
     */
    public static ArrayList<FilterOption> getFilterOptions(Context context) {
        ArrayList<FilterOption> result = new ArrayList<>();
        result.add(new FilterOption(context.getResources().getString(R.string.flt_31), 1));
        result.add(new FilterOption(context.getResources().getString(R.string.flt_32), 2));
        return result;
    }

    /**
     * Counts spaces plus one. "" gives 1 and "a  b", with a double space, gives 3, so it counts
     * gaps rather than real words.
     */
    public static int countWords(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                count++;
            }
        }
        return count;
    }

    /**
     * The image is stretched to a square of the given size whatever its aspect ratio. PNG is
     * lossless, so the 85 quality value has no effect, and an existing file of the same name is
     * overwritten.
     */
    public static void saveScaledBitmap(Context context, Bitmap image, int size, String imageName) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image = Bitmap.createScaledBitmap(image, size, size, true);
            image.compress(Bitmap.CompressFormat.PNG, 85, byteArrayOutputStream);
            File f = new File(context.getFilesDir() + "/" + imageName);
            // createNewFile returns false when the file exists, which is fine because
            // FileOutputStream truncates it anyway. Write errors are swallowed, so the caller gets
            // no signal.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(byteArrayOutputStream.toByteArray());
            fo.close();
        } catch (IOException e) {
        }
    }

    /**
     * True when the course language has a descriptor 5 row for any app.
     */
    public static boolean hasDescriptor5(Context context) {
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + getLanguageId2(context) + " and DescriptorID = 5";
        Cursor cursor = CoursesDatabase.getInstance(context).query(query);
        boolean saveUserStats = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                saveUserStats = true;
            }
            cursor.close();
        }
        return saveUserStats;
    }

    /**
     * Collects the id of every language with an AppID 4, DescriptorID 1 row. Names are left empty;
     * saveLevelStatuses walks this list.
     */
    public static ArrayList<LanguageOption> getLanguageIds(Context context) {
        ArrayList<LanguageOption> options = new ArrayList<>();
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String ql = "Select LanguageID from LanguageDescriptors where AppID = 4 and DescriptorId = 1";
        Cursor cursor = db.query(ql);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    options.add(new LanguageOption(cursor.getInt(0), ""));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return options;
    }

    /**
     * Orientation from the context's configuration, or ORIENTATION_PORTRAIT when there is no
     * context or no configuration.
     */
    public static Integer getScreenOrientation(Context context) {
        if(context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            return context.getResources().getConfiguration().orientation;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The user's extra test level setting 1 also adds language 16's signs to those of the
     * requested language.
     */
    public static ArrayList<String> getMiddleSigns(Context context, int language) {
        int extraTestLevel = AppPreferences.getSettingsForCurrentUser(context).getExtraTestLevel();
        boolean useExtraLevel = extraTestLevel == 1;
        ArrayList<String> result = new ArrayList<>();
        String signs = "";
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String query = "Select MiddleSigns from Languages where LanguageId = " + language;
        Cursor cv;
        if (useExtraLevel) {
            // With both rows returned, their sign strings are joined in cursor order before
            // splitting.
            query += " or LanguageId = " + 16;
            cv = db.query(query);
        } else {
            cv = db.query(query);
        }
        if (cv != null) {
            if (cv.getCount() > 0) {
                cv.moveToFirst();
                while (!cv.isAfterLast()) {
                    // When two rows match, the signs of both are kept.
                    signs += cv.getString(0) != null ? cv.getString(0) : "";
                    cv.moveToNext();
                }
            }
            cv.close();
        }
        if (signs != null && !signs.isEmpty()) {
            // The text is split into single characters and whitespace is skipped. For example, "?
            // !" gives ["?", "!"].
            for (int i = 0; i < signs.length(); i++) {
                String sign = String.valueOf(signs.charAt(i));
                if (!sign.trim().isEmpty()) {
                    result.add(sign);
                }
            }
        }
        return result;
    }

    /**
     * Looks up descriptors 3 and 4 for the app and language. Both present gives 5, one present
     * gives its own id (3 or 4), and none gives 0.
     */
    public static int getDescriptorStatus(Context context, int appId, int language) {
        int result = 0;
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String query = "Select DescriptorID from LanguageDescriptors where AppID = " + appId + " and DescriptorID in(3,4) and LanguageID = " + language;
        Cursor cp = db.query(query);
        if (cp != null) {
            if (cp.getCount() > 0) {
                cp.moveToFirst();
                if (cp.getCount() == 2)
                    result = 5;
                else
                    result = cp.getInt(0);
            }
            cp.close();
        }

        return result;
    }

    /**
     * Re-encodes the picked image as JPEG at quality 90 into the files folder. It returns false on
     * I/O errors and on null streams or bitmaps, which raise NullPointerException and are caught.
     */
    public static boolean saveImageFromUri(Context context, Uri imageUri, String imageName) {
        try {
            InputStream input = context.getContentResolver().openInputStream(imageUri);
            Bitmap image = BitmapFactory.decodeStream(input);
            input.close();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            File f = new File(context.getFilesDir() + "/" + imageName);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(byteArrayOutputStream.toByteArray());
            fo.close();
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    /**
     * True when the course language has a descriptor 3 row for any app.
     */
    public static boolean hasDescriptor3(Context context) {
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + getLanguageId2(context) + " and DescriptorID = 3";
        Cursor cv = CoursesDatabase.getInstance(context).query(query);
        boolean saveUserStats = false;
        if (cv != null) {
            if (cv.getCount() > 0) {
                saveUserStats = true;
            }
            cv.close();
        }
        return saveUserStats;
    }

    /**
     * Builds the phrase search index for the course and native languages. Phrases are limited to
     * levels up to min(course's ParamID2, native's ParamID1), skipping excluded ids and rows with
     * SearchVisible 0, sorted case-insensitively by the course text.
     */
    public static ArrayList<ListedScoredEntry> getPhraseSearchItems(Context context) {
        int learnLanguage = getLanguageId2(context);
        int learnPhonemeLanguage = getCurrentIndex(context);

        // Regexes of the languages' middle signs, or null when a language has none. They produce
        // the sign-free alt title and pronunciation used for matching.
        String learnLanguagePattern = getSignsPattern(context, learnLanguage);
        String learnLanguagePattern2 = getSignsPattern(context, learnPhonemeLanguage);

        ArrayList<ListedScoredEntry> phrases = new ArrayList<>();
        BaseDatabase db = PhrasesDatabase.getInstance(context);

        // When both languages are the same, there is only one translation table, so no
        // native-translation columns are filled.
        if (learnLanguage == learnPhonemeLanguage) {
            String dbName = "Phrases_" + learnLanguage;
            // The per-language database has to be attached before the query, because the query
            // names its table as "Phrases_<id>.PhraseTranslations".
            db.attachDatabase(context, dbName);
            String query = "Select q.PresentationID, q.PhraseID, q.TranslationPhraseID, q.AudioID, q.ImageID, " +
                    " x.LanguageTranslation, x.Phoneme , z.ManWoman, z.Informal, x.Transliteration, t.LevelID, t.TopicID, t.SubtopicID from " + dbName + ".PhraseTranslations x " +
                    "inner Join Phrases z on (z.PhraseID = q.TranslationPhraseID) " +
                    "inner join Presentations q on (x.PhraseID = q.TranslationPhraseID) " +
                    "inner join GroupRelations w on (w.PresentationID = q.PresentationID ) " +
                    "inner join Groups t on (t.GroupID = w.GroupID) and x.PhraseID in (Select TranslationPhraseID from Presentations where PresentationID in ( Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID <= " + Math.min(getDescriptorParam(context, 3, learnLanguage), getParamId(context, 3, learnLanguage)) + ")) " +
                    "and PhraseID not in (Select ItemID from ExcludeID where LanguageID = " + learnLanguage + ") and SearchVisible = 1) order by x.LanguageTranslation COLLATE NOCASE asc";
            Cursor cp = db.rawQuery(query);
            if (cp != null) {
                if (cp.getCount() > 0) {
                    int presentationIndex2 = cp.getColumnIndex("PresentationID");
                    int wordIndex22 = cp.getColumnIndex("PhraseID");
                    int wordTranslationIndex22 = cp.getColumnIndex("TranslationPhraseID");
                    int audioIdIndex2 = cp.getColumnIndex("AudioID");
                    int imageIndex2 = cp.getColumnIndex("ImageID");

                    int index1 = cp.getColumnIndex("LanguageTranslation");
                    int index2 = cp.getColumnIndex("Phoneme");
                    int index3 = cp.getColumnIndex("ManWoman");
                    int index4 = cp.getColumnIndex("Informal");
                    int index6 = cp.getColumnIndex("Transliteration");

                    int index7 = cp.getColumnIndex("LevelID");
                    int index8 = cp.getColumnIndex("TopicID");
                    int index9 = cp.getColumnIndex("SubtopicID");

                    cp.moveToFirst();
                    while (!cp.isAfterLast()) {
                        ListedScoredEntry phraseObject = new ListedScoredEntry();

                        phraseObject.setPosition(cp.getInt(presentationIndex2));
                        phraseObject.setSortKey(cp.getInt(wordIndex22));
                        phraseObject.setCount(cp.getInt(wordTranslationIndex22));
                        phraseObject.setStart(cp.getInt(audioIdIndex2));
                        phraseObject.setEnd(cp.getInt(imageIndex2));

                        String searchableTitle = cp.getString(index1);
                        phraseObject.setTitle(searchableTitle);
                        // The subtitle is the ASCII-folded title: NFD splits accents off their
                        // letters and the regex drops everything non-ASCII, so "café" becomes
                        // "cafe".
                        phraseObject.setSubtitle(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        phraseObject.setWeight(cp.getInt(index7));
                        phraseObject.setTopicId(cp.getInt(index8));
                        phraseObject.setSubtopicId(cp.getInt(index9));

                        if (learnLanguagePattern != null) {
                            // Each middle sign becomes a space and runs of spaces collapse into
                            // one, so "Bonjour ! Ça va ?" becomes "Bonjour Ça va " with the
                            // pattern \!|\?.
                            searchableTitle = searchableTitle.replaceAll(learnLanguagePattern, " ").replaceAll(" +", " ");
                        }
                        phraseObject.setAltTitle(searchableTitle);

                        phraseObject.setExample(cp.getString(index2));
                        phraseObject.setManWoman(cp.getInt(index3));
                        phraseObject.setInformal(cp.getInt(index4));

                        // The transliteration feeds both the hint and an ASCII-folded category;
                        // phrases without one leave both unset.
                        String searchableCategory = cp.getString(index6);
                        if (searchableCategory != null && !searchableCategory.isEmpty()) {
                            phraseObject.setHint(searchableCategory);
                            phraseObject.setCategory(Normalizer.normalize(searchableCategory, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                        }
                        phrases.add(phraseObject);
                        cp.moveToNext();
                    }
                }
                cp.close();
            }
        } else {
            // With different languages, both per-language databases are attached, and the course
            // row x joins the native row y on PhraseID.
            String dbName = "Phrases_" + learnLanguage;
            String dbName2 = "Phrases_" + learnPhonemeLanguage;

            String label1 = "Translation_" + learnLanguage;
            String label2 = "Translation_" + learnPhonemeLanguage;
            String label3 = "Phoneme_" + learnLanguage;

            db.attachDatabase(context, dbName);
            db.attachDatabase(context, dbName2);

            // The translation columns are aliased with the language id, e.g. "Translation_12",
            // because both tables have a column named LanguageTranslation.
            String query = "Select q.PresentationID, q.PhraseID, q.TranslationPhraseID, q.AudioID, q.ImageID, " +
                    " x.LanguageTranslation as " + label1 + ", y.LanguageTranslation as " + label2 + ", x.Phoneme as " + label3 + " , z.ManWoman, z.Informal, x.Transliteration, t.LevelID, t.TopicID, t.SubtopicID from " + dbName + ".PhraseTranslations x " +
                    "inner Join " + dbName2 + ".PhraseTranslations y on (x.PhraseID = y.PhraseID) " +
                    "inner Join Phrases z on (z.PhraseID = q.TranslationPhraseID) " +
                    "inner join Presentations q on (x.PhraseID = q.TranslationPhraseID) " +
                    "inner join GroupRelations w on (w.PresentationID = q.PresentationID ) " +
                    "inner join Groups t on (t.GroupID = w.GroupID) and x.PhraseID in (Select TranslationPhraseID from Presentations where PresentationID in ( Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID <= " + Math.min(getDescriptorParam(context, 3, learnLanguage), getParamId(context, 3, learnPhonemeLanguage)) + ")) " +
                    "and PhraseID not in (Select ItemID from ExcludeID where LanguageID = " + learnLanguage + " or LanguageID = " + learnPhonemeLanguage + ") and SearchVisible = 1) order by " + label1 + " COLLATE NOCASE asc";

            Cursor cp = db.rawQuery(query);
            if (cp != null) {
                if (cp.getCount() > 0) {
                    int presentationIndex1 = cp.getColumnIndex("PresentationID");
                    int wordIndex2 = cp.getColumnIndex("PhraseID");
                    int wordTranslationIndex2 = cp.getColumnIndex("TranslationPhraseID");
                    int audioIdIndex1 = cp.getColumnIndex("AudioID");
                    int imageIndex1 = cp.getColumnIndex("ImageID");

                    int index1 = cp.getColumnIndex(label1);
                    int index2 = cp.getColumnIndex(label2);
                    int index5 = cp.getColumnIndex(label3);
                    int index3 = cp.getColumnIndex("ManWoman");
                    int index4 = cp.getColumnIndex("Informal");
                    int index6 = cp.getColumnIndex("Transliteration");

                    int index7 = cp.getColumnIndex("LevelID");
                    int index8 = cp.getColumnIndex("TopicID");
                    int index9 = cp.getColumnIndex("SubtopicID");
                    cp.moveToFirst();
                    while (!cp.isAfterLast()) {
                        ListedScoredEntry phraseObject = new ListedScoredEntry();

                        phraseObject.setPosition(cp.getInt(presentationIndex1));
                        phraseObject.setSortKey(cp.getInt(wordIndex2));
                        phraseObject.setCount(cp.getInt(wordTranslationIndex2));
                        phraseObject.setStart(cp.getInt(audioIdIndex1));
                        phraseObject.setEnd(cp.getInt(imageIndex1));

                        String searchableTitle = cp.getString(index1);
                        phraseObject.setTitle(searchableTitle);
                        phraseObject.setSubtitle(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        phraseObject.setWeight(cp.getInt(index7));
                        phraseObject.setTopicId(cp.getInt(index8));
                        phraseObject.setSubtopicId(cp.getInt(index9));

                        if (learnLanguagePattern != null) {
                            searchableTitle = searchableTitle.replaceAll(learnLanguagePattern, " ").replaceAll(" +", " ");
                        }
                        phraseObject.setAltTitle(searchableTitle);

                        // The native translation becomes the answer, its ASCII-folded copy the
                        // translation, and its sign-stripped copy the pronunciation. The
                        // pronunciation is set even when the native language has no signs.
                        String searchableTranslation = cp.getString(index2);
                        phraseObject.setAnswer(searchableTranslation);
                        phraseObject.setTranslation(Normalizer.normalize(searchableTranslation, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));


                        if (learnLanguagePattern2 != null) {
                            searchableTranslation = searchableTranslation.replaceAll(learnLanguagePattern2, " ").replaceAll(" +", " ");
                        }
                        phraseObject.setPronunciation(searchableTranslation);

                        phraseObject.setExample(cp.getString(index5));
                        phraseObject.setManWoman(cp.getInt(index3));
                        phraseObject.setInformal(cp.getInt(index4));

                        String searchableCategory = cp.getString(index6);
                        if (searchableCategory != null && !searchableCategory.isEmpty()) {
                            phraseObject.setHint(searchableCategory);
                            phraseObject.setCategory(Normalizer.normalize(searchableCategory, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                        }
                        phrases.add(phraseObject);
                        cp.moveToNext();
                    }
                }
                cp.close();
            }
        }
        return phrases;
    }

    /**
     * A null activity yields 0; otherwise the width in pixels of the default display.
     */
    public static Integer getDisplayWidth(final FragmentActivity activity) {
        Point size = new Point();
        if(activity == null) {
            return 0;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size.x;
    }

    /**
     * Each sign gets a backslash and the signs are joined with '|'. ["?", "!"] gives the regex
     * \?|\!, and no signs gives null, so callers skip the replacement.
     */
    public static String getSignsPattern(Context context, int language) {
        ArrayList<String> signs = getMiddleSigns(context, language);
        String signsPattern = null;
        if (!signs.isEmpty()) {
            signsPattern = "";
            for (int i = 0; i < signs.size(); i++) {
                signsPattern += "\\" + signs.get(i);
                if (i < signs.size() - 1) {
                    signsPattern += "|";
                }
            }
        }
        return signsPattern;
    }

    /**
     * States 2, 3 and 4 pick a message; any other state gives "". A null period label is passed as
     * "" into the canceled message.
     */
    public static String getSubscriptionProblemMessage(Context context, int subscriptionState, String periodDisplay) {
        switch (subscriptionState) {
            case 2: {
                String labelSafe = periodDisplay == null ? "" : periodDisplay;
                return context.getResources().getString(R.string.store_subscription_problem_canceled_message, labelSafe);
            }
            case 3: {
                return context.getResources().getString(R.string.store_subscription_problem_grace_message);
            }
            case 4: {
                return context.getResources().getString(R.string.store_subscription_problem_hold_message);
            }
            default: {
                return "";
            }
        }
    }

    /**
     * True only when the language's NoPhraseSpaces column is 1; no row means false.
     */
    public static boolean hasNoPhraseSpaces(Context context, int language) {
        CoursesDatabase db = CoursesDatabase.getInstance(context);

        String query = "Select NoPhraseSpaces from Languages where LanguageID = " + language;
        Cursor cp = db.query(query);

        boolean noPhraseSpaces = false;
        if (cp != null) {
            if (cp.getCount() > 0) {
                cp.moveToFirst();
                if (cp.getInt(0) == 1) {
                    noPhraseSpaces = true;
                }
            }
            cp.close();
        }

        return noPhraseSpaces;
    }

    /**
     * The first three learned counts are stored as the available words, phrases and courses
     * resources, in that order.
     */
    public static void saveCounts(Context context) {
        int[] list = getLearnedCounts(context);
        AppPreferences.setAvailableResource(context, "words", list[0]);
        AppPreferences.setAvailableResource(context, "phrases", list[1]);
        AppPreferences.setAvailableResource(context, "courses", list[2]);
    }

    /**
     * True when the course language has a descriptor 4 row for any app.
     */
    public static boolean hasDescriptor4(Context context) {
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + getLanguageId2(context) + " and DescriptorID = 4";
        Cursor cs = CoursesDatabase.getInstance(context).query(query);
        boolean result = false;
        if (cs != null) {
            if (cs.getCount() > 0) {
                result = true;
            }
            cs.close();
        }
        return result;
    }

    /**
     * Builds the word search index. The level cap is min(course's ParamID2, native's ParamID1),
     * and items excluded for either language or not search-visible are left out.
     */
    public static ArrayList<PlainScoredEntry> getWordSearchItems(Context context) {
        int learnLanguage = getLanguageId2(context);
        int learnPhonemeLanguage = getCurrentIndex(context);

        String learnLanguagePattern = getSignsPattern(context, learnLanguage);
        String learnLanguagePattern2 = getSignsPattern(context, learnPhonemeLanguage);

        ArrayList<PlainScoredEntry> words = new ArrayList<>();
        BaseDatabase db = WordsDatabase.getInstance(context);

        String dbName = "Words_" + learnLanguage;
        String dbName2 = "Words_" + learnPhonemeLanguage;

        // Both per-language databases are attached even when the course and native languages are
        // the same.
        db.attachDatabase(context, dbName);
        db.attachDatabase(context, dbName2);

        // x is the course language's WordTranslations and y the native one. The column aliases
        // (NativeTranslation, LearnGender and so on) are the names read back below, as they stand.
        String query = "Select z.PresentationID, z.WordID, z.TranslationWordID, z.AudioID, z.ImageID, x.PosID, x.GenderID as LearnGender, y.GenderID as NativeGender, " +
                "x.NumberID, x.LanguageTranslation as NativeTranslation, y.LanguageTranslation as LearnTranslation, x.Phoneme, x.Prefix as NativePrefix, y.Prefix as LearnPrefix," +
                " x.Suffix, x.Transliteration, q.LevelID, q.TopicID, q.SubtopicID from " + dbName + ".WordTranslations x " +
                "inner join " + dbName2 + ".WordTranslations y on x.WordID = y.WordID " +
                "inner join Presentations z on (x.WordID = z.TranslationWordID) " +
                "inner join GroupRelations w on (w.PresentationID = z.PresentationID ) " +
                "inner join Groups q on (q.GroupID = w.GroupID)" +
                " and x.WordID in (Select TranslationWordID from Presentations where PresentationID in ( Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID <= " + Math.min(getDescriptorParam(context, 2, learnLanguage), getParamId(context, 2, learnPhonemeLanguage)) + ")) " +
                "and WordID not in (Select ItemID from ExcludeID where LanguageID = " + learnLanguage + " or LanguageID = " + learnPhonemeLanguage + ") and SearchVisible = 1) order by x.LanguageTranslation COLLATE NOCASE asc";
        Cursor cc = db.rawQuery(query);

        if (cc != null) {
            if (cc.getCount() > 0) {
                int presentationIndex = cc.getColumnIndex("PresentationID");
                int wordIndex = cc.getColumnIndex("WordID");
                int wordTranslationIndex = cc.getColumnIndex("TranslationWordID");
                int audioIdIndex = cc.getColumnIndex("AudioID");
                int imageIndex = cc.getColumnIndex("ImageID");

                int index1 = cc.getColumnIndex("PosID");
                int index2 = cc.getColumnIndex("NativeGender");
                int index3 = cc.getColumnIndex("LearnGender");
                int index4 = cc.getColumnIndex("NumberID");

                int index5 = cc.getColumnIndex("NativeTranslation");
                int index6 = cc.getColumnIndex("LearnTranslation");
                int index7 = cc.getColumnIndex("Phoneme");
                int index9 = cc.getColumnIndex("NativePrefix");
                int index10 = cc.getColumnIndex("LearnPrefix");
                int index11 = cc.getColumnIndex("Suffix");
                int index8 = cc.getColumnIndex("Transliteration");

                int index12 = cc.getColumnIndex("LevelID");
                int index13 = cc.getColumnIndex("TopicID");
                int index14 = cc.getColumnIndex("SubtopicID");

                cc.moveToFirst();
                while (!cc.isAfterLast()) {
                    PlainScoredEntry wordObject = new PlainScoredEntry();

                    wordObject.setPosition(cc.getInt(presentationIndex));
                    wordObject.setSortKey(cc.getInt(wordIndex));
                    wordObject.setCount(cc.getInt(wordTranslationIndex));
                    wordObject.setStart(cc.getInt(audioIdIndex));
                    wordObject.setEnd(cc.getInt(imageIndex));

                    wordObject.setFirstIndex(cc.getInt(index1));
                    wordObject.setThirdIndex(cc.getInt(index3));
                    wordObject.setSecondIndex(cc.getInt(index2));
                    wordObject.setFourthIndex(cc.getInt(index4));

                    wordObject.setWeight(cc.getInt(index12));
                    wordObject.setTopicId(cc.getInt(index13));
                    wordObject.setSubtopicId(cc.getInt(index14));

                    // The title joins the prefix (with its '#' marks removed), the translation and
                    // the suffix, for example "le" + "chat" + "".
                    String searchableTitle = cc.getString(index9).replace("#", "") + cc.getString(index5) + cc.getString(index11);
                    wordObject.setTitle(searchableTitle);
                    wordObject.setSubtitle(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                    if (learnLanguagePattern != null) {
                        searchableTitle = searchableTitle.replaceAll(learnLanguagePattern, " ").replaceAll(" +", " ");
                    }
                    wordObject.setAltTitle(searchableTitle);

                    // The answer, translation and pronunciation are filled only when the languages
                    // differ, because otherwise they would repeat the title.
                    if (learnLanguage != learnPhonemeLanguage) {
                        searchableTitle = cc.getString(index10).replace("#", "") + cc.getString(index6);
                        wordObject.setAnswer(searchableTitle);
                        wordObject.setTranslation(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        // Unlike the phrase index, the pronunciation stays unset here when the
                        // native language has no middle signs.
                        if (learnLanguagePattern2 != null) {
                            wordObject.setPronunciation(searchableTitle.replaceAll(learnLanguagePattern2, " ").replaceAll(" +", " "));
                        }
                    }

                    wordObject.setExample(cc.getString(index7));

                    String searchableCategory = cc.getString(index8);
                    if (searchableCategory != null && !searchableCategory.isEmpty()) {
                        wordObject.setHint(searchableCategory);
                        wordObject.setCategory(Normalizer.normalize(searchableCategory, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                    }
                    words.add(wordObject);
                    cc.moveToNext();
                }
            }
            cc.close();
        }
        return words;
    }





    public static ArrayList<LessonItem> getGameList(Context activity, int languageID, int typeId, int unitListID, int unitID, int sectionID, int unitListCount) {
        ArrayList<LessonItem> result = new ArrayList<>();
        // Unit 8 gets three fixed games, 217 to 219, with English titles instead of rows from the
        // database.
        if (unitID == 8) {
            result.add(new LessonItem(typeId, 217, "True or False"));
            result.add(new LessonItem(typeId, 218, "Choose Article"));
            result.add(new LessonItem(typeId, 219, "Write Article"));
        } else {
            // The Games table numbers games within their app. The subquery keeps only games with a
            // non-zero OrderID and their titles in languageID, ordered by OrderID.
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
                            // Game ids are shifted by 200 for words and 300 for phrases, so raw
                            // game 9 becomes 209 or 309.
                            gameID = 200 + gamesGroupCursor.getInt(0);
                        } else {
                            gameID = 300 + gamesGroupCursor.getInt(0);
                        }

                        new StringBuilder().append(unitListID).append(" ").append(sectionID).append(" ").append(unitListCount).append(" ")
                                .append(gamesGroupCursor.getString(1));
                        // isEligible filters by unit count; for example 209 needs at least two
                        // units. isItemVisible then decides per unit and section.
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
        // Formats to three decimals with a dot, then drops the last digit, so the amount is cut to
        // two decimals rather than rounded: 59,990,000 micros over 12 units is 4.99916, giving
        // "4.999" and then "4.99".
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

    /**
     * True when the alphabet database holds a TypeID 5 media row with InfoN1 2 for the language.
     */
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

    /**
     * Returns the digest as 32 lower-case hex characters, each byte padded to two digits (0x0a
     * becomes "0a"). getBytes uses the platform charset, which is UTF-8 on Android.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                String hex = Integer.toHexString(value & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Extracts the archive next to itself, then packs every extracted file into its own zip
    // in the archive's folder and removes the extracted files.
    public static boolean extractAndRepackArchive(String zipPath) {
        boolean success = true;
        try {
            File zipFile = new File(zipPath);
            // "Words.zip" extracts into a sibling folder named "Words". replace would also cut
            // ".zip" from elsewhere in the name.
            String folderName = zipFile.getName().replace(".zip", "");
            ZipFile archive = new ZipFile(zipPath);
            // Only an existing, non-empty, valid archive is extracted. Encrypted ones are opened
            // with AssetFiles' password first.
            if (archive.getFile().exists() && archive.getFile().length() > 0L && archive.isValidZipFile()) {
                if (archive.isEncrypted()) {
                    archive.setPassword(AssetFiles.getZipPassword());
                }
                archive.extractAll(new File(zipPath).getParent() + "/" + folderName + "/");
                success = true;
            } else {
                success = false;
            }
            // The source zip is deleted whether or not it was valid, so a bad download is not
            // kept.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            File extractedDir = new File(new File(zipPath).getParent() + "/" + folderName);
            if (extractedDir.isDirectory()) {
                File[] files = extractedDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.length() > 0L) {
                            // Each non-empty extracted file is stored (level 0, no compression) in
                            // its own "<name>.<ext>.zip" next to it. It is then moved up one
                            // folder with the extension swapped, so Words/a.mp3 ends up as a.zip
                            // beside where Words.zip was.
                            ZipFile entryArchive = new ZipFile(file.getAbsolutePath() + ".zip");
                            ZipParameters parameters = new ZipParameters();
                            parameters.setCompressionLevel(0);
                            entryArchive.addFile(new File(file.getAbsolutePath()), parameters);
                            String[] nameParts = file.getName().split("\\.");
                            String extension = nameParts[nameParts.length - 1];
                            entryArchive.getFile().renameTo(new File(extractedDir.getAbsoluteFile().getParent() + "/"
                                    + file.getName().replace("." + extension, ".zip")));
                            file.delete();
                        }
                    }
                }
                // File.delete removes only an empty folder, so the folder stays when empty files
                // were left inside it.
                extractedDir.delete();
            }
        } catch (Exception ignored) {
        }
        // Errors after extraction are swallowed, so true means only that the archive was found
        // valid and extracted.
        return success;
    }


    public static void refreshPhraseGroups(Context applicationContext, boolean groupsRemoved) {

        int custCourseID = AppPreferences.getCourseGroupsForPhrases(applicationContext);
        int natURNativeCourseID = AppPreferences.getNativeCourseGroupsForPhrases(applicationContext);
        int courseID = AppUtils.getLanguageId2(applicationContext);
        int nativeCourseID = AppUtils.getCurrentIndex(applicationContext);

        // Rebuilds only when the course or native language changed since the last rebuild, or when
        // the caller forces it because groups were removed.
        if (custCourseID != courseID || natURNativeCourseID != nativeCourseID || groupsRemoved) {
            // The new ids are saved before the SQL runs. If a statement throws, the error is
            // swallowed and a later call with the same ids skips the rebuild unless forced.
            AppPreferences.setCourseGroupsForPhrases(applicationContext, courseID);
            AppPreferences.setNativeCourseGroupsForPhrases(applicationContext, nativeCourseID);

            try {
                BaseDatabase database = PhrasesDatabase.getInstance(applicationContext);
                database.execute("Delete from GroupRelations");
                // GroupRelations is refilled from GroupRelationsFull, leaving out presentations of
                // phrases excluded for either language; Groups is then refilled the same way from
                // GroupsFull and ExcludeGroups.
                database.execute("INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where PhraseID in (Select ItemID from ExcludeID where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + "))");
                database.execute("Delete from Groups");
                database.execute("INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + ")");
            } catch (Exception ignored) {
            }
        }
    }

    public static ArrayList<Integer> getLevelIds(Context mainActivity, int gameID) {
        ArrayList<Integer> llist = new ArrayList<Integer>();
        // gameID is passed as the language id to isNotActive, so 1 is listed only when that id
        // counts as active; 2 and 3 are always listed.
        if (!isNotActive(mainActivity, gameID)) {
            llist.add(1);
        }
        llist.add(2);
        llist.add(3);
        return llist;
    }

    public static ArrayList<Integer> getIdsForType(int typeID) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Game ids per app, in this order (309 comes before 308). Any other app gets an empty
        // list.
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
        // Multiplies instead of dividing: 4,990,000 micros × 12 gives 59.88, formatted "59.880"
        // and cut to "59.88", with the symbol placed as in formatPricePerUnit.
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

    /**
     * True when the language has a DescriptorID 1 row for the given app.
     */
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
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    /**
     * Same rebuild as refreshPhraseGroups, for the words database and WordID exclusions, with its
     * own stored ids.
     */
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
                database.execute("Delete from GroupRelations");
                database.execute("INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where WordID in (Select ItemID from ExcludeID where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + "))");
                database.execute("Delete from Groups");
                database.execute("INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + courseID + " or LanguageID = " + nativeCourseID + ")");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * ParamID2 of the language's DescriptorID 1 row for the app, or 0 when there is none. Search
     * and level lists use it as a level cap.
     */
    public static int getDescriptorParam(Context context, int appID, int languageID) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select ParamID2 from LanguageDescriptors where AppID = " + appID
                        + " and DescriptorID = 1 and LanguageID = " + languageID);
        int param = 0;
        if (cursor != null) {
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

        // The same game query as getGameList, but titles come in the native language.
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

                    // Games 201, 301, 216 and 312 are never offered as favourites. 209 and 304 are
                    // dropped too when the two languages are similar.
                    if (gameID != 201 && gameID != 301 && gameID != 216 && gameID != 312
                            && (!AppUtils.areLanguagesSimilar(mainActivity) || (gameID != 209 && gameID != 304))) {

                        // The circle drawable is looked up by the raw game number, e.g.
                        // "circle_words_9" for game 209.
                        int groupId = AppUtils.getCircleId(mainActivity, typeId, cursor.getInt(0));
                        elements.add(new FavoriteItem(gameID, groupId, cursor.getString(1), favList.contains(gameID)));
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return elements;
    }

    /**
     * A favourite's id without the "f_" of its table name.
     */
    public static String removeFieldPrefix(String value) {
        return utils.AppUtils.removeFieldPrefix(value);
    }

    /**
     * Single price without units: 9,990,000 micros gives "9.990", cut to "9.99", with the symbol
     * placed as in the other price formatters.
     */
    public static String formatPrice(Context context, String currencyCode, long priceMicros) {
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

    /**
     * Matches only a level whose id is levelId and which holds an item with itemId; a level with
     * no items never matches. Null arguments throw on intValue.
     */
    public static Boolean containsLevelItem(ArrayList<LevelInfo> levels, Integer levelId, Integer itemId) {
        for (LevelInfo level : levels) {
            for (LevelInfo.Item item : level.getItems()) {
                if (level.getId() == levelId.intValue() && item.getId() == itemId.intValue()) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Expects {"debounce": {"code": …, "did_you_mean": …}}. Both fields are read before either is
     * set, so on any parse error the result keeps its defaults.
     */
    public static SlotConfig parseDebounceResponse(String response) {
        SlotConfig result = new SlotConfig();
        try {
            JSONObject json = new JSONObject(response); //full response
            json = json.getJSONObject("debounce"); //debounce object
            int code = json.getInt("code");
            String suggestion = json.getString("did_you_mean");
            result.setCode(code); //set debounce code
            result.setSuggestion(suggestion); //set suggested email
        } catch (JSONException e) {

        }
        return result;
    }

    /**
     * The database name is compared ignoring case.
     */
    public static boolean isUserDataDatabase(Context activity) {
        return AppPreferences.getCurrentUserDb(activity).equalsIgnoreCase("languages_user_data.db");
    }

    /**
     * Only when the native language is right to left are ASCII digits swapped for the extended
     * Arabic-Indic digits U+06F0 to U+06F9. Other characters, such as a minus sign, are dropped;
     * left-to-right languages get plain digits.
     */
    public static String toPersianDigits(Context activity, int value) {
        if (AppUtils.isNativeLanguageRtl(activity)) {
            String num = "";
            try {
                num = String.valueOf(value);
                char[] result = num.toCharArray();
                num = "";
                for (char c : result) {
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

    /**
     * Uses index 6 of the configured timeouts when there are at least seven, otherwise 1000 ms.
     */
    public static long getDelayMillis(Context context) {

        long[] timeouts = (new ConfigFactory()).getTimeouts(context);
        if (timeouts.length > 6) {
            return timeouts[6];
        } else {
            return 1_000;
        }
    }

    public static String getTabName(Context context, int id, int languageID) {

        String tabName = "";
        BaseDatabase database = null;

        // Only 2 (words) and 3 (phrases) have a tab. Any other id returns "" without a query.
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
                // The first row for the language replaces the default tab name, and only while the
                // database is open.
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

        // When the text doesn't start with both end characters, an item whose first or last
        // character is 'I' or 'l' decides the side. The check runs 'I' first, then 'l', and within
        // each letter the first character before the last.
        if (text.indexOf(mediaListItem.getFirstChar()) != 0 || text.indexOf(mediaListItem.getLastChar()) != 0) {
            for (int i = 0; i < seperators.size(); i++) {
                if (mediaListItem.getFirstChar() == seperators.get(i)) {
                    return 1;
                } else if (mediaListItem.getLastChar() == seperators.get(i)) {
                    return 0;
                }
            }
        }

        // random choice if none
        Random randomGenerator = new Random();
        // Otherwise the side is 0 or 1 at random.
        return randomGenerator.nextInt(2);
    }

    // On the first runs the received database versions are only stored;
    // later a newer version of the current course or native language is passed to the updater.
    public static void syncDatabaseVersions(Context context) {
        JSONObject versions = loadPatchJson(context);
        if (versions == null) {
            return;
        }
        int openCount = AppPreferences.getOpenCount(context);
        try {
            // Open count below 2 means only recording the shipped versions, so a new install
            // doesn't download patches it already has.
            boolean storeOnly = openCount < 2;
            int courseID = getLanguageId2(context);
            int nativeCourseID = getCurrentIndex(context);
            boolean unlocked = SubscriptionManager.getInstance(context).isLanguageUnlocked(courseID);
            PatchDatabase patchDatabase = PatchDatabase.getInstance(context);
            // DownloadManager for media and DatabaseUpdater here are both created with whether the
            // course is unlocked, and they apply the updates.
            DatabaseUpdater updater = DatabaseUpdater.getInstance(context, unlocked);
            JSONObject current = versions.optJSONObject("v1");
            if (current != null) {
                JSONObject alphabet = current.optJSONObject("alphabet");
                if (alphabet != null) {
                    JSONObject alphabetDb = alphabet.optJSONObject("db");
                    if (alphabetDb != null) {
                        Iterator<String> iterator = alphabetDb.keys();
                        // Only the first language key of the alphabet entry is read. The alphabet
                        // is updated only for the course language.
                        if (iterator.hasNext()) {
                            int languageID = Integer.valueOf(iterator.next());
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
            // current is not null-checked here, so a file without "v1" ends the method in the
            // catch below.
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
                        // Example: words {"12": "5"}, course 12 stored at version 3, so update(2,
                        // 12, 5) is called; a key equal to the native language updates that
                        // database as well.
                        int courseVersion = patchDatabase.getVersion(2, courseID);
                        if (courseID == languageID && version > courseVersion) {
                            updater.update(2, courseID, version);
                        }
                        int nativeVersion = patchDatabase.getVersion(2, nativeCourseID);
                        // The native database is updated only when it differs from the course, so
                        // a shared database is not updated twice.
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
                        // Phrases follow the same rules as words, with type 3 in PatchDatabase.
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

    /**
     * Created on first use and kept for the life of the process; both network helpers below add to
     * it.
     */
    private static RequestQueue requestQueue;

    /**
     * synchronized so that two first calls from different threads can't create two queues.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built on the application context, so the queue holds no activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void checkEmail(Context context, String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final String apiKey = "YOUR_DEBOUNCE_API_KEY";
        // The email is URL-encoded, so '+' and '@' reach the service intact.
        String url = context.getString(R.string.host_debounce) + "/v1/?api=" + apiKey + "&email=" + Uri.encode(email);

        Request<String> request = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // Timeout 0, one retry and a backoff factor of 1, passed to Volley's DefaultRetryPolicy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1F));
        // All calls share one request queue.
        getRequestQueue(context).add(request);
    }

    // Copies an image (type 111) or sound (type 222) from the assets into the app's files folder.
    public static boolean copyAssetFile(Context context, int languageID, String fileName, int type) {
        try {
            AssetManager assets = context.getAssets();
            // Files are copied in 16 KB chunks.
            byte[] buffer = new byte[16384];
            String assetFolder;
            String targetFolder;
            String subFolder;
            if (type == 111) {
                assetFolder = "Image";
                targetFolder = "ImagesDirectory";
                subFolder = "";
            } else if (type == 222) {
                // Sounds go into a subfolder named by getSoundFolderId. Images don't use one.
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
                input = assets.open(getMediaFolderName(Integer.valueOf(languageID)) + assetFolder + "/" + fileName);
                String targetPath = context.getFilesDir().getAbsolutePath() + "/" + targetFolder + "/"
                        + getMediaFolderName(languageID) + subFolder;
                // The target folder is created when missing, e.g. files/SoundsDirectory/Words/16/
                // for a sound.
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
                // On failure both streams are closed here and false is returned. On success they
                // stay open and are closed below.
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
            // Success requires both closes to work as well, because a failed close of the output
            // may mean the file is incomplete.
            boolean inputClosed = false;
            try {
                input.close();
                inputClosed = true;
            } catch (IOException ignored) {
            }
            try {
                output.close();
                return inputClosed;
            } catch (IOException e) {
                return false;
            }
        } catch (Throwable thrown) {
            // Throwables other than the handled I/O errors are rethrown unchecked through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Every line gets a "\n", including the last, unlike readStreamToString. Any error returns ""
     * and loses what was already read; the platform charset is used.
     */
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
                builder.append("\n");
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }


    public static ArrayList<SelectionAdapter.LanguageOption> loadLanguages(Context con, Integer language) {
        ArrayList<SelectionAdapter.LanguageOption> tempData = new ArrayList<>();

        // A language of -1 means the device language. The third column is each language's own name
        // in itself.
        Cursor data = CoursesDatabase.getInstance(con).query("Select LanguageID, x.LanguageTitle, (Select LanguageTitle from LanguageTranslations where LanguageIDFrom = LanguageDescriptors.LanguageID and LanguageIDTo = LanguageDescriptors.LanguageID) as original from LanguageDescriptors, LanguageTranslations as x where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID and x.LanguageIdTo = " + (language != -1 ? language : getLanguageId(con)) + " order by ParamID1");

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
     * Builds "Tab: Level: Topic: Subtopic", e.g. "Words: Beginner: Food: Fruit"; a missing topic
     * or subtopic leaves an empty part.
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

        // The subqueries use '=', so when a presentation is in several groups only one group's
        // topic is used.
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

    /**
     * Reads the width from the window manager. If that fails or gives 0, the activity's own
     * display width is tried; a null activity then ends in 0.
     */
    public static int getScreenWidth(FragmentActivity activity) {
        Point size = new Point(0, 0);

        try {

            final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            wm.getDefaultDisplay().getSize(size);
        } catch (Exception ignore) {
        }

        if (size.x > 0)
            return size.x;
        else {
            return getDisplayWidth(activity);
        }

    }

    /**
     * The width of one letter button of a write game's grid, six to a row of the list.
     */
    public static int getItemWidth(Context context, RecyclerView list) {
        // For example, a measured width of 620 with 10 px padding on each side gives 600 / 6 =
        // 100. Before layout the width is 0, so 0 is returned.
        int width = list.getMeasuredWidth() - list.getPaddingLeft() - list.getPaddingRight();
        return width > 0 ? width / 6 : 0;
    }

    /**
     * Only languages 3, 28, 45 and 61 are right to left. A null context always reports left to right.
     */
    public static boolean isRtlLanguageId(Context con, int languageId) {
        boolean rtl = false;
        if (con != null) {
            ArrayList<Integer> rtlLanguageIds = new ArrayList<>();
            rtlLanguageIds.add(3);
            rtlLanguageIds.add(28);
            rtlLanguageIds.add(45);
            rtlLanguageIds.add(61);

            rtl = rtlLanguageIds.contains(languageId);
        }

        return rtl;
    }

    public static void syncMediaFromJson(Context con) {
        JSONObject mediaData = loadPatchJson(con);
        if (mediaData == null) return;

        // A user state below 2 means only recording the shipped media versions, without
        // downloading.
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
                        // Only the first language key of the alphabet audio entry is read. Audio
                        // is fetched only when that key is the course language.
                        if (keys.hasNext()) {
                            int jsonLanguageId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(mediaObj.optString(String.valueOf(jsonLanguageId)));

                            currentProgress = patchDatabase.getAlphabetAudioVersion(languageId);

                            if (existingUser) {
                                //write progress and exit
                                PatchDatabase.getInstance(con).setAlphabetAudioVersion(jsonLanguageId, jsonProgress);
                            } else {
                                if (languageId == jsonLanguageId && jsonProgress > currentProgress) {
                                    // Downloads every version after the stored one up to the new
                                    // one: stored 5 and new 7 fetch versions 6 to 7.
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
                        // Word audio is keyed by course language and then by group; a course with
                        // no entry gives an empty object and nothing happens.
                        JSONObject groupData = mediaObj.optJSONObject(String.valueOf(languageId));
                        if (groupData == null) groupData = new JSONObject();

                        Iterator<String> keys = groupData.keys();
                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(groupData.optString(String.valueOf(jsonGroupId)));
                            currentProgress = patchDatabase.getAudioLevel(2, languageId, jsonGroupId);

                            // Levels still pending for this user only have their version recorded,
                            // so their media is fetched later rather than now.
                            if (existingUser || isLevelPending(con, 2, jsonGroupId)) {
                                PatchDatabase.getInstance(con).setAudioLevel(2, languageId, jsonGroupId, jsonProgress);
                            } else if (jsonProgress > currentProgress) {
                                // Even a newer version is downloaded only for levels canUnlock
                                // allows.
                                if (canUnlock(con, 2, jsonGroupId)) {
                                    downloader.downloadAudio(2, languageId, jsonGroupId, currentProgress + 1, jsonProgress);
                                }
                            }
                        }

                    }

                    //images
                    mediaObj = words.optJSONObject("image");
                    // Images are keyed by group only, since they are shared by all languages.
                    if (mediaObj != null) {
                        Iterator<String> keys = mediaObj.keys();

                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(mediaObj.optString(String.valueOf(jsonGroupId)));
                            currentProgress = patchDatabase.getImageLevel(2, jsonGroupId);

                            if (existingUser || isLevelPending(con, 2, jsonGroupId)) {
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
                // Phrases follow the word rules with type 3.
                if (phrases != null) {
                    //audio
                    JSONObject mediaObj = phrases.optJSONObject("audio");
                    if (mediaObj != null) {
                        JSONObject groupData = mediaObj.optJSONObject(String.valueOf(languageId));
                        if (groupData == null) groupData = new JSONObject();

                        Iterator<String> keys = groupData.keys();
                        while (keys.hasNext()) {
                            int jsonGroupId = Integer.valueOf(keys.next());
                            int jsonProgress = Integer.valueOf(groupData.optString(String.valueOf(jsonGroupId)));

                            currentProgress = patchDatabase.getAudioLevel(3, languageId, jsonGroupId);

                            if (existingUser || isLevelPending(con, 3, jsonGroupId)) {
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

                            if (existingUser || isLevelPending(con, 3, jsonGroupId)) {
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

    public static void uploadFcmTokens(Context con, ArrayList<String> data)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // No upload without a signed-in user or a context.
        if (con != null && user != null)
        {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();

            Map<String, Object> finalObj = new HashMap<>();
            Map<String, Object> profile = new HashMap<>();

            profile.put("fcm", data);

            finalObj.put("profile", profile);

            // update fails when the user document doesn't exist. The whole "profile" field is
            // replaced by a map holding only the token list.
            firestore.collection("app").document("c_v1").collection("u").document( getUserDocId(user)).update(finalObj).addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override public void onSuccess(Void aVoid)
                {
                    // The uploaded flag is set only on success.
                    AppPreferences.setFcmTokensUploaded(con);
                }
            });
        }
    }

    /**
     * The canvas grows by padding once per axis and the image is drawn at (padding, padding), so
     * the transparent margin lies on the left and top only.
     */
    public static Bitmap addBitmapPadding(Bitmap srcBitmap, int padding) {
        Bitmap bitmap = Bitmap.createBitmap(
                srcBitmap.getWidth() + padding,
                srcBitmap.getHeight() + padding,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        canvas.drawBitmap(srcBitmap, padding, padding, null);
        return bitmap;
    }

    /**
     * Each word becomes {id, level}.
     */
    public static ArrayList<int[]> toIntArrays(ArrayList<WordItem> values) {
        ArrayList<int[]> result = new ArrayList<>();
        for (WordItem val : values) {
            result.add(new int[]{val.getId(), val.getLevel()});
        }

        return result;
    }

    /**
     * Six filters with ids 1 to 6. Experience 2 takes the word labels, anything else the phrase
     * labels.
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
     * Ascending sort has id 1 and descending id 0, each with its own pair of icons.
     */
    public static ArrayList<FilterOption> buildSortItems(Context con) {
        ArrayList<FilterOption> data = new ArrayList<>();
        data.add(new FilterOption(R.drawable.selector_sort_asc, R.drawable.sort_dsc, con.getResources().getString(R.string.flt_8), 1));
        data.add(new FilterOption(R.drawable.sort_asc, R.drawable.selector_sort_dsc, con.getResources().getString(R.string.flt_9), 0));
        return data;
    }

    /**
     * The one-time products. buildCoursePayload records the course id for any of them.
     */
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

    public static boolean shouldShowOffer(Context con, TransferTask data) {
        boolean showOffer = false;
        if (!AppPreferences.isPremiumUser(con)) {
            // 72 hours is 259,200,000 ms. Both network time and the install time are epoch
            // milliseconds.
            boolean installedOver72h = (getNetworkTime() - AppPreferences.getInstallTime(con)) > (72 * 60 * 60 * 1000);

            new StringBuilder().append(installedOver72h).append(" ").append(data.getKind()).append(" ").append(data.getPriority()).append(" ")
                    .append(data.getFlags());

            // The offer shows for priority 1, kind 1 and flags other than 0, 1 and 5. getSize is
            // read as a timestamp and must be less than 14 days (1,209,600,000 ms) old.
            showOffer = installedOver72h && data.getPriority() == 1 && data.getKind() == 1 && data.getFlags() != 0 && data.getFlags() != 1 && data.getFlags() != 5 && ((getNetworkTime() - data.getSize()) < (14 * 24 * 60 * 60 * 1000));
        }

        return showOffer;
    }

    /**
     * Each string is parsed to an int and paired as {type, id, 0}; a non-numeric string throws
     * NumberFormatException.
     */
    public static ArrayList<int[]> toIntArrayList(int type, String[] level) {
        ArrayList<int[]> result = new ArrayList<>();

        for (String level1 : level) {
            result.add(new int[]{type, Integer.parseInt(level1), 0});
        }

        return result;
    }

    /**
     * Looks up "circle_words_<idx>" for words and "circle_phr_<idx>" for anything else.
     */
    public static int getCircleId(Context con, int experience, int idx) {
        int result = 0;
        if (experience == 2)
            result = getDrawableId(con, "circle_words_" + idx);
        else
            result = getDrawableId(con, "circle_phr_" + idx);
        return result;
    }

    /**
     * Adding 0 days leaves the date unchanged; the result is yyyy-MM-dd in the default time zone.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, 0);
        return sdf.format(cal.getTime());
    }

    public static void expandTouchArea(final Activity act, final View bigView, int direction) {
        if (act == null || act.isFinishing() || bigView == null)
            return;

        try {
            final View parentView = (View) bigView.getParent();

            int size = 5;

            // Direction 1, 2 and 3 grow the touch area by 10, 30 and 50; any other value uses 5.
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
            // Posted to the parent so it runs after layout, when the view's hit rectangle is
            // known. A parent that isn't a View throws, and the error is swallowed.
            parentView.post(() -> util.AppUtils.expandTouchArea(act, bigView, biggerInPixels, parentView));
        } catch (Exception ignore) {
        }
    }

    public static void animateTextColor(final TextView tv, int fromRGB, int toRGB) {
        // ArgbEvaluator blends each color channel separately over 250 ms, so red to green passes
        // through brown tones rather than grey.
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
     * Scales the view from one size to another around its centre over 250 ms; with reverse it
     * comes back afterwards.
     */
    public static void animateScale(View view, float from, float to, boolean reverse) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(250);
        animation.setFillAfter(!reverse);
        if (reverse) {
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
        }
        view.startAnimation(animation);
    }

    public static void showMediaNotification(Context con, String title, String text, boolean play, boolean pause, boolean stop) {
        // Notification channels exist only from API 26, and colorizing is applied only there.
        boolean isOreoOrHigher = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? true : false;

        int languageId = AppUtils.getCourseLanguageId(con);

        Spannable spanRtitle = new SpannableString(title);
        spanRtitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        CourseColors.Entry theme = new CourseColors().get(languageId);
        String lgName = "";

        // The course name is found by scanning the language list; no match leaves the sub text
        // empty.
        ArrayList<LanguageOption> languages = AppUtils.getLanguageList(con);
        for (LanguageOption lgs : languages) {
            if (lgs.getId() == languageId)
                lgName = lgs.getName();
        }

        NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

        if (isOreoOrHigher) {
            boolean contain = false;
            // The channel is created only once; later calls find "ChannelHF" already registered.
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


        // The builder starts with channel "General", but setChannelId replaces it with
        // "ChannelHF". Priority -2 is the minimum and visibility 1 is public.
        androidx.core.app.NotificationCompat.Builder noti = new androidx.core.app.NotificationCompat.Builder(con, "General")
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(spanRtitle)
                .setContentText(text)
                .setSubText(lgName)
                .setPriority(-2)
                .setVisibility(1)
                .setChannelId("ChannelHF")
                .setSilent(true);


        if (isOreoOrHigher) {
            if (theme != null && theme.getColor() != null) {
                noti
                        .setColor(Color.parseColor(theme.getColor()))
                        .setColorized(true);
            }
        }

        noti.setAutoCancel(false)
                .setLargeIcon(AppUtils.addBitmapPadding(BitmapFactory.decodeResource(con.getResources(), AppUtils.getDrawableId(con, "course_" + languageId)), con.getResources().getDimensionPixelSize(R.dimen.padding_small)));


        // The action order fixes the indexes: 0 Previous, 1 Play or Pause, 2 Stop, 3 Next. The
        // compact view shows 1 and 2.
        if (play)
            noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.playappnotif, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        else
            noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.playappdisabled, "Previous", null));

        // pause set shows a Play button sending ACTION_PLAY; otherwise a Pause button sends
        // ACTION_PAUSE.
        if (pause)
            noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.playnotification, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_PLAY)));
        else
            noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.pausenotification, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_PAUSE)));


        noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.stopapp, "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_STOP)));

        // The stop flag enables Next; a disabled Previous or Next button gets no intent.
        if (stop)
            noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.forwardappnotif, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(con, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        else
            noti.addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.forwardappdisabled, "Next", null));

        androidx.media.app.NotificationCompat.MediaStyle media = new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2);
        noti.setStyle(media);
        Notification notification = noti.build();
        // The flags are assigned, not OR-ed, so any flags the builder set are replaced. On API 26
        // and later, FLAG_FOREGROUND_SERVICE is added.
        notification.flags = Notification.FLAG_NO_CLEAR;

        if (isOreoOrHigher)
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        // Id 576 is shared with clearNotifications, so each call replaces the previous hands-free
        // notification.
        notificationManager.notify(576, notification);
    }

    public static File createBackupZip(Context ctx) {
        try {
            ArrayList<File> fileNames = new ArrayList<>();
            // The databases folder is found from a dummy name's parent. The user's own database,
            // the shared databases and five preference files are gathered, and only those that
            // exist are added.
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

            net.lingala.zip4j.model.ZipParameters params = new net.lingala.zip4j.model.ZipParameters();
            // In zip4j's constants, method 8 is deflate and encryption method 0 is its standard
            // zip encryption, so the archive needs the password to open.
            params.setCompressionMethod(8);
            params.setCompressionLevel(5);
            params.setEncryptFiles(true);
            params.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            params.setEncryptionMethod(0);


            String fileName = ctx.getResources().getString(R.string.zendesk_attach_file_name);

            // Punctuation is removed from the resource name so it is a safe file name; an empty
            // result falls back to a fixed default name.
            fileName = fileName.replaceAll("[-\\[\\]^/,'*:.!><~@#$%+=?|\"()]", "");
            if (fileName.isEmpty())
                fileName = "Ticket";

            File out = new File(ctx.getFilesDir() + "/" + fileName);

            // An existing archive is deleted first, because zip4j would add to it rather than
            // replace it.
            if (out.exists())
                out.delete();

            net.lingala.zip4j.core.ZipFile zipFiles = new net.lingala.zip4j.core.ZipFile(out);

            for (int i = 0; i < fileNames.size(); i++) {
                File itemToCompress = fileNames.get(i);
                if (itemToCompress.exists())
                    zipFiles.addFile(itemToCompress, params);
            }

            // Returns null when anything fails, including a file that cannot be added.
            return out;
        } catch (Exception ex) {
        }
        return null;
    }

    public static TouchDelegate createTouchDelegate(Context ctx, View bigView, int bigEdgeSize) {
        try {
            // Convert dp to pixels
            float bigEdgeInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    bigEdgeSize,
                    ctx.getResources().getDisplayMetrics());

            Rect bigRect = new Rect();
            // The hit rectangle is in the parent's coordinates, so the returned TouchDelegate
            // belongs on the parent view. For example, 10 dp at density 2 adds 20 px on each side.
            bigView.getHitRect(bigRect);
            bigRect.left -= bigEdgeInPixels;
            bigRect.right += bigEdgeInPixels;
            bigRect.top -= bigEdgeInPixels;
            bigRect.bottom += bigEdgeInPixels;

            return new TouchDelegate(bigRect, bigView);
        } catch (Exception ex) {
        }

        return null;
    }

    public static String readFile(String address) {
        String response = "";
        try {
            File openFile = new File(address);

            FileInputStream openStream = new FileInputStream(openFile);
            // Lines are joined with '\n' and decoded as UTF-8; a missing or unreadable file gives
            // "".
            response = readStreamToString(openStream);
            openStream.close();
        } catch (Exception ex) {
            response = "";
        }
        return response;
    }

    public static void showSocialReminders(final Context ctx) {
        // The four reminders are cleared first, so each call leaves one fresh reminder per action
        // the user hasn't done yet.
        applyDefaultSettings(ctx);

        if (ctx != null) {
            PauseTimings times = new PauseTimings();

            if (AppPreferences.getFacebookLikeState(ctx) == 0) {
                String value = String.valueOf(times.getFacebookLikeValue(ctx));
                // Each reminder is stored through logEvent as type 4 with id 7, 8 or 9, using a
                // message with the configured value filled in.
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

    public static boolean shouldShowRating(Context con) {
        boolean show = false;
        // Two days is 172,800,000 ms since the first launch. A rating state other than 0 never
        // shows the prompt.
        if (AppPreferences.getRatingState(con) == 0 && (getNetworkTime() - AppPreferences.getFirstLaunchTime(con)) > (2 * 24 * 60 * 60 * 1000)) {
            long lastDate = AppPreferences.getLastRatingTime(con);
            // A last time of -1 blocks the prompt for good, 0 means never shown, and any other
            // time must be more than seven days (604,800,000 ms) old.
            if (lastDate != -1 && (lastDate == 0 || (getNetworkTime() - lastDate) > (7 * 24 * 60 * 60 * 1000L)))
                show = true;
        }
        return show;
    }


    /**
     * Empties the folder but keeps it. Empty subfolders are deleted, while subfolders with content
     * are emptied by recursion and remain.
     */
    public static void deleteDirectory(String folderPath) {
        try {
            File file = new File(folderPath);
            if (file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                for (File child : children) {
                    if (child.isDirectory()) {
                        File[] grandChildren = child.listFiles();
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
     * Walks subfolders too. Only files starting with the prefix and ending in ".db" go, so other
     * files beside them stay.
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

    public static boolean saveProgressStatus(Context context, int languageID, int selectedAppID, int selectedWordID, boolean know) {
        // Ids of 0 or below write nothing and just return know.
        if (selectedWordID > 0) {

            int timestamp;
            String progressTable = "progressPhrases";
            if (selectedAppID == 2) {
                progressTable = "progressWords";
            }

            BaseDatabase userDatabase = LanguageUserDatabase.getUserInstance(context);

            // The read uses the languageID argument, while the update and insert below use
            // getLanguageId2.
            String selectQuery = "Select timestamp from " + progressTable + " where p_WP_ID = " + selectedWordID + " and languageID = " + languageID;
            Cursor cursorInsert = userDatabase.rawQuery(selectQuery);

            // The timestamp column holds bits. 410 maps to 8192, which is OR-ed with the stored
            // value: 5 becomes 8197.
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

            // The row is updated first; only when no row matched is it inserted with all counters
            // at 0.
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

        // The topic ids are joined as "1,4,7" for the IN clause. A null or empty selection returns
        // an empty list without querying.
        if (selectedTopicIndexes != null && !selectedTopicIndexes.isEmpty()) {
            for (int i = 0; i < selectedTopicIndexes.size(); i++) {
                topicIDs = topicIDs + selectedTopicIndexes.get(i);
                if (i < selectedTopicIndexes.size() - 1) {
                    topicIDs = topicIDs + ",";
                }
            }

            BaseDatabase database = selectedAppID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);

            // Subtopic names are in the native language, sorted alphabetically; group by keeps
            // each subtopic once.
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
            // The rate state is recorded before the store opens, so it counts even when the user
            // backs out.
            AppPreferences.setRateAppState(context);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                // Without a store app the market: link fails, and the web page of the listing is
                // opened instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception e) {
            }
        }
    }

    public static void crossfadeBackground(final Context context, final View view, final int firstDrawable, final int secondDrawable, final int duration, final int adDelayMills) {
        final Drawable[] drawableStart = new Drawable[2];
        drawableStart[0] = ContextCompat.getDrawable(context, firstDrawable);
        drawableStart[1] = ContextCompat.getDrawable(context, secondDrawable);
        // A TransitionDrawable cross-fades from layer 0 to layer 1 over the duration.
        final TransitionDrawable transitionStart = new TransitionDrawable(drawableStart);
        view.setBackground(transitionStart);
        transitionStart.startTransition(duration);

        // The Handler uses the calling thread's looper, so this must be called on a thread with
        // one, normally the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                final Drawable[] drawableBack = new Drawable[2];
                drawableBack[0] = ContextCompat.getDrawable(context, secondDrawable);
                drawableBack[1] = ContextCompat.getDrawable(context, firstDrawable);

                final TransitionDrawable transitionBack = new TransitionDrawable(drawableBack);
                view.setBackground(transitionBack);
                transitionBack.startTransition(duration);
            }
        }, duration + adDelayMills);
    }

    public static void crossfadeBackgroundIfPresent(final Context context, final View view, final int firstDrawable, final int secondDrawable, final int thirdBackDrawable, final int duration) {

        if (view != null) {

            final Drawable[] drawableStart = new Drawable[2];
            drawableStart[0] = ContextCompat.getDrawable(context, firstDrawable);
            drawableStart[1] = ContextCompat.getDrawable(context, secondDrawable);
            final TransitionDrawable transitionMiddle = new TransitionDrawable(drawableStart);
            view.setBackground(transitionMiddle);
            transitionMiddle.startTransition(duration);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    final Drawable[] drawableBack = new Drawable[2];
                    drawableBack[0] = ContextCompat.getDrawable(context, secondDrawable);
                    drawableBack[1] = ContextCompat.getDrawable(context, thirdBackDrawable);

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
                // The new image is set before the slides, so both effects play on the new picture.
                imageView.setImageResource(newImageResource);

                new EffectAnimator.Builder(imageView)
                        .addEffect(new SlideEffect()
                                .setDuration(duration)
                                .setDirection(Direction.OUT))
                        .build()
                        .start();

                // The OUT and IN slides are started back to back without waiting, and
                // EffectAnimator decides how they overlap.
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
                    // The text is swapped only when the fade-out ends, so the change is invisible.
                    // The whole effect takes twice the duration.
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

    public static JSONObject loadPatchJson(Context context) {

        JSONObject patchObj = null;

        // Patches are read from files/patch/patches.json. A missing or unreadable file, or invalid
        // JSON, gives null.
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
            // Mode 1 rotates by the EXIF orientation, mode 2 turns landscape pictures by 180°, and
            // any other mode returns null.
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
                        // Mirrored or transposed EXIF orientations fall through to the default and
                        // keep the picture unrotated.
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

    public static int getLanguageIdByCode(Context context, String code) {
        // Language 16 is the default for an empty, unknown or null code.
        int languageID = 16;
        try {
            if (code != null && !code.isEmpty()) {
                CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(context);
                // The code is lower-cased and its quotes doubled so it fits inside the SQL string
                // literal; it may match either the iOS or the Android code column.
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

        // The introductory price is used only when there is one and isPurchaseNotRecorded is true
        // for the product; otherwise the regular price is used.
        if (price == 0 || !AppPreferences.isPurchaseNotRecorded(context, skuDetails.getSku())) {
            price = skuDetails.getPriceAmountMicros();
        }

        return price;
    }

    public static String getSkuLabel(Context context, SkuDetails skuDetails) {
        String price = skuDetails.getIntroductoryPrice();

        // The label follows the same rule as getSkuPriceValue, so the shown text and the micros
        // value agree.
        if (price == null || price.isEmpty() || !AppPreferences.isPurchaseNotRecorded(context, skuDetails.getSku())) {
            price = skuDetails.getPrice();
        }

        return price;
    }

    /**
     * The store's names: the price a discounted plan charges (introductory) and its label.
     */
    public static long getDiscountPriceMicros(Context context, SkuDetails skuDetails) {
        return getSkuPriceValue(context, skuDetails);
    }

    public static String getFullPriceText(Context context, SkuDetails skuDetails) {
        return getSkuLabel(context, skuDetails);
    }

    /**
     * Codes 5 and 6 have their own messages and all others share a generic one; a null context
     * gives "".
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

    /**
     * The single-course plans: two 12-month, one 6-month and one 1-month.
     */
    public static ArrayList<String> getOneSubscriptionIds() {
        ArrayList<String> subscriptionIds = new ArrayList<>();

        subscriptionIds.add("com.fel.one.subscription.12month");
        subscriptionIds.add("com.fel.one.subscription.12month.notrial");
        subscriptionIds.add("com.fel.one.subscription.6month");
        subscriptionIds.add("com.fel.one.subscription.1month");

        return subscriptionIds;
    }

    /**
     * Every all-course plan; getSubscriptionMonths maps each of them to its length.
     */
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

    public static void updateFcmToken(Context context) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser != null) {
            String fcmToken = AppPreferences.getFirebaseToken(context);
            // Without a stored token nothing is read or written.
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
                                        fcmTokens.remove(0);
                                    }
                                }
                            }

                            if (fcmTokens == null) {
                                fcmTokens = new ArrayList<>();
                            }

                            fcmTokens.add(fcmToken);
                            // The list is written back through uploadFcmTokens only after a
                            // successful read.
                            uploadFcmTokens(context, fcmTokens);
                        }
                    }
                });
            }
        }
    }

    public static int getSdkVersionValue(Context context) {

        int foundValue = 0;

        // Delegates to the network helper that fits the API level; callers treat 0 as no
        // connection.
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

                // Names come from assets NameFiles/<course id>.txt, one entry per
                // whitespace-separated token. A missing file gives an empty list.
                final String file = "NameFiles/" + AppUtils.getLanguageId2(context) + ".txt";
                final InputStream inputStream = am.open(file);
                if (inputStream != null) {

                    Scanner sc = new Scanner(inputStream);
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
        // The calendar starts at network time, not the device clock.
        calendar.setTimeInMillis(AppUtils.getNetworkTime());
        return calendar;
    }

    public static void animateProgress(ProgressBar progress, float i) {
        // The target is the fraction scaled by 1000: 0.42 animates from 0 to 420 over 500 ms with
        // ease-in-out.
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
            // Null texts are saved as "" so the columns are never null.
            values.put("title", title == null ? "" : title);
            values.put("message", message == null ? "" : message);
            values.put("question", question == null ? "" : question);

            // The type, id and language triple identifies a notification: an existing row is
            // updated, otherwise a new one is inserted.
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
                .setSmallIcon(R.drawable.ic_notification_small)
                .setColor(Color.parseColor("#EB9700"))
                .setColorized(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        Intent resultIntent = new Intent(context, SplashActivity.class);
        // Tapping starts SplashActivity with action "open_store" and the notification id as an
        // extra. CLEAR_TASK starts it fresh.
        resultIntent.setAction("open_store");
        resultIntent.putExtra(NotificationPublisher.ID_KEY, notificationID);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent; FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(pendingIntent);

        return notification.build();
    }

    public static void notifyLatestPayment(Context context) {
        final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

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
                                // Amount and date are parsed from their string forms; the date is
                                // epoch milliseconds shown as MM-dd-yyyy.
                                int amount = Integer.parseInt(String.valueOf(serverData.get("amount")));
                                long timeStamp = Long.parseLong(String.valueOf(serverData.get("date")));
                                Date date = new Date(timeStamp);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                                String formattedDate = dateFormat.format(date);

                                String languageTitle = getLanguageTitle(context, getLanguageId2(context));

                                logEvent(context, 2, 11, 0, context.getString(R.string.m_a_r_t), context.getString(R.string.m_a_r_m, String.valueOf(amount), formattedDate, languageTitle));

                                Map<String, Object> updateData = new HashMap<>();
                                updateData.put("s", true);

                                // Marks the record with s = true, merged so that its other fields
                                // stay.
                                firebaseFirestore.collection("app").document("c_v1").collection("u").document(userId).collection("phf").document(queryDocumentSnapshot.getId()).set(updateData, SetOptions.merge());

                                // Only the first payment is handled per call; the rest are
                                // announced by later calls.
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
            // A new "user" name with six digits, created on every call.
            final String username = createUsername();
            Map<String, Object> profile = new HashMap<>();
            profile.put("username", username);
            userData.put("profile", profile);

            // set replaces the whole public profile document with just the username.
            firebaseFirestore.collection("app").document("c_v1").collection("u_p").document(getUserDocId(firebaseUser)).set(userData).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // The name is stored locally and ActionEvent 104 is posted only after the
                    // write succeeds.
                    AppPreferences.setUsername(context, username);
                    EventBus.getDefault().post(new ActionEvent(104));
                }
            });
        }
    }

    public static String getLanguageCode(Context context, int languageID) {
        CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(context);
        // "en" is the answer when the database or the row is missing.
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
        String alphabet = "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a@\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d@\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0451";

        // The database value replaces the built-in default whenever a row exists, even a null one.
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

        // The trailing underscore in the second prefix keeps, for example, language 12 from
        // matching files of language 120.
        deleteDatabasesWithPrefix(databaseFolder, "FEL_Alphabet_Android_" + languageID);
        deleteDatabasesWithPrefix(databaseFolder, "Alphabet_" + languageID + "_");

        deleteDirectory(soundsFolder + "/Alphabet/" + languageID);
        // Alphabet level states are deleted outright for the language.
        userDatabase.execSQL("DELETE FROM LevelsState WHERE AppID = 1 and LanguageID = " + languageID);

        deleteDirectory(soundsFolder + "/Words/" + languageID);
        int wordsLevelID = getDefaultLevelId(context, 2);
        // For words and phrases, the default level is set back to state 5 and every other level to
        // 4, instead of deleting the rows.
        userDatabase.execSQL("UPDATE LevelsState Set State = 4 WHERE AppID = 2 and LanguageID = " + languageID + " and LevelID != " + wordsLevelID);
        userDatabase.execSQL("UPDATE LevelsState Set State = 5 WHERE AppID = 2 and LanguageID = " + languageID + " and LevelID == " + wordsLevelID);

        deleteDirectory(soundsFolder + "/Phrases/" + languageID);
        int phrasesLevelID = getDefaultLevelId(context, 3);
        userDatabase.execSQL("UPDATE LevelsState Set State = 4 WHERE AppID = 3 and LanguageID = " + languageID + " and LevelID != " + phrasesLevelID);
        userDatabase.execSQL("UPDATE LevelsState Set State = 5 WHERE AppID = 3 and LanguageID = " + languageID + " and LevelID == " + phrasesLevelID);
    }

    // Returns the second character when the text holds exactly two visible characters, else the first one
    public static char pickDisplayChar(String text) {
        // Counts the characters that aren't identifier-ignorable, such as format or control marks.
        // "ab" gives 'b', while "abc" or "a" gives the first character, and an empty text throws.
        char[] chars = text.toCharArray();
        int visibleCount = 0;
        for (char character : chars) {
            if (!Character.isIdentifierIgnorable(character)) {
                visibleCount++;
            }
        }

        return visibleCount == 2 ? text.charAt(1) : text.charAt(0);
    }

    public static String getLanguageTitleTranslation(Context context, int languageIDFrom, int languageIDTo) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("SELECT LanguageTitle from LanguageTranslations WHERE LanguageIDFrom = " + languageIDFrom
                        + " and LanguageIDTo = " + languageIDTo);
        // "en" is returned when no translation row exists.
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
        // Uses the device clock, not network time. A stored time of 0 means never updated, so an
        // update is due.
        Long now = Calendar.getInstance().getTimeInMillis();
        Long lastUpdate = AppPreferences.getLastUpdateTime(context);
        return now - lastUpdate >= Const.UPDATE_INTERVAL.intValue() || lastUpdate.longValue() == 0L;
    }


// Static helpers for loading the user profile, looking up languages and synonyms, swapping fragments,
// date arithmetic and price discounts.
    public static void loadUserProfile(final Context context) {

        FirebaseUser profile = FirebaseAuth.getInstance().getCurrentUser();

        if (profile != null) {
            // The public profile document decides: an existing one gives the local name and posts
            // event 104, while a missing document or failed read creates a username instead.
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
                            uploadUsername(context);
                        }

                    } else {
                        uploadUsername(context);

                    }

                }
            });
        }

    }

    public static void tintDrawableForTheme(Context context, Drawable drawable) {
        if (context != null) {
            // Appearance 2 always tints, and 3 tints only while the system is in night mode.
            int nightMode = AppPreferences.getAppearanceState(context), mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if ((nightMode == 2) || ((nightMode == 3) && (mode == Configuration.UI_MODE_NIGHT_YES))) {
                AppUtils.tintDrawable(drawable, context.getResources().getColor(R.color.dash_selected_tab_text_color));
            }
        }
    }

    public static String getUserDocId(FirebaseUser profile) {
        String docId = profile.getUid();
        try {
            docId = docId.trim();
            // Replaces '.', '#', '$', '[' and ']' with '-', '*', '~', '<' and '>'. "a.b#c" becomes
            // "a-b*c".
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
        String languageName = "Undefined";
        if (context != null) {
            try {
                // The language's name in the native language, or "Undefined" when there is no row
                // or the query fails.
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
        // type 2 matches WordID and anything else PhraseID. The first group found decides, and -1
        // means none.
        String query = "Select SubtopicID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in(Select PresentationID from Presentations where "
                + (type == 2 ? "WordID" : "PhraseID") + " = " + id + "))";
        new StringBuilder().append(type).append(" ").append(query);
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

                // Slang entries are whitespace-separated tokens of the asset slangs.txt.
                InputStream inputStream = assetManager.open("slangs.txt");

                Scanner scanner = new Scanner(inputStream);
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
            // mutate gives the wrapped drawable its own state, so the tint doesn't spread to other
            // views using the same resource.
            DrawableCompat.setTintList(DrawableCompat.wrap(drawable).mutate(), ColorStateList.valueOf(color));
        }
    }

    public static boolean createDirectory(String path) {
        File pathToSave = new File(path);
        if (!pathToSave.isDirectory()) {
            // Returns true only when folders were created; an existing folder gives false.
            return pathToSave.mkdirs();
        }

        return false;
    }

    public static void fetchCountry(final Context context, Response.Listener<String> listener) {

        Request<String> stringRequest = new StringRequest(Request.Method.GET, context.getString(R.string.host_getcountry) + "/", listener, null);
        // Initial timeout 0 with one retry. With a null error listener, a failure reaches no
        // callback. All calls share one request queue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(stringRequest);
    }

    public static ArrayList<String> getSynonyms(Context context, String text, int languageId) {
        ArrayList<String> list = new ArrayList<>();
        try {
            String searchText = text.trim();
            // Synonym groups are stored as '#'-delimited text. Matching "%#go#%" finds groups that
            // hold the exact entry "go", and double quotes are doubled for the SQL literal.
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
                        // Matching rows are joined and split on '#', and empty pieces are removed.
                        // "#go#walk#" gives [go, walk], including the searched word itself.
                        String[] strings = records.split("#");
                        if (strings.length > 0) {
                            list = new ArrayList<>(Arrays.asList(strings));
                        }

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
            // Clears the type 4 reminders 7 to 10 for language 0; showSocialReminders adds back
            // those still due.
            deleteNotification(context, 4, 7, 0);
            deleteNotification(context, 4, 8, 0);
            deleteNotification(context, 4, 9, 0);
            deleteNotification(context, 4, 10, 0);
        }
    }

    public static void applyNightMode(Context context) {
        if (context != null) {
            int nightMode = AppPreferences.getAppearanceState(context);

            // Never chosen (-1) or "follow the system" (3) reads the system's mode; if the system
            // reports neither yes nor no, nothing is applied.
            if (nightMode == -1 || nightMode == 3) {//follow the system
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
        // -1 stands for no course: a missing, null or unreadable "course_id" in the
        // buildCoursePayload JSON.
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

                    // Every expression is cut from the search text before the lookup.
                    searchText = searchText.replace(expression, "");
                }
            }

            // Unlike getSynonyms, this LIKE has no '#', so any group containing the text as a
            // substring matches.
            Cursor cursor = PhrasesDatabase.getInstance(context).rawQuery("Select Synonyms from GroupSynonyms where LanguageID = " + languageId + " and Synonyms like \"%" + searchText.replace("\"", "\"\"") + "%\"");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        records = records + cursor.getString(0);
                        cursor.moveToNext();

                    }

                    // Runs of '#' are collapsed to one, so the split gives no empty pieces between
                    // groups.
                    records = records.replaceAll("#+", "#");

                    if (!records.isEmpty()) {

                        String[] strings = records.split("#");

                        if (strings.length > 0) {

                            for (String string : strings) {

                                if (!string.trim().isEmpty()) {

                                    // Only multi-word entries containing the lower-cased search
                                    // text count. Their other words are collected: searching "go"
                                    // in "#go on#" adds "on".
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

                    // The app counts as in the foreground when a process named like the package
                    // has foreground importance.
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
            // The fragment is removed, with the slide_left and slide_right animations.
            fragmentTransaction.remove(fragment).commit();
        }
    }

    public static ArrayList<Character> sortLetters(Context context, ArrayList<Character> listLetters) {
        // Course 35 gets its letters shuffled; every other course sorts them by character code.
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

            // The currency symbol in the native language's locale: "USD" shows as "$" under "en".
            // An unknown code returns the code itself, which the price formatters place after the
            // amount.
            return Currency.getInstance(currencyCode).getSymbol(new Locale(code));

        } catch (Exception e) {
            return currencyCode;
        }

    }

    public static long getNextDayOfWeek(Calendar nowTime, int day) {
        //get the next week day
        Calendar calendar = (Calendar) nowTime.clone();
        int currentMonth = nowTime.get(Calendar.MONTH);

        for (int i = 0; i < 7; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Stops at the target weekday or at the first day of the next month, whichever comes
            // first. From day 29 of a 30-day month, a Thursday, with target Monday, day 30 is a
            // Friday and day 1 of the next month is returned.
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
                        // Union of the synonym words of every text, so each word appears once.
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
        Cursor cursor = LanguageUserDatabase.getUserInstance(context).rawQuery(query);
        boolean isDue = true;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Due when no session row exists or at least one full day (86,400,000 ms) has
                // passed since DataTime; 23 hours later it is still not due.
                long elapsed = getNetworkTime() - cursor.getLong(0);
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
                // isNativeLanguageRtl.
                fragmentTransaction.setCustomAnimations(isNativeLanguageRtl(activity) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                        isNativeLanguageRtl(activity) ? R.animator.slide_out_to_left : R.animator.slide_out_to_right);
                fragmentTransaction.remove(fragment).commit();
            } catch (Exception ignored) {
            }
        }
    }

    public static int getColumnSize(Context context, RecyclerView view) {
        // The RecyclerView's measured width split into six columns.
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
        // Requires a count, a prompt not yet shown this session, and at least 20,000 in
        // BeeEarnings' first count.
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
        // -1 means no course chosen yet. The id is then taken from UserSettings and cached in
        // preferences for later calls.
        if (languageId == -1) {
            languageId = new UserSettings(context).getLanguageId();
            AppPreferences.setSelectedLanguageId(context, languageId);
        }
        return languageId;
    }

    public static int getModePosition(Context context) {
        int mode = AppPreferences.getLearnMode(context);
        // Without the course purchased, mode 3 maps to 1 and everything else to 0. With it, mode 1
        // maps to 0, mode 3 to 2 and others to 1.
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
        String userId = AppPreferences.getUserDatabaseName(context).replace(".db", "");
        int languageId = getLanguageId2(context);
        // A null id looks up the user's own list (type 1) for the course. The result is "f_" plus
        // its id, or null when there is none.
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
        BaseDatabase database = LanguageUserDatabase.getUserInstance(context);
        new StringBuilder().append(type).append(" ").append(itemId);
        String table;
        if (type == 2) {
            table = "progressWords";
        } else {
            table = "progressPhrases";
        }
        // subtopicId is passed to getFlagMask as the game constant, choosing which progress bit
        // counts as played.
        int flagMask = getFlagMask(type, subtopicId);
        // A row is returned only when the item's session bits include that flag. Its
        // sessionDayStamp then decides.
        Cursor cursor = database.rawQuery("Select sessionDayStamp from " + table + " where languageID = " + getLanguageId2(context)
                + " and p_WP_ID = " + itemId + " and (Select SUM((sessionIterationsPlayedStatus & " + flagMask
                + ") > 0) as g  from " + table + " where languageID = " + getLanguageId2(context) + " and p_WP_ID in(" + itemId + ")) > 0");
        boolean isDue = true;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Days are counted from the start of the stamp's day, so an item played late
                // yesterday is due again right after midnight plus a day has passed.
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
        // Every end sign of the language is removed from the text.
        ArrayList<String> synonyms = AppUtils.getEndSigns(context, languageId);
        if (synonyms.size() > 0) {

            for (String synonym : synonyms) {

                deleteSynonymPhrase = deleteSynonymPhrase.replace(synonym, "");
            }
        }
        return deleteSynonymPhrase;
    }

    public static int getDiscountPercent(SkuDetails details, SkuDetails discountedDetails) {
        int percent = 0;
        try {
            // rounded to a multiple of 5
            percent = 100 - Math.round(discountedDetails.getPriceAmountMicros() / 1E06F / (details.getPriceAmountMicros() / 1E06F) * 100.0F / 5.0F) * 5;
        } catch (Exception ignored) {
        }
        return percent;
    }

    public static boolean shouldShowMilestone(Context context, boolean shown, int count) {
        if (!shown) {
            int milestone = 500;
            // Brackets: 500–999 gives 500, 1,000–4,999 gives 1,000, 5,000–9,999 gives 5,000, and
            // 10,000–19,999 gives 10,000. Below 500 or from 20,000 there is no milestone.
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
            // Each milestone is shown once: after it is stored, the same milestone returns false
            // until another is reached.
            if (milestone != 0 && AppPreferences.getLastMilestone(context) != milestone) {
                AppPreferences.setLastMilestone(context, milestone);
                return true;
            }
        }
        return false;
    }

    public static int getMilestone(int[] counts) {
        // Uses the second count: 100–999 gives 100, 1,000–4,999 gives 1,000, 5,000–9,999 gives
        // 5,000, and 10,000 or more gives 10,000.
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
            // A level is pending when its state is neither 1 nor 2 and it isn't the app's default
            // level.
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
                // Like getDiscountPercent, but the discounted side uses its effective (possibly
                // introductory) price. Missing details give 0.
                return 100 - Math.round(getSkuPriceValue(context, discountedDetails) / 1E06F / (details.getPriceAmountMicros() / 1E06F) * 100.0F / 5.0F) * 5;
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
            // The course's availability is saved first, then its word and phrase ParamID1 and
            // ParamID2 are saved with the native language. Errors are swallowed.
            userDatabase.setLanguageAvailable(languageId, isLanguageAvailable(context, Integer.valueOf(languageId)) ? 1 : 0);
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
        int languageId = getCurrentIndex(context);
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
        database.attachDatabase(context, databaseName);
        // First step: find which TranslationWordID or TranslationPhraseID belongs to the item; no
        // row gives 0.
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
        // Second step: that translation's text in the native language's attached database, with
        // prefix and suffix for words.
        String wordQuery = "Select LanguageTranslation, Prefix, Suffix from " + databaseName + tableName + " where " + column + " = " + translationId
                + " and LanguageID = " + languageId;
        String phraseQuery = "Select LanguageTranslation from " + databaseName + tableName + " where " + column + " = " + translationId + " and LanguageID = "
                + languageId;
        Cursor translationCursor = database.rawQuery(type != 2 ? phraseQuery : wordQuery);
        // The text "null" is returned when no translation row is found.
        String translation = "null";
        if (translationCursor != null) {
            if (translationCursor.getCount() > 0) {
                translationCursor.moveToFirst();
                if (type == 2) {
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
        // Clamped to at least 17,000 days. Counting from the epoch in the default zone, 17,000
        // days is 1,468,800,000,000 ms in a UTC zone.
        days = Math.max(17000, days);//at least 46 years

        Calendar calendar = AppUtils.getDefaultCalendar();
        calendar.setTimeInMillis(0);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }



    public static boolean canUnlock(Context context, int appID, int levelID) {
        // Uses the native language id, both for the default category and for the subscription
        // check.
        int langID = getCurrentIndex(context);
        LevelInfo defaultCategory = getDefaultCategory(context, appID, langID);
        boolean is_subscrbed = SubscriptionManager.getInstance(context).isSubscribedTo(langID);

        if (defaultCategory != null) {
            int groupID = defaultCategory.getGroupId();
            int status = new LevelStates(context).getLevelStatus(langID, appID, groupID, levelID, is_subscrbed);
            return status == 2;
        } else {
            // Without a default category only level 1 can be unlocked.
            return levelID == 1;
        }
    }


    public static void replaceFragment(FragmentActivity context, Fragment fragment, boolean animation){
        if(context != null){
            try {
                FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();

                if(animation){
                    // Only removal is done; the flag only chooses whether it animates.
                    transaction.setCustomAnimations(R.animator.more_slide_out_to_right, R.animator.more_slide_in_from_left);
                }
                transaction.remove(fragment).commit();
            }
            catch (Exception ignored){}

        }
    }

    public static void clearNotifications(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Id 576 is the hands-free notification posted by showMediaNotification; its channel
            // is removed as well.
            notificationManager.cancel(576);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                notificationManager.deleteNotificationChannel("ChannelHF");
            }
        }
    }


    // Whether one of the groups is the given group and holds the given level.
    public static boolean containsPair(ArrayList<LevelInfo> groups, int groupId, int levelId) {
        for (LevelInfo group : groups) {
            if (group.getGroupId() == groupId) {
                for (LevelInfo.LevelItem level : group.getLevels()) {
                    if (level.getLevelId() == levelId) return true;
                }
            }
        }
        return false;
    }

    public static void saveLevelStatuses(Context context, Integer appID){
        BaseDatabase database = null;
        ArrayList<LevelInfo> defaultCategories = new ArrayList<>();

        switch (appID){
            case 2:
                // The default pairs come from getDefaultCategories, which has no language filter.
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

            // For every language, every group and level in Category gets a stored state: 5 for
            // default pairs, 4 for the rest.
            for (LanguageOption language : languageIds) {
                ArrayList<LevelInfo> groups = new ArrayList<>();
                Cursor groupCursor = database.rawQuery("Select Distinct GroupID from Category where LanguageID = " + language.getLanguageId());

                if(groupCursor != null){
                    if(groupCursor.getCount() > 0) {
                        groupCursor.moveToFirst();

                        while (!groupCursor.isAfterLast()) {
                            LevelInfo levelInfo = new LevelInfo((groupCursor.getInt(0)));
                            // A second query per group collects its levels, so languages with many
                            // groups issue many queries.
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

    public static String formatTimestamp(long timestamp, String format){
        try {
            // Formatted in the default locale and zone; an invalid pattern gives "".
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            Calendar calendar = getDefaultCalendar();
            calendar.setTimeInMillis(timestamp);
            return sdf.format(calendar.getTime());
        }
        catch (Exception ignored){}

        return "";
    }

    public static String formatFullName(WordInfo fullName){
        String result = "";

        if(fullName != null) {
            String firstName = fullName.getFirstName();
            String lastName = fullName.getLastName();

            // First, middle and last names are joined without separators, with null parts as "".
            result = concatNullable(firstName, fullName.getMiddleName(), lastName);
        }

        return result;
    }

    /**
     * The word (appId 2, with its article and suffix) or phrase (3) itemId in the course language,
     * or "" when it has no translation there.
     */
    public static String getFullName(Context context, int appId, int itemId) {
        int languageId = getLanguageId2(context);
        String database = (appId == 2 ? "Words_" : "Phrases_") + languageId;
        BaseDatabase db = appId == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        db.attachDatabase(context, database);
        String query = appId == 2
                ? "Select Prefix, LanguageTranslation, Suffix from " + database + ".WordTranslations where WordID = ? and LanguageID = ?"
                : "Select '', LanguageTranslation, '' from " + database + ".PhraseTranslations where PhraseID = ? and LanguageID = ?";
        String result = "";
        Cursor cursor = queryWithArgs(db, query, String.valueOf(itemId), String.valueOf(languageId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String prefix = cursor.getString(0) == null || cursor.getString(0).isEmpty() ? null : cursor.getString(0).replace("#", "");
                String suffix = cursor.getString(2) == null || cursor.getString(2).isEmpty() ? null : cursor.getString(2);
                result = concatNullable(prefix, cursor.getString(1), suffix);
            }
            cursor.close();
        }
        return result;
    }

    public static long getNetworkTime(){
        long currentTimeMillis;

        try {
            // TrueTime.now throws until the clock has been initialised (see initNetworkTime), and
            // the device clock is used meanwhile.
            currentTimeMillis = TrueTime.now().getTime();
        }
        catch (Exception ex){
            currentTimeMillis = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        }

        return currentTimeMillis;
    }

    public static String stripWords(Context context, String input, int appID){
        ArrayList<String> signs = new ArrayList<>();
        // appID is passed as the language id to both sign lookups, and each sign is removed from
        // the text.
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

    public static boolean hasChallengeAlphabet(Context context) {
        boolean hasIt = false;
        Cursor cursor;

        cursor = CoursesDatabase.getInstance(context).query("Select ChallengeAlphabet from Languages where languageID = " + getCurrentIndex(context));
        if(cursor != null){

            if(cursor.getCount() > 0){
                cursor.moveToFirst();

                // A null, empty or literal "null" alphabet counts as none; the native language is
                // checked.
                if(cursor.getString(0) != null && !cursor.getString(0).isEmpty() && !cursor.getString(0).equalsIgnoreCase("null")){
                    hasIt = true;
                }
            }

            cursor.close();
        }

        return hasIt;
    }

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

            // Both ends are included, each day giving [day start, day start + 24 h), so from = to
            // gives one range. A parse error gives an empty list.
            while(!startDate.after(endDate)){
                Date[] single = new Date[2];
                single[0] =  new Date(startDate.getTimeInMillis());
                single[1] =  new Date(startDate.getTimeInMillis() + 86400000L);
                startDate.add(Calendar.DATE, 1);

                dateRangeResult.add(single);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateRangeResult;
    }

    public static int getLevelForPresentation(Context context, int appID, int presentationID){
        int levelID = -1;

        BaseDatabase database = getDatabaseForApp(context, appID);
        // The presentation's first group decides the level, and -1 means none.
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
                    // Total memory in MiB; below 1536 (1.5 GiB) counts as low, so a 2 GiB device
                    // (2048) is not. Without an activity manager the device counts as low.
                    int totalMemory = (int) (memoryInfo.totalMem / 1048576L);
                    lowMemory = totalMemory < 1536.0F;
                }
                status = lowMemory;
            } catch (Exception ignored) {}
        }
        return status;
    }

    public static void deleteNotification(Context context, int type, int notification_type, int language){
        BaseDatabase database = LanguageUserDatabase.getUserInstance(context);

        if(database != null) {
            // Removes the notification identified by type, id and language.
            database.deleteRows("Notifications", "type=? AND id=? AND language=?", new String[] {String.valueOf(type), String.valueOf(notification_type), String.valueOf(language)});
        }

        // Ids 3 and 4 also mark the course as notified, so they are not scheduled again.
        if(notification_type == 3 || notification_type == 4){
            AppPreferences.setCourseNotified(context, language, notification_type, true);
        }
    }

    public static void deleteProfileImages(Activity context){
        try {
            FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();

            if(user != null && !user.isAnonymous()){
                String docName = AppUtils.getUserDocId(user);

                // The remote images are deleted only when the local files still exist; the local
                // files stay.
                if(getSdkVersionValue(context) != 0){
                    FirebaseStorage mStorageRef = FirebaseStorage.getInstance("gs://storage-bucket.example");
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

    public static char pickShuffledLetter(ArrayList<MediaEntry> allItems, char currentLetter, ArrayList<AnswerOption> answerOptions, int app_id){
        char shuffledLetter = '#';

        String type = "";
        // The current letter's type comes from the first media entry starting with it. Matching is
        // case-sensitive against the lower-cased letter.
        for (MediaEntry mediaEntry : allItems) {
            if(mediaEntry.getLetter().charAt(0) == currentLetter){
                type = mediaEntry.getType();
                break;
            }
        }

        if(!type.isEmpty()){
            // The caller's list is shuffled in place, so its order changes after each call.
            Collections.shuffle(allItems);

            for (MediaEntry mediaEntry : allItems) {
                // A candidate must be a different letter of the same type. For "vowelcons", vowels
                // count too.
                if(mediaEntry.getLetter().charAt(0) != currentLetter && (mediaEntry.getType().equalsIgnoreCase(type) || (type.equalsIgnoreCase("vowelcons") && mediaEntry.getType().equalsIgnoreCase("vowel")))){
                    boolean matched = false;

                    for (AnswerOption answerOption : answerOptions) {
                        // The candidate answer is rebuilt from the first option's text at the
                        // given position, and rejected if any option already has it.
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

        // '#' means no letter was found, either because the letter has no type or because every
        // candidate repeats an option.
        return shuffledLetter;
    }


    public static List<Date[]> getMonthRanges(String from, String to){
        List<Date[]> dateRangeResult = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

        Calendar startDate = getDefaultCalendar();
        Calendar endDate = getDefaultCalendar();
        startDate.setTimeInMillis(getNetworkTime());
        endDate.setTimeInMillis(getNetworkTime());

        try {
            // Parse failures keep network time, so a bad "from" or "to" starts or ends at the
            // current month.
            startDate.setTime(formatter.parse(from));
            endDate.setTime(formatter.parse(to));
            // The end moves one month on, so the "to" month is included; from = to gives one
            // range.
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

            // Each range ends 24 h after the month's last day at midnight, so it reaches the first
            // of the next month.
            single[1] =  new Date(day.getTimeInMillis() + 24*60*60*1000);
            dateRangeResult.add(single);

            startDate.add( Calendar.MONTH, 1);
        }

        return dateRangeResult;
    }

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
            // A level translation row for the language replaces the tab name, which is used as the
            // default.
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

    public static ArrayList<FilterOption> getTopics(Context context, int appID){
        ArrayList<FilterOption> topics = new ArrayList<>();

        BaseDatabase database = appID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        // Topic names are in the course language, ordered by TopicID.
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


    public static boolean hasDescriptor(Context context){
        boolean hasIt = false;
        int descriptor_id = 1;
        Cursor cursor;

        // True when the course has a DescriptorID 1 row for app 4.
        cursor = CoursesDatabase.getInstance(context).query("Select * from LanguageDescriptors where AppID = 4 and DescriptorID = " + descriptor_id + " and LanguageID = " + getLanguageId2(context));
        if(cursor != null){

            if(cursor.getCount() > 0){
                hasIt = true;
            }

            cursor.close();
        }

        return hasIt;
    }


    public static String replaceCharAt(String s, int position, char c) {
        char cAfter = c;
        // The case of the replaced character is kept: ("Chat", 0, 'b') gives "Bhat". A position
        // outside the text throws.
        boolean isUpperCaseFirst = Character.isUpperCase(s.charAt(position));
        if(isUpperCaseFirst){
            cAfter = Character.toUpperCase(c);
        }

        return s.substring(0, position) + cAfter + s.substring(position + 1);
    }

    /**
     * A status plus the levels to download; getUnlockStatus fills it.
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

            // The item ids of the app are joined as "3,8,15" for the IN clause.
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
                    boolean is_subscribed = SubscriptionManager.getInstance(context).isSubscribedTo(langID);

                    for (Integer itemID : showList) {
                        int level_status = levelStates.getLevelStatus(langID, appID, groupID, itemID, is_subscribed);

                        // Later levels can overwrite the status, so order matters: [5, 3] ends at
                        // 3, but [3, 5] ends at 1. Once a 4 is seen, a later 5 can't change it.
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

                    // Only status 1 lists every found level for download; other statuses return no
                    // list.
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


    public static String fillPlaceholder(String s, String value){
        // Only texts with a "1$s" placeholder are touched. "Hi %1$s" formats to "Hi Ann", and a
        // format error falls back to replacing "1$s" literally.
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
        // The end is the start of today by network time, in the default zone, with the configured
        // first day of the week.
        startDate.setTimeInMillis(getNetworkTime());

        startDate.setFirstDayOfWeek(firstDay);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);

        int startWeekDay = start.get(Calendar.DAY_OF_WEEK);
        // The passed start calendar is advanced day by day and is left changed for the caller.
        while(start.getTimeInMillis() < startDate.getTimeInMillis()) {
            boolean sameDay = start.get(Calendar.DAY_OF_WEEK) == startWeekDay;

            // A range opens on the start's weekday, or on the day the previous range ended, which
            // happens after a month-boundary split.
            boolean sameWeek = !dateRangeResult.isEmpty() && start.getTimeInMillis() == dateRangeResult.get(dateRangeResult.size()-1)[1].getTime();
            if (sameDay || sameWeek) {
                Date[] single = new Date[2];

                single[0] =  new Date(start.getTimeInMillis());
                // Each range ends at the next first day of the week, or earlier at the month's
                // end, through getNextDayOfWeek.
                single[1] =  new Date(getNextDayOfWeek(start, firstDay));

                dateRangeResult.add(single);

                if(sameWeek){
                    // After a month split, later ranges open on the weekday of the split day.
                    startWeekDay = start.get(Calendar.DAY_OF_WEEK);
                }
            }

            start.add(Calendar.DATE, 1);
        }

        return dateRangeResult;
    }


    public static ArrayList<FilterOption> getLevels(Context context, int appID){
        ArrayList<FilterOption> levels = new ArrayList<>();

        BaseDatabase database = appID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor cursor = database.rawQuery("Select LevelName, LevelID from Category where LanguageID = "+ getLanguageId2(context) + " order by LevelID asc");

        if(cursor != null){
            if(cursor.getCount() > 0){
                int maxID = getParamId(context, appID, getCurrentIndex(context));
                int descriptorLevelId = getDescriptorParam(context, appID, getLanguageId2(context));
                // Levels are capped at min(native ParamID1, course ParamID2), so a level that
                // either language lacks is left out.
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

    public static int getTopicIdForPresentation(Context context, int appID, int presentationID){
        int topicID = -1;

        // The id passed in is compared with WordID or PhraseID. The first group's topic is
        // returned, -1 when there is none.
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


    public static boolean isFreshInstall(Context context){
        boolean isUpdate = true;

        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;

            // Equal install and update times mean the app has never been updated. A failed lookup
            // also answers true.
            isUpdate = (firstInstallTime == lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isUpdate;
    }



    public static SpannableString highlightText(String s, String query, int fullColor, int highlightColor) {
        SpannableString result = new SpannableString(s);

        ForegroundColorSpan fgColorSpan= new ForegroundColorSpan(fullColor);
        // The whole text gets fullColor first, and the match's span set later is drawn over it.
        result.setSpan(fgColorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(query != null && !query.isEmpty() && (s.equalsIgnoreCase(query) || s.toLowerCase().contains(query.toLowerCase()))){
            // Only the first case-insensitive match is colored and made bold.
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
     * The search rows call the same highlighting under these names.
     */
    public static SpannableString highlightColored(String s, String query, int fullColor, int highlightColor) {
        return highlightText(s, query, fullColor, highlightColor);
    }

    public static SpannableString highlightInText(String s, String query, int fullColor, int highlightColor) {
        return highlightText(s, query, fullColor, highlightColor);
    }

    public static SpannableString highlightText(String searchText, int backgroundID, int textColor, String text, String textWithoutSigns, String textWithoutDelimiters) {
        return utils.AppUtils.highlightText(searchText, backgroundID, textColor, text, textWithoutSigns, textWithoutDelimiters);
    }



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
                        // Same as getUnlockStatus, but every level is checked as if the course
                        // were subscribed.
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

// Static helpers for status mapping, language and locale lookups, calendars, notifications and item bundles.

    // Returns a {status, count} pair for the given type code; mode 1 and mode 0 give different pairs.
    public static int[] resolveStatusPair(int wordType, String wordText, int mode) {
        int wordStatus = 0;
        int wordCount = 0;
        switch (wordType) {
            case 201:
            case 301:
                // Example: 213 in mode 1 gives {4, 8} and in mode 0 {-6, 0}; 201 in mode 1 gives
                // {0, word count}. Any other mode gives {0, 0}.
                if (mode == 1) {
                    wordCount = countWords(wordText);
                    wordStatus = 0;
                }
                break;
            case 202:
            case 208:
            case 212:
            case 214:
            case 302:
            case 304:
            case 306:
                if (mode == 1) {
                    wordStatus = 3;
                    wordCount = 6;
                } else if (mode == 0) {
                    wordStatus = -4;
                }
                break;
            case 209:
                if (mode == 1) {
                    wordStatus = 2;
                    wordCount = 4;
                } else if (mode == 0) {
                    wordStatus = -3;
                }
                break;
            case 213:
            case 303:
            case 307:
                if (mode == 1) {
                    wordStatus = 4;
                    wordCount = 8;
                } else if (mode == 0) {
                    wordStatus = -6;
                }
                break;
            case 217:
            case 218:
                if (mode == 1) {
                    wordStatus = 0;
                    wordCount = 4;
                }
                break;
            case 219:
                if (mode == 1) {
                    wordStatus = 0;
                    wordCount = 6;
                }
                break;
            case 305:
                if (mode == 1) {
                    wordStatus = 3;
                    wordCount = 6;
                } else if (mode == 0) {
                    wordStatus = -6;
                }
                break;
            case 308:
            case 311:
                if (mode == 1) {
                    wordStatus = 5;
                    wordCount = 10;
                } else if (mode == 0) {
                    wordStatus = -7;
                }
                break;
            case 309:
            case 310:
                if (mode == 1) {
                    wordStatus = 5;
                    wordCount = 10;
                } else if (mode == 0) {
                    wordStatus = -6;
                }
                break;
            default:
                break;
        }
        return new int[]{wordStatus, wordCount};
    }

    /**
     * True for five game codes, 212, 213, 219, 307 and 311.
     */
    public static boolean isFlaggedCode(int code) {
        return code == 212 || code == 213 || code == 219 || code == 307 || code == 311;
    }

    public static String pickBeeAssetFile(float value) {
        // Low values give bee 5 and high values bee 1. NaN fails every test and also gives
        // bee_1v2.json.
        if (value <= 0.25f) {
            return "bee_5v2.json";
        }
        if (value > 0.25f && value < 0.5f) {
            return "bee_4v2.json";
        }
        if (value >= 0.5f && value < 0.75f) {
            return "bee_3v2.json";
        }
        if (value >= 0.75f && value < 1.0f) {
            return "bee_2v2.json";
        }
        return "bee_1v2.json";
    }

    /**
     * False for 11, 35 and 37, true for any other value.
     */
    public static boolean isAllowedType(int value) {
        return value != 11 && value != 35 && value != 37;
    }

    public static int mapTypeCategory(int category, int value) {
        switch (category) {
            case 2:
                // Category 2 maps 201 and 209 to 3 and the listed games to 1. Category 3 does the
                // same for its games. Anything else is -1.
                if (value == 201) {
                    return 3;
                }
                if (value == 209) {
                    return 3;
                }
                switch (value) {
                    case 202:
                    case 208:
                    case 212:
                    case 213:
                    case 214:
                    case 217:
                    case 218:
                    case 219:             return 1;
                    default:
                        return -1;
                }
            case 3:
                switch (value) {
                    case 301:
                    case 304:
                    case 306:             return 3;
                    case 302:
                    case 303:
                    case 305:
                    case 307:
                    case 308:
                    case 309:
                    case 310:
                    case 311:             return 1;
                    default:
                        return -1;
                }
            default:
                return -1;
        }
    }

    public static int getStoredIndex(Context context) {
        return AppPreferences.getLastApp(context);
    }

    public static void loadCountryConfig(final Context context) {
        fetchCountry(context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Both "country" and "startweek" must be present; a missing key throws before
                    // anything is stored.
                    JSONObject json = new JSONObject(response);
                    String country = json.getString("country");
                    String weekStart = json.getString("startweek");
                    // The week start is stored before the country is passed on, so getWeekRanges
                    // can use it.
                    AppPreferences.setStartOfWeek(context, weekStart);
                    new Tracker().updateCountry(context, country);
                } catch (JSONException ignored) {
                }
            }
        });
    }

    public static boolean isCourseLanguageRtl(Context context) {
        return isRtlLanguageId(context, getLanguageId2(context));
    }

    public static boolean isNativeLanguageRtl(Context context) {
        return isRtlLanguageId(context, getCurrentIndex(context));
    }

    public static boolean canShowOffer(Context context) {
        // Offers are allowed for accounts whose database isn't languages_user_data.db and who have
        // user access.
        return !isUserDataDatabase(context) && AppPreferences.hasUserAccess(context);
    }

    public static int getFlagMask(int mode, int typeConst) {
        int mask;
        // Constants 410, 411 and 412 give the same bit (8192, 4096, 16384) whatever the mode.
        switch (typeConst) {
            case 410:
                mask = 8192;
                break;
            case 411:
                mask = 4096;
                break;
            case 412:
                mask = 16384;
                break;
            default:
                mask = -1;
                break;
        }
        if (mask != -1) {
            return mask;
        }
        switch (mode) {
            // Each word game has its own bit: 202 is 2, 208 is 4, and so on up to 216 at 128.
            // Games not listed, like 201, share bit 1.
            case 2:
                if (typeConst == 216) {
                    return 128;
                }
                if (typeConst == 208) {
                    return 4;
                }
                if (typeConst == 209) {
                    return 8;
                }
                switch (typeConst) {
                    case 212:
                        return 16;
                    case 213:
                        return 32;
                    case 214:
                        return 64;
                    case 202:
                        return 2;
                }
                return 1;
            // Phrase games 302 to 312 take bits 2 to 2048, so getFlagMask(3, 309) is 256; unlisted
            // games take 1.
            case 3:
                switch (typeConst) {
                    case 312:
                        return 2048;
                    case 303:
                        return 4;
                    case 304:
                        return 8;
                    case 305:
                        return 16;
                    case 306:
                        return 32;
                    case 307:
                        return 64;
                    case 308:
                        return 128;
                    case 309:
                        return 256;
                    case 310:
                        return 512;
                    case 311:
                        return 1024;
                    case 302:
                        return 2;
                }
                return 1;
            default:
                return 1;
        }
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system density and truncates: 300 px at density 2 gives 150 dp.
        return (int) (px / displayMetrics.density);
    }

    public static void styleView(Context context, View target, int fromAlpha, int toAlpha, int cycleDuration) {
        // fromAlpha and toAlpha are passed on as drawable resource ids, and the fade-back follows
        // without extra delay.
        crossfadeBackground(context, target, fromAlpha, toAlpha, cycleDuration, 0);
    }

    public static Calendar getDefaultCalendar() {
        Locale locale = Locale.getDefault();
        // A calendar in the default zone and locale, set to network time.
        return createCalendar(TimeZone.getDefault(), locale);
    }

    public static void logEvent(Context context, int index, int itemId, int titleId, String titleTranslation, String collectionTranslation) {
        // titleId goes into the notification's language column, and the question is left empty.
        saveNotification(context, index, itemId, titleId, titleTranslation, collectionTranslation, null);
    }

    public static Calendar getUtcCalendar() {
        Locale locale = Locale.getDefault();
        return createCalendar(TimeZone.getTimeZone("UTC"), locale);
    }

    /**
     * Gives the plan length in months, 0 for unknown ids.
     */
    public static int getSubscriptionMonths(String productId) {
        switch (productId) {
            case "com.fel.one.subscription.1month":
            case "com.fel.all.subscription.1month":
            case "com.fel.all.subscription.1month.trial":
                return 1;
            case "com.fel.all.subscription.6month.50off":
            case "com.fel.one.subscription.6month":
            case "com.fel.all.subscription.6month":
                return 6;
            case "com.fel.all.subscription.12month.30off":
            case "com.fel.all.subscription.12month.50off":
            case "com.fel.all.subscription.12month.notrial":
            case "com.fel.one.subscription.12month":
            case "com.fel.all.subscription.12month":
            case "com.fel.one.subscription.12month.notrial":
                return 12;
            default:
                return 0;
        }
    }

    public static String getDatabaseName(Context context) {
        String dbName = AppPreferences.getCurrentUserDb(context);
        // "b_" plus the user database name without ".db", e.g. "b_u123".
        return "b_" + dbName.replace(".db", "");
    }

    public static int getAppliedLanguage(Context context) {
        int appliedLanguage = 16;
        if (context != null) {
            // The resource must hold a number; otherwise parsing throws NumberFormatException. A
            // null context gives 16.
            appliedLanguage = Integer.valueOf(context.getString(R.string.applied_language));
        }
        return appliedLanguage;
    }

    public static String getLocalizedString(Context context, int resc_id) {
        int localizationIndex = getCurrentIndex(context);
        // The name of language resc_id in the native language.
        return getLanguageTitleTranslation(context, resc_id, localizationIndex);
    }

    public static boolean isKnownLocale(String locale) {
        // True when the value is one of getLifetimeProductIds.
        return getLifetimeProductIds().contains(locale);
    }

    public static boolean isNotExcludedType(int typeId) {
        // False for 23, 24, 201 and 301, true for any other type.
        return typeId != 23 && typeId != 24 && typeId != 201 && typeId != 301;
    }

    public static boolean isNotPurchased(Context context) {
        int id2 = getLanguageId2(context);
        // The course counts as not purchased when isLanguageAvailable is false for it.
        return !isLanguageAvailable(context, id2);
    }

    public static int getCurrentIndex(Context context) {
        // The native language, the counterpart of getLanguageId2 in most lookups here.
        return AppPreferences.getNativeLanguageSetting(context);
    }

    public static boolean isNotActive(Context context, int prLangId) {
        return !isLanguageAvailable(context, prLangId);
    }

    public static int dpToPx(float dp) {
        // densityDpi / 160 is the scale, so 10 dp at 480 dpi gives 30 px, truncated.
        float px = dp * Resources.getSystem().getDisplayMetrics().densityDpi / 160.0f;
        return (int) px;
    }

    public static String encodeBase64(byte[] input) {
        // URL-safe Base64 ('-' and '_' instead of '+' and '/') without padding or line breaks.
        return Base64.encodeToString(input, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String concatNullable(String s, String filePath, String folderPath) {
        if (s == null) s = "";
        if (filePath == null) filePath = "";
        if (folderPath == null) folderPath = "";
        // Null parts become "", so only the non-null parts are joined, in order.
        return s + filePath + folderPath;
    }

    public static Locale getCurrentLocale(Context context) {
        return parseLocale(getLanguageCode(context, getCurrentIndex(context)));
    }

    public static boolean isDevelopmentBuild(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.isDevelopment);
    }

    public static boolean isAvailableForType(Context context, int answerType) {
        // Setting 1 enables type 2, 2 enables type 3, and 3 enables both; other types are never
        // available.
        int handsFreeAvaliable = AppPreferences.getHandsFreeHidden(context);
        switch (answerType) {
            case 2:
                return handsFreeAvaliable == 1 || handsFreeAvaliable == 3;
            case 3:
                return handsFreeAvaliable >= 2;
            default:
                return false;
        }
    }

    // Returns four 0/1 flags for the given type code; the third flag follows the language check for some types.
    public static int[] getFeatureFlags(Context context, int type) {
        // For 209, differing languages give {1, 0, 1, 1} and similar ones {1, 0, 0, 1}.
        int isDiffLanguage = !areLanguagesSimilar(context) ? 1 : 0;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 102:
            case 105:
            case 106:
            case 107:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 121:
            case 127:
            case 128:
            case 129:
                return new int[]{1, 1, 1, 1};

            case 23:
            case 24:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 202:
            case 208:
            case 209:
            case 217:
            case 218:
            case 219:
            case 302:
            case 304:
            case 306:
                return new int[]{1, 0, isDiffLanguage, 1};

            case 101:
            case 110:
                return new int[]{1, 1, 1, 0};

            case 201:
            case 301:
                return new int[]{0, 0, 1, 0};

            case 216:
            case 312:
                return new int[]{1, 1, isDiffLanguage, 1};

            case 212:
            case 213:
            case 214:
            case 303:
            case 305:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
                return new int[]{0, 1, isDiffLanguage, 1};

            default:
                return new int[]{0, 0, 0, 0};
        }
    }

    public static long getLatestTime() {
        return AppUtils.getStartOfDay(-1L);
    }

    public static String[] buildStrings(Context context, int languages, int number, int wtype, int ctype, int mtype) {
        return AppUtils.getMediaInfo(context, languages, number, wtype, ctype, mtype, false);
    }

    public static boolean isEligible(int languages, int number) {
        boolean response = false;
        // 209, 304 and 306 need at least two units. 201, 301 and 22 are always allowed. Other
        // games need one unit, so with one unit 209 is out and 202 is in.
        switch (number) {
            case 209:
            case 304:
            case 306:
                response = languages >= 2;
                break;
            default:
                switch (number) {
                    case 201:
                    case 301:
                    case 22: response = true;
                        break;
                    default: response = languages >= 1;
                        break;
                }
        }
        return response;
    }

    public static int getDaysRemaining() {
        return AppUtils.getDayNumber(AppUtils.getNetworkTime());
    }

    public static boolean isRestricted(Context context, int number) {
        boolean response = true;
        // Games 209, 304, 305, 306, 308 and 309 are unrestricted only when the languages are
        // similar. Everything else is always restricted.
        if (AppUtils.areLanguagesSimilar(context)) {
            switch (number) {
                case 209:
                case 308:
                case 309:
                    response = false;
                    break;
                default:
                    switch (number) {
                        case 304:
                        case 305:
                        case 306:
                            response = false;
                            break;
                        default:
                            response = true;
                            break;
                    }
                    break;
            }
        }
        return response;
    }

    public static boolean isNotNull(String wordName) {
        // True for any non-null text, including "".
        return wordName != null;
    }

    /* The same helpers as in util.AppUtils and utils.AppUtils, under the names the callers of this class use. */

    public static Configuration applyLocale(Context context, int languageID) {
        return util.AppUtils.applyLocale(context, languageID);
    }

    public static String buildTranslationText(WordInfo info) {
        return util.AppUtils.buildTranslationText(info);
    }

    public static float computeListMatchScore(String titleOfArticle, String gap, ArrayList<String> listInfo, boolean inCurLanguage) {
        return util.AppUtils.computeListMatchScore(titleOfArticle, gap, listInfo, inCurLanguage);
    }

    public static float computeMatchScore(String titleOfArticle, String query, String gap, ArrayList<String> listInfo, boolean inCurLanguage) {
        return util.AppUtils.computeMatchScore(titleOfArticle, query, gap, listInfo, inCurLanguage);
    }

    public static long computePauseDuration(Context context, long soundDuration, String word, int answerType) {
        return util.AppUtils.computePauseDuration(context, soundDuration, word, answerType);
    }

    public static BaseDatabase getDatabaseForApp(Context context, int app) {
        return util.AppUtils.getDatabaseForApp(context, app);
    }

    public static int getDayNumber(long timeStamp) {
        return utils.AppUtils.getDayNumber(timeStamp);
    }

    public static int getDefaultLevelId(Context context, int tableType) {
        return utils.AppUtils.getDefaultLevelId(context, tableType);
    }

    public static ArrayList<String> getDefaultNames() {
        return util.AppUtils.getDefaultNames();
    }

    public static Integer getDrawableId(Context context, String name) {
        return util.AppUtils.getDrawableId(context, name);
    }

    public static ArrayList<String> getEndSigns(Context context, int sourceLanguageId) {
        return util.AppUtils.getEndSigns(context, sourceLanguageId);
    }

    public static FavoriteItem2 getFavorite(Context context, String resultId) {
        return util.AppUtils.getFavorite(context, resultId);
    }

    public static ArrayList<FavoriteItem2> getFavorites(Context context) {
        return utils.AppUtils.getFavorites(context);
    }

    public static String getGrammarLabel(Context context, int genderID, int POSID, int numberID) {
        return utils.AppUtils.getGrammarLabel(context, genderID, POSID, numberID);
    }

    public static LabelScore getIdsForQuery(Context context, int lessonID, String query) {
        return util.AppUtils.getIdsForQuery(context, lessonID, query);
    }

    public static ArrayList<LanguageOption> getLanguageList(Context context) {
        return util.AppUtils.getLanguageList(context);
    }

    public static ArrayList<String> getLanguageNames(Context context) {
        return util.AppUtils.getLanguageNames(context);
    }

    public static int[] getLearnedCounts(Context context) {
        return util.AppUtils.getLearnedCounts(context);
    }

    public static ArrayList<LessonItem> getLessons(Context context, int topicId, int appId, int group, int level, int order) {
        return util.AppUtils.getLessons(context, topicId, appId, group, level, order);
    }

    public static int getLevelDifference(Context context, int languageId) {
        return util.AppUtils.getLevelDifference(context, languageId);
    }

    public static ArrayList<String> getLifetimeProductIds() {
        return utils.AppUtils.getLifetimeProductIds();
    }

    public static float getMatchScore(String phrase, String word) {
        return util.AppUtils.getMatchScore(phrase, word);
    }

    public static ArrayList<MediaItem> getMediaButtons(Context context, String suffix) {
        return util.AppUtils.getMediaButtons(context, suffix);
    }

    public static String getMediaField(Context context, String field, int mediaId) {
        return util.AppUtils.getMediaField(context, field, mediaId);
    }

    /**
     * A rule word's marked text (InfoS2) and its rule (the parent's InfoS1).
     */
    public static String[] getMediaInfo(Context context, int mediaId) {
        return util.AppUtils.getMediaInfo(context, mediaId);
    }

    public static String[] getMediaInfo(Context context, int appId, int levelId, int groupId, int translationLanguageId, int languageId, boolean joinString) {
        return utils.AppUtils.getMediaInfo(context, appId, levelId, groupId, translationLanguageId, languageId, joinString);
    }

    public static int getNetworkType(Context context) {
        return util.AppUtils.getNetworkType(context);
    }

    public static int getNetworkType2(Context context) {
        return util.AppUtils.getNetworkType2(context);
    }

    public static ArrayList<NotificationItem> getNotifications(Context context) {
        return util.AppUtils.getNotifications(context);
    }

    public static RandomMedia getRandomMedia(Context context, int filterValue) {
        return util.AppUtils.getRandomMedia(context, filterValue);
    }

    public static long getStartOfDay(long dateMillis) {
        return utils.AppUtils.getStartOfDay(dateMillis);
    }

    public static ArrayList<String> getSubscriptionIds() {
        return util.AppUtils.getSubscriptionIds();
    }

    public static long getTodayStart() {
        return utils.AppUtils.getTodayStart();
    }

    public static String getTranslatedText(Context context, int placeID, int sentenceID) {
        return utils.AppUtils.getTranslatedText(context, placeID, sentenceID);
    }

    public static String getTranslatedTitle(Context context, int gameId, int titleId) {
        return util.AppUtils.getTranslatedTitle(context, gameId, titleId);
    }

    public static String[] getTranslationPair(Context context, int appId, int firstLanguageId, int secondLanguageId, int itemId) {
        return util.AppUtils.getTranslationPair(context, appId, firstLanguageId, secondLanguageId, itemId);
    }

    public static int getWordPosId(Context context, int wordId) {
        return util.AppUtils.getWordPosId(context, wordId);
    }

    public static boolean hasCompletedLevel(Context context) {
        return util.AppUtils.hasCompletedLevel(context);
    }

    public static boolean hasReviewModule() {
        return util.AppUtils.hasReviewModule();
    }

    /**
     * Whether the review of words and phrases takes in the words already known too: it does
     * wherever the review module is present.
     */
    public static boolean isFullReviewEnabled(Context context, int appId) {
        return hasReviewModule();
    }

    public static void hideKeyboard(Activity activity) {
        util.AppUtils.hideKeyboard(activity);
    }

    public static void hideKeyboardForView(Context context, EditText editText) {
        util.AppUtils.hideKeyboardForView(context, editText);
    }

    public static SpannableString highlightSearchMatch(Context context, String searchText, String addition, int backgroundID, int textColor, int additionColor, String phraseSearchMatchSafe, String presentationText, String textWithoutDelimiters) {
        return utils.AppUtils.highlightSearchMatch(context, searchText, addition, backgroundID, textColor, additionColor, phraseSearchMatchSafe, presentationText, textWithoutDelimiters);
    }

    public static boolean isGamePackage(String sku) {
        return utils.AppUtils.isGamePackage(sku);
    }

    public static boolean isItemVisible(Context context, int appId, int categoryId, int groupId, int discountType) {
        return utils.AppUtils.isItemVisible(context, appId, categoryId, groupId, discountType);
    }

    public static boolean isLanguageAvailable(Context context, Integer id) {
        return util.AppUtils.isLanguageAvailable(context, id);
    }

    public static boolean isOnboardingComplete(Context context) {
        return util.AppUtils.isOnboardingComplete(context);
    }

    public static boolean isOnePremiumProduct(String productId) {
        return utils.AppUtils.isOnePremiumProduct(productId);
    }

    public static boolean isPremiumProduct(String productId) {
        return utils.AppUtils.isPremiumProduct(productId);
    }

    public static boolean isRtlLocale() {
        return util.AppUtils.isRtlLocale();
    }

    public static boolean isSeparateApp(Context context) {
        return utils.AppUtils.isSeparateApp(context);
    }

    public static boolean isSpecialCourse(Context context) {
        return utils.AppUtils.isSpecialCourse(context);
    }

    public static boolean isSupportedLanguage(Context context) {
        return util.AppUtils.isSupportedLanguage(context);
    }

    public static boolean isWithoutLetters(String info) {
        return util.AppUtils.isWithoutLetters(info);
    }

    public static boolean isWordKnown(Context context, int languageID, int wordsType, int wordId) {
        return utils.AppUtils.isWordKnown(context, languageID, wordsType, wordId);
    }

    public static void logPlacementTest(Context context, int maxLevel, boolean showTrial) {
        util.AppUtils.logPlacementTest(context, maxLevel, showTrial);
    }

    public static float matchScore(String text, String fallbackText, String term) {
        return util.AppUtils.matchScore(text, fallbackText, term);
    }

    public static Locale parseLocale(String code) {
        return util.AppUtils.parseLocale(code);
    }

    public static void refreshAll(Context context) {
        util.AppUtils.refreshAll(context);
    }

    public static void removeStaleDatabase(Context context, String databaseName) {
        util.AppUtils.removeStaleDatabase(context, databaseName);
    }

    public static int removeTypeOffset(int currentType, int appID) {
        return utils.AppUtils.removeTypeOffset(currentType, appID);
    }

    public static void shareApp(Activity context) {
        util.AppUtils.shareApp(context);
    }

    public static Spanned toSpanned(String htmlText) {
        return utils.AppUtils.toSpanned(htmlText);
    }

    public static void updateStoreLabels(Context context, View view, boolean isUpgraded, boolean isSubscriber, int dropDownIndex, boolean isFreeForAppState, boolean isFree) {
        util.AppUtils.updateStoreLabels(context, view, isUpgraded, isSubscriber, dropDownIndex, isFreeForAppState, isFree);
    }

    /* Helpers the callers use under these names; most join ones defined above. */

    /**
     * Starts the trusted clock getNetworkTime reads (run off the main thread by StartupDataTask).
     */
    public static void initNetworkTime() {
        TrueTime.build().initialize();
    }

    public static long getCurrentTime() {
        return getNetworkTime();
    }

    public static long getTodayTime() {
        return getStartOfDay(-1L);
    }

    public static long getCurrentDate() {
        return getStartOfDay(-1L);
    }

    public static Calendar newCalendar() {
        return getDefaultCalendar();
    }

    /**
     * Development builds schedule by the device clock, others by network time.
     */
    public static boolean useDeviceTime(Context context) {
        return isDevelopmentBuild(context);
    }

    /** Days since the epoch in the default calendar's zone, e.g. to compare two times by day. */
    public static int getDayId(long time) {
        // The value is year × 1000 plus the day of the year, so day 45 of year Y gives Y·1000 +
        // 45. It grows day by day and compares per day, but two values from different years don't
        // differ by a day count.
        Calendar calendar = getDefaultCalendar();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static int getDateId(long time) {
        return getDayId(time);
    }

    public static int getCurrentDayId() {
        return getDayId(getNetworkTime());
    }

    public static int getCurrentDay() {
        return getCurrentDayId();
    }

    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new java.util.Date(time));
    }

    /* Languages */

    public static int getCourseId(Context context) {
        // This and the next aliases all return the course language from getLanguageId2.
        return getLanguageId2(context);
    }

    public static int getCourseLanguageId(Context context) {
        return getLanguageId2(context);
    }

    public static int getCurrentLanguageId(Context context) {
        return getLanguageId2(context);
    }

    public static int getLearnLanguageId(Context context) {
        return getLanguageId2(context);
    }

    public static int getLanguage(Context context) {
        return getLanguageId2(context);
    }

    /**
     * Returns the course language id, not an account id.
     */
    public static int getUserId(Context context) {
        return getLanguageId2(context);
    }

    /**
     * The native (user interface) language.
     */
    public static int getBaseLanguageId(Context context) {
        // This and the next two return the native language from getCurrentIndex.
        return getCurrentIndex(context);
    }

    public static int getParentLanguageId(Context context) {
        return getCurrentIndex(context);
    }

    public static int getMessageLanguageId(Context context) {
        return getCurrentIndex(context);
    }

    public static Locale getLocale(Context context) {
        // A null context gives the JVM default locale; otherwise the locale of the native
        // language's code.
        return context != null ? parseLocale(getLanguageCode(context, getCurrentIndex(context))) : Locale.getDefault();
    }

    /**
     * True when the native language is written right to left.
     */
    public static boolean isRtl(Context context) {
        return isRtlLanguageId(context, getCurrentIndex(context));
    }

    public static boolean isRightToLeft(Context context) {
        return isRtl(context);
    }

    public static boolean isRtlLanguage(Context context, int languageId) {
        return isRtlLanguageId(context, languageId);
    }

    /**
     * The word in lower case by the rules of its language, to compare words regardless of case.
     */
    public static String toLowerCaseIf(String word, int languageId) {
        // Locale.ROOT is used whatever languageId is, so the result doesn't depend on the
        // language: "I" always becomes "i".
        return word == null ? null : word.toLowerCase(Locale.ROOT);
    }

    /**
     * The first character of a letter's name (' ' for none), as the alphabet letters keep it.
     */
    public static char getInitialChar(String text) {
        return text == null || text.isEmpty() ? ' ' : text.charAt(0);
    }

    /**
     * The flowers and bees an alphabet or rules answer earns: {flowers, bees}. result 1 is a
     * first-try answer, 0 a wrong one, 2 an answer given by a hint.
     */
    public static int[] resolveKeyState(Context context, int topicId, int subtopicId, int gameId, int result) {
        return util.AppUtils.getGameResultScore(context, topicId, subtopicId, gameId, result);
    }

    /* Courses */

    public static void setCourse(Context context, int courseId) {
        // Stores the course in UserSettings; getLanguageId2 reads its preference cache.
        new UserSettings(context).setCurrentCourse(courseId);
    }

    /**
     * The learn tabs load again for the new course.
     */
    public static void resetCourseData(Context context) {
        AppPreferences.resetDashTabs(context);
    }

    /**
     * After a course is removed from the user's courses: its downloaded words and phrases databases
     * are detached and deleted (not those of the native language or of the current course), and
     * its level states are dropped, so that adding the course again downloads it afresh.
     */
    public static void resetLanguageData(Context context, int courseId) {
        // The native language and the current course are never removed, because their databases
        // are in use.
        if (courseId == getCurrentIndex(context) || courseId == getLanguageId2(context)) {
            return;
        }
        // The databases are detached before their files are deleted.
        WordsDatabase.getInstance(context).detachDatabase(context, "Words_" + courseId);
        PhrasesDatabase.getInstance(context).detachDatabase(context, "Phrases_" + courseId);
        context.deleteDatabase("Words_" + courseId + ".db");
        context.deleteDatabase("Phrases_" + courseId + ".db");
        BaseDatabase db = LanguageUserDatabase.findInstance(context);
        if (db != null) {
            db.deleteRows("LevelsState", "LanguageID = ?", new String[]{String.valueOf(courseId)});
        }
    }

    public static void notifyCourseChanged(Context context) {
        // Schedules notifications again for the course now chosen.
        scheduleNotifications(context, getLanguageId2(context));
    }

    public static ArrayList<LanguageOption> getAvailableCourses(Context context) {
        return getAvailableLanguages(context);
    }

    public static boolean isAddCoursesHidden(Context context) {
        return isSeparateApp(context);
    }

    /**
     * Alphabet, words and phrases, without the alphabet when the course has none.
     */
    public static ArrayList<Integer> getAppList(Context context, int languageId) {
        ArrayList<Integer> apps = new ArrayList<>();
        // The alphabet (1) is listed only when isLanguageAvailable is true for the language; words
        // (2) and phrases (3) are always listed.
        if (isLanguageAvailable(context, Integer.valueOf(languageId))) apps.add(1);
        apps.add(2);
        apps.add(3);
        return apps;
    }

    public static boolean isGameEnabled(Context context, int appId, Integer courseId) {
        // A null course gives false; otherwise the course's ParamID2 for the app must be above 0.
        return courseId != null && getDescriptorParam(context, appId, courseId) > 0;
    }

    public static boolean isCourseLimited(Context context, int courseId) {
        return !isLanguageAvailable(context, Integer.valueOf(courseId));
    }

    public static int getMaxLevelId(Context context, int appId, int languageId) {
        return getDescriptorParam(context, appId, languageId);
    }

    /**
     * How many of the current course's levels of the app the learner has chosen (state 2).
     */
    public static int getRecordCount(Context context, int appId) {
        int count = 0;
        for (LevelStates.LevelRecord record : new LevelStates(context).getLevelRecords(getLanguageId2(context), appId)) {
            if (record.getState() == 2) count++;
        }
        return count;
    }

    /**
     * The lowest level id of the words (2) or phrases (3) course, 1 when none is found.
     */
    public static int getFirstLevelId(Context context, int appId) {
        int levelId = 1;
        BaseDatabase db = getDatabaseForApp(context, appId);
        // An empty Levels table returns a NULL minimum, which keeps the default 1.
        Cursor cursor = db != null ? db.rawQuery("Select min(LevelID) from Levels") : null;
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) levelId = cursor.getInt(0);
            cursor.close();
        }
        return levelId;
    }

    public static String getLevelName(Context context, int appId, int languageId, int levelId) {
        // The level number as text, e.g. "3", when no translation exists.
        String name = String.valueOf(levelId);
        BaseDatabase db = getDatabaseForApp(context, appId);
        Cursor cursor = queryWithArgs(db, "Select LanguageTranslation from LevelTranslations where LevelID = ? and LanguageID = ?",
                String.valueOf(levelId), String.valueOf(languageId));
        if (cursor != null) {
            if (cursor.moveToFirst()) name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }

    /**
     * A snapshot of the course's level states for the app, to tell later whether they changed.
     */
    public static String getLevelSettings(Context context, int appId) {
        StringBuilder builder = new StringBuilder();
        for (LevelStates.LevelRecord record : new LevelStates(context).getLevelRecords(getLanguageId2(context), appId)) {
            // For example, levels 1 and 2 in states 2 and 4 give "1:2;2:4;", which can be compared
            // as a string later.
            builder.append(record.getLevelId()).append(':').append(record.getState()).append(';');
        }
        return builder.toString();
    }

    /**
     * Subtopics of the topic: [0] those in the levels the user has, [1] those in the other levels.
     */
    public static int[] countSubtopics(Context context, int appId, int topicId) {
        int[] counts = new int[2];
        BaseDatabase db = getDatabaseForApp(context, appId);
        if (db == null) return counts;
        ArrayList<LevelStates.LevelRecord> records = new LevelStates(context).getLevelRecords(getLanguageId2(context), appId);
        Cursor cursor = queryWithArgs(db, "Select SubtopicID, LevelID from Groups where TopicID = ?", String.valueOf(topicId));
        if (cursor != null) {
            // Every Groups row of the topic is counted once, so a subtopic in several groups is
            // counted more than once.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                boolean own = false;
                for (LevelStates.LevelRecord record : records) {
                    // A row counts as owned when its level has state 2 among the course's records;
                    // otherwise it goes to [1].
                    if (record.getLevelId() == cursor.getInt(1) && record.getState() == 2) own = true;
                }
                counts[own ? 0 : 1]++;
            }
            cursor.close();
        }
        return counts;
    }

    /**
     * A query with its values as parameters; null when the database is missing or the query fails.
     */
    public static Cursor queryWithArgs(BaseDatabase db, String sql, String... args) {
        // Values go in as bound parameters, so quotes in them need no escaping. A missing or
        // closed database gives null.
        if (db == null || !db.ensureOpen() || db.database == null) return null;
        try {
            return db.database.rawQuery(sql, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static BaseDatabase getDatabase(Context context, int appId) {
        // App 1 is the alphabet; other apps go through getDatabaseForApp.
        return appId == 1 ? AlphabetDatabase.getInstance(context) : getDatabaseForApp(context, appId);
    }

    /* Progress bits and ids */

    public static int getModuleBit(int appId, int gameId) {
        return getFlagMask(appId, gameId);
    }

    public static ArrayList<Integer> getModules(int appId) {
        return getIdsForType(appId);
    }

    public static LabelScore queryIds(Context context, String query) {
        return util.AppUtils.getCommaSeparatedIds(context, query);
    }

    public static LabelScore queryModuleIds(Context context, int appId, String query) {
        return getIdsForQuery(context, appId, query);
    }

    public static ArrayList<Integer> buildIdList(int appId, String[] ids) {
        // appId is not used. Blank entries are skipped and others are trimmed and parsed, so " 12"
        // becomes 12 and a non-number throws.
        ArrayList<Integer> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.trim().isEmpty()) list.add(Integer.parseInt(id.trim()));
            }
        }
        return list;
    }

    /* Account and network */

    public static boolean isUserLoggedIn(Context context) {
        // Any Firebase user counts, anonymous ones included.
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    public static boolean isLoggedIn(Context context) {
        return isUserLoggedIn(context);
    }

    public static boolean isSignedIn(Context context) {
        return isUserLoggedIn(context);
    }

    public static boolean isUserRegistered(Context context) {
        return isUserLoggedIn(context);
    }

    public static String getUserId(FirebaseUser user) {
        return getUserDocId(user);
    }

    /**
     * Progress is synced for signed-in users only.
     */
    public static int getSyncSetting(Context context) {
        return isUserLoggedIn(context) ? 1 : 0;
    }

    public static int getNetworkState(Context context) {
        return getSdkVersionValue(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any non-zero value from getSdkVersionValue counts as connected.
        return getSdkVersionValue(context) != 0;
    }

    public static boolean isRestoreEnabled(Context context) {
        return isUserLoggedIn(context);
    }

    public static boolean hasValue(String value) {
        return value != null && !value.isEmpty();
    }

    /* Prices */

    public static int getDiscountFromPrices(Context context, SkuDetails details, SkuDetails discountedDetails) {
        return getSkuDiscountPercent(context, details, discountedDetails);
    }

    /**
     * The price per month of a price for the given number of months.
     */
    public static String formatMonthlyPrice(Context context, String currencyCode, long priceMicros, int months) {
        // A yearly price of 59,990,000 micros over 12 months gives "4.99" with the currency placed
        // as in formatPricePerUnit.
        return formatPricePerUnit(context, currencyCode, priceMicros, months);
    }

    public static String formatDuration(Context context, String currencyCode, Long priceMicros, int months) {
        return formatPricePerUnit(context, currencyCode, priceMicros, months);
    }

    /* Screens */

    /**
     * Removes the fragment with the slide-out animation (the screens call it to close).
     */
    public static void showFragmentWithAnimation(FragmentActivity activity, Fragment fragment) {
        // commitAllowingStateLoss lets the removal happen even after the activity saved its state,
        // in which case a restore may bring the fragment back.
        if (activity != null && fragment != null && !activity.isFinishing()) {
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_left, R.anim.slide_right)
                    .remove(fragment).commitAllowingStateLoss();
        }
    }

    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        showFragmentWithAnimation(activity, fragment);
    }

    public static void removeFragment(FragmentActivity activity, Fragment fragment, boolean animate) {
        if (animate) {
            showFragmentWithAnimation(activity, fragment);
        } else if (activity != null && fragment != null && !activity.isFinishing()) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public static void closeFragment(FragmentActivity activity, Fragment fragment) {
        // The keyboard is hidden before the fragment slides out.
        hideKeyboard(activity);
        showFragmentWithAnimation(activity, fragment);
    }

    public static int[] getViewLocation(Activity activity, View view) {
        int[] location = new int[2];
        // Raw window coordinates, without the inset correction that getAdjustedLocation applies.
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * The tutorial guides show again (or stay hidden) on the dashboard and game screens.
     */
    public static void setShowGuides(Context context, boolean show) {
        // Scenes 2 and 3 get the same flag.
        AppPreferences.setTutorialScene(context, 2, show);
        AppPreferences.setTutorialScene(context, 3, show);
    }

    public static android.text.Spanned fromHtml(String html) {
        return toSpanned(html);
    }

    /* Files */

    public static String readStreamToString(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Decodes UTF-8 and joins lines with '\n' without a trailing one. The stream is not closed
        // here; callers close it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * The text of an asset file, "" when it can't be read.
     */
    public static String readAssetText(Context context, String fileName) {
        try {
            InputStream stream = context.getAssets().open(fileName);
            try {
                return readStreamToString(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The return type lets callers write "throw rethrow(t)". It always throws: unchecked
     * throwables as they are, checked ones wrapped in a RuntimeException.
     */
    public static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) throw (RuntimeException) thrown;
        if (thrown instanceof Error) throw (Error) thrown;
        throw new RuntimeException(thrown);
    }

    /* Also defined in utils.AppUtils. */

    public static void scheduleNotifications(Context context, int userIsInLanguageID) {
        util.AppUtils.scheduleNotifications(context, userIsInLanguageID);
    }

    /**
     * The table of a favourites list, "f_" and its document id (createFavoriteGroup names the
     * tables so): fid is the list's id, with or without the "f_"; null means the user's own list
     * (type 1) for the current course, and gives null while there is none. Only letters, digits
     * and '_' are kept, as the name goes into SQL.
     */
    public static String getFavoriteKey(Context context, String fid) {
        String key = fid;
        if (key == null || key.isEmpty()) {
            key = null;
            // The user's own list (type 1) for the course; with several, the lowest orderID wins.
            Cursor cursor = FavoritesDatabase.getInstance(context).getWritableDatabase().rawQuery(
                    "Select fid from favorites where uid = ? and course = ? and type = 1 order by orderID",
                    new String[]{AppPreferences.getCurrentUserDb(context).replace(".db", ""), String.valueOf(getLanguageId2(context))});
            if (cursor != null) {
                if (cursor.moveToFirst()) key = cursor.getString(0);
                cursor.close();
            }
            if (key == null) return null;
        }
        if (key.startsWith("f_")) key = key.substring(2);
        // The "f_" prefix is put back after any character other than letters, digits and '_'
        // becomes '_', so "f_ab-12" gives "f_ab_12".
        return "f_" + key.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The name of a game in the native language, "" when the game has none.
     */
    public static String getNameById(Context context, int appId, int gameId) {
        String name = "";
        BaseDatabase db = getDatabaseForApp(context, appId);
        // The Games tables number a game within its app (getGameList adds 200 / 300).
        Cursor cursor = queryWithArgs(db, "Select LanguageTranslation from GameTranslations where GameID = ? and LanguageID = ?",
                String.valueOf(gameId > 100 ? gameId % 100 : gameId), String.valueOf(getCurrentIndex(context)));
        if (cursor != null) {
            if (cursor.moveToFirst()) name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }

    public static int getLayoutMode(Context context) {
        return getModePosition(context);
    }

    /**
     * The lottie file for the end-game bee: bee_1v2.json to bee_5v2.json as the score goes from 0
     * to 1 (a score above 1 is read as a percentage).
     */
    public static String getBeeAnimationFile(float progress) {
        // 0.5 gives bee 3 and 73 is read as 0.73, giving bee 4. Exactly 1 is read as a fraction
        // and, capped at 0.999, gives bee 5; negatives give bee 1.
        float value = progress > 1f ? progress / 100f : progress;
        int index = 1 + (int) (Math.max(0f, Math.min(0.999f, value)) * 5f);
        return "bee_" + index + "v2.json";
    }

    public static int getMonthId(Context context) {
        Calendar calendar = getDefaultCalendar();
        calendar.setTimeInMillis(getNetworkTime());
        // Months are counted 1 to 12 in the default zone at network time.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static boolean shouldShowWeeklyReminder(Context context, int count, boolean shown) {
        // Both aliases share one stored time, so calling them one after the other allows only the
        // first.
        return shouldShowWeeklyPrompt(context, count, shown);
    }

    public static boolean shouldShowEndGame20k(Context context, int count, boolean shown) {
        return shouldShowWeeklyPrompt(context, count, shown);
    }

    /**
     * Opens the link in a browser; nothing happens when no app can open it.
     */
    public static void openLink(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    public static void showFragmentByTag(FragmentActivity activity, String tag, boolean animate) {
        if (activity != null) {
            // A tag with no fragment is harmless, because removeFragment ignores null.
            removeFragment(activity, activity.getSupportFragmentManager().findFragmentByTag(tag), animate);
        }
    }

    public static boolean copyAsset(Context context, int appId, String fileName, int type) {
        return copyAssetFile(context, appId, fileName, type);
    }

    /**
     * Unpacks a media archive into one small archive per file, the form the media readers open.
     */
    public static boolean unpackFile(String zipPath) {
        return extractAndRepackArchive(zipPath);
    }

    public static void refreshNotifications(Context context) {
        scheduleNotifications(context, getLanguageId2(context));
    }

    /**
     * An app for a single course has no course choice in onboarding.
     */
    public static boolean skipsCourseSelection(Context context) {
        return isSeparateApp(context);
    }

    public static Integer getLayoutDirection(Context context) {
        return isRtl(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    public static int getSelectedLanguage(Context context) {
        return getCurrentIndex(context);
    }

    public static long getPriceMicros(Context context, SkuDetails details) {
        // Always the regular price, never the introductory one that getSkuPriceValue may choose.
        return details.getPriceAmountMicros();
    }

    public static int getDiscountPercent(Context context, SkuDetails details, SkuDetails discountedDetails) {
        return getDiscountPercent(details, discountedDetails);
    }

    public static boolean hasDescriptor(Context context, int appId, int languageId) {
        // True when the language's ParamID2 for the app is above 0.
        return getDescriptorParam(context, appId, languageId) > 0;
    }

    public static void verifyPurchase(Context context, String productId, String purchaseToken, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        util.AppUtils.verifyPurchase(context, productId, purchaseToken, responseListener, errorListener);
    }

    /**
     * A purchase is checked with the receipt service at most once a day.
     */
    public static boolean isReviewDue(Context context) {
        Long last = AppPreferences.getPurchasesLastTryTime(context);
        // Uses the device clock; a null or 0 last try means a check is due.
        return last == null || last == 0L || System.currentTimeMillis() - last > 86400000L;
    }

    /**
     * Animations are off for the whole app when the system's animator scale is 0.
     */
    public static boolean isAnimationsDisabled() {
        return android.animation.ValueAnimator.getDurationScale() == 0f;
    }

    /**
     * The folder of the starter sounds: the course's language.
     */
    public static int getSoundFolderId(Context context) {
        return getAppliedLanguage(context);
    }

    /**
     * The highest level the native language has translations for.
     */
    public static int getLevelLimit(Context context, int appId, int languageId) {
        return getParamId(context, appId, languageId);
    }

    /**
     * A new public name for the profile: "user" and six random digits.
     */
    public static String createUsername() {
        // 100,000 plus a number below 900,000, so always six digits.
        return "user" + (100000 + new java.util.Random().nextInt(900000));
    }

    public static void saveLanguageDescriptors(Context context) {
        syncLanguageDescriptors(context);
    }

    /**
     * The rating prompt comes at 100, 1000 and 10000 bees (the highest reached), 0 below.
     */
    public static int getRateLevel(int bees) {
        // Unlike getMilestone, there is no 5,000 step: 4,500 bees gives 1,000.
        if (bees >= 10000) return 10000;
        if (bees >= 1000) return 1000;
        if (bees >= 100) return 100;
        return 0;
    }

    public static int getBucketSize(int[] totals) {
        // Uses the second total, as getMilestone does.
        return getRateLevel(totals[1]);
    }

    public static boolean isParentWordHidden(Context context) {
        // The course's "js" setting equal to 1 hides the parent word.
        return AppPreferences.getSettingInt(context, getLanguageId2(context), "js") == 1;
    }

    /**
     * True while the course is not subscribed, so its later topics stay locked.
     */
    public static boolean isNeedShowGoogleReview(Context context, int languageId) {
        return !SubscriptionManager.getInstance(context).isSubscribedTo(languageId);
    }
}
