package app.phrase;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import model.WordInfo;
import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.util.AppUtils;
import app.util.PlacementTest;

/**
 * Builds practice phrases for the current language by splitting source text on the language's
 * middle and end signs, or on spaces where the language has no phrase spaces.
 */
public class PhraseGenerator extends PhraseSource {

    /**
     * Put on both sides of a phrase in bullet mode; matchesPhrase can strip the '*' again.
     */
    public final String bulletSeparator = " * ";

    public PhraseGenerator(Context context) {
        super(context);
    }

    /**
     * PREVERI DA NE VSEBUJE PREPOVEDANIH ZNAKOV --
     */
    public String keepAllowedChars(String phrase) {
        // Keeps only characters that are not single-character signs; if '.' is a sign, "ab.c"
        // gives "abc". isAllowedChar rebuilds the sign list for every character, so cost grows
        // with text length times sign count.
        String newPhrase = "";//za vsako crko preverjam da ni med prepovedanimi
        for (int i = 0; i < phrase.length(); i++) {
            if (isAllowedChar(phrase.charAt(i))) {
                newPhrase += Character.toString(phrase.charAt(i));
            }
        }
        return newPhrase;
    }

    /**
     * Without bullets, returns up to 3..7 phrases, none equal to a word in words, a synonym of one
     * or another result. With bullets, every distinct piece not equal to a word is kept and no
     * count applies.
     */
    public String[] pickPhrases(String[] words, int bookId, boolean putInBullets) { //words can specify the number of phrases
        int nrPhrases;
        String allPhrases = "";
        // book 11 takes its phrases from the phrase translations
        if (bookId == 11)
            allPhrases = loadPhraseTranslations(5);
        else
            allPhrases = fetchRandomPhrases(10);

        ArrayList<String> prohibited = getExcludedWords();
        String[] properPhrases;
        String allPhrasesWithIg = allPhrases;

        if (AppUtils.hasNoPhraseSpaces(context, languageId)) {
            properPhrases = allPhrases.split(" ");
        } else {
            for (String ig : prohibited) {
                // Appends '#' after every sign so the sign stays at the end of its piece; a '#'
                // already in the text also splits.
                allPhrasesWithIg = allPhrasesWithIg.replace(ig, ig + "#"); //mark the end of each separator so the text can be split on it
            }
            // Spaces go before the split, so no piece contains a space.
            allPhrasesWithIg = allPhrasesWithIg.replaceAll(" +", ""); //spaces are dropped before splitting
            properPhrases = allPhrasesWithIg.split("#");

        }

        // Drops empty pieces and pieces that are only a sign.
        properPhrases = removeExcluded(properPhrases, prohibited);

        // A single phrase, or bullet mode, is cut into random fragments, and 3..5 of them are
        // kept.
        if (properPhrases.length == 1 || putInBullets) {
            ArrayList<String> phraseList = new ArrayList<String>();
            if (properPhrases.length > 1) {
                for (int i = 0; i < properPhrases.length; i++) {
                    phraseList.addAll(randomSubstrings(properPhrases[i]));
                }
            } else if (properPhrases.length == 1) {
                phraseList = randomSubstrings(properPhrases[0]);
            }

            Collections.shuffle(phraseList, new Random()); // shuffle them up
            Random rn = new Random();
            // nextInt(3) gives 0..2, so nr is 3, 4 or 5.
            int nr = rn.nextInt(3) + 3; // 3-5 phrases
            if (phraseList.size() < nr) {
                // With 4 fragments and nr 5, nr becomes 4.
                nr = phraseList.size();
            }
            ArrayList<String> shortPhraseList = new ArrayList<String>(phraseList.subList(0, nr));
            properPhrases = shortPhraseList.toArray(new String[shortPhraseList.size()]);
        }

        //check the length of words parameter
        if (words != null && words.length > 0) {
            nrPhrases = words.length;
        } else { //if words is not defined
            nrPhrases = 0;
        }

        //the number of phrases is only bounded when they are not put in bullets
        if (!putInBullets) {
            // Clamps to 3..7: no words gives 3, ten words give 7.
            nrPhrases = Math.min(Math.max(3, nrPhrases), 7);//can be between 3 to 7 phrases
        }

        ArrayList<String> otherPhrases = new ArrayList<String>(Arrays.asList(properPhrases)); //other phrases
        Collections.shuffle(otherPhrases, new Random()); // shuffle them up
        if (otherPhrases.size() < nrPhrases) {
            // With 5 phrases and nrPhrases 7, this becomes 5.
            nrPhrases = otherPhrases.size();
        }

        // Stays empty unless words has at least two entries.
        HashSet<String> prohibitedWords = collectExcludedSet(prohibited, words);

        ArrayList<String> valid = new ArrayList<String>();
        int found = 0;
        for (int i = 0; i < otherPhrases.size(); i++) { //remove bad ones

            String w = otherPhrases.get(i);
            boolean allowed = true;

            if (!putInBullets) {

                if (AppUtils.isWithoutLetters(w)) //check for forbidden chars
                {
                    allowed = false;
                } else {
                    // Compares after trimming, dropping sign characters and ignoring case.
                    if (containsNormalized(w, words == null ? null : new ArrayList<String>(Arrays.asList(words)))) {
                        allowed = false; //not allowed - it is not acceptable
                    } else {
                        if (containsNormalized(w, new ArrayList<String>(prohibitedWords))) {
                            allowed = false; //not allowed - it is not acceptable
                        } else {
                            if (containsNormalized(w, valid)) {
                                allowed = false;
                            }

                        }

                    }
                }
            } else { //phrases go in bullets
                allowed = !containsNormalized(w, valid) //not containing repetitions
                        && !containsNormalized(w, words == null ? null : new ArrayList<String>(Arrays.asList(words)));
            }

            //all the above have been passed
            if (allowed) {
                valid.add(w);
                // Only the non-bullet path counts, so bullet mode runs through the whole list.
                if (!putInBullets) {
                    found++;
                    if (found == nrPhrases) {
                        break; //we have enough of phrases
                    }
                }
            }

        }

        return valid.toArray(new String[valid.size()]);
    }

