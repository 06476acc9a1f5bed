/*
 * Reloads the tab's favoriteData items from its dbHelper table on a background thread, then posts
 * LoadCallback to the activity's UI thread.
 */
package app.favorites;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class LoadThread extends Thread {
    public final FavoriteTabFragment tab;
    public final View view;

    public LoadThread(FavoriteTabFragment tab, View view) {
        this.tab = tab;
        this.view = view;
    }

    @Override
    public void run() {
        tab.favoriteData.replaceItems(tab.dbHelper.loadItems(tab.favoriteData.getTableName(), tab.favoriteData.getCourseId()));
        Context context = tab.getContext();
        // A detached tab has no context, so the view is not rebuilt.
        if (context != null) {
            ((Activity) context).runOnUiThread(new LoadCallback(this));
        }
    }
}
