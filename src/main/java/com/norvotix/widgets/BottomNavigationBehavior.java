/*
 * CoordinatorLayout behavior that slides a bottom navigation bar off-screen as content scrolls
 * down and back as it scrolls up. It also offers animated show and hide calls. Only purely
 * vertical nested scrolls are accepted.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView>
{
    public boolean hidden = false;

    public BottomNavigationBehavior() {
        super();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Exact equality, so a scroll that reports both axes is rejected.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dx, int dy, int[] consumed, int type) {
        // Clamps translation to [0, height]. With height 150 and translation 100, dy 80 gives
        // min(150, 180) = 150, fully hidden. dy -200 gives max(0, -100) = 0. consumed is left
        // untouched, so the content still scrolls the full amount.
        child.setTranslationY(Math.max(0,Math.min(child.getHeight(), child.getTranslationY() + dy)));
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        // Any FrameLayout sibling is treated as a dependency.
        return dependency instanceof FrameLayout;
    }

    public void show(BottomNavigationView child) {
        child.animate().translationY(0);
    }

    public void hide(BottomNavigationView child) {
        child.animate().translationY(child.getHeight());
    }
}