    /**
     * Uses getSpacedPhrase() split on spaces when it holds text; otherwise splits getPhrase() on the signs.
     */
    public String[] splitPhrases(WordInfo word) {
        ArrayList<String> prohibited = getExcludedWords();//forbidden tokens
        String[] properPhrases;
        // A literal "NULL" string counts as absent, like null or blank.
        if (word.getSpacedPhrase() == null || word.getSpacedPhrase().trim().isEmpty() || word.getSpacedPhrase().equalsIgnoreCase("NULL")) { //split on the separators

            String wordWithIg = word.getPhrase();
            for (String ig : prohibited) {
                wordWithIg = wordWithIg.replace(ig, ig + "#"); //mark the end of each separator so the text can be split on it
            }
            wordWithIg = wordWithIg.replaceAll(" +", ""); //spaces are dropped before splitting
            properPhrases = wordWithIg.split("#");

        } else {
            properPhrases = word.getSpacedPhrase().split(" ");
        }

        return removeExcluded(properPhrases, prohibited); //delete the unwanted ones
    }

    /**
     * Picks phrases, lower-cases them where the language requires it, then strips them. Bullet
     * mode skips blank results and wraps the rest; otherwise every sign is removed.
     */
    public ArrayList<String> generatePhrases(String[] phrasesBaza, int index, boolean bullets) {
        ArrayList<String> res = new ArrayList<>();

        ArrayList<String> prohibited = getExcludedWords();
        String[] properPhrases = pickPhrases(phrasesBaza, index, bullets);
        ArrayList<String> listOfPhrases = decodeEach(properPhrases);

        for (int i = 0; i < listOfPhrases.size(); i++) { //for each phrase
            String ph = AppUtils.stripWords(context, listOfPhrases.get(i), languageId);

            if (bullets) {
                if (ph.trim().isEmpty()) {
                    continue;
                }
                ph = bulletSeparator + ph + bulletSeparator;
            } else {
                //delete from each phrase, if it contains some of prohibited tokens
                for (String s : prohibited) {
                    ph = ph.replace(s, "");
                }
            }

            res.add(ph);
        }

        return res;
    }

