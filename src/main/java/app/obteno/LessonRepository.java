package app.obteno;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.model.HighlightedText;
import app.model.RuleTextInfo;
import util.AppUtils;

/**
 * Reads the alphabet rules' notation.
 * <p>
 * A rule (formula, Media TypeID 11 InfoS1) is made of parts joined by "+": letters, or a condition
 * ("vowel", "cons", "vowelcons", "letter", "diphthong", "triphthong" for any such letter, "begin" /
 * "end" for the start / end of a word). The letters' part may carry ",stressed" or ",unstressed",
 * and a part may end with a marker in brackets, such as the "(sp)" of the sounding part that
 * MediaQueries.findSoundPronunciation looks for; markers are not shown.
 * A word of a rule (TypeID 14 or 16) keeps in InfoS2 its text with the rule's letters in square
 * brackets, e.g. "j[au]ne".
 */
public class LessonRepository {
    public static final String[] CONDITIONS = {"vowelcons", "vowel", "cons", "letter", "diphthong", "triphthong"};

    public Context context;

    public LessonRepository() {
    }

    public LessonRepository(Context context) {
        this.context = context;
    }

    /**
     * The word of marked with the rule's letters; when the word has no brackets, the rule's
     * letters are looked for in it. Returns null when the letters are not found.
     */
    public HighlightedText findHighlightedText(String formula, String marked) {
        if (marked == null) {
            return null;
        }
        boolean begin = hasCondition(formula, "begin");
        boolean end = hasCondition(formula, "end");
        int open = marked.indexOf('[');
        int close = marked.indexOf(']', open + 1);
        if (open >= 0 && close > open) {
            String text = marked.substring(0, open) + marked.substring(open + 1, close) + marked.substring(close + 1);
            return new HighlightedText(text, open, close - 1, begin, end);
        }
        String letters = getLetters(formula);
        int start = letters.isEmpty() ? -1 : (end ? marked.toLowerCase(Locale.ROOT).lastIndexOf(letters.toLowerCase(Locale.ROOT))
                : marked.toLowerCase(Locale.ROOT).indexOf(letters.toLowerCase(Locale.ROOT)));
        if (start < 0) {
            return null;
        }
        return new HighlightedText(marked, start, start + letters.length(), begin, end);
    }

    /**
     * As findHighlightedText, but a word without the rule's letters comes back unmarked.
     */
    public HighlightedText buildHighlightedText(String formula, String marked) {
        HighlightedText text = findHighlightedText(formula, marked);
        if (text == null) {
            String plain = marked != null ? marked.replace("[", "").replace("]", "") : "";
            text = new HighlightedText(plain, 0, 0, hasCondition(formula, "begin"), hasCondition(formula, "end"));
        }
        return text;
    }

    public HighlightedText highlight(String formula, String marked) {
        return buildHighlightedText(formula, marked);
    }

    public HighlightedText getHighlightedText(String formula, String marked) {
        return buildHighlightedText(formula, marked);
    }

    /**
     * The rule as shown: its parts in order, a condition by its short label, with "-" before the
     * text of an end-of-word rule and after the text of a start-of-word rule, and the accent of the
     * stressed or unstressed part over it.
     */
    public RuleTextInfo getRuleTextInfo(String formula) {
        if (formula == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        int type = -1, start = 0, end = 0;
        for (String part : formula.split("\\+")) {
            String name = part.trim().replaceAll("\\(.*?\\)", "");
            int accent = -1;
            if (name.endsWith(",stressed")) {
                accent = 1;
                name = name.substring(0, name.length() - ",stressed".length());
            } else if (name.endsWith(",unstressed")) {
                accent = 2;
                name = name.substring(0, name.length() - ",unstressed".length());
            }
            if (name.equals("begin") || name.equals("end") || name.isEmpty()) {
                continue;
            }
            String shown = isCondition(name) ? conditionLabel(name) : name;
            if (accent != -1 || (type == -1 && !isCondition(name) && end == 0)) {
                start = text.length();
                end = start + shown.length();
                if (accent != -1) {
                    type = accent;
                }
            }
            text.append(shown);
        }
        String shown = text.toString();
        if (hasCondition(formula, "end")) {
            shown = "-" + shown;
        } else if (hasCondition(formula, "begin")) {
            shown = shown + "-";
        }
        return new RuleTextInfo(shown, type, start, end);
    }

    public RuleTextInfo getRuleInfo(String formula) {
        return getRuleTextInfo(formula);
    }

    public RuleTextInfo getRulePattern(String formula) {
        return getRuleTextInfo(formula);
    }

    /**
     * The rule's explanation in the user's language (MediaTranslations of the rule), or the rule as
     * shown when it has none.
     */
    public String getRuleResult(String formula) {
        String result = null;
        if (context != null && formula != null) {
            BaseDatabase db = AlphabetDatabase.getInstance(context);
            Cursor cursor = db.ensureOpen() ? db.database.rawQuery("Select t.Info from MediaTranslations as t Join Media as m on m.MediaID = t.MediaID where m.TypeID = 11 and m.InfoS1 = ? and t.LanguageID = ?",
                    new String[]{formula, String.valueOf(AppUtils.getCurrentIndex(context))}) : null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (result == null) {
            RuleTextInfo info = getRuleTextInfo(formula);
            result = info != null ? info.getText() : "";
        }
        return result;
    }

    /**
     * The letters of a rule: its parts that are not conditions, without accents.
     */
    public String getLetters(String formula) {
        StringBuilder letters = new StringBuilder();
        if (formula != null) {
            for (String part : formula.split("\\+")) {
                String name = clean(part);
                if (!name.equals("begin") && !name.equals("end") && !isCondition(name)) {
                    letters.append(name);
                }
            }
        }
        return letters.toString();
    }

    public final boolean hasCondition(String formula, String condition) {
        if (formula == null) {
            return false;
        }
        ArrayList<String> parts = new ArrayList<>();
        for (String part : formula.split("\\+")) {
            parts.add(clean(part));
        }
        return parts.contains(condition);
    }

    /**
     * A part without its accent and markers.
     */
    public final String clean(String part) {
        return part.trim().replaceAll("\\(.*?\\)", "").replace(",unstressed", "").replace(",stressed", "");
    }

    public final boolean isCondition(String name) {
        for (String condition : CONDITIONS) {
            if (condition.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vowels show the short label of MediaTranslations 56, consonants that of 55.
     */
    public final String conditionLabel(String name) {
        boolean vowel = !name.equals("cons");
        if (context != null) {
            String label = AppUtils.getMediaField(context, "InfoShort", vowel ? 56 : 55);
            if (label != null && !label.isEmpty()) {
                return label;
            }
        }
        return vowel ? "V" : "C";
    }
}
