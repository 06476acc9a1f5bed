/*
 * Runs on a worker thread with the one Context passed to execute and reads the alphabet database
 * in two stages. Each result goes through publishProgress to onProgressUpdate, which hands it to
 * the listener on the main thread. The first stage walks the copied rule list and builds a page
 * for each picked example word with buildWordDetail, which joins four queries and the rule
 * formatting of LessonRepository. The second stage reads the exceptions of the group and publishes
 * them as one list. Pages published while no listener is set are dropped.
 */
package app.obteno;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.model.LearningItem;
import app.model.PhonemeInfo;
import app.model.RuleItem;
import app.model.RulesListHolder;
import app.model.WordDetail;
import util.AppUtils;

/**
 * Loads the rest of the rules vocabulary game's pages in the background: for each rule, limit
 * example words (one per rule in the tutorial), leaving out the word already shown (formulaId,
 * wordId), then the page of the exceptions of the rules under ruleGroupId, which also starts the
 * games. Each page is handed to the listener on the main thread as it is loaded.
 */
public class RuleLoadTask extends AsyncTask<Context, LearningItem, Void> {

    /**
     * Called once per page; the boolean it returns is not read by onProgressUpdate.
     */
    public interface RuleLoadListener {
        boolean onItemLoaded(LearningItem item);
    }

    public final ArrayList<RuleItem> rules;
    public final int ruleGroupId;
    public final int limit;
    /**
     * MediaID of the rule whose word is already on screen; that rule gets one word fewer.
     */
    public final int formulaId;
    /**
     * MediaID of the word already on screen; every rule's query leaves it out.
     */
    public final int wordId;
    public final boolean tutorial;
    public RuleLoadListener listener;

    public RuleLoadTask(ArrayList<RuleItem> rules, int ruleGroupId, int limit, int formulaId, int wordId, boolean tutorial) {
        // Only the list is copied, so later changes to the caller's list do not change which rules
        // are walked, while the RuleItem objects are shared; null becomes an empty list and the
        // loop runs zero times.
        this.rules = rules != null ? new ArrayList<>(rules) : new ArrayList<RuleItem>();
        this.ruleGroupId = ruleGroupId;
        this.limit = limit;
        this.formulaId = formulaId;
        this.wordId = wordId;
        this.tutorial = tutorial;
    }

