/*
 * Draws a battery outline with a small terminal on its right and fills the body from the left in
 * proportion to the stored progress, in a colour chosen by the app id passed to setProgress.
 */
package com.norvotix.widgets.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;

/**
 * A battery outline filled to the progress of a word (app 2) or phrase (app 3), from 0 to 1.
 */
public class batterySingleView extends View {
    public int appId = 2;
    public float progress;
    public final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public batterySingleView(Context context) {
        this(context, null);
    }

    public batterySingleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels turned into pixels; this width also sets how far the body
        // sits inside the view and how far the fill sits inside the body.
        outline.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        outline.setColor(ContextCompat.getColor(context, R.color.words_circle_lines_color));
    }

    public void setProgress(int appId, float progress) {
        this.appId = appId;
        // Clamped to 0..1, so 1.4 draws a full body and -0.2 an empty one.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = outline.getStrokeWidth();
        // The terminal is a twelfth of the view's width and is cut off the body's right side.
        float tip = getWidth() / 12f;
        rect.set(stroke, stroke, getWidth() - tip - stroke, getHeight() - stroke);
        canvas.drawRect(rect, outline);
        canvas.drawRect(getWidth() - tip, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, outline);
        // Chosen on every draw: app id 2 takes the words colour and any other id the phrases
        // colour.
        fill.setColor(ContextCompat.getColor(getContext(), appId == 2 ? R.color.progress_words_sel : R.color.battery_progress_phrases));
        // The fill sits one stroke inside the outline. Example: width 120, stroke 2 gives tip 10
        // and a body from 2 to 108 (width 106), so the fill spans 4 to 4 + 102 × progress, ending
        // at 55 for 0.5.
        canvas.drawRect(rect.left + stroke, rect.top + stroke, rect.left + stroke + (rect.width() - 2 * stroke) * progress, rect.bottom - stroke, fill);
    }
}
