/*
 * Base for the phrase exercise builders. At construction it reads the user's language ids and
 * level filter, and it runs the SQL lookups they share. fetchRandomPhrases supplies text for
 * distractor words, and getUpperCaseLetters a shuffled alphabet for distractor letters.
 * getDistractorIds picks other phrase ids, widening its filter step by step. topicId and
 * subtopicId start at zero, so callers set them before distractor ids are queried.
 */
package app.phrase;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.PhrasesDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;

public abstract class PhraseSource {

    public Context context;
    public int languageId;
    public int phraseLanguageId;
    /**
     * Inserted as is into the "LevelID in (...)" filters, so it must read as an SQL value list.
     */
    public String levelIds;
    public int topicId;
    public int subtopicId;

    public PhraseSource(Context context) {
        this.context = context;
        levelIds = AppUtils.formatNumber(context, 3);
        languageId = AppUtils.getLanguageId2(context);
        phraseLanguageId = AppUtils.getCurrentIndex(context);
    }

    /**
     * Splits the language's UpCase string into one-character strings and shuffles them. Returns
     * null when there is no cursor or no row, and HiddenLetterBuilder then skips padding.
     */
    public ArrayList<String> getUpperCaseLetters() {
        String statement = "Select UpCase from Languages where LanguageID = " + languageId;
        final ArrayList<String> list = new ArrayList<>();
        Cursor cursor = CoursesDatabase.getInstance(context).query(statement);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String upCaseString = cursor.getString(0);
            for (int i = 0; i < upCaseString.length() ; i++) {
                String string = String.valueOf(upCaseString.charAt(i));
                list.add(string);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        Collections.shuffle(list);
        cursor.close();

        return list;
    }

    /**
     * Joins up to limit random phrases of the user's level, each preceded by a space, so a
     * non-empty result starts with a space. The random order and the LIMIT apply to phrase ids in
     * the innermost subquery. Without a context or any match, it returns "".
     */
    public String fetchRandomPhrases(int limit) {

        if (context == null) {
            return "";
        }

        String phrase = "";
        String attachDatabase = "Phrases_" + languageId;

        String phraseField = (AppUtils.hasNoPhraseSpaces(context, languageId)) ? "PhraseSpace" : "LanguageTranslation";
        final String statement = "Select " + phraseField + " from " + attachDatabase + ".PhraseTranslations " +
                "where LanguageID = " + languageId + " and " +
                "PhraseID in " +
                "(Select " + "TranslationPhraseID from " + "Presentations " + "where " + "PresentationID " +
                "in " + "(Select " + "PresentationID from " + "GroupRelations where " + "GroupID " +
                "in " + "(Select " + "GroupID from " + "Groups where LevelID in (" + levelIds + ")" + ")) " +
                "order by " + "Random() " + "Limit " + limit + " )";

        // The statement names Phrases_<id> as a schema prefix, so that database is attached before
        // the query runs.
        BaseDatabase database = PhrasesDatabase.getInstance(this.context);
        database.attachDatabase(this.context, attachDatabase);
        Cursor cursor = database.rawQuery(statement);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    phrase = phrase + " " + cursor.getString(0);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return phrase;
    }

    /**
     * Tries same topic and subtopic first, then same topic, then the whole level.
     * queryDistractorIds returns a list only when it found limit rows, so the result is exactly
     * limit ids, or null when even the level-wide query found too few.
     */
    public ArrayList<Integer> getDistractorIds(int phraseId, int limit) {
        ArrayList<Integer> distractorIds = queryDistractorIds(phraseId, limit, 0);
        if (distractorIds == null || distractorIds.size() < limit) {
            distractorIds = queryDistractorIds(phraseId, limit, 1);
        }

        if (distractorIds == null || distractorIds.size() < limit) {
            distractorIds = queryDistractorIds(phraseId, limit, 2);
        }
        return distractorIds;
    }

    /**
     * Picks random phrase ids from the phraseLanguageId tables that share the target's ManWoman
     * value and are not the target itself. Age group 1 filters out adult phrases. range 1 drops
     * the subtopic filter, range 2 also drops the topic filter, and any other range uses the first
     * query.
     */
    public final ArrayList<Integer> queryDistractorIds(int phraseId, int limit, int range) {
        if (context == null) {
            return null;
        }

        String ageRule = "";
        int age = AppPreferences.fetchSettingsForCurrentUser(context).getAgeGroup();
        if (age == 1) {
            ageRule = "b.Adult = 0 and";
        }

        String attachedDatabase = "Phrases_" + phraseLanguageId;

        // range 0: same level, topic and subtopic
        final String statement0 = "Select a.PhraseID from (Select PhraseID, LanguageTranslation from " + attachedDatabase + ""+
                ".PhraseTranslations where LanguageID = " + phraseLanguageId +
                " and PhraseID != " + phraseId +
                " and PhraseID " + "in " +
                "(Select " + "TranslationPhraseID from " + "Presentations " + "where " + "PresentationID " +
                "in " + "(Select " + "PresentationID from " + "GroupRelations where " + "GroupID " +
                "in " + "(Select " + "GroupID from " + "Groups where LevelID in (" + levelIds + ") and TopicID = " + topicId + " and SubtopicID = " + subtopicId + ")))) as a" +
                " Left Join Phrases as b" +
                " on a.PhraseID == b.PhraseID" +
                " where " + ageRule + " (b.ManWoman = (Select ManWoman from Phrases where PhraseID = " + phraseId + "))" +
                " order by Random() Limit " + limit;

        // range 1: same level and topic
        final String statement1 = "Select a.PhraseID from (Select PhraseID, LanguageTranslation from " + attachedDatabase + ""+
                ".PhraseTranslations where LanguageID = " + phraseLanguageId +
                " and PhraseID != " + phraseId +
                " and PhraseID " + "in " +
                "(Select " + "TranslationPhraseID from " + "Presentations " + "where " + "PresentationID " +
                "in " + "(Select " + "PresentationID from " + "GroupRelations where " + "GroupID " +
                "in " + "(Select " + "GroupID from " + "Groups where LevelID in (" + levelIds + ") and TopicID = " + topicId + "" + ")))) as a" +
                " Left Join Phrases as b" +
                " on a.PhraseID == b.PhraseID" +
                " where " + ageRule + " (b.ManWoman = (Select ManWoman from Phrases where PhraseID = " + phraseId + "))" +
                " order by Random() Limit " + limit;

        // range 2: same level only
        final String statement2 = "Select a.PhraseID from (Select PhraseID, LanguageTranslation from " + attachedDatabase + ""+
                ".PhraseTranslations where LanguageID = " + phraseLanguageId +
                " and PhraseID != " + phraseId +
                " and PhraseID " + "in " +
                "(Select " + "TranslationPhraseID from " + "Presentations " + "where " + "PresentationID " +
                "in " + "(Select " + "PresentationID from " + "GroupRelations where " + "GroupID " +
                "in " + "(Select " + "GroupID from " + "Groups where LevelID in (" + levelIds + ")" + "))))" +" as a" +
                " Left Join Phrases as b" +
                " on a.PhraseID == b.PhraseID" +
                " where " + ageRule + " (b.ManWoman = (Select ManWoman from Phrases where PhraseID = " + phraseId + "))" +
                " order by Random() Limit " + limit;

        String statement = statement0;
        if (range == 1) {
            statement = statement1;
        } else if (range == 2) {
            statement = statement2;
        }

        BaseDatabase database = PhrasesDatabase.getInstance(this.context);
        database.attachDatabase(this.context, attachedDatabase);
        Cursor cursor = database.rawQuery(statement);

        if (cursor != null) {
            ArrayList<Integer> distractorIds = null;
            // All or nothing: fewer rows than limit gives null, so getDistractorIds moves on to a
            // wider range.
            if (cursor.getCount() >= limit) {
                distractorIds = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    distractorIds.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            cursor.close();
            return distractorIds;
        }

        // Null also when rawQuery returns no cursor.
        return null;
    }

}
