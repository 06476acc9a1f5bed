/*
 * Collects the user's correction for one reported item and sends it to a Firebase callable
 * function. onCreateView reads the arguments that ReportFragment passes and picks one of two
 * layouts from the item's type. onViewCreated wires the back and submit buttons, and a submit goes
 * through validateInputs and then submitReport. A successful call opens a confirmation dialog;
 * dismissing it calls returnToReportList, which replaces this form with a new ReportFragment built
 * from the same arguments. The dialogOpened flag is saved in the instance state, so the
 * confirmation comes back after the fragment is recreated.
 */
package endgame;

import app.dialog.DelayedProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.ImageInfoDialog;
import app.dialog.InfoDialog;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ElasticInterpolator;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import com.google.firebase.functions.HttpsCallableResult;
import model.WordInfo;
import report.ReportItem;
import app.model.WordDetail;

import java.util.HashMap;
import java.util.Map;

public class ReportItemFragment extends Fragment {

    public Context context;

    public int appId;
    public WordDetail rulesData;
    public WordInfo wpDescription;
    /**
     * onCreateView copes with a null value, but from onViewCreated on, its title and type are read
     * directly.
     */
    public ReportItem reportData;

    /**
     * True from a successful submit until the confirmation dialog is dismissed. It is written in
     * onSaveInstanceState and read back in onViewCreated.
     */
    public boolean dialogOpened;

    /**
     * Either field may be null when the inflated layout lacks that view. The focus code and the
     * submit handler check the variant field for null before using it.
     */
    public EditText variantEdit;
    public EditText commentEdit;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle arguments = getArguments();

