/*
 * Shows two selectable lists, words and phrases, loaded for one table, and saves the chosen ids as
 * that table's favourite games. selectedIds starts as the list stored in AppPreferences, and the
 * toggle listeners of both adapters add to or remove from that same list. Each toggle also updates
 * a count label and dims or brightens the save button through checkMixedSelection. Saving writes
 * the list back, marks the table as changed, starts a CourseSyncTask download and closes. The
 * close button, the hardware back key and the back dispatcher all end in dismissFragment, which
 * removes the fragment with a slide animation and posts a NavigationEvent.
 */
package app.favorites2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.favorite.FavoriteChooseAdapter;
import app.favorite.FavoriteItem;
import app.model4.NavigationEvent;
import app.db.course.CourseSyncTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FavoriteChooseFragment extends Fragment {
    /**
     * Replaced in onViewCreated by the stored list. After that it is the one shared list that both
     * adapters' toggles edit, that checkMixedSelection counts and that the save click persists.
     */
    public List<Integer> selectedIds = new ArrayList<>();
    public Context context;
    /**
     * Used as the key for reading and writing favourites and for the sync download. It is
     * overridden by the "table" argument when arguments are present, and falls back to this same
     * default when that key is missing.
     */
    public String tableName = "d_languages_user_data";

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focusable and focused to receive key events. The listener acts
        // only on ACTION_UP of BACK, so one press closes once rather than on both its down and its
        // up events.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;

                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeFragment(FavoriteChooseFragment.this, (FragmentActivity) context);
                        ret = true;
                    }
                    return ret;
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_choose_games_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All setup runs only when a context is available. Without one, no lists, buttons or back
        // callback are created.
        if (getContext() != null) {
            context = getContext();

            if(getArguments() != null) {
                tableName = getArguments().getString("table", "d_languages_user_data");
            }

            // Registered with the view lifecycle owner, so the dispatcher drops it when the view
            // is destroyed. Created enabled, it handles back presses while the view exists.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    closeFragment(FavoriteChooseFragment.this, (MainActivity) context);
                }
            };
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

            selectedIds = AppPreferences.getFavoriteGames(context, tableName);

            LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
            LinearLayout saveBtn = view.findViewById(R.id.saveBtn);

            TextView wordsCountTxt = view.findViewById(R.id.wordsCountTxt);
            TextView phrasesCountTxt = view.findViewById(R.id.phrasesCountTxt);

            RecyclerView wordsRecycler = view.findViewById(R.id.wordsRecycler);
            RecyclerView phrasesRecycler = view.findViewById(R.id.phrasesRecycler);

            wordsRecycler.setLayoutManager(new LinearLayoutManager(context));
            phrasesRecycler.setLayoutManager(new LinearLayoutManager(context));

            // These counts come from the isSelected flags of the loaded items. They seed the two
            // labels and the initial alpha of the save button.
            int selectedWords = 0;
            int selectedPhrases = 0;

            // The words list comes from the filter value 2 and the phrases list from 3, both read
            // from the same table.
            ArrayList<FavoriteItem> words = AppUtils.getFilteredItems(context, tableName, 2);

            for (FavoriteItem w : words) {
                if (w.isSelected()) {
                    selectedWords++;
                }
            }

            if (wordsCountTxt != null) {
                wordsCountTxt.setText(context.getResources().getString(R.string.fa_cg_c, String.valueOf(selectedWords)));
            }

            FavoriteChooseAdapter wordsAdapter = new FavoriteChooseAdapter(context, words);
            // selectedCount is the adapter's own count, used only for this label. The toggled
            // item's id is appended when selected, or only its first matching entry is removed
            // when deselected. The button alpha is then recomputed over the combined list.
            wordsAdapter.setChooseListener(new FavoriteChooseAdapter.OnChooseListener() {
                @Override
                public void onChooseItem(FavoriteItem item, int selectedCount, int mixedTypes) {
                    if (wordsCountTxt != null) {
                        wordsCountTxt.setText(context.getResources().getString(R.string.fa_cg_c, String.valueOf(selectedCount)));
                    }

                    if (!item.isSelected()) {
                        for (int i = 0; i < getSelectedIds().size(); i++) {
                            if (getSelectedIds().get(i) == item.getId()) {
                                getSelectedIds().remove(i);
                                break;
                            }
                        }
                    } else {
                        getSelectedIds().add(item.getId());
                    }

                    saveBtn.setAlpha(checkMixedSelection() ? 1 : 0.7f);

                }
            });
            wordsRecycler.setAdapter(wordsAdapter);
            // Suppressing layout stops this RecyclerView from running further layout passes or
            // scrolling after its adapter has been attached.
            wordsRecycler.suppressLayout(true);


            ArrayList<FavoriteItem> phrases = AppUtils.getFilteredItems(context, tableName, 3);
            for (FavoriteItem p : phrases) {
                if (p.isSelected()) {
                    selectedPhrases++;
                }
            }

            if (phrasesCountTxt != null) {
                phrasesCountTxt.setText(context.getResources().getString(R.string.fa_cg_c, String.valueOf(selectedPhrases)));
            }

            FavoriteChooseAdapter phrasesAdapter = new FavoriteChooseAdapter(context, phrases);
            // Mirrors the words listener but updates the phrases label. Both listeners edit the
            // same selectedIds list.
            phrasesAdapter.setChooseListener(new FavoriteChooseAdapter.OnChooseListener() {
                @Override
                public void onChooseItem(FavoriteItem item, int selectedCount, int mixedTypes) {
                    if (phrasesCountTxt != null) {
                        phrasesCountTxt.setText(context.getResources().getString(R.string.fa_cg_c, String.valueOf(selectedCount)));
                    }

                    if (!item.isSelected()) {
                        for (int i = 0; i < getSelectedIds().size(); i++) {
                            if (getSelectedIds().get(i) == item.getId()) {
                                getSelectedIds().remove(i);
                                break;
                            }
                        }
                    } else {
                        getSelectedIds().add(item.getId());
                    }

                    saveBtn.setAlpha(checkMixedSelection() ? 1 : 0.7f);

                }
            });
            phrasesRecycler.setAdapter(phrasesAdapter);
            phrasesRecycler.suppressLayout(true);

            new ClickHelper(closeBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    closeFragment(FavoriteChooseFragment.this, (MainActivity) context);
                    return false;
                }
            });

            // The initial alpha uses the loaded counts: for example, 3 words and 0 phrases gives
            // 0.7, and 3 and 2 gives 1. Later toggles use checkMixedSelection on the ids instead.
            saveBtn.setAlpha(selectedWords > 0 && selectedPhrases > 0 ? 1 : 0.7f);

            new ClickHelper(saveBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {

                    // The click does not check the button's alpha, so a save runs whatever the
                    // selection is. Preferences are written and flagged before the download for
                    // the same table starts, and then the fragment closes.
                    AppPreferences.setFavoriteGames(context, getTableName(), getSelectedIds());
                    AppPreferences.setFavoriteGamesChanged(context, getTableName(), true);

                    CourseSyncTask courseSyncTask = new CourseSyncTask(context);
                    courseSyncTask.startDownload(getTableName());

                    closeFragment(FavoriteChooseFragment.this, (MainActivity) context);
                    return false;
                }
            });
        }

    }

    /**
     * Every close path goes through here into dismissFragment. The back-key path passes a
     * FragmentActivity cast, while the others cast to MainActivity.
     */
    private void closeFragment(FavoriteChooseFragment fragment, FragmentActivity activity) {
        fragment.dismissFragment(activity);
    }

    /**
     * True only when the list holds at least one id of each kind. For example, [12, 305] gives 1
     * word and 1 phrase, so true; [12, 300] gives 2 words, so false; an empty list gives false.
     */
    public final boolean checkMixedSelection() {
        boolean hasMixed = false;

        if (!selectedIds.isEmpty()) {
            int wordsCount = 0;
            int phrasesCount = 0;

            // Ids above 300 are counted as phrases, the rest as words
            for (int id : selectedIds) {
                if (id > 300) {
                    phrasesCount++;
                } else {
                    wordsCount++;
                }
            }

            hasMixed = wordsCount > 0 && phrasesCount > 0;
        }

        return hasMixed;
    }

    /**
     * commit() only schedules the removal, so the event is posted before the fragment is actually
     * gone. The transaction removes this instance, which is the same one closeFragment passes in.
     */
    public final void dismissFragment(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        ft.remove(FavoriteChooseFragment.this).commit();

        EventBus.getDefault().post(new NavigationEvent(7));
    }

    private List<Integer> getSelectedIds() {
        return selectedIds;
    }

    private String getTableName() {
        return tableName;
    }
}
