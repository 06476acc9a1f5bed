/*
 * Builds a grid of up to 15 letter tiles from items, padding it toward six with extra letters from
 * sessionStats when there are fewer than six items, then shuffles the tiles and the play order in
 * listenOrder separately and plays the first target. The tap handler, the hint auto-solver and the
 * sound button all treat listenOrder.get(index) as the current target, and indexSize counts the
 * targets still left. A correct tap or an auto-solve step disables that tile, advances index and
 * queues the next letter, and endGame runs once index reaches listenOrder.size(). tempList,
 * listenOrder and hintUsed go into the Bundle, so a recreated view restores the same grid and
 * resumes a running hint.
 */
package alphabet.exercise;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.util.AppUtils;
import app.util.ClickHelper;
import adapter.ListenAdapter;
import model.ListenItem;
import model.ListenItemList;
import app.model.MediaItem;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Listen-and-find exercise. The audio of a letter plays and the user taps the
 * matching tile in the grid; a wrong tap replays the audio of the wanted letter.
 * Easy Button disables further clicks and finishes the rest automatically.
 */
public class AbcListenFindFragment extends AbcGameFragment
{
    //region variables
    public View rootView;
    public Context context;
    /**
     * Ids of the real items in play order; padding tiles are never added here, so they only act as
     * distractors.
     */
    public ArrayList<Integer> listenOrder = new ArrayList<>();
    /**
     * Tiles in grid order; a position in this list is the adapter position that ListenAdapter and
     * the click handler use.
     */
    public ArrayList<ListenItem> tempList = new ArrayList<>();
    /**
     * Saved with the state so that setupGrid restarts advanceListen after the view is recreated
     * mid-hint.
     */
    public boolean hintUsed = false;
    public TextViewCustom indexText;
    /**
     * Kept as a field so onDestroyView can cancel pending auto-solve steps posted through it.
     */
    private final Handler hintHandler = new Handler();
    //endregion

    //region setup level
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.alphabet_abc_listen_find, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace t = com.google.firebase.perf.FirebasePerformance.startTrace("AbcRevListenFind");

        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;

        if (savedInstanceState != null)
        {
            // On the restore path the tiles and order come from the Bundle, and no letter
            // animation is started.
            ListenItemList savedTiles = (ListenItemList) savedInstanceState.getSerializable("tempListen");
            if (savedTiles != null) tempList = savedTiles.getItems();

            listenOrder = savedInstanceState.getIntegerArrayList("listVoice");

            hintUsed = savedInstanceState.getBoolean("onEndGameUsedHint", false);
        }
        else
        {
            tempList = new ArrayList<>();
            listenOrder = new ArrayList<>();

            // Caps the grid at 15; with 20 items only the first 15 become tiles and targets.
            int gridSize = Math.min(items.size(), 15);
            for (int i = 0; i < gridSize; i++)
            {
                // chooseSide gets the letters of the tiles added so far, through joinTypedLetters,
                // plus this item; it shows letterC only when it returns 1 and letterC is not a
                // space, otherwise letterD.
                if ((AppUtils.chooseSide(joinTypedLetters(), items.get(i)) == 1) && items.get(i).getLetterC() != ' ')
                    tempList.add(new ListenItem(items.get(i).getId(), items.get(i).getLetterC(), items.get(i).getAudioName(), true, false));
                else
                    tempList.add(new ListenItem(items.get(i).getId(), items.get(i).getLetterD(), items.get(i).getAudioName(), true, false));

                // Only real items are added here, so the number of targets equals gridSize.
                listenOrder.add(items.get(i).getId());
            }

            // pad grid to minimum 6 with extra letters
            if (gridSize < 6)
            {
                // Asks for 6 - items.size() extra letters, e.g. 4 items give 2 extras and a 6-tile
                // grid; extras get id 0 below.
                ArrayList<MediaItem> wrongs = sessionStats.getWrongLettersExcluding(context, items, 6 - items.size());
                if (wrongs != null && !wrongs.isEmpty())
                {
                    Collections.shuffle(wrongs);
                    for (int i = 0; i < wrongs.size(); i++)
                    {
                        if ((AppUtils.chooseSide(joinTypedLetters(), wrongs.get(i)) == 1) && wrongs.get(i).getLetterC() != ' ')
                            tempList.add(new ListenItem(0, wrongs.get(i).getLetterC(), wrongs.get(i).getAudioName(), true, false));
                        else
                            tempList.add(new ListenItem(0, wrongs.get(i).getLetterD(), wrongs.get(i).getAudioName(), true, false));
                    }
                }
            }

            // Both lists are shuffled on their own, so tile position tells nothing about play
            // order.
            Collections.shuffle(tempList);
            Collections.shuffle(listenOrder);

            abcActivity.playLetterAnimation(listenOrder.get(0), 0);
            // indexSize starts at the number of targets and is shown in the counter.
            indexSize = listenOrder.size();
        }

