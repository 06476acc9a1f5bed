package app.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Animates rows leaving an end-screen list: rows of the right answers (direction 1) slide out to
 * the right, rows of the wrong answers (2) to the left, as they move to the other list.
 */
public class ItemAnimator extends DefaultItemAnimator {
    public final int direction;

    public ItemAnimator(int direction) {
        this.direction = direction;
        setRemoveDuration(250);
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        float width = holder.itemView.getWidth();
        holder.itemView.animate().translationX(direction == 1 ? width : -width).setDuration(getRemoveDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                holder.itemView.setTranslationX(0f);
                dispatchRemoveFinished(holder);
            }
        }).start();
        return false;
    }
}
