/*
 * Drives a rule's word page through a wrong spoken answer and then the right one, and checks that
 * the answers are listed and that one bee is earned. The package manager is given a recognition
 * service and the microphone is allowed before the page is shown, so the page finds a recogniser.
 * Each answer is fed to the latest SpeechRecognizer that Robolectric records.
 */
package app.rules2;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static alphabet.exercise.AlphabetTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import alphabet.exercise.AlphabetTestSupport;
import app.rules.RulesGamesTest;

/**
 * The rule's word pages (101): the learner says the word into the microphone and the speech
 * recogniser's answer is listed; the right word earns a bee.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesSpeechTest {

    @Test
    public void sayingTheWordOfTheRuleEarnsABee() throws Exception {
        AlphabetTestSupport.prepare();
        RulesActivity activity = RulesGamesTest.lesson();
        // a speech recogniser on the device, and the microphone allowed
        ComponentName recogniser = new ComponentName("org.example.speech", "org.example.speech.Recogniser");
        // SpeechRecognizer looks for a service that answers RecognitionService.SERVICE_INTERFACE,
        // so the component and its intent filter make one appear installed.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(recogniser, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        RulesVocabularyFragment pages = shown(activity);
        ViewPager2 pager = RulesGamesTest.rulePages(pages, 5);
        // Jumps to the second page without the smooth scroll, then idles so the pager creates that
        // page's fragment.
        pager.setCurrentItem(1, false);
        idle(2000);
        // FragmentStateAdapter tags each page's fragment "f" plus its item id, so this finds the
        // fragment of page 1.
        RulesLearnWordsFragment word = (RulesLearnWordsFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(1));
        String target = RulesLearnWordsFragment.getRulesObject(word).getTargetWord();
        // The wrong word comes first, so the single bee can only come from the target word; each
        // pass taps the mic again to get a listening recogniser.
        for (String said : new String[]{"zzz", target}) {
            click(word.getView(), R.id.mic_btn);
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(said)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            idle(500);
        }
        // The count of 1 shows that the wrong word earned nothing.
        assertEquals(View.VISIBLE, word.getView().findViewById(R.id.container_speak_list).getVisibility());
        assertEquals(1, activity.getBees());
    }
}