        setupGrid();

        t.stop();
    }
    //endregion

    //region setup options grid
    public void setupGrid()
    {
        indexText = rootView.findViewById(R.id.index_l);
        ImageView btnEasyHint = rootView.findViewById(R.id.easy_hint_btn);
        ImageView playSound = rootView.findViewById(R.id.sound_btn);
        indexText.setText(String.valueOf(indexSize));

        RecyclerView gridList = rootView.findViewById(R.id.grid_list);
        // Rows hold at most three tiles.
        RecyclerView.LayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(1)
                .setMaxViewsInRow(3)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 16;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();
        gridList.setLayoutManager(chipsLayoutManager);

        ListenAdapter adapter = new ListenAdapter(context, tempList);
        gridList.setAdapter(adapter);

        // After one second the tile of the current target is highlighted; playSoundDelayed does
        // nothing if that tile is not among the laid-out children.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                playSoundDelayed(gridList, true);
            }
        }, 1000);

        adapter.setOnItemClickListener(new ListenAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The hint sets clickEnabled to false, so tile taps are ignored while it
                // auto-solves.
                if (clickEnabled)
                {
                    // The adapter position is used directly as the child index in the grid.
                    RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(position));
                    LinearLayout rectLayout = viewHolder.itemView.findViewById(R.id.letter_container);
                    TextViewCustom letter = viewHolder.itemView.findViewById(R.id.letter_text);

                    // Taps after the last target has been found change nothing.
                    if (index < listenOrder.size())
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append(listenOrder.get(index));
                        sb.append(" ");
                        sb.append(tempList.get(position).getId());

                        if (listenOrder.get(index) == tempList.get(position).getId())
                        {
                            tempList.get(position).setEnabled(false);

                            indexSize--;
                            indexText.setText(String.valueOf(indexSize));
                            // index advances before the next playLetterAnimation call, so the activity gets the
                            // next target. Its getDuration() value becomes the extra time for endGame.
                            index++;

                            rectLayout.setClickable(false);
                            // Attempt type 1 marks a user tap; advanceListen passes 2.
                            markCorrectLetter(tempList.get(position).getId(), 1);

                            setLetterState(rectLayout, letter, 1);

                            long extra = 0;

                            // Example with 3 targets: after the second correct tap index is 2, so
                            // the third letter plays with a 500 delay; after the third tap index
                            // is 3, nothing plays and endGame follows.
                            if (index < listenOrder.size()) extra = abcActivity.playLetterAnimation(listenOrder.get(index), 500).getDuration();

                            // On the last target no playLetterAnimation call is made, so extra stays 0.
                            if (index == listenOrder.size())
                            {
                                endGame(gameId, extra);
                            }
                        }
                        else
                        {
                            // A wrong tap flashes the tile, records the mistake against the wanted
                            // letter rather than the tapped one, and replays the wanted letter at
                            // once.
                            crossfadeBackground(rectLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);

                            markWrongLetter(listenOrder.get(index));

                            abcActivity.playLetterAnimation(listenOrder.get(index), 0);
                        }
                    }
                }
            }
        });

        // Only true after a restore where the hint had been pressed, so auto-solving continues
        // after recreation.
        if (hintUsed) advanceListen(gridList);

        ClickHelper clickHelperHint = new ClickHelper(btnEasyHint, true);
        clickHelperHint.setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                if (clickEnabled && ensureSpeechData())
                {
                    // Clearing clickEnabled also stops a second hint press from starting a second
                    // auto-solve chain.
                    clickEnabled = false;
                    hintUsed = true;
                    advanceListen(gridList);
                }
                return false;
            }
        });

        ClickHelper clickHelperSound = new ClickHelper(playSound, true);
        clickHelperSound.setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // After the mute notice it replays the current target, or nothing once all targets
                // are done.
                showNoSoundIfMuted();

                if (index < listenOrder.size())
                {
                    abcActivity.playLetterAnimation(listenOrder.get(index), 0);
                }
                return false;
            }
        });
    }
    //endregion

    //region help methods
    public final void playSoundDelayed(RecyclerView gridList, boolean play)
    {
        // Finds the first tile whose id equals the current target and highlights it, passing play
        // through to highlightView; it stops at the first laid-out match.
        if (gridList != null)
        {
            for (int i = 0; i < tempList.size(); i++)
            {
                if (listenOrder.size() > index)
                {
                    if (tempList.get(i).getId() == listenOrder.get(index))
                    {
                        if (i < gridList.getChildCount())
                        {
                            RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(i));
                            if (viewHolder != null)
                            {
                                highlightView(viewHolder.itemView, tempList.get(i).getId(), play);

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Concatenates the shown letters of tempList in grid order, or gives an empty string when
     * there are no tiles; during the build it sees only the tiles added so far.
     */
    public final String joinTypedLetters()
    {
        StringBuilder typedStr = new StringBuilder();

        for (ListenItem item : tempList)
            typedStr.append(item.getLetter());

        return typedStr.toString();
    }
    //endregion

    //region help methods - hint auto solve
    public final void advanceListen(RecyclerView gridList)
    {
        // Each call solves one target: it lowers the counter, finds the target's tile, advances
        // index, disables and styles the tile, records it with attempt type 2, then ends the game
        // or schedules the next step. With 3 targets left, steps run at 0, 1.5 s and 3 s, and the
        // third calls endGame.
        if (index < listenOrder.size())
        {
            indexSize--;
            indexText.setText(String.valueOf(indexSize));

            // Stays 0 if no tile matches the target.
            int clickedIndex = 0;
            for (int i = 0; i < tempList.size(); i++)
            {
                if (listenOrder.get(index) == tempList.get(i).getId())
                {
                    clickedIndex = i;
                    // Pushing i past the end stops the loop at the first match.
                    i = tempList.size();
                }
            }
            index++;

            long extra = 0;

            // If the tile is not a laid-out child, the visual update, the disabled flag and the
            // next-letter animation are skipped, so extra stays 0, but the index still advances.
            if (gridList != null && clickedIndex < gridList.getChildCount())
            {
                RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(clickedIndex));
                tempList.get(clickedIndex).setEnabled(false);

                if (viewHolder != null)
                {
                    LinearLayout rectLayout = viewHolder.itemView.findViewById(R.id.letter_container);
                    TextViewCustom letter = viewHolder.itemView.findViewById(R.id.letter_text);

                    if (index < listenOrder.size()) extra = abcActivity.playLetterAnimation(listenOrder.get(index), 500).getDuration();

                    setLetterState(rectLayout, letter, 1);

                    rectLayout.setClickable(false);
                }
            }

            markCorrectLetter(tempList.get(clickedIndex).getId(), 2);

            if (index == listenOrder.size())
            {
                endGame(gameId, extra);
            }
            else
            {
                hintHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        advanceListen(gridList);
                    }
                }, 1500);
            }
        }
    }
    //endregion

    @Override
    public void onDestroyView()
    {
        // Drops pending auto-solve steps so none runs against a destroyed view.
        hintHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    //region save instance state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onViewCreated.
        outState.putIntegerArrayList("listVoice", listenOrder);

        // Wraps tempList so it can be stored as one Serializable.
        ListenItemList listenItemList = new ListenItemList(tempList);
        outState.putSerializable("tempListen", listenItemList);

        outState.putBoolean("onEndGameUsedHint", hintUsed);
    }
    //endregion
}
