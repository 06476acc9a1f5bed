/*
 * Runs a four-page survey in a ViewPager with one shared next button. The pages post NpsEvent
 * codes over the EventBus, and onMessageEvent and the button handler react by moving the pager,
 * toggling the button and storing rating and feedback. Those fields, together with reportPending
 * and finishOnResume, carry state between steps. A report goes to a Firebase callable either after
 * page 2 when the score is below the configured threshold, from the page 3 button, or in
 * onDestroyView if one is still pending. Events arrive only while the fragment is registered,
 * between onStart and onStop.
 */
package nps.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.french6000.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.google.firebase.functions.FirebaseFunctions;

import androidx.core.view.ViewCompat;

import app.interpolator.ScrollInterpolator;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;

public class NpsHostFragment extends Fragment {

    public ViewPager pager;
    public TextView nextButtonTitle;
    public LinearLayout nextButton;
    /**
     * Stays -1 until event code 1 sets a score. It is also passed as the activity result code, so
     * finishing before any score gives -1, the value of Activity.RESULT_OK.
     */
    public int rating = -1;
    /**
     * Set when the score met the threshold on leaving page 2. A report then goes out in
     * onDestroyView unless the page 3 button sends it first and clears this flag.
     */
    public boolean reportPending = false;
    /**
     * Set by the page 3 button so that the next onResume finishes the activity instead of
     * re-enabling the Back key.
     */
    public boolean finishOnResume = false;
    /**
     * Free text from event code 5. It stays null if nothing arrived and is sent as is.
     */
    public String feedback = null;

    public NpsHostFragment() {

    }

