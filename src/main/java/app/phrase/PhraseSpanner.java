/*
 * Colors one word of a phrase with a foreground color and builds index orders for phrase records.
 * styleText uses a language setting to choose between two kinds of variants. The plain variants
 * color the first or last whitespace-separated word of the text as given. The cached variants
 * first remove all spaces and store the computed offsets in spanCache, which both cached variants
 * share. The constructor loads per-language separator and stop word lists, which stripWords later
 * applies to a detail string.
 */
package app.phrase;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.util.AppUtils;

/**
 * Relies on context, languageId, topicId and subtopicId, which are inherited from PhraseSource.
 */
public class PhraseSpanner extends PhraseSource {

    /**
     * Loaded once from AppUtils.getEndSigns for the language; stripWords deletes every occurrence
     * of each entry.
     */
    public final ArrayList<String> stopWords;
    /**
     * Loaded once from AppUtils.getMiddleSigns; stripWords turns every occurrence of each entry
     * into a single space.
     */
    public final ArrayList<String> separatorWords;

    public PhraseSpanner(Context c, int topic, int subtopic) {
        super(c);
        this.topicId = topic;
        this.subtopicId = subtopic;
        // languageId is read only after super(c) has run, so both lists follow the language known
        // at that point; spanCache starts empty for each instance.
        separatorWords = AppUtils.getMiddleSigns(c, languageId);
        stopWords = AppUtils.getEndSigns(c, languageId);
        spanCache = new HashMap<>();
    }

    public final SpannableString colorLastWord(String text) {
        SpannableString sb = new SpannableString(text);

        try {
            String[] parts = text.split("\\s");

            // a single word is colored as a whole
            int start = 0;
            if (parts.length > 1)
                start = text.length() - (parts[parts.length - 1].length() + 1);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.battery_progress_phrases));
            // Any exception here is swallowed, and the text is returned without a span.
            sb.setSpan(colorSpan, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {
        }

        return sb;
    }

    /**
     * First-word entries are keyed by the space-free text alone and last-word entries by that text
     * plus " ", so both can be stored for the same phrase.
     */
    public final HashMap<String, String> spanCache;

    public final SpannableString colorLastWordCached(String text) {
        String normalText;
        SpannableString sb;
        String[] parts;
        int end;

        try {
            // Only the space character is removed; parts below is split on any whitespace from the
            // original text, so word lengths are not affected by the removal.
            normalText = text.replaceAll(" +", ""); //remove all spaces
            sb = new SpannableString(normalText);

            parts = text.split("\\s");
            end = normalText.length();
        } catch (Exception ignored) {
            // If preparation fails, the text is returned unchanged and uncolored.
            return new SpannableString(text);
        }

        try {
            int start = 0;

            // Offsets are cached per space-free text plus a trailing space as "start@end" and
            // parsed back on later calls. Nothing in this class clears the map.
            if (!spanCache.containsKey(normalText + " ")) {
                if (parts.length > 1)
                    start = normalText.length() - parts[parts.length - 1].length();

                spanCache.put(normalText + " ", start + "@" + end);
            } else {
                String[] cachedOffsets = spanCache.get(normalText + " ").split("@");
                start = Integer.valueOf(cachedOffsets[0]);
                // On a cache hit, both stored offsets replace the computed ones, including end.
                end = Integer.valueOf(cachedOffsets[1]);
            }

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.battery_progress_phrases));
            sb.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {
        }

