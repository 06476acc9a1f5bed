/*
 * Shows a square image framed by a ring, can play it as a frame animation, and can expand it into
 * a full-screen zoomable view with a small position map. The display methods and setImageResource
 * set the app id and call loadImage, which resets the dispatcher, picks a ring style and calls
 * applyImage to build the bitmap, ring, click handlers and favorite button, then may swap in a
 * FrameAnimationDrawable. A ring or icon tap calls toggleFullScreen, which grows a copy of the
 * image into the activity content and adds a zoom view, close button and map, or shrinks and
 * removes them. Zoom callbacks compute the map's point rectangle and send it through
 * messageDispatcher to SizeMessageHandler, which resizes pointView. The fields screenWidth and
 * screenHeight from measureScreen, imageSize from onSizeChanged, and frameSize are shared by these
 * steps.
 */
package com.norvotix.widgets.imageView;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.dashboard3.BaseSignInActivity;
import app.dialog.SimpleDialog;
import app.db.course.FavoritesRepository;
import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.AssetFiles;
import app.util.MessageHandler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvotix.french6000.R;

import model.UiEvent;

import org.greenrobot.eventbus.EventBus;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import zoom.ZoomImageView;
import zoom.ZoomListener;

public class ImageViewer extends RelativeLayout{
    /**
     * imageRing is the inset added to the ring's screen position and subtracted twice from
     * imageSize to place and size the copy that animates to full screen; imageIndex is -1 until an
     * image is applied.
     */
    public int imageRing,imageSize,imageHeight,appId,backgroundColor,screenWidth,
            screenHeight,imageIndex,orientation,imageWidth,padding;

    /**
     * frameSize is the zoom view's virtual frame length used by the map math: the larger screen
     * side on opening, screenWidth after closing, and scaled by onScaleChanged while zooming.
     * pointWidth and pointHeight hold the map point's last computed size.
     */
    public float frameSize, pointWidth, pointHeight;

    //COMPONENTS
    public ImageView mainImage, ringView, animatedImage,pointView;
    public ZoomImageView zoomView;
    public RelativeLayout fullScreenLayout, overlayLayout;
    /**
     * Composite of the asset image over backgroundColor built by getBitmap; reused for mainImage
     * and for the copy animated to full screen, and null if loading failed.
     */
    public Bitmap snapshot;
    public boolean animated, fullScreenOpened;
    public final String savedInstanceKey = "saved_instance";
    public MessageHandler messageDispatcher;
    /**
     * Created lazily by getListenerWork, so a listener can be set before or after the first size
     * change; onSizeChanged reports to it only when both holder and listener exist.
     */
    public SizeListenerHolder sizeListener;

    //LISTENER
    public static class SizeListenerHolder {
        public OnImageSizeChangedListener listener;
    }

    public interface OnImageSizeChangedListener {
        void onImageSizeChanged(int newSize);
    }

    //MESSAGE HANDLER
    private static class SizeMessageHandler implements MessageHandler.MessageCallback{
        /**
         * Keeps the viewer so the callback can reach pointView, which is recreated each time full
         * screen opens.
         */
        private final ImageViewer imageViewer;

        SizeMessageHandler(ImageViewer imv){
            imageViewer = imv;
        }

        @Override
        public boolean onMessage(Message msg) {

            // Reads the float values put into the bundle by the zoom position callback and
            // truncates them to whole pixels, so 132.7 becomes 132.
            int pointW = (int)msg.getData().getFloat("pointW");
            int pointH = (int)msg.getData().getFloat("pointH");

            int mLeft = (int)msg.getData().getFloat("marginLeft");
            int mTop = (int)msg.getData().getFloat("marginTop");
            int mRight = (int)msg.getData().getFloat("marginRight");
            int mBottom = (int)msg.getData().getFloat("marginBottom");

            // Builds fresh params from the received size and margins; pointView is null until the
            // full-screen map has been built, so earlier messages are dropped.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pointW, pointH);
            params.setMargins(mLeft, mTop, mRight, mBottom);

            if (imageViewer.pointView != null) {
                imageViewer.pointView.setLayoutParams(params);
            }

            // Returns false so the message is not reported as consumed.
            return false;
        }
    }

    // Runs onDebouncedClick only when a click follows the previous one within debounceMillis
    public static abstract class DebouncedClickListener implements View.OnClickListener {
        public long debounceMillis = 200;
        public long lastClickTime = 0;

        public abstract void onDebouncedClick();

