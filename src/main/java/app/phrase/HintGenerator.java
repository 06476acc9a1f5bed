/*
 * Picks one word from a phrase, records where it sits in the text, and builds the letter hints
 * used to type it. parseWords splits the phrase and passes the tokens to pickWord, which sets
 * word, start and end. buildHints then fills hintLetters, ordered by selectHints, and
 * hiddenLetters from a given letter of that word onward. matchLength and matchesAt check typed
 * input against word, caseHint switches the hint case or rebuilds the hints, and maskText renders
 * the phrase as HTML with the untyped letters hidden. All state lives in public fields, so
 * pickWord must run before anything that reads word.
 */
package app.phrase;

import android.content.Context;

import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import model.WordInfo;
import app.util.AppUtils;

public class HintGenerator extends PhraseSource {

    /**
     * Signs loaded for the superclass's language id; pickWord strips one of them from either end
     * of the chosen word.
     */
    public final ArrayList<String> punctuation;

    /**
     * Character range of the chosen word in the phrase; end is start plus the letter count, less
     * one when a trailing sign is stripped.
     */
    public int start = 0, end = 0;
    public String word = "";
    /**
     * Input checked by the latest matchLength call; null until the first call, which makes that
     * call check the whole input.
     */
    public CharSequence remaining;
    public ArrayList<String> hintLetters;
    public ArrayList<String> hiddenLetters;
    /**
     * Input length already checked by matchLength, so a later call only looks at characters
     * appended after it.
     */
    public int consumed = 0;


    public HintGenerator(Context context) {
        super(context);

        punctuation = AppUtils.getEndSigns(context, languageId);
    }

    public ArrayList<String> selectHints(ArrayList<String> list) {
        // Works on a copy so the caller's list keeps its order; sorting ignores case so upper and
        // lower forms of a letter sit together.
        ArrayList<String> sorted = new ArrayList<>(list);

        //Sort data
        java.util.Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        // Only the first twelve sorted entries are used; for eight entries a to h the result is a,
        // b, c, g, h, d, e, f.
        ArrayList<String> hintLetters = new ArrayList<>();

        // Groups of three are taken in the order 0-2, 6-8, 3-5, 9-11
        for (int i = 0; i < 3; i++) {
            if (i < sorted.size()) {
                hintLetters.add(sorted.get(i));
            }
        }

        for (int i = 6; i < 9; i++) {
            if (i < sorted.size()) {
                hintLetters.add(sorted.get(i));
            }
        }

        for (int i = 3; i < 6; i++) {
            if (i < sorted.size()) {
                hintLetters.add(sorted.get(i));
            }
        }

        for (int i = 9; i < 12; i++) {
            if (i < sorted.size()) {
                hintLetters.add(sorted.get(i));
            }
        }

        return hintLetters;
    }

