/*
 * Keeps the word ids for a two-row word-matching board and decides which ids fill the top and
 * bottom slots. init must run first: it records each word's "left_right" key in pairKeys and
 * splits the ids into two initial ones and shuffled remainders per side. refillOptions tops both
 * rows up to the screen size from the internal pools. buildRound and fillMissing then put single
 * ids into freed slots, where -1 marks an empty slot. checkWordPair and matchesKey decide whether
 * a top id and a bottom id form a pair by looking their titles up in pairKeys. The row and pool
 * lists are passed in and changed in place, so callers share them with this class.
 */
package app.calvotix;

import android.content.Context;

import app.calvotix.model.MatchItem;
import app.model4.DragDropData;
import app.phrase.PhraseSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class WordPairPicker extends PhraseSource {

    public int leftIndex, rightIndex;
    public ArrayList<DragDropData> words;
    public ArrayList<String> pairKeys;
    public final String topPrefix = "Top_";
    public ArrayList<Integer> shuffledLeftIds;
    public ArrayList<Integer> initialLeftIds;
    public ArrayList<Integer> shuffledRightIds;
    public ArrayList<Integer> initialRightIds;
    public ArrayList<Integer> rightOptions;
    public ArrayList<Integer> leftOptions;
    public final String bottomPrefix = "Bottom_";

    public WordPairPicker(Context context) {
        super(context);
    }

    /**
     * Fills top slot index1 and bottom slot index2. It first counts ids showing in both rows,
     * stopping once it has found more than one.
     */
    public ArrayList<MatchItem> buildRound(int index1, int index2, ArrayList<DragDropData> words, ArrayList<Integer> internalTops,
                                           ArrayList<Integer> internalBottoms, ArrayList<Integer> topOptions, ArrayList<Integer> bottomOptions,
                                           ArrayList<Integer> usedTops, ArrayList<Integer> usedBottoms) {

        ArrayList<MatchItem> result = new ArrayList<>();
        int conflictTop = 0;
        for (int t : topOptions) {
            for (int b : bottomOptions) {
                if (t != -1 && t == b)
                    conflictTop++;
            }
            if (conflictTop > 1) break;
        }
        // With two or more pairs already showing, or at most four ids left in the top pool, ids
        // are taken in pool order. Otherwise a random side gets an id chosen to complete a pair
        // with the other row.
        if (conflictTop >= 2 || internalTops.size() <= 4) {
            for (int t : internalTops) {
                // An id already on the other side is skipped only while the bottom pool still
                // holds five or more ids; near the end of the pools it is accepted anyway.
                if (usedBottoms.contains(t) || bottomOptions.contains(t)) {
                    if (internalBottoms.size() >= 5) continue;
                }
                topOptions.set(index1, t);
                usedTops.add(t);
                // The cast makes remove delete by value rather than by index; the break that
                // follows means the for-each never sees the changed list.
                internalTops.remove((Integer) t);
                MatchItem matchItem = new MatchItem(1, findWord(words, t).getTitleLeft(), index1, true);
                result.add(matchItem);
                break;
            }
            for (int b : internalBottoms) {
                if (usedTops.contains(b) || topOptions.contains(b)) {
                    if (internalTops.size() >= 5) continue;
                }
                bottomOptions.set(index2, b);
                usedBottoms.add(b);
                internalBottoms.remove((Integer) b);
                MatchItem matchItem = new MatchItem(2, findWord(words, b).getTitleRight(), index2, true);
                result.add(matchItem);
                break;
            }
        } else {
            boolean ok = false;
            Random r = new Random();
            if (r.nextBoolean()) {
                int b = internalTops.get(0);
                // Draws each bottom id once, at random, until one comes up that is not in the top
                // row and is still in internalTops. Placing it on top completes a pair; when none
                // does, the first id of internalTops is placed.
                ArrayList<Integer> draws = new ArrayList<>(bottomOptions);
                while (!ok && !draws.isEmpty()) {
                    int select = draws.remove(r.nextInt(draws.size()));
                    int check = 0;
                    for (int t : topOptions) {
                        if (select != -1 && select == t)
                            check++;
                    }
                    if (check == 0 && internalTops.contains(select)) {
                        b = select;
                        ok = true;
                    }
                }
                topOptions.set(index1, b);
                usedTops.add(b);
                internalTops.remove((Integer) b);

                MatchItem matchItem = new MatchItem(1, findWord(words, b).getTitleLeft(), index1, true);
                result.add(matchItem);
                // The bottom slot then gets the first pool id that is not on the top row, so the
                // new bottom id does not pair with anything visible yet.
                for (int t : internalBottoms) {
                    if (usedTops.contains(t) || topOptions.contains(t)) continue;
                    bottomOptions.set(index2, t);
                    usedBottoms.add(t);
                    internalBottoms.remove((Integer) t);

                    MatchItem matchItem2 = new MatchItem(2, findWord(words, t).getTitleRight(), index2, true);
                    result.add(matchItem2);
                    break;
                }
            } else {
                // Mirror of the branch above: a bottom id is chosen to match something on the top
                // row, then a top id is chosen that matches nothing on the bottom.
                int b = internalBottoms.get(0);
                ArrayList<Integer> draws = new ArrayList<>(topOptions);
                while (!ok && !draws.isEmpty()) {
                    int select = draws.remove(r.nextInt(draws.size()));
                    int check = 0;
                    for (int t : bottomOptions) {
                        if (select != -1 && t == select)
                            check++;
                    }
                    if (check == 0 && internalBottoms.contains(select)) {
                        b = select;
                        ok = true;
                    }
                }
                bottomOptions.set(index2, b);
                usedBottoms.add(b);
                internalBottoms.remove((Integer) b);

                MatchItem matchItem = new MatchItem(2, findWord(words, b).getTitleRight(), index2, true);
                result.add(matchItem);
                for (int t : internalTops) {
                    if (usedBottoms.contains(t) || bottomOptions.contains(t)) continue;
                    topOptions.set(index1, t);
                    usedTops.add(t);
                    internalTops.remove((Integer) t);

                    MatchItem matchItem2 = new MatchItem(1, findWord(words, t).getTitleLeft(), index1, true);
                    result.add(matchItem2);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Linear search by word id; returns null when the id is not in the list, and callers here
     * dereference the result directly.
     */
    public DragDropData findWord(ArrayList<DragDropData> words, int id) {
        DragDropData word = null;
        for (DragDropData w : words) {
            if (w.getWordId() == id) {
                word = w;
                break;
            }
        }
        return word;
    }

    /**
     * Tries random (right, left) index pairs until checkWordPair accepts one, storing the
     * positions in leftIndex and rightIndex. After 387 failed tries both are set to -1. The result
     * is true whenever both lists are non-empty, so callers learn of a miss only from the -1
     * indices.
     */
    public boolean pickMatchingPair(ArrayList<Integer> rights, ArrayList<Integer> lefts) {
        if (rights == null || rights.size() <= 0 || lefts == null || lefts.size() <= 0) {
            return false;
        }

        boolean isMatch = false;
        int loopCount = 0;
        while (!isMatch) {
            int randomLeft = new Random().nextInt(rights.size());
            int wordLeft = rights.get(randomLeft);
            int randomRight = new Random().nextInt(lefts.size());
            int wordRight = lefts.get(randomRight);
            // needRemove is false, so a successful probe leaves pairKeys unchanged.
            if (checkWordPair(words, wordLeft, wordRight, false)) {
                leftIndex = randomLeft;
                rightIndex = randomRight;
                isMatch = true;
            }

            if (!isMatch && ++loopCount > 386) {
                rightIndex = leftIndex = -1;
                isMatch = true;
            }
        }
        return true;

    }

    /**
     * Each row is topped up to screen ids from its pool, then shuffled and rewritten in place.
     * Example: screen 5 and a 3-id top row pulls two ids from internalTops. A row already at or
     * above screen pulls none.
     */
    public ArrayList<MatchItem> refillOptions(ArrayList<DragDropData> words, ArrayList<Integer> options, ArrayList<Integer> bottomList,
                                              ArrayList<Integer> internalTops, ArrayList<Integer> internalBottoms, int screen) {

        ArrayList<MatchItem> result = new ArrayList<>();
        int i;
        ArrayList<Integer> rowIds = new ArrayList<>(options);
        Iterator<Integer> topIterator = internalTops.iterator();
        for (i = 0; topIterator.hasNext() && i < screen - options.size(); i++) {
            DragDropData toAdd = findWord(words, topIterator.next());
            topIterator.remove();
            rowIds.add(toAdd.getWordId());
        }
        options.clear();
        Collections.shuffle(rowIds);
        i = 0;
        for (int wordId : rowIds) {
            options.add(wordId);
            DragDropData word = findWord(words, wordId);
            // Items from a refill carry the false flag, while single-slot placements in buildRound
            // and fillMissing carry true.
            result.add(new MatchItem(1, word.getTitleLeft(), i, false));
            i++;
        }

        rowIds = new ArrayList<>(bottomList);
        Iterator<Integer> bottomIterator = internalBottoms.iterator();
        for (i = 0; bottomIterator.hasNext() && i < screen - bottomList.size(); i++) {
            DragDropData toAdd = findWord(words, bottomIterator.next());
            bottomIterator.remove();
            rowIds.add(toAdd.getWordId());
        }

        bottomList.clear();
        Collections.shuffle(rowIds);
        i = 0;
        for (int wordId : rowIds) {
            bottomList.add(wordId);
            DragDropData word = findWord(words, wordId);
            result.add(new MatchItem(2, word.getTitleRight(), i, false));
            i++;
        }
        // Snapshots of the two rows after the refill, read back through the getters below.
        rightOptions = new ArrayList<>();
        rightOptions.addAll(options);
        leftOptions = new ArrayList<>();
        leftOptions.addAll(bottomList);

        return result;

    }

    /**
     * The first id supplies the left title and the second the right title, so the order of
     * arguments matters; an unknown id gives false.
     */
    public boolean checkWordPair(ArrayList<DragDropData> words, int wordLeft, int wordRight, boolean needRemove) {
        DragDropData data1 = findWord(words, wordLeft);
        DragDropData data2 = findWord(words, wordRight);
        if (data1 != null && data2 != null) {
            String key1 = data1.getTitleLeft();
            String key2 = data2.getTitleRight();
            return matchesKey(key1, key2, needRemove);
        }
        return false;
    }

    /**
     * Replaces all earlier state. The first two words go into both initial lists with the same
     * ids; the rest are shuffled separately for each side, so the two sides come out in different
     * orders.
     */
    public void init(ArrayList<DragDropData> words) {
        this.words = words;
        this.pairKeys = new ArrayList<>();
        this.shuffledLeftIds = new ArrayList<>();
        this.initialLeftIds = new ArrayList<>();
        this.shuffledRightIds = new ArrayList<>();
        this.initialRightIds = new ArrayList<>();
        int i = 0;
        for (DragDropData w : words) {
            this.pairKeys.add(w.getTitleLeft() + "_" + w.getTitleRight());
            int id = w.getWordId();
            if (i < 2) {
                initialLeftIds.add(id);
                initialRightIds.add(id);
                i++;
            } else {
                shuffledLeftIds.add(id);
                shuffledRightIds.add(id);
            }
        }

        Collections.shuffle(shuffledLeftIds);
        Collections.shuffle(shuffledRightIds);
    }

    /**
     * Fills the first slot pair where a top and a bottom position are both -1.
     */
    public ArrayList<MatchItem> fillMissing(ArrayList<DragDropData> words, ArrayList<Integer> tops, ArrayList<Integer> bottoms, ArrayList<Integer> internalTops, ArrayList<Integer> internalBottoms) {
        ArrayList<MatchItem> result = new ArrayList<>();
        boolean emptyPairFound = false;
        int index1 = -1;
        int index2 = -1;
        int finalX = -1;
        for (int x = 0; x < tops.size(); x++) {
            for (int y = 0; y < bottoms.size(); y++) {
                if (tops.get(x) == -1 && bottoms.get(y) == -1) {
                    index1 = x;
                    index2 = y;
                    emptyPairFound = true;
                    break;
                }
            }
            if (emptyPairFound) {
                break;
            }
        }

        // The top slot gets the first pool id not already on the bottom row, unless the bottom row
        // holds every pool id.
        for (int i = 0; i < internalTops.size(); i++) {
            int checkWord = internalTops.get(i);
            finalX = checkWord;
            // finalX ends as the last id checked, which is the one placed unless every id was
            // skipped.
            if (bottoms.contains(checkWord) && !bottoms.containsAll(internalTops)) {
                continue;
            }
            tops.set(index1, checkWord);
            result.add(new MatchItem(1, findWord(words, checkWord).getTitleLeft(), index1, true));
            internalTops.remove(internalTops.get(i));
            break;
        }

        // The bottom slot gets a top-row id that is not yet on the bottom and is not the id just
        // placed, so the new bottom item pairs with a top item that was already waiting. That id
        // is then removed once from internalBottoms.
        for (int i = 0; i < tops.size(); i++) {
            int checkWord = tops.get(i);
            if (!bottoms.contains(checkWord) && checkWord != finalX) {
                bottoms.set(index2, checkWord);
                result.add(new MatchItem(2, findWord(words, checkWord).getTitleRight(), index2, true));
                Iterator<Integer> iterator = internalBottoms.iterator();
                while (iterator.hasNext()) {
                    int id = iterator.next();
                    if (id == checkWord) {
                        iterator.remove();
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * With fewer than two keys any pair counts as a match. Otherwise the "s1_s2" key is looked up
     * ignoring case; with needRemove it is deleted so the same pair cannot match twice. A null
     * pairKeys gives false.
     */
    public boolean matchesKey(String s1, String s2, boolean needRemove) {
        if (pairKeys != null) {
            if (pairKeys.size() < 2) {
                return true;
            }
            String find = s1 + "_" + s2;
            for (String s : pairKeys) {
                if (s.equalsIgnoreCase(find)) {
                    if (needRemove) pairKeys.remove(s);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also returns true for an empty list.
     */
    public boolean allUnset(ArrayList<Integer> shuffledList) {
        for (int i : shuffledList) {
            if (i != -1) return false;
        }
        return true;
    }


    public void setPairKeys(ArrayList<String> pairKeys) {
        this.pairKeys = pairKeys;
    }


    public void setWords(ArrayList<DragDropData> words) {
        this.words = words;
    }

    public ArrayList<Integer> getInitialLeftIds() {
        return initialRightIds;
    }

    public String getTopPrefix() {
        return topPrefix;
    }

    public String getBottomPrefix() {
        return bottomPrefix;
    }

    public ArrayList<Integer> getRightChoices() {
        return leftOptions;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public ArrayList<Integer> getShuffledRightIds() {
        return shuffledRightIds;
    }

    public ArrayList<Integer> getShuffledLeftIds() {
        return shuffledLeftIds;
    }

    public ArrayList<Integer> getLeftOptions() {
        return rightOptions;
    }

    public ArrayList<Integer> getInitialLeftIdsCopy() {
        return initialLeftIds;
    }

    public ArrayList<String> getPairKeys() {
        return pairKeys;
    }

}
