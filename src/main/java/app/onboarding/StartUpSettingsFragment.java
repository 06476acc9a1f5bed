/*
 * Runs a small onboarding wizard with a language step and, unless AppUtils.skipsCourseSelection is
 * true, a course step, showing each step's choices in one RecyclerView backed by SelectionAdapter.
 * The current Step is the shared state: the next button moves it forward, and the toolbar button
 * and the hardware back key both go through handleNext to move it back or leave the flow. Each
 * step change assigns step first and then swaps in a new SelectionAdapter built for it, with a
 * slide animation matching the direction. Moves that leave the course step or finish the flow call
 * saveSelection on the current adapter, and step is kept across recreation through the
 * saved-instance Bundle.
 */
package app.onboarding;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import app.progress.UserSettings;
import app.ui.adapter.SelectionAdapter;
import util.AppUtils;
import app.util.ClickHelper;
import app.dashboard3.BaseSignInActivity;
import androidx.core.content.ContextCompat;

public class StartUpSettingsFragment extends Fragment {
    /**
     * Wizard positions. SHOW_AGE acts as the finished state: it is set just before the activity's
     * onSignOutUi runs, and handleNext treats it as a step to back out of.
     */
    public enum Step {
        SPEAK_LANGUAGE,
        SELECT_COURSE,
        SHOW_AGE
    }
    ;

    /**
     * Bundle key under which onSaveInstanceState stores step as a Serializable and onViewCreated
     * reads it back.
     */
    public final String argumentKey = "start_up_argument_1";

    public RecyclerView recyclerView;
    public TextViewCustom titleText;
    public TextViewCustom nextText;
    public LinearLayout nextContainer;
    public LinearLayout grayLine;
    public RelativeLayout toolbarView;
    public ImageView toolbarBack;
    public ExpandableRelativeLayout expandableNext;
    public Step step;

    /**
     * Last layout direction read from AppUtils.getLayoutDirection. It starts at 0 and is refreshed
     * in onViewCreated, and onConfigurationChanged compares against it so the list is rebound only
     * when the direction has changed.
     */
    public Integer layoutDirection = 0;

