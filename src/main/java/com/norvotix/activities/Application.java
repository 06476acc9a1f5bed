package com.norvotix.activities;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.notifications.NotificationSetup;

/**
 * The app's Application: sets up OneSignal's push handlers, holds the app-wide progress-sync flag
 * and the one WebView that the restore-purchase screen reuses.
 */
public class Application extends android.app.Application {

    public boolean syncing;
    public WebView webView;

    @Override
    public void onCreate() {
        super.onCreate();
        new NotificationSetup().initOneSignal(this);
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean isSyncInProgress() {
        return syncing;
    }

    public void markSyncing() {
        syncing = true;
    }

    public void clearSyncing() {
        syncing = false;
    }

    /**
     * A transfer of all courses starts its own sync run, so any earlier run's flag is cleared.
     */
    public void prepareTransfer() {
        clearSyncing();
    }

    /**
     * The WebView is created on first use and kept, so a page loaded once stays loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebView obtainWebView(FragmentActivity activity) {
        if (webView == null && activity != null) {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
        }
        return webView;
    }
}
