/*
 * Runs an adaptive placement test as a single shared object whose state all lives in static
 * fields. Word and sentence questions are loaded from the placement_test.json asset, and the test
 * walks seven fixed three-step id sequences. At each step, pickWord or pickIds choose questions
 * whose group fits the current difficulty, and pickWord marks chosen questions with the sequence
 * number in their flag. recordAnswer updates each question's state, and advance moves to the next
 * step; at the end of a sequence it raises or lowers difficulty based on the states of that
 * sequence's questions. Callers invoke reset to start over, because every field outlives any one
 * test run.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementTest {
    /**
     * Created once by getInstance, so the question lists are loaded only on the first call.
     */
    private static PlacementTest instance;

    private static ArrayList<Question> wordQuestions;
    private static ArrayList<Question> sentenceQuestions;

    /**
     * Seven fixed sequences of three ids each; getCurrentId reads them at the current position,
     * and getCurrentSequence maps currentSequence 1..7 to A..G.
     */
    private static ArrayList<Integer> sequenceA;
    private static ArrayList<Integer> sequenceB;
    private static ArrayList<Integer> sequenceC;
    private static ArrayList<Integer> sequenceD;
    private static ArrayList<Integer> sequenceE;
    private static ArrayList<Integer> sequenceF;
    private static ArrayList<Integer> sequenceG;

    static {
        sequenceA = new ArrayList<>(Arrays.asList(208, 214, 309));
        sequenceB = new ArrayList<>(Arrays.asList(202, 208, 303));
        sequenceC = new ArrayList<>(Arrays.asList(212, 214, 302));
        sequenceD = new ArrayList<>(Arrays.asList(208, 202, 305));
        sequenceE = new ArrayList<>(Arrays.asList(214, 212, 309));
        sequenceF = new ArrayList<>(Arrays.asList(202, 208, 302));
        sequenceG = new ArrayList<>(Arrays.asList(214, 212, 303));
    }

    /**
     * Counts from 1 to 7 while the test runs; advance pushes it to 8 after the last sequence,
     * which ends the test, and getCurrentSequence then falls back to sequenceA.
     */
    private static int currentSequence = 1;

    private static int position = 0;

    /**
     * Kept between 1 and 6 by advance and compared with each question's group when items are
     * picked.
     */
    private static int difficulty = 1;

    /**
     * Hold these defaults until updateLevels overwrites them; only isBelowLimit reads them.
     */
    private static int level = 1, levelLimit = 10;

    private PlacementTest(Context context) {
        loadItems(context);
    }

    /**
     * The first call builds the instance and reads the levels; later calls return the same
     * instance and ignore the context, so levels change afterwards only through updateLevels or
     * reset.
     */
    public static PlacementTest getInstance(Context context) {
        if (instance == null) {
            instance = new PlacementTest(context);
            updateLevels(context);
        }

        return instance;
    }

    /**
     * Each value is the smaller of two AppUtils reads, so either source can cap it.
     */
    public static void updateLevels(Context context) {
        level = Math.min(AppUtils.getDescriptorParam(context, 3, AppUtils.getLanguageId2(context)),
                AppUtils.getParamId(context, 3, AppUtils.getCurrentIndex(context)));
        levelLimit = Math.min(AppUtils.getDescriptorParam(context, 3, 16),
                AppUtils.getParamId(context, 3, 16));
    }

    public boolean isBelowLimit() {
        return level < levelLimit;
    }

    /**
     * Expects a JSON object whose keys are numeric group ids, each holding arrays under "w" for
     * words and "s" for sentences; every int in those arrays becomes a Question with that group.
     */
    private void loadItems(Context context) {
        try {
            wordQuestions = new ArrayList<>();
            sentenceQuestions = new ArrayList<>();
            JSONObject sequences = new JSONObject(AppUtils.readAssetText(context, "placement_test.json"));
            Iterator<String> keys = sequences.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject groupObject = sequences.getJSONObject(id);
                Iterator<String> groupKeys = groupObject.keys();
                while (groupKeys.hasNext()) {
                    String key = groupKeys.next();
                    JSONArray wordsArray = groupObject.getJSONArray(key);
                    for (int i = 0; i < wordsArray.length(); i++) {
                        if (key.equals("w")) {
                            // Integer.valueOf throws on a non-numeric key; the catch below then
                            // keeps whatever was added before it.
                            wordQuestions.add(new Question(wordsArray.getInt(i), Integer.valueOf(id)));
                        }
                        if (key.equals("s")) {
                            sentenceQuestions.add(new Question(wordsArray.getInt(i), Integer.valueOf(id)));
                        }
                    }
                }
            }

            //save word weights
            for (Question question : wordQuestions) {
                // Only word questions get a weight; sentence questions keep weight 0, which
                // pickWord and pickIds read only for words.
                question.setWeight(AppUtils.getWordPosId(context, question.getId()));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns every question to unanswered (state 999) and unassigned (flag 0), so items picked in
     * an earlier run can be picked again.
     */
    public void reset(Context context) {
        currentSequence = 1;
        position = 0;
        difficulty = 1;

        if (wordQuestions != null && wordQuestions.size() > 0) {
            for (Question q : wordQuestions) {
                q.setState(999);
                q.setFlag(0);
            }
        }

        if (sentenceQuestions != null && sentenceQuestions.size() > 0) {
            for (Question q : sentenceQuestions) {
                q.setState(999);
                q.setFlag(0);
            }
        }

        updateLevels(context);
    }

    /**
     * Matches on the flag, which holds the sequence number the item was picked for, not on the
     * question's loaded group.
     */
    public ArrayList<Question> getItemsByGroup(int group) {
        ArrayList<Question> out = new ArrayList<>();
        for (Question q : wordQuestions) {
            if (q.getFlag() == group) {
                out.add(q);
            }
        }
        for (Question q : sentenceQuestions) {
            if (q.getFlag() == group) {
                out.add(q);
            }
        }
        return out;
    }

    /**
     * Throws if position is outside the three entries; advance keeps it between 0 and 2.
     */
    public int getCurrentId() {
        return getCurrentSequence().get(position);
    }

    private ArrayList<Integer> getCurrentSequence() {
        switch (currentSequence) {
            case 1:
                return sequenceA;
            case 2:
                return sequenceB;
            case 3:
                return sequenceC;
            case 4:
                return sequenceD;
            case 5:
                return sequenceE;
            case 6:
                return sequenceF;
            case 7:
                return sequenceG;
            default:
                return sequenceA;
        }
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * The last step of a sequence (position 2) offers three choices; the first two offer two.
     */
    public int getChoiceCount() {
        return position == 2 ? 3 : 2;
    }

    /**
     * kind 2 draws from word questions and any other value from sentences; at most count ids are
     * returned in random order.
     */
    public ArrayList<Integer> pickIds(final int kind, int count, int weight) {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Question> list = kind == 2 ? wordQuestions : sentenceQuestions;
        // Ids flagged for this sequence but still unanswered (state 999) go into mistakes and are
        // excluded below.
        ArrayList<Question> selectedGroupItems = getItemsByGroup(currentSequence);
        ArrayList<Integer> mistakes = new ArrayList<>();
        for (Question q : selectedGroupItems) {
            if (q.getState() == 999) {
                mistakes.add(q.getId());
            }
        }
        for (Question q : list) {
            if (kind == 2) {
                // A weight of -1 accepts every weight; this is how pickIdsAny asks for any word.
                if ((q.getWeight() == weight || weight == -1) && !mistakes.contains(q.getId())) {
                    ids.add(q.getId());
                }
            } else {
                // While the level is below its limit, sentences are restricted to groups up to the
                // current difficulty; at or above the limit, every group is allowed.
                if (isBelowLimit()) {
                    if (!mistakes.contains(q.getId()) && (Question.getGroup(q) <= difficulty)) {
                        ids.add(q.getId());
                    }
                } else if (!mistakes.contains(q.getId())) {
                    ids.add(q.getId());
                }
            }
        }

        // With 5 candidates and count 3, three random ids come back; with 2 candidates, both come
        // back; the sublist is copied into a new list.
        int maxCount = ids.size() < count ? ids.size() : count;
        Collections.shuffle(ids);
        return new ArrayList<>(ids.subList(0, maxCount));
    }

    public ArrayList<Integer> pickIdsAny(final int kind, int count) {
        return pickIds(kind, count, -1);
    }

    /**
     * Returns the id of one question for the current step and marks matching unused questions with
     * the current sequence.
     */
    public ArrayList<int[]> pickWord(int kind) {
        String[] out = new String[1];
        ArrayList<Question> list;
        ArrayList<Question> filtered = new ArrayList<>();

        if (kind == 2) {
            list = wordQuestions;
        } else {
            list = sentenceQuestions;
        }

        if (kind == 2) {
            // Weights already used by this sequence's words, so the new word differs in weight
            // from the earlier ones.
            ArrayList<Integer> wordWeights = new ArrayList<>();
            for (Question item : wordQuestions) {
                if (item.getFlag() == currentSequence) {
                    wordWeights.add(item.getWeight());
                }
            }

            for (Question item : list) {
                // Every unused match gets flagged, not only the one finally returned, so all of
                // them count as items of this sequence afterwards.
                if (Question.getGroup(item) == difficulty && item.getFlag() == 0 && !wordWeights.contains(item.getWeight())) {
                    item.setFlag(currentSequence);
                    filtered.add(item);
                }
            }

            // With no unused match, any word of exactly this difficulty is allowed, even if used
            // or of a repeated weight, and nothing is flagged.
            if (filtered.size() == 0) {
                for (Question item : list) {
                    if (Question.getGroup(item) == difficulty) {
                        filtered.add(item);
                    }
                }
            }
        } else {
            for (Question item : list) {
                // Below the limit, any group up to difficulty qualifies; otherwise only the exact
                // difficulty.
                if (isBelowLimit() ? (Question.getGroup(item) <= difficulty) : (Question.getGroup(item) == difficulty)) {
                    if (item.getFlag() == 0) {
                        item.setFlag(currentSequence);
                        filtered.add(item);
                    }
                }
            }

            // No unused item left: fall back to any item of the allowed difficulty
            if (filtered.size() == 0) {
                for (Question item : list) {
                    if (isBelowLimit() ? (Question.getGroup(item) <= difficulty) : (Question.getGroup(item) == difficulty)) {
                        filtered.add(item);
                    }
                }
            }
        }

        Collections.shuffle(filtered);
        // At least one question of an allowed group must exist, otherwise get(0) throws.
        out[0] = String.valueOf(filtered.get(0).getId());

        return AppUtils.toIntArrayList(kind, out);
    }

    /**
     * Returns false once the seventh sequence ends. Example: at position 2 of sequence 3, if every
     * flagged item has a state above 0 (999 counts), difficulty goes 2 to 3; if none has state 1,
     * or any is negative, it drops, but never below 1.
     */
    public boolean advance() {
        if (position >= getCurrentSequence().size() - 1) {
            ArrayList<Question> items = getItemsByGroup(currentSequence);
            boolean allLearned = true;
            boolean allWrong = false;

            for (Question q : items) {
                // A state of 0 or below means the item was answered wrong at least once without a
                // later right answer.
                if (q.getState() <= 0) {
                    allLearned = false;
                    break;
                }
            }
            if (!allLearned) {
                // Breaking on the first negative state makes any negative item decisive even if
                // others are correct; without one, allWrong stays true only when no item has state
                // 1.
                allWrong = true;
                for (Question q : items) {
                    if (q.getState() == 1) {
                        allWrong = false;
                    }
                    if (q.getState() < 0) {
                        allWrong = true;
                        break;
                    }
                }
                if (allWrong) {
                    if (difficulty > 1) {
                        difficulty--;
                    }
                }
            } else {
                // Difficulty never rises above 6.
                if (difficulty < 6 && currentSequence <= 7) {
                    difficulty++;
                }
            }
            position = 0;
            currentSequence++;
        } else {
            position++;
        }

        return currentSequence <= 7;
    }

    /**
     * result 1 marks correct and any other value counts as wrong; every question in the list with
     * this id is updated.
     */
    public void recordAnswer(int kind, int id, int result) {
        ArrayList<Question> list = kind == 2 ? wordQuestions : sentenceQuestions;
        for (Question question : list) {
            if (question.getId() == id) {
                if (result == 1) {
                    question.markCorrect();
                } else {
                    question.decay();
                }
            }
        }
    }

    /**
     * state is 999 while unanswered, 1 after a correct answer, and 0 or below after wrong answers;
     * flag is 0 until pickWord assigns a sequence number.
     */
    public static class Question {

        private final int id;
        private final int group;
        private int state, flag, weight;

        /**
         * Static accessor for the loaded group, which is fixed at construction.
         */
        public static int getGroup(Question item) {
            return item.group;
        }

        public Question(int id, int group) {
            this.id = id;
            this.group = group;
            state = 999;
            weight = 0;
            flag = 0;

        }

        public void markCorrect() {
            state = 1;
        }

        /**
         * The first wrong answer after unanswered or correct sets 0; each further wrong answer
         * lowers it by one, so 999 then two wrongs gives -1.
         */
        public void decay() {
            if (state == 999 || state == 1) {
                state = 0;
            } else {
                state--;
            }
        }

        public int getState() {
            return state;
        }

        public int getFlag() {
            return flag;
        }

        public int getId() {
            return id;
        }

        public int getWeight() {
            return weight;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        @Override
        public String toString() {
            // Joins id, group, state, flag and weight with underscores for logging.
            return " [" + id + "_" + group + "_" + state + "_" + flag + "_" + weight + "] ";
        }
    }
}