    /**
     * Both listeners are created in onViewCreated and passed to every SelectionAdapter, including
     * those built by the reload methods, so they must exist before either reload method runs.
     */
    public SelectionAdapter.SelectionListener toggleListener;
    public SelectionAdapter.SelectionCallback layoutListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Default step only; onViewCreated overwrites it from the saved state when there is one.
        step = Step.SPEAK_LANGUAGE;
        View result = inflater.inflate(R.layout.start_up_settings_layout, container, false);
        if(AppUtils.isRtl()){
            result.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without the key, for example on a first launch with no saved state, the wizard falls
        // back to the language step.
        if (savedInstanceState != null && savedInstanceState.containsKey(argumentKey)) {
            step = (Step) savedInstanceState.get(argumentKey);
        } else {
            step = Step.SPEAK_LANGUAGE;
        }

        titleText = view.findViewById(R.id.start_up_settings_title);
        RelativeLayout toolbar = view.findViewById(R.id.startupBackButton);
        toolbarView = view.findViewById(R.id.start_up_toolbar_view);
        toolbarBack = view.findViewById(R.id.start_up_toolbar_back);
        recyclerView = view.findViewById(R.id.start_up_settings_recycler_view);
        expandableNext = view.findViewById(R.id.next_button_container);
        nextContainer = view.findViewById(R.id.start_up_settings_layout_next);
        nextText = view.findViewById(R.id.next_txt);
        grayLine = view.findViewById(R.id.layout_gray_line);

        // The toolbar button works as a back control and shares handleNext with the hardware back
        // key set up in onResume.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNext();
            }
        });

        layoutDirection = AppUtils.getLayoutDirection(getActivity());

        // Shows the next button only while the adapter reports isMultilingual as true. It expands
        // or collapses only when the current state differs, so repeated callbacks with the same
        // value change nothing.
        toggleListener = new SelectionAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean isMultilingual) {
                if (isMultilingual) {
                    if (!expandableNext.isExpanded())
                        expandableNext.expand();
                } else if (expandableNext.isExpanded())
                    expandableNext.collapse();
            }
        };

        // Direction follows AppUtils.isRtlLanguageId for the selected language: true gives RTL and
        // false gives LTR. The texts are reset to the step-one strings.
        layoutListener = new SelectionAdapter.SelectionCallback() {
            public void onLanguageChanged() {
                // Skipped when the fragment has no view, since getView() would be null here; the
                // text updates below have their own null checks.
                if (getView() != null) {
                    if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getSelectedLanguage(getActivity()))) {
                        getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        toolbarView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    } else {
                        getView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        toolbarView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                    toolbarBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_toolbar_back));
                }

                if (nextText != null) {
                    nextText.setText(getResources().getString(R.string.first_screen_settings_next));
                    if (titleText != null) {
                        titleText.setText(getResources().getString(R.string.first_screen_settings_title_1));
                    }
                }
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first adapter is built for the restored step with true as its last argument, while
        // the adapters swapped in by reloadAdapterForward and reloadAdapterBackward pass false.
        SelectionAdapter adapter = new SelectionAdapter(getActivity(), step, toggleListener, layoutListener, true);
        recyclerView.setAdapter(adapter);

        new ClickHelper(nextContainer, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                // Forward moves. From SPEAK_LANGUAGE the course step opens unless courses are
                // skipped, in which case the flow finishes; from SELECT_COURSE it always finishes.
                // Finishing sets SHOW_AGE, saves the adapter selection and calls onSignOutUi, so
                // the host must be a BaseSignInActivity.
                switch (step) {
                    case SPEAK_LANGUAGE:
                    case SHOW_AGE: {

                        // The step != SHOW_AGE test sends a press while already in SHOW_AGE to the
                        // finish branch, so a second tap after finishing finishes again instead of
                        // reopening the course list.
                        if(!AppUtils.skipsCourseSelection(getActivity()) && step != Step.SHOW_AGE) {

                            step = Step.SELECT_COURSE;

                            // showSecondStep sets the title, texts and button state, and then
                            // reloadAdapterBackward builds the course adapter from the already
                            // updated step.
                            showSecondStep();
                            reloadAdapterBackward();
                        } else {
                            step = Step.SHOW_AGE;

                            if(recyclerView.getAdapter() != null) {
                                ((SelectionAdapter) recyclerView.getAdapter()).saveSelection();
                            }

                            if (getActivity() != null) {
                                ((BaseSignInActivity) getActivity()).onSignOutUi();
                            }
                        }
                        break;
                    }
                    case SELECT_COURSE: {
                        step = Step.SHOW_AGE;

                        if(recyclerView.getAdapter() != null) {
                            ((SelectionAdapter) recyclerView.getAdapter()).saveSelection();
                        }

                        if (getActivity() != null) {
                            ((BaseSignInActivity) getActivity()).onSignOutUi();
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Only SPEAK_LANGUAGE gets the first-step layout; SELECT_COURSE and a restored SHOW_AGE
        // both get the second-step layout.
        if (step == Step.SPEAK_LANGUAGE) {
            showFirstStep();
        } else {
            showSecondStep();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view is made focusable and given focus so that its key listener receives the
        // back key. Reacting only on ACTION_UP runs handleNext once per press, and returning true
        // consumes the key.
        if (this.getView() != null) {
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handleNext();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * When the layout direction changed, the same adapter is set again, which makes RecyclerView
     * recreate its item views. The first visible position is read beforehand and restored: if item
     * 4 was at the top, the list scrolls back to 4. Position 0, and the -1 returned when no item
     * is visible, cause no scroll.
     */
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        Integer currentLayoutDirection = AppUtils.getLayoutDirection(getActivity());
        if (!layoutDirection.equals(currentLayoutDirection)) {
            layoutDirection = currentLayoutDirection;

            if (recyclerView != null && recyclerView.getAdapter() != null) {
                int offset = 0;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    offset = (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                recyclerView.setAdapter(adapter);

                if (offset > 0)
                    recyclerView.scrollToPosition(offset);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Step is always saved, but the adapter's saveSelection runs only while on the course
        // step.
        outState.putSerializable(argumentKey, step);
        if (step == Step.SELECT_COURSE && recyclerView != null && recyclerView.getAdapter() != null) {
            ((SelectionAdapter) recyclerView.getAdapter()).saveSelection();
        }
    }

    /**
     * Sets up the language step: the next button is enabled and expanded whatever toggleListener
     * last did, title 1 is shown, and the list scrolls to the adapter's selected position so the
     * current choice is in view.
     */
    public final void showFirstStep() {
        nextContainer.setEnabled(true);
        expandableNext.setExpanded(true);
        titleText.setText(R.string.first_screen_settings_title_1);
        SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            recyclerView.scrollToPosition(adapter.getSelectedPosition());
        }
    }

    public final void showSecondStep() {
        grayLine.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        // The next button starts expanded only when hasProfiles is true; otherwise toggleListener
        // can expand it later once the adapter reports a multilingual selection.
        expandableNext.setExpanded(hasProfiles());
        titleText.setText(R.string.first_screen_settings_title_2);
        nextText.setText(getResources().getString(R.string.first_screen_settings_next));
    }

    /**
     * True only with a current profile and a non-empty profile list; any exception while building
     * or reading UserSettings counts as false.
     */
    public final boolean hasProfiles() {
        UserSettings userSettings;
        try {
            userSettings = new UserSettings(getActivity());
            return userSettings.getCurrentProfile() != null && userSettings.getProfiles().size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Backward moves. From SELECT_COURSE, and from SHOW_AGE when courses are not skipped, it saves
     * the selection, returns to SPEAK_LANGUAGE and slides the language adapter in. From
     * SPEAK_LANGUAGE, or from SHOW_AGE when courses are skipped, it calls restartFirstStart, so
     * the host must be a SplashActivity in those cases.
     */
    public final void handleNext() {
        String log = step + " fff";
        switch (step) {
            case SHOW_AGE:
                // Returns early without an activity, because both branches below need it.
                if(getActivity() == null) {
                    return;
                }
                if (!AppUtils.skipsCourseSelection(getActivity())) {
                    step = Step.SPEAK_LANGUAGE;

                    if(recyclerView.getAdapter() != null) {
                        ((SelectionAdapter) recyclerView.getAdapter()).saveSelection();
                    }
                    reloadAdapterForward();
                    showFirstStep();
                } else {
                    ((SplashActivity) getActivity()).restartFirstStart();
                }
                break;
            case SPEAK_LANGUAGE:
                if(getActivity() == null) {
                    return;
                }

                ((SplashActivity) getActivity()).restartFirstStart();
                break;
            case SELECT_COURSE:
                step = Step.SPEAK_LANGUAGE;

                if(recyclerView.getAdapter() != null) {
                    ((SelectionAdapter) recyclerView.getAdapter()).saveSelection();
                }

                reloadAdapterForward();
                showFirstStep();

                break;
            default:
                break;
        }
    }

    /**
     * Used when returning to the language step, so step must already be SPEAK_LANGUAGE. The
     * left-to-right layout animation plays as the new adapter's items are laid out, and
     * showFirstStep scrolls the list to the selection.
     */
    public final void reloadAdapterForward() {
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.start_up_left_to_right_main);
        recyclerView.setLayoutAnimation(animation);
        recyclerView.setAdapter(new SelectionAdapter(getActivity(), step, toggleListener, layoutListener, false));
        if (step == Step.SPEAK_LANGUAGE)
            showFirstStep();
    }


    /**
     * Used when advancing to the course step. It plays the right-to-left animation and leaves the
     * texts and button state to showSecondStep.
     */
    public final void reloadAdapterBackward() {
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.start_up_right_to_left_main);
        recyclerView.setLayoutAnimation(animation);
        recyclerView.setAdapter(new SelectionAdapter(getActivity(), step, toggleListener, layoutListener, false));
    }
}
