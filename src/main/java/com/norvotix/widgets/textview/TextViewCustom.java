/*
 * Sets text size from numbered size levels read from styled attributes. Both constructors call
 * readAttributes, which stores the level and padding fields, sets the HTML text and then calls
 * applyTextSize. applyTextSize turns a level into a dimension-resource size, scales it and sets
 * it. When a limit level is set, it also turns on uniform auto-sizing. setNewTextSize and
 * refreshTextSize rerun applyTextSize with the stored fields.
 */
package com.norvotix.widgets.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvotix.french6000.R;

import app.styleables.StyleableIds;
import app.util.AppPreferences;
import app.util.AppUtils;

import androidx.core.widget.TextViewCompat;

/**
 * A custom TextView should provide automatically adjustable dimensions
 **/
 
public class TextViewCustom extends AppCompatTextView {
	/**
	 * Constant initializers let these serve as switch case labels in getTextSizeForLevel.
	 */
	public final int bigXxxLevel = 1;
	public final int bigXxLevel = 2;

	public final int limiterLevel = 13;

	public final int smallestLevel = 0;

	public int sizeLevel;
	public int limitLevel;
	public int paddingX;
	public int paddingY;
	public int autoScale;

	public TextViewCustom(Context context) {
		super(context);

		readAttributes(context, null, 0, R.style.AppTheme);
	}

	public TextViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0, R.style.AppTheme);
	}

	/**
	 * Level 7 and any unlisted level fall to normal_text_size, and level 0 shares the level 12
	 * size. The result is a whole pixel count from getDimensionPixelSize.
	 */
	public final float getTextSizeForLevel(int level) {
		int sizeResId;

		switch (level) {
			case bigXxxLevel:
				sizeResId = R.dimen.big_xxx_text_size;
				break;
			case bigXxLevel:
				sizeResId = R.dimen.big_xx_text_size;
				break;
			case 3:
				sizeResId = R.dimen.big_x_text_size;
				break;
			case 4:
				sizeResId = R.dimen.big_text_size;
				break;
			case 5:
				sizeResId = R.dimen.large_text_size;
				break;
			case 6:
				sizeResId = R.dimen.medium_text_size;
				break;
			case 8:
				sizeResId = R.dimen.small_text_size;
				break;
			case 9:
				sizeResId = R.dimen.small_x_text_size;
				break;
			case 10:
				sizeResId = R.dimen.small_xx_text_size;
				break;
			case 11:
				sizeResId = R.dimen.small_xxx_text_size;
				break;
			case 0:
			case 12:
				sizeResId = R.dimen.small_xxxx_text_size;
				break;
			case limiterLevel:
				sizeResId = R.dimen.limiter_text;
				break;
			default:
				sizeResId = R.dimen.normal_text_size;
				break;
		}

		return getResources().getDimensionPixelSize(sizeResId);
	}

	public final void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.textViewCustomAttrs, defStyleAttr, defStyleRes);

		// load stored text
		String textValue = a.getString(2);

		// fit the text to certain dimensions by command
		sizeLevel = a.getInt(4, 7);
		// Defaults: size level 7 maps to normal_text_size, limit 0 leaves auto-sizing off, and
		// autoScale 1 allows scaling.
		limitLevel = a.getInt(3, 0);

		paddingX = a.getInt(1, 1);

		paddingY = a.getInt(5, 1);

		// fit the text to certain dimensions automatically
		autoScale = a.getInt(0, 1);

		a.recycle();

		// apply the stored text and its size
		setTextHtml(textValue);
		applyTextSize(0, sizeLevel, limitLevel, paddingX, paddingY);
	}

	private float getFontSize() {
		// Scaling applies only when autoScale is nonzero and the font dimension preference equals
		// 2; sizes then grow by a fifth.
		if (autoScale == 0/* off */ || AppPreferences.getTextFontDimension(getContext()) != 2) {
			return 1f;
		} else {
			return 1.2f;
		}
	}

	public final void applyTextSize(float customTextSizePx, int sizeLevel, int limitLevel, int paddingX, int paddingY) {
		float fontSize = getFontSize();
		float textSizeFinal;

		// apply the new text size
		if (customTextSizePx > 0) {
			textSizeFinal = customTextSizePx * fontSize;
		} else {
			// A zero or negative custom size selects the level size. For example, level 7 uses
			// normal_text_size times 1 or 1.2.
			textSizeFinal = getTextSizeForLevel(sizeLevel);
			textSizeFinal *= fontSize;
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFinal);

		// Limit level 0 keeps the fixed size just set, with no auto-sizing.
		if (limitLevel == smallestLevel/* off */) {
			return;
		}

		int minTextSize = (int) getTextSizeForLevel(limitLevel);
		minTextSize = AppUtils.pxToDp(minTextSize);
		int textSize = AppUtils.pxToDp((int) textSizeFinal);
		// Uniform auto-sizing rejects a maximum that is not above the minimum, so the maximum is
		// raised. A minimum of 12 and a size of 10 give a range of 12 to 14.
		if (textSize <= minTextSize) {
			textSize = minTextSize + 2;
		}

		// paddingX is passed as the step granularity and paddingY as the unit. The default of 1
		// equals TypedValue.COMPLEX_UNIT_DIP, which matches the values from pxToDp.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minTextSize, textSize, paddingX, paddingY);
	}

	public void setNewTextSize(float customTextSizePx) {
		// Forcing limit level 11 turns auto-sizing on. The custom size is not stored, so
		// refreshTextSize goes back to sizeLevel.
		if (limitLevel == smallestLevel/* off */) {
			limitLevel = 11;
		}

		applyTextSize(customTextSizePx, sizeLevel, limitLevel, paddingX, paddingY);
	}

	public void setTextHtml(String text) {
		if (text != null) {
			// Literal black in the markup is replaced with the text_type_0_color resource string.
			// A null argument leaves the current text unchanged.
			text = text.replace("#000000", getResources().getString(R.color.text_type_0_color));
			setText(AppUtils.toSpanned(text));
		}
	}

	public void setNewTextSize(int sizeLevel) {
		// Storing the level lets refreshTextSize reapply it later.
		this.sizeLevel = sizeLevel;
		if (limitLevel == smallestLevel/* off */) {
			limitLevel = 11;
		}

		applyTextSize(0, sizeLevel, limitLevel, paddingX, paddingY);
	}

	public void refreshTextSize() {
		applyTextSize(0, sizeLevel, limitLevel, paddingX, paddingY);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
}
