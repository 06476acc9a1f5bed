/*
 * Shows a full-screen WebView dialog whose HTML page is fetched from Firebase Storage, then may
 * chain a store login prompt. showWebDialog picks a free or paid folder from the type, resolves a
 * download URL for a page named after AppUtils.getCurrentIndex, and makes the dialog visible only
 * once a URL resolves, retrying once with a fixed page name if the first lookup fails. webShown
 * tracks whether a web dialog is in progress, and callers learn of dismissals through a
 * DismissCallback kept in a lazily created ListenerHolder. showStoreLogin uses storeLoginDialog,
 * which only showWebDialog assigns, so showWebDialog must have run first.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.greenrobot.eventbus.EventBus;

import app.model.Checkpoint;
import app.model4.NavigationEvent;
import app.util.AppUtils;
import app.util.ClickHelper;

public class StorePromoDialog
{
    public Context context;
    public ListenerHolder listenerHolder;
    public SimpleDialog storeLoginDialog;
    /**
     * True from the start of showWebDialog until the dialog is closed, cancelled, or both page
     * lookups fail.
     */
    public boolean webShown = false;


    public StorePromoDialog(Context context)
    {
        this.context = context;
    }

    public ListenerHolder getListenerHolder()
    {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Reuses the SimpleDialog created by the latest showWebDialog call.
     */
    public final void showStoreLogin(Context context)
    {
        final Resources r = context.getResources();
        storeLoginDialog.showSimple(r.getString(R.string.dialog_store_login_title),
                r.getString(R.string.dialog_store_login_message),
                r.getString(R.string.dialog_store_login_later),
                r.getString(R.string.dialog_store_login_go_to), true);

        storeLoginDialog.setCallback(new SimpleDialog.DialogCallback()
        {
            @Override
            public boolean onPositive()
            {
                // The positive button only closes the prompt.
                return false;
            }

            @Override
            public boolean onNegative()
            {
                // After a 1000 ms delay on the current thread's Looper, posts a Checkpoint and
                // NavigationEvent(18) for other screens to handle.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        EventBus.getDefault().post(new Checkpoint(0L,2,0,-1));
                        EventBus.getDefault().post(new NavigationEvent(18));
                    }
                },1000L);

                return false;
            }
        });
    }

    public void showWebDialog(final int type)
    {
        // Nothing is built when the Activity is finishing or getSdkVersionValue returns 0.
        if(((Activity) context).isFinishing() || AppUtils.getSdkVersionValue(context) == 0)
        {
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout_web_view);
        dialog.setCancelable(true);
        this.webShown = true;
        if (dialog.getWindow() == null)
        {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // -1 is MATCH_PARENT, so the dialog fills the screen in both directions.
        dialog.getWindow().setLayout(-1, -1);

        final LinearLayout okBtn = dialog.findViewById(R.id.ok_btn);
        final TextViewCustom okBtn_txt = dialog.findViewById(R.id.okBtn_txt);

        okBtn_txt.setText(context.getResources().getString(R.string.dialog_button_ok_text));

        // The back key clears webShown and notifies the dismiss listener just as the OK button
        // does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                webShown = false;
                if(listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null)
                    ListenerHolder.getListener(listenerHolder).onDismiss();
            }
        });

        new ClickHelper(okBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                webShown = false;
                new DialogVisibilityHelper().setDialogVisible(false, dialog);

                // The login prompt follows only for users who are not subscribed and only when
                // type is not 2.
                if(!AppUtils.isSubscribed(context) && type != 2)
                    showStoreLogin(context);

                if(listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null)
                    ListenerHolder.getListener(listenerHolder).onDismiss();

                return false;
            }
        });

        // Assigned before any page lookup starts, so it exists by the time the OK button can be
        // tapped.
        storeLoginDialog = new SimpleDialog(context);

        // Types 1 and 5 read from the paid folder and all other types from the free folder; type 2
        // with current index 7 looks up "subscription-free/android/7.html".
        final String webSite = type != 1 && type != 5 ? "subscription-free/android/" : "subscription-paid/android/";

        StorageReference storageRef = FirebaseStorage.getInstance("gs://media-bucket.example").getReference();

        StorageReference gsReference = storageRef.child(webSite + AppUtils.getCurrentIndex(context) + ".html");

        WebView webView = dialog.findViewById(R.id.dialog_web_view);

        // Setting a WebViewClient keeps link loads inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                new StringBuilder().append("onPageFinished ").append(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                new StringBuilder().append("onPageStarted web ").append(url);
            }
        });

        // The dialog stays hidden until the download URL resolves, so a slow lookup shows nothing
        // in the meantime.
        gsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
        {
            @Override
            public void onSuccess(Uri uri)
            {
                new DialogVisibilityHelper().setDialogVisible(true, dialog);
                webView.loadUrl(uri.toString());

            }
        });
        // The retry uses the same folder with the fixed name "16.html" in place of the index.
        gsReference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                new StringBuilder().append("onFailure").append(e.getMessage());

                // Fall back to the default page
                StorageReference gsReference = storageRef.child(webSite + 16 + ".html");

                gsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        new DialogVisibilityHelper().setDialogVisible(true, dialog);
                        webView.loadUrl(uri.toString());
                    }
                });
                gsReference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        new StringBuilder().append("onFailure 16 ").append(e.getMessage());
                        // When both lookups fail the dialog is never shown, so webShown is cleared
                        // here.
                        webShown = false;
                    }
                });
            }
        });
    }

    public boolean isWebShown() {
        return webShown;
    }

    public void setDismissListener(DismissCallback dismissListener)
    {
        ListenerHolder.setListener(getListenerHolder(),dismissListener);
    }

    /**
     * Holds one dismiss callback; a later setDismissListener call replaces it.
     */
    public static class ListenerHolder
    {
        public DismissCallback listener;

        public static void setListener(ListenerHolder holder, DismissCallback listener) {
            holder.listener = listener;
        }

        public static DismissCallback getListener(ListenerHolder holder) {
            return holder.listener;
        }
    }
    
    public interface DismissCallback
    {
        void onDismiss();
    }
}
