package data;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.model4.DragDropData;
import app.model4.DragDropTwoPart;
import app.model4.GameDataBundle;
import app.model4.GameSettings;
import app.progress.QuestionLoadTask;
import model.WordInfo;
import model.WordItem;
import util.AppUtils;

/**
 * Reads what the two-row games of a lesson show: the word/translation pairs of the match game
 * (209, 304) and the phrases cut in two of the complete-the-phrase game (306). Words the user
 * already knows are left out unless all of them are known. Small lessons are read at once
 * (getMatchItems, getGames); large ones in the background (execute(gameId), then the callback).
 */
public class GameDataLoadTask extends AsyncTask<Integer, Void, GameDataBundle> {

    public interface Callback {
        void onDataLoaded(GameDataBundle bundle);
    }

    public final WeakReference<Context> contextRef;
    public final int appId;
    public final int gameType;
    public final int courseLanguage;
    public final int nativeLanguage;
    public final int topicId;
    public final int subtopicId;
    public final GameSettings settings;
    public final ArrayList<WordItem> words;
    public Callback callback;

    public GameDataLoadTask(Context context, int appId, int gameType, int courseLanguage, int nativeLanguage,
                            int topicId, int subtopicId, GameSettings settings, ArrayList<WordItem> words) {
        this.contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.gameType = gameType;
        this.courseLanguage = courseLanguage;
        this.nativeLanguage = nativeLanguage;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.settings = settings;
        this.words = words != null ? words : new ArrayList<WordItem>();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The words to play: those not known yet, or all of them when every word is known.
     */
    public final ArrayList<WordInfo> loadWords() {
        ArrayList<WordInfo> result = new ArrayList<>();
        Context context = contextRef.get();
        if (context == null) {
            return result;
        }
        ArrayList<WordItem> selected = new ArrayList<>();
        for (WordItem word : words) {
            if (!word.isDone()) {
                selected.add(word);
            }
        }
        if (selected.isEmpty()) {
            selected.addAll(words);
        }
        QuestionLoadTask loader = new QuestionLoadTask(context, gameType, courseLanguage, nativeLanguage, settings);
        for (WordItem word : selected) {
            WordInfo info = loader.loadPresentation(word.getAppId(), word.getWordId());
            if (info != null && info.getId() != 0) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * One pair per word: the word with its article on top, its translation below.
     */
    public ArrayList<DragDropData> getMatchItems() {
        ArrayList<DragDropData> result = new ArrayList<>();
        for (WordInfo info : loadWords()) {
            result.add(new DragDropData(info.getId(), AppUtils.formatFullName(info), AppUtils.buildTranslationText(info), false, 0));
        }
        return result;
    }

    /**
     * One phrase per word, cut at the space nearest its middle; phrases of one word are left out.
     */
    public ArrayList<DragDropTwoPart> getGames() {
        ArrayList<DragDropTwoPart> result = new ArrayList<>();
        for (WordInfo info : loadWords()) {
            String phrase = info.getPhrase() != null ? info.getPhrase().trim() : "";
            int cut = splitIndex(phrase);
            if (cut <= 0) {
                continue;
            }
            String finalString = info.getSpacedPhrase() != null && !info.getSpacedPhrase().trim().isEmpty()
                    && !info.getSpacedPhrase().equalsIgnoreCase("NULL") ? info.getSpacedPhrase() : phrase;
            result.add(new DragDropTwoPart(info.getId(), phrase.substring(0, cut), phrase.substring(cut), finalString, false));
        }
        return result;
    }

    /**
     * Where to cut a phrase: just after the space nearest its middle (so the left part keeps the
     * space), or -1 when it has no space.
     */
    public static int splitIndex(String phrase) {
        int middle = phrase.length() / 2;
        int best = -1;
        for (int i = 0; i < phrase.length(); i++) {
            if (phrase.charAt(i) == ' ' && (best == -1 || Math.abs(i - middle) < Math.abs(best - middle))) {
                best = i;
            }
        }
        return best == -1 ? -1 : best + 1;
    }

    @Override
    public GameDataBundle doInBackground(Integer... gameIds) {
        int gameId = gameIds.length > 0 ? gameIds[0] : 0;
        if (gameId == 306) {
            return new GameDataBundle(new ArrayList<DragDropData>(), getGames());
        }
        return new GameDataBundle(getMatchItems(), new ArrayList<DragDropTwoPart>());
    }

    @Override
    public void onPostExecute(GameDataBundle bundle) {
        if (callback != null && !isCancelled()) {
            callback.onDataLoaded(bundle);
        }
    }
}
