/*
 * Runs one fill-in-the-blank round. It shows a word with the current letter replaced by an orange
 * blank, the word's image, and three letter choices in random order: two wrong letters and the
 * right one. The word and choices come from sessionStats on first creation and from the bundle on
 * recreation, so a rotation keeps the same round. A correct tap or the hint button reveals the
 * word and calls endGame with the letter animation's duration. A wrong tap only marks the choice
 * wrong. The clickEnabled flag from the base class gates the choices and the hint.
 */
package alphabet.exercise;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import alphabet.adapter.LetterAdapter;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.VolumeEvent;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import org.greenrobot.eventbus.EventBus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.model.LetterList;
import app.model.MediaItem;
import com.google.firebase.perf.FirebasePerformance;

import java.util.ArrayList;
import java.util.Collections;

public class AlphabetFillBlankFragment extends AbcGameFragment {

    /**
     * Id returned by sessionStats.getInfoN1 for the current letter; the word and its image are
     * looked up from it.
     */
    public int wordId;
    public String word;
    /**
     * The choices in display order; adapter positions and child indexes are used as indexes into
     * this list.
     */
    public ArrayList<MediaItem> letters;
    public Typeface wordTypeface;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_game_fill_blank_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace traceFillBlank = FirebasePerformance.startTrace("AbcFillBlank");
        super.onViewCreated(view, savedInstanceState);

        // Without a context or arguments nothing is bound, but the trace is still stopped.
        if (getContext() != null && getArguments() != null) {

            wordTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoMono-Regular.ttf");

            if (savedInstanceState == null) {
                wordId = sessionStats.getInfoN1(getContext(), gameData.getCurrentLetter().getId());
                word = sessionStats.getWordTranslation(getContext(), AppUtils.getLanguageId2(getContext()), wordId);
                // Two wrong letters plus the current one give three choices, and the shuffle
                // places the right one at any of positions 0 to 2.
                letters = sessionStats.getWrongLetters(getContext(), gameData.getCurrentLetter(), 2);
                letters.add(gameData.getCurrentLetter());
                Collections.shuffle(letters);
            } else {
                wordId = savedInstanceState.getInt("wordID");
                word = savedInstanceState.getString("Word");
                // The choices are stored wrapped in a serializable LetterList; if it is missing,
                // letters is left unset.
                LetterList tempLetterList = (LetterList) savedInstanceState.getSerializable("listLetters");
                if (tempLetterList != null) {
                    letters = tempLetterList.getLetters();
                }
            }

            // Passing true for a restored view keeps the word animation from playing again.
            bindWordView(view, savedInstanceState != null);
        }

