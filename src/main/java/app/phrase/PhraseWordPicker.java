/*
 * Splits a target phrase into words and picks distractor words for a word-choice exercise.
 * parseWords or parseAndSetWords must run first to fill words. pickPhraseWords then draws words
 * from random phrases of the same level and rejects target words, their synonyms and repeats.
 * getWordsFor returns the target words and getTranslatedWords the distractors, both case-adjusted
 * per language and stripped of signs.
 */
package app.phrase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import app.util.AppUtils;
import model.WordInfo;

public class PhraseWordPicker extends PhraseSource {

    // Lower and upper bounds of the number of picked words
    private static final int WORD_SET_3 = 3;
    private static final int WORD_SET_MAX = 7;

    /**
     * Null until parsed, and while null pickPhraseWords adds no words.
     */
    public String[] words;

    /**
     * Drops each character equal to a middle or end sign; for example, "you." becomes "you" when
     * "." is a sign.
     */
    public String filterLetters(String oldString) {
        String finalString = "";
        for (int i = 0; i < oldString.length(); i++) {
            Character c = oldString.charAt(i);
            if (isNotSpecial(c)) {
                finalString += Character.toString(c);
            }
        }

        return finalString;
    }

    public String[] pickPhraseWords() {
        String phrase = fetchRandomPhrases(10);
        ArrayList<String> specialChars = getSpecialChars();

        // No-space languages are read from the spaced PhraseSpace column (see fetchRandomPhrases),
        // so the pool is split on spaces for every language.
        String[] strings = phrase.split(" ");

        strings = removeBlanks(strings, specialChars);

        // Clamps the target's word count to 3..7. A 5-word phrase asks for 5 words, a 1-word
        // phrase for 3 and a 10-word phrase for 7.
        int minWords = Math.max(WORD_SET_3, (words != null && words.length > 0) ? words.length : 0);
        minWords = Math.min(minWords, WORD_SET_MAX);

        final ArrayList<String> questionList = new ArrayList<>(Arrays.asList(strings));
        Collections.shuffle(questionList, new Random());

        // The loop stops at count + 1 words, which is minWords for a large enough pool and
        // otherwise pool size minus one. For example, pool 4 with minWords 5 gives count 2, so
        // three words. An empty pool leaves count negative, and the loop simply runs out.
        final int count = ((questionList.size() < minWords) ? questionList.size() - 1 : minWords) - 1;
        final HashSet<String> excludedWords = getExcludedWords(specialChars);

        /// find and add the words
        final ArrayList<String> resultList = new ArrayList<>();
        // Every comparison goes through containsWord, which removes signs and ignores case.
        for (int i = 0; i < questionList.size(); i++) {
            final String word = questionList.get(i);
            if (AppUtils.isWithoutLetters(word)) {
                // skip words without letters
            } else if (words != null) {
                if (containsWord(word, new ArrayList<>(Arrays.asList(words)))) {
                    continue;
                }

                if (containsWord(word, new ArrayList<>(excludedWords))) {
                    continue;
                }

                if (containsWord(word, resultList)) {
                    continue;
                }

                resultList.add(word);
                if (resultList.size() - 1 == count) {
                    break;
                }
            }
        }

        strings = resultList.toArray(new String[resultList.size()]);

        return strings;
    }

    /**
     * Without a usable spaced phrase, it puts "#" after each sign, removes all spaces and splits
     * on "#", so only signs separate words. "Hi, you." gives "Hi," and "you.", while "good day"
     * becomes "goodday". "NULL" in any case counts as missing.
     */
    public final void parseWords(WordInfo wordInfo) {
        ArrayList<String> SPECIAL_PUNCTUATION = getSpecialChars();

        if (wordInfo.getSpacedPhrase() == null || wordInfo.getSpacedPhrase().trim().isEmpty() ||
                wordInfo.getSpacedPhrase().equalsIgnoreCase("NULL")) {

            // Fall back to phrase
            String phrase = wordInfo.getPhrase();

            // Replace list strings with usable split delimiter
            for (String specialChar : SPECIAL_PUNCTUATION) {
                phrase = phrase.replace(specialChar, specialChar + "#");
            }
            phrase = phrase.replaceAll(" +", "");
            String[] strings = phrase.split("[#]");
            words = strings;
        } else {
            words = wordInfo.getSpacedPhrase().split(" ");
        }

        // remove empties from words string array
        words = removeBlanks(words, SPECIAL_PUNCTUATION);
    }

    public PhraseWordPicker(Context context) {
        super(context);
    }

    /**
     * Each call draws a fresh random set, and the result stays empty until words is parsed.
     */
    public ArrayList<String> getTranslatedWords() {
        ArrayList<String> displayWords = new ArrayList<String>();

        ArrayList<String> specialChars = getSpecialChars();
        String[] sample = pickPhraseWords();
        ArrayList<String> wordsList = toWordList(sample);

        for (int i = 0; i < wordsList.size(); i++) {
            String word = wordsList.get(i);
            word = AppUtils.stripWords(context, word, languageId);

            for (String chars : specialChars) {
                word = word.replace(chars, "");   // Remove special characters
            }

            displayWords.add(word);
        }

        return displayWords;
    }
    
