/*
 * Shows the course-options settings list in a RecyclerView and applies the user's changes to it.
 * buildMenuItems turns AppUtils flags and the current userStatus values into ScoreRecord rows.
 * initializeAdapter reloads userStatus, applies any preset chosen by the "action" argument, then
 * attaches a click listener. The listener either toggles a setting, saves it and uploads it
 * through Tracker, or opens a child fragment or posts a Checkpoint for the goal, units and speed
 * rows. Child-fragment dismissal refills the list and re-registers back-key handling, and
 * onDestroyView posts a CourseEvent when just-to-speak changed.
 */
package app.menu2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.model.Checkpoint;
import app.model.ScoreRecord;
import app.model4.NavigationEvent;
import app.store.MoreItemsAdapter;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ScreenTracker;
import app.dialog.InfoDialog;
import app.events.CourseEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.core.content.ContextCompat;
import org.greenrobot.eventbus.EventBus;

public class MoreMenuFragment extends MoreMenuFragment4 
{
    /**
     * Null until initializeAdapter has run; the dismissal callbacks check it before refreshing
     * rows.
     */
    public MoreItemsAdapter adapter;
    public View menuRootView;
    /**
     * Reassigned by initializeAdapter; later click and dismissal handlers refill it with clear and
     * addAll instead of assigning a new list.
     */
    public ArrayList<ScoreRecord> menuItems = new ArrayList<ScoreRecord>();
    public RecyclerView recyclerView;
    /**
     * Bundle key read in onViewCreated; a missing key yields -1.
     */
    public static String actionKey = "action";
    /**
     * Set whenever the just-to-speak row actually toggles, in either direction; onDestroyView
     * posts CourseEvent(1) if it is true.
     */
    public boolean needsRefresh;
    /**
     * -1 means no preset. Values 1 and 2 preset course options in initializeAdapter, and
     * onDestroyView then calls showBottomNavigation.
     */
    public int actionType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; list setup waits for onViewCreated, which has the view.
        View root = inflater.inflate(R.layout.more_menu_parent_layout, container, false);


