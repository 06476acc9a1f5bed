package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvotix.french6000.R;

/**
 * Opens the help center: an article by its id (the info buttons of the Progress tab and the store)
 * and the support request form (More › report a problem), for which the user's databases and
 * settings are first packed into the ticket archive (AppUtils.createBackupZip). The help center's
 * address is the help_center_* setting.
 */
public class ZendeskHelper {

    public final Context context;

    public ZendeskHelper(Context context) {
        this.context = context;
    }

    public void openArticle(Context context, long articleId) {
        open(context, context.getString(R.string.help_center_articles_url) + articleId);
    }

    public void showArticle(Context context, long articleId) {
        openArticle(context, articleId);
    }

    public void sendBugReport(Context context) {
        AppUtils.createBackupZip(context);
        open(context, context.getString(R.string.help_center_request_url));
    }

    public final void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
