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

import fl.e_2;
import fl.i0_2;
import fl.m_2;

import model.LanguageOption;
import model.LevelInfo;

import nq.c_2;

import quiz.AnswerOption;
import quiz.HighlightedText;
import quiz.MediaEntry;

import search.HighlightSpan;

import we.h_2;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for answer options, text sizing, profile image upload, language lookups and text
 * spans. The SQL here is assembled from numeric values only.
 */
public class AppUtils {


    /**
     * The files must be written before the sync, because the upload only sends files that exist.
     * The 512 and 64 go with big.png and normal.png respectively.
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
        // Returns null when nothing can be replaced. Otherwise the list starts with the correct
        // segment, followed by variants with one letter changed inside [optionStart, optionEnd).
        ArrayList<AnswerOption> answerOptions = new ArrayList<>();
        int[] matchPosition = highlightedText.getMatchPosition();
        int[] wordPosition = highlightedText.getWordPosition();

        // Gives between 3 and 5 replacement attempts, since nextInt(3) returns 0 to 2.
        int numberOfOptions = 3 + new Random().nextInt(3);
        ArrayList<Integer> specialCharIndexes = new ArrayList<>();

        int answerLength = answer.length();
        // Both positions are [start, end) pairs, as their use with substring shows, so these
        // differences are character counts.
        int wordRange = wordPosition[1] - wordPosition[0];
        int matchRange = matchPosition[1] - matchPosition[0];

        // Every row is read on each call, even when the method returns null below. The list is the
        // pool handed to pickShuffledLetter for each replaced position.
        ArrayList<MediaEntry> mediaEntries = new ArrayList<>();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("Select MediaID, InfoS1, InfoS2, InfoS6 from Media Where ParentMediaID in (Select MediaID from Media Where ParentMediaID in " +
                "(Select MediaId from Media where LanguageID = ").append(getLanguageId2(context)).
                append(" and TypeID = 5 and InfoN1 = 1))");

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

        // When the match spans the whole answer, no character is left to replace.
        if (matchPosition[0] == 0 && matchPosition[1] == answerLength) {
            return null;
        }

        // The part of the answer the options are built from, and the range inside it whose letters may be replaced
        String segment;
        int optionStart;
        int optionEnd;

        // If the match is shorter than its word, the options come from the word's letters outside
        // the match. Otherwise the match covers the whole word, and only the single character just
        // before or after it is replaced.
        if (matchRange < wordRange) {
            int wordStart = wordPosition[0];
            segment = answer.substring(wordPosition[0], wordPosition[1]);

            int rangeStart;
            int rangeEnd;
            // A match at the start of the word leaves the rest of the word replaceable. Example:
            // word [4,10) and match [4,7) give range [7,10), which becomes offsets 3 to 6 inside
            // the word.
            if (matchPosition[0] == wordPosition[0]) {
                rangeStart = wordPosition[0] + matchRange;
                rangeEnd = wordPosition[1];
            } else if (matchPosition[1] == wordPosition[1]) {
                rangeStart = wordPosition[0];
                rangeEnd = wordPosition[1] - matchRange;
            } else {
                if (new Random().nextInt(2) == 1) {
                    rangeStart = wordPosition[0] + (matchPosition[0] - wordPosition[0]);
                    rangeEnd = matchPosition[0];
                } else {
                    rangeStart = matchPosition[1];
                    rangeEnd = wordPosition[1];
                }
                // The segment now runs from the word start to the end of the answer. Offsets stay
                // relative to wordStart, which is index 0 of this longer segment too.
                segment = answer.substring(wordPosition[0]);
            }

            optionStart = rangeStart - wordStart;
            optionEnd = rangeEnd - wordStart;

        } else {
            // A match at the very start takes the one character that follows it. The check at the
            // top guarantees matchPosition[1] < answerLength, so the +1 stays in range. Example:
            // match [0,3) in "chat" gives segment "chat" and range [3,4).
            if (matchPosition[0] == 0) {
                segment = answer.substring(0, matchPosition[1] + 1);
                optionStart = matchPosition[1];
                optionEnd = matchPosition[1] + 1;
            } else {
                int endBase;
                int endOffset;
                // From here on the offsets are measured from wordPosition[0], not from the start
                // of the segment. They land on the extra neighbouring character only when the
                // match begins at the word start. Example: word and match both [3,7) gives the
                // segment substring(2,7), optionStart 0 and optionEnd 1.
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
                    segment = answer.substring(matchPosition[0] - 1, matchPosition[1]);
                    optionStart = matchPosition[0] - 1 - (wordPosition[0] - 1);
                    endBase = matchPosition[0];
                    endOffset = wordPosition[0] - 1;
                }
                optionEnd = endBase - endOffset;
            }

            if(optionStart == -1) {
                String text = matchPosition[0] + " " + matchPosition[1] + " " + segment + " " + answer;
            }
        }

        // Only indexes inside the segment are collected. Offsets that are negative or past the
        // segment end add nothing, so the list can end up empty.
        for (int k = 0; k < segment.length(); k++) {
            if (k >= optionStart && k < optionEnd) {
                specialCharIndexes.add(k);
            }
        }

        // This is the second null return. Callers must handle null both here and when the match
        // covers the whole answer.
        if (specialCharIndexes.size() == 0) {
            String text = segment + " " + answer + " " + optionStart + " " + optionEnd;
            return null;
        }

        // The correct segment is always the first option and carries the question ID. The
        // generated options carry 0.
        answerOptions.add(new AnswerOption(questionId, segment, true, optionStart, optionEnd));

        // The trim loop stops above index numberOfOptions, so numberOfOptions + 1 indexes remain.
        // For example, 8 indexes with numberOfOptions 3 are cut to 4 after the shuffle.
        if (specialCharIndexes.size() > numberOfOptions) {
            Collections.shuffle(specialCharIndexes);
            for (int k = specialCharIndexes.size() - 1; k > numberOfOptions; k--) {
                specialCharIndexes.remove(k);
            }
        } else if (specialCharIndexes.size() < numberOfOptions) {
            // Padding repeats indexes already in the list, so the same position can be tried more
            // than once. Repeated results are removed by the duplicate check below.
            int addNumber = numberOfOptions - specialCharIndexes.size();
            for (int k = 0; k < addNumber; k++) {
                specialCharIndexes.add(specialCharIndexes.get(new Random().nextInt(specialCharIndexes.size())));
            }
        }

        for (int k = 0; k < specialCharIndexes.size(); k++) {
            char newChar = pickShuffledLetter(mediaEntries,
                    Character.toLowerCase(segment.charAt(specialCharIndexes.get(k))),
                    answerOptions,
                    specialCharIndexes.get(k));
            // A '#' from pickShuffledLetter means no replacement letter was found for that
            // position, and the position is skipped.
            if (newChar != '#') {
                String newAnswer = replaceCharAt(segment, specialCharIndexes.get(k), newChar);
                boolean addAnswer = true;

                // The comparison ignores case and includes the correct option. So a replacement
                // that differs only in case is dropped, and the result may hold fewer than
                // numberOfOptions + 1 entries, even just the correct one.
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

        return answerOptions;
    }

    /**
     * Retrieves the list of available language IDs from a database query.
     *
     * @param context The context used for accessing the database and resources.
     * @return A list of available language IDs.
     */
    public static ArrayList<Integer> getAvailableLanguageIds(Context context) {
        ArrayList<Integer> languageIds = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        // Only the ID is read; the title join and ParamID1 ordering decide which IDs appear and in
        // what order.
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
        int paramIdValue = 0;
        StringBuilder query = new StringBuilder();
        query.append("Select ParamID1 from LanguageDescriptors where AppID = ").
                append(appId).append(" and DescriptorID = ").append(1).
                append(" and LanguageID = ").append(languageId);

        Cursor cursor = CoursesDatabase.getInstance(context).query(query.toString());
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read; with no row the result stays 0.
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
        // Any other Context, such as an application context, reports false.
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
        int defaultTextSize = (int) context.getResources().getDimensionPixelSize(R.dimen.normal_text_size);
        // Adjust font size with 20% if needed
        if(AppPreferences.getTextFontDimension(context) == 2){
            // Font setting 2 enlarges the starting size by a fifth, for example 40 px becomes 48.
            float bigTextFontProcent = 1.2F;
            defaultTextSize = (int)(defaultTextSize * bigTextFontProcent);
        }

        // Get the padding values from the context
        int paddingNormalDp = Math.round(context.getResources().getDimensionPixelSize(R.dimen.padding_normal));
        int paddingRowSpaceDp = Math.round(context.getResources().getDimensionPixelSize(R.dimen.padding_row_space));

        // Get the dimensions of the main layout
        int checkBookHeight = mainLayout.getHeight();
        int checkBookWidth = mainLayout.getWidth();

        // Get the spacing values from the flow layout
        int chilCustomItemsHorizontalSpacing = flowLayout.getChildSpacing();
        float startYPosition = flowLayout.getRowSpacing();

        // Loop until the text size fits all texts in the flow layout
        boolean isFit = false;
        // The size drops by 1 px per pass until the estimate fits or the size reaches 5. A
        // starting size of 5 or less is returned unchanged.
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
                // An item is its text plus padding on both sides plus child spacing on both sides.
                // Example: text 100, padding 16 and spacing 8 give 148.
                int tempTextWidth = paddingNormalDp + bounds.width() + paddingNormalDp;
                int tempCustomItemWidth = chilCustomItemsHorizontalSpacing + tempTextWidth + chilCustomItemsHorizontalSpacing;
                currentTotalTextWidth += tempCustomItemWidth;

                // Check if the width exceeds the layout width, increment row count and reset width
                if (currentTotalTextWidth >= checkBookWidth) {
                    currentTotalTextWidth = tempCustomItemWidth;
                    rowNrForHeight++;
                }
            }