    /**
     * Same as generatePhrases, but for given words and with synonyms removed.
     */
    public ArrayList<String> translateList(String[] words, boolean bullets) {
        ArrayList<String> res = new ArrayList<>();
        ArrayList<String> prohibited = getExcludedWords();
        ArrayList<String> listOfPhrases = decodeEach(words);

        //phrases are returned with bullets or without
        for (int i = 0; i < listOfPhrases.size(); i++) { //for each phrase
            String ph = AppUtils.removeSynonyms(context, listOfPhrases.get(i), languageId);
            if (bullets) {
                // A lone phrase is never wrapped, and a blank lone phrase is still returned.
                if (listOfPhrases.size() > 1) {
                    if (ph.trim().isEmpty()) {
                        continue;
                    }
                    ph = bulletSeparator + ph + bulletSeparator;
                }
            } else {
                //delete from each phrase, if it contains some of prohibited tokens
                for (String s : prohibited) {
                    ph = ph.replace(s, "");
                }
            }
            res.add(ph);
        }

        return res;
    }

    /**
     * Cuts the phrase into up to four consecutive pieces that join back into it. For "abcdef" with
     * cuts {1,4,5}, bounds [0,1,4,5,6] give "a", "bcd", "e", "f". An empty phrase gives an empty
     * list.
     */
    public ArrayList<String> randomSubstrings(String phraseIn) {

        String phrase = AppUtils.removeSynonyms(context, phraseIn, languageId);
        ArrayList<String> res = new ArrayList<String>();
        // A phrase shorter than three characters gets one cut per character.
        int nrLetters = Math.min(3, phrase.length());

        HashSet<Integer> piki = new HashSet<Integer>();//take up to three different random numbers
        // The set rejects repeats, so this loops until nrLetters distinct positions are drawn.
        while (piki.size() < nrLetters) {
            Random rn = new Random();
            piki.add(rn.nextInt(phrase.length()));
        }

        ArrayList<Integer> indices = new ArrayList<Integer>(piki);//cut positions
        Collections.sort(indices);
        indices.add(0, 0); //first letter index
        indices.add(phrase.length()); //last letter index

        for (int i = 0; i < (indices.size() - 1); i++) {
            // A cut at 0 equals the added start, so the empty piece is skipped.
            if (!indices.get(i).equals(indices.get(i + 1))) {
                res.add(phrase.substring(indices.get(i), indices.get(i + 1)));
            }
        }

        return res;
    }

    public ArrayList<String> decodeEach(String[] listOfPhrases) {
        // Works on a copy, so the caller's array keeps its original casing.
        String[] phrases = listOfPhrases.clone();
        for (int i = 0; i < phrases.length; i++) {
            phrases[i] = AppUtils.toLowerCaseIf(phrases[i], languageId);
        }

        return new ArrayList<String>(Arrays.asList(phrases));
    }


    /**
     * Get all phrase translations from db
     */
    public String loadPhraseTranslations(int nr) {
        // Joins the ids with commas, e.g. [4, 9, 12] becomes "4,9,12".
        ArrayList ids = PlacementTest.getInstance(context).pickIdsAny(3, nr);
        String stIds = "";
        for (int i = 0; i < ids.size(); i++) {
            stIds += ids.get(i);
            if (i < ids.size() - 1) {
                stIds += ",";
            }
        }
        String phrasesDB = "Phrases_" + languageId;
        // Languages without phrase spaces read the PhraseSpace column, which pickPhrases splits on
        // spaces.
        String column = AppUtils.hasNoPhraseSpaces(context, languageId) ? "PhraseSpace" : "LanguageTranslation";

        String sql = "Select " + column + " from " + phrasesDB + ".PhraseTranslations where LanguageID = " + languageId + " and PhraseID in (" + stIds + ")";
        String res = "";
        BaseDatabase db = PhrasesDatabase.getInstance(context);
        // The Phrases_<languageId> database must be attached before the query names it.
        db.attachDatabase(context, phrasesDB);
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each row is prefixed with a space, so a non-empty result starts with one; no
                    // rows give "".
                    res += " " + cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return res;
    }

