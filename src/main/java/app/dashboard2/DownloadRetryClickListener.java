/*
 * Handles a tap on the wait layout's progress bar while the level download is in retry state. The
 * status is read again on each tap, so once it is no longer 5 the tap does nothing. A
 * getSdkVersionValue of 0 shows an internet connection dialog, 1 asks for confirmation through
 * SimpleDialog with ConfirmDownloadCallback, and any other value starts the download at once. The
 * fields keep the fragment and widgets so the same reset (0%, normal drawable, retry icon hidden)
 * can run here or in the callback.
 */
package app.dashboard2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.progress.LevelStates;
import util.AppUtils;
import app.util.DownloadManager;

import com.norvotix.french6000.R;

public class DownloadRetryClickListener implements View.OnClickListener {
    /**
     * Source of the context, resources and syncEnabled at tap time.
     */
    public final DashboardFragment fragment;
    public final LevelStates levelStates;
    public final int languageId;
    public final TextView percentView;
    public final ProgressBar progressBar;
    public final ImageView retryImage;

    public DownloadRetryClickListener(DashboardFragment fragment, LevelStates levelStates, int languageId, TextView percentView, ProgressBar progressBar, ImageView retryImage) {
        this.fragment = fragment;
        this.levelStates = levelStates;
        this.languageId = languageId;
        this.percentView = percentView;
        this.progressBar = progressBar;
        this.retryImage = retryImage;
    }

    @Override
    public void onClick(View view) {

        if (fragment.getContext() != null && levelStates.getDefaultStatus(languageId, fragment.syncEnabled) == 5) {
            if (AppUtils.getSdkVersionValue(fragment.getContext()) != 0) {
                // With value 1 the download waits for the dialog, whose callback reaches the
                // widgets through this listener.
                if (AppUtils.getSdkVersionValue(fragment.getContext()) == 1) {
                    SimpleDialog show = new SimpleDialog(fragment.getContext());
                    show.showSimple(fragment.getResources().getString(R.string.level_download_on_mobile_data_title), fragment.getResources().getString(R.string.level_download_on_mobile_data_message),
                            fragment.getResources().getString(R.string.level_download_on_mobile_data_button_cancel), fragment.getResources().getString(R.string.level_download_on_mobile_data_button_ok), true);
                    show.setCallback(new ConfirmDownloadCallback(this));

                } else {
                    DownloadManager.getInstance(fragment.getContext(), fragment.syncEnabled).startDownload();
                    percentView.setText("0%");
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(fragment.getContext(), R.drawable.download_background_2));
                    retryImage.setVisibility(View.GONE);
                }
            } else {
                InfoDialog info = new InfoDialog();
                info.showInfo(fragment.getContext(), fragment.getString(R.string.internet_connection_title), fragment.getString(R.string.internet_connection_message));
            }
        }
    }
}
