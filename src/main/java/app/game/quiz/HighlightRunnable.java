/*
 * Deferred call that highlights the next expected letter, passing the root view's title_image view
 * to highlightNextLetter.
 */
package app.game.quiz;

import com.norvotix.french6000.R;

class HighlightRunnable implements Runnable {

    final LayoutListener listener;

    HighlightRunnable(LayoutListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.highlightNextLetter(listener.rootView.findViewById(R.id.title_image), true);
    }
}
