/*
 * Builds a word from items, taking letterC or letterD depending on letterName, blanks two of its
 * first three letters (one for a one-letter word) and fills a grid with those answers plus
 * distractors from AppUtils.getMediaButtons, up to six tiles in all. tableLetters holds the word,
 * where a shown value of '_' marks an open gap, and adapterLetters holds the grid tiles in display
 * order. Tile taps and the hint button both go through onLetterChosen, which only checks the first
 * open gap, fills it on a match and calls endGame once no gap remains. Both lists are saved to the
 * Bundle and restored instead of being rebuilt.
 */
package alphabet.exercise;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import app.util.AppUtils;
import app.util.ClickHelper;
import adapter.LetterAdapter;
import model.AdapterLetter;
import model.AdapterLetterList;
import app.model.MediaItem;
import model.TableLetter;
import model.TableLetterList;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Fill-the-blanks exercise with two random gaps.
 * The word is shown with two "_" marks at random positions. The user taps letters
 * from the shuffled grid to fill the gaps, the first open gap first.
 * The hint button fills the remaining gaps.
 */
public class AbcWriteFirstLetterFragment extends AbcGameFragment
{
    //region variables
    public View rootView;
    public Context context;
    public RecyclerView gridList;
    public TextView wordText;
    /**
     * HTML snippet put in place of each open gap when the word text is built.
     */
    public final String blankMarkup = "<font color='#FF9800'> _ </font>";
    /**
     * One entry per letter of the word in word order; a shown value of '_' marks an open gap.
     */
    public ArrayList<TableLetter> tableLetters = new ArrayList<>();
    /**
     * Grid tiles; an index j in this list serves as both the adapter position and the child index
     * in the grid.
     */
    public ArrayList<AdapterLetter> adapterLetters = new ArrayList<>();
    //endregion

    //region setup level
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.alphabet_abc_write_first_letter_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace t = com.google.firebase.perf.FirebasePerformance.startTrace("AbcRevListenComplete");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;

        //region start logic from saved instance state
        if (savedInstanceState != null)
        {
            // The keys match onSaveInstanceState. A restored fragment keeps the same blanks and
            // grid order, and startWordSequence is not called again.
            TableLetterList savedTable = (TableLetterList) savedInstanceState.getSerializable("ListTableLetters");
            if (savedTable != null) tableLetters = savedTable.getItems();

            AdapterLetterList savedAdapterLetters = (AdapterLetterList) savedInstanceState.getSerializable("ListAdapterLetters");
            if (savedAdapterLetters != null) adapterLetters = savedAdapterLetters.getItems();
        }
        //endregion
        else  //region start from scratch
        {
            tableLetters = new ArrayList<>();
            adapterLetters = new ArrayList<>();

            ArrayList<MediaItem> mediaItemList = new ArrayList<>(items);

            // With no items the trace is stopped and setupViews is never called, so the grid and
            // buttons stay unwired.
            if (mediaItemList.size() == 0)
            {
                t.stop();

                return;
            }
            //endregion

            //region build table letters
            for (int i = 0; i < mediaItemList.size(); i++)
            {
                char letter = ' ';
                // letterName selects which letter form every word letter and every distractor
                // uses.
                if (letterName.equals("c"))
                    letter = mediaItemList.get(i).getLetterC();
                else
                    letter = mediaItemList.get(i).getLetterD();
                // Letter and shown start equal; shown becomes '_' only for the blanked positions.
                tableLetters.add(new TableLetter(mediaItemList.get(i).getId(), letter, letter, false));
            }

            //region pick two DISTINCT random indices in the word to blank out
            Random rand = new Random();
            // b1 and b2 are in 0..2, limited to the word's length. The loop draws again until they
            // differ, so a word of two or more letters always has exactly two blanks.
            int blankRange = Math.min(3, tableLetters.size());
            // Example: for a 5-letter word b1 might be 0, and b2 is drawn again until it differs,
            // say 2. For a 1-letter word blankRange is 1, so b1 and b2 are both 0 and there is one
            // blank.
            int b1 = rand.nextInt(blankRange);
            int b2;
            do {
                b2 = rand.nextInt(blankRange);
            } while (b2 == b1 && blankRange > 1);

            // positions of the two blanks in tableLetters
            int blankIndex1 = tableLetters.size() - items.size() + b1;
            // tableLetters has one entry per item here, so the offset is 0 and the blank indices
            // are b1 and b2 themselves.
            int blankIndex2 = tableLetters.size() - items.size() + b2;

            for (int i = 0; i < tableLetters.size(); i++)
            {
                if (i == blankIndex1 || i == blankIndex2)
                {
                    tableLetters.get(i).setShown('_');
                    // Each blanked letter becomes a grid tile carrying the id of the correct
                    // answer.
                    adapterLetters.add(new AdapterLetter(tableLetters.get(i).getId(), tableLetters.get(i).getLetter(), true));
                }
            }
            //endregion

            //region get extra letters for the distractor grid
            String newTableLetters = "";

            // Builds the word's ids as a comma-separated string, e.g. "12, 7, 30", for
            // getMediaButtons.
            for (int i = 0; i < tableLetters.size(); i++)
            {
                newTableLetters += tableLetters.get(i).getId();
                if (i < tableLetters.size() - 1)
                {
                    newTableLetters += ", ";
                }
            }

            ArrayList<MediaItem> temp = AppUtils.getMediaButtons(context, newTableLetters);

            if (!temp.isEmpty())
            {
                Collections.shuffle(temp);

                // Room left in a six-tile grid: with two answer tiles, up to four distractors.
                int lettersLimit = 6 - adapterLetters.size();

                for (int i = 0; i < temp.size(); i++)
                {
                    if (lettersLimit > 0)
                    {
                        char letter = ' ';
                        if (letterName.equals("c"))
                            letter = temp.get(i).getLetterC();
                        else
                            letter = temp.get(i).getLetterD();

                        // A candidate is skipped if its id or its letter is already on a tile, so
                        // no two tiles share an id or look alike.
                        if (isLetterUnused(temp.get(i).getId(), letter))
                        {
                            adapterLetters.add(new AdapterLetter(temp.get(i).getId(), letter, true));
                            lettersLimit--;
                        }
                    }
                }
            }

            // Shuffling moves the answer tiles away from the front of the grid.
            Collections.shuffle(adapterLetters);

            //region send this step's letter ids to the activity
            ArrayList<Integer> tempList = new ArrayList<>();

            for (int i = 0; i < tableLetters.size(); i++)
                tempList.add(tableLetters.get(i).getId());

            // Plays the whole word by passing its ids in order.
            abcActivity.startWordSequence(1, tempList, false);
            //endregion
        }
        //endregion