    /**
     * Parses only on first use; later calls reuse words even for another wordInfo.
     */
    public ArrayList<String> getWordsFor(WordInfo wordInfo) {
        ArrayList<String> displayWords = new ArrayList<String>();
        ArrayList<String> specialChars = getSpecialChars();

        if (words == null) {
            parseWords(wordInfo);
        }

        ArrayList<String> wordsList = toWordList(words);

        for (int i = 0; i < wordsList.size(); i++) {
            String word = wordsList.get(i);
            word = AppUtils.removeSynonyms(context, word, languageId);

            for (String chars : specialChars) {
                word = word.replace(chars, "");   // Remove special characters
            }

            displayWords.add(word);
        }

        return displayWords;
    }

    /**
     * Skips characters that Character.isIdentifierIgnorable reports, such as most control
     * characters, so the result can be below word.length().
     */
    public int countLetters(String word) {
        int length = 0;
        char[] chars = word.toCharArray();
        for (char c : chars) {
            if (!Character.isIdentifierIgnorable(c)) length++;
        }

        return length;
    }

    /**
     * Works on a copy, so the array passed in, often words, keeps its case.
     */
    public ArrayList<String> toWordList(String[] phrase) {
        String[] clone = phrase.clone();
        for (int i = 0; i < clone.length; i++) {
            String word = clone[i];
            clone[i] = AppUtils.toLowerCaseIf(word, languageId);
        }
        return new ArrayList<String>(Arrays.asList(clone));
    }

    public ArrayList<String> getSpecialChars() {
        ArrayList<String> specialPunctuation = new ArrayList<String>();
        specialPunctuation.addAll(AppUtils.getMiddleSigns(context, languageId));
        specialPunctuation.addAll(AppUtils.getEndSigns(context, languageId));

        return specialPunctuation;
    }

    /**
     * Only for targets of two or more words. It adds each word's synonyms and the shared ones; an
     * exception keeps what was added before it.
     */
    public HashSet<String> getExcludedWords(ArrayList<String> specialPunctuation) {
        final HashSet<String> excludedWords = new HashSet<>();
        if (words != null && words.length > 1) {
            try {
                for (String word : words) {
                    excludedWords.addAll(AppUtils.getSynonyms(context, word, languageId));
                }
                excludedWords.addAll(AppUtils.findSynonymWordsForAll(context, words, specialPunctuation, languageId));
            } catch (Exception ignored) {
            }
        }

        return excludedWords;
    }

    /**
     * Both sides are trimmed and freed of signs before an equalsIgnoreCase test. A null or empty
     * list, or any exception, gives false.
     */
    public boolean containsWord(String word, ArrayList<String> phraseWords) {
        try {
            if (phraseWords != null && phraseWords.size() > 0) {
                word = filterLetters(word.trim());
                for (String syn : phraseWords) {
                    if (word.equalsIgnoreCase(filterLetters(syn.trim()))) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Loads the sign lists on every call and compares the character with each non-blank sign as a
     * whole string, so a sign of two or more characters never matches.
     */
    public boolean isNotSpecial(Character target) {
        ArrayList<String> wordsList = new ArrayList<String>();
        wordsList.addAll(AppUtils.getEndSigns(context, languageId));
        wordsList.addAll(AppUtils.getMiddleSigns(context, languageId));

        for (String syn : wordsList) {
            if (syn.trim().length() <= 0) {
                continue;
            }

            if (String.valueOf(target).equals(syn)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps order and drops entries that are blank after trimming or that equal a sign on their
     * own.
     */
    public String[] removeBlanks(String[] words, ArrayList<String> SPECIAL_PUNCTUATION) {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(words));
        final Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            final String trimmed = iterator.next().trim();
            if (trimmed.isEmpty() || trimmed.equals(" ") || SPECIAL_PUNCTUATION.contains(trimmed.trim())) {
                iterator.remove();
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Like parseWords, but only middle signs split the text and are removed, so end signs stay
     * attached to words. Returns the new words.
     */
    public String[] parseAndSetWords(WordInfo wordInfo) {
        ArrayList<String> SPECIAL_PUNCTUATION = new ArrayList<>(AppUtils.getMiddleSigns(context, languageId));

        if (wordInfo.getSpacedPhrase() == null || wordInfo.getSpacedPhrase().trim().isEmpty() ||
                wordInfo.getSpacedPhrase().equalsIgnoreCase("NULL")) {

            // Fall back to phrase
            String phrase = wordInfo.getPhrase();

            // Replace array with usable split delimiter
            for (String specialChar : SPECIAL_PUNCTUATION) {
                phrase = phrase.replace(specialChar, specialChar + "#");
            }
            phrase = phrase.replaceAll(" +", "");
            String[] strings = phrase.split("[#]");
            words = strings;
        } else {
            words = wordInfo.getSpacedPhrase().split(" ");
        }

        // remove empties from words string array
        words = removeBlanks(words, SPECIAL_PUNCTUATION);

        return words;
    }

}
