/*
 * Builds and checks the three answer options for a listening question. prepareOptions fills a list
 * of candidate ids, with the correct id shuffled among distractors, and a parallel list of
 * per-option states that start at 0. The fragment later writes 1 for a correct pick and 2 for a
 * wrong or revealed one. The other methods read those lists back: indexOfId finds where the
 * correct id landed, and the two predicates test for a state of 1.
 */
package app.phrase;

import android.content.Context;

import app.util.PlacementTest;
import model.WordInfo;

import java.util.ArrayList;
import java.util.Collections;

public class TranslateChoices extends PhraseSource
{
    public final int optionCount;
    public ArrayList<Integer> optionIds;
    public ArrayList<Integer> optionStates;

    public TranslateChoices(Context context)
    {
        super(context);

        // Fixed at three to match the three variant views the fragment inflates.
        optionCount = 3;

        optionIds = new ArrayList<>();
        optionStates = new ArrayList<>();
    }

    public void prepareOptions(WordInfo currentItem, int gameType)
    {
        ArrayList<Integer> wrongAnswers = null;

        // Appends rather than replaces, so a fresh instance starts with exactly three zero states.
        for (int i = 0; i < optionCount; ++i)
            optionStates.add(0);

        // Placement games draw from the placement pool instead of the item's own distractors;
        // either way optionCount - 1 = 2 wrong ids are requested.
        if (gameType == 11)
            wrongAnswers = PlacementTest.getInstance(context).pickIdsAny(3, optionCount - 1);
        else
            wrongAnswers = getDistractorIds(currentItem.getId(), optionCount - 1);

        if (wrongAnswers != null && wrongAnswers.size() > 0)
        {
            optionIds.add(currentItem.getId());

            optionIds.addAll(wrongAnswers);

            Collections.shuffle(optionIds);
        }
        else
        {
            // With no distractors available, all three options carry the correct id, so any pick
            // counts as right.
            for (int i = 0; i < optionCount; ++i)
                optionIds.add(currentItem.getId());
        }
    }

    /**
     * Returns the first position holding the current item's id, or -1 for null, empty or no match;
     * for example, ids [7, 3, 9] with current id 3 give 1.
     */
    public int indexOfId(WordInfo currentItem, ArrayList<Integer> ids)
    {
        int correctIndex = -1;

        if (ids != null && ids.size() > 0)
        {
            for (int i = 0; i < ids.size(); ++i)
            {
                if (ids.get(i) == currentItem.getId())
                {
                    correctIndex = i;
                    break;
                }
            }
        }

        return correctIndex;
    }

    public ArrayList<Integer> getOptionStates()
    {
        return optionStates;
    }
    public ArrayList<Integer> getOptionIds()
    {
        return optionIds;
    }

    /**
     * True as soon as any state equals 1; null or empty gives false.
     */
    public boolean hasCorrectAnswer(ArrayList<Integer> userAnswers)
    {
        boolean hasCorrect = false;

        if (userAnswers != null && userAnswers.size() > 0)
        {
            for (Integer item : userAnswers)
            {
                if (item == 1)
                {
                    hasCorrect = true;
                    break;
                }
            }
        }

        return hasCorrect;
    }

    /**
     * The inverse of hasCorrectAnswer: null or empty gives true, and any state of 1 gives false.
     */
    public boolean noCorrectAnswer(ArrayList<Integer> userAnswers)
    {
        boolean hasCorrect = true;

        if (userAnswers != null && userAnswers.size() > 0)
        {
            for (Integer item : userAnswers)
            {
                if (item == 1)
                {
                    hasCorrect = false;
                    break;
                }
            }
        }

        return hasCorrect;
    }
}
