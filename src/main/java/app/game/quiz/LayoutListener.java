/*
 * One-shot layout callback that builds the quiz letter grid: it attaches a new LetterAdapter over
 * listLetters in the chosen case, a ChipsLayoutManager of up to six chips per row and a
 * ChipClickHandler, then schedules HighlightRunnable one second later.
 */
package app.game.quiz;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;

import app.util.AppUtils;
import adapters.LetterAdapter;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final WriteWordFragment2 fragment;
    final boolean uppercase;
    final View rootView;

    LayoutListener(WriteWordFragment2 fragment, boolean uppercase, View rootView){
        this.fragment = fragment;
        this.uppercase = uppercase;
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        // If recyclerView destroyed meanwhile, skip
        if (fragment.recyclerView == null || fragment.getContext() == null) return;

        // Remove self to avoid repeated callbacks
        fragment.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int itemWidth = AppUtils.getItemWidth(fragment.getContext(), fragment.recyclerView);
        // A fresh adapter is built on each registration, so updateCase can redraw the grid after
        // fillLetterGrid replaces listLetters or the case flips.
        fragment.adapter = new LetterAdapter(fragment.getContext(), fragment.listLetters, itemWidth, uppercase);
        fragment.recyclerView.setAdapter(fragment.adapter);

        ChipsLayoutManager manager = ChipsLayoutManager.newBuilder(fragment.getContext())
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(6)
                .setGravityResolver(new ChipSpanSizeLookup(LayoutListener.this))
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();
        fragment.recyclerView.setLayoutManager(manager);
        fragment.adapter.setLetterClickListener(new ChipClickHandler(LayoutListener.this));


        // The handler is created on the thread running this callback, and the one-second delay
        // starts after the grid is attached.
        new Handler().postDelayed(new HighlightRunnable(LayoutListener.this), 1000);
    }



}
