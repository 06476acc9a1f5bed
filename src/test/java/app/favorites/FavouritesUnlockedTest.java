/*
 * Exercises the favourites screens end to end on top of MainScreenTestBase, whose signUp,
 * grantCourseAccessOnServer, tap, current() and activity field the tests use. Each test signs up a
 * new account and grants the course, then drives the UI through the private helpers. tab() opens
 * the Review tab's favourites page and returns its text, and row() and near() find a control next
 * to a shown label. tapInDialog() and enterInDialog() act on the dialogs shown, and drag() feeds
 * drag phases to the list page's swipe callback. FreshApp.settle() follows each UI action before
 * the next lookup or assertion.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.favorites2.FavoriteChooseFragment;
import app.favorites2.FavoriteFragment2;
import app.menu.MainScreenTestBase;
import model.GameRound;
import model.WordListParcel;

/**
 * The favourites tab for a signed-in user whose course the billing server records as bought: the
 * lists are browsed, added, renamed and deleted, and a list with a word starred in the dictionary
 * is practised (game type 10) with the games chosen for it; words picked in the list's search are
 * added to it; a friend's list, shared as a link, is imported by a signed-in user.
 */
public class FavouritesUnlockedTest extends MainScreenTestBase {

    @Test
    public void aBoughtCourseBrowsesAddsRenamesAndDeletesLists() throws Exception {
        signUp("lists@mail.example");
        grantCourseAccessOnServer();
        // A new account's favourites page starts with one list, "My Favorites".
        assertTrue(tab().contains("My Favorites"));

        // The tab's add button opens a name dialog; enterInDialog types into its editText and
        // confirms with right_btn.
        tab(R.id.addBtn).performClick();
        FreshApp.settle();
        enterInDialog("Verbs");
        assertTrue(tab().contains("Verbs"));
        // Renaming goes through the row's options dialog, where the option is matched by the full
        // text of R.string.fa_op_rn.
        row("Verbs", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_rn));
        enterInDialog("Nouns");
        assertTrue(tab().contains("Nouns"));
        assertFalse(tab().contains("Verbs"));

