/*
 * Shows a transparent popup anchored to the view tagged "challengeBtn_1" in the activity window.
 * After the first layout pass it moves the content next to that view, scales the text in and fades
 * the background in. Tapping the screen area closes it and calls onClose at once. The play button
 * closes it and calls onPlayNow 380 ms later. Both exits go through animateOutFrom, which reverses
 * the entrance and dismisses after the same 380 ms delay.
 */
package app.challenge;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import androidx.fragment.app.DialogFragment;

import com.norvotix.french6000.R;

import app.util.AppUtils;
import app.util.ClickHelper;

public class ChallengePopupDialog extends DialogFragment {
    /**
     * onClose fires as the exit animation starts, while onPlayNow waits for it to finish.
     */
    public interface PopupListener {
        void onClose();
        void onPlayNow();
    }

    private static class PopupListenerHolder {
        PopupListener listener;
    }
    private PopupListenerHolder listeners;

    private PopupListenerHolder getListeners() {
        if (listeners == null) {
            listeners = new PopupListenerHolder();
        }
        return listeners;
    }

    public void setListener(PopupListener listener) {
        getListeners().listener = listener;
    }

    @Override
    public void onCreate(Bundle saveInstance){
        super.onCreate(saveInstance);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
        // The transparent window background is applied only if a dialog already exists at this
        // point.
        if(getDialog() != null){
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.challenge_dashboard_popup, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstance){
        super.onViewCreated(rootView, savedInstance);

        // The anchor lookup below needs the activity's window.
        if(getActivity() == null){
            return;
        }




        final View screenContainer = rootView.findViewById(R.id.screenContainer);
        final View bgView = rootView.findViewById(R.id.bgView);
        final View groupContainer = rootView.findViewById(R.id.groupContainer);
        final View viewsContainer = rootView.findViewById(R.id.viewsContainer);
        final View textContainer = rootView.findViewById(R.id.textContainer);
        final View rocketContainer = rootView.findViewById(R.id.rocketContainer);
        final View playNowBtn = rootView.findViewById(R.id.playNowBtn);

        // anchor the popup to the challenge button shown by the activity
        View view = getActivity().getWindow().getDecorView().findViewWithTag("challengeBtn_1");
        // Without the tagged view nothing is positioned or animated in, and the content stays
        // where the layout puts it.
        if (view != null) {
            bgView.setAlpha(0);
            viewsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so positioning and the entrance animation
                    // run once, not on every later layout pass.
                    viewsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Half of the gap between container and rocket heights. For example, with a
                    // container of 300 and a rocket of 100, the offset is 100. A rocket centered
                    // in the container then has its top at the anchor's y.
                    int centerIsRocket = (viewsContainer.getMeasuredHeight() - rocketContainer.getMeasuredHeight()) / 2;
                    int[] loc = AppUtils.getAdjustedLocation(getActivity(), view);
                    viewsContainer.setX(loc[0]);
                    viewsContainer.setY(loc[1] - centerIsRocket);

                    // Matches the group's height to the measured content height.
                    groupContainer.getLayoutParams().height = viewsContainer.getMeasuredHeight();
                    String w = "w: " + textContainer.getMeasuredWidth();
                    // Grows the text from 0 to full size around its left edge and vertical middle,
                    // so it unfolds outward from the rocket side.
                    ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(350);
                    animation.setInterpolator(new OvershootInterpolator());
                    textContainer.startAnimation(animation);

                    // Fades in from the alpha of 0 set before layout.
                    bgView.animate().alpha(1).setDuration(250).start();
                }
            });
        }

        screenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOutFrom(rootView);
                if (listeners != null && listeners.listener != null) {
                    listeners.listener.onClose();
                }
            }
        });

        new ClickHelper(playNowBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                animateOutFrom(rootView);
                // The 380 ms delay matches the dismiss delay in animateOutFrom, so onPlayNow runs
                // after the 350 ms scale-out ends.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners != null && listeners.listener != null) {
                            listeners.listener.onPlayNow();
                        }
                    }
                }, 380);

                return false;
            }
        });
    }

    /**
     * Returns quietly when the root or either animated child is missing, so a stale view cannot
     * throw here.
     */
    private void animateOutFrom(View rootView) {
        if(rootView == null){
            return;
        }

        View bgView = rootView.findViewById(R.id.bgView);
        View textContainer = rootView.findViewById(R.id.textContainer);
        if(bgView == null || textContainer == null){
            return;
        }

        ScaleAnimation animationOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
        animationOut.setDuration(350);
        // fillAfter holds the text at scale 0 after the animation, so it does not snap back before
        // the dialog closes.
        animationOut.setFillAfter(true);
        animationOut.setInterpolator(new AnticipateInterpolator());
        textContainer.startAnimation(animationOut);
        // The background fade starts at 150 ms and ends at 450 ms.
        bgView.animate().alpha(0).setStartDelay(150).setDuration(300).start();
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception from dismiss is caught and ignored, for example when the
                // fragment's state was already saved or it is already gone.
                try{
                    dismiss();
                } catch (Exception e){}
            }
        }, 380);
    }
}