    public void setListener(RuleLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Context... contexts) {
        Context context = contexts[0];
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        int language = AppUtils.getLanguageId2(context);
        for (RuleItem rule : rules) {
            // Example: limit 3 gives 3 words per rule and 2 for the rule of formulaId; in the
            // tutorial that rule gets 0, as its one word is already shown.
            int count = tutorial ? 1 : limit;
            if (rule.getMediaId() == formulaId) {
                count--;
            }
            // Math.max keeps LIMIT from going negative: with limit 0 the shown rule would get -1,
            // and SQLite reads a negative LIMIT as no limit, returning every word. Only words with
            // a WordParameters row are picked, since buildWordDetail returns null without one.
            Cursor words = db.rawQuery("Select MediaID from Media where TypeID = 14 and LanguageID = " + language + " and ParentMediaID = " + rule.getMediaId()
                    + " and MediaID != " + wordId + " and MediaID in (Select WordID from WordParameters) order by random() limit " + Math.max(0, count));
            if (words != null) {
                // Cancellation is checked before each row, so a cancelled task stops building
                // pages in the middle of a rule; the cursor is still closed.
                while (!isCancelled() && words.moveToNext()) {
                    WordDetail detail = buildWordDetail(context, rule.getMediaId(), words.getInt(0));
                    if (detail != null) {
                        // Type 101 marks an example-word page, titled with the rule's text.
                        publishProgress(new LearningItem(rule.getText(), 101, null, detail, null));
                    }
                }
                words.close();
            }
        }
        // Exceptions are the TypeID 16 entries whose parent is a rule (TypeID 11) of ruleGroupId,
        // kept in course order.
        ArrayList<RuleItem> exceptions = new ArrayList<>();
        Cursor cursor = db.rawQuery("Select MediaID, InfoS1, InfoS2, InfoS3 from Media where TypeID = 16 and LanguageID = " + language
                + " and ParentMediaID in (Select MediaID from Media where TypeID = 11 and ParentMediaID = " + ruleGroupId + ") order by OrderID");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                exceptions.add(new RuleItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), "", -1));
            }
            cursor.close();
        }
        // The exceptions page is published even when the list is empty, since it starts the games;
        // only a cancel skips it.
        if (!isCancelled()) {
            publishProgress(new LearningItem("", 120, null, null, new RulesListHolder(exceptions)));
        }
        return null;
    }

    @Override
    public void onProgressUpdate(LearningItem... items) {
        // onProgressUpdate runs on the main thread, so the listener may work with views.
        if (listener != null) {
            for (LearningItem item : items) {
                listener.onItemLoaded(item);
            }
        }
    }

    /**
     * An example word's page, read as the vocabulary game reads its first word: the word's
     * WordParameters (text, coloured form, how it is said), transcription and translation, and its
     * rule's place in the course.
     */
    public final WordDetail buildWordDetail(Context context, int formula, int mediaId) {
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        Cursor word = db.rawQuery("Select b.Word, b.WordRep, b.simpol, m.InfoS3 from WordParameters as b Join Media as m on m.MediaID = b.WordID where b.WordID = " + mediaId);
        if (word == null) {
            return null;
        }
        if (!word.moveToFirst()) {
            word.close();
            return null;
        }
        String text = word.getString(0);
        String rep = word.getString(1);
        // Without a coloured form the plain text is used; otherwise three colour values inside
        // WordRep are swapped for others.
        String imageRef = rep == null ? text : rep.replace("#00AFF0", "#FF9800").replace("#363636", "#000000").replace("#868686", "#AC9DAD");
        // Five slots filled in order from simpol's characters other than commas; unfilled slots
        // keep these defaults. Example: simpol "a,2,4" gives {"a","2","4","e","e"}, so slot 1
        // reads as 2, slot 2 as 4 and slots 3 and 4 as -1, while slot 0 is passed on as text.
        String[] positions = new String[]{"", "e", "e", "e", "e"};
        String simpol = word.getString(2) != null ? word.getString(2) : "";
        int count = 0;
        // Stops after five slots, so extra characters are ignored; each character fills one slot,
        // so a position is a single digit.
        for (int i = 0; i < simpol.length() && count < positions.length; i++) {
            if (simpol.charAt(i) != ',') {
                positions[count++] = Character.toString(simpol.charAt(i));
            }
        }
        String transcription = "/" + word.getString(3) + "/";
        word.close();
        PhonemeInfo phonemeInfo = new PhonemeInfo(imageRef, text, position(positions[3]), position(positions[4]), position(positions[2]), "", "", text.length(), true, positions[0], position(positions[1]), new int[]{0, 1}, null);

        String translation = "";
        // Translation in the user's language (getCurrentIndex); stays empty when there is none.
        Cursor translationCursor = db.rawQuery("Select Info from MediaTranslations where LanguageID = " + AppUtils.getCurrentIndex(context) + " and MediaID = " + mediaId);
        if (translationCursor != null) {
            if (translationCursor.moveToFirst()) {
                translation = translationCursor.getString(0);
            }
            translationCursor.close();
        }

        String formulaText = "";
        int soundId = 0, sectionId = 0;
        String sound = "";
        // Goes two parents up: the rule f, its parent s (the sound, whose InfoS1 is kept), and s's
        // parent t, whose own parent becomes sectionId. If a link is missing no row comes back and
        // the ids stay 0 with empty texts.
        Cursor rule = db.rawQuery("Select f.InfoS1, s.MediaID, s.InfoS1, t.ParentMediaID from Media as f Join Media as s on s.MediaID = f.ParentMediaID Join Media as t on t.MediaID = s.ParentMediaID where f.MediaID = " + formula);
        if (rule != null) {
            if (rule.moveToFirst()) {
                formulaText = rule.getString(0);
                soundId = rule.getInt(1);
                sound = rule.getString(2);
                sectionId = rule.getInt(3);
            }
            rule.close();
        }
        LessonRepository repository = new LessonRepository(context);
        return new WordDetail(sectionId, soundId, formula, mediaId, imageRef, text, translation, transcription, sound, phonemeInfo,
                repository.getRulePattern(formulaText), repository.getRuleResult(formulaText), -1);
    }

    /**
     * A position of simpol: a digit, or "e" (or nothing) for none (-1).
     */
    public static int position(String value) {
        // Example: "7" gives '7' - '0' = 7, while "e", "" or "12" give -1.
        return value.length() == 1 && Character.isDigit(value.charAt(0)) ? value.charAt(0) - '0' : -1;
    }
}
