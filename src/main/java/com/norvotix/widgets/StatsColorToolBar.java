/*
 * ViewPager that animates a tab header with any number of labels. When animateToTab switches
 * pages, it tweens the old label down to smallScale and unselectedColor and the new one up to
 * largeScale and selectedColor over 300 ms. It also slides a weighted spacer's layout weight from
 * the old index to the new one and sets an indicator view to that tab's color. setViews and
 * setColors supply the views and colors, and setupTabs records tabCount and snaps the header to
 * the starting tab without animation.
 */
package com.norvotix.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.norvotix.widgets.textview.TextViewCustom;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;

public class StatsColorToolBar extends ViewPager {

    public int selectedColor;
    public int unselectedColor;
    public int tabCount;

    /**
     * Indexed by tab position for the indicator, so it needs an entry for every position passed to
     * animateToTab.
     */
    public Integer[] tabColors;
    public TextViewCustom[] tabLabels;
    public View weightedView;
    public View indicatorView;

    public float smallScale = 0.8f;
    public float largeScale = 1f;

    public StatsColorToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Snaps the header to tab i: spacer weight becomes i, label i is large and selected, and every
     * other label is small and unselected.
     */
    private void setFirstStartScale(int i) {
        if (weightedView != null) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) weightedView.getLayoutParams();
            param.weight = i;
            weightedView.setLayoutParams(param);
        }

        if (tabLabels != null && tabLabels.length > 0) {
            for (int j = 0; j < tabLabels.length; j++) {
                if (j == i) {
                    tabLabels[j].setScaleX(largeScale);
                    tabLabels[j].setScaleY(largeScale);
                    tabLabels[j].setTextColor(selectedColor);
                } else {
                    tabLabels[j].setScaleX(smallScale);
                    tabLabels[j].setScaleY(smallScale);
                    tabLabels[j].setTextColor(unselectedColor);
                }
            }
        }
    }

    public void setColors(int unselected, int selected, Integer... colors) {
        unselectedColor = unselected;
        selectedColor = selected;
        tabColors = colors;
    }

    public void setViews(View weighted, View indicator, TextViewCustom... labels) {
        weightedView = weighted;
        indicatorView = indicator;
        tabLabels = labels;
    }

    /**
     * Must run before animateToTab, since tabCount sizes that method's arrays.
     */
    public void setupTabs(int tabCount, int currentTab) {
        this.tabCount = tabCount;
        setFirstStartScale(currentTab);

        if (getCurrentItem() != currentTab) {
            setCurrentItem(currentTab);
        }
    }

    public void animateToTab(final int position) {
        // Captured before setCurrentItem so the tween knows which tab it is leaving.
        final int previousItem = getCurrentItem();

        setCurrentItem(position);

        // Fresh arrays on each call. tabCount must cover every label index, because each frame
        // reads one entry per label, and it must cover both the old and new positions.
        final float[] scales = new float[tabCount];
        Arrays.fill(scales, smallScale);
        final int[] colors = new int[tabCount];
        Arrays.fill(colors, unselectedColor);

        ValueAnimator updateValueAnimator = ValueAnimator.ofFloat(0,1);
        updateValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float animationProgress = (Float) valueAnimator.getAnimatedValue();

                if (tabLabels != null && tabLabels.length > 0) {
                    float scaleDiff = (largeScale - smallScale) * animationProgress;
                    // If position equals previousItem, the second write overwrites the first, so
                    // that label tweens from unselected to selected.
                    colors[previousItem] = ColorUtils.blendARGB(selectedColor,unselectedColor,animationProgress);
                    colors[position] = ColorUtils.blendARGB(unselectedColor,selectedColor,animationProgress);
                    scales[previousItem] = largeScale - scaleDiff;
                    scales[position] = smallScale + scaleDiff;
                    for (int i = 0;i<tabLabels.length;i++){
                        tabLabels[i].setTextColor(colors[i]);
                        tabLabels[i].setScaleX(scales[i]);
                        tabLabels[i].setScaleY(scales[i]);
                    }
                }
                if (weightedView != null ) {
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) weightedView.getLayoutParams();

                    // Linear slide of the weight. From tab 0 to tab 2 at progress 0.5, the weight
                    // is 0 + 2 * 0.5 = 1.
                    if (previousItem < position) {
                        param.weight = previousItem + (position - previousItem) * animationProgress;
                    } else {
                        param.weight = previousItem - (previousItem - position) * animationProgress;
                    }
                    weightedView.setLayoutParams(param);
                }
            }
        });
        updateValueAnimator.setDuration(300);
        updateValueAnimator.start();

        if (indicatorView != null){
            // The indicator switches color at the start rather than tweening.
            indicatorView.setBackgroundColor(tabColors[position]);
        }
    }

}
