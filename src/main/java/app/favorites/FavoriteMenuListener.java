/*
 * Carries out the choices from the favorite option dialog on the owning FavoritesFragment, for one
 * item or, when the item is null, for the current list. Three options switch the adapter state and
 * the toolbar mode to the same number (2, 3 or 4). The others open dialogs, fragments or a share.
 * TableNameCallback, DeleteConfirmListener and UnitsPerSessionListener get this listener and read
 * its fragment, item and position back. That is why these fields have package visibility and are
 * not copied into each callback.
 */
package app.favorites;

import app.dialog.SimpleDialog;
import app.favorites.FavoriteItem;
import app.favorites2.FavoriteEditDialog;
import app.favorites2.FavoriteOptionDialog;
import app.model4.NavigationEvent;
import app.review2.ItemsPerReviewFragment;
import app.util.AppUtils;

import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

//HANDLES THE OPTIONS CHOSEN IN THE FAVORITE OPTION DIALOG
    public class FavoriteMenuListener implements FavoriteOptionDialog.OptionListener {

        /**
         * The fragment whose adapter, toolbar and bottom bar every option acts on.
         */
        final FavoritesFragment fragment;
        /**
         * Null when the dialog was opened for the whole list, because showAddDialog and
         * showMoveDialog pass null. Position is then -1.
         */
        final FavoriteItem item;
        final int position;

        //============== CHANGE THE FAVORITE NAME =======================
        @Override
        public void onRename() {

            // Renaming needs an item, so the list-level dialog does nothing here.
            // TableNameCallback applies the text the user enters.
            if (item != null) {
                FavoriteEditDialog dialog = new FavoriteEditDialog(fragment.context);
                dialog.showEditDialog(item.getName());
                dialog.setCallback(new TableNameCallback(this));
            }
        }

        //============== OPEN THE TABLE CHOOSER FOR THE ITEM OR THE CURRENT LIST =======================
        @Override
        public void onChangeGroup() {

            // Falls back to the current list when there is no item or the item has no table name.
            // The chooser then opens for the list's own table.
            fragment.openTableFragment(
                    item != null && item.getTableName() != null ? item : fragment.favoriteData
            );
        }

        //============== SWITCH THE ADAPTER AND TOOLBAR TO STATE 2 =======================
        @Override
        public void onRotate() {

            // The adapter may not exist yet. The toolbar is still switched, and updateToolbar
            // itself returns early without a view or when the list id is 0.
            if (fragment.adapter != null) {
                fragment.adapter.setState(2);
            }

            fragment.updateToolbar(2);
        }


        //============== ENABLE THE GROUP STATE FOR THE ADAPTER =======================
        @Override
        public void onGroup() {

            if (fragment.adapter != null) {
                fragment.adapter.setState(3);
            }

            fragment.updateToolbar(3);
        }

        //============== ENABLE THE DELETE STATE FOR THE ADAPTER ===================
        @Override
        public void onDeleteGroup() {

            // The adapter state is set only once a view exists, but the toolbar and bottom bar are
            // driven anyway. With direction 0 and zero items the bar is shown dimmed: a fully
            // opaque bar fades to the disabled alpha.
            if (fragment.rootView != null) {

                if (fragment.adapter != null) {
                    fragment.adapter.setState(4);
                }
            }

            fragment.updateToolbar(4);
            fragment.animateBottomBar(0, 0);
        }

        //============== ADD TO FAVORITE LIST =======================
        @Override
        public void onAddItem(int idParent) {
            // idParent becomes the search fragment's initial page.
            fragment.openSearch(idParent);
        }

        // ============== SHOW THE DIALOG THAT ASKS FOR THE NAME OF A NEW FAVORITE GROUP ======================
        @Override
        public void onAddGroup() {
            fragment.showNameInput();
        }


        //========== SHOW THE UNITS PER SESSION FRAGMENT ==========
        @Override
        public void onUngroup() {

            // Event 6 is posted as the overlay opens. UnitsPerSessionListener posts event 7 when
            // the overlay reports its action.
            EventBus.getDefault().post(new NavigationEvent(6));

            ItemsPerReviewFragment unitsFragment = new ItemsPerReviewFragment();
            // The host must be a MainActivity; any other context makes this cast throw
            // ClassCastException.
            MainActivity mainActivity = (MainActivity) fragment.getContext();
            FragmentTransaction fragmentManager = mainActivity.getSupportFragmentManager().beginTransaction();

            // Right-to-left layouts get the mirrored slide directions.
            fragmentManager.setCustomAnimations(
                AppUtils.isRtl(fragment.getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, // Enter animation
                AppUtils.isRtl(fragment.getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left
            );

            fragmentManager.add(R.id.popup_menu_container, unitsFragment, "favoriteUnitsPerSession").commit();
            // When the overlay reports its action, UnitsPerSessionListener reloads the fragment's
            // settings.
            unitsFragment.setCallback(new UnitsPerSessionListener(this));
        }

        //============== DELETE THE FAVORITE =======================
        @Override
        public void onDelete() {

            // Deletion asks for confirmation first. The actual removal happens in
            // DeleteConfirmListener's positive handler.
            if (item != null) {
                SimpleDialog deleteDialog = new SimpleDialog(fragment.context);
                deleteDialog.showSimple(
                        fragment.context.getResources().getString(R.string.fa_di_de_ti),
                        fragment.context.getResources().getString(R.string.fa_di_de_ms_pl),
                        fragment.context.getResources().getString(R.string.fa_di_de_de),
                        fragment.context.getResources().getString(R.string.fa_di_de_ca), false
                );

                deleteDialog.setCallback(new DeleteConfirmListener(this));
            }
        }

        //========== EXPORT THE FAVORITE TABLE ===============================
        @Override
        public void onShare() {

            // Shares the item's table, or the current list's table when there is no item, after
            // the field prefix is stripped from its name.
            fragment.dbHelper.shareFavorite(AppUtils.removeFieldPrefix(
                    (item != null ? item : fragment.favoriteData).getTableName()));
        }

        //==== OPEN THE ITEM AS A NESTED FAVORITE LIST ==
        @Override
        public void onEdit() {
            // Opens the item one level deeper. openFavoriteFragment posts event 6 and tags the
            // child with the next depth.
            fragment.openFavoriteFragment(item);
        }

        /**
         * position is the item's adapter position. Only DeleteConfirmListener reads it.
         */
        public FavoriteMenuListener(FavoritesFragment fragment, FavoriteItem item, int position) {
            this.fragment = fragment;
            this.item = item;
            this.position = position;
        }
    }
