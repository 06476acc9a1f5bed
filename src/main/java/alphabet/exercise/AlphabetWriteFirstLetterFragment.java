/*
 * Asks the learner to complete a word whose first letter is blanked by picking that letter from a
 * grid of chips. onViewCreated either restores the chips and word, or draws a random word for
 * colorIndex, builds one chip per inherited item, adds distractor letters with id 0, shuffles them
 * and plays the word. If no word or no chips can be built, it shows a toast, marks the letter
 * solved and finishes. setupViews shows the masked word and wires the chip taps, the hint and both
 * sound buttons. A chip is correct when its id equals colorIndex, and one second after setup the
 * correct chip is marked as the hint target.
 */
package alphabet.exercise;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import alphabet.adapter.LetterChoiceAdapter;
import alphabet.model.LetterChoice;
import alphabet.model.LetterChoiceList;
import alphabet.model.MediaButton;
import alphabet.model.RandomMedia;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import app.util.AppUtils;
import app.util.ClickHelper;
import com.google.firebase.perf.FirebasePerformance;

import java.util.ArrayList;
import java.util.Collections;

public class AlphabetWriteFirstLetterFragment extends AbcGameFragment {
    /**
     * Chips built from items keep the item's id, and distractor chips get id 0, so comparing a
     * chip's id with colorIndex is the only check of whether it is correct.
     */
    public ArrayList<LetterChoice> choices = new ArrayList<>();
    public Context context;
    /**
     * word and wordId are saved so a restore shows the same word without drawing a new one.
     */
    public String word;
    public int wordId;
    public View rootView;

