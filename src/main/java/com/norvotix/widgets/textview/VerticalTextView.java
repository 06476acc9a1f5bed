/*
 * Shows its text turned a quarter turn. Measuring runs with the width and height specs swapped,
 * and drawing rotates the canvas before painting the text layout. Bottom vertical gravity selects
 * counter-clockwise rotation and is replaced by top gravity.
 */
package com.norvotix.widgets.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {
	public final boolean rotatedClockwise;

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final int gravity = getGravity();
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			rotatedClockwise = false;
		} else {
			rotatedClockwise = true;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();

		// Translating before rotating keeps the rotated text inside the bounds. Clockwise rotation
		// pins the origin to the top-right corner, and counter-clockwise rotation pins it to the
		// bottom-left.
		if (rotatedClockwise) {
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		}

		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

		if (getLayout() != null) {
			getLayout().draw(canvas);
		}

		canvas.restore();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Laying out against the swapped specs lets the text run along the height. The results are
		// then swapped back for the real view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
}
