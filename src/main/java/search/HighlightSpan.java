/*
 * Text span that paints its characters over a solid rectangle in backgroundColor and draws the
 * glyphs in textColor. getSize and draw both measure the same range with the same paint, so the
 * width reserved in the layout equals the painted box.
 */
package search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class HighlightSpan extends ReplacementSpan
{
    public int backgroundColor;
    public int textColor;

    public HighlightSpan(int backgroundColor, int textColor)
    {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        float width = measureText(paint, text, start, end);
        RectF rect = new RectF(x, top, x + width, bottom);
        // The passed paint's color is set twice here and is left at textColor when draw returns.
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    public final float measureText(Paint paint, CharSequence text, int start, int end)
    {
        return paint.measureText(text, start, end);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // Rounds the float width to the int that ReplacementSpan expects; fm is left untouched.
        return Math.round(measureText(paint, text, start, end));
    }
}
