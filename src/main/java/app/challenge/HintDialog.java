/*
 * Shows a full-screen hint popup that is placed beside a hint button, with an animation in and
 * out. showHint stores the position, level and hint count in fields and then shows the fragment at
 * once. onViewCreated reads those fields, so they must be set before the view exists.
 * onViewCreated sets the right margin, fills the rows through fillHints, and waits for the first
 * layout pass to center the group and start the entrance animations. animateOut plays the reverse
 * scale and fade, then dismisses the dialog. Listeners go into a holder that is created on first
 * use.
 */
package app.challenge;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.french6000.R;

import app.progress.QuestionLoadTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import model.WordInfo;

public class HintDialog extends DialogFragment {
    public HintListenerHolder listenerHolder;
    public View rootView;
    /**
     * topOffset and rightMargin are pixel values that the caller passes to showHint and that are
     * applied as layout margins. level selects whose data fillHints loads. hintCount is the
     * highest hint number that gets a row.
     */
    public int topOffset, rightMargin, level, hintCount;

    public HintDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run in onCreate, before the dialog is built, for the full-screen theme
        // to take effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);

        // This only has an effect if a dialog already exists at this point. When it does, the
        // window background becomes transparent so that only bgView's fade darkens the screen.
        if (getDialog() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The popup layout replaces the view from super. It is inflated with attachToRoot false so
        // the dialog framework can attach it.
        view = inflater.inflate(R.layout.challenge_game_hint_popup, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // If the fragment is detached there is no setup: no rows, no positioning and no animation.
        if (getActivity() != null) {
            View groupContainer = view.findViewById(R.id.groupContainer);
            View textContainer = view.findViewById(R.id.textContainer);
            View listContainer = view.findViewById(R.id.listContainer);
            View hintBtn = view.findViewById(R.id.hintBtn);
            View bgView = view.findViewById(R.id.bgView);

            // Rows follow the same direction rule, so the whole list reads right-to-left when
            // AppUtils.isNativeLanguageRtl is true.
            listContainer.setLayoutDirection(AppUtils.isNativeLanguageRtl(getContext()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

            // The background and the button start hidden. They appear only in the layout callback,
            // once the group is in its final position, so they never show in the unpositioned
            // spot.
            bgView.setAlpha(0);
            hintBtn.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupContainer.getLayoutParams();
            // The first pass can set only the right margin, because the top margin depends on the
            // group's measured height, which is known only after layout.
            params.setMargins(0, 0, rightMargin, 0);
            groupContainer.setLayoutParams(params);

            // The rows are filled before the first layout pass so that the measured height used
            // for centering includes every hint row.
            fillHints();

            groupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the centering and animations run once.
                    // Otherwise the layout triggered by setLayoutParams below would run this
                    // callback again.
                    groupContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Centers the group vertically on the hint button
                    int centerOffset = (int) ((groupContainer.getMeasuredHeight() - hintBtn.getMeasuredHeight()) / 2f);
                    // For example, a group 300 px tall and a 100 px button give centerOffset 100.
                    // With topOffset 500 the group's top margin becomes 400, so the group's center
                    // (550) matches the center of a 100 px item starting at 500.
                    int topMargin = topOffset - centerOffset;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupContainer.getLayoutParams();
                    params.setMargins(0, topMargin, rightMargin, 0);
                    groupContainer.setLayoutParams(params);

                    String log = centerOffset + " " + topOffset + " " + rightMargin + " " + hintBtn.getMeasuredHeight() + " " + AppUtils.dpToPx(36);

                    // The pivot sits at the right edge and vertical middle of textContainer, so
                    // the text grows leftward out of that point. The overshoot interpolator
                    // briefly takes it past full size before it settles.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, .5f);
                    scaleAnimation.setDuration(350);
                    scaleAnimation.setInterpolator(new OvershootInterpolator());
                    textContainer.startAnimation(scaleAnimation);

                    bgView.animate().alpha(1f).setDuration(250).start();
                    hintBtn.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Does nothing if the view was never created or either view is missing. In that case the
     * dialog is not dismissed either.
     */
    public void animateOut() {
        if (rootView != null) {
            View bgView = rootView.findViewById(R.id.bgView);
            View textContainer = rootView.findViewById(R.id.textContainer);

            if (bgView != null && textContainer != null) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, .5f);
                scaleAnimation.setDuration(350);
                // fillAfter keeps the text at zero scale after the animation ends, so it does not
                // snap back to full size before dismiss runs.
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setInterpolator(new AnticipateInterpolator());

                textContainer.startAnimation(scaleAnimation);
                bgView.animate().alpha(0).setStartDelay(150).setDuration(300).start();

                // Dismissal is posted for 380 ms, just after the 350 ms scale-out ends. Any
                // exception from dismiss, for example once the fragment is no longer attached, is
                // ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismiss();
                        } catch (Exception e) {
                        }
                    }
                }, 380);
            }
        }
    }

    public static class HintListenerHolder {
        public HintListener listener;

        /**
         * Stores the listener in the given holder and returns that same listener.
         */
        public static HintListener setListener(HintListenerHolder hintListenerHolder, HintListener listener) {
            hintListenerHolder.listener = listener;
            return listener;
        }
    }

    public interface HintListener {

    }

    /**
     * Creates the holder on first use, so repeated calls and setHintListener all share one
     * instance.
     */
    public HintListenerHolder getListenerHolder() {
        if (listenerHolder != null)
            return listenerHolder;

        listenerHolder = new HintListenerHolder();

        return listenerHolder;
    }

    /**
     * The fields are set before showNow because onViewCreated and fillHints read them. The weight
     * argument becomes hintCount. showNow commits synchronously, so the view exists when this
     * returns. If it throws, the exception is swallowed and the dialog stays unshown.
     */
    public void showHint(FragmentManager fragmentManager, int topOffset, int rightMargin, int level, int weight) {
        this.topOffset = topOffset;
        this.rightMargin = rightMargin;
        this.level = level;
        this.hintCount = weight;

        try {
            showNow(fragmentManager, null);
        } catch (Exception e) {
        }
    }

    /**
     * Needs both a context and rootView, so it does nothing before onViewCreated.
     * removeAllViewsInLayout clears earlier rows so that a second call does not duplicate them.
     */
    public final void fillHints() {
        if (getContext() != null && rootView != null) {
            int currentLanguageId = AppUtils.getCurrentIndex(getContext());

            QuestionLoadTask questionLoadTask = new QuestionLoadTask(getContext());
            WordInfo sampleQuestion = questionLoadTask.loadPresentation(2, level);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout linearLayout = rootView.findViewById(R.id.listLayout);
            linearLayout.removeAllViewsInLayout();

            // Rows are numbered from 2 up to hintCount. A hintCount below 2 gives no rows. With
            // hintCount 5 there are rows 2, 3, 4 and 5, and row 5 is left out when
            // areLanguagesSimilar is true. Numbers above 5 get a row that no case fills in.
            for (int i = 2; i <= hintCount; i++) {
                if (!(i == 5 && AppUtils.areLanguagesSimilar(getContext()))) {
                    View view = inflater.inflate(R.layout.challenge_hint_item_layout, null);
                    view.setLayoutDirection(AppUtils.isNativeLanguageRtl(getContext()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                    // The row is inflated with a null root, so the full-width, wrap-height params
                    // passed here are the only layout params it gets.
                    linearLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    TextView hintText = view.findViewById(R.id.text1);
                    TextView finderText = view.findViewById(android.R.id.text2);

                    switch (i) {
                        case 2:
                            int topicId = AppUtils.getTopicIdForPresentation(getContext(), 2, level);
                            int subtopicId = AppUtils.getSubtopicId(getContext(), 2, level);

                            // The same language index is passed for both language arguments. Hint
                            // 2 shows the first two returned strings joined as "first, second".
                            String[] pack = AppUtils.buildStrings(getContext(), 2, topicId, subtopicId, currentLanguageId, currentLanguageId);

                            hintText.setText(getResources().getString(R.string.w_c_g_h_t_1));
                            finderText.setText(pack[0] + ", " + pack[1]);

                            break;
                        case 3:
                            hintText.setText(getResources().getString(R.string.w_c_g_h_t_2));

                            String text = "";

                            // Forms are joined with ", ". A form is skipped if it is null, empty,
                            // or the text "null" or "0" in any case. For example, forms "a",
                            // "null", "c" give "a, c". The isEmpty check stops a leading comma
                            // when the first form is skipped.
                            if (sampleQuestion.getFirstForm() != null && !sampleQuestion.getFirstForm().isEmpty() && !sampleQuestion.getFirstForm().equalsIgnoreCase("null") && !sampleQuestion.getFirstForm().equalsIgnoreCase("0"))
                                text += "" + sampleQuestion.getFirstForm();

                            if (sampleQuestion.getSecondForm() != null && !sampleQuestion.getSecondForm().isEmpty() && !sampleQuestion.getSecondForm().equalsIgnoreCase("null") && !sampleQuestion.getSecondForm().equalsIgnoreCase("0"))
                                text += (text.isEmpty() ? "" : ", ") + sampleQuestion.getSecondForm();

                            if (sampleQuestion.getThirdForm() != null && !sampleQuestion.getThirdForm().isEmpty() && !sampleQuestion.getThirdForm().equalsIgnoreCase("null") && !sampleQuestion.getThirdForm().equalsIgnoreCase("0"))
                                text += (text.isEmpty() ? "" : ", ") + sampleQuestion.getThirdForm();

                            finderText.setText(text);
                            break;
                        case 4:
                            hintText.setText(getResources().getString(R.string.w_c_g_h_t_3));
                            // Hint 4 shows the stored hint text for this level and the sample
                            // word.
                            finderText.setText(AppPreferences.getChallengeWordHint(getContext(), level, sampleQuestion.getWord()));
                            break;
                        case 5:
                            hintText.setText(getResources().getString(R.string.w_c_g_h_t_4));
                            finderText.setText(sampleQuestion.getExample());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the listener in the holder, creating the holder if it does not exist yet.
     */
    public void setHintListener(HintListener listener) {
        HintListenerHolder.setListener(getListenerHolder(), listener);
    }
}
