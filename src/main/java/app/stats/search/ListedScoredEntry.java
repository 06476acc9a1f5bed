/*
 * Scores a list-style entry against a search query: each text field that contains the lowercased
 * query is scored by AppUtils and offered to the inherited offerMatch, which keeps the highest.
 * Direct and reverse searches test different fields and pass either question or answer tokens to
 * the scorer. Two indexes, -1 until set, are carried along for the search filters.
 */
package app.stats.search;

import java.util.ArrayList;

import app.util.AppUtils;

public class ListedScoredEntry extends ScoredEntry
{
    /**
     * Both indexes stay -1 until a setter, or setManWoman and setInformal, stores a value.
     */
    public int primaryIndex = -1;
    public int secondaryIndex = -1;

    /**
     * A null or empty query returns true without touching the score, so the entry passes;
     * otherwise the entry is a result only if some field scored above zero. Each field read here
     * must be non-null, since it is lowercased before the test.
     */
    public boolean searchAndScore(final String query, final boolean isDirect, final boolean isGameSearch, final ArrayList<String> questionTokens, final ArrayList<String> answerTokens)
    {
        boolean isResult = true;

        if ((query != null) && !query.isEmpty())
        {
            // Reset so that a score from an earlier query cannot carry over into this result.
            bestScore = 0f;
            final String needle = query.toLowerCase();

            // Direct mode scores category, translation, hint, answer and title with the answer
            // tokens; reverse mode scores subtitle and title with the question tokens and
            // translation and answer with the answer tokens.
            if (isDirect)
            {
                if (category.toLowerCase().contains(needle) || category.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeListMatchScore(category, needle, answerTokens, isGameSearch);

                    offerMatch(score, category);
                }
                if (translation.toLowerCase().contains(needle) || translation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeListMatchScore(translation, needle, answerTokens, isGameSearch);

                    offerMatch(score, translation);
                }
                if (hint.toLowerCase().contains(needle) || hint.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeListMatchScore(hint, needle, answerTokens, isGameSearch);

                    offerMatch(score, hint);
                }
                // A hit in either the answer or the pronunciation offers the answer as the matched
                // text.
                if (answer.toLowerCase().contains(needle) || answer.equalsIgnoreCase(needle) || pronunciation.toLowerCase().contains(needle) || pronunciation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeMatchScore(answer, pronunciation, needle, answerTokens, isGameSearch);

                    offerMatch(score, answer);
                }
                if (title.toLowerCase().contains(needle) || title.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeMatchScore(title, altTitle, needle, answerTokens, isGameSearch);

                    offerMatch(score, title);
                }
            }
            else
            {
                if (subtitle.toLowerCase().contains(needle) || subtitle.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeListMatchScore(subtitle, needle, questionTokens, isGameSearch);

                    offerMatch(score, subtitle);
                }
                if (translation.toLowerCase().contains(needle) || translation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeListMatchScore(translation, needle, answerTokens, isGameSearch);

                    offerMatch(score, translation);
                }
                // In reverse mode the alternate title also triggers scoring, though the title is
                // still the text offered.
                if (title.toLowerCase().contains(needle) || title.equalsIgnoreCase(needle) || altTitle.toLowerCase().contains(needle) || altTitle.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeMatchScore(title, altTitle, needle, questionTokens, isGameSearch);

                    offerMatch(score, title);
                }
                if (answer.toLowerCase().contains(needle) || answer.equalsIgnoreCase(needle) || pronunciation.toLowerCase().contains(needle) || pronunciation.equalsIgnoreCase(needle))
                {
                    float score = AppUtils.computeMatchScore(answer, pronunciation, needle, answerTokens, isGameSearch);

                    offerMatch(score, answer);
                }
            }

            // offerMatch replaces only on a strictly higher score, so ties go to the field tested
            // first: if translation and title both score 0.5, translation stays the best match.
            isResult = bestScore > 0f;
        }

        return isResult;
    }

    public int getSecondaryIndex()
    {
        return secondaryIndex;
    }

    public int getPrimaryIndex()
    {
        return primaryIndex;
    }

    public void setSecondaryIndex(int secondaryIndex)
    {
        this.secondaryIndex = secondaryIndex;
    }

    /**
     * A phrase's speaker (filter 9) is its primary index and its formality (filter 8) its
     * secondary index; the phrase list is built under these names.
     */
    public void setManWoman(int manWoman)
    {
        setPrimaryIndex(manWoman);
    }

    public void setInformal(int informal)
    {
        setSecondaryIndex(informal);
    }

    public void setPrimaryIndex(int primaryIndex)
    {
        this.primaryIndex = primaryIndex;
    }

}
