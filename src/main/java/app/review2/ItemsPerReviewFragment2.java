/*
 * Shows a slider for choosing a per-user count, stored through AppPreferences under the "ir"
 * setting for the current app and category and sent through Tracker whenever it changes.
 * onViewCreated reads the arguments and the stored count, then builds the slider range from
 * ConfigFactory's minimum and roundUpMax. It wires three controls: dragging updates the label,
 * releasing saves the count and may widen or narrow the range, and reset returns to the minimum.
 * The back control goes through onResetRequested, which first notifies any callback registered
 * with setResetCallback.
 */
package app.review2;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import androidx.core.content.ContextCompat;

public class ItemsPerReviewFragment2 extends Fragment {

    public interface ResetCallback {
        void onReset();
    }

    // Holds the callback registered through setResetCallback
    public static class CallbackHolder {
        public ResetCallback callback;
    }

    /**
     * Created lazily by getCallbackHolder and null until that is first called, which is why
     * onResetRequested checks both the holder and its callback.
     */
    public CallbackHolder callbackHolder;

    public int appId;
    public int subtopicId;
    public int settingValue;
    public int userId;
    /**
     * The 30 is only a starting value; onViewCreated replaces it with the stored setting, and
     * slider releases or reset change it after that.
     */
    public int itemCount = 30;

    public void setResetCallback(ResetCallback callback) {
        getCallbackHolder().callback = callback;
    }

