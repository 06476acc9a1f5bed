/*
 * Shows the user's favorite items in a list that supports dragging and swiping, built on the
 * favorites behaviour inherited from FavoritesFragment. Once the view exists, the items are loaded
 * from the database on a background thread. The list is then built on the UI thread after a
 * minimum delay. setupTopicsList creates the adapter, the ItemTouchHelper and a listener that
 * sends item actions back to the inherited dialog, game and navigation methods. The same listener
 * keeps the add button, toolbar and select-all label in step with adapter changes.
 */
package app.favorites2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.favorite.FavoriteAdapter;
import app.favorites.FavoriteItem;
import app.favorites.FavoritesFragment;
import app.review3.DragStartListener;
import app.review3.SwipeCallback;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

public class FavoriteFragment2 extends FavoritesFragment implements DragStartListener {

    /**
     * Assigned only in setupTopicsList and used by onStartDrag; it stays null until the list has
     * been built.
     */
    public ItemTouchHelper itemTouchHelper;

    public FavoriteFragment2() {
        // Required empty public constructor
    }

    public static FavoriteFragment2 newInstance() {
        return new FavoriteFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain bottomBtn, backBtn, addBtn, topicsRecycler and selectAllBtn,
        // because each is looked up by id later.
        return inflater.inflate(R.layout.favorite_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without favorite data there is nothing to load, so no loading starts and the add and
        // back buttons get no click listeners.
        if (favoriteData == null)
            return;

        LinearLayout bottomLayout = view.findViewById(R.id.bottomBtn);
        LinearLayout backLayout = view.findViewById(R.id.backBtn);
        LinearLayout addLayout = view.findViewById(R.id.addBtn);

        // The bottom bar starts collapsed at zero height, and the cast requires its parent to be a
        // RelativeLayout. It is resized later through animateBottomBar when the selection count
        // changes.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        params.height = 0;
        bottomLayout.setLayoutParams(params);

        refreshAddButton();
        updateToolbar(5);

        // Start of the load timing; the end reading uses the same AppUtils.getNetworkTime clock,
        // so the difference is the load duration.
        final long startTime = AppUtils.getNetworkTime();

        new Thread() {
            @Override
            public void run() {
                // The database read runs off the UI thread, and the loaded list is stored back
                // into favoriteData before any UI code reads it.
                favoriteData.setItems(dbHelper.loadItems(favoriteData.getTable(), favoriteData.getId()));

                // If the fragment was detached during the load there is no Activity to post to, so
                // the items stay in favoriteData but are never shown.
                if (getContext() == null)
                    return;

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Elapsed load time; the remaining wait is 700 minus this value, floored
                        // at zero. For example, a 250 ms load waits 450 ms more, while a 900 ms
                        // load shows the list at once.
                        final long delayDate = AppUtils.getNetworkTime() - startTime;

                        // the list is shown no sooner than 700 ms after loading started
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Building the list only here, after the load has finished,
                                // ensures the adapter receives the loaded items.
                                setupTopicsList();
                                updateToolbar(1);
                            }
                        }, delayDate < 700 ? 700 - delayDate : 0);
                    }
                });
            }
        }.start();

        new ClickHelper(addLayout, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                showAddDialog();
                return false;
            }
        });

        new ClickHelper(backLayout, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Casts the inherited context to MainActivity, so this fragment must be hosted in
                // that activity.
                goBack((MainActivity) context, currentFragment);
                return false;
            }
        });

    }

    /**
     * Builds the list from the items already stored in favoriteData and does nothing if rootView
     * is not set. Each call creates a fresh adapter and touch helper for the same RecyclerView.
     */
    public final void setupTopicsList() {
        if (rootView == null)
            return;

        RecyclerView recyclerView = rootView.findViewById(R.id.topicsRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new FavoriteAdapter(context, favoriteData.getId(), favoriteData.getItems(), this, favoriteData);
        recyclerView.setAdapter(adapter);

        // SwipeCallback drives swipe and move gestures against the adapter. The helper is kept in
        // a field so onStartDrag can begin drags that start from item handles.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.setListener(new FavoriteAdapter.FavoriteListener() {
            @Override
            public void onUnitsClicked(FavoriteItem item, int position) {
                openFavoriteFragment(item);
            }

            @Override
            public void onOptionsClicked(FavoriteItem item, int position) {
                // Item type 1 opens the edit dialog with mode 6, and every other type opens it
                // with mode 7.
                showEditDialog(item.getType() == 1 ? 6 : 7, item, position);
            }

            @Override
            public void onLearnClicked(FavoriteItem item, int position) {
                startGame(item, 12);
            }

            @Override
            public void onSeeVocabularyClicked(FavoriteItem item, int position) {
                startGame(item, 11);
            }

            @Override
            public void onSelectedCountChanged(int selected) {
                animateBottomBar(0, selected);
                // The select-all label is refreshed only in adapter states 3 and 4. It shows the
                // deselect text when every item is selected and the select text otherwise.
                int mode = adapter.getStateValue();

                if (mode == 4 || mode == 3) {
                    TextView selectAllBtn = rootView.findViewById(R.id.selectAllBtn);
                    selectAllBtn.setText(getResources().getString(adapter != null && adapter.allSelected() ? R.string.fa_fn_de_al : R.string.fa_fn_se_al));
                }
            }

            @Override
            public void onDataChanged() {
                refreshAddButton();
            }

            @Override
            public void onDataReloaded() {
                refreshAddButton();
            }

            @Override
            public void onDataRemoved() {
                // A removal also resets the toolbar to state 1, in addition to refreshing the add
                // button.
                updateToolbar(1);
                refreshAddButton();
            }
        });
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Requires setupTopicsList to have run, since itemTouchHelper is assigned there.
        itemTouchHelper.startDrag(viewHolder);
    }

    public void refreshAdapter() {
        if (adapter != null) {
            // Rebinds every row from the adapter's current data, and is skipped when the list has
            // not been built yet.
            adapter.notifyDataSetChanged();
            refreshAddButton();
        }
    }

    public void reopenDialog() {
        // Takes the same goBack path as the back button, but needs the context to be only a
        // FragmentActivity.
        goBack((FragmentActivity) context, currentFragment);
    }
}