        // a list inside a list, on that list's page, is deleted
        row("Nouns", R.id.optionsBtn).performClick();
        FreshApp.settle();
        // fa_op_ed opens the list's own page, a FavoriteFragment2. That page has its own add
        // button, whose dialog offers fa_op_ad_gr for a list nested in this one.
        tapInDialog(current().getString(R.string.fa_op_ed));
        View page = page().getView();
        page.findViewById(R.id.addBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_ad_gr));
        enterInDialog("Verbs");
        assertTrue(FreshApp.texts(page).contains("Verbs"));
        // near searches the page's view rather than the tab, so the row found is the nested
        // "Verbs".
        near(page, "Verbs", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_del));
        // Deleting takes two taps: first the delete option, then fa_di_de_de in the dialog that
        // follows. tapInDialog searches the newest dialog first.
        tapInDialog(current().getString(R.string.fa_di_de_de));
        assertFalse(FreshApp.texts(page).contains("Verbs"));
    }

    @Test
    public void listsDraggedInOrderModeKeepTheOrderTheyWereDroppedIn() throws Exception {
        signUp("order@mail.example");
        grantCourseAccessOnServer();
        row("My Favorites", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_ed));
        FavoriteFragment2 page = (FavoriteFragment2) page();
        // The three nested lists are added in the order A, B, C, so they start at positions 0, 1
        // and 2.
        for (String name : new String[]{"Alist", "Blist", "Clist"}) {
            page.getView().findViewById(R.id.addBtn).performClick();
            FreshApp.settle();
            tapInDialog(current().getString(R.string.fa_op_ad_gr));
            enterInDialog(name);
        }
        page.getView().findViewById(R.id.stateBtn).performClick();
        FreshApp.settle();
        // fa_op_ro, chosen from the stateBtn dialog, switches the page to its reorder state before
        // the drags.
        tapInDialog(current().getString(R.string.fa_op_ro));
        // Alist one place down, then Clist two places up, as the item touch helper drags them
        drag(page, 0, 1);
        drag(page, 2, 1, 0);
        // back to the normal state, which the adapters share
        page.resetSelection();
        String shown = FreshApp.texts(page.getView());
        // Traced from A, B, C: moving position 0 to 1 gives B, A, C; then moving C from 2 to 1
        // gives B, C, A, and from 1 to 0 gives C, B, A. That order is checked on screen here and
        // in storage below.
        assertTrue(shown, shown.indexOf("Clist") < shown.indexOf("Blist") && shown.indexOf("Blist") < shown.indexOf("Alist"));

        ArrayList<String> stored = new ArrayList<>();
        // Reads the stored children of the page's list through FavoritesRepository, using the
        // page's table name and id, so the order checked is the one that was persisted and not
        // only the adapter's.
        for (app.favorites.FavoriteItem item : new app.db.course.FavoritesRepository(current()).loadItems(page.favoriteData.getTableName(), page.favoriteData.getId())) {
            stored.add(item.getName());
        }
        assertEquals(java.util.Arrays.asList("Clist", "Blist", "Alist"), stored);
    }

    /** Drags the row at the first position through the others, as ItemTouchHelper reports it to the page's callback. */
    private static void drag(FavoriteFragment2 page, int... positions) throws InterruptedException {
        RecyclerView list = page.getView().findViewById(R.id.topicsRecycler);
        // A SwipeCallback built over the page's adapter receives the drag phases directly, in the
        // order ItemTouchHelper calls them: selection with ACTION_STATE_DRAG, one onMove per step,
        // then clearView.
        app.review3.SwipeCallback callback = new app.review3.SwipeCallback(page.adapter);
        // The list is measured and laid out before every lookup, because
        // findViewHolderForAdapterPosition finds only laid-out holders, and positions shift after
        // each onMove.
        layOut(list);
        callback.onSelectedChanged(list.findViewHolderForAdapterPosition(positions[0]), androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG);
        FreshApp.settle();
        for (int i = 1; i < positions.length; i++) {
            layOut(list);
            // Each step moves the holder at the previous position onto the next one. For example,
            // positions 2, 1, 0 give onMove(2→1) and then onMove(1→0), following the dragged item
            // as its position changes.
            callback.onMove(list, list.findViewHolderForAdapterPosition(positions[i - 1]), list.findViewHolderForAdapterPosition(positions[i]));
            FreshApp.settle();
        }
        layOut(list);
        // The drag ends on the holder at the last position given, which is where the dragged item
        // ended up.
        callback.clearView(list, list.findViewHolderForAdapterPosition(positions[positions.length - 1]));
        FreshApp.settle();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private Fragment page() {
        for (Fragment f : current().getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteFragment2) return f;
        }
        // Fails with the fragment list in the message when no list page is open.
        throw new AssertionError(current().getSupportFragmentManager().getFragments().toString());
    }

    @Test
    public void aListWithAWordStarredInTheDictionaryIsPractised() throws Exception {
        signUp("practise@mail.example");
        grantCourseAccessOnServer();
        // Starring a word in the dictionary puts it in "My Favorites", which the tab then counts
        // as one item.
        starInDictionary("lait", "le lait");

        String lists = tab();
        assertTrue(lists, lists.contains("1 item\n"));
        row("My Favorites", R.id.learnBtn).performClick();
        FreshApp.settle();
        // learnBtn starts the practice with a result request; its intent must name wpActivity,
        // with gameTypeFlag 10, favoriteType 12, and the single starred word in listWordsID.
        Intent game = shadowOf(current()).getNextStartedActivityForResult().intent;
        assertEquals(wpActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(10, game.getIntExtra("gameTypeFlag", 0));
        assertEquals(12, game.getIntExtra("favoriteType", 0));
        assertEquals(1, game.<WordListParcel>getParcelableExtra("listWordsID").getItems().size());
    }

    @Test
    public void aListSharedByAFriendIsImportedFromItsLink() throws Exception {
        // the friend's list, with a word, saved with its games (which uploads it) and shared
        signUp("friend@mail.example");
        grantCourseAccessOnServer();
        starInDictionary("lait", "le lait");
        row("My Favorites", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_cg));
        tap(R.id.saveBtn);
        row("My Favorites", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_sh));
        // The share chooser wraps the send intent in EXTRA_INTENT, and the shared text sits in
        // that inner intent.
        Intent share = shadowOf(current()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://")).split("\\s")[0];

        // this user, signed in with the course bought, opens the link
        current().signOutUser();
        FreshApp.settle();
        current();
        signUp("me@mail.example");
        grantCourseAccessOnServer();
        // A second signed-in user opens the link through SplashActivity; the new MainActivity is
        // then assigned to the activity field.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        FreshApp.settle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();
        // this user's own list, kept in the account from another phone, and this phone's lists not
        // synced yet: the sync that runs first brings it, and the friend's list comes after it
        String me = app.util.AppUtils.getUserDocId(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
        java.util.Map<String, Object> own = new java.util.HashMap<>();
        own.put("order", 1);
        own.put("type", 1);
        own.put("language_id", 21);
        own.put("last_change", com.google.firebase.Timestamp.now());
        // The user's own list is written in two places: its metadata (order 1, type 1, language_id
        // 21) under the user's document in c_v1/u, and its groups under c_v1/f, both with the id
        // ownlist.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(me).collection("f").document("ownlist").set(own);
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("f").document("ownlist")
                .set(Collections.singletonMap("groups", Collections.singletonMap("g_0_1", Collections.singletonMap("t", "Mine"))));
        app.util.AppPreferences.setFavoritesSync(current(), false);
        FreshApp.settle();
        // button_yes accepts the prompt; after it, the tab's sharedContainer must be shown and
        // must count the friend's list as one item.
        tapInDialog(current().getString(R.string.button_yes));
        View shared = tab(R.id.sharedContainer);
        assertTrue(shared.isShown());
        assertTrue(FreshApp.texts(shared), FreshApp.texts(shared).contains("1 item\n"));
        List<Integer> orders = new ArrayList<>();
        // Reads every orderID stored in the local favorites table for course 21 and this user, to
        // check the positions of the synced own list and the imported one.
        android.database.Cursor cursor = app.database.FavoritesDatabase.getInstance(current()).rawQuery("Select orderID from favorites where course = 21 and uid = '" + me + "'");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) orders.add(cursor.getInt(0));
        cursor.close();
        // The set and the list have the same size only when no orderID repeats. For example,
        // orders [1, 1] give a set of size 1 and fail, with the list shown in the message.
        assertEquals(orders.toString(), new java.util.HashSet<>(orders).size(), orders.size());
    }

    @Test
    public void aLinkToAListThatIsGoneSaysSo() throws Exception {
        signUp("gone@mail.example");
        grantCourseAccessOnServer();
        // The same wrapped-link form as in a real share, but with a favid the test never created.
        Uri link = Uri.parse("https://favorites.share.example/?favid=nolist42");
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.example/?link=" + Uri.encode(link.toString())))).setup();
        FreshApp.settle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();
        String shown = "";
        // The texts of all dialogs still showing are joined, so the message is found whichever
        // dialog carries it; the joined text also serves as the failure message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shown += FreshApp.texts(dialog.getWindow().getDecorView());
        }
        assertTrue(shown, shown.contains(current().getString(R.string.fa_sh_di_un)));
    }

    @Test
    public void wordsPickedInTheListsSearchAreAddedToIt() throws Exception {
        signUp("search@mail.example");
        grantCourseAccessOnServer();
        row("My Favorites", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_ed));
        View page = page().getView();
        page.findViewById(R.id.addBtn).performClick();
        FreshApp.settle();
        // fa_op_ad_wo, chosen from the page's add dialog, opens the search fragment tagged
        // fav_search_frag.
        tapInDialog(current().getString(R.string.fa_op_ad_wo));
        Fragment search = current().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        ((EditText) search.getView().findViewById(R.id.search_edit_text)).setText("lait");
        FreshApp.settle();
        // The select button in the result row showing "le lait" is ticked;
        // search_favourite_add_container then adds the ticked words to the open list.
        near(search.getView(), "le lait", R.id.search_favourite_select_button).performClick();
        FreshApp.settle();
        tap(R.id.search_favourite_add_container);
        assertTrue(FreshApp.texts(page), FreshApp.texts(page).contains("lait"));
        assertTrue(tab().contains("1 item\n"));
    }

    @Test
    public void theGamesChosenForAListAreTheOnesItsPracticePlays() throws Exception {
        signUp("games@mail.example");
        grantCourseAccessOnServer();
        starInDictionary("lait", "le lait");
        row("My Favorites", R.id.optionsBtn).performClick();
        FreshApp.settle();
        tapInDialog(current().getString(R.string.fa_op_cg));
        RecyclerView words = chooser().getView().findViewById(R.id.wordsRecycler);
        RecyclerView phrases = chooser().getView().findViewById(R.id.phrasesRecycler);
        // only the first word game ticked, and no phrase game: save is dimmed until a phrase game is ticked
        for (int i = 1; i < words.getChildCount(); i++) words.getChildAt(i).performClick();
        for (int i = 0; i < phrases.getChildCount(); i++) phrases.getChildAt(i).performClick();
        View save = chooser().getView().findViewById(R.id.saveBtn);
        // The alpha is compared within 0.01: it is 0.7 here, and clicking phrase row 0 alone must
        // bring it to 1.
        assertEquals(0.7f, save.getAlpha(), 0.01f);
        phrases.getChildAt(0).performClick();
        assertEquals(1f, save.getAlpha(), 0.01f);
        tap(R.id.saveBtn);
        // chooser() returns null instead of failing, so this passes only when saving removed the
        // FavoriteChooseFragment.
        assertTrue(chooser() == null);

        row("My Favorites", R.id.learnBtn).performClick();
        FreshApp.settle();
        Intent practice = shadowOf(current()).getNextStartedActivityForResult().intent;
        // The practice intent is run in a real wpActivity so that the rounds it built, in games,
        // can be inspected.
        wpActivity game = Robolectric.buildActivity(wpActivity.class, practice).setup().get();
        FreshApp.settle();
        assertFalse(game.games.isEmpty());
        // This is the title of the one word game left ticked. Every round must carry that title,
        // so a round from an unticked game fails the check.
        CharSequence kept = ((TextView) words.getChildAt(0).findViewById(R.id.titleTxt)).getText();
        for (GameRound round : game.games) assertEquals(kept.toString(), round.getTitle());
    }

    private Fragment chooser() {
        for (Fragment f : current().getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteChooseFragment) return f;
        }
        return null;
    }

    /** Looks the word up in the dictionary, opens its entry and stars it into the favourites. */
    private void starInDictionary(String query, String word) throws InterruptedException {
        tap(R.id.search_btn);
        Fragment search = current().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        ((EditText) search.getView().findViewById(R.id.search_edit_text)).setText(query);
        FreshApp.settle();
        // The first click opens the word's entry from its result row, and the second stars it
        // through favouriteImage in the same search view.
        near(search.getView(), word, R.id.main_content_words_search).performClick();
        FreshApp.settle();
        near(search.getView(), word, R.id.favouriteImage).performClick();
        FreshApp.settle();
        tap(R.id.buttonBack);
    }

    /** Opens the Review tab's favourites page; what it shows. */
    private String tab() throws InterruptedException {
        // Switches to the Review tab and then reads page 2 of reviewAdapter, the
        // FavoriteTabFragment, whose texts are returned.
        current().selectMenu(R.id.dash_menu_review, 2, 0);
        FreshApp.settle();
        return FreshApp.texts(((FavoriteTabFragment) current().reviewAdapter.getItem(2)).getView());
    }

    private View tab(int id) throws InterruptedException {
        tab();
        // tab() runs first so the fragment is shown and has a view before the id is looked up.
        return ((FavoriteTabFragment) current().reviewAdapter.getItem(2)).getView().findViewById(id);
    }

    /** The view with this id in the favourites page's row that shows this name. */
    private View row(String name, int id) throws InterruptedException {
        tab();
        return near(((FavoriteTabFragment) current().reviewAdapter.getItem(2)).getView(), name, id);
    }

    /** The view with this id nearest to the text shown. */
    private static View near(View root, String text, int id) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case.
        // The first hit is taken, and its parents are climbed until one holds a view with the id;
        // if there is no hit, the message lists the root's texts.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(FreshApp.texts(root), found.isEmpty());
        View view = found.get(0);
        while (view.findViewById(id) == null) view = (View) view.getParent();
        return view.findViewById(id);
    }

    private static void enterInDialog(String name) throws InterruptedException {
        // Only the latest dialog shown is used: its editText is filled and right_btn confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.right_btn).performClick();
        FreshApp.settle();
    }

    /** Taps what shows this text in the dialogs shown, the latest first. */
    private static void tapInDialog(String text) throws InterruptedException {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Reversed so the newest dialog is searched first, and dialogs no longer showing are
        // skipped.
        Collections.reverse(dialogs);
        StringBuilder shown = new StringBuilder();
        for (Dialog dialog : dialogs) {
            if (!dialog.isShowing()) continue;
            View decor = dialog.getWindow().getDecorView();
            shown.append(FreshApp.texts(decor));
            ArrayList<View> found = new ArrayList<>();
            decor.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // findViewsWithText also returns views whose text only contains this text, so each
                // hit is kept only if it is shown and its text matches exactly.
                if (!view.isShown() || !text.contentEquals(((TextView) view).getText())) continue;
                // The first view with a click listener, going from the label upward, is clicked,
                // and the method returns after that single click.
                for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.hasOnClickListeners()) {
                        v.performClick();
                        FreshApp.settle();
                        return;
                    }
                }
            }
        }
        // The failure lists the texts of every showing dialog that was searched.
        throw new AssertionError(text + " not in\n" + shown);
    }
}
