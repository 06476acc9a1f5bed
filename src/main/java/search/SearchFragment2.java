/*
 * Hosts a two-tab search screen whose tabs are page types 2 and 3, shown at pager positions 0 and
 * 1, with a search field, suggestion dropdown, filter button and back-key handling. Callers
 * configure it through the setters before its view is created; setupViews then computes the page
 * types, builds the tab header and TabsPagerAdapter, and wires the field and buttons. Subscription
 * state for the current language, read from SubscriptionManager, decides whether both tabs and an
 * editable field are offered, and it is read again whenever pages are rebuilt or an ActionEvent
 * reports a subscription update. EventBus events, delivered only between onStart and onStop, drive
 * later updates to suggestions, the filter button and the back key.
 */
package search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.events.ActionEvent;
import events.GameEvent;
import app.model3.IndexedIntList;
import app.model3.Marker;
import app.progress.SubscriptionManager;
import app.search.TabsPagerAdapter;
import app.tabs.LevelTabsHeader;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ElasticInterpolator;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment2 extends Fragment {

    /**
     * Used as the pager: its current item selects the page type, and it is set to null in
     * onDestroyView.
     */
    private CustomToolbar viewPager;
    private TabsPagerAdapter pagerAdapter;
    private AutoCompleteTextView searchEditText;
    /**
     * Cached result of the last subscription check, refreshed by refreshPageTypes,
     * updateSearchEditState and the subscription ActionEvent.
     */
    private boolean subscribed;
    private LinearLayout filterButtonContainer;
    private int languageA = -1;
    private int languageB = -1;
    private int tapCount = 0;
    private TextView filterButton;
    private LinearLayout favouriteAddContainer;
    /**
     * Page types to show, 2 and/or 3; the same list object is handed to LevelTabsHeader and
     * TabsPagerAdapter, and refreshPageTypes clears and refills it.
     */
    private ArrayList<Integer> pageTypes;
    private ArrayList<Integer> selectedIds;
    private ArrayList<Integer> lockedIds;
    private SuggestionListenerHolder listenerHolder;
    private boolean favouriteMode = false;
    private int initialPage = -1;
    /**
     * offsetA, offsetB and totalCount are read only by isOverflowing.
     */
    private int offsetA = 0;
    private int offsetB = 0;
    private int totalCount;
    private LinearLayout searchEditTextContainer;
    private View.OnClickListener searchClickListener;

    /**
     * Removal uses commitAllowingStateLoss, so closing still proceeds after the activity has saved
     * its state; the learn tab is shown only outside favourite mode.
     */
    private void closeFragment() {

        if (getActivity() == null)
            return;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commitAllowingStateLoss();

        if (!favouriteMode)
            ((MainActivity) getActivity()).showLearnTab();
    }

    private void rebuildPages() {
        if (getActivity() == null)
            return;

        // This also refreshes subscribed, which setupSearchField reads later during setup.
        refreshPageTypes();

        int targetPage = viewPager.getCurrentItem();

        // initialPage holds a page type, not an index. For example, 3 becomes position 1, and -1
        // means unset. It applies only while no adapter is set yet, during view setup.
        if (initialPage != -1 && pagerAdapter == null) {
            targetPage = initialPage - 2;
        }

        // The header receives the current pageTypes list and the chosen start position; it is
        // visible only when the language is subscribed or in favourite mode.
        LevelTabsHeader header = new LevelTabsHeader(getActivity(), viewPager, pageTypes, targetPage);

        if (SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext())) || favouriteMode)
            header.show();
        else
            header.hide();
    }

    private void recreateAdapter() {
        refreshPageTypes();

        if (viewPager == null || pageTypes == null)
            return;

        // The position is read before the adapter is replaced and restored afterwards, so the user
        // stays on the same tab when the page list is unchanged.
        int currentPage = viewPager.getCurrentItem();
        pagerAdapter = new TabsPagerAdapter(getActivity(), getChildFragmentManager(), pageTypes, favouriteMode, lockedIds, selectedIds);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
    }

    private void refreshPageTypes() {
        int languageId = AppUtils.getLanguageId2(getActivity());
        subscribed = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));

        pageTypes.clear();

        // Without a subscription and outside favourite mode only type 2 is offered; otherwise each
        // type appears only if AppUtils.hasDescriptor reports it for the language. The final check
        // guarantees at least one page, so a language with neither descriptor still gets type 2.
        if (!subscribed && !favouriteMode) {
            pageTypes.add(2);
        } else {
            if (AppUtils.hasDescriptor(getActivity(), 2, languageId))
                pageTypes.add(2);

            if (AppUtils.hasDescriptor(getActivity(), 3, languageId))
                pageTypes.add(3);
        }

        if (pageTypes.isEmpty())
            pageTypes.add(2);
    }

    private void loadSuggestions() {
        // Position 0 maps to page type 2 and any other position to 3; the same mapping is used
        // throughout this class.
        int pageType = viewPager.getCurrentItem() == 0 ? 2 : 3;
        ArrayList<String> suggestions = AppPreferences.getSearchSuggestions(getActivity(), pageType);

        // An empty suggestion list leaves whatever adapter the field already had.
        if (suggestions.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.search_suggestion_dropdown_item, suggestions);
            searchEditText.setAdapter(adapter);
        }
    }

    /**
     * Created lazily, so the holder exists only after setSuggestionListener has been called.
     */
    private SuggestionListenerHolder getListenerHolder() {
        if (listenerHolder != null)
            return listenerHolder;

        return listenerHolder = new SuggestionListenerHolder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When visible the rebuild waits 150 ms, otherwise it runs on the next pass of the current
        // thread's looper.
        int delay = isVisible() ? 150 : 0;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rebuildPages();
            }
        }, delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideBottomNavigation();

        // Layout direction follows whether the current language index is right-to-left, and it is
        // set here before any child view is bound.
        View view = inflater.inflate(R.layout.search_main_layout_favourite, container, false);

        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity())))
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        else
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listeners are detached and view fields set to null so the fragment keeps no references
        // to the destroyed views.
        if (getActivity() != null && searchEditText != null) {
            AppUtils.hideKeyboardForView(getActivity(), searchEditText);
            searchEditText.setOnClickListener(null);
            searchEditText.setOnFocusChangeListener(null);
            searchEditText = null;
        }

        if (favouriteAddContainer != null) {
            favouriteAddContainer.setVisibility(View.GONE);
            favouriteAddContainer.setOnClickListener(null);
            favouriteAddContainer = null;
        }

        if (filterButtonContainer != null) {
            filterButtonContainer.setVisibility(View.GONE);
            filterButtonContainer = null;
        }

        if (filterButton != null) {
            filterButton.setOnClickListener(null);
            filterButton = null;
        }

        if (pagerAdapter != null) {
            // Child page fragments are removed before the adapter reference is dropped.
            pagerAdapter.removeAllFragments();
            pagerAdapter = null;
        }

        viewPager = null;

        // Restores the bottom navigation hidden in onCreateView, except in favourite mode,
        // matching the condition in closeFragment.
        if (!favouriteMode && getActivity() != null)
            ((MainActivity) getActivity()).showBottomNavigation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The performance trace covers the entry animation start and all of setupViews.
        Trace myTrace = com.google.firebase.perf.FirebasePerformance.startTrace("SearchMainFragment");

        super.onViewCreated(view, savedInstanceState);
        new EffectAnimator.Builder(view)
                .addEffect(
                        new SlideEffect()
                                .setDuration(500L)
                                .setDirection(Direction.IN)
                )
                .build().start();

        setupViews(view);

        myTrace.stop();
    }

    private void setupViews(final View view) {
        LinearLayout buttonBack = view.findViewById(R.id.buttonBack);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeFragment();
                }
            });
        }

        // languageA and languageB are stored here and not read elsewhere in this class.
        languageA = AppUtils.getLanguageId2(getActivity());
        languageB = AppUtils.getCurrentIndex(getActivity());

        viewPager = view.findViewById(R.id.search_main_view_pager);

        // pageTypes must exist before rebuildPages, because refreshPageTypes clears it without a
        // null check.
        pageTypes = new ArrayList<>();
        // rebuildPages runs while pagerAdapter is still null, so the header starts on the page
        // converted from initialPage, for example type 3 to position 1.
        rebuildPages();

        pagerAdapter = new TabsPagerAdapter(getActivity(), getChildFragmentManager(), pageTypes, favouriteMode, lockedIds, selectedIds);
        viewPager.setAdapter(pagerAdapter);

        if (initialPage != -1)
            viewPager.setCurrentItem(initialPage - 2);

        // Built before updateSearchEditState, which attaches it to the field in the unsubscribed
        // state; each tap bounces whichever views tagged go_to_store_2 and go_to_store_3 exist,
        // and any failure is ignored.
        searchClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Animation bounceAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);
                    ElasticInterpolator interpolator = new ElasticInterpolator(0.2, 40);
                    bounceAnim.setInterpolator(interpolator);

                    LinearLayout two = (LinearLayout) view.findViewWithTag("go_to_store_2");
                    LinearLayout three = (LinearLayout) view.findViewWithTag("go_to_store_3");

                    if(two != null) two.startAnimation(bounceAnim);
                    if(three != null) three.startAnimation(bounceAnim);
                } catch (Exception e) {
                }
            }
        };

        setupSearchField(view);

        updateSearchEditState();

        if (getActivity() != null) {
            if (favouriteMode) {
                // The add container is looked up in the activity's content view, not in this
                // fragment's layout; the lookup result is used without a null check.
                favouriteAddContainer = (LinearLayout) getActivity().getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.search_favourite_add_container);
                favouriteAddContainer.setVisibility(View.VISIBLE);

                favouriteAddContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pages are paused before the fragment is removed.
                        if (pagerAdapter != null)
                            pagerAdapter.pauseFragments();
                        closeFragment();
                    }
                });
            }

            filterButtonContainer = view.findViewById(R.id.filter_button_container);

            if (filterButtonContainer != null) {
                filterButton = filterButtonContainer.findViewById(R.id.show_filter_button);
                // The filter button starts hidden and appears only through updateFilterButton,
                // after a page change or an ActionEvent of type 99.
                filterButton.setVisibility(View.GONE);

                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pagerAdapter != null) {
                            if (favouriteAddContainer != null)
                                favouriteAddContainer.setVisibility(View.GONE);
                            // Pressing filter hides the favourite add container and asks the
                            // adapter to act on the current page type.
                            int currentPageType = viewPager.getCurrentItem() == 0 ? 2 : 3;
                            pagerAdapter.setPageState(currentPageType);
                        }
                    }
                });

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int currentPage) {
                        updateFilterButton();
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }
    }

    private void setupSearchField(View view) {

        searchEditTextContainer = view.findViewById(R.id.search_edit_text_container);

        if (searchEditTextContainer != null) {
            // Relies on subscribed having been refreshed by rebuildPages earlier in setupViews.
            searchEditTextContainer.setVisibility(subscribed ? View.VISIBLE : View.GONE);
        }

        searchEditText = view.findViewById(R.id.search_edit_text);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                // The dropdown is shown on focus only while the activity is alive;
                // BadTokenException, thrown when the window token is no longer valid, is caught
                // and ignored.
                if(hasFocus && searchEditText!= null && getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        searchEditText.showDropDown();
                    }catch(WindowManager.BadTokenException e){
                    }
                }
            }
        });

        loadSuggestions();

        ImageView eraseButton = view.findViewById(R.id.search_erase_button);

        if (eraseButton != null) {
            eraseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-empty term is saved as a suggestion for the current page type before
                    // the field is cleared, and the reload lets the dropdown include it.
                    String currentWord = searchEditText.getText().toString();

                    if(currentWord.length() > 0) {
                        int pageType = viewPager.getCurrentItem() == 0 ? 2 : 3;
                        AppUtils.addIfAbsent(getActivity(), pageType, currentWord, true);
                    }

                    searchEditText.setText("");
                    loadSuggestions();
                }
            });
        }
    }

    private void registerBackKey() {
        try {
            if (getView() != null) {
                // The root must be focusable and focused to receive key events, so this runs again
                // on resume and after some events that can move focus away.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-up of Back closes the fragment and consumes it; every other
                        // key event is passed on.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                closeFragment();
                                return true;
                            }
                        }

                        return false;
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    private void updateSearchEditState() {
        subscribed = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));

        if (getActivity() == null || searchEditText == null)
            return;

        // Unsubscribed outside favourite mode, the field is emptied, made unfocusable, and a tap
        // plays the bounce animation instead of editing.
        if (!subscribed && !favouriteMode) {
            // Partial User Search State
            searchEditText.setHint("");
            searchEditText.setText("");
            searchEditText.setFocusable(false);

            if (searchClickListener != null)
                searchEditText.setOnClickListener(searchClickListener);
        } else {
            // Subscribed or favourite mode search state
            if (viewPager != null &&
                    ((viewPager.getCurrentItem() == 0 && !AppUtils.hasCompletedLevel(getActivity())) ||
                    (viewPager.getCurrentItem() == 1 && !AppUtils.isOnboardingComplete(getActivity())))) {

                searchEditText.setHint("");
                searchEditText.setText("");
                searchEditText.setFocusable(false);
                searchEditText.setOnClickListener(null);
            }

        }

    }

    private void updateFilterButton() {
        if (filterButton != null && getActivity() != null && !getActivity().isFinishing()) {
            if (pagerAdapter != null) {
                int currentPageType = viewPager.getCurrentItem() == 0 ? 2 : 3;

                // The button shows only if the adapter offers options for this page type; a page
                // state of 2, for example, gives the flt_34 text followed by " (2)", while 0 or
                // less shows flt_34 alone.
                if (pagerAdapter.hasPageOption(currentPageType)) {
                    filterButton.setVisibility(View.VISIBLE);

                    int pageState = pagerAdapter.getPageState(currentPageType);
                    if (pageState > 0) {
                        String title = getActivity().getString(R.string.flt_34) + " (" + pageState + ")";
                        filterButton.setText(title);
                    } else {
                        filterButton.setText(getActivity().getString(R.string.flt_34));
                    }
                } else {
                    filterButton.setVisibility(View.GONE);
                }
            } else {
                // Without an adapter only the label is reset and visibility is left unchanged.
                filterButton.setText(getActivity().getString(R.string.flt_34));
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Marker messageEvent) {
        if (messageEvent != null && filterButtonContainer != null)
            filterButtonContainer.setVisibility(messageEvent.getValue());
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBackKey();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The isRegistered check prevents a second registration, which EventBus rejects with an
        // exception.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent actionEvent) {

        // On a subscription update the pages and the search field are unlocked only when the
        // language is now subscribed; the adapter is recreated either way.
        if (actionEvent != null && actionEvent.getType() == ActionEvent.SUBSCRIPTION_UPDATED) {
            if (getActivity() != null) {
                subscribed = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));

                if (subscribed) {
                    rebuildPages();

                    if (searchEditTextContainer != null)
                        searchEditTextContainer.setVisibility(View.VISIBLE);

                    if (searchEditText != null) {
                        searchEditText.setVisibility(View.VISIBLE);
                        // Clearing the click listener removes the bounce action set for the locked
                        // state.
                        searchEditText.setOnClickListener(null);

                        int languageId = AppUtils.getLanguageId2(getActivity());
                        int targetLanguage = AppUtils.getCurrentIndex(getActivity());

                        String languageNameA = AppUtils.getLocalizedString(getActivity(), languageId);

                        // The hint uses search_edit_text_hint with both language names when the
                        // ids differ, and search_edit_text_hint_2 with one name when they are
                        // equal.
                        if (languageId != targetLanguage) {
                            String languageNameB = AppUtils.getLocalizedString(getActivity(), targetLanguage);
                            String hintText = getResources().getString(R.string.search_edit_text_hint, languageNameA, languageNameB);
                            searchEditText.setHint(hintText);
                        } else {
                            String hintText = getResources().getString(R.string.search_edit_text_hint_2, languageNameA);
                            searchEditText.setHint(hintText);
                        }
                    }
                }
            }

            recreateAdapter();
        }
        if (actionEvent != null && actionEvent.getType() == 99) {
            updateFilterButton();
            registerBackKey();
        }

        if(actionEvent != null && actionEvent.getType() == 103) {
            // tapCount is kept for the fragment's lifetime, so the first type 103 event does
            // nothing and each later one shows the filter container after 200 ms if the fragment
            // is still visible.
            tapCount ++;

            if (tapCount > 1) {
                if (filterButtonContainer != null) {
                    filterButtonContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible())
                                filterButtonContainer.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent gameEvent) {

        if (gameEvent != null) {
            switch (gameEvent.getType()) {
                case 1:
                    // After a type 1 game event, the back key is registered again 500 ms later so
                    // the root view regains focus; type 8 reloads the suggestions.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerBackKey();
                        }
                    }, 500);
                    break;
                case 8:
                    loadSuggestions();
                    break;
            }
        }
    }

    // Receives the IndexedIntList events forwarded by this fragment
    public interface SuggestionListener {
        void onSuggestionSelected(IndexedIntList intEvent);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexedIntList intEvent) {
        // Events that arrive before a listener has been set are dropped.
        if (intEvent != null && listenerHolder != null && listenerHolder.getListener() != null)
            listenerHolder.getListener().onSuggestionSelected(intEvent);
    }

    public void setSuggestionListener(SuggestionListener newListener) {
        getListenerHolder().setListener(newListener);
    }

    private static class SuggestionListenerHolder {
        private SuggestionListener listener;

        public SuggestionListener getListener() {
            return listener;
        }

        public void setListener(SuggestionListener listener) {
            this.listener = listener;
        }
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    /**
     * True when totalCount exceeds the sum of both offsets; for example, a total of 10 with
     * offsets 4 and 5 gives true.
     */
    public boolean isOverflowing() {
        return totalCount > (offsetA + offsetB);
    }

    /**
     * Expects a page type, 2 or 3, or -1 for none; it is read only while the view is being set up,
     * so it must be set before then.
     */
    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    /**
     * Read at setup and again when closing and destroying the view, so it should be set before the
     * fragment is shown.
     */
    public void setFavouriteMode(boolean favouriteMode) {
        this.favouriteMode = favouriteMode;
    }

    public void setOffsetB(int offsetB) {
        this.offsetB = offsetB;
    }

    public void setOffsetA(int offsetA) {
        this.offsetA = offsetA;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Both id lists are passed as they are to each TabsPagerAdapter created here, so they must be
     * set before the view is created.
     */
    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setLockedIds(ArrayList<Integer> lockedIds) {
        this.lockedIds = lockedIds;
    }

}
