/*
 * Confirms a delete chosen from the item menu. On the positive button it removes the menu's item
 * at its stored position: items with table type 3 go through groupAdapter and all others through
 * the main adapter.
 */
package app.favorites;

import app.dialog.SimpleDialog;

public class DeleteConfirmListener implements SimpleDialog.DialogCallback {

    private final FavoriteMenuListener menuListener;

    @Override
    public boolean onPositive() {

        new StringBuilder()
                .append(menuListener.item.getTableType()).append(" ")
        ;

        if(menuListener.item.getTableType() == 3){

            // Either adapter may still be null, and then nothing is removed. The dialog closes
            // without any change.
            if (menuListener.fragment.groupAdapter != null) {
                menuListener.fragment.groupAdapter.removeItem(menuListener.item, menuListener.position);
            }
        } else {

            if (menuListener.fragment.adapter != null) {
                menuListener.fragment.adapter.removeItem(menuListener.item, menuListener.position);
            }
        }
        return false;
    }

    @Override
    public boolean onNegative() {
        return false;
    }

    public DeleteConfirmListener(FavoriteMenuListener menuListener) {
        this.menuListener = menuListener;
    }
}