            appId = arguments.getInt("AppID");
            rulesData = arguments.containsKey("rulesData") ? (WordDetail) arguments.getSerializable("rulesData") : null;
            wpDescription = arguments.containsKey("wpDescription") ? arguments.getParcelable("wpDescription") : null;
            reportData = (ReportItem) arguments.getSerializable("reportData");
        }
        // Types for which isResourceType is true (7, 8, 9 and 15) get the resources layout; every
        // other type, and a missing reportData, get the plain layout.
        return inflater.inflate(reportData == null || !isResourceType(reportData.getType()) ? R.layout.report_wp_item_fragment : R.layout.report_wp_item_resources_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("dialogIsOpened", dialogOpened);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();

        if (savedInstanceState != null) {
            dialogOpened = savedInstanceState.getBoolean("dialogIsOpened", false);
        }

        TextView titleTxtView = view.findViewById(R.id.title_txt);
        View backButton = view.findViewById(R.id.back_btn);
        LinearLayout submitBtn = view.findViewById(R.id.submitBtn);
        variantEdit = view.findViewById(R.id.yourVariantEdit);
        commentEdit = view.findViewById(R.id.commentEdit);

        // getTitleResId is used directly as a string resource id for the title.
        titleTxtView.setText(reportData.getTitleResId());

        new ClickHelper(backButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                returnToReportList();
                return false;
            }
        });

        // Focus and the soft keyboard go to the variant field when the layout has one, otherwise
        // to the comment field. The else branch assumes commentEdit exists.
        if (variantEdit != null) {
            variantEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(variantEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            commentEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        new ClickHelper(submitBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // If validation fails, the empty field shakes and nothing is sent.
                boolean isInputValid = validateInputs(isResourceType(getReportItem().getType()), getVariantEdit(), getCommentEdit());
                if (isInputValid) {
                    AppUtils.hideKeyboard(getActivity());
                    // A field missing from the layout becomes null here; submitReport then sends
                    // it as an empty string.
                    String variant = getVariantEdit() != null ? getVariantEdit().getText().toString() : null;
                    String comment = getCommentEdit() != null ? getCommentEdit().getText().toString() : null;
                    int id = getReportItem().getItemId();
                    submitReport(variant, comment, id);
                }
                return false;
            }
        });

        // Shows the confirmation again after recreation when a submit succeeded but the dialog had
        // not yet been dismissed.
        if (dialogOpened) {
            openConfirmDialog();
        }
    }

    // Resource items need only a comment; other items need both a variant and a comment
    public final boolean validateInputs(boolean isResourceType, EditText variantEdit, EditText commentEdit) {
        // A new shake animation is built on each call: the bounce animation at 300 ms with
        // ElasticInterpolator(0.2f, 15). Checks stop at the first empty field, so with both fields
        // empty on a non-resource item only the variant field shakes.
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce);
        shakeAnimation.setDuration(300);
        ElasticInterpolator elasticInterpolator = new ElasticInterpolator(0.2f, 15);
        shakeAnimation.setInterpolator(elasticInterpolator);
        if (isResourceType) {
            if (commentEdit.getText().toString().isEmpty()) {
                commentEdit.startAnimation(shakeAnimation);
            } else {
                return true;
            }
        } else {
            if (variantEdit.getText().toString().isEmpty()) {
                variantEdit.startAnimation(shakeAnimation);
            } else {
                if (commentEdit.getText().toString().isEmpty()) {
                    commentEdit.startAnimation(shakeAnimation);
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public void returnToReportList() {
        // The keyboard is hidden first, so it does not stay open over the list that replaces this
        // form.
        AppUtils.hideKeyboard((Activity) context);
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("AppID", appId);
            bundle.putSerializable("rulesData", rulesData);
            bundle.putParcelable("wpDescription", wpDescription);

            Fragment fragment = new ReportFragment();
            fragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = ((context instanceof AbstractActivity) ? (AbstractActivity) context : (MainActivity) context).getSupportFragmentManager().beginTransaction();
            // An enter animation of 0 shows the new list without animation; the exit slide
            // direction flips when the native language is right-to-left.
            fragmentTransaction.setCustomAnimations(0, AppUtils.isNativeLanguageRtl(context) ? R.animator.slide_out_to_left : R.animator.slide_out_to_right);
            // replace discards this form, and the new ReportFragment rebuilds its rows from the
            // bundle.
            fragmentTransaction.replace(R.id.popup_menu_container, fragment, "rapportFragment").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same connectivity gate as ReportFragment. item_id comes from the caller, while the
     * language and category come from reportData's type. For example, type 101 sends
     * reported_language from getCurrentIndex with what_reported 1, and type 7 sends getLanguageId2
     * with what_reported 7.
     */
    public final void submitReport(String variant, String comment, int item_id) {
        if (AppUtils.getSdkVersionValue(context) != 0) {
            DelayedProgressDialog progress = new DelayedProgressDialog();
            // The progress dialog is shown before the call and dismissed in the completion
            // listener, whether the call succeeds or fails.
            progress.show2(context);

            int reportedLanguage = languageForType(reportData.getType());
            int whatReported = mapReportType(reportData.getType());

            Map<String, Object> params = new HashMap<>();
            params.put("project", appId);
            params.put("item_id", item_id);
            params.put("native_language", AppUtils.getCurrentIndex(context));
            params.put("reported_language", reportedLanguage);
            params.put("what_reported", whatReported);
            // Null inputs are replaced by empty strings, so every parameter key is sent with a
            // value.
            params.put("user_variant", variant != null ? variant : "");
            params.put("user_comment", comment != null ? comment : "");

            com.google.firebase.functions.FirebaseFunctions apiClient = com.google.firebase.functions.FirebaseFunctions.getInstance();
            String text = "project: " + appId + "\n" +
                    "item_id: " + item_id + "\n" +
                    "native_language: " + AppUtils.getCurrentIndex(context) + "\n" +
                    "reported_language: " + reportedLanguage + "\n" +
                    "what_reported: " + whatReported + "\n" +
                    "user_variant: " + (variant == null ? "" : variant) + "\n" +
                    "user_comment: " + (comment == null ? "" : comment);
            // The result arrives asynchronously. A failure shows an error dialog with the
            // exception as the message argument. On success, dialogOpened is set before the
            // confirmation opens, so a recreation in between shows it again.
            apiClient.getHttpsCallable("REPORT_reportmistake")
                    .call(params)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                            progress.dismiss();
                            if (!task.isSuccessful()) {
                                String text = "getException: " + task.getException();
                                new InfoDialog().showInfo(context, context.getResources().getString(R.string.dialog_wrong_title), context.getResources().getString(R.string.dialog_wrong_message, task.getException()));
                            } else {
                                dialogOpened = true;
                                openConfirmDialog();
                                if (task.getResult() != null && task.getResult().getData() != null) {
                                    String text = "upload: " + task.getResult().getData().toString();
                                }
                            }
                        }
                    });
        } else {
            new InfoDialog().showInfo(context, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
        }
    }

    // Both translation item types are reported as type 1
    public final int mapReportType(int type) {
        // Every other type is sent unchanged; for example, 15 stays 15 and 102 becomes 1.
        switch (type) {
            case 101:
            case 102:
                return 1;
            default:
                return type;
        }
    }

    // Types 8, 9 and 101 are reported in the native language
    public final int languageForType(int type) {
        // Every other type uses the course-side id from getLanguageId2; for example, 102 and 2 go
        // there, while 101 does not.
        switch (type) {
            case 8:
            case 9:
            case 101:
                return AppUtils.getCurrentIndex(context);
            default:
                return AppUtils.getLanguageId2(context);
        }
    }

    /**
     * Dismissing the dialog clears dialogOpened and returns to the list, so closing the
     * confirmation always leaves this form.
     */
    public final void openConfirmDialog() {
        ImageInfoDialog dialog = new ImageInfoDialog();
        dialog.showImageInfo(context, R.drawable.ic_report_sent, null, context.getResources().getString(R.string.dialog_report));
        dialog.setListener(new ImageInfoDialog.ImageInfoListener() {
            @Override
            public void onDismiss() {
                dialogOpened = false;
                returnToReportList();
            }
        });
    }

    public final boolean isResourceType(int type) {
        // These four types select the resources layout and the comment-only rule in
        // validateInputs.
        return type == 8 || type == 7 || type == 9 || type == 15;
    }

    /**
     * Used by the submit listener to read the current item and fields at click time.
     */
    private ReportItem getReportItem() {
        return reportData;
    }

    private EditText getVariantEdit() {
        return variantEdit;
    }

    private EditText getCommentEdit() {
        return commentEdit;
    }
}
