/*
 * Dialog callback for the download retry flow: the negative action restarts the DownloadManager
 * download and resets the retry widgets held by the given DownloadRetryClickListener, while the
 * positive action changes nothing. Both actions return false.
 */
package app.dashboard2;

import android.view.View;

import androidx.core.content.ContextCompat;

import app.dialog.SimpleDialog;
import app.util.DownloadManager;

import com.norvotix.french6000.R;

public class ConfirmDownloadCallback implements SimpleDialog.DialogCallback {

    public final DownloadRetryClickListener listener;

    public ConfirmDownloadCallback(DownloadRetryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPositive() {
        return false;
    }

    @Override
    public boolean onNegative() {
        // A null context means the fragment is no longer attached, so nothing is started or
        // touched.
        if (listener.fragment.getContext() != null) {
            DownloadManager.getInstance(listener.fragment.getContext(), listener.fragment.syncEnabled).startDownload();
            listener.percentView.setText("0%");
            listener.progressBar.setProgressDrawable(ContextCompat.getDrawable(listener.fragment.getContext(), R.drawable.download_background_2));
            listener.retryImage.setVisibility(View.GONE);
        }
        return false;
    }
}
