package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.model4.GameSettings;
import app.words.WrongWord;
import model.WordInfo;

/**
 * Builds what the word and phrase games hide or offer besides the right answer: the distractor
 * words of the choice games (same topic first, same part of speech and gender preferred, never a
 * word with the same text or translation), the wrong articles of the article games, and the
 * hidden letters of the write games.
 */
public class HiddenIndexBuilder {
    public final Context context;
    /** 2 words, 3 phrases. */
    public final int appId;
    public final int nativeLanguage;
    public final int courseLanguage;
    public final Random random = new Random();

    public HiddenIndexBuilder(Context context, int appId, int nativeLanguage, int courseLanguage) {
        this.context = context;
        this.appId = appId;
        this.nativeLanguage = nativeLanguage;
        this.courseLanguage = courseLanguage;
    }

    public final BaseDatabase openDatabase() {
        BaseDatabase db = appId == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        db.attachDatabase(context, table(nativeLanguage));
        db.attachDatabase(context, table(courseLanguage));
        return db;
    }

    public final String table(int language) {
        return (appId == 2 ? "Words_" : "Phrases_") + language;
    }

    public final String idColumn() {
        return appId == 2 ? "WordID" : "PhraseID";
    }

    public final String translationTable(int language) {
        return table(language) + (appId == 2 ? ".WordTranslations" : ".PhraseTranslations");
    }

    /**
     * Up to count distractors for wordId: words of the same topic (of the same subtopic first),
     * then of the whole course, translated in both languages. In the words app those with the same
     * part of speech and gender as the answer come first. Words whose text or translation equals the
     * answer's are left out. topicId 0 (reviews, favourites) searches the whole course at once.
     */
    public ArrayList<WrongWord> build(int gameId, int topicId, int subtopicId, int gameType, boolean allLevels,
                                      int wordId, int posId, int genderId, int count) {
        ArrayList<WrongWord> result = new ArrayList<>();
        if (count <= 0) {
            return result;
        }
        BaseDatabase db = openDatabase();
        String answerText = queryText(db, translationTable(courseLanguage), wordId);
        String answerTranslation = queryText(db, translationTable(nativeLanguage), presentationTranslationId(db, wordId));

        // {topic, subtopic} to search in: the subtopic, the topic (-1: any subtopic), the course.
        ArrayList<int[]> scopes = new ArrayList<>();
        if (topicId > 0 && gameType != 9) {
            scopes.add(new int[]{topicId, subtopicId});
            scopes.add(new int[]{topicId, -1});
        }
        scopes.add(new int[]{-1, -1});

        for (int[] scope : scopes) {
            ArrayList<WrongWord> candidates = queryCandidates(db, scope[0], scope[1], wordId, posId, genderId);
            for (WrongWord candidate : candidates) {
                if (result.size() >= count) {
                    break;
                }
                if (contains(result, candidate.getId()) || candidate.getWord() == null
                        || candidate.getWord().equalsIgnoreCase(answerText)) {
                    continue;
                }
                String translation = queryText(db, translationTable(nativeLanguage), presentationTranslationId(db, candidate.getId()));
                if (translation != null && translation.equalsIgnoreCase(answerTranslation)) {
                    continue;
                }
                result.add(candidate);
            }
            if (result.size() >= count) {
                break;
            }
        }
        return result;
    }

    public ArrayList<WrongWord> pickWrongWords(int gameId, int topicId, int subtopicId, int gameType, boolean allLevels,
                                               int wordId, int posId, int genderId, int count) {
        return build(gameId, topicId, subtopicId, gameType, allLevels, wordId, posId, genderId, count);
    }

    /**
     * The words with these ids (the placement test picks them), in the given order.
     */
    public ArrayList<WrongWord> loadWords(ArrayList<Integer> ids) {
        ArrayList<WrongWord> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        BaseDatabase db = openDatabase();
        for (Integer id : ids) {
            WrongWord word = queryWord(db, id);
            if (word != null) {
                result.add(word);
            }
        }
        return result;
    }

    public ArrayList<WrongWord> buildForTest(ArrayList<Integer> ids) {
        return loadWords(ids);
    }

    public ArrayList<WrongWord> buildForPlacement(ArrayList<Integer> ids) {
        return loadWords(ids);
    }

    /**
     * Up to count articles of the course language other than article (compared without spaces),
     * for the article chips.
     */
    public ArrayList<String> build(String article, int count) {
        ArrayList<String> result = new ArrayList<>();
        String own = article == null ? "" : article.replace(" ", "");
        for (String prefix : queryArticles()) {
            String clean = prefix.replace(" ", "");
            if (result.size() >= count) {
                break;
            }
            if (!clean.isEmpty() && !clean.equalsIgnoreCase(own) && !result.contains(clean)) {
                result.add(clean);
            }
        }
        return result;
    }

    /**
     * Another article of the course language before "#", the word's place, as the true statement's
     * article + "#": "la " can give "le #", "l'" can give "le #", "le " can give "l'#". Without
     * another article the given one comes back.
     */
    public String buildWrongArticle(String article) {
        ArrayList<String> others = build(article, 10);
        if (others.isEmpty()) {
            return article + "#";
        }
        String other = others.get(random.nextInt(others.size()));
        return other + (other.endsWith("'") ? "" : " ") + "#";
    }

    /**
     * Characters the user has to write; spaces, apostrophes, hyphens and punctuation are shown.
     */
    public boolean isLetter(char c) {
        return Character.isLetterOrDigit(c);
    }

