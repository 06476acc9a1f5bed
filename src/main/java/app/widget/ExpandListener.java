package app.widget;

/**
 * An expand listener that only wants to hear when a move has finished, opening or closing.
 */
public class ExpandListener implements ExpandStateListener {
    public void onAnimationEnd() {
    }

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onOpenStart() {
    }

    @Override
    public void onOpenEnd() {
        onAnimationEnd();
    }

    @Override
    public void onPreClose() {
    }

    @Override
    public void onCloseStart() {
    }

    @Override
    public void onCloseEnd() {
        onAnimationEnd();
    }
}
