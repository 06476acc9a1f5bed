package com.norvotix.fragments.appGames.alphabet_games.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mark under a word's last letters when a rule holds at the end of a word: a bracket as wide
 * as those letters, its right end upright.
 */
public class EndRule extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int leftMargin;
    public int markerWidth;
    public int markerHeight;

    public EndRule(Context context) {
        this(context, null);
    }

    public EndRule(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF9800);
        paint.setStrokeWidth(4f);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMarkerBounds(int leftMargin, int width, int height) {
        this.leftMargin = leftMargin;
        this.markerWidth = width;
        this.markerHeight = height;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (markerWidth <= 0) {
            return;
        }
        float bottom = Math.min(getHeight(), markerHeight) - paint.getStrokeWidth();
        float right = getWidth() - leftMargin;
        canvas.drawLine(right, 0, right, bottom, paint);
        canvas.drawLine(right - markerWidth, bottom, right, bottom, paint);
    }
}
