/*
 * Shows one level of a nested favorites list. The level's FavoriteItem and depth come from the
 * arguments, and the option-menu listeners share its adapter, toolbar and bottom bar. Adapter
 * states and toolbar modes use the same numbers: 1 is the normal view, 2 to 4 are selection modes
 * and 5 is loading. updateToolbar rebinds the buttons for each mode. Deeper levels are added on
 * top under "fav_fragment_" plus their depth, and goBack uses that tag to refresh the parent
 * before removing itself. startGame loads questions in the background and then opens the game
 * activity.
 */
package app.favorites;

import app.db.course.FavoritesRepository;
import app.dialog.DelayedProgressDialog;
import app.dialog.SimpleDialog;
import app.favorite.FavoriteAdapter;
import app.favorites.FavoriteItem;
import app.favorites2.FavoriteChooseFragment;
import app.favorites2.FavoriteEditDialog;
import app.favorites2.FavoriteFragment;
import app.favorites2.FavoriteFragment2;
import app.favorites2.FavoriteOptionDialog;
import model.WordItem;
import model.WordListParcel;
import params.LoadParams;
import app.model3.IndexedIntList;
import app.model4.GameTuning;
import app.model4.NavigationEvent;
import app.progress.QuestionLoadTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

import search.SearchFragment2;

public class FavoritesFragment extends Fragment {

    /**
     * context, rootView, dbHelper and settings are filled in onViewCreated. Any method that runs
     * before that sees them as null.
     */
    public Context context;
    public View rootView;
    /**
     * currentFragment is this level's depth, and it defaults to 1 when the argument is missing.
     * Children are created with currentFragment + 1.
     */
    public int currentFragment = 0, courseId;
    /**
     * The list shown at this level. An id of 0 makes updateToolbar and animateBottomBar return at
     * once.
     */
    public FavoriteItem favoriteData;
    public FavoritesRepository dbHelper;
    public GameTuning settings;
    /**
     * Neither adapter is assigned in this class, so most uses check them for null first.
     */
    public FavoriteAdapter groupAdapter, adapter;
    /**
     * Kept so onDestroyView can cancel a load that is still running.
     */
    public QuestionLoadTask loadTask;
    /**
     * refreshAddButton recomputes both flags. The add button hides only when both are false.
     */
    public ListenerHolder listenerHolder; public boolean canAddWords = true, canGroupWords = true;

    //========== OPEN TABLE FRAGMENT ================
    public final void openTableFragment(FavoriteItem favorite) {
        // The host must be a MainActivity for this cast.
        MainActivity mainActivity = (MainActivity) context;
        FragmentTransaction fragmentManager = mainActivity.getSupportFragmentManager().beginTransaction();

        // Create the choose fragment with the table name
        Fragment fragment = new FavoriteChooseFragment();
        Bundle args = new Bundle();
        // favorite must be non-null. Its table name is the only thing the chooser receives.
        args.putString("table", favorite.getTableName()); // Pass the table name
        fragment.setArguments(args);

        fragmentManager.setCustomAnimations(
                R.anim.slide_in_bottom,    // Animation for entering
                R.anim.slide_out_bottom   // Animation for exiting
        );
        // Show the choose fragment in the content container
        fragmentManager.replace(R.id.CoursesContentContainer, fragment)
                .commitAllowingStateLoss();

        // Event 6 is posted here and wherever another screen is opened over the list.
        EventBus.getDefault().post(new NavigationEvent(6));
    }

    public void showNameInput() {

        // Create and show the FavoriteEditDialog
        FavoriteEditDialog addDialog = new FavoriteEditDialog(context);
        // A null initial text opens the dialog empty, ready for a new group name.
        addDialog.showEditDialog(null);

        addDialog.setCallback(new FavoriteEditDialog.TextEntryListener() {
            @Override
            public void onTextEntered(String text) {

                if (adapter != null) {
                    // The new group is added to the current list's table.
                    adapter.addItem(favoriteData.getTableName(), text);
                }

                // Lists with id 0 skip this refresh; updateToolbar would return early for them
                // anyway.
                if (favoriteData.getId() != 0) {
                    updateToolbar(1);
                }

                // Update the visibility of the "addBtn" after adding a group
                refreshAddButton();
            }
        });
    }

