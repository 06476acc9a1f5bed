/*
 * Lets the user choose how many items a review session holds by means of a SeekBar. The current
 * value and the lower bound come from the margin and padding fields of a GameTuning loaded through
 * ConfigFactory; the bar's upper end is roundUpMax of the current value, and the bar's progress is
 * offset by the lower bound so that progress 0 stands for that bound. On release of the thumb, or
 * on reset, the new value is saved per language under "ir" through AppPreferences, sent through
 * Tracker, and the upper end moves to the new rounded limit. Closing by the back button or the
 * Back key runs the optional callback from CallbackHolder and then passes this fragment to
 * AppUtils.showFragmentWithAnimation.
 */
package app.review2;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import androidx.core.content.ContextCompat;
import app.model4.GameTuning;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;

public class ItemsPerReviewFragment extends Fragment {

    /**
     * Holds 30 only until onViewCreated replaces it with the tuning's margin; afterwards it is the
     * value being chosen.
     */
    public int itemsPerReview = 30;
    /**
     * Language of the saved setting, read in onViewCreated.
     */
    public int languageId;

    /**
     * Wrapper created on demand by getCallbackHolder; its callback runs when the fragment closes.
     */
    public static class CallbackHolder {
        public Callback callback;

        public CallbackHolder() {

        }
    }

