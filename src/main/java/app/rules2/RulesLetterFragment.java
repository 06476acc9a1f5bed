/*
 * Shows one letter rule and pronounces it when its page becomes visible. onViewCreated reads the
 * position and letter from the arguments and binds them to the text views. It also posts a 300 ms
 * check that plays the letter if the page is visible and the letter is not yet pronounced.
 * setMenuVisibility plays the letter when the page is shown and clears wordPronounced when it is
 * hidden, so each showing pronounces once. Both flags are kept across recreation through the saved
 * state.
 */
package app.rules2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.model.RuleHeader;

import app.speech.SpeechTask;
import app.util.ClickHelper;
import app.util.VolumeEvent;

public class RulesLetterFragment extends Fragment {

    public RuleHeader letter;
    public RulesActivity rulesActivity;

    public boolean preventRepeatedTimes = false;
    /**
     * Set once the letter has been played for the current showing, so the delayed check and
     * setMenuVisibility do not both play it.
     */
    public boolean wordPronounced = false;
    public int position;
    /**
     * The last visibility passed to setMenuVisibility, read by the delayed check in onViewCreated.
     */
    public boolean visible = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.alphabet_rules_learn_letter_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Trace letterTrace = com.google.firebase.perf.FirebasePerformance.startTrace("RulesLearnLetter");
        if (getArguments() != null) {
            rulesActivity = (RulesActivity) getActivity();
            this.position = getArguments().getInt("Position");
            letter = (RuleHeader) getArguments().getSerializable("LetterLearnObject");

            // Reads visible and wordPronounced only when it runs, 300 ms later, so changes made in
            // the meantime decide whether it plays. A fragment restored from saved state never
            // plays from here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (visible && !wordPronounced && savedInstanceState == null) {
                        wordPronounced = true;
                        rulesActivity.playRecordAnimation(letter.getFileName(), false, 1000);
                    }
                }
            }, 300);

            bindViews(getActivity(), view);
        }
        // The restored values still reach the delayed check, because it reads the fields only when
        // it runs.
        if (savedInstanceState != null) {
            preventRepeatedTimes = savedInstanceState.getBoolean("isPronunsed");
            wordPronounced = savedInstanceState.getBoolean("wordPron", wordPronounced);
        }

        letterTrace.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPronunsed", preventRepeatedTimes);
        outState.putBoolean("wordPron", wordPronounced);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getActivity() != null) {
            // Plays on each showing unless the letter was already pronounced. Hiding clears the
            // flag so the next showing plays again.
            if (menuVisible) {
                if (!wordPronounced && letter != null) {
                    if (rulesActivity == null) {
                        rulesActivity = (RulesActivity) getActivity();
                    }
                    rulesActivity.playRecordAnimation(letter.getFileName(), false, 1000);
                    wordPronounced = true;
                }
            } else {
                wordPronounced = false;
            }
        }
        // Updated after the check, so the delayed runnable sees the newest visibility.
        this.visible = menuVisible;
    }

    public void bindViews(final Context context, final View rootView) {
        final TextView mainLetterText = (TextViewCustom) rootView.findViewById(R.id.longRuleTxt);
        final TextView phoneticText = (TextViewCustom) rootView.findViewById(R.id.fonetic_txt);
        final TextView typeText = (TextViewCustom) rootView.findViewById(R.id.la_type_txt);
        final TextView nameText = (TextViewCustom) rootView.findViewById(R.id.la_name_txt);
        final TextView textView = (TextViewCustom) rootView.findViewById(R.id.shortRuleTxt);
        final ImageView sound_btn = rootView.findViewById(R.id.play_sound_btn);
        final LinearLayout tutorialButton = rootView.findViewById(R.id.button_tutorial);
        textView.setTag(this.position);
        final LinearLayout layout = rootView.findViewById(R.id.letter_type_container);
        layout.setTag(this.position + 50);
        tutorialButton.setVisibility(View.VISIBLE);

        ClickHelper tutorialButtonClick = new ClickHelper(tutorialButton, true);
        tutorialButtonClick.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                new SpeechTask((AbstractActivity) context, null, 3, RulesLetterFragment.this.position, true, false, 0, -1, 1);
                return false;
            }
        });

        // Without a letter, the text views keep their inflated content.
        if (letter != null) {

            mainLetterText.setText(letter.getRule());
            textView.setText(letter.getRule());
            phoneticText.setText(letter.getPhonetic());
            typeText.setText(letter.getType());
            nameText.setText(letter.getName());

        }

        ClickHelper soundButtonClick = new ClickHelper(sound_btn, true);
        soundButtonClick.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Posts VolumeEvent(1) on the default EventBus before replaying the letter through
                // the activity.
                org.greenrobot.eventbus.EventBus.getDefault().post(new VolumeEvent(1));
                rulesActivity.playLetterAnimation(letter.getFileName(), 0);
                return false;
            }
        });
    }

}
