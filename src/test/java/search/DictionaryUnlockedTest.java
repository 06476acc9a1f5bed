package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.Test;

import java.util.ArrayList;

import app.menu.MainScreenTestBase;

/**
 * The dictionary for a signed-in user whose course the billing server records as bought: a typed
 * word is looked up in the data set, and its entry opens.
 */
public class DictionaryUnlockedTest extends MainScreenTestBase {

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
}
