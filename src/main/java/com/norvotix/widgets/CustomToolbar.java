/*
 * A ViewPager that drives an external three-page header: a weighted spacer whose layout weight
 * tracks the scroll position, a background view whose color blends between three page colors, and
 * three labels that grow and take the selected color as their page comes into view. Callers wire
 * it with setViews and setColors, then call selectPage to snap the header to a page. During drags,
 * onPageScrolled interpolates colors and scales from positionOffset, using currentPage,
 * scrollDirection and lastOffset to tell which pair of pages is moving. When scrolling settles,
 * onPageScrollStateChanged snaps the header back to getCurrentItem. With sizable set, onMeasure
 * sizes the pager from its current child.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvotix.widgets.textview.TextViewCustom;

import androidx.core.graphics.ColorUtils;

public class CustomToolbar extends ViewPager implements ViewPager.OnPageChangeListener {
    public View weightedView;
    public View backgroundView;
    public TextViewCustom firstLabel;
    public TextViewCustom secondLabel;
    public TextViewCustom thirdLabel;

    /**
     * Index 0..2 of the page the header treats as the start of the current scroll. It is clamped
     * to that range when a crossing is detected.
     */
    public int currentPage = 1;
    /**
     * 1 means undecided, 2 means moving toward the next page, 0 means toward the previous one.
     * Only page 1 uses it to choose a pair.
     */
    public int scrollDirection = 1;

    public int firstColor;
    public int secondColor;
    public int thirdColor;
    public int unselectedTextColor;
    public int selectedTextColor;

    /**
     * positionOffset from the previous accepted frame, compared with the new one to detect page
     * crossings and to skip repeated offsets.
     */
    public float lastOffset = 0;
    public boolean sizable = false;
    public int scrollState = 0;

    public float smallScale = 0.8f;
    public float largeScale = 1f;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Snaps the header to page i with no interpolation. The spacer weight becomes i, so page 2
     * gives weight 2. The label for i gets largeScale and selectedTextColor; the others get
     * smallScale and unselectedTextColor. A value outside 0..2 only sets the weight.
     */
    private void setFirstStartScale(int i) {
        if (weightedView != null) {
            // weightedView must sit in a LinearLayout, or this cast throws.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) weightedView.getLayoutParams();
            param.weight = i;
            weightedView.setLayoutParams(param);
        }

        switch (i) {
            case 0:
                if (firstLabel != null) {
                    firstLabel.setScaleX(largeScale);
                    firstLabel.setScaleY(largeScale);
                    firstLabel.setTextColor(selectedTextColor);
                }
                if (secondLabel != null) {
                    secondLabel.setScaleX(smallScale);
                    secondLabel.setScaleY(smallScale);
                    secondLabel.setTextColor(unselectedTextColor);
                }
                if (thirdLabel != null) {
                    thirdLabel.setScaleX(smallScale);
                    thirdLabel.setScaleY(smallScale);
                    thirdLabel.setTextColor(unselectedTextColor);
                }
                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(firstColor);
                }
                break;
            case 1:
                if (firstLabel != null) {
                    firstLabel.setScaleX(smallScale);
                    firstLabel.setScaleY(smallScale);
                    firstLabel.setTextColor(unselectedTextColor);
                }
                if (secondLabel != null) {
                    secondLabel.setScaleX(largeScale);
                    secondLabel.setScaleY(largeScale);
                    secondLabel.setTextColor(selectedTextColor);
                }
                if (thirdLabel != null) {
                    thirdLabel.setScaleX(smallScale);
                    thirdLabel.setScaleY(smallScale);
                    thirdLabel.setTextColor(unselectedTextColor);
                }
                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(secondColor);
                }
                break;
            case 2:
                if (firstLabel != null) {
                    firstLabel.setScaleX(smallScale);
                    firstLabel.setScaleY(smallScale);
                    firstLabel.setTextColor(unselectedTextColor);
                }
                if (secondLabel != null) {
                    secondLabel.setScaleX(smallScale);
                    secondLabel.setScaleY(smallScale);
                    secondLabel.setTextColor(unselectedTextColor);
                }
                if (thirdLabel != null) {
                    thirdLabel.setScaleX(largeScale);
                    thirdLabel.setScaleY(largeScale);
                    thirdLabel.setTextColor(selectedTextColor);
                }
                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(thirdColor);
                }
                break;
        }


    }

    private OnPageChangeListener relayoutListener;

    /**
     * Acts only if sizable is already true when called. The listener is added at most once.
     */
    public final void relayoutOnPageChange() {
        if (sizable && relayoutListener == null) {
            relayoutListener = new SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Re-runs layout on each selection so onMeasure can resize to the newly
                    // current child.
                    requestLayout();
                }
            };
            addOnPageChangeListener(relayoutListener);
        }
    }

    public void setColors(int unselected, int selected, int firstPage, int secondPage, int thirdPage) {
        unselectedTextColor = unselected;
        selectedTextColor = selected;
        firstColor = firstPage;
        secondColor = secondPage;
        thirdColor = thirdPage;
    }

    /**
     * Any of these may be null; every update below checks each view before touching it.
     */
    public void setViews(View weighted, View background, TextViewCustom firstPage, TextViewCustom secondPage, TextViewCustom thirdPage) {
        weightedView = weighted;
        backgroundView = background;
        firstLabel = firstPage;
        secondLabel = secondPage;
        thirdLabel = thirdPage;
    }

    /**
     * Call after setViews and setColors, since the snap reads both. relayoutOnPageChange only
     * registers if sizable is already set.
     */
    public void selectPage(int page) {
        currentPage = page;

        if (currentPage != getCurrentItem())
            setCurrentItem(currentPage);

        setFirstStartScale(currentPage);
        relayoutOnPageChange();
        // Page 1 starts with a forward direction assumed; pages 0 and 2 leave it undecided.
        scrollDirection = currentPage == 1 ? 2 : 1;
        // Page 2 seeds lastOffset at 1, matching the offset the pager reports while resting
        // between pages 1 and 2.
        lastOffset = currentPage == 2 ? 1 : 0;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        if (weightedView != null ) {
            // Skipped at offset 0, so idle frames keep the weight set by setFirstStartScale. For
            // example, position 1 and offset 0.25 give weight 1.25.
            if (positionOffset > 0){
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) weightedView.getLayoutParams();
                param.weight = position + positionOffset;
                weightedView.setLayoutParams(param);
            }
        }

        // Only strictly mid-scroll frames with a new offset are handled; the endpoints 0 and 1 are
        // left to the idle snap.
        if (Float.compare(positionOffset, 0) > 0 && Float.compare(positionOffset, 1) < 0 && Float.compare(lastOffset , positionOffset)  != 0) {

            // a large jump of the offset means the pager crossed into another page
            if (lastOffset - positionOffset > 0.4f) {
                // A fall of more than 0.4, for example from 0.95 to 0.05, is read as a move
                // forward to the next page. currentPage goes up by one, capped at 2.
                lastOffset = 0;
                scrollDirection = 1;
                if (++currentPage > 2)
                    currentPage = 2;
            } else {
                // A rise of more than 0.4, for example from 0.05 to 0.9, is read as a move back.
                // currentPage goes down by one, floored at 0.
                if (positionOffset - lastOffset > 0.4f) {
                    lastOffset = positionOffset + positionOffset;
                    scrollDirection = 1;
                    if (--currentPage < 0) {
                        currentPage = 0;
                    }
                }
            }

            if (Float.compare(lastOffset, positionOffset) != 0) {
                // Scale change shared by the outgoing and incoming labels. At offset 0.5 it is (1
                // - 0.8) * 0.5 = 0.1, so both labels sit at 0.9.
                float offsetSize = (largeScale - smallScale) * positionOffset;
                int toBGColor = ColorUtils.blendARGB(firstColor, secondColor, positionOffset);
                int firstTextColor = ColorUtils.blendARGB(unselectedTextColor, unselectedTextColor, positionOffset);
                int secondTextColor = ColorUtils.blendARGB(unselectedTextColor, selectedTextColor, positionOffset);
                int thirdTextColor = ColorUtils.blendARGB(unselectedTextColor, unselectedTextColor, positionOffset);
                float scale1 = smallScale;
                float scale2 = smallScale;
                float scale3 = smallScale;

                switch (currentPage) {
                    // Blends between pages 0 and 1: label 1 shrinks and fades as label 2 grows and
                    // takes the selected color.
                    case 0:
                        toBGColor = ColorUtils.blendARGB(firstColor, secondColor, positionOffset);
                        firstTextColor = ColorUtils.blendARGB(selectedTextColor, unselectedTextColor, positionOffset);
                        secondTextColor = ColorUtils.blendARGB(unselectedTextColor, selectedTextColor, positionOffset);
                        thirdTextColor = ColorUtils.blendARGB(unselectedTextColor, unselectedTextColor, positionOffset);

                        scale1 = largeScale - offsetSize;
                        scale2 = smallScale + offsetSize;
                        scale3 = smallScale;

                        break;
                    case 1:

                        // The middle page fixes its direction on the first frame after a reset. A
                        // rising offset means forward (2), a falling one means back (0), and the
                        // choice holds until a crossing or state change sets it to 1 again.
                        if (scrollDirection == 1) {
                            scrollDirection = lastOffset < positionOffset ? 2 : 0;
                        }

                        if (scrollDirection == 2) {
                            toBGColor = ColorUtils.blendARGB(secondColor, thirdColor, positionOffset);
                            firstTextColor = ColorUtils.blendARGB(unselectedTextColor, unselectedTextColor, positionOffset);
                            secondTextColor = ColorUtils.blendARGB(selectedTextColor, unselectedTextColor, positionOffset);
                            thirdTextColor = ColorUtils.blendARGB(unselectedTextColor, selectedTextColor, positionOffset);
                            scale1 = smallScale;
                            scale2 = largeScale - offsetSize;
                            scale3 = smallScale + offsetSize;
                        } else if (scrollDirection == 0) {
                            toBGColor = ColorUtils.blendARGB(firstColor, secondColor, positionOffset);
                            firstTextColor = ColorUtils.blendARGB(selectedTextColor, unselectedTextColor, positionOffset);
                            secondTextColor = ColorUtils.blendARGB(unselectedTextColor, selectedTextColor, positionOffset);
                            thirdTextColor = ColorUtils.blendARGB(unselectedTextColor, unselectedTextColor, positionOffset);
                            scale1 = largeScale - offsetSize;
                            scale2 = smallScale + offsetSize;
                            scale3 = smallScale;
                        }

                        break;
                    // The pager reports position 1 for offsets between pages 1 and 2, so offset
                    // near 1 means page 2 fully shown and label 3 near largeScale.
                    case 2:

                        toBGColor = ColorUtils.blendARGB(secondColor, thirdColor, positionOffset);
                        firstTextColor = ColorUtils.blendARGB(unselectedTextColor, unselectedTextColor, positionOffset);
                        secondTextColor = ColorUtils.blendARGB(selectedTextColor, unselectedTextColor, positionOffset);
                        thirdTextColor = ColorUtils.blendARGB(unselectedTextColor, selectedTextColor, positionOffset);

                        scale1 = smallScale;
                        scale2 = largeScale - offsetSize;
                        scale3 = smallScale + offsetSize;

                        break;
                }

                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(toBGColor);
                }
                if (firstLabel != null) {
                    firstLabel.setTextColor(firstTextColor);
                    firstLabel.setScaleX(scale1);
                    firstLabel.setScaleY(scale1);
                }

                if (secondLabel != null) {
                    secondLabel.setTextColor(secondTextColor);
                    secondLabel.setScaleX(scale2);
                    secondLabel.setScaleY(scale2);
                }
                if (thirdLabel != null) {
                    thirdLabel.setTextColor(thirdTextColor);
                    thirdLabel.setScaleX(scale3);
                    thirdLabel.setScaleY(scale3);
                }


                // Remembered so the next frame can measure the jump and detect a crossing.
                lastOffset = positionOffset;
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When scrolling comes to rest, the tracked page is resynced with the pager's real item
        // and the header is snapped to it. This clears any drift from the 0.4 crossing heuristic.
        if (scrollState != SCROLL_STATE_IDLE && state == SCROLL_STATE_IDLE) {
            currentPage = getCurrentItem();
            scrollDirection = 1;
            setFirstStartScale(currentPage);
        } else if (state == SCROLL_STATE_DRAGGING && scrollState == SCROLL_STATE_SETTLING) {
            scrollDirection = 1;
            currentPage = getCurrentItem();
        }
        scrollState = state;

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try{

            View view = getChildAt(getCurrentItem());

            // The child at index getCurrentItem() is measured with unbounded height. The pager's
            // height is then fixed at that height times (childCount + 1), so a 40 px child with 3
            // children gives 160 px.
            if (sizable && view != null) {
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight() * (getChildCount() + 1), MeasureSpec.EXACTLY);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }catch (IllegalStateException e)
        {

        }
    }


    private int getAdapterCount() {
        return getAdapter() != null ? getAdapter().getCount() : 0;
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Set this before selectPage, because relayoutOnPageChange, which selectPage calls, registers
     * its listener only when sizable is already true.
     */
    public void setSizable(boolean sizable) {
        this.sizable = sizable;
    }
}
