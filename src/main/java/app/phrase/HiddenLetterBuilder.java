/*
 * Decides which characters of a phrase are hidden in a fill-in exercise and which letters are
 * offered to fill them. buildHintIndices returns one int per phrase position: -1 marks a hidden
 * letter, -2 a space, and any other value a shown character. collectHiddenLetters reads that list,
 * gathers distinct hidden letters, pads them with shuffled distractors and stores the grouped
 * result in hintLetters for buildHintLetters and getHiddenLetters. The punctuation cache is filled
 * on the first isPunctuation call and reused after that.
 */
package app.phrase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import app.util.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import model.WordInfo;

public class HiddenLetterBuilder extends PhraseSource {

    /**
     * New hidden letters found after twelve are already kept. Duplicates are checked only against
     * those twelve, so a letter can appear here more than once.
     */
    public ArrayList<String> extraLetters;

    /**
     * Sorts case-insensitively, then takes indices 0-2, 6-8, 3-5 and 9-11, skipping any that are
     * missing. Sorted A to L becomes A B C G H I D E F J K L, and entries past index 11 are
     * dropped.
     */
    public ArrayList<String> pickSpreadWords(ArrayList<String> hiddenWords){
        ArrayList<String> sortList = new ArrayList<>();
        ArrayList<String> sortedList = new ArrayList<>();
        sortList.addAll(hiddenWords);
        Collections.sort(sortList, new Comparator<String>() { //sort strings
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        //first group
        int i = 0;
        for(; i < 3; i++){
            if(i < sortList.size())
                sortedList.add(sortList.get(i));
        }
        //third group
        for(i = 6; i < 9; i++){
            if(i < sortList.size())
                sortedList.add(sortList.get(i));
        }
        //second group
        for(i = 3; i < 6; i++){
            if(i < sortList.size())
                sortedList.add(sortList.get(i));
        }
        //fourth group
        for(i = 9; i < 12; i++){
            if(i < sortList.size())
                sortedList.add(sortList.get(i));
        }
        return sortedList;
    }

    /**
     * Reads index i as phrase position i and turns hidden markers on punctuation into shown values
     * 100 to 199. Any exception, such as a list longer than the phrase, is swallowed and keeps
     * earlier changes.
     */
    public final void markRandomHints(WordInfo wordInfo, ArrayList<Integer> pickList) {
        try {
            for (int i = 0; i < pickList.size(); i++) {
                if (pickList.get(i) == -1 && isPunctuation(wordInfo.getPhrase().charAt(i))) {
                    pickList.set(i, new Random().nextInt(100) + 100);
                }
            }
        } catch (Exception ignored){

        }

    }

    public HiddenLetterBuilder(Context context) {
        super(context);
    }

    public ArrayList<Integer> buildHintIndices(WordInfo wordInfo) {
        ArrayList<Integer> pickList = new ArrayList<>();
        ArrayList<Integer> positionsList = new ArrayList<>();
        for (int i = 0; i < wordInfo.getPhrase().length(); i++) {
            positionsList.add(i);
        }
        Collections.shuffle(positionsList); // shuffle the list of positions

        // Overwrites the first n/3 shuffled slots with markers -1000, -999, and so on. The
        // positions they held vanish from the list.
        for (int i = 0; i < positionsList.size() / 3; i++) {
            positionsList.set(i, i - 1000);
        }
        Collections.shuffle(positionsList); // shuffle the list of positions

        // A marker m adds -1 at i = m + 1000, and each surviving position adds itself. This gives
        // n entries, n/3 of them -1; for example, n = 7 gives two hidden markers.
        for (int i = 0; i < wordInfo.getPhrase().length(); i++) {
            for (int j = 0; j < positionsList.size(); j++) {
                if (i == positionsList.get(j) + 1000) {
                    pickList.add(-1);
                } else if (i == positionsList.get(j)) {
                    pickList.add(i);
                }
            }
        }

        // Only the count of -1 entries carries over from the scan. After this shuffle, list index
        // i is read as phrase position i.
        Collections.shuffle(pickList); // shuffle the hint list
        markRandomHints(wordInfo, pickList);

        for (int i = 0; i < wordInfo.getPhrase().length(); i++) {
            Character c = wordInfo.getPhrase().charAt(i);
            if (c == ' ') {
                pickList.set(i, -2);
            }

            // setCustomKey replaces the value under one key, so crash reports keep the last
            // position's value.
            FirebaseCrashlytics.getInstance().setCustomKey("ListenAndWriteFragment", pickList.get(i) + "");
        }

        //check there's one hidden letter
        //but don't show the first character
        if (pickList.size() > 0) {
            // Ensures at least one hidden letter. When no -1 is left, the first character that is
            // neither a space nor punctuation is hidden.
            boolean hasHiddenLetter = false;
            for (Integer hint : pickList) {
                if (hint == -1) {
                    hasHiddenLetter = true;
                    break;
                }
            }
            if (!hasHiddenLetter) {
                for (int i = 0; i < wordInfo.getPhrase().length(); i++) {
                    Character c = wordInfo.getPhrase().charAt(i);
                    if (c != ' ' && !isPunctuation(c)) {
                        pickList.set(i, -1);
                        break;
                    }
                }
            }
        }

        if (!pickList.isEmpty()) {
            // A -1 on tab, line break or code point 8206 is reset to its own index, so it stays
            // shown. Plain spaces are already -2.
            for (int i = 0; i < pickList.size(); i++) {
                if (pickList.get(i) == -1) {
                    if (wordInfo.getPhrase().length() > i && isWhitespace(wordInfo.getPhrase().charAt(i))) {
                        pickList.set(i, i);
                        continue;
                    }
                }
            }
        }

       // Reveals the characters covered by each listed name with a random value from 0 to 999.
       // indexOf is case-sensitive and finds only the first occurrence.
       ArrayList<String> namesList = AppUtils.loadNameList(context);
       if (!namesList.isEmpty()) {
           for(String name: namesList) {
               int startPosition = wordInfo.getPhrase().indexOf(name);
               if (startPosition != -1) {
                   int endPosition = name.length() + startPosition;
                   for (int i = 0; i < pickList.size(); i++) {
                       if (i >= startPosition && i < endPosition) {
                           pickList.set(i, new Random().nextInt(1000));    // reveal this position
                       }
                   }
               }
           }
       }

        return pickList;
    }

    /**
     * hintIndicies needs an entry for every phrase position. From index onward, each hidden letter
     * is kept once, compared case-insensitively. The first twelve go to the hint set and later
     * ones to extraLetters. The method always returns true.
     */
    public boolean collectHiddenLetters(WordInfo wordInfo, ArrayList<Integer> hintIndicies, int index) {
        ArrayList<String> uppercaseLetters = getUpperCaseLetters();

        ArrayList<String> hiddenWords = new ArrayList<>();
        extraLetters = new ArrayList<>();
        int j = 12;    // at most 12 hint letters

        for (int i = index; i < wordInfo.getPhrase().length(); i++) {
            boolean wordExists = false;
             if (hintIndicies.get(i) == -1) {
                 String targetWord = Character.toString(wordInfo.getPhrase().charAt(i));
                 if (hiddenWords.size() > 0) {
                     for (int count = 0; count < hiddenWords.size(); count++) {
                         char a = hiddenWords.get(count).charAt(0);
                         char b = targetWord.charAt(0);
                         if (Character.toLowerCase(a) == Character.toLowerCase(b)) {
                             wordExists = true;
                         }
                     }
                 }

                 if (!wordExists) {
                     if (j > 0) {
                         hiddenWords.add(targetWord);
                         j--;
                     } else {
                         extraLetters.add(targetWord);
                     }
                 }
             }
        }

        // Only when two or more of the twelve slots are free, it adds shuffled UpCase letters not
        // yet present until the slots are full. Nothing is added without a hidden letter or an
        // UpCase row.
        if ((j > 1) && (uppercaseLetters != null)) {
            for (int k = 0; k < uppercaseLetters.size(); k++) {
                boolean wordExists = false;

                if (hiddenWords.size() <= 0) continue;

                if ((j <= 0)) {
                    break;
                }

                for (int count = 0; count < hiddenWords.size(); count++) {
                    char a = hiddenWords.get(count).charAt(0);
                    char b = uppercaseLetters.get(k).charAt(0);
                    if (Character.toLowerCase(a) == Character.toLowerCase(b)) {
                        wordExists = true;
                    }
                }

                String targetWord = uppercaseLetters.get(k);
                if (!wordExists) {
                    hiddenWords.add(targetWord);
                    j--;
                }
            }
        }
        hiddenWords = pickSpreadWords(hiddenWords);
        this.hintLetters = hiddenWords;

        return true;
    }

    /**
     * Matches middle and end signs, apostrophe and hyphen, loaded once per instance. Any exception
     * yields false.
     */
    public boolean isPunctuation(Character target) {
        try {
            if (punctuation == null) {
                punctuation = new ArrayList<>();
                punctuation = AppUtils.getMiddleSigns(context, languageId);
                punctuation.addAll(AppUtils.getEndSigns(context, languageId));
                punctuation.add("\'");
                punctuation.add("-");
            }

            String t = String.valueOf(target);
            if (punctuation.contains(t.trim())) {
                return true;
            }
         } catch (Exception ignored) {

        }

        return false;
    }

    public ArrayList<String> punctuation;
    public ArrayList<String> hintLetters;

    /**
     * All hint letters take the case of the first hidden character; for example, a hidden "H"
     * makes every hint upper case. The list is empty until collectHiddenLetters has stored
     * letters.
     */
    public ArrayList<String> buildHintLetters(WordInfo wordInfo, ArrayList<Integer> hintIndices) {
        boolean isUpperCase = false;
        for (int i = 0; i < hintIndices.size(); i++) {
            if (hintIndices.get(i) == -1) {
                isUpperCase = Character.isUpperCase(wordInfo.getPhrase().charAt(i));
                break;
            }
        }

        ArrayList<String> list = new ArrayList<>();
        if ((hintLetters != null) && (!hintLetters.isEmpty())) {
            for (int i = 0; i < hintLetters.size(); i++) {
                char c = hintLetters.get(i).charAt(0);
                char letter = isUpperCase ? Character.toUpperCase(c) : Character.toLowerCase(c);
                list.add(i, String.valueOf(letter));
            }
        }

        return list;
    }

    public ArrayList<String> getHiddenLetters() {
        return hintLetters;
    }

    public ArrayList<String> getExtraLetters() {
        return extraLetters;
    }

    /**
     * Compares the last typed character with the phrase character at wrongLetterIndex, ignoring
     * case. editable must not be empty.
     */
    public boolean matchesLastLetter(WordInfo wordInfo, CharSequence editable, int wrongLetterIndex) {
        char letterTyped = editable.charAt(editable.length() - 1);    // fetch the last typed letter
        char correctLetter = wordInfo.getPhrase().charAt(wrongLetterIndex);

        final char lowercaseTyped = Character.toLowerCase(letterTyped);
        final char lowercaseCorrect = Character.toLowerCase(correctLetter);

        return (lowercaseTyped == lowercaseCorrect);
    }

    public final boolean isWhitespace(Character character) {
        return character == ' ' ||
                character == '\t' ||
                character == '\r' ||
                character == '\n' ||
                Integer.valueOf(character) == 8206;
    }

}