    public final CallbackHolder getCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items_per_review_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs any registered reset callback first, then hands the activity and this fragment to
     * AppUtils.showFragmentWithAnimation; the back control calls this.
     */
    public void onResetRequested() {
        if (callbackHolder != null && callbackHolder.callback != null) {
            callbackHolder.callback.onReset();
        }
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context all setup is skipped, leaving the inflated layout with no text and no
        // listeners.
        if (getContext() != null) {
            if (getArguments() != null) {
                // Without arguments appId and subtopicId keep their field default of 0; with
                // arguments, missing keys give appId 2, subtopicId 0 and setting 1.
                this.appId = getArguments().getInt("AppID", 2);
                this.subtopicId = getArguments().getInt("subtopicID");
                this.settingValue = getArguments().getInt("setting", 1);
            }

            userId = AppUtils.getUserId(getContext());
            // The category sent with the "ir" key is 1 when subtopicId is 3 and 2 otherwise; every
            // later save and upload repeats this mapping so reads and writes use the same entry.
            itemCount = AppPreferences.getReviewSetting(
                    getContext(),
                    userId,
                    this.appId,
                    "ir",
                    subtopicId == 3 ? 1 : 2
            );

            ConfigFactory configFactory = new ConfigFactory();
            int minValue = configFactory.getMinItemCount(getContext());
            // The slider's top comes from the stored count rather than being fixed: a stored 150
            // gives 200 and a stored 30 gives 100.
            int maxValue = roundUpMax(itemCount);

            View lblBackBtn = view.findViewById(R.id.backBtn);
            ImageView imgIcon = view.findViewById(R.id.toolbarIconImg);
            TextView titleTxt = view.findViewById(R.id.titleTxt);
            TextView subtitleTxt = view.findViewById(R.id.reviewCategoryTxt);
            TextView descriptionTxt = view.findViewById(R.id.descriptionTxt);
            TextView wpCountTxt = view.findViewById(R.id.wpCountTxt);
            TextView minValueTxt = view.findViewById(R.id.minValueTxt);
            TextView maxValueTxt = view.findViewById(R.id.maxValueTxt);
            SeekBar seekBar = view.findViewById(R.id.seekBar);
            LinearLayout resetBtn = view.findViewById(R.id.resetBtn);

            imgIcon.setImageResource(R.drawable.ic_items_per_session);
            // appId 2 picks the _w strings and any other value the _p strings; the same choice
            // repeats for every label and listener below.
            titleTxt.setText(getResources().getString(
                    this.appId == 2
                            ? R.string.rev_op_re_t_w
                            : R.string.rev_op_re_t_p
            ));
            subtitleTxt.setText(getResources().getString(
                    subtopicId == 3 ? R.string.fav_op_r_ti : R.string.fav_op_r_fo
            ));
            descriptionTxt.setText(getResources().getString(
                    this.appId == 2
                            ? R.string.rev_co_de_w
                            : R.string.rev_co_de_p
            ));
            minValueTxt.setText(getResources().getString(
                    this.appId == 2
                            ? R.string.rev_it_w
                            : R.string.rev_it_p,
                    String.valueOf(minValue)
            ));
            maxValueTxt.setText(getResources().getString(
                    this.appId == 2
                            ? R.string.rev_it_w
                            : R.string.rev_it_p,
                    String.valueOf(maxValue)
            ));
            wpCountTxt.setText(getResources().getString(
                    this.appId == 2
                            ? R.string.rev_it_w
                            : R.string.rev_it_p,
                    String.valueOf(itemCount)
            ));

            // The bar works in offsets from minValue because progress starts at 0: if the minimum
            // were 5 and the count 30, the range is 0..95 and progress is 25.
            seekBar.setMax(maxValue - minValue);
            seekBar.setProgress(itemCount - minValue);
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_thumb_round));
            seekBar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.popup_text_color),
                    PorterDuff.Mode.MULTIPLY
            );

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag; nothing is saved or uploaded until the
                    // touch ends.
                    int displayValue = progress + minValue;
                    wpCountTxt.setText(getResources().getString(
                            appId == 2
                                    ? R.string.rev_it_w
                                    : R.string.rev_it_p,
                            String.valueOf(displayValue)
                    ));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    // Converts the offset back to a count; with a minimum of 5, progress 90 gives
                    // 95, which roundUpMax then raises to a top of 200.
                    itemCount = minValue + progress;

                    int newMax = roundUpMax(itemCount);

                    maxValueTxt.setText(getResources().getString(
                            appId == 2
                                    ? R.string.rev_it_w
                                    : R.string.rev_it_p,
                            String.valueOf(newMax)
                    ));
                    wpCountTxt.setText(getResources().getString(
                            appId == 2
                                    ? R.string.rev_it_w
                                    : R.string.rev_it_p,
                            String.valueOf(itemCount)
                    ));
                    // The max is animated over 350 ms instead of set at once, so the range visibly
                    // widens or shrinks after each release while the count keeps its offset.
                    animateMax(seekBar, newMax - minValue);

                    // Saves and then uploads the same key, category and count; both run on every
                    // release, even when the count did not change.
                    AppPreferences.setReviewSetting(
                            getContext(),
                            userId,
                            appId,
                            "ir",
                            subtopicId == 3 ? 1 : 2,
                            itemCount
                    );
                    new Tracker().uploadSettingValue(
                            getContext(),
                            "ir",
                            appId,
                            subtopicId == 3 ? 1 : 2,
                            itemCount
                    );
                }
            });

            new ClickHelper(resetBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Reset goes back to the minimum, so for any minimum under 90 roundUpMax
                    // brings the top back to 100.
                    itemCount = minValue;
                    int newMaxValue = roundUpMax(itemCount);

                    maxValueTxt.setText(getResources().getString(
                            appId == 2
                                    ? R.string.rev_it_w
                                    : R.string.rev_it_p,
                            String.valueOf(newMaxValue)
                    ));
                    wpCountTxt.setText(getResources().getString(
                            appId == 2
                                    ? R.string.rev_it_w
                                    : R.string.rev_it_p,
                            String.valueOf(itemCount)
                    ));
                    seekBar.setMax(newMaxValue - minValue);
                    // Progress is set to 0 before animating to itemCount - minValue, which is also
                    // 0 here, so the thumb ends at the left end.
                    seekBar.setProgress(0);
                    animateProgress(seekBar, itemCount - minValue);

                    // Persists and uploads the reset count the same way a slider release does.
                    AppPreferences.setReviewSetting(
                            getContext(),
                            userId,
                            appId,
                            "ir",
                            subtopicId == 3 ? 1 : 2,
                            itemCount
                    );
                    new Tracker().uploadSettingValue(
                            getContext(),
                            "ir",
                            appId,
                            subtopicId == 3 ? 1 : 2,
                            itemCount
                    );
                    return false;
                }
            });

            new ClickHelper(lblBackBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Leaving goes through onResetRequested, so a registered reset callback also
                    // runs when the user backs out.
                    onResetRequested();
                    return false;
                }
            });
        }
    }

    /**
     * Maps the current count to the slider's upper bound (100 to 500)
     */
    public final int roundUpMax(int value) {
        // Each threshold sits 10 below a hundred, so a count of 95 maps to 200 rather than 100;
        // below 390 the top stays more than 10 above the count, and anything from 390 up maps to
        // 500.
        if (value < 90) {
            return 100;
        } else if (value < 190) {
            return 200;
        } else if (value < 290) {
            return 300;
        } else if (value < 390) {
            return 400;
        } else {
            return 500;
        }
    }

    public final void animateMax(SeekBar seekBar, int newMax) {
        // Runs from the bar's current max to the target over 350 ms, calling setMax on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getMax(), newMax);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setMax((int) animation.getAnimatedValue());
            }
        });
    }

    public final void animateProgress(SeekBar seekBar, int newProgress) {
        // Works like animateMax but drives the progress from its current value instead of the max.
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), newProgress);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setProgress((int) animation.getAnimatedValue());
            }
        });
    }
}