        setupViews();

        t.stop();
    }
    //endregion

    //region setup views
    public void setupViews()
    {
        gridList = rootView.findViewById(R.id.grid_list);
        ImageView hintBtn = rootView.findViewById(R.id.easy_hint_btn);
        ImageView playBtn = rootView.findViewById(R.id.sound_btn);
        ImageView slowPlayBtn = rootView.findViewById(R.id.sound_slow_btn);

        // The normal play button gets the letter icon, and the slow-play button is hidden.
        playBtn.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_letter));
        slowPlayBtn.setVisibility(View.INVISIBLE);

        wordText = rootView.findViewById(R.id.write_txt);

        //region put blank marks
        String markup = "";

        // Example: a 4-letter word with gaps at 0 and 2 gives blank, second letter, blank, fourth
        // letter.
        for (int i = 0; i < tableLetters.size(); i++)
        {
            if (tableLetters.get(i).getShown() == '_')
            {
                markup += blankMarkup;
            }
            else
            {
                markup += tableLetters.get(i).getLetter();
            }
        }

        wordText.setText(AppUtils.toSpanned(markup));
        //endregion

        LetterAdapter adapter = new LetterAdapter(context, adapterLetters);
        gridList.setAdapter(adapter);

        // Tiles per row: 3 for up to 6 tiles, 5 for 7 to 10, 6 above that.
        int spanCount = 3;
        if (adapterLetters.size() > 6 && adapterLetters.size() <= 10)
            spanCount = 5;
        else if (adapterLetters.size() > 10)
            spanCount = 6;

        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(spanCount)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 1;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        gridList.setLayoutManager(chipsLayoutManager);
        gridList.suppressLayout(true);

        // The highlight waits one second per letter, e.g. 5000 ms for a 5-letter word.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                showHint();
            }
        }, tableLetters.size() * 1000L);

        //region grid callback
        adapter.setOnItemClickListener(new LetterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are ignored while clickEnabled is false.
                if (clickEnabled)
                {
                    RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(position));

                    LinearLayout letterContainer = viewHolder.itemView.findViewById(R.id.letter_container);

                    // Attempt type 1 marks a user tap; the hint passes 2.
                    onLetterChosen(letterContainer, position, 1);
                }
            }
        });
        //endregion

        //region hint button callback
        ClickHelper clickHelperHint = new ClickHelper(hintBtn, true);

        clickHelperHint.setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // For each open gap in word order it passes every tile with that gap's id to
                // onLetterChosen. Because onLetterChosen always checks the first open gap, gaps
                // fill in order; with gaps at 0 and 2 the second one filled triggers endGame.
                if (clickEnabled && ensureSpeechData())
                {
                    for (int i = 0; i < tableLetters.size(); i++)
                    {
                        //region fill in each empty space in letter box
                        if (tableLetters.get(i).getShown() == '_')
                        {
                            //region find and pick letter from adapterLetters
                            for (int j = 0; j < adapterLetters.size(); j++)
                            {
                                if (adapterLetters.get(j).getId() == tableLetters.get(i).getId())
                                {
                                    RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(j));

                                    // The container is looked up by a tag equal to the grid index
                                    // j.
                                    LinearLayout letterContainerWrite = viewHolder.itemView.findViewWithTag(j);

                                    onLetterChosen(letterContainerWrite, j, 2);
                                }
                            }
                            //endregion
                        }
                        //endregion
                    }
                }
                return false;
            }
        });
        //endregion

        //region play button callback
        ClickHelper clickHelperPlay = new ClickHelper(playBtn, true);

        clickHelperPlay.setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                showNoSoundIfMuted();

                // Each press replays the whole word, filled or not.
                ArrayList<Integer> tempIndexList = new ArrayList<>();

                for (int i = 0; i < tableLetters.size(); i++)
                    tempIndexList.add(tableLetters.get(i).getId());

                abcActivity.startWordSequence(1, tempIndexList, false);

                return false;
            }
        });
        //endregion
    }
    //endregion

    //region letter clicked callback
    public void onLetterChosen(View view, int gridPos, int attemptType)
    {
        // Only the first open gap is checked, because of the break below. Example: with gaps at 1
        // and 3, tapping the answer for gap 3 first counts as wrong. With no gaps left the call
        // does nothing.
        for (int i = 0; i < tableLetters.size(); i++)
        {
            //region fill in first available space in letter box
            if (tableLetters.get(i).getShown() == '_')
            {
                if (adapterLetters.get(gridPos).getId() == tableLetters.get(i).getId())
                {
                    //region correct letter
                    tableLetters.set(i, new TableLetter(tableLetters.get(i).getId(), tableLetters.get(i).getLetter(),
                            tableLetters.get(i).getLetter(), false));

                    refreshWordText();

                    view.setClickable(false);
                    // The disabled flag is saved with adapterLetters.
                    adapterLetters.get(gridPos).setEnabled(false);

                    setLetterState((LinearLayout) view, null, 2);

                    // The correct letter is recorded with the attempt type, 1 for a tap and 2 for
                    // the hint.
                    markCorrectLetter(tableLetters.get(i).getId(), attemptType);

                    //region check if all gaps are filled and end the game
                    boolean listFull = true;

                    // The game ends only when no '_' is left anywhere in the word.
                    for (int j = 0; j < tableLetters.size(); j++)
                        if (tableLetters.get(j).getShown() == '_') listFull = false;

                    if (listFull)
                    {
                        // The last filled letter's id goes to playLetterAnimation, and its getDuration() value is passed to
                        // endGame with gameId.
                        endGame(gameId, abcActivity.playLetterAnimation(tableLetters.get(i).getId(), 500).getDuration());
                    }
                    //endregion
                    //endregion
                }
                else
                {
                    //region wrong letter
                    AppUtils.styleView(context, view, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, 500);

                    markWrongLetter(tableLetters.get(i).getId());
                    //endregion
                }
                break;
            }
            //endregion
        }
    }
    //endregion

    //region help methods
    public final boolean isLetterUnused(int id, char letter)
    {
        // Returns true when the grid is empty or null; otherwise false as soon as any tile shares
        // the id or the letter.
        if (adapterLetters != null && !adapterLetters.isEmpty())
            for (int i = 0; i < adapterLetters.size(); i++)
                if (id == adapterLetters.get(i).getId() || (adapterLetters.get(i).getLetter() == letter))
                    return false;

        return true;
    }

    public final void showHint()
    {
        // Highlights the tile for the earliest open gap whose matching tile is among the laid-out
        // children; if there is none, nothing happens.
        if (gridList != null)
        {
            RecyclerView.ViewHolder viewHolder = null;

            int resID = 0;
            for (int i = 0; i < tableLetters.size(); i++)
            {
                if (tableLetters.get(i).getShown() == '_')
                {

                    for (int j = 0; j < adapterLetters.size(); j++)
                    {
                        if (adapterLetters.get(j).getId() == tableLetters.get(i).getId())
                        {
                            resID = tableLetters.get(i).getId();
                            if (j < gridList.getChildCount())
                            {
                                viewHolder = gridList.getChildViewHolder(gridList.getChildAt(j));
                                break;
                            }
                        }
                    }
                }
                // Stops at the first gap that produced a view holder; otherwise the search moves
                // on to the next gap.
                if (viewHolder != null)
                    break;
            }

            if (viewHolder != null)
            {
                highlightView(viewHolder.itemView, resID, true);
            }

        }
    }

    public final void refreshWordText()
    {
        // Builds the same markup as setupViews, so the word shows the gaps that are still open.
        String markup = "";

        for (int i = 0; i < tableLetters.size(); i++)
        {
            if (tableLetters.get(i).getShown() == '_')
            {
                markup += blankMarkup;
            }
            else
            {
                markup += tableLetters.get(i).getLetter();
            }
        }

        wordText.setText(Html.fromHtml(markup));
    }
    //endregion

    //region save instance state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onViewCreated.
        outState.putSerializable("ListTableLetters", new TableLetterList(tableLetters));
        outState.putSerializable("ListAdapterLetters", new AdapterLetterList(adapterLetters));
    }
    //endregion
}