        return sb;
    }

    public final SpannableString colorFirstWord(String text) {
        SpannableString sb = new SpannableString(text);

        try {
            String[] parts = text.split("\\s");

            int start = 0;
            int end = text.length();
            if (parts.length > 1)
                end = parts[0].length();

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.battery_progress_phrases));
            sb.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {
        }

        return sb;
    }

    public final SpannableString colorFirstWordCached(String text) {
        String normalText;
        SpannableString sb;
        String[] parts;

        try {
            normalText = text.replaceAll(" +", ""); //remove all spaces
            sb = new SpannableString(normalText);

            parts = text.split("\\s");
        } catch (Exception ignored) {
            return new SpannableString(text);
        }

        try {
            int start;
            int end;

            if (!spanCache.containsKey(normalText)) {
                start = 0;
                end = normalText.length();
                if (parts.length > 1)
                    end = parts[0].length();

                spanCache.put(normalText, start + "@" + end);
            } else {
                String[] cachedOffsets = spanCache.get(normalText).split("@");
                start = Integer.valueOf(cachedOffsets[0]);
                end = Integer.valueOf(cachedOffsets[1]);
            }

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.battery_progress_phrases));
            sb.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {
        }

        return sb;
    }


    public SpannableString styleText(boolean isFirst, String text) {
        // When hasNoPhraseSpaces is false for the language from getLanguageId2, the span goes on
        // the text as given; otherwise the cached variants return the text with its spaces
        // removed.
        if (!AppUtils.hasNoPhraseSpaces(context, AppUtils.getLanguageId2(context))) {
            return isFirst ? colorFirstWord(text) : colorLastWord(text);
        } else {
            return isFirst ? colorFirstWordCached(text) : colorLastWordCached(text);
        }
    }


    public ArrayList<Integer> shuffleOrder(Integer recordsCount) {
        // rest first holds the number of whole blocks of ten and is later reused as the current
        // block index; lastRest is the count those blocks cover.
        int rest = recordsCount / 10;
        int lastRest = rest * 10;
        ArrayList<Integer> orderList = new ArrayList<>();

        if (rest == 0) {
            for (int i = 0; i < recordsCount; i++) {
                orderList.add(i);
            }

            // For 8 or 9 records, the two sublists overlap at positions 5 and 6, so entries can
            // move between them: with 9, positions 0-6 are shuffled, then positions 5-8.
            if (recordsCount > 7) {
                // shuffle the first seven elements
                Collections.shuffle(orderList.subList(0, 7));
                // then shuffle from the sixth element to the end, overlapping the first range
                Collections.shuffle(orderList.subList(5, recordsCount));
            } else {
                Collections.shuffle(orderList);

            }

        }

        // each block of ten gets a fixed set of index pairs, every pair in random order
        for (int i = 0; i < lastRest - 1; i++) {
            rest = i / 10;

            switch (i % 10) {
                // For i = 10, rest is 1, so 12 and 19 are added in either order.
                case 0:
                    if (randomCoinFlip()) {
                        orderList.add(i, rest * 10 + 2);
                        orderList.add(i + 1, rest * 10 + 9);
                    } else {
                        orderList.add(i, rest * 10 + 9);
                        orderList.add(i + 1, rest * 10 + 2);
                    }
                    break;
                case 2:
                    if (randomCoinFlip()) {
                        orderList.add(i, rest * 10 + 6);
                        orderList.add(i + 1, rest * 10 + 7);
                    } else {
                        orderList.add(i, rest * 10 + 7);
                        orderList.add(i + 1, rest * 10 + 6);
                    }
                    break;
                case 4:
                    if (randomCoinFlip()) {
                        orderList.add(i, rest * 10 + 1);
                        orderList.add(i + 1, rest * 10);
                    } else {
                        orderList.add(i, rest * 10);
                        orderList.add(i + 1, rest * 10 + 1);
                    }
                    break;
                case 6:
                    if (randomCoinFlip()) {
                        orderList.add(i, rest * 10 + 8);
                        orderList.add(i + 1, rest * 10 + 5);
                    } else {
                        orderList.add(i, rest * 10 + 5);
                        orderList.add(i + 1, rest * 10 + 8);
                    }
                    break;
                case 8:
                    if (randomCoinFlip()) {
                        orderList.add(i, rest * 10 + 3);
                        orderList.add(i + 1, rest * 10 + 4);
                    } else {
                        orderList.add(i, rest * 10 + 4);
                        orderList.add(i + 1, rest * 10 + 3);
                    }
                    break;
            }
        }

        return orderList;
    }


    public String stripWords(String detail) {
        // A null detail yields an empty string.
        if (detail == null) return "";

        detail = detail.trim();
        if (separatorWords != null && separatorWords.size() > 0) {
            try {
                for (String word : separatorWords) {
                    // Replacements are literal and run in list order on the running result, so a
                    // later entry sees the output of earlier ones.
                    detail = detail.replace(word, " ");
                }
            } catch (Exception ignored) {

            }
        }

        if (stopWords != null && stopWords.size() > 0) {
            try {
                for (String word : stopWords) {
                    // Stop words are removed after separators, and the result is not trimmed
                    // again, so a separator replaced at either end leaves a space.
                    detail = detail.replace(word, "");
                }
            } catch (Exception ignored) {

            }
        }

        return detail;
    }

    public final boolean randomCoinFlip() {
        // Math.random returns a value in [0, 1), so this is true with probability one half.
        return Math.random() < 0.5;
    }
}
