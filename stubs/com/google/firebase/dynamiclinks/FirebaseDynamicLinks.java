// Stand-in (not the real Firebase Dynamic Links, whose links need Google's link server): builds links from
// their parameters (DynamicLink.Builder) and reads the deep link out of an intent that a dynamic link opened.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The intent's data as a dynamic link: its "link" parameter is the deep link. An intent with no data, or
     * with data that is not a dynamic link, gives null, as the real library does.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link), System.currentTimeMillis()));
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Uri dynamicLinkUri) {
        return getDynamicLink(new Intent(Intent.ACTION_VIEW, dynamicLinkUri));
    }
}