    /**
     * @return the middle and end signs of the language
     */
    public ArrayList<String> getExcludedWords()
    {
        // Middle signs come before end signs, and the list can hold the same sign twice.
        ArrayList<String> prohibited = new ArrayList<>();
        prohibited.addAll(AppUtils.getMiddleSigns(context, languageId));
        prohibited.addAll(AppUtils.getEndSigns(context, languageId));
        return prohibited;
    }

    /**
     * @param prohibited Excluded words
     * @param words Words to check
     */
    public HashSet<String> collectExcludedSet(ArrayList<String> prohibited, String[] words)
    {
        HashSet<String> prohibitedWords = new HashSet<String>();
        // Exceptions from the synonym lookups are swallowed, so the set may be partly filled.
        if (words != null && words.length > 1) {
            try {
                for (String w : words) {
                    prohibitedWords.addAll(AppUtils.getSynonyms(context, w, languageId)); //get all the synonyms
                }

                //add the synonyms of the words
                prohibitedWords.addAll(AppUtils.findSynonymWordsForAll(context, words, prohibited, languageId));
            } catch (Exception e) {
            }
        }

        return prohibitedWords;
    }

    public boolean containsNormalized(String strippedPhrase, ArrayList<String> phrases)
    {
        try {
            if (phrases != null && phrases.size() > 0) {
                // Any exception, for example from a null entry, makes the result false.
                strippedPhrase = keepAllowedChars(strippedPhrase.trim());
                for (String p : phrases) {
                    if (strippedPhrase.equalsIgnoreCase(keepAllowedChars(p.trim()))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean matchesPhrase(String phraseToMatch, String baseString, boolean ignorePhraseTypeSigns)
    {
        try
        {
            // Both strings are stripped and trimmed, then compared ignoring case; any exception
            // gives false.
            baseString = AppUtils.stripWords(context, baseString, languageId);
            if(ignorePhraseTypeSigns)
                phraseToMatch = phraseToMatch.replaceAll("\\*", "");
            phraseToMatch = AppUtils.stripWords(context, phraseToMatch, languageId);

            if(baseString.trim().equalsIgnoreCase(phraseToMatch.trim()))
            {
                return true;
            }
        }catch (Exception e){}

        return false;
    }

    /**
     * FOR A GIVEN LIST OF PHRASES THIS SERVICE REMOVED PROHIBITED PHRASES PER
     * GIVEN PROHIBITED LIST
     */
    public String[] removeExcluded(String[] addlPhrases, ArrayList<String> prohibited) {
        ArrayList<String> cleanPhrases = new ArrayList<String>(Arrays.asList(addlPhrases));
        Iterator<String> it = cleanPhrases.iterator();

        while (it.hasNext()) {
            // Trimming is only for the test; kept entries keep their surrounding spaces.
            String cleanPhrase = it.next().trim();

            // Prohibited entries must match the trimmed piece exactly; a sign inside a longer
            // piece does not remove it.
            if (cleanPhrase.isEmpty() || cleanPhrase.equals(" ") || (prohibited.contains(cleanPhrase.trim()))) {
                it.remove();
            }
        }

        return cleanPhrases.toArray(new String[cleanPhrases.size()]);
    }

    public boolean isAllowedChar(Character c) {
        ArrayList<String> disallowedSigns = new ArrayList<String>();

        disallowedSigns.addAll(AppUtils.getEndSigns(context, languageId));
        disallowedSigns.addAll(AppUtils.getMiddleSigns(context, languageId));

        for (String sign : disallowedSigns) {
            // Blank signs are skipped, and only single-character signs can equal one character.
            if (sign.trim().length() > 0) {
                if (String.valueOf(c).equals(sign)) {
                    return false;
                }
            }
        }
        return true;
    }
}
