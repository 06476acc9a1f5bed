/*
 * Lets the user set the pronunciation speed for words and for phrases, each on its own card with a
 * seek bar, a value label and a reset button. setupSpeedCard is called once per card, with appId 2
 * for words and 3 for phrases. That id chooses the stored speed shown, the preference
 * savePlaybackSpeed writes and the database playSample draws a random clip from. Dragging only
 * updates the label; releasing the bar or tapping reset saves the speed and plays a sample. On
 * destroy the shared SoundPlayer is released and an optional DismissListener is notified.
 */
package app.menu2;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.sync.Tracker;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.SoundPlayer;

import com.norvotix.french6000.R;

public class PlaybackSpeedFragment extends MoreMenuFragment4 {

    /**
     * Created on the first sample, shared by both cards and released in onDestroy.
     */
    public SoundPlayer speechPlayer;
    /**
     * Set through setDismissListener; when it is null, onDestroy notifies no one.
     */
    public DismissListener dismissListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_play_back_speed_layout, container, false);
    }

    public final void savePlaybackSpeed(int appId, float speed) {
        // Any appId other than 2 writes the sentence speed. The upload uses the key "sr" indexed
        // by appId, so both cards report under the same key.
        if (appId == 2) {
            userStatus.setWordsPronunciationSpeed(getContext(), speed);
        } else {
            userStatus.setSentencePronunciationSpeed(getContext(), speed);
        }
        new Tracker().uploadIndexedSetting(getContext(), "sr", appId, speed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null if no sample was ever played, hence the check.
        if (speechPlayer != null)
            speechPlayer.releasePlayers();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // 31 is this screen's id, also passed to setupMoreMenu.
                        dispatchAction(31);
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

        setupSpeedCard(view.findViewById(R.id.wordsCard), 2);
        setupSpeedCard(view.findViewById(R.id.phrCard), 3);
    }

    public final void setupSpeedCard(View view, final int appId) {
        if (getContext() != null) {
            // Runs for each card, so setupMoreMenu(31) is called twice per view.
            setupMoreMenu(31);

            // appId 2 shows the value from getPitch; any other appId shows the value from
            // getVolume.
            final float speed = appId == 2 ? userStatus.getPitch() : userStatus.getVolume();
            TextView title = view.findViewById(R.id.appNameTxt);
            TextView description = view.findViewById(R.id.appDescriptionTxt);
            final TextView speedTxt = view.findViewById(R.id.speedTxt);
            final SeekBar seekBar = view.findViewById(R.id.seekBar);
            LinearLayout resetButton = view.findViewById(R.id.resetBtn);

            title.setText(getResources().getString(appId == 2 ? R.string.app_words_tab_name : R.string.app_phrases_tab_name));
            description.setText(getResources().getString(appId == 2 ? R.string.sp_it_w_d : R.string.sp_it_p_d));
            speedTxt.setText(getResources().getString(R.string.sp_it_na, String.valueOf(AppUtils.roundFloat(speed, 1))));

            // Places the thumb from the stored speed, for example 1.5 gives (int)(15.0) - 5 = 10,
            // and 0.5 gives 0.
            seekBar.setProgress((int) (speed * 10) - 5);
            seekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.seekbar_thumb));
            seekBar.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.popup_text_color), PorterDuff.Mode.MULTIPLY);
            // Seek bar progress maps to speed as progress / 10 + 0.5
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Example: progress 7 gives 0.7 + 0.5 = 1.2 after rounding to one decimal.
                    // This only updates the label.
                    float position = AppUtils.roundFloat(i / 10.0f + 0.5f, 1);
                    speedTxt.setText(getResources().getString(R.string.sp_it_na, String.valueOf(position)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saving and playback happen only when the touch ends, so a drag produces one
                    // save and one sample rather than one per step.
                    float position = AppUtils.roundFloat(seekBar.getProgress() / 10.0f + 0.5f, 1);
                    savePlaybackSpeed(appId, position);
                    playSample(appId, position);
                }
            });

            ClickHelper clickHelper = new ClickHelper(resetButton, true);
            clickHelper.setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Reset uses 1.0, which sets progress 1 * 10 - 5 = 5. If the progress changes,
                    // onProgressChanged also rewrites the label, and the same value is then set
                    // explicitly.
                    float position = 1.0f;
                    seekBar.setProgress((int) position * 10 - 5);
                    speedTxt.setText(getResources().getString(R.string.sp_it_na, String.valueOf(position)));

                    savePlaybackSpeed(appId, position);
                    playSample(appId, position);
                    return false;
                }
            });
        }
    }

    public final void playSample(final int appId, float speed) {
        if (getContext() != null) {
            // Picks one random AudioID among presentations in level 1 groups. The same SQL runs
            // against WordsDatabase for appId 2 and PhrasesDatabase otherwise. A null or empty
            // cursor plays nothing.
            String sqlQuery = "Select AudioID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (1))) order by random() limit 1";
            Cursor cursor = (appId == 2 ? WordsDatabase.getInstance(getContext()) : PhrasesDatabase.getInstance(getContext())).rawQuery(sqlQuery);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (speechPlayer == null)
                        speechPlayer = new SoundPlayer(getContext());
                    // The player is given the appId, the audio id from the first column, and the
                    // chosen speed.
                    speechPlayer.play(appId, cursor.getInt(0), speed);
                }
                cursor.close();
            }
        }
    }

    /**
     * Called from onDestroy after the players are released.
     */
    public interface DismissListener {
        void onDismiss();
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