    /**
     * Finds the correct choice's adapter position and uses the child at that same index. This
     * assumes children appear in adapter order from position 0. If that position has no child,
     * nothing is marked, and only the first match is used.
     */
    public final void highlightMatch(RecyclerView list) {
        for (int i = 0; i < choices.size(); i++) {
            if (colorIndex == choices.get(i).getId()) {
                if (i < list.getChildCount()) {
                    RecyclerView.ViewHolder mediaHolder = list.getChildViewHolder(list.getChildAt(i));
                    if (mediaHolder != null) {
                        setHintTarget(mediaHolder.itemView, wordId, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_write_first_letter_complete, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("temp_listen", new LetterChoiceList(choices));
        outState.putString("Word", word);
        outState.putInt("WordID", wordId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("AbcRevWriteFirstLetter");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // A restored state can hold a null word. The check further down then ends the game instead
        // of building the views.
        if (savedInstanceState != null) {
            LetterChoiceList items = (LetterChoiceList) savedInstanceState.getSerializable("temp_listen");
            if (items != null)
                choices = items.getItems();

            word = savedInstanceState.getString("Word");
            wordId = savedInstanceState.getInt("WordID");
        } else {
            choices = new ArrayList<>();
            // When no random word is found for colorIndex, no chips are built and the fallback
            // below ends the game.
            RandomMedia wItm = AppUtils.getRandomMedia(context, colorIndex);

            if (wItm != null) {
                for (int i = 0; i < items.size(); i++)
                    choices.add(new LetterChoice(items.get(i).getId(), items.get(i).getLowerLetter()));

                ArrayList<MediaButton> wrongItems;

                // In gameMode 3 distractors come from getSetAlphabet; otherwise they come from the
                // child media of the letter's parent.
                wrongItems = (gameMode == 3) ? util.AppUtils.getSetAlphabet(context, colorIndex) : util.AppUtils.getChildMediaList(context, gameData.getLetter().getParentId(), colorIndex);

                // Distractors fill the grid up to six chips, limited by how many exist, and none
                // are added when there are already six or more chips. Example: 2 chips and 10
                // distractors add 4; 2 chips and 3 distractors add 3.
                int wrongItemsCount = 3;

                if (!wrongItems.isEmpty()) {
                    Collections.shuffle(wrongItems);

                    if (choices.size() < 6)
                        wrongItemsCount = 6 - choices.size();

                    if (wrongItemsCount > wrongItems.size())
                        wrongItemsCount = wrongItems.size();

                    if (choices.size() < 6) {
                        for (int i = 0; i < wrongItemsCount; i++)
                            choices.add(new LetterChoice(0, wrongItems.get(i).getLetter()));
                    }
                }

                // Shuffling after the distractors are added puts the correct chip at a random grid
                // position.
                Collections.shuffle(choices);

                word = wItm.getWord();
                wordId = wItm.getId();
                abcActivity.playWordAnimation(wordId, 0);
            }

            // The toast shows upperLetter, and the letter is marked solved before finishGame so
            // the learner is not left on an unanswerable screen.
            if (wItm == null || choices.isEmpty()) {
                Toast.makeText(context, "No Word for letter " + '"' + upperLetter + '"', Toast.LENGTH_LONG).show();
                markCorrectLetter(colorIndex, 1);
                finishGame(gameId);
            }
        }

        // Views are built only when a word exists. A restored state with no word ends the game,
        // and only while clicks are still enabled.
        if (word != null)
            setupViews();
        else if (clickEnabled) {
            markCorrectLetter(colorIndex, 1);
            finishGame(gameId);
        }

        trace.stop();
    }

    public void setupViews() {
        ImageView sound_slow_btn = rootView.findViewById(R.id.sound_slow_btn);
        ImageView sound = rootView.findViewById(R.id.sound_btn);
        ImageView hint = rootView.findViewById(R.id.easy_hint_btn);
        TextViewCustom write_txt = rootView.findViewById(R.id.write_txt);
        RecyclerView listView = rootView.findViewById(R.id.grid_list);

        // The first character is replaced by an orange underscore. Example: "chat" becomes an
        // orange "_" followed by "hat".
        String wordFormatted = "<font color='#FF9800'>" + '_' + "</font>" + word.substring(1);

        write_txt.setText(AppUtils.toSpanned(wordFormatted));

        LetterChoiceAdapter adapter = new LetterChoiceAdapter(context, choices);
        listView.setAdapter(adapter);

        // The chips are arranged with at most three per row.
        listView.setLayoutManager(ChipsLayoutManager.newBuilder(context)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(3)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 1;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build());

        adapter.setOnItemClickListener(new LetterChoiceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final View v, int position) {
                if (clickEnabled) {
                    // On a correct tap the full word replaces the masked one. endGame receives the
                    // duration of the letter animation started here, so it can wait for the
                    // animation to play.
                    if (colorIndex == choices.get(position).getId()) {
                        crossfadeBackground(v.findViewById(R.id.letter_container), R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);
                        markCorrectLetter(colorIndex, 1);

                        write_txt.setText(word);

                        endGame(gameId, abcActivity.playLetterAnimation(colorIndex, 500).getDuration());
                    } else {
                        crossfadeBackground(v.findViewById(R.id.letter_container), R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);
                        markWrongLetter(colorIndex);
                    }
                }
            }
        });
        // Layout is suppressed once the adapter and layout manager are in place.
        listView.suppressLayout(true);

        // The hint solves the exercise directly in mode 2 without waiting for a tap, and it needs
        // ensureSpeechData to pass.
        new ClickHelper(hint, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (clickEnabled && ensureSpeechData()) {
                    for (int i = 0; i < choices.size(); i++) {
                        if (choices.get(i).getId() == colorIndex) {
                            // This finds the correct chip by child position, with the same
                            // child-per-position assumption as highlightMatch.
                            // A chip that is not laid out is still solved, but its view is not updated.
                            View child = listView.getChildAt(i);
                            if (child != null) {
                                RecyclerView.ViewHolder mediaHolder = listView.getChildViewHolder(child);

                                crossfadeBackground(mediaHolder.itemView.findViewById(R.id.letter_container), R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);
                            }
                            markCorrectLetter(colorIndex, 2);

                            write_txt.setText(word);

                            endGame(gameId, abcActivity.playLetterAnimation(colorIndex, 500).getDuration());

                            break;
                        }
                    }
                }

                return false;
            }
        });

        // The slow and normal sound buttons make the same call with the same arguments, each after
        // showNoSoundIfMuted.
        new ClickHelper(sound_slow_btn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                showNoSoundIfMuted();

                abcActivity.playWordAnimation(wordId, 0);

                return false;
            }
        });

        new ClickHelper(sound, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                showNoSoundIfMuted();
                abcActivity.playWordAnimation(wordId, 0);

                return false;
            }
        });

        // The one-second delay lets the chips lay out before highlightMatch reads listView's
        // children.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                highlightMatch(listView);
            }
        }, 1000);
    }
}
