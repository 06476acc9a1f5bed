/*
 * Passes the tapped entry's start value to the adapter's markFullProgress, the same call the
 * collapsed row's sound icon makes.
 */
package app.search;

import android.view.View;

import app.util.ClickHelper;

public class LearnedToggleListener implements ClickHelper.ClickListener {
    public final ItemClickHandler handler;

    public LearnedToggleListener(ItemClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onClick(View v) {
        handler.adapter.markFullProgress(handler.item.getStart());
        return false;
    }
}