            // Calculate the total height required
            int totalHeight = (int)(rowNrForHeight *
                    (startYPosition + paddingRowSpaceDp + defaultTextSize + paddingRowSpaceDp + startYPosition));

            // Check if the total height exceeds the available height and the text size is not too small
            if(totalHeight >= checkBookHeight && defaultTextSize > 5){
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
        // Requires an activity that extends BaseSignInActivity; any other activity makes the cast
        // fail.
        ih.t user = ((BaseSignInActivity)context).getCurrentUser();
        if (user != null && !user.p2()) {
            String userDocId = getUserDocId(user);
            // With force set, the uploaded flag is cleared before the checks below, so both images
            // are sent again.
            if (force) AppPreferences.resetProfileImagesUploaded(context, userDocId);

            // No upload when the SDK value is 0
            if (getSdkVersionValue(context) == 0) {
                return;
            }

            e_2 storage = e_2.f("gs://app-bucket.example");

            // Flag 1 belongs to big.png and flag 2 to normal.png. An image whose flag is still
            // unset is uploaded again on the next call.
            if(!AppPreferences.isProfileImagesUploaded(context, userDocId, 1)) {
                File bigImg = new File(context.getFilesDir().getAbsolutePath() + "/big.png");
                // A missing file is skipped silently, with no flag change.
                if(bigImg.exists()) {
                    Uri file = Uri.fromFile(bigImg);
                    m_2 imgRef = storage.l().a("profile/" + userDocId + "/" + file.getLastPathSegment());

                    // The uploaded flag for the large image is left to PurchaseCallback.
                    imgRef.u(file).j(new PurchaseCallback(context, userDocId, imgRef, user));
                }
            }

            if(!AppPreferences.isProfileImagesUploaded(context, userDocId, 2)) {
                File smallImg = new File(context.getFilesDir().getAbsolutePath() + "/normal.png");
                if(smallImg.exists()) {
                    Uri file = Uri.fromFile(smallImg);
                    m_2 imgRef = storage.l().a("profile/" + userDocId + "/" + file.getLastPathSegment());
                    imgRef.u(file).j(new h_2<i0_2.b_2>() {
                        @Override
                        public void a(i0_2.b_2 item) {
                            // The flag is not written when the activity is finishing by the time
                            // the upload completes, so the next call uploads again.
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
        Random rand = new Random();
        String key = "0123456789abcdefghijklmnopqrstuvwxyz_";
        // The random part is 8 to 15 characters from a 37-symbol alphabet, so the whole ID is 12
        // to 19 characters including "user".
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
            // Exactly 0 means unset, so the epoch itself cannot be asked for; it falls back to
            // network time.
            cal.setTimeInMillis(customTime);
        } else {
            cal.setTimeInMillis(getNetworkTime());
        }

        new StringBuilder().append("getDayUTCMilliseconds: ").append(cal.getTimeInMillis());
        // Set milliseconds, seconds, minutes, and hour to zero to get the start of the day.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        // Truncating in the UTC calendar gives UTC midnight, not local midnight. Example:
        // 1,000,000,000 ms becomes 950,400,000, which is 11 whole days of 86,400,000.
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

            // This becomes true whenever underline differs from the term, even if the term was not
            // found. The beginIndex > -1 check then decides whether anything is styled.
            boolean partialMatch = false;

            // Check if the underline is equal to the term (case-insensitive).
            if (underline.equalsIgnoreCase(term)) {
                // If so, highlight the entire original text.
                endIndex = original.length();
                // A full match styles the whole of original, whatever the length of underline.
                beginIndex = 0;
            } else partialMatch = true;

            // If the term is found within the original text...
            if (beginIndex > -1 && beginIndex <= endIndex) {
                // Use the highlight span when only a part of the text matches.
                if (partialMatch) {
                    // Both indexes are found in underline but applied to original. The two strings
                    // must therefore line up character for character, or the span falls on the
                    // wrong text.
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
        // The try covers the whole loop. A failure on one key, such as a null url or no app able
        // to open the link, also skips the keys after it.
        try{
            if(intent != null && intent.getExtras() != null){
                for (String key : intent.getExtras().keySet()){
                    switch (key) {
                        case "url": {
                            String url = intent.getExtras().getString(key);
                            // NEW_TASK is needed because the context may not be an Activity, and
                            // starting an activity from such a context requires it.
                            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(openLinkIntent);
                            break;
                        }
                        // The offer is only stored here for later use; nothing is opened.
                        case "offer": {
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
        // A new list is built on each call, so callers may change it.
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
        // Any exception, including a null categoryId unboxed by the switch, returns the fallback
        // of group 1 with level 1.
        try {

            // Initialize an ArrayList to store the default levels.
            ArrayList<LevelInfo> levels = new ArrayList<>();

            // Initialize a BaseDatabase object to be used for querying.
            BaseDatabase queryDatabase = null;

            // Set the appropriate BaseDatabase instance based on the provided category ID.
            switch (categoryId) {
                // IDs other than 2 and 3 give an empty list, not the fallback.
                case 2:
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
                // Unlike getDefaultCategory, there is no language filter. Each row gives its own
                // LevelInfo, so a group with several default levels appears several times.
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
            // Stable insets exist only from API 23; on older versions the window location is
            // returned unadjusted.
            int insetTop = 0;

            // If the device is running Android Marshmallow (API level 23) or newer...
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Retrieve the root window insets of the activity.
                WindowInsets sensitivNot = activity.getWindow().getDecorView().getRootWindowInsets();
                // If the insets are not null...
                if (sensitivNot != null) {
                    // Retrieve the left and top stable insets and update the inset values.
                    insetLeft = sensitivNot.getStableInsetLeft();
                    // Root insets are null while the decor view is not attached, and then nothing
                    // is subtracted.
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
            // The left inset is subtracted even when the top one is ignored. A null activity or
            // view yields {0, 0}.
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
        // Identical IDs return true without querying the database.
        int languageID1 = getLanguageId2(context);
        int languageID2 = getCurrentIndex(context);

        // Initialize a flag to be used in case of exceptions.
        boolean flag = false;

        // If the two language IDs are the same, return true.
        if (languageID1 == languageID2)
            return true;

        try {
            // Prepare the SQL query to check if the two languages are similar.
            StringBuilder sqlBuilder = new StringBuilder();
            // The Similar link is checked in both directions, so one row either way is enough.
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
                    // count(*) always yields one row. Any query error leaves the result false.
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
        // Whitespace-only input is ignored, but the suggestion is stored untrimmed. A null
        // suggestion throws here.
        if (suggestion.trim().isEmpty())
            return;

        // Retrieve the existing search suggestions.
        ArrayList<String> suggestions = AppPreferences.getSearchSuggestions(context, param);

        boolean exists = false;
        // Check if the new suggestion exists in the list of existing suggestions.
        for (String cat : suggestions) {
            // In non-strict mode, contains is case-sensitive. An existing "apple pie" blocks
            // "apple" but not "Apple".
            if (strictMatch ? cat.equalsIgnoreCase(suggestion) : (cat.equalsIgnoreCase(suggestion) || cat.contains(suggestion))) {
                exists = true;
                break;
            }
        }

        // If the new suggestion does not exist, add it to the list of suggestions.
        if (!exists) {
            AppPreferences.addSearchSuggestion(context, param, suggestion);
            c_2.c().l(new GameEvent(8));  // Notify other components that the suggestions list has been updated.
        }
    }

    /**
     * Returns the media folder name for the given content type.
     *
     * @param type The content type: 1 alphabet, 2 words, 3 phrases.
     * @return The folder name followed by "/", or just "/" for other types.
     */
    public static String getMediaFolderName(Integer type) {

        String groupFolder;
        // A null type throws on unboxing. Unknown types give just "/".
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

        // A null type fails on unboxing and ends in the group 1, level 1 fallback. Types other
        // than 2 and 3 return null instead.
        try {

            LevelInfo mCategory = null;
            BaseDatabase mDataBase = null;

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
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Select GroupID, LevelID from Category where LanguageID = ").append(languageId)
                        .append(" and DefaultSelected = 1");

                Cursor cursor2 = mDataBase.rawQuery(sb2.toString());
                if (cursor2 != null) {
                    if (cursor2.getCount() > 0) {
                        cursor2.moveToFirst();
                        // Each row replaces the previous one, so only the last default row is
                        // kept, with a single level.
                        while (!cursor2.isAfterLast()) {
                            int tempGroup = cursor2.getInt(0);
                            mCategory  = new LevelInfo(tempGroup);
                            mCategory.addLevel(new LevelInfo.LevelItem(cursor2.getInt(1)));
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }
            }

            // Null when no default row exists for the language.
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
        // Negative source coordinates are clamped to 0. Example: source (-20, 50) and child (30,
        // 120) give (30, 70).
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
        // SKUs outside these product groups get course_id 0, giving {"course_id":0}.
        int payload = 0; // default courseId
        if (isOnePremiumProduct(sku) || isPremiumProduct(sku) || getProductSkus().contains(sku))
            payload = getLanguageId2(context);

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
        // Audio placements are checked for the chosen language code, image placements without one.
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
        // Float.toString gives BigDecimal the short decimal form, not the binary expansion. So
        // 2.675f rounds to 2.68 at scale 2. Halves round away from zero, the result is a float
        // again, and NaN or infinity throws NumberFormatException.
        return new BigDecimal(Float.toString(number)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Checks whether the current language has a language descriptor with ID 6.
     *
     * @param context The context used to access the database.
     * @return True if such a descriptor exists, false otherwise.
     */
    public static boolean hasLanguageFlag(Context context) {
        boolean found = false;
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("Select AppID from LanguageDescriptors where LanguageID = ").append(getLanguageId2(context))
                .append(" and DescriptorID = 6");
        Cursor cursor = CoursesDatabase.getInstance(context).query(sqlBuilder.toString());
        if (cursor != null) {
            // Any matching row counts, whatever its AppID.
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
        ArrayList<LanguageOption> options = new ArrayList<>();

        // Build the SQL query to get the list of languages from CoursesDatabase.
        // It selects the language's ID and its title.
        StringBuilder query = new StringBuilder();
        // The result is sorted by ParamID1 first and by title within equal values.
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
        ArrayList<FavoriteItem2> mylist = AppUtils.getFavorites(context);
        for (FavoriteItem2 item : mylist) {
            // The first item with selected equal to 1 wins; null if there is none.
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
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        // Subscribers of the current language get the value from LevelStates; everyone else gets
        // the default level ID as text.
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

}
