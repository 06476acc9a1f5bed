/*
 * Scores a plain entry against a query the same way as the listed entries, testing fields for the
 * lowercased query and keeping the best score through offerMatch. It uses the simpler AppUtils
 * scorers, which take no token lists and no game-search flag. Four index fields, each -1 until
 * set, are carried along and printed by toString.
 */
package app.stats.search;

import app.util.AppUtils;

public class PlainScoredEntry extends ScoredEntry
{
    /**
     * The four indexes start at -1, so toString shows any index that was never set as -1.
     */
    public int firstIndex = -1;
    public int secondIndex = -1;
    public int thirdIndex = -1;
    public int fourthIndex = -1;

    /**
     * A null or empty query returns true and leaves the previous score as it is; otherwise
     * bestScore is reset to zero and the result is true only when at least one field scores above
     * zero. Each field read must be non-null because it is lowercased first.
     */
    public boolean searchAndScoreBasic(final String query, final boolean isDirect)
    {
        boolean isResult = true;

        if ((query != null) && !query.isEmpty())
        {
            bestScore = 0f;
            final String needle = query.toLowerCase();

            // Direct search tests category, translation, hint, answer and title; reverse search
            // tests subtitle, translation, title or alternate title, and answer.
            if (isDirect)
            {
                if (category.toLowerCase().contains(needle) || category.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.getMatchScore(category, needle);

                    offerMatch(score, category);
                }
                if (translation.toLowerCase().contains(needle) || translation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.getMatchScore(translation, needle);

                    offerMatch(score, translation);
                }
                if (hint.toLowerCase().contains(needle) || hint.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.getMatchScore(hint, needle);

                    offerMatch(score, hint);
                }
                // A hit on the pronunciation alone still offers the answer as the matched text,
                // scored from both strings together.
                if (answer.toLowerCase().contains(needle) || answer.equalsIgnoreCase(needle) || pronunciation.toLowerCase().contains(needle) || pronunciation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.matchScore(answer, pronunciation, needle);

                    offerMatch(score, answer);
                }
                if (title.toLowerCase().contains(needle) || title.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.matchScore(title, altTitle, needle);

                    offerMatch(score, title);
                }
            }
            else
            {
                if (subtitle.toLowerCase().contains(needle) || subtitle.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.getMatchScore(subtitle, needle);

                    offerMatch(score, subtitle);
                }
                if (translation.toLowerCase().contains(needle) || translation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.getMatchScore(translation, needle);

                    offerMatch(score, translation);
                }
                if (title.toLowerCase().contains(needle) || title.equalsIgnoreCase(needle) || altTitle.toLowerCase().contains(needle) || altTitle.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.matchScore(title, altTitle, needle);

                    offerMatch(score, title);
                }
                if (answer.toLowerCase().contains(needle) || answer.equalsIgnoreCase(needle) || pronunciation.toLowerCase().contains(needle) || pronunciation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.matchScore(answer, pronunciation, needle);

                    offerMatch(score, answer);
                }
            }

            // Fields are tested in a fixed order and offerMatch needs a strictly higher score, so
            // on equal scores the earlier field keeps the best match.
            isResult = bestScore > 0f;
        }

        return isResult;
    }

    public int getThirdIndex()
    {
        return thirdIndex;
    }

    public int getFourthIndex()
    {
        return fourthIndex;
    }

    public int getFirstIndex()
    {
        return firstIndex;
    }

    public void setThirdIndex(int thirdIndex)
    {
        this.thirdIndex = thirdIndex;
    }

    public void setSecondIndex(int secondIndex)
    {
        this.secondIndex = secondIndex;
    }

    public void setFourthIndex(int fourthIndex)
    {
        this.fourthIndex = fourthIndex;
    }

    public void setFirstIndex(int firstIndex)
    {
        this.firstIndex = firstIndex;
    }

    @Override
    public String toString()
    {
        // For indexes 2, -1, 4 and 0 this gives "2 -1 4 0".
        return firstIndex + " " + secondIndex + " " + thirdIndex + " " + fourthIndex;
    }
}
