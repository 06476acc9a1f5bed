package com.norvotix.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;

/**
 * The backdrop of a subtopic cell on the learn page and the review hub: a rounded card whose
 * colour tells the style (1 alphabet, 2 course, 3 other display modes, 4 review, 5 a cell of the
 * special state).
 */
public class subtopicItemView extends View {
    public int displayMode;
    public int style;

    public subtopicItemView(Context context) {
        super(context);
    }

    public subtopicItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(LayoutInflater inflater, int displayMode, int style) {
        this.displayMode = displayMode;
        this.style = style;
        int color;
        switch (style) {
            case 1:
                color = R.color.alphabet_wave_1;
                break;
            case 2:
                color = R.color.words_subtopic_inactive;
                break;
            case 4:
                color = R.color.review_opened_topic_bg_color;
                break;
            case 5:
                color = R.color.words_circle_finished_color;
                break;
            default:
                color = R.color.app_cards_color;
                break;
        }
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        card.setColor(ContextCompat.getColor(getContext(), color));
        setBackground(card);
    }
}