    /**
     * Makes the root view focusable and gives it focus so it receives key events, then handles
     * Back per page. Pages 0 and 3 finish the activity, page 1 returns to page 0 and restores the
     * next button with its first title, and page 2 returns to page 1 with the button hidden.
     * Nothing is installed while the view is null.
     */
    public final void enableBackKey() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {

                    // Only the key-up of Back is consumed; returning false lets every other key
                    // and the Back key-down pass on.
                    if( keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK ){

                        int currPosition = NpsHostFragment.this.pager.getCurrentItem();

                        if (currPosition == 0 || currPosition == 3) {
                            exit(NpsHostFragment.this);
                        } else if (currPosition == 1) {
                            NpsHostFragment.this.nextButton.setVisibility(View.VISIBLE);
                            pager.setCurrentItem(0, true);
                            NpsHostFragment.this.nextButtonTitle.setText(getResources().getString(R.string.nps_screen_1_text_4));
                        } else if (currPosition == 2) {
                            NpsHostFragment.this.nextButton.setVisibility(View.GONE);
                            pager.setCurrentItem(1, true);
                        }

                        return true;
                    }

                    return false ;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A flag still set here means the page 3 button never sent the report, so it goes out now
        // with rated=false.
        if (reportPending) {
            sendReport(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        pager = view.findViewById(R.id.nps_fragment);

        // Lets the user drag the pager down to dismiss the survey
        pager.setOnTouchListener(new View.OnTouchListener() {
            // startY records the pager's resting Y only on the first press ever, so every later
            // drag is measured against that original position.
            public float startY = 0;
            public boolean started = false;
            public float offsetY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // On page 1 every touch is consumed without moving the pager, so drag-to-dismiss
                // is off there.
                if (getPager(NpsHostFragment.this).getCurrentItem() == 1) {
                    return true;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (!started) {
                            startY = getPager(NpsHostFragment.this).getY();
                            started = true;
                        }
                        // Keeps the distance between the pager's top and the finger so the pager
                        // follows the finger without jumping. Example: pager Y 100 and finger raw
                        // Y 400 give offset -300, so a finger at 460 places the pager at 160.
                        offsetY = getPager(NpsHostFragment.this).getY() - motionEvent.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float y = motionEvent.getRawY() + offsetY;

                        // Only positions below the resting Y move the pager, so dragging upward
                        // leaves it in place.
                        if (y > startY) {
                            ViewCompat.animate(getPager(NpsHostFragment.this))
                                    .translationX(getPager(NpsHostFragment.this).getX())
                                    .translationY(y)
                                    .setDuration(0)
                                    .start();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float y = getPager(NpsHostFragment.this).getY();

                        // Dismisses only when the pager was dragged more than half its height.
                        // Example: with startY 0 and height 800, a release at Y 500 slides the
                        // pager off in 75 ms and exits 50 ms later; a release at Y 300 springs
                        // back over 240 ms.
                        if (y > startY + getPager(NpsHostFragment.this).getHeight() / 2.0F) {
                            ViewCompat.animate(getPager(NpsHostFragment.this))
                                    .translationX(getPager(NpsHostFragment.this).getX())
                                    .translationY(this.startY + getPager(NpsHostFragment.this).getHeight())
                                    .setDuration(75)
                                    .start();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exit(NpsHostFragment.this);
                                }
                            }, 50);
                        } else {
                            ViewCompat.animate(getPager(NpsHostFragment.this))
                                    .translationX(getPager(NpsHostFragment.this).getX())
                                    .translationY(this.startY)
                                    .setDuration(240)
                                    .setInterpolator(new ScrollInterpolator())
                                    .start();
                        }
                        break;
                    }
                }
                // Returning true consumes every event, so the pager's own touch handling does not
                // run for them and pages change only through setCurrentItem.
                return true;
            }
        });

        if (getActivity() != null) {
            // The child fragment manager makes the page fragments belong to this fragment. No
            // adapter is set when the fragment has no activity.
            pager.setAdapter(new NpsPagerAdapter(getChildFragmentManager()));
        }



        nextButtonTitle = view.findViewById(R.id.nps_next_button_title);
        nextButton = view.findViewById(R.id.nps_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button's action depends on the visible page, which keeps the button and the
                // pager in step.
                switch (getPager(NpsHostFragment.this).getCurrentItem()){
                    case 0: {
                        // Stores 1 through AppPreferences.setShowSurvey, then moves to page 1 and
                        // hides the button until an event shows it again.
                        AppPreferences.setShowSurvey(getActivity(), 1);
                        getPager(NpsHostFragment.this).setCurrentItem(1, true);
                        getNextButton(NpsHostFragment.this).setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        // Page 1 hides this button and relies on its own buttons, which post
                        // events, so nothing happens here.
                        break;
                    }
                    case 2: {
                        // Hides the keyboard first. The page change and the reporting decision
                        // then run after a 250 ms delay.
                        AppUtils.hideKeyboard(getActivity());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getNextButton(NpsHostFragment.this).setVisibility(View.GONE);
                                getPager(NpsHostFragment.this).setCurrentItem(3, true);

                                // Only scores 9 and 10 set the Google review flag.
                                if (getRating(NpsHostFragment.this) > 8) {
                                    AppPreferences.setNeedShowGoogleReview(getActivity(), true);
                                }

                                // At or above the configured threshold the report is deferred, so
                                // the page 3 button can send it with rated=true; below the
                                // threshold it is sent now with rated=false. Example: with
                                // threshold 7, a score of 7 is deferred and a score of 6 is
                                // reported at once.
                                if (rating >= (new ConfigFactory()).getThreshold(getActivity())) {
                                    reportPending = true;
                                } else {
                                    reportWithRating(NpsHostFragment.this, false);
                                }
                            }
                        }, 250);
                        break;
                    }
                    case 3: {

                        // Without an activity nothing is reported or flagged.
                        if (getActivity() == null) {
                            break;
                        }

                        // Clearing the flag before sending keeps onDestroyView from sending a
                        // second report.
                        reportPending = false;
                        reportWithRating(NpsHostFragment.this, true);
                        // The activity is finished on the next onResume rather than here.
                        finishOnResume = true;

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds a map from the current rating, feedback and the rated flag and calls the
     * REPORT_nps_report Firebase callable with it. The returned task is not read, and nothing is
     * sent while the fragment has no activity.
     */
    public final void sendReport(boolean rated) {
        if (getActivity() != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("platform", 1);
            data.put("package", getActivity().getPackageName());
            data.put("mark", rating);
            data.put("feedback", feedback);
            data.put("rated", rated);

            FirebaseFunctions.getInstance().getHttpsCallable("REPORT_nps_report").call(data);
        }
    }

    /**
     * Delivered on the main thread, so the handlers can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NpsEvent event) {
        if (event != null) {
            switch (event.getCode()){
                case 1: {
                    // The value is the decimal score string posted by NpsMainFragment;
                    // Integer.valueOf throws on null or non-numeric text.
                    rating = Integer.valueOf(event.getValue());

                    // Only nextButton is null-checked. Codes 2 to 4 use pager and nextButtonTitle
                    // directly, so they need a view created by onViewCreated.
                    if (nextButton != null) {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 2: {
                    // Code 2 goes back to page 1, restores the first title and hides the button.
                    pager.setCurrentItem(1, true);
                    nextButtonTitle.setText(getResources().getString(R.string.nps_screen_1_text_4));

                    if (nextButton != null) {
                        nextButton.setVisibility(View.GONE);
                    }
                    break;
                }
                case 3: {
                    // Code 3 moves to page 2 and shows the button with the second-screen title.
                    pager.setCurrentItem(2, true);

                    if (nextButton != null) {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    nextButtonTitle.setText(getResources().getString(R.string.nps_screen_2_text_3));
                    break;
                }
                case 4: {
                    // Code 4 jumps straight to page 3 with the button hidden, without the
                    // threshold check made by the page 2 button.
                    pager.setCurrentItem(3, true);
                    if (nextButton != null) {
                        nextButton.setVisibility(View.GONE);
                    }
                    break;
                }
                case 5: {
                    feedback = event.getValue();
                    break;
                }
                case 6: {
                    finishWithResult();
                    break;
                }
                case 7: {
                    enableBackKey();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Passes rating as the activity result code and finishes the activity. Nothing happens when
     * the fragment is detached.
     */
    public final void finishWithResult() {
        if (getActivity() != null) {
            getActivity().setResult(rating);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the page 3 button, the next resume ends the survey; otherwise Back handling is set
        // up again, because its listener needs the view to hold focus.
        if (finishOnResume) {
            finishWithResult();
        } else {
            enableBackKey();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checks first because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the fragment is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nps_fragment, container, false);
    }

    /**
     * Static accessors and setters used by the anonymous listeners above. The two setters return
     * the value they stored.
     */
    public static LinearLayout getNextButton(NpsHostFragment fragment) {
        return fragment.nextButton;
    }

    public static TextView getNextButtonTitle(NpsHostFragment fragment) {
        return fragment.nextButtonTitle;
    }

    public static ViewPager getPager(NpsHostFragment fragment) {
        return fragment.pager;
    }

    public static void exit(NpsHostFragment fragment) {
        fragment.finishWithResult();
    }

    public static int getRating(NpsHostFragment fragment) {
        return fragment.rating;
    }

    public static void reportWithRating(NpsHostFragment fragment, boolean rating) {
        fragment.sendReport(rating);
    }

    public static boolean setReportPending(NpsHostFragment fragment, boolean reportPending) {
        fragment.reportPending = reportPending;
        return reportPending;
    }

    public static boolean setFinishOnResume(NpsHostFragment fragment, boolean finishOnResume) {
        fragment.finishOnResume = finishOnResume;
        return finishOnResume;
    }
}