    //SHOW ALL CONTEXTUAL MENU RELATED TO THE CURRENT FRAGMENT STATE
    public void showGameDialog(int type, FavoriteItem parentData, int position, int subState) {

        // type selects the set of options, and the list id and depth are passed along with
        // subState. FavoriteMenuListener receives parentData and position, so a null parentData
        // makes every option act on the whole list.
        FavoriteOptionDialog dialog = new FavoriteOptionDialog(context);

        // Use the given item if it has a table, otherwise the current list
        String name = parentData != null && parentData.getTableName() != null
                ? parentData.getTableName()
                : favoriteData.getTableName();

        // idParent holds a table type, not an id. Unlike name, it comes from parentData whenever
        // parentData is non-null, even without a table name. Example: showMoveDialog(7) arrives
        // with parentData null, so both values come from favoriteData and subState is 7.
        int idParent = parentData != null ? parentData.getTableType() : favoriteData.getTableType();

        // Pass the table, type and states to the dialog
        dialog.showOptions(name, idParent, type, subState, favoriteData.getId(), currentFragment);

        dialog.setListener(new FavoriteMenuListener(this, parentData, position));
    }


    public void openFavoriteFragment(FavoriteItem item) {

        EventBus.getDefault().post(new NavigationEvent(6));

        // counter equals the child's depth argument. Its tag lets the child's goBack find this
        // level: from depth 1 the child is tagged "fav_fragment_2", and goBack(activity, 2) looks
        // up "fav_fragment_1".
        int counter = currentFragment + 1;
        FavoriteFragment2 newFragment = FavoriteFragment2.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("favoriteMainData", item);
        args.putInt("currentFragment", currentFragment + 1);
        newFragment.setArguments(args);

        ((MainActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                    AppUtils.isRtl(context) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, // Enter animation
                    AppUtils.isRtl(context) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left  // Exit animation
                ).add(R.id.CoursesContentContainer, newFragment, "fav_fragment_" + counter)
                .commitAllowingStateLoss();

        // Only a child opened from depth 1 gets a done listener. The listener does nothing, and
        // goBack calls it only if one is set.
        if (currentFragment == 1) {
            newFragment.setListener(new OnDoneListener() {
                @Override
                public void onDone() {
                }
            });
        }
    }

    /**
     * direction 0 shows the bottom bar and any other value hides it; callers pass 4 to hide. When
     * showing, totalItems above 0 fades the bar to full opacity and 0 fades it to
     * FavoriteAdapter.disabledAlpha. The height animates between 0 and twice the normal padding
     * plus twice the normal text size. Example: 16 px and 14 px give 60 px.
     */
    public void animateBottomBar(int direction, int totalItems) {

        // Skip when there is no view or the list has no id
        if (rootView == null || favoriteData.getId() == 0) return;

        // Height of the bottom button
        int targetHeight = getResources().getDimensionPixelSize(R.dimen.padding_normal) * 2  // Padding/margins
                + getResources().getDimensionPixelSize(R.dimen.normal_text_size) * 2;  // Text & button height

        LinearLayout bottomBtn = rootView.findViewById(R.id.bottomBtn);
        // The cast requires bottomBtn's parent to be a RelativeLayout. The animators write into
        // this same params object, so a height of 0 means the bar is hidden.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBtn.getLayoutParams();

        if (direction == 0) {
            // Show bottomBtn
            if (totalItems > 0) {
                // Alpha is checked first so a fade starts only when the bar is not already at the
                // target value.
                if (bottomBtn.getAlpha() < 1) {
                    bottomBtn.animate()
                            .alpha(1.0f)
                            .setDuration(150)
                            .start();
                }
            } else {
                if (bottomBtn.getAlpha() == 1) {
                    bottomBtn.animate()
                            .alpha(FavoriteAdapter.disabledAlpha)
                            .setDuration(150)
                            .start();
                }
            }

            // Height grows only from exactly 0, so showing a bar that already has height changes
            // nothing but its alpha.
            if (params.height == 0) {
                ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        // Reassigning the params on each frame makes the view lay itself out again
                        // at the new height.
                        params.height = value;
                        bottomBtn.setLayoutParams(params);
                    }
                });
                animator.setDuration(150);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }
        } else {
            // Hide bottomBtn (animate height to zero)
            if (params.height > 0) {
                // Hiding runs only while the bar has some height, and it shrinks from the full
                // target height to 0.
                ValueAnimator animator = ValueAnimator.ofInt(targetHeight, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        params.height = value;
                        bottomBtn.setLayoutParams(params);
                    }
                });
                animator.setDuration(150);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }
        }
    }

    /**
     * Returns to state 1: normal adapter state, normal toolbar and a hidden bottom bar.
     * confirmAction calls it directly for mode 2 and after a confirmation for the other modes.
     */
    public final void resetSelection() {
        if (adapter != null) {
            adapter.setState(1);
        }

        updateToolbar(1);
        animateBottomBar(4, 0);
    }


    /**
     * mode uses the adapter state numbers. Each call looks the views up again and replaces the
     * click listeners on selectAllBtn and stateBtn instead of adding more.
     */
    public void updateToolbar(int mode){

        // Lists with id 0 get no toolbar handling at all.
        if (rootView == null || favoriteData.getId() == 0) return;

        LinearLayout mainBack = rootView.findViewById(R.id.backBtn),
                     addBtn = rootView.findViewById(R.id.addBtn),
                     bottomBtn = rootView.findViewById(R.id.bottomBtn),
                     addContainer = rootView.findViewById(R.id.addContainer),
                     stateBtn = rootView.findViewById(R.id.stateBtn);

        TextView selectAllBtn = rootView.findViewById(R.id.selectAllBtn),
                    toolbarTitle = rootView.findViewById(R.id.toolbarTitleTxt),
                    bottomButtonTxt = rootView.findViewById(R.id.bottomButtonTxt);

        ImageView stateIcon = rootView.findViewById(R.id.stateIcon);
        LottieAnimationView loadingLottie = rootView.findViewById(R.id.loadingLottie);
        ConstraintLayout emptyContainer = rootView.findViewById(R.id.emptyContainer);

        // Type 3 lists hide the add container. Nothing here makes it visible again for other
        // types.
        if (addContainer != null && favoriteData.getTableType() == 3){
            addContainer.setVisibility(View.GONE);
        }


        // Toggles between selecting and clearing every item, and updates the label and bottom bar
        // to match. The listener is bound in every mode, but the button is visible only in modes 3
        // and 4.
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (adapter != null) {

                    // Clearing passes direction 4, so the bar hides whatever the item count.
                    if (adapter.allSelected()) {
                        selectAllBtn.setText(getResources().getString(R.string.fa_fn_se_al));
                        adapter.clearSelection();
                        // Hide the bottom bar when no items are selected
                        animateBottomBar(4, adapter.getItemCount());
                    } else {
                        selectAllBtn.setText(getResources().getString(R.string.fa_fn_de_al));
                        adapter.selectAll(); // This selects all items
                        // Show the bottom bar when items are selected
                        animateBottomBar(0, adapter.getItemCount());
                    }
                }
            }
        });

        switch (mode) {

            // Mode 5 is loading. The Lottie animation plays and the empty view stays hidden.
            case 5:
                mainBack.setVisibility(View.VISIBLE);
                selectAllBtn.setVisibility(View.GONE);
                toolbarTitle.setText(favoriteData.getName());
                stateIcon.setVisibility(View.INVISIBLE);
                //Start loading lottie
                loadingLottie.setAnimation("pizza_loading.json");
                loadingLottie.playAnimation();
                loadingLottie.setVisibility(View.VISIBLE);
                if(rootView != null){
                    emptyContainer.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                // Mode 1 restores the normal toolbar: a fully opaque add button, the back button,
                // the list name and the more-options icon.
                if (addBtn.getAlpha() < 1)
                    addBtn.animate()
                            .alpha(1.0f)
                            .setDuration(150)
                            .start();
                mainBack.setVisibility(View.VISIBLE);
                selectAllBtn.setVisibility(View.GONE);
                toolbarTitle.setText(favoriteData.getName());
                stateIcon.setImageResource(R.drawable.ic_more_options);
                //Stop loading lottie
                loadingLottie.cancelAnimation();
                loadingLottie.setVisibility(View.GONE);

                // The options icon shows for lists not of type 3 when there is no adapter yet or
                // it has at least two items; one item hides it. A click opens the option dialog
                // through showMoveDialog, with the item count as subState.
                if (favoriteData.getTableType() != 3 && (adapter == null || adapter.getItemCount() >= 2)) {
                    stateIcon.setVisibility(View.VISIBLE);
                    stateBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adapter != null) {
                                showMoveDialog(adapter.getItemCount());
                            }
                        }
                    });
                } else {
                    stateIcon.setVisibility(View.INVISIBLE);
                }

                if (adapter != null) {
                    // The empty view appears only when the adapter has no items.
                    emptyContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            // In mode 3 the bottom button groups the selected items by opening a FavoriteFragment
            // over this level.
            case 3:
                mainBack.setVisibility(View.INVISIBLE);
                selectAllBtn.setVisibility(View.VISIBLE);
                toolbarTitle.setText(context.getResources().getString(R.string.fa_op_gr));
                stateIcon.setImageResource(R.drawable.ic_close);
                bottomButtonTxt.setText(context.getResources().getString(R.string.fa_to_mo));
                if (adapter != null) {
                    emptyContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }

                ClickHelper addButton = new ClickHelper(bottomBtn, true);

                addButton.setClickListener(new ClickHelper.ClickListener() {

                    @Override
                    public boolean onClick(View view) {

                        MainActivity mainActivity = (MainActivity) context;
                        FragmentTransaction fm = mainActivity.getSupportFragmentManager().beginTransaction();
                        FavoriteFragment fragment = FavoriteFragment.newInstance();

                        Bundle bundle = new Bundle();
                        // A root item with type 1 and id 1 is built, and its children are loaded
                        // for parent 1 from the same table. The grouping screen therefore starts
                        // from the top level whatever this fragment's depth.
                        FavoriteItem data = new FavoriteItem();
                        data.setType(1);
                        data.setId(1);
                        data.setChildren(new FavoritesRepository(context).loadItems(favoriteData.getTableName(), 1));
                        data.setTableName(favoriteData.getTableName());
                        bundle.putSerializable("favoriteMainData", data);
                        bundle.putInt("currentFragment", 1);
                        // adapter must be non-null here. The selected items travel under
                        // "listToGroup".
                        bundle.putSerializable("listToGroup", adapter.getSelectedGroup());
                        fragment.setArguments(bundle);

                        fm.setCustomAnimations(
                                AppUtils.isRtl(context) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, // Enter animation
                                AppUtils.isRtl(context) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left // Exit animation
                        );

                        // The tag "fav_group_fragment_1" does not match the "fav_fragment_" tags
                        // that goBack looks up.
                        fm.add(R.id.CoursesContentContainer, fragment, "fav_group_fragment_1")
                                .commitAllowingStateLoss();

                        // Both outcomes return this level to state 1 and hide the bottom bar.
                        // onCleared first reloads favoriteData's children for this list's id, then
                        // refreshes the adapter.
                        fragment.setStateListener(new FavoriteFragment.StateListener() {

                            @Override
                            public void onCleared() {

                                new StringBuilder()
                                        .append("onGrouped")
                                        .append("  currentFragment: ").append(currentFragment)
                                ;

                                if (adapter != null) {

                                    if (favoriteData != null) {
                                        favoriteData.setChildren(new FavoritesRepository(context).loadItems(favoriteData.getTableName(), favoriteData.getId()));
                                    }

                                    adapter.setState(1);
                                }

                                updateToolbar(1);
                                animateBottomBar(4, 0);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onDismissed() {

                                if (adapter != null) {
                                    adapter.setState(1);
                                }

                                updateToolbar(1);
                                animateBottomBar(4, 0);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return false;
                    }
                });
                break;
            // Mode 2 changes only the title and icon. The close button gets its listener after the
            // switch.
            case 2:
                mainBack.setVisibility(View.INVISIBLE);
                selectAllBtn.setVisibility(View.GONE);
                toolbarTitle.setText(context.getResources().getString(R.string.fa_fn_re));
                stateIcon.setImageResource(R.drawable.ic_close);

                break;
            // In mode 4 the bottom button asks for confirmation, then removes the selected items
            // and returns to mode 1 with the bar hidden.
            case 4:
                mainBack.setVisibility(View.GONE);
                toolbarTitle.setText(context.getResources().getString(R.string.fa_fn_de));
                selectAllBtn.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(R.drawable.ic_close);
                bottomButtonTxt.setText(context.getResources().getString(R.string.fa_to_del));


                ClickHelper deleteClick = new ClickHelper(bottomBtn, true);

                deleteClick.setClickListener(new ClickHelper.ClickListener() {

                    @Override
                    public boolean onClick(View view) {

                        SimpleDialog dialog = new SimpleDialog(context);
                        dialog.showSimple(
                                context.getResources().getString(R.string.fa_di_de_ti),
                                context.getResources().getString(R.string.fa_di_de_ms_pl),
                                context.getResources().getString(R.string.fa_di_de_de),
                                context.getResources().getString(R.string.fa_di_de_ca), false
                        );

                        dialog.setCallback(new SimpleDialog.DialogCallback() {
                            @Override
                            public boolean onPositive() {

                                if (adapter != null) {
                                    adapter.removeSelected();
                                }

                                updateToolbar(1);
                                animateBottomBar(4, 0);

                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                return false;
                            }
                        });

                        return false;
                    }
                });
                break;
        }

        // In every selection mode the add button dims and stateBtn becomes a close button.
        // confirmAction leaves mode 2 at once and asks first in modes 3 and 4.
        if(mode == 3 || mode == 2 || mode == 4){

            // The dim is configured without start(); a ViewPropertyAnimator starts such an
            // animation on its own on the next frame.
            if(addBtn.getAlpha() == 1)
                addBtn.animate()
                        .alpha(FavoriteAdapter.disabledAlpha)
                        .setDuration(150);

            stateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAction(mode);
                }
            });
        }

        // The state button hides for type 3 lists and for an empty adapter. Without an adapter its
        // visibility is left unchanged.
        if(adapter != null){
            stateBtn.setVisibility(favoriteData.getTableType() != 3 && adapter.getItemCount() != 0 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * mode is the current adapter state. goBack passes it here so that pressing back during a
     * selection ends the selection.
     */
    public final void confirmAction(int mode) {
        if (mode == 2) {
            // Reset directly without asking
            resetSelection();
        } else {
            // Show confirmation dialog
            SimpleDialog dialog = new SimpleDialog(context);
            Resources r = context.getResources();
            dialog.showSimple(
                    r.getString(R.string.fa_di_ac_ti),
                    r.getString(R.string.fa_di_ac_mg),
                    r.getString(R.string.fa_di_ac_ye),
                    r.getString(R.string.fa_di_ac_no),
                    false
            );

            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {
                    resetSelection();
                    return false;
                }

                @Override
                public boolean onNegative() {
                    return false;
                }
            });
        }
    }

    // =========== SHOW THE OPTION DIALOG FOR THE CURRENT LIST ===============
    public void showAddDialog() {

        // Type 8 with no item and position -1 opens the options for the list itself.
        showGameDialog(8, null, -1, 0);
    }

    public void showMoveDialog(int rowId) {

        // updateToolbar passes the adapter's item count as rowId. It reaches the dialog as
        // subState, with type 5.
        showGameDialog(5, null, -1, rowId);
    }

    // =========== SHOW THE OPTION DIALOG FOR ONE ITEM ====
    public void showEditDialog(int type, FavoriteItem item, int position) {

        // type is forwarded unchanged and subState is 0.
        showGameDialog(type, item, position,0);
    }

    /**
     * initialIndex picks the search fragment's first page. When the list has children, ids of
     * type-2 children are passed as locked and ids of type-3 children as selected, each only when
     * non-empty. Example: children of types 2, 3 and 3 give one locked id and two selected ids.
     */
    public final void openSearch(int initialIndex) {

        // The host must be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        SearchFragment2 searchFragment = new SearchFragment2();

        searchFragment.setFavouriteMode(true);
        searchFragment.setInitialPage(initialIndex);

        if(favoriteData.getChildren() != null){

            ArrayList<Integer> lockedWordsIds = new ArrayList<>();
            ArrayList<Integer> groupedWordsIds = new ArrayList<>();

            for (FavoriteItem item : favoriteData.getChildren()) {

                if(item.getType() == 2){
                    lockedWordsIds.add(item.getId());
                }

                if(item.getType() == 3){
                    groupedWordsIds.add(item.getId());
                }
            }

            if(!lockedWordsIds.isEmpty()){
                searchFragment.setLockedIds(lockedWordsIds);
            }

            if(!groupedWordsIds.isEmpty()){
                searchFragment.setSelectedIds(groupedWordsIds);
            }
            searchFragment.setTotalCount(settings.timeLimitMs);
        }

        // Add to the same container
        fragmentManager.beginTransaction()
                .add(R.id.CoursesContentContainer, searchFragment, "fav_search_frag")
                .commit();

        searchFragment.setSuggestionListener(new SearchFragment2.SuggestionListener() {
            @Override
            public void onSuggestionSelected(IndexedIntList selectedWord) {

                // Nothing happens for a null selection, when there is no adapter, or when the
                // selection has no offsets.
                if(selectedWord == null || adapter == null) return;

                if (selectedWord.getOffsets() != null && !selectedWord.getOffsets().isEmpty()) {

                    int position = selectedWord.getPosition();

                    // Position 2 adds the words as type 2 and any other position as type 3. These
                    // are the same types openSearch reads back from the children.
                    int type = position == 2 ? 2 : 3;

                    // A local copy of the field, already checked for null above.
                    FavoriteAdapter adapter = FavoritesFragment.this.adapter;
                    adapter.refreshData(favoriteData.getTableName(), type, selectedWord.getOffsets());

                    new StringBuilder()
                            .append("fff: ").append(type).append(" ").append(selectedWord.getOffsets().toString())
                    ;
                    // Mode 1 is redrawn so the empty view and options icon reflect the new item
                    // count.
                    updateToolbar(1);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops a running load when the view goes away. onQuestionsLoaded also checks
        // isAdded before it uses the result.
        if (loadTask != null)
            loadTask.cancel(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared fields are filled only when a context is available; otherwise they stay null.
        if (getContext() != null) {
            context = getContext();
            rootView = view;
            courseId = AppUtils.getLanguageId2(context);
            dbHelper = new FavoritesRepository(context);
            settings = new ConfigFactory().loadTuning(context);

            // Without arguments, favoriteData stays null and currentFragment stays 0.
            if (getArguments() != null) {
                favoriteData = (FavoriteItem) getArguments().getSerializable("favoriteMainData");
                currentFragment = getArguments().getInt("currentFragment", 1);
            }
        }
    }

    /**
     * While a selection mode is active, back leaves that mode instead of closing. Otherwise it
     * notifies the done listener, refreshes the parent level and removes this fragment. depth is this
     * level's depth, and depth == 1 also posts navigation event 7.
     */
    public void goBack(FragmentActivity activity, int depth) {

        // Event 7 is posted before the state check. At depth 1 it is therefore sent even when back
        // only leaves a selection mode.
        if(depth == 1){
            EventBus.getDefault().post(new NavigationEvent(7));
        }

        // State 1 is the normal view. Any other state goes through confirmAction instead of
        // closing the level.
        if (adapter != null && adapter.getStateValue() != 1) {
            confirmAction(adapter.getStateValue());
        } else {

            // Both the holder and its listener are optional; setListener creates the holder when
            // needed.
            if(listenerHolder != null && listenerHolder.getListener() != null){
                listenerHolder.getListener().onDone();
            }

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(
                    R.anim.slide_in_left,  // enter animation
                    R.anim.slide_out_right        // exit animation
            );

            // Slide directions are mirrored in right-to-left layouts.
            transaction.setCustomAnimations(
                    AppUtils.isRtl(context) ? R.anim.slide_in_right : R.anim.slide_in_left,
                    AppUtils.isRtl(context) ? R.anim.slide_out_left : R.anim.slide_out_right
            );

            new StringBuilder()
                    .append("currentFragment: ").append(depth)
            ;

            // Parent levels carry the tags openFavoriteFragment gives them, so depth 3 looks for
            // "fav_fragment_2".
            Fragment fragment = fragmentManager.findFragmentByTag("fav_fragment_" + (depth - 1));

            if (fragment != null) {

                new StringBuilder()
                        .append("fragment != null: ").append(depth)
                ;

                if(fragment instanceof FavoriteFragment2){

                    // A detached parent is attached in the same transaction that removes this
                    // level, so both changes commit together.
                    if( fragment.isDetached()){
                        transaction.attach(fragment);
                    }

                    FavoriteFragment2 parentLevel = (FavoriteFragment2) fragment;
                    // The parent refreshes its adapter right away, before this removal is
                    // committed.
                    parentLevel.refreshAdapter();
                }

            }

            transaction.remove(this)
                    .commit();
        }
    }

    /**
     * Mode 11 returns the full list in its stored order. Otherwise the list is shuffled and up to
     * settings.margin entries are taken: first those whose third value is 0, then others to fill
     * the gap. Example: margin 10 with 4 zero entries and 20 others gives those 4 plus 6 random
     * others.
     */
    public final ArrayList<int[]> buildWordList(FavoriteItem favorite, int mode) {

        ArrayList<int[]> rawList = favorite.getWordList(context);

        if(mode == 11){
            return rawList;
        }

        // Shuffling first makes the choice random within each group.
        Collections.shuffle(rawList);

        new StringBuilder()
                .append("All: ").append(rawList.size())
        ;

        ArrayList<int[]> result = new ArrayList<>();

        for(int[] word: rawList){

            if(word[2] == 0 && result.size() < settings.margin){
                result.add(word);
            }
        }

        new StringBuilder()
                .append("wrong: ").append(result.size())
        ;

        // The second pass runs only when the zero entries did not fill the margin. The check
        // inside the loop stops it at the margin.
        if(result.size() < settings.margin){

            for(int[] word: rawList){
                if(word[2] != 0 && result.size() < settings.margin){
                    result.add(word);
                }
            }
        }

        return result;
    }

    /**
     * Creates the holder on first use, so setListener works before any other setup.
     */
    public final ListenerHolder getListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }
        return listenerHolder = new ListenerHolder();
    }

    public void setListener(OnDoneListener listener) {
        getListenerHolder().listener = listener;
    }

    public static class ListenerHolder {
        public OnDoneListener listener;

        public OnDoneListener getListener() {
            return listener;
        }

    }

    public void refreshAddButton() {
        // Adding needs the repository's approval and a depth no greater than settings.speedLevels;
        // for example, speedLevels 3 allows levels 1 to 3. Grouping needs a non-zero list id and
        // the repository's approval, and the repository is not asked when the id is 0.
        canAddWords = dbHelper.canAddGroupItem(favoriteData.getTableName(), favoriteData.getId()) && currentFragment <= settings.speedLevels;
        canGroupWords = favoriteData.getId() != 0 && dbHelper.canAddItem(favoriteData.getTableName(), favoriteData.getId());

        new StringBuilder()
                .append(canAddWords).append(" ").append(canGroupWords).append(" ")
                .append(currentFragment).append("/")
                .append(settings.speedLevels)
        ;

        if (rootView != null) {
            LinearLayout addBtn = rootView.findViewById(R.id.addBtn);

            // The add button hides only when neither action is possible.
            if (!canAddWords && !canGroupWords) {
                addBtn.setVisibility(View.GONE);
            } else {
                addBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnDoneListener {
        void onDone();
    }

    //========== START THE GAME ==========
    public void startGame(FavoriteItem favorite, int type) {

        //buildWordList
        ArrayList<int[]> rawList = buildWordList(favorite, type);

        // A table with no saved favorite games opens the table chooser instead of a game. An empty
        // or null word list does nothing.
        if (AppPreferences.getFavoriteGames(context, favorite.getTableName()).isEmpty()) {
            openTableFragment(favorite);
            return;
        } else if (rawList == null || rawList.isEmpty()) {
            return;
        }

        DelayedProgressDialog progress = new DelayedProgressDialog();
        progress.showDelayed(context, 500);

        loadTask = new QuestionLoadTask(context, 10, AppUtils.getLanguageId2(context), AppUtils.getCurrentIndex(context));
        loadTask.setListener(new QuestionLoadTask.OnQuestionsLoadedListener() {
            @Override
            public void onQuestionsLoaded(ArrayList<WordItem> questions) {

                progress.dismiss();

                // The progress dialog is dismissed in every case. The result is used only when
                // questions arrived and the fragment is still attached.
                if (questions != null && isAdded()) {

                    Intent intent = new Intent(context, wpActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("gameTypeFlag", 10);
                    bundle.putInt("favoriteType", type);
                    bundle.putInt("favoriteParent", favorite.getId());
                    WordListParcel wordListPack = new WordListParcel(questions);
                    bundle.putParcelable("listWordsID", wordListPack);
                    bundle.putString("favoriteTable", favorite.getTableName());

                    intent.putExtras(bundle);
                    ((MainActivity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                    // Calling startActivityForResult on the fragment sends the result for request
                    // 123 back to this fragment.
                    startActivityForResult(intent, 123);
                }
            }
        });

        // The background load starts only after the listener is set, so the callback is already in
        // place when results come back.
        LoadParams params = new LoadParams(rawList);
        loadTask.execute(params);
    }
}
