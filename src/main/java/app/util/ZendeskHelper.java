package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norvotix.french6000.R;

/**
 * The help-centre and problem-report entry points. Articles open in the browser on the support
 * site (R.string.support_article_url, article id appended); a problem report is handed to a mail
 * or messaging app with the details support needs: app version, device, Android version and, when
 * signed in, the user id.
 */
public class ZendeskHelper {

    public final Context context;

    public ZendeskHelper(Context context) {
        this.context = context;
    }

    public void openArticle(Context context, long articleId) {
        startView(context, Uri.parse(context.getString(R.string.support_article_url) + articleId));
    }

    public void showArticle(Context context, long articleId) {
        openArticle(context, articleId);
    }

    public void sendBugReport(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String body = context.getPackageName() + " " + version
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + (user != null ? "\n" + AppUtils.getUserDocId(user) : "")
                + "\n\n";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.instabug_bug_report_in_settings_item_name) + " - " + context.getString(R.string.zendesk_attach_file_name));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.instabug_bug_report_in_settings_item_name));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public final void startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