        return root;
    }

    /**
     * Returns a new list each call and reads userStatus, so userStatus must already be loaded. The
     * first int is the row id that the click switch dispatches on. The first three rows get 1 as
     * the second int and carry no toggle flag; later rows get 2 and an on/off flag read from
     * userStatus. Example: with only the phoneme flag set and the keyboard language not allowed,
     * the rows are 9, 32, 31, 19 and 30, five in total.
     */
    public final ArrayList<ScoreRecord> buildMenuItems(Context context)
    {
        //show articles option
        boolean releaseName = AppUtils.hasLanguageFlag(context);

        //show transliteration course too
        boolean _course4Menu = AppUtils.hasDescriptor4(context);

        //show phonemes course too
        boolean _course3Menu = AppUtils.hasDescriptor3(context);

        //show stress english course
        boolean _course5Menu = AppUtils.hasDescriptor5(context);

        ArrayList<ScoreRecord> menuItems = new ArrayList<ScoreRecord>();
        // The goal row has no description and takes its icon from getLevelIconRes.
        menuItems.add(new ScoreRecord(9, 1, getResources().getString(R.string.more_menu_item_goal), getLevelIconRes()));
        menuItems.add(new ScoreRecord(32, 1, getResources().getString(R.string.more_menu_item_units_t),
                getResources().getString(R.string.more_menu_item_units_d), R.drawable.ic_items_per_session));
        menuItems.add(new ScoreRecord(31, 1, context.getResources().getString(R.string.more_menu_item_play_speed), context.getResources().getString(R.string.more_menu_item_play_speed_descr), R.drawable.ic_menu_play_speed));
        // Phonemes and transliteration share one try-count setting: 0 shows phonemes as on, 1
        // shows transliteration as on, and -1 shows both as off, so at most one is on.
        if (_course3Menu)menuItems.add(new ScoreRecord(19, 2, context.getResources().getString(R.string.more_menu_item_trans_phoneme), context.getResources().getString(R.string.more_menu_item_trans_pho_desc), R.drawable.ic_menu_transcription, userStatus.effectiveTryCount(context) == 0));
        if (_course4Menu) menuItems.add(new ScoreRecord(20, 2, AppUtils.getTransliterationMenuTitle(getContext()), context.getResources().getString(R.string.more_menu_item_trans_trans_desc), R.drawable.ic_menu_transliteration, userStatus.effectiveTryCount(context) == 1));
        if (releaseName)
            menuItems.add(new ScoreRecord(12, 2, context.getResources().getString(R.string.more_menu_item_articles), context.getResources().getString(R.string.more_menu_item_articles_description), R.drawable.ic_menu_articles, userStatus.getLanguage() == 1));

        boolean isSimilarLanguage = AppUtils.areLanguagesSimilar(context);
        // Uses the same flag as the transliteration row. It shows as on only if the languages are
        // not similar and jumpStep is 1.
        if (_course4Menu) menuItems.add(new ScoreRecord(22, 2, context.getResources().getString(R.string.more_menu_item_just_to_speak), context.getResources().getString(R.string.more_menu_item_just_to_speak_description), R.drawable.ic_menu_just_to_speak, !isSimilarLanguage && userStatus.getJumpStep() == 1));
        if (_course5Menu) menuItems.add(new ScoreRecord(26, 2, context.getResources().getString(R.string.more_menu_item_stress_marks), context.getResources().getString(R.string.more_menu_item_stress_marks_description), R.drawable.ic_menu_stress_marks, userStatus.getStreakMax() == 1));
        menuItems.add(new ScoreRecord(30, 2, context.getResources().getString(R.string.more_menu_item_fast), context.getResources().getString(R.string.more_menu_item_fast_description), R.drawable.ic_menu_fast_mode, userStatus.getScoreFactor() == 1));
        // The keyboard row is added only when the language id passes isAllowedType.
        if (AppUtils.isAllowedType(AppUtils.getLanguageId2(context)))
            menuItems.add(new ScoreRecord(13, 2, getResources().getString(R.string.more_menu_item_keyboard), getResources().getString(R.string.more_menu_item_keyboard_description), R.drawable.ic_menu_keyboard, userStatus.getKeyboardMode() == 1));

        return menuItems;
    }

    /**
     * Loads settings, applies the preset, builds the rows, creates the adapter and wires the click
     * handling. Called from onViewCreated once actionType is known.
     */
    public final void initializeAdapter()
    {
        // menuRootView is only set in onViewCreated. Calling this earlier, or after the fragment has
        // lost its context, does nothing.
        if (getContext() == null || menuRootView == null) return;
        // Records progress under a custom crash-report key; the later callbacks overwrite the same
        // key with their own step names.
        FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "initializeAdapter");
        // Must run before buildMenuItems, which reads these values to set each row's on/off state.
        userStatus = AppPreferences.getSettingsForCurrentUser(getActivity());

        // preset the course options according to the requested action
        if (actionType == 1)
        {
            // Preset 1 turns just-to-speak on and clears stress marks and the try count. These are
            // the same exclusions the case 22 handler enforces, but nothing is uploaded through
            // Tracker here.
            userStatus.setJumpStep(getContext(), 1);
            userStatus.setStreakMax(getContext(), 0);
            userStatus.setTryCount(getContext(), -1);
        }
        else if (actionType == 2)
        {
            // Preset 2 turns stress marks on and just-to-speak off, as case 26 does; the try count
            // is left as it was.
            userStatus.setJumpStep(getContext(), 0);
            userStatus.setStreakMax(getContext(), 1);
        }

        menuItems = buildMenuItems(getContext());
        recyclerView = menuRootView.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new MoreItemsAdapter(getContext(), menuItems, 18);

        recyclerView.setAdapter(adapter);
        // Dispatches on the row ids assigned in buildMenuItems; an id with no case does nothing.
        adapter.setListener(new MoreItemsAdapter.OnMoreItemClickListener()
        {
            @Override
            public void onItemClick(View view, int itemId)
            {
                switch (itemId)
                {
                    case 9: //goal

                        // When openFrom is 2 the picker opens over this list. Otherwise a
                        // Checkpoint carrying sessionId, the row id and 1 is posted on the
                        // EventBus for another component to handle.
                        if (openFrom == 2)
                            showGoalFragment();
                        else
                            EventBus.getDefault().post(new Checkpoint(sessionId, itemId, 1));
                        break;
                    case 32: //units per session
                        if (openFrom == 2)
                            showUnitsPerSessionFragment();
                        else
                            EventBus.getDefault().post(new Checkpoint(sessionId, itemId, 1));
                        break;
                    case 31: //play speed
                        if (openFrom == 2)
                            showPlaybackSpeedFragment();
                        else
                            EventBus.getDefault().post(new Checkpoint(sessionId, itemId, 1));
                        break;
                    case 12: //articles
                        // Flips 0 and 1. The upload then reads the getter, so it sends the newly
                        // stored value.
                        userStatus.setLanguage(getContext(), userStatus.getLanguage() == 1 ? 0 : 1);
                        new Tracker().uploadSetting(getContext(), "la", userStatus.getLanguage());
                        break;
                    case 20: //transliteration

                        // Toggles between 1 and -1. For example, with phonemes on (0) the
                        // effective count is not 1, so it becomes 1, which turns phonemes off as a
                        // side effect.
                        userStatus.setTryCount(getContext(), userStatus.effectiveTryCount(getContext()) == 1 ? -1 : 1);
                        // Turning transliteration on turns just-to-speak off; "js" 0 is uploaded
                        // before "tr".
                        if (userStatus.effectiveTryCount(getContext()) == 1 && userStatus.getJumpStep() == 1)
                        {
                            userStatus.setJumpStep(getContext(), 0);
                            new Tracker().uploadSetting(getContext(), "js", 0);
                        }
                        new Tracker().uploadSetting(getContext(), "tr", userStatus.effectiveTryCount(getContext()));

                        break;
                    case 22: //just to speak
                        // For similar languages only a dialog is shown; no setting changes and
                        // needsRefresh stays as it was.
                        if (AppUtils.areLanguagesSimilar(getContext()))
                            new InfoDialog().showInfo(getContext(),
                                    getResources().getString(R.string.dialog_courses_just_to_speak_available_title),
                                    getResources().getString(R.string.dialog_courses_just_to_speak_available_message));
                        else
                        {
                            // Turning just-to-speak on clears the try count and stress marks. Each
                            // is uploaded only if it actually changed, and "js" is uploaded last.
                            userStatus.setJumpStep(getContext(), userStatus.getJumpStep() == 1 ? 0 : 1);
                            if (userStatus.getJumpStep() == 1)
                            {
                                if (userStatus.effectiveTryCount(getContext()) != -1)
                                {
                                    userStatus.setTryCount(getContext(), -1);
                                    new Tracker().uploadSetting(getContext(), "tr", -1);
                                }

                                if (userStatus.getStreakMax() == 1)
                                {
                                    userStatus.setStreakMax(getContext(), 0);
                                    new Tracker().uploadSetting(getContext(), "sm", 0);
                                }
                            }

                            new Tracker().uploadSetting(getContext(), "js", userStatus.getJumpStep());

                            needsRefresh = true;
                        }
                        break;
                    case 26: //stress english
                        // Turning stress marks on also turns just-to-speak off; turning them off
                        // leaves just-to-speak alone.
                        userStatus.setStreakMax(getContext(), userStatus.getStreakMax() == 1 ? 0 : 1);
                        new Tracker().uploadSetting(getContext(), "sm", userStatus.getStreakMax());
                        if (userStatus.getStreakMax() == 1)
                        {
                            userStatus.setJumpStep(getContext(), 0);
                            new Tracker().uploadSetting(getContext(), "js", 0);
                        }
                        break;
                    case 19: //phonemes

                        // Toggles between 0 and -1, the mirror of case 20, and clears
                        // just-to-speak the same way.
                        userStatus.setTryCount(getContext(), userStatus.effectiveTryCount(getContext()) == 0 ? -1 : 0);
                        if (userStatus.effectiveTryCount(getContext()) == 0 && userStatus.getJumpStep() == 1)
                        {
                            userStatus.setJumpStep(getContext(), 0);
                            new Tracker().uploadSetting(getContext(), "js", 0);
                        }
                        new Tracker().uploadSetting(getContext(), "tr", userStatus.effectiveTryCount(getContext()));
                        break;
                    case 13: //keyboard
                        // Keyboard and fast-lane toggles refill the shared list in place from
                        // freshly built rows; the other toggles do not rebuild it here.
                        userStatus.setKeyboardMode(getContext(), userStatus.getKeyboardMode() == 1 ? 0 : 1);
                        new Tracker().uploadSetting(getContext(), "kb", userStatus.getKeyboardMode());
                        menuItems.clear();
                        menuItems.addAll(buildMenuItems(getContext()));
                        break;
                    case 30: //fast lane
                        userStatus.setScoreFactor(getContext(), userStatus.getScoreFactor() == 1 ? 0 : 1);
                        new Tracker().uploadSetting(getContext(), "sf", userStatus.getScoreFactor());

                        menuItems.clear();
                        menuItems.addAll(buildMenuItems(getContext()));
                        break;
                }
            }
        });
    }

    /**
     * Adds UnitsPerSessionFragment into moreContainerFrame with slide animations and no back-stack
     * entry. It returns early if the context or fragment manager is gone.
     */
    public final void showUnitsPerSessionFragment()
    {
        FragmentManager fm = getFragmentManager();
        if (getContext() == null || fm == null) return;


        FragmentTransaction transaction = fm.beginTransaction();
        UnitsPerSessionFragment listFragment = new UnitsPerSessionFragment();
        transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
        // Built before the child opens. Dismissal refills the list with this snapshot instead of
        // rebuilding, so rows show the settings as they stood at that moment.
        ArrayList<ScoreRecord> items = buildMenuItems(getContext());
        listFragment.setListener(new UnitsPerSessionFragment.UnitsCallback()
        {
            @Override
            public void onDismissed()
            {
                // Restores this view's back-key handling once the child is gone, as onResume does.
                registerBackKeyListener();
                FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "destroyed-2");

                //when fragment exists from stack, refresh items
                if (adapter == null || recyclerView == null)
                    return;
                // Reloads settings so later clicks act on values the child may have saved.
                userStatus = AppPreferences.getSettingsForCurrentUser(getActivity());

                menuItems.clear();
                menuItems.addAll(items);
                adapter.notifyDataSetChanged();
                FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "notifyDataSetChanged-2");
            }
        });

        transaction.add(R.id.moreContainerFrame, listFragment).commit();
    }

    public final void showPlaybackSpeedFragment()
    {
        FragmentManager fm = getFragmentManager();
        if (getContext() == null || fm == null) return;

        FragmentTransaction transaction = fm.beginTransaction();
        // Same flow as the units picker, including the pre-built snapshot used on dismissal.
        PlaybackSpeedFragment listFragment = new PlaybackSpeedFragment();
        transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
        ArrayList<ScoreRecord> items = buildMenuItems(getContext());
        listFragment.setDismissListener(new PlaybackSpeedFragment.DismissListener()
        {
            @Override
            public void onDismiss()
            {
                registerBackKeyListener();
                FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "destroyed-3");

                //when fragment exists from stack, refresh items
                if (adapter == null || recyclerView == null)
                    return;
                userStatus = AppPreferences.getSettingsForCurrentUser(getActivity());

                menuItems.clear();
                menuItems.addAll(items);
                adapter.notifyDataSetChanged();
                FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "notifyDataSetChanged-3");
            }
        });

        transaction.add(R.id.moreContainerFrame, listFragment).commit();
    }

    public final void showGoalFragment()
    {
        FragmentManager fm = getFragmentManager();
        if (getContext() == null || fm == null) return;


        FragmentTransaction transaction = fm.beginTransaction();
        // Unlike the other two pickers, dismissal rebuilds the rows from current settings, so a
        // changed goal icon from getLevelIconRes appears. It also checks the context because
        // buildMenuItems needs one.
        GoalPickerFragment listFragment = new GoalPickerFragment();
        transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
        listFragment.setDismissListener(new GoalPickerFragment.DismissListener()
        {
            @Override
            public void dismiss()
            {
                registerBackKeyListener();
                FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "destroyed-1");

                //when fragment exists from stack, refresh items
                if (adapter == null || recyclerView == null || getContext() == null)
                    return;
                userStatus = AppPreferences.getSettingsForCurrentUser(getActivity());

                menuItems.clear();
                menuItems.addAll(buildMenuItems(getContext()));
                adapter.notifyDataSetChanged();
                FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "notifyDataSetChanged-1");
            }
        });

        transaction.add(R.id.moreContainerFrame, listFragment).commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before initializeAdapter, which returns early while this is null.
        menuRootView = view;
        if (getContext() != null)
        {
            setupMoreMenu(18);
            // With arguments present, actionType is read, the list background is recolored and
            // NavigationEvent(6) is posted. Without them actionType stays -1.
            Bundle bundle = this.getArguments();
            if (bundle != null)
            {
                actionType = bundle.getInt(actionKey, -1);

                LinearLayout recyclerContainer = menuRootView.findViewById(R.id.recyclerContainer);
                if (recyclerContainer != null)
                    recyclerContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_background));

                EventBus.getDefault().post(new NavigationEvent(6));
            }

            // Runs after actionType is read so the preset is applied.
            initializeAdapter();

            if (getContext() instanceof MainActivity)
                ((MainActivity) getContext()).setupNotifications();

            new ScreenTracker().setScreenName(getActivity(), "Settings - Courses");
        }
    }

    /**
     * Makes the root view focusable and focused so it receives key events. Back is handled on key
     * release by calling dispatchAction(18) and consuming the event; other keys pass through. It
     * does nothing when there is no view.
     */
    public final void registerBackKeyListener()
    {
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dispatchAction(18);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Posted once per view destruction if just-to-speak was toggled during this visit.
        if (needsRefresh)
            EventBus.getDefault().post(new CourseEvent(1));

        // Hides the image if the inherited field holds one.
        ImageView umbraImage = this.umbraImage;
        if (umbraImage != null)
            umbraImage.setVisibility(View.GONE);

        // After a preset visit the bottom navigation is shown again, but only when the host
        // context is MainActivity.
        if (actionType == 1 || actionType == 2)
        {
            if (getContext() == null || !(getContext() instanceof MainActivity))
                return;

            ((MainActivity) getContext()).showBottomNavigation();
        }
    }

    @Override
    public void onResume()
    {
        // Re-registered on every resume so back handling is restored after the fragment returns to
        // the foreground.
        registerBackKeyListener();
        super.onResume();
    }
}