        traceFillBlank.stop();
    }

    public void bindWordView(final View rootView, boolean restoreDialogCalled) {
        if (getContext() != null) {

            ImageViewer wordImage = rootView.findViewById(R.id.imageView);
            final TextViewCustom wordText = rootView.findViewById(R.id.wordTxt);
            View hintBtn = rootView.findViewById(R.id.hint_btn);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            ImageView soundBtn = rootView.findViewById(R.id.soundBtn);

            // the word split into the part before the letter, the letter and the part after it
            String[] result = sessionStats.splitAroundMatch(word, gameData.getCurrentLetter().getName(), gameData.getCurrentLetter().getUpperCase(), gameData.getCurrentLetter().getLowerCase());
            // Records the split parts and ids under a custom Crashlytics key so a crash report
            // shows which word was being split.
            FirebaseCrashlytics.getInstance().setCustomKey("eojbnrjdsfsgkvre", result[0] + " " + result[1] + " " + result[2]+ "letterID: " + gameData.getCurrentLetter().getId() + ", wordID: " + wordId + ", word: " + word);
            // The middle part is replaced by the blank. For example, if the split returns "", "a"
            // and "mi", the text shows the blank followed by "mi".
            wordText.setTextHtml(result[0] + "<font color='#FF9800'><b>_</b></font>" + result[2]);
            wordText.setTypeface(wordTypeface);
            wordImage.displayImage(1, 129, gameData.getCurrentLetter().getId());

            // Capitals are used when the letter has no lower-case form (stored as a space) or the
            // matched text is a single upper-case character, e.g. "Z" matched in "Zoo".
            boolean isUpperCaseLetter = gameData.getCurrentLetter().getLowerCase() == ' ' || (result[1].length() == 1 && Character.isUpperCase(result[1].charAt(0)));
            final LetterAdapter letterAdapter = new LetterAdapter(getContext(), letters, isUpperCaseLetter);
            recyclerView.setAdapter(letterAdapter);

            // Lays the choices out as chips with at most three per row; the other builder
            // arguments are numeric constants passed through unchanged.
            ChipsLayoutManager m = ChipsLayoutManager.newBuilder(getContext())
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
                    .build();

            recyclerView.setLayoutManager(m);

            letterAdapter.setOnLetterClickListener(new LetterAdapter.OnLetterClickListener() {
                @Override
                public void onLetterClick(View view, int position) {
                    if (!clickEnabled)
                        return;

                    // Correctness is judged by letter id, not by position. A right answer turns
                    // the tile to the true background, scores with 1, shows the full word and ends
                    // the game.
                    if (gameData.getCurrentLetter().getId() == letters.get(position).getId()) {
                        crossfadeBackground(view.findViewById(R.id.letter_container), R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);
                        markCorrectLetter(colorIndex, 1);
                        wordText.setText(word);
                        endGame(gameId, abcActivity.playLetterAnimation(gameData.getCurrentLetter().getId(), 500L).getDuration());
                    } else {
                        // A wrong answer turns the tile to the wrong background and records the
                        // miss. clickEnabled stays set, so the player can try again.
                        crossfadeBackground(view.findViewById(R.id.letter_container), R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);
                        markWrongLetter(colorIndex);

                    }
                }
            });

            // Stops further layout passes and scrolling, so the choices stay where they were laid
            // out.
            recyclerView.suppressLayout(true);

            if (!restoreDialogCalled) {
                // The word animation plays only on first creation.
                abcActivity.playWordAnimation(gameData.getCurrentLetter().getId(), 1000L);
            }

            new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {

                    if (!clickEnabled) {
                        return false;
                    }

                    // The hint works only while input is enabled and ensureSpeechData returns
                    // true.
                    if (!ensureSpeechData()) {
                        return false;
                    }

                    // The hint finds the right choice by id. It scores it with 2 instead of 1,
                    // ends the game the same way as a correct tap, and then disables input.
                    for (int i = 0; i < letters.size(); i++) {
                        if (letters.get(i).getId() == gameData.getCurrentLetter().getId()) {
                            // A choice that is not laid out is still solved, but its view is not updated.
                            View child = recyclerView.getChildAt(i);
                            if (child != null) {
                                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                                crossfadeBackground(vh.itemView.findViewById(R.id.letter_container), R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);
                            }
                            markCorrectLetter(colorIndex, 2);
                            wordText.setText(word);
                            endGame(gameId, abcActivity.playLetterAnimation(gameData.getCurrentLetter().getId(), 500L).getDuration());
                            clickEnabled = false;
                        }
                    }

                    return false;
                }
            });

            new ClickHelper(soundBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Posts a VolumeEvent with 1 on the default EventBus, then replays the word
                    // animation at once; this button ignores clickEnabled, so it still works after
                    // the round ends.
                    EventBus.getDefault().post(new VolumeEvent(1));
                    abcActivity.playWordAnimation(gameData.getCurrentLetter().getId(), 0L);
                    return false;
                }
            });

            // The right choice is highlighted one second after binding, using a Handler on the
            // current thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightCurrentLetter();
                }
            }, 1000L);
        }
    }

    /**
     * Finds the first choice whose id matches the current letter, takes the child view at that
     * same index and highlights it with colorIndex.
     */
    public final void highlightCurrentLetter() {
        if (recyclerView != null) {
            for (int i = 0; i < letters.size(); i++) {
                if (letters.get(i).getId() == gameData.getCurrentLetter().getId()) {
                    RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    if (vh != null) {
                        highlightView(vh.itemView, colorIndex);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the word id, the word and the choice order under the keys read back in
        // onViewCreated, so a recreated round is the same.
        outState.putInt("wordID", wordId);
        outState.putString("Word", word);
        outState.putSerializable("listLetters", new LetterList(letters));
    }
}