    /**
     * For the letters to fill in (one entry per character of the word with its prefix and suffix):
     * -1 where a letter is hidden, the position itself where it is shown. About half of the
     * letters of the word, at least one, are hidden; the prefix and suffix are shown.
     */
    public ArrayList<Integer> build(GameSettings settings, WordInfo word) {
        String prefix = word.getPrefix() != null ? word.getPrefix() : "";
        String text = word.getWord() != null ? word.getWord() : "";
        String suffix = word.getSuffix() != null ? word.getSuffix() : "";
        String full = prefix + text + suffix;

        ArrayList<Integer> letters = new ArrayList<>();
        for (int i = prefix.length(); i < prefix.length() + text.length(); i++) {
            if (isLetter(full.charAt(i))) {
                letters.add(i);
            }
        }
        Collections.shuffle(letters, random);
        int hidden = Math.max(1, letters.size() / 2);

        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < full.length(); i++) {
            result.add(i);
        }
        for (int i = 0; i < hidden && i < letters.size(); i++) {
            result.set(letters.get(i), -1);
        }
        return result;
    }

    /**
     * The part of chars (the word with its prefix and suffix) the user writes when listening: the
     * word itself. {start, end (exclusive), start, end (inclusive)}.
     */
    public int[] findStartEnd(GameSettings settings, WordInfo word, char[] chars) {
        int start = word.getPrefix() != null ? word.getPrefix().length() : 0;
        int length = word.getWord() != null ? word.getWord().length() : chars.length - start;
        start = Math.min(start, chars.length);
        int end = Math.min(chars.length, start + length);
        return new int[]{start, end, start, end - 1};
    }

    public final ArrayList<WrongWord> queryCandidates(BaseDatabase db, int topicId, int subtopicId, int wordId, int posId, int genderId) {
        String id = idColumn();
        String translationId = appId == 2 ? "TranslationWordID" : "TranslationPhraseID";
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(wordId));
        String groups = "";
        if (topicId > 0) {
            groups = " and PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where TopicID = ?"
                    + (subtopicId >= 0 ? " and SubtopicID = ?" : "") + "))";
            args.add(String.valueOf(topicId));
            if (subtopicId >= 0) {
                args.add(String.valueOf(subtopicId));
            }
        }
        String order = " order by random()";
        if (appId == 2) {
            order = " order by (z.PosID = ?) + (z.GenderID = ?) desc, random()";
        }
        String query = "Select a." + id + ", z.LanguageTranslation, z.Transliteration, a.ImageID from (Select " + id + ", " + translationId + " as TranslationID, ImageID from Presentations where " + id + " != ?" + groups + ") as a"
                + " Join " + translationTable(courseLanguage) + " as z on z." + id + " = a." + id + " and z.LanguageID = ?"
                + " Join " + translationTable(nativeLanguage) + " as q on q." + id + " = a.TranslationID and q.LanguageID = ?"
                + " group by a." + id + order;
        args.add(String.valueOf(courseLanguage));
        args.add(String.valueOf(nativeLanguage));
        if (appId == 2) {
            args.add(String.valueOf(posId));
            args.add(String.valueOf(genderId));
        }
        ArrayList<WrongWord> result = new ArrayList<>();
        Cursor cursor = query(db, query, args.toArray(new String[0]));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(new WrongWord(cursor.getInt(0), cursor.getString(1), emptyToNull(cursor.getString(2)), cursor.getInt(3)));
            }
            cursor.close();
        }
        return result;
    }

    public final WrongWord queryWord(BaseDatabase db, int wordId) {
        String id = idColumn();
        String query = "Select a." + id + ", z.LanguageTranslation, z.Transliteration, a.ImageID from Presentations as a Join "
                + translationTable(courseLanguage) + " as z on z." + id + " = a." + id + " and z.LanguageID = ? where a." + id + " = ?";
        WrongWord word = null;
        Cursor cursor = query(db, query, String.valueOf(courseLanguage), String.valueOf(wordId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                word = new WrongWord(cursor.getInt(0), cursor.getString(1), emptyToNull(cursor.getString(2)), cursor.getInt(3));
            }
            cursor.close();
        }
        return word;
    }

    public final int presentationTranslationId(BaseDatabase db, int wordId) {
        int translationId = wordId;
        Cursor cursor = query(db, "Select " + (appId == 2 ? "TranslationWordID" : "TranslationPhraseID") + " from Presentations where " + idColumn() + " = ?", String.valueOf(wordId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                translationId = cursor.getInt(0);
            }
            cursor.close();
        }
        return translationId;
    }

    public final String queryText(BaseDatabase db, String translationTable, int wordId) {
        String text = null;
        Cursor cursor = query(db, "Select LanguageTranslation from " + translationTable + " where " + idColumn() + " = ?", String.valueOf(wordId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                text = cursor.getString(0);
            }
            cursor.close();
        }
        return text;
    }

    public static Cursor query(BaseDatabase db, String sql, String... args) {
        if (db == null || !db.ensureOpen() || db.database == null) {
            return null;
        }
        try {
            return db.database.rawQuery(sql, args);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The articles (word prefixes) of the course language, the most used first.
     */
    public final ArrayList<String> queryArticles() {
        ArrayList<String> result = new ArrayList<>();
        BaseDatabase db = openDatabase();
        Cursor cursor = query(db, "Select Prefix from " + translationTable(courseLanguage) + " where LanguageID = ?"
                + " and Prefix is not null and Prefix != '' group by Prefix order by count(*) desc", String.valueOf(courseLanguage));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0).replace("#", ""));
            }
            cursor.close();
        }
        return result;
    }

    public static boolean contains(ArrayList<WrongWord> words, int id) {
        for (WrongWord word : words) {
            if (word.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }
}