    public CallbackHolder callbackHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items_per_review_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ========================================================= //
    // ======================= View setup ====================== //
    // ========================================================= //

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context nothing is set up, so the views keep their layout defaults and have no
        // listeners.
        if (getContext() != null) {
            languageId = AppUtils.getLanguageId2(getContext());

            GameTuning  gameTuning =  new ConfigFactory().loadTuning(getContext());
            // margin is used as the current count and padding as the lower bound.
            itemsPerReview = gameTuning.margin;
            final int min = gameTuning.padding;
            // Rounds the current value to the bar's upper end; a value of 45 gives 100.
            final int max = roundUpMax(itemsPerReview);
            new StringBuilder().append(gameTuning.padding).append(" ").append(max).append(" ").append(itemsPerReview);
            View cross_btn = view.findViewById(R.id.backBtn);
            ImageView icon = view.findViewById(R.id.toolbarIconImg);
            TextView txt_title = view.findViewById(R.id.titleTxt);
            TextView txt_des = view.findViewById(R.id.reviewCategoryTxt);
            TextView txt_action = view.findViewById(R.id.descriptionTxt);
            final TextView txt_nr = view.findViewById(R.id.wpCountTxt);
            final TextView txt_min = view.findViewById(R.id.minValueTxt);
            final TextView txt_max = view.findViewById(R.id.maxValueTxt);
            final SeekBar seekBar = view.findViewById(R.id.seekBar);
            LinearLayout resetBtn = view.findViewById(R.id.resetBtn);

            icon.setImageResource(R.drawable.ic_items_per_session);
            txt_title.setText(getResources().getString(R.string.fa_op_un));
            txt_des.setText(getResources().getString(R.string.fav_op_r_fa));
            txt_action.setText(getResources().getString(R.string.fav_op_m));

            txt_min.setText(getResources().getString(R.string.fav_op_u, String.valueOf(min)));
            txt_max.setText(getResources().getString(R.string.fav_op_u, String.valueOf(max)));
            txt_nr.setText(getResources().getString(R.string.fav_op_u, String.valueOf(itemsPerReview)));
            // The bar runs from 0, so each value is stored minus min: with min 10 and max 100 the
            // bar spans 0 to 90, and a value of 30 sits at progress 20.
            seekBar.setMax(max - min);
            seekBar.setProgress(itemsPerReview - min);
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_thumb_round));
            seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.popup_text_color), PorterDuff.Mode.MULTIPLY);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging only the label changes; the value is stored when the thumb is
                    // released.
                    txt_nr.setText(getResources().getString(R.string.fav_op_u, String.valueOf(min + progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Turns progress back into a count and widens the bar if needed: min 10 and
                    // progress 185 give 195, roundUpMax gives 300, and the bar's max animates to
                    // 290.
                    int prg = seekBar.getProgress();
                    itemsPerReview = min + prg;
                    int mx = roundUpMax(itemsPerReview);

                    new StringBuilder().append("min: ").append(min).append(" , progress: ").append(prg).append(", max: ").append(mx).append("  , line: ").append((float) min / mx);

                    txt_max.setText(getResources().getString(R.string.fav_op_u, String.valueOf(mx)));
                    txt_nr.setText(getResources().getString(R.string.fav_op_u, String.valueOf(itemsPerReview)));
                    animateMax(seekBar, mx - min);

                    // The value is saved and uploaded only here and on reset, once per release,
                    // not on each progress step.
                    AppPreferences.saveSceneSetting(getContext(), languageId, "ir", itemsPerReview);
                    new Tracker().uploadSetting(getContext(), "ir", itemsPerReview);
                }
            });

            new ClickHelper(resetBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Reset puts the count back at min and sets the bar's max at once, without
                    // animation.
                    itemsPerReview = min;
                    int mx = roundUpMax(itemsPerReview);

                    txt_max.setText(getResources().getString(R.string.fav_op_u, String.valueOf(mx)));
                    txt_nr.setText(getResources().getString(R.string.fav_op_u, String.valueOf(itemsPerReview)));
                    seekBar.setMax(mx - min);
                    // Progress 0 is the position of min under the offset used above.
                    seekBar.setProgress(0);
                    animateProgress(seekBar, itemsPerReview - min);

                    AppPreferences.saveSceneSetting(getContext(), languageId, "ir", itemsPerReview);
                    new Tracker().uploadSetting(getContext(), "ir", itemsPerReview);

                    return false;
                }
            });

            new ClickHelper(cross_btn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    closeFragment();
                    return false;
                }
            });
        }
    }

    /**
     * Maps a count to the bar's upper end: below 90 gives 100, below 190 gives 200, below 290
     * gives 300, below 390 gives 400, anything else 500. Each step starts 10 below a hundred, so a
     * count near the current top gets the next limit: 185 gives 200, 195 gives 300.
     */
    public final int roundUpMax(int n) {
        if (n < 90) {
            return 100;
        } else if (n < 190) {
            return 200;
        } else if (n < 290) {
            return 300;
        } else if (n < 390) {
            return 400;
        } else {
            return 500;
        }
    }

    /**
     * Moves the bar's max from its present value to newMax over 350 ms, setting the max on each
     * animation frame.
     */
    public final void animateMax(final SeekBar seekBar, int newMax) {
        ValueAnimator animation = ValueAnimator.ofInt(seekBar.getMax(), newMax);
        animation.setDuration(350);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setMax((Integer) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Moves the bar's progress from its present value to newProgress over 350 ms in the same way.
     */
    public final void animateProgress(final SeekBar seekBar, int newProgress) {
        ValueAnimator animation = ValueAnimator.ofInt(seekBar.getProgress(), newProgress);
        animation.setDuration(350);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setProgress((Integer) animation.getAnimatedValue());
            }
        });
    }

    public interface Callback {
        void onAction();
    }

    /**
     * Creates the holder on first use, so setCallback works even before any holder exists.
     */
    public final CallbackHolder getCallbackHolder() {
        if (callbackHolder != null)
            return callbackHolder;

        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    /**
     * The callback, if one is set, runs before showFragmentWithAnimation is called with this
     * fragment.
     */
    public void closeFragment() {
        if (callbackHolder != null && callbackHolder.callback != null) {
            callbackHolder.callback.onAction();
        }
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }

    /**
     * Goes through getCallbackHolder so that a holder is created if needed before the callback is
     * stored.
     */
    public void setCallback(Callback callback) {
        this.getCallbackHolder().callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view takes focus so its key listener receives Back, whose key-up closes the
        // fragment the same way the back button does.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeFragment();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }
}
