/*
 * One-shot layout callback that builds the game screen once the content container has been
 * measured. It removes itself, builds the keyboard, sizes the grid to the height left over, then
 * schedules RevealRunnable.
 */
package app.challenge;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ChallengeGameFragment fragment;
    public final View contentContainer;
    public final View rootView;

    public GlobalLayoutListener(ChallengeGameFragment fragment, View contentContainer, View rootView) {
        this.fragment = fragment;
        this.contentContainer = contentContainer;
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        // удаляем слушатель сразу, чтобы не вызывался ещё раз
        contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Nothing is built when init produced no grid rows.
        if (fragment.matrix == null || fragment.matrix.isEmpty()) return;

        int keysHeight = fragment.buildGroups();         // визуальная клавиатура
        fragment.buildMatrix(keysHeight);   // создаём игровую сетку
        // 600 ms is longer than the grid reveal, whose last cell starts near 350 ms and then
        // scales for 200 ms.
        new Handler().postDelayed(new RevealRunnable(this), 600);

    }
}