    public int matchLength(CharSequence sequence, int index) {
        int res = 0;

        try {
            if (remaining == null) {
                remaining = sequence.subSequence(0, sequence.length());
            } else {
                // Later calls skip the already consumed prefix and check only the newly appended
                // characters.
                remaining = sequence.subSequence(consumed, sequence.length());
            }
            consumed = sequence.length();

            if (remaining == null)
                return res;
            if (remaining.length() <= 0)
                return res;

            // Spaces are skipped without moving index; index advances only on a match, so it
            // follows the position in word.
            for (int i = 0; i < remaining.length(); i++) {
                if (remaining.subSequence(i, i + 1).charAt(0) != ' ') {
                    if (matchesAt(remaining.subSequence(i, i + 1), index)) {
                        res++;
                        index++;
                    } else {
                        // A mismatch returns one less than the matches so far, so a wrong first
                        // character gives -1 and two matches then a miss give 1.
                        return res - 1;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return res;
    }

    /**
     * Compares, ignoring case, the last character of sequence with word at index + 1, so index
     * points one before the letter checked; null or empty input gives false.
     */
    public final boolean matchesAt(CharSequence sequence, int index) {
        boolean res = false;

        if (sequence != null) {
            if (sequence.length() > 0) {
                res = Character.toLowerCase(word.charAt(index + 1)) ==
                        Character.toLowerCase(sequence.charAt(sequence.length() - 1));
            }
        }

        return res;
    }

    public final void pickWord(WordInfo word, final ArrayList<String> words) {
        if(words.size() > 1) {
            ArrayList<String> listNames = AppUtils.loadNameList(context);
            String w;
            boolean shouldGetWord;
            ArrayList<String> candidates = new ArrayList<>();
            for (String c : words) {
                // Blank tokens, such as the empty last token parseWords always adds, are never
                // candidates.
                if (!c.trim().isEmpty() && !listNames.contains(c)) candidates.add(c);
            }
            if (candidates.isEmpty()) {
                for (String c : words) {
                    if (!c.trim().isEmpty()) candidates.add(c);
                }
            }
            // Draws again until the word is a non-empty word outside the name list, or any
            // non-empty word when all of them are names.
            do {
                // A draw outside the candidates is repeated; when candidates is empty the first
                // draw is kept.
                w = words.get(new Random().nextInt(words.size()));
                shouldGetWord = !candidates.isEmpty() && !candidates.contains(w);
            } while (shouldGetWord);
            this.word = w;
            // The first whole-word occurrence is used, so a word that appears twice maps to its
            // first place.
            String text = word.getText();
            start = text.indexOf(this.word);
            int found = start;
            // A hit counts only when bounded by the text edge, a space or a comma; if none
            // qualifies, start keeps the first plain indexOf result, which can be -1.
            while (found >= 0 && !isWordAt(text, found, this.word.length())) {
                found = text.indexOf(this.word, found + 1);
            }
            if (found >= 0) start = found;
            // Only characters that countLetters keeps add to the range, e.g. oui gives end = start
            // + 3.
            end = start + countLetters(this.word);
        } else {
            // With zero or one token the whole text is the word and the range covers all of it.
            start = 0;
            end = word.getText().length();
            this.word = word.getText();
        }

        // Only one sign is removed at each end; start and end shift by one so the range stays on
        // the letters.
        if (startsWithPunctuation(this.word)) {
            this.word = this.word.substring(1);
            start++;
        }

        if (endsWithPunctuation(this.word)) {
            this.word = this.word.substring(0, this.word.length() - 1);
            end--;
        }

        // Draws again when stripping left nothing, e.g. a token made of a single sign; a one-token
        // phrase is not retried.
        if (this.word.trim().isEmpty() && words.size() > 1) {
            pickWord(word, words);
        }
    }

    /**
     * True when the text edge, a space or a comma sits on each side of the length characters
     * starting at pos.
     */
    private boolean isWordAt(String text, int pos, int length) {
        int after = pos + length;
        return (pos == 0 || text.charAt(pos - 1) == ' ' || text.charAt(pos - 1) == ',')
                && (after >= text.length() || text.charAt(after) == ' ' || text.charAt(after) == ',');
    }

    /**
     * Skips the control and format characters Java treats as identifier-ignorable, so zero-width
     * characters do not lengthen a word.
     */
    public int countLetters(String word) {
        int res = 0;

        for (char r : word.toCharArray())
            if (!Character.isIdentifierIgnorable(r))
                res++;

        return res;
    }


    /**
     * Returns 1 or 0 when the hints are switched to upper or lower case, and -1 otherwise; an
     * exception, such as an index past the text, falls through to return whatever res holds then.
     */
    public int caseHint(WordInfo word, int mLetterIndex, int mAdditionalValue, int level) {
        int res = -1;

        if (mLetterIndex != -1) {
            try {
                // A lowercase letter followed by an uppercase one means the next letter needs
                // capitals, so every hint is uppercased and the set reordered.
                if ((mLetterIndex + 1) < word.getText().length() &&
                        Character.isLowerCase(word.getText().charAt(mLetterIndex)) &&
                        Character.isUpperCase(word.getText().charAt(mLetterIndex + 1))) {
                    res = 1;
                    if (hintLetters != null) {
                        if (hintLetters.size() > 0) {
                            for (int i = 0; i < hintLetters.size(); i++) {
                                char sign = hintLetters.get(i).charAt(0);
                                sign = Character.toUpperCase(sign);
                                hintLetters.set(i, String.valueOf(sign));
                            }

                            hintLetters = selectHints(hintLetters);
                        }
                    }
                    return res;
                } else if ((Character.isUpperCase(word.getText().charAt(mLetterIndex + mAdditionalValue)) ||
                        String.valueOf(word.getText().charAt(mLetterIndex + mAdditionalValue)).equals("'")) &&
                        ((Character.isLowerCase(word.getText().charAt(mLetterIndex + mAdditionalValue + 1)) ||
                                String.valueOf(word.getText().charAt(mLetterIndex + mAdditionalValue + 1)).equals("'")))) {
                    // Reached when the character at mLetterIndex + mAdditionalValue is uppercase
                    // or an apostrophe and the next one is lowercase or an apostrophe; hints
                    // switch to lowercase.
                    res = 0;
                    if (hintLetters != null) {
                        if (hintLetters.size() > 0) {
                            for (int i = 0; i < hintLetters.size(); i++) {
                                char sign = hintLetters.get(i).charAt(0);
                                sign = Character.toLowerCase(sign);
                                hintLetters.set(i, String.valueOf(sign));
                            }
                            hintLetters = selectHints(hintLetters);
                        }
                    }
                    return res;
                } else if (mLetterIndex + mAdditionalValue + 1 ==
                        hintLetters.size() * ((mLetterIndex + mAdditionalValue + 1) / 12)) {
                    // Reached when n = mLetterIndex + mAdditionalValue + 1 equals the hint count
                    // times n / 12; with twelve hints that holds for n = 12, 24 and so on, after
                    // each full set.
                    if (hiddenLetters.size() > 0) {
                        if (level == 0) {
                            // Hints are rebuilt from the next letter only while letters remain
                            // hidden and level is 0; the result then tells whether that letter of
                            // word is uppercase.
                            if (buildHints(mLetterIndex + 1)) {
                                try {
                                    boolean isUpper = Character.isUpperCase(this.word.charAt(mLetterIndex + 1));
                                    res = 0;

                                    if (isUpper) {
                                        res = 1;
                                    }

                                } catch (Exception ignored) {
                                }

                                return res;
                            } else {
                                return res;
                            }
                        }
                    }

                }
            } catch (Exception ignored) {
            }
        }

        return res;
    }

    public String maskText(WordInfo word, int mWordStart, int mLetterIndex, int mWordEnd) {
        String result = "";
        String maskColor = context.getResources().getString(R.color.text_type_0_color);
        // Moves the threshold one place when the character after the current letter is an
        // apostrophe, so the orange marker lands on the letter after it rather than on the
        // apostrophe, which is never masked.
        int inputTextLength = mWordStart + mLetterIndex + 1 < word.getText().length() &&
                word.getText().charAt(mWordStart + mLetterIndex + 1) == '\'' ?
                mWordStart + 1 : mWordStart;

        // Characters in [mLetterIndex, mWordEnd) past the threshold become underscores, the first
        // orange and the rest in the mask color; e.g. bonjour with 0, 0, 7 gives b, an orange
        // underscore, then five masked ones.
        for (int i = 0; i < word.getText().length(); i++) {
            if (i >= mLetterIndex && i < mWordEnd) {
                if (i > (inputTextLength + mLetterIndex) && word.getText().charAt(i) != '\'') {
                    if (i - 1 == inputTextLength + mLetterIndex) {
                        result += "<font color='#FF9800'>_</font>";
                    } else {
                        result += "<font color='" + maskColor + "'>_</font>";
                    }
                } else {
                    result += String.valueOf(word.getText().charAt(i));
                }
            } else {
                result += String.valueOf(word.getText().charAt(i));
            }
        }

        return result;
    }

    public boolean buildHints(int letterIndex) {
        ArrayList<String> letters = getUpperCaseLetters();

        ArrayList<String> selectedLetters = new ArrayList<>();
        hiddenLetters = new ArrayList<>();

        int targetSize = 12;

        // Walks word from letterIndex, skipping apostrophes and ignorable characters; the first
        // twelve distinct letters, compared ignoring case, become hints and later new letters go
        // to hiddenLetters.
        for (int i = letterIndex; i < word.length(); i++) {
            String s = Character.toString(word.charAt(i));

            boolean found = false;

            if (!s.trim().equalsIgnoreCase("'")) {
                if (!Character.isIdentifierIgnorable(word.charAt(i))) {
                    if (selectedLetters.size() > 0) {
                        for (int j = 0; j < selectedLetters.size(); j++) {
                            Character c1 = s.charAt(0);
                            Character c2 = selectedLetters.get(j).charAt(0);

                            if (c1.charValue() == Character.toLowerCase(c2.charValue()) ||
                                    c1.charValue() == Character.toUpperCase(c2.charValue())) {
                                found = true;
                            }
                        }
                    }

                    if (!found) {
                        if (targetSize > 0) {
                            selectedLetters.add(s);
                            targetSize--;
                        } else {
                            hiddenLetters.add(s);
                        }
                    }
                }
            }
        }

        // Filling runs only with two or more free slots and at least one letter chosen, so eleven
        // distinct letters stay eleven hints. Missing letters from getUpperCaseLetters fill in
        // list order, lowercased when word starts lowercase; e.g. été gives é and t plus ten
        // fillers.
        if (targetSize > 1 && letters != null) {
            for (int i = 0; i < letters.size(); i++) {
                if (selectedLetters.size() > 0 && targetSize > 0) {
                    boolean present = false;
                    for (int j = 0; j < selectedLetters.size(); j++) {
                        Character c1 = letters.get(i).charAt(0);
                        Character c2 = selectedLetters.get(j).charAt(0);

                        if (c1 == Character.toLowerCase(c2) ||
                                c1 == Character.toUpperCase(c2)) {
                            present = true;
                        }
                    }

                    String letterToAdd = letters.get(i);
                    if (!present) {
                        if (targetSize > 0) {
                            if (Character.isLowerCase(word.charAt(0))) {
                                char c = Character.toLowerCase(letters.get(i).charAt(0));
                                letterToAdd = String.valueOf(c);
                            }
                            selectedLetters.add(letterToAdd);
                            targetSize--;
                        }
                    }
                }
            }
        }

        // hiddenLetters was reset at the top of this call, and the result is true on every path.
        hintLetters = selectHints(selectedLetters);

        return true;
    }

    /**
     * True when the string ends with any sign in punctuation; an exception, for example from a
     * null argument, gives false.
     */
    public boolean endsWithPunctuation(String string) {
        boolean result = false;

        try {
            for (String s : punctuation) {
                if (string.endsWith(s)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Same check as endsWithPunctuation, applied to the start of the string.
     */
    public boolean startsWithPunctuation(String string) {
        boolean result = false;

        try {
            for (String s : punctuation) {
                if (string.startsWith(s)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Splits on spaces and commas, dropping blank tokens except the last, which is always added;
     * oui, gives oui and an empty token, so even that one word takes pickWord's multi-token path.
     */
    public void parseWords(WordInfo text) {
        ArrayList<String> mWords = new ArrayList<>();

        String nextWord = "";

        for (int i = 0; i < text.getText().length(); i++) {
            if (text.getText().charAt(i) != ' ' && text.getText().charAt(i) != ',') {
                nextWord += text.getText().charAt(i);
            } else {
                if (!nextWord.trim().isEmpty()) {
                    mWords.add(nextWord);
                }
                nextWord = "";
            }
        }

        mWords.add(nextWord);

        pickWord(text, mWords);
    }

    public int getEnd() {
        return end;
    }

    public String getWord() {
        return word;
    }

    public ArrayList<String> getHintLetters() {
        return hintLetters;
    }

    public ArrayList<String> getHiddenLetters() {
        return hiddenLetters;
    }

    public int getStart() {
        return start;
    }
}
