/*
 * Builds a shuffled grid with two tiles per letter, a capital and a small form that share the
 * letter's id, from at most MAX_LETTERS of the inherited items. Taps go through onTileTapped,
 * which holds one pending tile in selectedPosition. When the second tap has the same id, markPair
 * disables both tiles, scores the letter, lowers the pair counter indexSize and ends the game once
 * it reaches zero. The hint finds the same kind of pair and sends it through markPair. The tile
 * list and the pending pick are saved in the bundle, so a recreated fragment shows the same order
 * and the same matched tiles.
 */
package alphabetgames;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;

import adapter.ListenAdapter;
import alphabet.exercise.AbcGameFragment;
import app.model.MediaItem;
import app.util.ClickHelper;
import model.ListenItem;
import model.ListenItemList;

/**
 * Letter match (113): each letter of the review is shown twice in one grid, as a capital and as a
 * small letter, and the learner taps the two forms of a letter one after the other. A matched pair
 * is played and stays marked; the game ends when every pair is matched. The hint matches the next
 * pair.
 */
public class AbcLetterMatchFragment extends AbcGameFragment {
    /**
     * Caps the number of pairs at five, so the grid never holds more than ten tiles.
     */
    public static final int MAX_LETTERS = 5;

    public View rootView;
    public Context context;
    public ArrayList<ListenItem> tiles = new ArrayList<>();
    /**
     * -1 means no tile is picked; otherwise this is the adapter position of the first tile of a
     * pending pair, and indexes into tiles.
     */
    public int selectedPosition = -1;
    public RecyclerView gridList;
    public TextViewCustom indexText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_listen_find, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace spans the inherited set-up, building or restoring the tiles, and wiring the
        // grid, and it stops at the end of this method.
        Trace trace = FirebasePerformance.startTrace("AbcLetterMatch");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;
        // On restore the saved tiles keep their shuffled order and their enabled flags, so tiles
        // already matched stay disabled.
        if (savedInstanceState != null) {
            ListenItemList saved = (ListenItemList) savedInstanceState.getSerializable("matchTiles");
            if (saved != null) {
                tiles = saved.getItems();
            }
            selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
        } else {
            tiles = new ArrayList<>();
            // Example: with 8 items, i runs from 0 to 4 and yields 10 tiles; with 3 items it
            // yields 6 tiles.
            for (int i = 0; i < Math.min(items.size(), MAX_LETTERS); i++) {
                MediaItem letter = items.get(i);
                // Both tiles of a letter get the same id, and the id is the only thing the
                // matching code compares.
                tiles.add(new ListenItem(letter.getId(), letter.getUpperCase(), letter.getAudioName(), true, false));
                tiles.add(new ListenItem(letter.getId(), letter.getLetterD(), letter.getAudioName(), true, false));
            }
            Collections.shuffle(tiles);
            // Each letter adds exactly two tiles, so half the tile count is the number of pairs
            // still to match, for example 10 tiles give 5.
            indexSize = tiles.size() / 2;
        }
        setupGrid();
        trace.stop();
    }

    public void setupGrid() {
        indexText = rootView.findViewById(R.id.index_l);
        ImageView hintBtn = rootView.findViewById(R.id.easy_hint_btn);
        ImageView soundBtn = rootView.findViewById(R.id.sound_btn);
        indexText.setText(String.valueOf(indexSize));
        gridList = rootView.findViewById(R.id.grid_list);
        gridList.setLayoutManager(ChipsLayoutManager.newBuilder(context)
                .setChildGravity(1)
                .setMaxViewsInRow(4)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 16;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build());
        // The adapter receives the same list object that markPair later changes through
        // setEnabled.
        ListenAdapter adapter = new ListenAdapter(context, tiles);
        gridList.setAdapter(adapter);
        adapter.setOnItemClickListener(new ListenAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are ignored while the inherited clickEnabled is false. Answer type 1 marks
                // a direct tap, while the hint passes 2.
                if (clickEnabled) {
                    onTileTapped(view, position, 1);
                }
            }
        });
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The hint runs only when clicks are enabled and ensureSpeechData returns true.
                if (clickEnabled && ensureSpeechData()) {
                    matchNextPair();
                }
                return false;
            }
        });
        new ClickHelper(soundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The sound button replays the picked tile's letter; with nothing picked it only
                // calls showNoSoundIfMuted.
                showNoSoundIfMuted();
                if (selectedPosition != -1) {
                    abcActivity.playLetterAnimation(tiles.get(selectedPosition).getId(), 0L);
                }
                return false;
            }
        });
    }

    /**
     * The first tap picks a tile; the second either matches it (same letter, other tile) or counts
     * as a wrong answer and starts again from the new tile.
     */
    public final void onTileTapped(View view, int position, int answerType) {
        // Tapping the tile already picked, or a disabled (already matched) tile, does nothing, so
        // a tile can never pair with itself.
        if (selectedPosition == position || !tiles.get(position).isEnabled()) {
            return;
        }
        if (selectedPosition == -1) {
            selectedPosition = position;
            crossfadeBackground(view, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
            abcActivity.playLetterAnimation(tiles.get(position).getId(), 0L);
            return;
        }
        ListenItem first = tiles.get(selectedPosition);
        ListenItem second = tiles.get(position);
        // Ids are compared, not texts, so a capital and its small form match, while tiles of two
        // different letters do not.
        if (first.getId() == second.getId()) {
            markPair(selectedPosition, position, answerType);
        } else {
            // On a miss the new tile flashes as wrong, the first tile's background is reset, and
            // the first letter is recorded as wrong. The selection is then cleared, so the next
            // tap starts a new pair.
            crossfadeBackground(view, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);
            resetTile(selectedPosition);
            markWrongLetter(first.getId());
            selectedPosition = -1;
        }
    }

    public final void markPair(int firstPosition, int secondPosition, int answerType) {
        // The id is read from the first tile; both tiles carry the same id, so either tile would
        // give it.
        int letterId = tiles.get(firstPosition).getId();
        tiles.get(firstPosition).setEnabled(false);
        tiles.get(secondPosition).setEnabled(false);
        setTileFound(firstPosition);
        setTileFound(secondPosition);
        // The selection is cleared before scoring, so a later tap or hint does not see a pending
        // tile.
        selectedPosition = -1;
        markCorrectLetter(letterId, answerType);
        // Example: with 5 pairs, the fifth match brings indexSize to 0, and endGame is called with
        // the duration of the letter's animation.
        indexSize--;
        indexText.setText(String.valueOf(indexSize));
        long duration = abcActivity.playLetterAnimation(letterId, 0L).getDuration();
        if (indexSize <= 0) {
            endGame(113, duration);
        }
    }

    /**
     * The hint completes the pair of the picked tile, or else the first pair still open.
     */
    public final void matchNextPair() {
        // Starts from the picked tile if there is one; otherwise it uses the lowest-position tile
        // that is still enabled.
        int first = selectedPosition;
        if (first == -1) {
            // The loop condition stops the scan as soon as first is set.
            for (int i = 0; i < tiles.size() && first == -1; i++) {
                if (tiles.get(i).isEnabled()) {
                    first = i;
                }
            }
        }
        // Every tile is already matched, so there is nothing to hint.
        if (first == -1) {
            return;
        }
        for (int i = 0; i < tiles.size(); i++) {
            // Finds the other enabled tile with the same id, and answer type 2 records the match
            // as hinted.
            if (i != first && tiles.get(i).isEnabled() && tiles.get(i).getId() == tiles.get(first).getId()) {
                markPair(first, i, 2);
                return;
            }
        }
    }

    public final View tileView(int position) {
        // For a tile that is not laid out at the moment there is no view holder, so the method
        // returns null. Callers then skip the visual change, while the flags in tiles are still
        // updated.
        RecyclerView.ViewHolder holder = gridList != null ? gridList.findViewHolderForAdapterPosition(position) : null;
        return holder != null ? holder.itemView.findViewById(R.id.letter_container) : null;
    }

    public final void setTileFound(int position) {
        View view = tileView(position);
        // The instanceof test also fails for null, so tiles that are off screen are skipped.
        if (view instanceof LinearLayout) {
            setLetterState((LinearLayout) view, (TextViewCustom) view.findViewById(R.id.letter_text), 1);
        }
    }

    public final void resetTile(int position) {
        View view = tileView(position);
        if (view != null) {
            view.setBackgroundResource(R.drawable.alphabet_rectangle_buttons_bg);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ListenItemList wraps the tiles, so the whole list goes into the bundle as one
        // Serializable.
        outState.putSerializable("matchTiles", new ListenItemList(tiles));
        outState.putInt("selectedPosition", selectedPosition);
    }
}
