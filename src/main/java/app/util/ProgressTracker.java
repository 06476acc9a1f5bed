package app.util;

import android.content.Context;

/**
 * How long the sounds of the vocabulary cards last, so the hands-free loop can wait for a word to
 * be spoken before it moves on.
 */
public class ProgressTracker {
    public final Context context;

    public ProgressTracker(Context context) {
        this.context = context;
    }

    /**
     * Milliseconds of the sound audioId of the app appType (2 words, 3 phrases) in the given
     * course language; 0 when the file can't be read.
     */
    public long getSoundDuration(int audioId, int appType, int languageId) {
        return new SoundPlayer(context).getUriDuration(audioId, appType, languageId);
    }

    /**
     * The same in the current course language.
     */
    public long getWordDuration(int audioId, int appType) {
        return getSoundDuration(audioId, appType, AppUtils.getLanguageId2(context));
    }
}
