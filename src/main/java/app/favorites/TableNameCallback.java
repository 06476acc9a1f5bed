/*
 * Writes the name typed in the rename dialog into the menu listener's item. The fragment's
 * adapter, if there is one, then updates that item.
 */
package app.favorites;

import app.favorites2.FavoriteEditDialog;

public class TableNameCallback implements FavoriteEditDialog.TextEntryListener {

    private final FavoriteMenuListener menuListener;

    @Override
    public void onTextEntered(String text) {
        menuListener.item.setName(text);
        if (menuListener.fragment.adapter != null) {
            menuListener.fragment.adapter.updateItem(menuListener.item);
        }
    }

    public TableNameCallback(FavoriteMenuListener menuListener) {
        this.menuListener = menuListener;
    }
}
