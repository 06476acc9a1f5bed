package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import app.menu.MainScreenTestBase;

/**
 * The dictionary for a signed-in user whose course the billing server records as bought: a typed
 * word is looked up in the data set, and its entry opens; the words are filtered by level, and
 * sorted by the app language's text. The sort case uses Robolectric's real spinner selection
 * (re-setting the shown position calls no listener, as on a device).
 */
public class DictionaryUnlockedTest extends MainScreenTestBase {

    @After
    public void restoreTheShadowSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aBoughtCourseSearchesAWordAndOpensItsEntry() throws Exception {
        signUp("dict@mail.example");
        grantCourseAccessOnServer();
        tap(R.id.search_btn);
        Fragment search = current().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.search_edit_text_container).getVisibility());
        ((EditText) search.getView().findViewById(R.id.search_edit_text)).setText("lait");
        FreshApp.settle();

        ArrayList<View> found = new ArrayList<>();
        search.getView().findViewsWithText(found, "le lait", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(FreshApp.texts(search.getView()), !found.isEmpty());
        View row = found.get(0);
        while (row.getId() != R.id.search_root_layout) row = (View) row.getParent();
        row.findViewById(R.id.main_content_words_search).performClick();
        FreshApp.settle();
        // the opened entry tells the word's topic
        assertNotEquals("", ((TextView) row.findViewById(R.id.search_text_topic_subtopic)).getText().toString());
    }

    @Test
    public void aBoughtCourseFiltersTheWordsByLevel() throws Exception {
        signUp("filter@mail.example");
        grantCourseAccessOnServer();
        tap(R.id.search_btn);
        tap(R.id.show_filter_button);
        View panel = current().findViewById(R.id.search_filter_container);
        // the counts agree with the data set: 12 words of level 1, 4 of level 2, 8 in each topic, none known yet
        String counts = FreshApp.texts(panel);
        assertTrue(counts, counts.contains("Not known (16)") && counts.contains("Beginner (12)") && counts.contains("Elementary (4)")
                && counts.contains("Manger et boire (8)") && counts.contains("Show 16 words"));

        FreshApp.tap(current(), "Elementary (4)");
        // the other sections count within the chosen level (2 of its words in each topic)
        counts = FreshApp.texts(panel);
        assertTrue(counts, counts.contains("Manger et boire (2)") && counts.contains("Show 4 words"));
        tap(R.id.filter_show_button);

        Fragment search = current().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        RecyclerView list = search.getView().findViewById(R.id.search_word_recycle_view);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.search_text_two_top)).getText().toString());
        }
        // only the level's words, A to Z
        assertEquals(Arrays.asList("la banane", "la fraise", "la salle de bain", "le garage"), shown);
        assertEquals(current().getString(R.string.flt_34) + " (1)",
                ((TextView) search.getView().findViewById(R.id.show_filter_button)).getText().toString());
    }

    @Test
    public void aBoughtCourseFindsAWordTypedInPlaceOfAShorterOtherWord() throws Exception {
        signUp("retype@mail.example");
        grantCourseAccessOnServer();
        tap(R.id.search_btn);
        Fragment search = current().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        EditText field = search.getView().findViewById(R.id.search_edit_text);
        field.setText("lait");
        FreshApp.settle();
        // the longer query does not extend the first one, so it is looked up among all the words
        field.setText("fraise");
        FreshApp.settle();

        ArrayList<View> found = new ArrayList<>();
        search.getView().findViewsWithText(found, "la fraise", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(FreshApp.texts(search.getView()), !found.isEmpty());
    }

    @Test
    public void aFilterSectionWhoseOptionsFitOnOneRowShowsNoMoreToggle() throws Exception {
        signUp("rows@mail.example");
        grantCourseAccessOnServer();
        tap(R.id.search_btn);
        tap(R.id.show_filter_button);
        ArrayList<View> found = new ArrayList<>();
        current().findViewById(R.id.search_filter_container).findViewsWithText(found, "Elementary (4)", View.FIND_VIEWS_WITH_TEXT);
        View section = found.get(0);
        while (section.findViewById(R.id.search_filter_more_text) == null) section = (View) section.getParent();
        // the level section's options all share its first row: none is put behind a "more" toggle
        assertEquals(View.GONE, section.findViewById(R.id.search_filter_more_text).getVisibility());
    }

    @Test
    public void aBoughtCourseSortsTheWordsAsPickedInTheReopenedFilterPanel() throws Exception {
        signUp("sort@mail.example");
        grantCourseAccessOnServer();
        // English as the app's language, so the words can be sorted by their French or English text
        openMoreTab();
        tapText(R.string.more_menu_item_native_lang);
        FreshApp.tap(current(), "English");
        tapDialog(R.id.right_btn);
        tap(R.id.dash_menu_learn);
        // the sort spinner as on a device: setting the position it already shows calls no listener
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        tap(R.id.search_btn);
        tap(R.id.show_filter_button);
        FreshApp.tap(current(), "Elementary (4)");
        tap(R.id.filter_show_button);
        // reopened, the same panel shows again, then the words are sorted by their English text
        tap(R.id.show_filter_button);
        Spinner sort = current().findViewById(R.id.spinner1);
        sort.setSelection(1);
        FreshApp.settle();
        tap(R.id.filter_show_button);

        Fragment search = current().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        RecyclerView list = search.getView().findViewById(R.id.search_word_recycle_view);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.search_text_two_top)).getText().toString());
        }
        assertEquals(Arrays.asList("la banane", "la salle de bain", "le garage", "la fraise"), shown);
    }
}
