/*
 * Cuts a phrase into chunks shown as pieces and checks a typed answer. splitPhrase fills chunks
 * and singleWord, splitting on spaces or signs, and a phrase that yields one chunk is cut into
 * random slices instead. buildDisplayChunks runs splitPhrase lazily and formats the chunks for
 * display. matchesAnswer compares an answer with the correct text.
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

public class WordChunkBuilder extends PhraseSource {

    public String[] chunks;
    /**
     * Set when the phrase gave one chunk and chunks now holds slices of it.
     */
    public boolean singleWord;

    public WordChunkBuilder(Context context) {
        super(context);
    }

    public void splitPhrase(WordInfo wordInfo) {
        ArrayList<String> specialChars = getSpecialChars();

        if (wordInfo.getSpacedPhrase() == null || wordInfo.getSpacedPhrase().trim().isEmpty() ||
                wordInfo.getSpacedPhrase().equalsIgnoreCase("NULL")) {
            // Fall back to phrase
            String phrase = wordInfo.getPhrase();

            // Replace list strings with usable split delimiter
            for (String specialChar : specialChars) {
                phrase = phrase.replace(specialChar, specialChar + "#");
            }
            phrase = phrase.replaceAll(" +", "");
            chunks = phrase.split("[#]");
        } else {
            chunks = wordInfo.getSpacedPhrase().split(" ");
        }

        // Remove empties from chunks
        chunks = removeBlanks(chunks, specialChars);

        // Split up the single word
        if (chunks.length == 1) {
            singleWord = true;
            final ArrayList<String> slices = pickRandomSlices(chunks[0]);
            chunks = slices.toArray(new String[slices.size()]);
        }
    }

    /**
     * Two or more slices of a single word are each shown as " * slice * ". Other chunks lose all
     * signs.
     */
    public ArrayList<String> buildDisplayChunks(WordInfo wordInfo) {
        ArrayList<String> displayWords = new ArrayList<String>();
        ArrayList<String> specialChars = getSpecialChars();

        if (chunks == null) {
            splitPhrase(wordInfo);
        }

        ArrayList<String> wordsList = toTrimmedList(chunks);
        for (int i = 0; i < wordsList.size(); i++) {
            String word = wordsList.get(i);
            word = AppUtils.removeSynonyms(context, word, languageId);

            if (singleWord) {
                if (wordsList.size() > 1) {
                    word = " * " + word + " * ";
                }
            } else {
                for (String chars : specialChars) {
                    word = word.replace(chars, "");  // Remove special characters
                }
            }

            displayWords.add(word);
        }

        return displayWords;
    }

    /**
     * Picks min(3, length) distinct random cut points below the length, adds 0 and the length, and
     * skips empty pieces, so slices keep word order. For "house" with cuts {1, 3, 4}, points
     * 0,1,3,4,5 give "h", "ou", "s", "e". A cut at 0 gives one piece fewer, and an empty word
     * gives none.
     */
    public ArrayList<String> pickRandomSlices(String word) {
        String cleanWord = AppUtils.removeSynonyms(context, word, languageId);
        ArrayList<String> slices = new ArrayList<String>();

        int count = 3;
        count = Math.min(count, cleanWord.length());

        HashSet<Integer> slicePoints = new HashSet<Integer>();
        // Ends because count never exceeds the number of possible cut points.
        while (slicePoints.size() < count) {
            final Random random = new Random();
            final int value = random.nextInt(cleanWord.length());
            slicePoints.add(value);
        }

        ArrayList<Integer> points = new ArrayList<Integer>(slicePoints);
        Collections.sort(points);
        points.add(0, 0);
        points.add(cleanWord.length());

        for (int i = 0; i < (points.size() - 1); i++) {
            if (points.get(i).equals(points.get(i + 1))) {
                continue;
            }
            slices.add(cleanWord.substring(points.get(i), points.get(i + 1)));
        }

        return slices;
    }

    public ArrayList<String> toTrimmedList(String[] chunks) {
        String[] clone = chunks.clone();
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

    public String[] getChunksArray() {
        return chunks;
    }

    public boolean isSingleWord() {
        return singleWord;
    }

    /**
     * Removes "*" from the answer when isMarks is set, strips both texts, then compares trimmed
     * text ignoring case. Any exception counts as wrong.
     */
    public boolean matchesAnswer(String user, String right, boolean isMarks) {
        try {
            right = AppUtils.stripWords(context, right, languageId);
            if (isMarks)
                user = user.replaceAll("\\*", "");
            user = AppUtils.stripWords(context, user, languageId);
            return right.trim().equalsIgnoreCase(user.trim());
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Drops entries blank after trimming or equal to a sign, keeping order.
     */
    public String[] removeBlanks(String[] words, ArrayList<String> specialPunctuation) {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(words));
        final Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            final String trimmed = iterator.next().trim();
            if (trimmed.isEmpty() || trimmed.equals(" ") || specialPunctuation.contains(trimmed.trim())) {
                iterator.remove();
            }
        }

        return list.toArray(new String[list.size()]);
    }

}
