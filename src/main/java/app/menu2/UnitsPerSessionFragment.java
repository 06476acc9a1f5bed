/*
 * Shows a settings screen of sliders, one for the general units-per-session value and four for
 * per-course, per-type values. onViewCreated reads each row's minimum and starting value from
 * ConfigFactory, GameTuning or AppPreferences and passes them to bindRow. bindRow maps the slider
 * onto the range minLimit to roundUpLimit(value). When a drag ends or the reset button is tapped,
 * it rescales that range and writes the value to AppPreferences and Tracker, using the "ir" key.
 * Range changes are animated by animateMaxValue and animateProgressValue. On destroy the reminder
 * streak is reset and the optional UnitsCallback is told the screen closed.
 */
package app.menu2;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.norvotix.french6000.R;

import app.model4.GameTuning;
import app.notifications.NotificationScheduler;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;

public class UnitsPerSessionFragment extends MoreMenuFragment4{
    /**
     * Set through setListener. It is invoked from onDestroy only while a context is still
     * attached.
     */
    public UnitsCallback listener;
    /**
     * One field shared by every row. Each bindRow call and each row's listeners overwrite it, so
     * after setup it holds the last bound row's starting value.
     */
    public int value;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_units_per_session_layout, container, false);
    }

    /**
     * typeId 0 selects the general setting and ignores courseId. Any other typeId saves under that
     * courseId and typeId.
     */
    public final void bindRow(final int languageId, int courseId, int typeId, View itemView, final int minLimit, int initialValue, @StringRes int title, @StringRes int description, @StringRes int minMaxFormat){
        if(getContext() == null || itemView == null){
            return;
        }

        this.value = initialValue;

        // The top of the slider is the next hundred step above the starting value. For example, a
        // start of 150 gives a top of 200.
        int maxLimit = roundUpLimit(initialValue);

        final TextView titleTxt = itemView.findViewById(R.id.reviewCategoryTxt);
        TextView descriptionTxt = itemView.findViewById(R.id.descriptionTxt);
        final TextView valueTxt = itemView.findViewById(R.id.wpCountTxt);
        final TextView minTxt = itemView.findViewById(R.id.minValueTxt);
        final TextView maxTxt = itemView.findViewById(R.id.maxValueTxt);
        final SeekBar seekBar = itemView.findViewById(R.id.seekBar);
        LinearLayout resetBtn = itemView.findViewById(R.id.resetBtn);

        titleTxt.setText(getResources().getString(title));
        descriptionTxt.setText(getResources().getString(description));

        minTxt.setText(getResources().getString(minMaxFormat, String.valueOf(minLimit)));
        maxTxt.setText(getResources().getString(minMaxFormat, String.valueOf(maxLimit)));
        valueTxt.setText(getResources().getString(minMaxFormat, String.valueOf(this.value)));

        // The slider is offset by minLimit, so progress 0 means minLimit. For example, with min 5
        // and a start of 150, the max becomes 195 and the progress 145.
        seekBar.setMax(maxLimit - minLimit);
        seekBar.setProgress(this.value - minLimit);

        seekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.seekbar_thumb_round));
        Drawable draw = seekBar.getProgressDrawable();
        // MULTIPLY tints the existing progress drawable with the popup text colour rather than
        // replacing it.
        draw.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.popup_text_color), PorterDuff.Mode.MULTIPLY);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label follows the thumb. Nothing is saved until the
                // touch ends.
                valueTxt.setText(getResources().getString(minMaxFormat, String.valueOf(progress + minLimit)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                value = progress + minLimit;

                // The range is rescaled on release. For example, with min 5, dropping at progress
                // 40 gives a value of 45, a new top of 100, and the slider max animates from 195
                // to 95.
                int maxLimit = roundUpLimit(value);

                // Debug message that is built but never used
                new StringBuilder().append("min: ").append(minLimit).append(" , progress: ").append(progress).append(", max: ").append(maxLimit).append("  , line: ").append((float)minLimit/maxLimit);

                maxTxt.setText(getResources().getString(minMaxFormat,  String.valueOf(maxLimit)));
                valueTxt.setText(getResources().getString(minMaxFormat, String.valueOf(value)));

                animateMaxValue(seekBar, maxLimit - minLimit);

                // The value is written locally and then synced through Tracker, with both calls
                // made in the same branch.
                if(typeId == 0){
                    AppPreferences.setUnitsPerSession(getContext(), languageId, "ir",  value);
                    new Tracker().syncUnitsPerSession(getContext(), "ir",  value);
                } else {
                    AppPreferences.setCourseUnitsPerSession(getContext(), languageId, courseId,  "ir", typeId, value);
                    new Tracker().syncCourseUnitsPerSession(getContext(), "ir", courseId, typeId, value);
                }
            }
        });

        new ClickHelper(resetBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Reset snaps to the row's minimum and shrinks the top to roundUpLimit of that
                // minimum. The max is set directly here, without animateMaxValue.
                value = minLimit;

                int maxLimit = roundUpLimit(value);

                maxTxt.setText(getResources().getString(minMaxFormat,  String.valueOf(maxLimit)));
                valueTxt.setText(getResources().getString(minMaxFormat, String.valueOf(value)));

                seekBar.setMax(maxLimit - minLimit);
                seekBar.setProgress(0);
                animateProgressValue(seekBar, value - minLimit);

                // The reset value is saved and synced exactly as on a drag release.
                if(typeId == 0){
                    AppPreferences.setUnitsPerSession(getContext(), languageId, "ir",  value);
                    new Tracker().syncUnitsPerSession(getContext(), "ir",  value);
                } else {
                    AppPreferences.setCourseUnitsPerSession(getContext(), languageId, courseId,  "ir", typeId, value);
                    new Tracker().syncCourseUnitsPerSession(getContext(), "ir", courseId, typeId, value);
                }

                return false;
            }
        });
    }

    /**
     * Moves the slider max from its current value to the target over 350 ms, with ease-in-out,
     * setting the max on each animation frame.
     */
    public final void animateMaxValue(final SeekBar seekBar, int maxLimit) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getMax(), maxLimit);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                seekBar.setMax((Integer) valueAnimator.getAnimatedValue());
            }
        });
    }

    /**
     * Animates the slider progress from its current position to the target over 350 ms, in the
     * same way as animateMaxValue.
     */
    public final void animateProgressValue(final SeekBar seekBar, int value) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), value);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                seekBar.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the fragment is already detached, neither the streak reset nor the callback runs.
        if(getContext() != null){
            new NotificationScheduler().resetReminderStreak(getContext());

            if(listener != null){
                listener.onDismissed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView() == null){
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP dispatches action 32, so one back press dispatches once.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dispatchAction(32);
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getContext() == null){
            return;
        }

        setupMoreMenu(32);

        // Read once and shared by all five rows, so every row saves under the same language id.
        final int languageId = AppUtils.getLanguageId2(getContext());
        ConfigFactory configFactory = new ConfigFactory();
        GameTuning tuning = configFactory.getGameTuning(getContext());

        LinearLayout parentLayout = view.findViewById(R.id.parentLayout);

        // The general row takes its minimum from tuning.padding and its starting value from
        // tuning.margin, not from the saved preference.
        bindRow(languageId, 0, 0, parentLayout.getChildAt(0), tuning.padding, tuning.margin,  R.string.fav_op_r_fa, R.string.fav_op_m, R.string.fav_op_u);
        // Rows sit at children 2, 3, 5 and 6 of parentLayout, and children 1 and 4 are never
        // bound. Course 2 uses types 1 and 2, and so does course 3 below. All four take their
        // minimum from ConfigFactory and their starting value from the saved preference.
        bindRow(languageId, 2, 1, parentLayout.getChildAt(2), configFactory.getMinUnitsPerSession(getContext()), AppPreferences.getCourseUnitsPerSession(getContext(), languageId, 2, "ir", 1), R.string.fav_op_r_ti, R.string.rev_co_de_w, R.string.rev_it_w);
        bindRow(languageId, 2, 2, parentLayout.getChildAt(3), configFactory.getMinUnitsPerSession(getContext()), AppPreferences.getCourseUnitsPerSession(getContext(), languageId, 2, "ir", 2), R.string.fav_op_r_fo, R.string.rev_co_de_w, R.string.rev_it_w);

        bindRow(languageId, 3, 1, parentLayout.getChildAt(5), configFactory.getMinUnitsPerSession(getContext()), AppPreferences.getCourseUnitsPerSession(getContext(), languageId, 3, "ir", 1), R.string.fav_op_r_ti, R.string.rev_co_de_p, R.string.rev_it_p);
        bindRow(languageId, 3, 2, parentLayout.getChildAt(6), configFactory.getMinUnitsPerSession(getContext()), AppPreferences.getCourseUnitsPerSession(getContext(), languageId, 3, "ir", 2), R.string.fav_op_r_fo, R.string.rev_co_de_p, R.string.rev_it_p);
    }

    /**
     * Each step flips 10 below the hundred. For example, 85 maps to 100, 95 to 200, 289 to 300 and
     * 389 to 400, while 390 and above map to 500.
     */
    public final int roundUpLimit(int value) {
        if(value < 90){
            return 100;
        } else if(value < 190){
            return 200;
        } else if(value < 290){
            return 300;
        } else if(value < 390){
            return 400;
        } else {
            return 500;
        }
    }

    public void setListener(UnitsCallback listener){
        this.listener = listener;
    }

    public interface UnitsCallback{
        void onDismissed();
    }
}
