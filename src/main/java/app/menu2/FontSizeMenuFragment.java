/*
 * Shows two text-size rows and saves the tapped one as the text font dimension preference.
 * onViewCreated builds the rows from the current preference and binds them to a MoreItemsAdapter.
 * On each tap it stores the adapter position, uploads it under the key "ts", refills the rows so
 * the current mark moves, and sets itemSelected. onDestroy reads itemSelected to decide whether
 * the change is announced, and the back key is routed to dispatchAction(15).
 */
package app.menu2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.CourseEvent;
import app.model.ScoreRecord;
import app.store.MoreItemsAdapter;
import app.sync.Tracker;
import app.util.AppPreferences;
import com.norvotix.french6000.R;

import java.util.ArrayList;

public class FontSizeMenuFragment extends MoreMenuFragment4 {

    /**
     * The same list instance is handed to MoreItemsAdapter, so taps refill it in place with clear
     * and addAll and never replace the reference.
     */
    public ArrayList<ScoreRecord> menuItems;
    /**
     * Set on a tap and never cleared while the fragment lives, so several taps still lead to a
     * single post in onDestroy.
     */
    public boolean itemSelected = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_parent_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // CourseEvent(1) is posted through EventBus.getDefault().post only when a size was tapped while this screen
        // was open. Leaving without a choice posts nothing.
        if (itemSelected) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(1));
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and focused for its key listener to receive keys.
            // Only the key-up of BACK is consumed; key-down and other keys return false and fall
            // through to default handling.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        dispatchAction(15);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            // 15 is the screen id used here, in dispatchAction and in the adapter constructor.
            setupMoreMenu(15);
            menuItems = buildMenuItems(getContext());

            RecyclerView recyclerView = view.findViewById(R.id.recycle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            MoreItemsAdapter moreItemsAdapter = new MoreItemsAdapter(getContext(), menuItems, 15);
            recyclerView.setAdapter(moreItemsAdapter);

            moreItemsAdapter.setListener(new MoreItemsAdapter.OnMoreItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (getContext() != null) {
                        AppPreferences.getTextFontDimension(getContext());
                        AppPreferences.setTextFontDimension(getContext(), position);
                        Tracker tracker = new Tracker();
                        // The setting is uploaded with the raw adapter position, the same value
                        // just written to the preference.
                        tracker.uploadSetting(getContext(), "ts", position);
                        AppPreferences.getTextFontDimension(getContext());
                        menuItems.clear();
                        // Rebuilding reads the preference just written, so the current flag on
                        // each row follows the tap.
                        menuItems.addAll(buildMenuItems(getContext()));
                        itemSelected = true;
                        // Setting the adapter again makes the RecyclerView drop its bound views
                        // and bind them anew from the refilled list.
                        recyclerView.setAdapter(moreItemsAdapter);
                        setupMoreMenu(15);
                    }
                }
            });
        }
    }

    /**
     * Builds the rows with ids 1 (normal) and 2 (large). The last argument marks the row whose id
     * equals the stored dimension, so at most one row is marked, and none if the stored value is
     * neither 1 nor 2.
     */
    public final ArrayList<ScoreRecord> buildMenuItems(Context context) {
        ArrayList<ScoreRecord> tempList = new ArrayList<>();

        tempList.add(new ScoreRecord(1, 3, context.getResources().getString(R.string.more_menu_item_font_normal), R.drawable.ic_font_normal, isCurrentFontSize(1)));
        tempList.add(new ScoreRecord(2, 3, context.getResources().getString(R.string.more_menu_item_font_large), R.drawable.ic_font_large, isCurrentFontSize(2)));

        return tempList;
    }

    public final boolean isCurrentFontSize(int size) {
        // The preference is read on every call, so each row reflects the value at the moment the
        // list is built.
        int res = AppPreferences.getTextFontDimension(getContext());
        return size == res;
    }
}
