package app.tutorial;

import android.view.View;

import java.util.ArrayList;

/**
 * What a pointer hint shows (see SceneHintController): the game it belongs to (-1 for a one-off
 * hint outside games, cleared by the next touch), the id its shown-count is kept under, the view
 * to point at and the view to drag to, whether it waits before showing, and the hint sound
 * (animation id) or word sequence to play with it.
 */
public class AdRequest {

    public final int contentId;
    public final int gameId;
    public final View sourceView;
    public final View targetView;
    public final boolean delayed;
    public final ArrayList<Integer> wordSequence;
    public final int animationId;
    public final int extraId;

    public AdRequest(int contentId, int gameId, View sourceView, View targetView, boolean delayed, ArrayList<Integer> wordSequence, int animationId, int extraId) {
        this.contentId = contentId;
        this.gameId = gameId;
        this.sourceView = sourceView;
        this.targetView = targetView;
        this.delayed = delayed;
        this.wordSequence = wordSequence;
        this.animationId = animationId;
        this.extraId = extraId;
    }

    public int getContentId() {
        return contentId;
    }

    public int getGameId() {
        return gameId;
    }

    public View getSourceView() {
        return sourceView;
    }

    public View getTargetView() {
        return targetView;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public ArrayList<Integer> getWordSequence() {
        return wordSequence;
    }

    public int getAnimationId() {
        return animationId;
    }
}