        @Override
        public void onClick(View v) {
            // With the default 200 ms, clicks 150 ms apart trigger the action on the second click,
            // while a single click only records its time.
            if (SystemClock.elapsedRealtime() - lastClickTime < debounceMillis) {
                onDebouncedClick();
            }

            // Time is recorded on every click, so a third quick click also fires; each click is
            // measured only against the one before it.
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    private class FullScreenClickListener extends DebouncedClickListener {
        @Override
        public void onDebouncedClick() {
            // For app id 3 the ring's double tap does nothing, matching the other places that skip
            // full-screen controls for that app.
            if (appId != 3) {
                toggleFullScreen(true);
            }
        }
    }

    //IMAGE TRANSITION ANIMATION (BETWEEN NORMAL SIZE AND FULL SIZE)
    public class ImageTransitionAnimation extends Animation {
        public ImageView target;
        /**
         * Sizes and positions in pixels; startY is stored relative to the content area by
         * subtracting the status bar height read by getActionBarHeight.
         */
        public float endSize,startSize,startX,startY,actionBarHeight;
        public int orientation,mode;

        /**
         * Mode 1 grows from the ring's position to full screen and any other mode runs the same
         * path in reverse; orientation is read once here, so a rotation during the animation does
         * not change the path.
         */
        public ImageTransitionAnimation(Context context, ImageView target, int startSize, int startX, int startY, int mode) {
            this.target = target;
            this.startSize = startSize;
            this.mode = mode;
            this.startX = startX;
            this.startY = startY;

            this.orientation = context.getResources().getConfiguration().orientation;
            actionBarHeight=getActionBarHeight();

            // Target size is the screen height minus the status bar, e.g. 1920 - 60 = 1860 px on a
            // 1080 x 1920 portrait screen.
            endSize = screenHeight-actionBarHeight;

            this.startY = startY-actionBarHeight;

            // The open path adds the copy invisible and this makes it visible at the moment its
            // animation is built.
            if(this.target.getVisibility()==INVISIBLE){
                this.target.setVisibility(VISIBLE);
            }
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            float newSize = 0,newX=0,newY=0;

            // Interpolates size and position linearly with interpolatedTime; portrait example with
            // startSize 300, startX 100, screenWidth 1080, endSize 1860: at t = 1 newSize is 1860
            // and newX is 100 - (390 + 100) = -390, centering the square horizontally, and newY is
            // 0.
            if (mode == 1) {
                // In landscape the square grows to screenWidth, the longer side, and is moved up
                // by half of its overflow past endSize so it is centered vertically.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newSize = startSize + (screenWidth - startSize) * interpolatedTime;
                    newX = startX * (1 - interpolatedTime);
                    newY = startY - (((screenWidth - endSize) / 2) + startY) * interpolatedTime;
                } else {
                    newSize = startSize + (endSize - startSize) * interpolatedTime;
                    newX = startX - (((endSize - screenWidth) / 2) + startX) * interpolatedTime;
                    newY = startY * (1 - interpolatedTime);
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newSize = screenWidth - (screenWidth - startSize) * interpolatedTime;
                    newX = startX * interpolatedTime;
                    newY = startY - (((screenWidth - endSize) / 2) + startY) + ((((screenWidth - endSize) / 2) + startY) * interpolatedTime);
                } else {
                    newSize = endSize - (endSize - startSize) * interpolatedTime;
                    newX = startX - (((endSize - screenWidth) / 2) + startX) + ((((endSize - screenWidth) / 2) + startX) * interpolatedTime);
                    newY = startY * interpolatedTime;
                }
            }

            // The cast needs the target's parent to produce FrameLayout.LayoutParams; another
            // parent type throws ClassCastException here on every frame.
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) target.getLayoutParams();
            // Width and height are set to the same value, keeping the copy square throughout the
            // transition.
            frameLayoutParams.width = target.getLayoutParams().height = (int) newSize;

            target.setLayoutParams(frameLayoutParams);
            target.setX(newX);
            target.setY(newY);
        }
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Defaults used until display methods run: app id 2, no image, no animation, size 0;
        // initViews then measures the screen and creates the two child views.
        backgroundColor = getResources().getColor(R.color.image_viewer_background);
        appId = 2;
        orientation = 0;
        frameSize = 0;
        pointWidth = 0;
        pointHeight = 0;
        animated = false;
        imageIndex = -1;
        imageRing = getResources().getInteger(R.integer.image_ring);
        padding = AppUtils.dpToPx(4);
        imageSize = 0;
        fullScreenOpened = false;
        initViews();
    }

