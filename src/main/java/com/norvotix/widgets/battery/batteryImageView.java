package com.norvotix.widgets.battery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A battery picture; setProgress (0 to 1) shows how charged it is by its level of the image.
 */
public class batteryImageView extends AppCompatImageView {
    public float progress;

    public batteryImageView(Context context) {
        super(context);
    }

    public batteryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        setImageLevel(Math.round(this.progress * 10000));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }
}
