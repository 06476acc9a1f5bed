/*
 * Shows the favourites tab for the current course: a placeholder when the user lacks course access
 * or premium or has no favourites, otherwise a list of their own favourite items plus a separate
 * list of type 3 favourites. The tab's working state is held in inherited fields such as context,
 * rootView, courseId, favoriteData, adapter, groupAdapter and dbHelper. onViewCreated assigns
 * context and rootView before the first setupView, and setupView must create favoriteData before
 * setupSharedList reads it. The tab registers with EventBus in onStart, and a FavoriteEvent with
 * action 1 or 2 rebuilds the view. openDetail opens one favourite on top of the tab and reloads it
 * once that screen is done.
 */
package app.favorites;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.perf.metrics.Trace;

import app.progress.SubscriptionManager;
import app.favorite.FavoriteAdapter;
import app.favorites2.FavoriteFragment2;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.db.course.FavoritesRepository;
import app.model4.NavigationEvent;
import app.events.FavoriteEvent;
import app.favorites.FavoriteItem;
import favorites.FavoriteItem2;
import com.google.firebase.perf.FirebasePerformance;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteTabFragment extends FavoritesFragment {
    /**
     * Reloaded from AppUtils on every setupView call; setupSharedList iterates it, so it is only
     * valid after setupView has run.
     */
    public ArrayList<FavoriteItem2> favorites;

    /**
     * Rebuilds the whole tab each time it is called: from onViewCreated, from LoadCallback on the
     * UI thread, from FavoriteEvent, and from openDetail when no adapter exists yet. A null view
     * leaves everything as it was.
     */
    public final void setupView(View view) {
        if (view == null) {
            return;
        }

        favorites = AppUtils.getFavorites(context);

        RelativeLayout lockedScreen = view.findViewById(R.id.lockedScreen);
        LinearLayout sharedContainer = view.findViewById(R.id.sharedContainer);


        // Clearing first keeps repeated calls from stacking placeholders; the shared container
        // stays hidden unless setupSharedList finds shared items.
        lockedScreen.removeAllViewsInLayout();
        sharedContainer.setVisibility(View.GONE);

        boolean canAccessCourse = SubscriptionManager.getInstance(context).canAccessCourse(courseId);
        // A placeholder is shown if any of the three checks fails. For example, access and premium
        // with an empty list gives the sync layout; access without premium gives the locked layout
        // with the login texts and no icon; no access gives the locked layout with the other texts
        // and a visible icon.
        if (!canAccessCourse || !((MainActivity) context).hasPremium() || favorites.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Both checks pass here only when the favourites list is empty.
                if (canAccessCourse && ((MainActivity) context).hasPremium()) {
                    View qview = inflater.inflate(R.layout.favorite_sync_layout, null, false);
                    lockedScreen.addView(qview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    View qview = inflater.inflate(R.layout.favorite_locked_layout, null, false);
                    lockedScreen.addView(qview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    TextView titleTxt = qview.findViewById(R.id.titleTxt);
                    TextView buttonTitleTxt = qview.findViewById(R.id.buttonTitleTxt);
                    ImageView buttonIcon = qview.findViewById(R.id.buttonIcon);

                    titleTxt.setText(context.getResources().getString(canAccessCourse ? R.string.fa_sc_si : R.string.sls_t));
                    buttonTitleTxt.setText(context.getResources().getString(canAccessCourse ? R.string.dialog_refer_login_button_login : R.string.fa_sc_lo));

                    buttonIcon.setVisibility(canAccessCourse  ? View.GONE : View.VISIBLE);

                    LinearLayout favoriteBtn = qview.findViewById(R.id.favoriteLockedBtn);
                    ClickHelper favoriteBackBtnHelper = new ClickHelper(favoriteBtn, true);
                    favoriteBackBtnHelper.setListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View v) {
                            // Posts navigation event 18 when the course is accessible and 3 when
                            // it is not.
                            EventBus.getDefault().post(new NavigationEvent(canAccessCourse ? 18 : 3));
                            return false;
                        }
                    });

                    // Pushes the locked layout up by the app bar's measured height. The cast works
                    // because addView into the RelativeLayout gave qview RelativeLayout params. An
                    // app bar that has not been measured yet gives a margin of zero.
                    Window window = ((MainActivity) context).getWindow();
                    if (window != null) {
                        ViewGroup viewGroup = (ViewGroup) window.getDecorView();
                        ViewGroup vg = viewGroup.findViewById(android.R.id.content);
                        if (vg != null) {
                            AppBarLayout appBarLayout = vg.findViewById(R.id.appBar);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) qview.getLayoutParams();
                            params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight());
                            qview.setLayoutParams(params);
                        }
                    }
                }
            }
        } else {
            RecyclerView recyclerView = view.findViewById(R.id.favoriteRecycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // A fresh holder is built on every call. Items of each favourite except type 3 are
            // appended in the order of favorites, using the holder's course id.
            favoriteData = new FavoriteItem();
            favoriteData.setItems(null);
            for (FavoriteItem2 favorite : favorites) {
                // entries of type 3 are listed separately in the shared list
                if (favorite.getType() != 3) {
                    favoriteData.addAll(new FavoritesRepository(context).loadItems(favorite.getId(), favoriteData.getCourseId()));
                }
            }

            // The holder is passed both as the item list and as the holder, so openDetail's onDone
            // can swap one favourite's items and just notify this adapter.
            adapter = new FavoriteAdapter(context, favoriteData.getCourseId(), favoriteData.getItems(), null, favoriteData);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new FavoriteAdapter.FavoriteListener() {
                @Override
                public void onSelectedCountChanged(int count) {
                }

                @Override
                public void onDataReloaded() {
                }

                @Override
                public void onOptionsClicked(FavoriteItem item, int position) {
                    // The edit dialog gets mode 2 for groups and 3 for single items.
                    showEditDialog(item.isGroup() ? 2 : 3, item, position);
                }

                @Override
                public void onLearnClicked(FavoriteItem item, int position) {
                    // Both lists start the game with 12 for learning and 11 for viewing
                    // vocabulary.
                    startGame(item, 12);
                }

                @Override
                public void onDataRemoved() {
                    // Removing items can change whether dbHelper allows adding more, so the add
                    // button is checked again.
                    updateAddButton();
                    refreshAddButton();
                }

                @Override
                public void onDataChanged() {

                }

                @Override
                public void onSeeVocabularyClicked(FavoriteItem item, int position) {
                    startGame(item, 11);
                }

                @Override
                public void onUnitsClicked(FavoriteItem item, int position) {
                    openDetail(item);
                }
            });
            // Runs after favoriteData exists because the shared list uses its course id.
            setupSharedList(view);
        }
        // Runs after either branch, so the add button also follows the placeholder cases.
        updateAddButton();
    }

    /**
     * The button is visible only when dbHelper.canAddItem(null, 0), course access and premium all
     * hold; otherwise it is hidden. Nothing happens before rootView is set. Each time the button
     * is shown, a new ClickHelper is attached.
     */
    public final void updateAddButton() {
        if (rootView != null) {
            LinearLayout addBtn = rootView.findViewById(R.id.addBtn);
            if (!dbHelper.canAddItem(null, 0) || !SubscriptionManager.getInstance(context).canAccessCourse(courseId) || !((MainActivity) context).hasPremium()) {
                addBtn.setVisibility(View.GONE);
            } else {
                addBtn.setVisibility(View.VISIBLE);
                ClickHelper clickHelper = new ClickHelper(addBtn, true);
                clickHelper.setListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        showNameInput();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Collects only the items of type 3 favourites. With none, the container stays hidden as
     * setupView left it and groupAdapter is not replaced.
     */
    public final void setupSharedList(View view) {
        LinearLayout sharedContainer = view.findViewById(R.id.sharedContainer);
        RecyclerView recyclerView = view.findViewById(R.id.sharedRecycler);

        ArrayList<FavoriteItem> sharedItems = new ArrayList<>();
        for (FavoriteItem2 favorite : favorites) {
            if (favorite.getType() == 3) {
                sharedItems.addAll(new FavoritesRepository(context).loadItems(favorite.getId(), favoriteData.getCourseId()));
            }
        }

        if (!sharedItems.isEmpty()) {
            sharedContainer.setVisibility(View.VISIBLE);
            // The shared adapter gets no holder, and its onDataRemoved does nothing, so removals
            // here do not update the add button.
            groupAdapter = new FavoriteAdapter(context, favoriteData.getCourseId(), sharedItems, null, null);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(groupAdapter);

            groupAdapter.setListener(new FavoriteAdapter.FavoriteListener() {
                @Override
                public void onDataReloaded() {
                }

                @Override
                public void onSelectedCountChanged(int count) {
                }

                @Override
                public void onOptionsClicked(FavoriteItem item, int position) {
                    // For example, a type 3 item gets dialog mode 4, a group of another type gets
                    // 2, and anything else gets 3.
                    showEditDialog(((item.getType() == 3) ? 4 : (item.isGroup() ? 2 : 3)), item, position);
                }

                @Override
                public void onLearnClicked(FavoriteItem item, int position) {
                    startGame(item, 12);
                }

                @Override
                public void onDataRemoved() {

                }

                @Override
                public void onDataChanged() {

                }

                @Override
                public void onSeeVocabularyClicked(FavoriteItem item, int position) {
                    startGame(item, 11);
                }

                @Override
                public void onUnitsClicked(FavoriteItem item, int position) {
                    openDetail(item);
                }
            });
        }
    }

    /**
     * Posts navigation event 6, then adds a FavoriteFragment2 over the content container, sliding
     * in the mirrored direction when AppUtils reports right-to-left.
     */
    public final void openDetail(FavoriteItem favorite) {
        EventBus.getDefault().post(new NavigationEvent(6));

        // Only a local copy is incremented, so currentFragment itself is unchanged. With
        // currentFragment 0, the tag is fav_fragment_1 and the argument is 1.
        int currentFav = currentFragment;
        int nextIndex = ++currentFav;
        final FavoriteFragment2 fragment = FavoriteFragment2.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("favoriteMainData", favorite);
        args.putInt("currentFragment", currentFragment + 1);
        fragment.setArguments(args);

        ((MainActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AppUtils.isRightToLeft(context) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isRightToLeft(context) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left)
                .add(R.id.CoursesContentContainer, fragment, "fav_fragment_" + nextIndex)
                .commitAllowingStateLoss();

        // The listener is attached after commit; commitAllowingStateLoss schedules the transaction
        // rather than running it at once.
        fragment.setListener(new OnDoneListener() {
            @Override
            public void onDone() {
                // If the tab still has a view and a list adapter, only this favourite's items are
                // reloaded from its table key. If the tab was showing a placeholder, the whole
                // view is rebuilt.
                if (rootView != null) {
                    if (adapter != null) {
                        favorite.replaceItems(new FavoritesRepository(context).loadItems(AppUtils.getFavoriteKey(context, favorite.getTableName()), favorite.getCourseId()));
                        adapter.notifyDataSetChanged();
                    } else {
                        setupView(rootView);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Registration lasts from onStart to the view's destruction. The isRegistered check in
        // onStart avoids registering twice after onStop.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FavoriteEvent event) {
        // Actions 1 and 2 both rebuild the view; other actions and events that arrive after the
        // view is gone are ignored.
        if (rootView == null || event == null) {
            return;
        }

        if (event.getAction() == 1) {
            setupView(rootView);
        }

        if (event.getAction() == 2) {
            setupView(rootView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers only the synchronous setup; a started LoadThread finishes after the
        // trace has stopped.
        Trace trace = FirebasePerformance.startTrace("tabFavorite");
        super.onViewCreated(view, savedInstanceState);

        // Without a context nothing is assigned or built.
        if (getContext() != null) {
            context = getContext();
            rootView = view;

            if (AppUtils.isCourseLanguageRtl(getContext())) {
                View parentView = view.findViewById(R.id.parentView);
                parentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            // When favoriteData survives from an earlier view, its items are reloaded off the main
            // thread and setupView runs afterwards through LoadCallback. On the first creation,
            // setupView runs directly.
            if (favoriteData != null) {
                LoadThread loadThread = new LoadThread(FavoriteTabFragment.this, view);
                loadThread.start();
            } else {
                setupView(view);
            }
        }

        trace.stop();
    }

    public static FavoriteTabFragment newInstance() {
        return new FavoriteTabFragment();
    }

    public FavoriteTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupView, setupSharedList and updateAddButton look up their views by id in this layout.
        return inflater.inflate(R.layout.review_tab_favorite, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