    /**
     * Draws the asset bitmap for appId and imageIndex over a same-sized bitmap filled with
     * backgroundColor, so transparent areas show that color.
     */
    private Bitmap getBitmap() {
        try {

            Bitmap bitmap_bg;
            Bitmap bitmap;

            // When the loader returns null, or an OutOfMemoryError or other exception is thrown,
            // the method returns null and callers set a null bitmap.
            Bitmap icon = AssetFiles.loadBitmap(getContext(), appId, imageIndex);

            if (icon != null) {
                bitmap_bg = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap_bg.eraseColor(backgroundColor);
                bitmap_bg = bitmap_bg.copy(Bitmap.Config.ARGB_8888, true);
                bitmap = Bitmap.createScaledBitmap(icon, icon.getWidth(), icon.getHeight(), false);
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                // The result takes the icon's size and the config of the mutable copy.
                Bitmap b = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), bitmap.getConfig());

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                Canvas compositeImage = new Canvas(b);
                compositeImage.drawBitmap(bitmap_bg, new Matrix(), paint);
                compositeImage.drawBitmap(bitmap, 0, 0, paint);

                return b;
            }

        }catch (OutOfMemoryError ex) {
        }catch (Exception ex) {
        }

        return null;
    }

    /**
     * Returns the existing holder or creates and stores one, so repeated calls share a single
     * holder.
     */
    private SizeListenerHolder getListenerWork(){
        if(sizeListener!=null){
            return sizeListener;
        }
        sizeListener=new SizeListenerHolder();
        return sizeListener;
    }

    /**
     * Adds a heart button in the top end corner of parentContent whose icon shows whether
     * currentIndex is stored in favorites for appId.
     */
    public final void addFavoriteButton(final RelativeLayout parentContent, final int currentIndex){
        final FavoritesRepository favoritesRepository = new FavoritesRepository(getContext());
        RelativeLayout contentFavButton = new RelativeLayout(getContext());
        LayoutParams paramsFavButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsFavButton.addRule(ALIGN_PARENT_TOP);
        paramsFavButton.addRule(ALIGN_PARENT_END);
        contentFavButton.setPadding(padding * 2, padding, padding, padding);
        contentFavButton.setTag("fav_button");
        // A button left by an earlier call is removed first, so reapplying an image never stacks
        // two buttons.
        View oldFavButton = parentContent.findViewWithTag("fav_button");
        if (oldFavButton != null) {
            parentContent.removeView(oldFavButton);
        }
        parentContent.addView(contentFavButton, paramsFavButton);

        final ImageView imageFavButton = new ImageView(getContext());
        if (favoritesRepository.isItemPending(getContext(), appId, currentIndex)) {
            imageFavButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_fav_full));
        } else {
            imageFavButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_fav_empty));
        }

        contentFavButton.addView(imageFavButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentFavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only users whose subscription covers the current course can toggle; others get a
                // dialog instead.
                if(SubscriptionManager.getInstance(getContext()).canAccessCourse( AppUtils.getCourseId(getContext()))){
                    // State is read again on each click instead of using the value from creation,
                    // so repeated taps alternate add and remove.
                    boolean item = favoritesRepository.isItemPending(getContext(), appId, currentIndex);

                    if (item) {
                        favoritesRepository.removeItemLinks(appId, currentIndex);
                    } else {
                        favoritesRepository.addVocabulary(appId, currentIndex);
                    }

                    // Passes the new state, so the icon becomes full after an add and empty after
                    // a removal.
                    revealIcon(imageFavButton, !item);
                }else{
                    SimpleDialog dlg = new SimpleDialog(getContext());
                    dlg.showSimple(getResources().getString(R.string.vo_fa_di_t), getResources().getString(R.string.vo_fa_di_m), getResources().getString(R.string.vo_fa_di_n), getResources().getString(R.string.vo_fa_di_y), false);

                    dlg.setCallback(new SimpleDialog.DialogCallback() {

                        @Override
                        public boolean onPositive() {
                            return false;
                        }

                        // Finishes the hosting activity, which must be a BaseSignInActivity or the
                        // cast throws, then posts NavigationEvent(3) on the event bus 150 ms
                        // later.
                        @Override
                        public boolean onNegative() {
                            ((BaseSignInActivity) getContext()).finish();

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new NavigationEvent(3));
                                }
                            }, 150);

                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the composite bitmap, styles the ring by firstElement (1 normal, 2 error, 3 success, 4
     * warning; other values keep the current ring), and wires clicks according to structure and
     * whether an animation is requested.
     */
    public final void applyImage(int structure, int firstElement, int imgIndex, long startAfterSeconds) {
        this.imageIndex = imgIndex;
        // Any positive delay marks the image as animated; displayImage passes 1 so it counts as
        // animated too.
        this.animated = startAfterSeconds > 0;

        this.snapshot = getBitmap();

        if (imgIndex != -1) {
            mainImage.setImageBitmap(this.snapshot);
        }

        switch (firstElement) {
            case 1: {
                ringView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ring_selector_normal));
                break;
            }
            case 2: {
                ringView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ring_selector_error_alt));
                break;
            }
            case 3: {
                ringView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ring_selector_success));
                break;
            }
            case 4: {
                ringView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ring_selector_warning));
                break;
            }
        }

        if (firstElement == 3 || firstElement == 4) {
            AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
            // setDuration runs after scaleCurrentDuration, so the fade-in of the success or
            // warning ring lasts 500 ms.
            alpha.scaleCurrentDuration(500);
            alpha.setDuration(500);
            ringView.startAnimation(alpha);
        }

        if (animated) {
            // For structures 214, 303 and 202 an animated image gets no tap handler and no delayed
            // start.
            if(structure==214 || structure==303 || structure==202){
                return;
            }

            // Tapping the ring restarts the frame animation only if mainImage holds a
            // FrameAnimationDrawable that is not running.
            ringView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Drawable drawable = mainImage.getDrawable();

                    if (drawable instanceof FrameAnimationDrawable) {
                        FrameAnimationDrawable anim = (FrameAnimationDrawable) drawable;
                        if (!anim.isRunning()) {
                            anim.start();
                        }
                    }
                }
            });

            if (startAfterSeconds > 0) {
                startRingAnimation(startAfterSeconds);
            }
        } else if (structure == 201 || structure == 301) {
            ringView.setOnClickListener(new FullScreenClickListener());

            // An icon left by an earlier call is removed before a new one is added, so the view
            // holds at most one.
            View oldFullScreenIcon = findViewWithTag("full_screen_icon");
            if (oldFullScreenIcon != null) {
                removeView(oldFullScreenIcon);
            }

            if (appId != 3) {
                RelativeLayout contentImage = new RelativeLayout(getContext());
                RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The fixed right and bottom padding of 50 px enlarges the icon's tap area.
                contentImage.setPadding(padding, padding, 50, 50);
                contentImage.setTag("full_screen_icon");
                addView(contentImage, paramsImage);

                ImageView icon = new ImageView(getContext());
                icon.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.fe_full_screen));

                contentImage.addView(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                contentImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFullScreen(true);
                    }
                });
            }
        }

        // The favorite button is added for structures 201 and 301 whether or not the image is
        // animated, but only after favorites have been synced.
        if ((structure == 201 || structure == 301) && AppPreferences.isFavoritesSynced(getContext())) {
            addFavoriteButton(this, this.imageIndex);
        }
    }

    /**
     * Collapses the icon with a circular reveal centered on its top-right corner, swaps the heart
     * drawable, then expands it again; each half lasts 300 ms.
     */
    public final void revealIcon(final ImageView image, final boolean addItem) {
        int cx = image.getWidth();
        int cy = 0;
        // The radius is the diagonal, the farthest distance from the top-right corner, e.g. 48 x
        // 48 px gives about 67 px.
        int finalRadius = (int) Math.hypot(cx, image.getHeight());

        Animator anim = ViewAnimationUtils.createCircularReveal(image, cx, cy, finalRadius, 0f);
        anim.setDuration(300);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The swap and second reveal are skipped when the button was detached during the
                // first half, since a reveal cannot start on a detached view.
                if (image.isAttachedToWindow()) {
                    if (addItem) {
                        image.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_fav_full));
                    } else {
                        image.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_fav_empty));
                    }

                    Animator anim = ViewAnimationUtils.createCircularReveal(image, cx, cy, 0f, finalRadius);
                    anim.setDuration(300);
                    anim.start();
                }
            }
        });

        anim.start();
    }

    /**
     * Stores the display size in pixels; when the context is not an Activity the previous values,
     * zero on first use, are kept, which makes the full-screen sizes zero.
     */
    public final void measureScreen() {
        if (getContext() instanceof Activity) {
            // Reads the metrics of the default display from the activity's window manager.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth=displaymetrics.widthPixels;
            screenHeight=displaymetrics.heightPixels;
        }
    }

    /**
     * Creates a new dispatcher whose callback is SizeMessageHandler for this view, replacing any
     * earlier one, so zoom callbacks reach the current instance.
     */
    public final void initDispatcher(){
        messageDispatcher=new MessageHandler();
        messageDispatcher.setCallback(new SizeMessageHandler(this));

        // When full screen was open, for example after state restore, the full-screen layers are
        // rebuilt at once; with animate false toggleFullScreen always takes the opening path.
        if(fullScreenOpened){
            toggleFullScreen(false);
        }
    }

    /**
     * Forces left-to-right layout so positions and margins used by the transition and map do not
     * flip in right-to-left locales.
     */
    public final void initViews(){
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // imageWidth is zero until a full-screen map has been sized and reset to zero on close, so
        // the screen is measured on first run and after each close.
        if (imageWidth <= 0) {
            measureScreen();
        }

        // Creates the image and ring only once; ringView is added second so it draws over
        // mainImage and receives taps first.
        if ((ringView==null || mainImage==null)) {
            mainImage = new ImageView(getContext());
            ringView = new ImageView(getContext());

            addView(mainImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(ringView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            mainImage.setBackgroundColor(backgroundColor);
            mainImage.setPadding(padding,padding,padding,padding);
            ringView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ring_selector_normal));
        }
    }

    /**
     * Resizes both children to the square imageSize computed in onSizeChanged; the casts assume
     * they were added to this RelativeLayout.
     */
    public final void updateImageLayout(){
        if(mainImage!=null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
            params.width = params.height = imageSize;
            mainImage.setLayoutParams(params);
            mainImage.setPadding(padding,padding,padding,padding);
            mainImage.invalidate();
        }

        if(ringView!=null){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ringView.getLayoutParams();
            params.width = params.height = imageSize;
            ringView.setLayoutParams(params);
            ringView.invalidate();
        }
    }

    /**
     * Opens or closes full screen in the activity's content view; closing requires animate true
     * and a view tagged with this image's index in the content, otherwise it opens.
     */
    public final void toggleFullScreen(boolean animate) {
        // The larger screen side is the frame size at zoom scale 1, which makes the map point
        // start at the full map size.
        frameSize = Math.max(screenWidth, screenHeight);
        orientation = getContext().getResources().getConfiguration().orientation;

        Window window = ((Activity) getContext()).getWindow();
        if (null != window) {
            ViewGroup content = window.getDecorView().findViewById(android.R.id.content);

            // The tagged copy exists only while full screen is open, so its presence decides
            // whether to close.
            if(content.findViewWithTag("image_"+imageIndex)!=null && animate) {
                if (fullScreenLayout!=null) {
                    content.removeView(fullScreenLayout);
                }
                content.removeView(overlayLayout);

                // Closing resets the map sizes and frame size, and zeroing imageWidth makes
                // initViews measure the screen again.
                pointWidth = 0;
                pointHeight = 0;

                imageWidth = 0;
                imageHeight = 0;

                frameSize = screenWidth;
                fullScreenOpened = false;

                animatedImage = content.findViewWithTag( "image_"+imageIndex);

                // The copy starts at the ring's on-screen position moved inward by imageRing, so
                // it lines up with the visible image inside the ring.
                int[] coordinates = AppUtils.getViewLocation((Activity) getContext(), ringView);
                int startX = coordinates[0] + imageRing;
                int startY = coordinates[1] + imageRing;

                if (zoomView != null) {
                    zoomView.setVisibility(INVISIBLE);
                    content.removeView(zoomView);
                }

                animatedImage.setVisibility(VISIBLE);

                // Mode 2 shrinks the copy from full screen back to the ring in 200 ms.
                Animation anim = new ImageViewer.ImageTransitionAnimation(getContext(), animatedImage, imageSize, startX, startY, 2);
                anim.setDuration(200);
                anim.setInterpolator(new LinearInterpolator());

                animatedImage.startAnimation(anim);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The copy is removed only after shrinking ends; the event with false then
                        // reports that full screen has closed.
                        if(animatedImage!=null){
                            content.removeView(animatedImage);
                        }

                        EventBus.getDefault().post(new UiEvent(1, false));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                fullScreenOpened = true;

                // Reports the opening on the event bus before any layer is built.
                EventBus.getDefault().post(new UiEvent(1, true));

                // The copy starts invisible at the ring's position with the ring inset removed
                // from its size, e.g. imageSize 300 and imageRing 10 give 280 px; the transition
                // makes it visible.
                animatedImage = new ImageView(getContext());
                animatedImage.setVisibility(INVISIBLE);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                content.addView(animatedImage, params);

                int[] coordinates = AppUtils.getViewLocation((Activity) getContext(), ringView);
                final int startX = coordinates[0] + imageRing;
                final int startY = coordinates[1] + imageRing;

                animatedImage.setX(startX);
                animatedImage.setY(startY);
                animatedImage.setTag("image_"+imageIndex);
                animatedImage.setImageBitmap(snapshot);
                animatedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                animatedImage.getLayoutParams().width = imageSize - (imageRing * 2);
                animatedImage.getLayoutParams().height = imageSize - (imageRing * 2);
                animatedImage.invalidate();

                // Mode 1 grows the copy; with animate false the duration is 0, so the layers are
                // built at once, as happens when the dispatcher rebuilds them.
                final Animation anim = new ImageViewer.ImageTransitionAnimation(getContext(), animatedImage, imageSize, startX, startY, 1);
                if(animate) {
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(200);
                }else{
                    anim.setDuration(0);
                }
                animatedImage.startAnimation(anim);

                // Created here so the closing path can remove it, but only added to the content
                // once the growth ends.
                overlayLayout = new RelativeLayout(getContext());

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The copy stays in the content but is hidden under the zoom view; its tag
                        // is what the next toggle looks for when closing.
                        animatedImage.setVisibility(INVISIBLE);

                        zoomView = new ZoomImageView(getContext());
                        zoomView.setAppID(appId);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        content.addView(zoomView, params);
                        zoomView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // App id 3 gets no close button, so it closes only through the zoom view's
                        // onClose callback.
                        if (appId != 3) {
                            fullScreenLayout = new RelativeLayout(getContext());
                            RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            fullScreenLayout.setPadding(padding, padding, 50, 50);
                            content.addView(fullScreenLayout, paramsImage);

                            ImageView closeView = new ImageView(getContext());
                            closeView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.fe_close));

                            fullScreenLayout.addView(closeView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                            new EffectAnimator.Builder(closeView).addEffect(new SlideEffect()
                                    .setDuration(600)
                                    .setDirection(Direction.IN)).build().start();

                            fullScreenLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    closeFullScreen();
                                }
                            });
                        }

                        Drawable zoomImage = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.zoom_map);
                        BitmapDrawable bitmap = (BitmapDrawable) zoomImage;

                        // The map point is sized from the larger side of the zoom_map drawable
                        // minus 1 and the screen aspect; landscape 1920 x 1080 with a 200 px map
                        // gives imageWidth 199 and imageHeight round(199 x 0.5625) - 1 = 111.
                        int minSize = Math.max(bitmap.getBitmap().getWidth(), bitmap.getBitmap().getHeight());

                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            imageWidth = minSize - 1;
                            imageHeight = Math.round((float) (imageWidth * ((100 / (float) screenWidth) * (float) screenHeight) / 100)) - 1;
                            pointWidth = imageWidth;
                            pointHeight = imageHeight;
                        } else {
                            imageHeight = minSize - 1;
                            imageWidth = Math.round((float) (imageHeight * ((100 / (float) screenHeight) * (float) screenWidth) / 100)) - 1;
                            pointWidth = imageHeight;
                            pointHeight = imageWidth;
                        }

                        LayoutParams paramsComplete = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        // The overlay fills the content and slides in over 600 ms, carrying the
                        // map frame at its bottom-left, 20 px from the edges.
                        content.addView(overlayLayout, paramsComplete);
                        new EffectAnimator.Builder(overlayLayout).addEffect(new SlideEffect()
                                .setDuration(600)
                                .setDirection(Direction.IN)).build().start();

                        RelativeLayout blackFrame = new RelativeLayout(getContext());
                        RelativeLayout.LayoutParams blackFrameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        blackFrameParams.addRule(ALIGN_PARENT_BOTTOM);
                        blackFrameParams.addRule(ALIGN_BOTTOM);
                        blackFrameParams.bottomMargin = 20;
                        blackFrameParams.leftMargin = 20;
                        blackFrame.setLayoutParams(blackFrameParams);
                        blackFrame.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.zoom_map));
                        overlayLayout.addView(blackFrame);

                        RelativeLayout pointFrame = new RelativeLayout(getContext());
                        // A square frame as large as the point's longer side holds the point,
                        // leaving a 1 px inset inside the map drawable.
                        RelativeLayout.LayoutParams pointFrameParams = new RelativeLayout.LayoutParams(Math.max(imageWidth, imageHeight), Math.max(imageWidth, imageHeight));
                        pointFrameParams.setMargins(1, 1, 0, 0);
                        blackFrame.addView(pointFrame, pointFrameParams);

                        pointView = new ImageView(getContext());
                        pointView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.zoom_point_map));

                        RelativeLayout.LayoutParams pointViewParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

                        // Centers the point on the short axis of that square, e.g. landscape 199 x
                        // 111 gets a top margin of (199 - 111) / 2 = 44 px.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            pointViewParams.setMargins(0, (imageWidth - imageHeight) / 2, 0, 0);
                        } else {
                            pointViewParams.setMargins((imageHeight - imageWidth) / 2, 0, 0, 0);
                        }

                        pointFrame.addView(pointView, pointViewParams);
                        pointView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        zoomView.setImage(imageIndex, backgroundColor);
                        zoomView.setGestureImageViewListener(new ZoomListener() {
                            @Override
                            public void onPositionChanged(float xPos, float yPos) {
                                // Point size scales by the larger screen side over frameSize; at
                                // 1920 and frameSize 2880 the scale is 0.667, so a 199 px width
                                // becomes about 132.7.
                                float factor = Math.max(screenWidth, screenHeight);

                                float scale = (100 / frameSize * factor) / 100;
                                pointWidth = imageWidth * scale;
                                pointHeight = imageHeight * scale;

                                float relativeX = 0;
                                float relativeY = 0;
                                float marginLeft = 0;
                                float marginTop = 0;
                                float rightMargin = 0;
                                float bottomMargin = 0;

                                // In both branches relativeX works out to frameSize / 2 - xPos,
                                // the distance of the view's left edge from the frame center; the
                                // same holds for relativeY.
                                if (xPos <= 0) {
                                    relativeX = (frameSize / 2) + Math.abs(xPos);
                                } else {
                                    relativeX = (frameSize / 2) - xPos;
                                }

                                if (yPos <= 0) {
                                    relativeY = (frameSize / 2) + Math.abs(yPos);
                                } else {
                                    relativeY = (frameSize / 2) - yPos;
                                }

                                // Dividing by frameSize gives the fraction along the frame; with
                                // frameSize 2880 and xPos 200, relativeX is 1240 and the fraction
                                // about 0.43, so marginLeft is 199 x 0.43, about 86 px.
                                float parentXpercent = (((100 / frameSize) * relativeX) / 100);
                                float parentYpercent = (((100 / frameSize) * relativeY) / 100);

                                marginLeft = Math.max(imageWidth, imageHeight) * parentXpercent;
                                marginTop = Math.max(imageWidth, imageHeight) * parentYpercent;

                                // A negative relativeX, when xPos is past half the frame, gives a
                                // negative margin that is halved, e.g. -40 becomes -20, with a
                                // right margin of -10.
                                if (relativeX < 0) {
                                    marginLeft += Math.abs(marginLeft / 2);
                                    rightMargin = marginLeft / 2;
                                }

                                // For a negative relativeY adding its absolute value brings
                                // marginTop to 0, so bottomMargin is also 0.
                                if (relativeY < 0) {
                                    marginTop += Math.abs(marginTop);
                                    bottomMargin = marginTop / 2;
                                }

                                // Values go into a bundle under the keys SizeMessageHandler reads
                                // and are sent through the dispatcher; before initDispatcher has
                                // run, nothing is sent.
                                if (messageDispatcher != null) {
                                    Bundle data = new Bundle();
                                    data.putFloat("pointW", pointWidth);
                                    data.putFloat("pointH", pointHeight);

                                    data.putFloat("marginLeft", marginLeft);
                                    data.putFloat("marginTop", marginTop);
                                    data.putFloat("marginRight", rightMargin);
                                    data.putFloat("marginBottom", bottomMargin);

                                    Message msg = new Message();
                                    msg.setData(data);
                                    messageDispatcher.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onScaleChanged(float currentScale) {
                                // frameSize becomes three times the larger screen side times
                                // currentScale over the maximum scale; with 1920, max 3 and scale
                                // 1.5 it is 5760 x 0.5 = 2880.
                                float xMax = zoomView.getMaxScale();

                                float factor = Math.max(screenWidth, screenHeight);
                                frameSize = (factor * 3) * ((100f / xMax * currentScale) / 100f);
                            }

                            @Override
                            public void onTouch(float x, float y) {
                            }

                            @Override
                            public void onClose() {
                                closeFullScreen();
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }



    //PUBLIC METHODS
    public void displayImage(int appID, int structure, int imgIndex) {
        // Sets the app id before loading because getBitmap and the full-screen code read it; a
        // delay of 1 marks the image as animated.
        this.appId = appID;
        loadImage(structure, imgIndex, 1);
    }

    public void displayImageWithDuration(int appID, int structure, int imgIndex, long startAfterSeconds) {
        this.appId = appID;
        loadImage(structure, imgIndex, startAfterSeconds);
    }

    public void displayImageAnimated(int appID, int structure, int imgIndex, boolean addAnimation) {
        this.appId = appID;
        long delay;

        // For structures 201 and 301 the requested animation uses a 1 ms delay, other structures
        // wait 500 ms; 0 means no animation.
        if (structure == 201 || structure == 301) {
            delay = addAnimation ? 1 : 0;
        } else {
            delay = addAnimation ? 500 : 0;
        }

        loadImage(structure, imgIndex, delay);
    }

    /**
     * seconds is passed on as a delay and reaches Handler.postDelayed, which counts milliseconds.
     */
    public final void loadImage(int structure, int imgIndex, long seconds) {
        initDispatcher();

        int firstElement;

        // Structures 202, 214 and 303 start with the error ring, all others with the normal ring.
        if (structure == 202 || structure == 214 || structure == 303) {
            firstElement = 2;
        } else {
            firstElement = 1;
        }

        applyImage(structure, firstElement, imgIndex, seconds);

        if (imgIndex != -1) {
            String uri = AssetFiles.getImageFile(getContext(), appId, imgIndex);

            // The snapshot set in applyImage is replaced by the animated drawable. It is restored
            // if getFrameCount() returns 1.
            if (seconds > 0 && appId != 3) {
                // The frame animation is loaded from the image file path and limited to three
                // loops.
                FrameAnimationDrawable anim = FrameAnimationDrawable.fromFile(uri);
                anim.setLoopLimit(3);
                mainImage.setImageDrawable(anim);

                if (anim.getFrameCount() <= 1) {
                    mainImage.setImageDrawable(null);
                    mainImage.setImageBitmap(this.snapshot);
                }
            } else {
                mainImage.setImageBitmap(this.snapshot);
            }
        }
    }

    /**
     * Returns the system status_bar_height dimension in pixels, or 0 when the app resource
     * full_screen_app is true or the system has no such dimension.
     */
    public int getActionBarHeight() {
        int result = 0;

        //DEVICE NOT IN FULL SCREEN MODE
        if(!getResources().getBoolean(R.bool.full_screen_app)) {
            // Looks the dimension up by name in the platform package; a result of 0 means it was
            // not found.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Keeps the view square using the smaller positive side, e.g. 600 x 400 becomes 400 x 400;
        // equal sides or a zero side use the width, so 0 x 500 becomes 0 x 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredHeight() > getMeasuredWidth() && getMeasuredWidth()>0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        } else if (getMeasuredWidth() > getMeasuredHeight() && getMeasuredHeight()>0) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restores the flag and calls initDispatcher, which rebuilds full screen if it was open,
        // then passes the framework state stored under savedInstanceKey on to super.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            fullScreenOpened = bundle.getBoolean("fullScreenOpened");

            initDispatcher();

            state = bundle.getParcelable(this.savedInstanceKey);

        }
        // Super must receive the framework state unwrapped from the bundle, since View rejects
        // other Parcelable types with an exception.
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the framework state in a bundle with the full-screen, background color and
        // animation flags; only the full-screen flag is read back on restore.
        Bundle bundle = new Bundle();

        Parcelable parcelable = super.onSaveInstanceState();
        bundle.putBoolean("fullScreenOpened", this.fullScreenOpened);
        bundle.putInt("backgroundColor", this.backgroundColor);
        bundle.putBoolean("animated", this.animated);
        bundle.putParcelable(this.savedInstanceKey, parcelable);

        return bundle;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // imageSize takes the smaller positive side, e.g. 800 x 600 gives 600; equal sides or a
        // zero width give the height, so 0 x 300 gives 300.
        if (w > h && h>0) {
            imageSize=h;
        } else if (w < h && w>0) {
            imageSize=w;
        } else {
            imageSize=h;
        }

        if(sizeListener!=null && sizeListener.listener!=null){
            sizeListener.listener.onImageSizeChanged(imageSize);
        }

        // The listener hears the new size before both children are resized to it.
        updateImageLayout();
    }

    /**
     * The listener is attached only when the current drawable is a FrameAnimationDrawable.
     */
    public void setAnimationListener(Animatable2Compat.AnimationCallback listener){
        // Reads the drawable currently in mainImage, so call this after loadImage has swapped in
        // the animation.
        Drawable drawable = mainImage.getDrawable();

        if (drawable instanceof FrameAnimationDrawable) {
            if(listener!=null) {
                ((FrameAnimationDrawable) drawable).registerAnimationCallback(listener);
            }
        }
    }

    /**
     * Applies an image without loading a frame animation, so a positive delay only arms ring taps
     * and the timer for a drawable already in mainImage.
     */
    public void applyImageWithDuration(int structure,int firstElement,int imgIndex,long startAfterSeconds){
        applyImage(structure,firstElement,imgIndex,startAfterSeconds);
    }

    public void applyImageAnimated(int structure,int firstElement,int imgIndex,boolean addAnimation){
        // addAnimation maps to a 500 ms delay, the same value displayImageAnimated uses for other
        // structures.
        applyImage(structure,firstElement,imgIndex,addAnimation?500:0);
    }

    public void closeFullScreen() {
        // Relies on the tagged copy being present in the content; if it is missing, this call
        // opens full screen again instead.
        toggleFullScreen(true);
    }

    /**
     * Starts the frame animation after the delay, in milliseconds, only if mainImage then holds a
     * FrameAnimationDrawable that is not running.
     */
    public void startRingAnimation(long secondsDelay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = mainImage.getDrawable();

                if (drawable instanceof FrameAnimationDrawable) {
                    FrameAnimationDrawable anim = (FrameAnimationDrawable) drawable;
                    if (!anim.isRunning()) {
                        anim.start();
                    }
                }
            }
        }, secondsDelay);
    }

    public boolean isFullScreenOpened(){
        return fullScreenOpened;
    }

    public FrameAnimationDrawable getAnimationDrawable(){
        // Returns null when the image is a plain bitmap, such as a single-frame file or a zero
        // delay.
        if(mainImage.getDrawable() instanceof FrameAnimationDrawable) {
            return (FrameAnimationDrawable) mainImage.getDrawable();
        }

        return null;
    }

    /**
     * Zero until the first onSizeChanged.
     */
    public int getImageSize(){
        return imageSize;
    }

    public void setImageResource(int imgIndex){
        // Loads with app id 1, structure 1 and a 1 ms delay, so the image counts as animated and
        // gets the normal ring.
        appId=1;
        loadImage(1,imgIndex,1);
    }

    public void setOnImageSizeChanged(OnImageSizeChangedListener listener) {
        // The holder is created if needed, so the listener is kept even when set before layout.
        SizeListenerHolder holder = getListenerWork();
        holder.listener = listener;
    }
}
