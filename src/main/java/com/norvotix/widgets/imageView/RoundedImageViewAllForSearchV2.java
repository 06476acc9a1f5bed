package com.norvotix.widgets.imageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.AssetFiles;

/**
 * The picture of an expanded search row, drawn with rounded corners. setImage shows the picture
 * of a word (app 2) or phrase (app 3) from the unpacked image files; 0 clears it.
 */
public class RoundedImageViewAllForSearchV2 extends AppCompatImageView {
    public int appId = 2;
    public final Path clip = new Path();
    public final RectF bounds = new RectF();

    public RoundedImageViewAllForSearchV2(Context context) {
        super(context);
    }

    public RoundedImageViewAllForSearchV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppID(int appId) {
        this.appId = appId;
    }

    public void setImage(int imageId) {
        if (imageId == 0) {
            setImageBitmap(null);
        } else {
            setImageBitmap(AssetFiles.loadBitmap(getContext(), appId, imageId));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 12 * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
