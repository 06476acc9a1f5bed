/*
 * Shows a full-screen dialog with play, close and "no" buttons plus a checkbox that controls
 * whether it appears again. One listener is kept in a holder that is created lazily by
 * setListener. Every button first dismisses the dialog and then notifies the listener: play calls
 * onPlay, while close and no call onDismiss, and all three then call onComplete. The checkbox
 * writes its state to AppPreferences on every change, and the "don't show" view reaches the same
 * write by toggling the checkbox.
 */
package app.challenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.ClickHelper;

public class ChallengeDashboardDialog extends DialogFragment {
    /**
     * onComplete always follows onPlay or onDismiss in each button path, so work shared by every
     * exit can go there.
     */
    public interface DashboardListener {
        void onDismiss();
        void onPlay();
        void onComplete();
    }

    /**
     * The holder exists only once setListener has been called, so each click handler checks both
     * the holder and its listener for null before calling back.
     */
    private static class DashboardListenerHolder {
        DashboardListener listener;
    }
    private DashboardListenerHolder listeners;



    private DashboardListenerHolder getListeners() {
        if (listeners == null) {
            listeners = new DashboardListenerHolder();
        }
        return listeners;
    }

    /**
     * This replaces any earlier listener, and passing null leaves the buttons only dismissing. The
     * listener lives in this instance alone, so a dialog the fragment manager recreates starts
     * without one.
     */
    public void setListener(DashboardListener listener) {
        getListeners().listener = listener;
    }

    @Override
    public void onCreate(Bundle saveInstance){
        super.onCreate(saveInstance);
        // setStyle has to run before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because DialogFragment attaches the returned view to the dialog
        // itself.
        return inflater.inflate(R.layout.challenge_dashboard_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance){
        super.onViewCreated(v, savedInstance);

        if(getContext() != null){
            final View closeBtn = v.findViewById(R.id.closeBtn);
            final View playBtn = v.findViewById(R.id.playBtn);
            final View noBtn = v.findViewById(R.id.noBtn);
            final View dontShowBtn = v.findViewById(R.id.dontShowBtn);
            final CheckBox checkBox = v.findViewById(R.id.checkBox);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The value stored is the negation of the box: checking it stores false and
                    // unchecking it stores true, passed along with 1. It runs on every change,
                    // including programmatic ones.
                    AppPreferences.setChallengeDialogState(getContext(), 1, !isChecked);
                }
            });

            new ClickHelper(playBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // The dialog is dismissed before the callbacks, so a listener that opens a new
                    // screen does so after this one is closed.
                    dismiss();
                    if(listeners != null && listeners.listener != null){
                        listeners.listener.onPlay();
                    }

                    if(listeners != null && listeners.listener != null){
                        listeners.listener.onComplete();
                    }

                    return false;
                }
            });

            new ClickHelper(closeBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Close and no behave the same: dismiss, then onDismiss, then onComplete.
                    dismiss();
                    if(listeners != null && listeners.listener != null){
                        listeners.listener.onDismiss();
                    }
                    if(listeners != null && listeners.listener != null){
                        listeners.listener.onComplete();
                    }
                    return false;
                }
            });

            new ClickHelper(noBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    dismiss();
                    if(listeners != null && listeners.listener != null){
                        listeners.listener.onDismiss();
                    }
                    if(listeners != null && listeners.listener != null){
                        listeners.listener.onComplete();
                    }
                    return false;
                }
            });

            new ClickHelper(dontShowBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Setting the checked state in code fires the change listener above, so this
                    // view acts as a second tap target for the same preference write.
                    checkBox.setChecked(!checkBox.isChecked());
                    return false;
                }
            });
        }
    }

}
