package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.FragmentActivity;
import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.model.LanguageOption;
import app.model3.FilterOption;
import app.progress.UserSettings;
import app.stats.search.ListedScoredEntry;
import app.stats.search.PlainScoredEntry;
import com.norvotix.french6000.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public class AppUtils {
    public static ArrayList<LanguageOption> getAvailableLanguages(Context context) {
        ArrayList<LanguageOption> languages = new ArrayList<>();
        UserSettings us = new UserSettings(context);
        ArrayList<Integer> excludedLanguages = us.getExcludedLanguages();
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        // Titles are the translations into the getCurrentIndex language, sorted by ParamID1 first
        // and then alphabetically by title.
        String languageString = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = " + getCurrentIndex(context) + " order by ParamID1, LanguageTitle ASC";
        Cursor language = db.query(languageString);

        if (language != null) {
            if (language.getCount() > 0) {
                language.moveToFirst();
                while (!language.isAfterLast()) {
                    // Languages on the user's excluded list are skipped, so the result can be
                    // empty.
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

    public static int getLanguageId(Context context) {
        String lang;
        try {
            // Resources.getSystem() gives the device-wide configuration, not a per-app locale. Any
            // failure reading its first locale falls back to Locale.getDefault().
            lang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        } catch (Exception e) {
            lang = Locale.getDefault().getLanguage();
        }
        return getLanguageIdByCode(context, lang);
    }


    public static ArrayList<FilterOption> getFilterOptions(Context context) {
        ArrayList<FilterOption> result = new ArrayList<>();
        // Option ids 1 and 2 go with the flt_31 and flt_32 labels, in that order.
        result.add(new FilterOption(context.getResources().getString(R.string.flt_31), 1));
        result.add(new FilterOption(context.getResources().getString(R.string.flt_32), 2));
        return result;
    }

    public static int countWords(String text) {
        // The result is the number of spaces plus one. "la belle vie" gives 3, an empty string
        // gives 1, and two adjacent spaces count as two separators.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the image as a PNG into the app's files directory. An IOException is caught and
     * dropped, so callers cannot tell whether the file was written.
     */
    public static void saveScaledBitmap(Context context, Bitmap image, int size, String imageName) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Scales to a size × size square, so a non-square bitmap is stretched. PNG is
            // lossless, and Bitmap.compress ignores the quality value for it.
            image = Bitmap.createScaledBitmap(image, size, size, true);
            image.compress(Bitmap.CompressFormat.PNG, 85, byteArrayOutputStream);
            File f = new File(context.getFilesDir() + "/" + imageName);
            // createNewFile returns false when the file exists, but FileOutputStream truncates it
            // anyway, so an image with the same name is overwritten.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(byteArrayOutputStream.toByteArray());
            fo.close();
        } catch (IOException e) {
        }
    }

    public static boolean hasDescriptor5(Context context) {
        // True when any LanguageDescriptors row for the getLanguageId2 language has DescriptorID
        // 5, whatever its AppID.
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + getLanguageId2(context) + " and DescriptorID = 5";
        Cursor us = CoursesDatabase.getInstance(context).query(query);
        boolean saveUserStats = false;
        if (us != null) {
            if (us.getCount() > 0) {
                saveUserStats = true;
            }
            us.close();
        }
        return saveUserStats;
    }

    public static ArrayList<LanguageOption> getLanguageIds(Context context) {
        ArrayList<LanguageOption> options = new ArrayList<>();
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String ql = "Select LanguageID from LanguageDescriptors where AppID = 4 and DescriptorId = 1";
        Cursor app = db.query(ql);

        if (app != null) {
            if (app.getCount() > 0) {
                app.moveToFirst();
                while (!app.isAfterLast()) {
                    // Only ids are loaded; every title is an empty string.
                    options.add(new LanguageOption(app.getInt(0), ""));
                    app.moveToNext();
                }
            }
            app.close();
        }
        return options;
    }

    public static Integer getScreenOrientation(Context context) {
        // Falls back to portrait when the context, its resources or its configuration is null.
        if(context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            return context.getResources().getConfiguration().orientation;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    public static ArrayList<String> getMiddleSigns(Context context, int language) {
        int extraTestLevel = AppPreferences.getSettingsForCurrentUser(context).getExtraTestLevel();
        boolean useExtraLevel = extraTestLevel == 1;
        ArrayList<String> result = new ArrayList<>();
        String signs = "";
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String query = "Select MiddleSigns from Languages where LanguageId = " + language;
        Cursor cv;
        if (useExtraLevel) {
            // With the extra level on, the query also matches LanguageId 16.
            query += " or LanguageId = " + 16;
            cv = db.query(query);
        } else {
            cv = db.query(query);
        }
        if (cv != null) {
            if (cv.getCount() > 0) {
                cv.moveToFirst();
                while (!cv.isAfterLast()) {
                    // Only the last row's MiddleSigns survives this loop. When two rows match, the
                    // row that comes last supplies the signs.
                    signs = cv.getString(0);
                    cv.moveToNext();
                }
            }
            cv.close();
        }
        if (signs != null && !signs.isEmpty()) {
            // Each character becomes its own one-character entry, so "-." yields ["-", "."].
            for (int i = 0; i < signs.length(); i++) {
                String u = String.valueOf(signs.charAt(i));
                if (!u.trim().equals(" ")) {
                    result.add(u);
                }
            }
        }
        return result;
    }

    public static int getDescriptorStatus(Context context, int descriptor2, int language) {
        int result = 0;
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String query = "Select DescriptorID from LanguageDescriptors where AppID = " + descriptor2 + " and DescriptorID in(3,4) and LanguageID = " + language;
        Cursor cp = db.query(query);
        if (cp != null) {
            if (cp.getCount() > 0) {
                cp.moveToFirst();
                // Two rows means both descriptor 3 and descriptor 4 exist, which maps to 5. One
                // row returns its own DescriptorID, 3 or 4. No rows returns 0.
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
     * Returns false when the URI cannot be opened (IOException) or its data does not decode. In
     * the second case decodeStream yields null and compress throws NullPointerException.
     */
    public static boolean saveImageFromUri(Context context, Uri imageUri, String imageName) {
        try {
            InputStream input = context.getContentResolver().openInputStream(imageUri);
            Bitmap image = BitmapFactory.decodeStream(input);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 90 whatever the source format. JPEG has no alpha
            // channel.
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

    public static boolean hasDescriptor3(Context context) {
        // Same check as hasDescriptor5, for DescriptorID 3.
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

    public static ArrayList<ListedScoredEntry> getPhraseSearchItems(Context context) {
        int learnLanguage = getLanguageId2(context);
        int learnPhonemeLanguage = getCurrentIndex(context);

        String learnLanguagePattern = getSignsPattern(context, learnLanguage);
        String learnLanguagePattern2 = getSignsPattern(context, learnPhonemeLanguage);

        ArrayList<ListedScoredEntry> phrases = new ArrayList<>();
        BaseDatabase db = PhrasesDatabase.getInstance(context);

        // When getLanguageId2 and getCurrentIndex give the same id, only one translation database
        // is attached and joined. In that case Answer, Translation and Pronunciation stay unset on
        // every entry.
        if (learnLanguage == learnPhonemeLanguage) {
            String dbName = "Phrases_" + learnLanguage;
            db.attachDatabase(context, dbName);
            // Groups are capped at the smaller of the two level limits; for example, 4 and 6 keep
            // only groups with LevelID <= 4. Items listed in ExcludeID and rows with SearchVisible
            // other than 1 are left out.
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
                        // Title and Subtitle are taken before searchableTitle is reassigned below,
                        // so they keep the middle signs. Only AltTitle has them replaced.
                        phraseObject.setTitle(searchableTitle);
                        // NFD splits an accented letter into its base letter and a combining mark,
                        // and dropping non-ASCII removes the mark, so "café" becomes "cafe".
                        // Letters with no ASCII base are removed entirely, so the subtitle can end
                        // up empty.
                        phraseObject.setSubtitle(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        phraseObject.setWeight(cp.getInt(index7));
                        phraseObject.setTopicId(cp.getInt(index8));
                        phraseObject.setSubtopicId(cp.getInt(index9));

                        if (learnLanguagePattern != null) {
                            // Each sign becomes a space, then runs of spaces collapse to one. With
                            // signs "-" and ".", "a - b.c" becomes "a b c". Leading and trailing
                            // spaces are not trimmed.
                            searchableTitle = searchableTitle.replaceAll(learnLanguagePattern, " ").replaceAll(" +", " ");
                        }
                        phraseObject.setAltTitle(searchableTitle);

                        phraseObject.setExample(cp.getString(index2));
                        phraseObject.setManWoman(cp.getInt(index3));
                        phraseObject.setInformal(cp.getInt(index4));

                        String searchableCategory = cp.getString(index6);
                        // A null or empty transliteration leaves Hint and Category unset.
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
            String dbName = "Phrases_" + learnLanguage;
            String dbName2 = "Phrases_" + learnPhonemeLanguage;

            String label1 = "Translation_" + learnLanguage;
            String label2 = "Translation_" + learnPhonemeLanguage;
            String label3 = "Phoneme_" + learnLanguage;

            db.attachDatabase(context, dbName);
            db.attachDatabase(context, dbName2);

            // Both attached databases have LanguageTranslation and Phoneme columns, so each is
            // aliased with its language id, e.g. Translation_7 and Translation_12. The cursor is
            // read back by those aliases because the plain column name would not tell the two
            // apart.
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

                        String searchableTranslation = cp.getString(index2);
                        phraseObject.setAnswer(searchableTranslation);
                        phraseObject.setTranslation(Normalizer.normalize(searchableTranslation, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));


                        // The translation is cleaned with the second language's own signs, not
                        // with the learning language's pattern.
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

    public static Integer getDisplayWidth(final FragmentActivity activity) {
        Point size = new Point();
        // A null activity yields width 0; otherwise the default display's width in pixels is
        // returned.
        if(activity == null) {
            return 0;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size.x;
    }

    public static String getSignsPattern(Context context, int language) {
        ArrayList<String> signs = getMiddleSigns(context, language);
        String signsPattern = null;
        if (!signs.isEmpty()) {
            signsPattern = "";
            for (int i = 0; i < signs.size(); i++) {
                // A backslash goes before each sign so metacharacters such as "." or "?" match
                // literally. Signs "-" and "." give \-|\. as the pattern. An empty sign list
                // returns null, and callers then skip the replacement.
                signsPattern += "\\" + signs.get(i);
                if (i < signs.size() - 1) {
                    signsPattern += "|";
                }
            }
        }
        return signsPattern;
    }

    public static String getSubscriptionProblemMessage(Context context, int subscriptionState, String periodDisplay) {
        switch (subscriptionState) {
            case 2: {
                // A null period label is passed as "", so the message never shows "null".
                String labelSafe = periodDisplay == null ? "" : periodDisplay;
                return context.getResources().getString(R.string.store_subscription_problem_canceled_message, labelSafe);
            }
            case 3: {
                return context.getResources().getString(R.string.store_subscription_problem_grace_message);
            }
            case 4: {
                return context.getResources().getString(R.string.store_subscription_problem_hold_message);
            }
            // Any other state yields "", so callers can test isEmpty() to decide whether to show a
            // message.
            default: {
                return "";
            }
        }
    }

    public static boolean hasNoPhraseSpaces(Context context, int language) {
        CoursesDatabase db = CoursesDatabase.getInstance(context);

        String query = "Select NoPhraseSpaces from Languages where LanguageID = " + language;
        Cursor cp = db.query(query);

        boolean noPhraseSpaces = false;
        if (cp != null) {
            if (cp.getCount() > 0) {
                cp.moveToFirst();
                // Only an exact 1 counts as true; a missing row or any other value gives false.
                if (cp.getInt(0) == 1) {
                    noPhraseSpaces = true;
                }
            }
            cp.close();
        }

        return noPhraseSpaces;
    }

    public static void saveCounts(Context context) {
        // getLearnedCounts must return at least three entries, read in order as words, phrases and
        // courses.
        int[] list = getLearnedCounts(context);
        AppPreferences.setAvailableResource(context, "words", list[0]);
        AppPreferences.setAvailableResource(context, "phrases", list[1]);
        AppPreferences.setAvailableResource(context, "courses", list[2]);
    }

    public static boolean hasDescriptor4(Context context) {
        // Same check as hasDescriptor5, for DescriptorID 4.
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

    public static ArrayList<PlainScoredEntry> getWordSearchItems(Context context) {
        int learnLanguage = getLanguageId2(context);
        int learnPhonemeLanguage = getCurrentIndex(context);

        String learnLanguagePattern = getSignsPattern(context, learnLanguage);
        String learnLanguagePattern2 = getSignsPattern(context, learnPhonemeLanguage);

        ArrayList<PlainScoredEntry> words = new ArrayList<>();
        BaseDatabase db = WordsDatabase.getInstance(context);

        String dbName = "Words_" + learnLanguage;
        String dbName2 = "Words_" + learnPhonemeLanguage;

        db.attachDatabase(context, dbName);
        // Both databases are attached even when the two ids are equal. In that case x and y read
        // the same table, so the Native and Learn columns carry identical values.
        db.attachDatabase(context, dbName2);

        // The level cap is the smaller of the word limits (parameter 2) for the two languages; for
        // example, 4 and 6 keep LevelID <= 4. ItemIDs excluded for either language and rows with
        // SearchVisible other than 1 are dropped.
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

                    // The title is prefix + translation + suffix, with "#" removed from the prefix
                    // only: "ab#" + "cd" + "" gives "abcd". All three columns are read as non-null
                    // strings here.
                    String searchableTitle = cc.getString(index9).replace("#", "") + cc.getString(index5) + cc.getString(index11);
                    wordObject.setTitle(searchableTitle);
                    wordObject.setSubtitle(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                    if (learnLanguagePattern != null) {
                        searchableTitle = searchableTitle.replaceAll(learnLanguagePattern, " ").replaceAll(" +", " ");
                    }
                    wordObject.setAltTitle(searchableTitle);

                    // Answer and Translation are filled only for differing languages.
                    // Pronunciation also needs the second language to have signs; otherwise it
                    // stays unset.
                    if (learnLanguage != learnPhonemeLanguage) {
                        searchableTitle = cc.getString(index10).replace("#", "") + cc.getString(index6);
                        wordObject.setAnswer(searchableTitle);
                        wordObject.setTranslation(Normalizer.normalize(searchableTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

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


}
