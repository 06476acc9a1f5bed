/*
 * Tracks an app-invite referral through one preference string, read and written with
 * AppPreferences.getReferUserId and setReferUserId. That string holds either a referrer id or one
 * of the states "not_referred", "referred_not_informed", "referred" or "error_<code>".
 * claimReferralReward sends the claim to the "referallink" callable function, rewrites the state
 * from its answer and then calls the registered SuccessListener. syncReward keeps a Realtime
 * Database listener on the signed-in user's cg/rf node and credits reward counts beyond those
 * already counted. shareInviteLink builds a short dynamic link carrying the user's id and opens a
 * share chooser with it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvotix.french6000.R;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import org.greenrobot.eventbus.EventBus;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.dynamiclinks.DynamicLink;
import app.dashboard3.BaseSignInActivity;
import app.dialog.InfoDialog;
import app.model4.NavigationEvent;
import com.google.firebase.auth.FirebaseUser;

/**
 * Instances keep only the listener holder; the referral state lives in preferences, and the reward
 * listener lives in static fields shared by every instance.
 */
public class ReferralManager {

    /**
     * Called after a claim answer carrying either a reward or an error code; a failed call, or an
     * answer with neither, does not reach it.
     */
    public interface SuccessListener {
        void onSuccess();
    }

    /**
     * Created lazily by getHolder; claimReferralReward reads the holder field directly, so a
     * listener is reached only after setSuccessListener or getHolder has created the holder.
     */
    public static class ListenerHolder {
        private SuccessListener listener;
    }

    private ReferralManager.ListenerHolder holder;
    /**
     * The state written when a claim is rewarded; isNotInformed matches it, and isValidStatus
     * rejects it as a referrer id.
     */
    public final String defaultStatus = "referred_not_informed";

    public final ReferralManager.ListenerHolder getHolder() {
        if (holder != null) {
            return holder;
        } else {
            holder = new ReferralManager.ListenerHolder();
            return holder;
        }
    }

    public void setSuccessListener(ReferralManager.SuccessListener listener) {
        getHolder().listener = listener;
    }

    /**
     * Recovers the code that markError stored: "error_42" becomes "42" once the prefix is removed
     * and parses to 42. Any other state, a missing one, or a remainder that does not parse gives
     * -1, because the parse exception is swallowed.
     */
    public int getErrorCode(Context context) {
        // -1 - no error
        int res = -1;
        try {
            String code = AppPreferences.getReferUserId(context);
            if (code != null && code.contains("error_")) {
                res = Integer.parseInt(code.replace("error_", ""));
            }
        } catch (Exception e) {

        }
        return res;
    }

    /** The node and live listener of the last syncReward, removed by the next call. */
    private static DatabaseReference rewardRef;
    /**
     * Static, so the one-listener rule spans every ReferralManager instance, not just this one.
     */
    private static ValueEventListener rewardListener;

    /**
     * Requires context to be a BaseSignInActivity, since it is cast unconditionally; with no
     * signed-in user it returns without touching any listener an earlier call attached.
     */
    public void syncReward(Context context) {
        BaseSignInActivity activity = (BaseSignInActivity) context;
        FirebaseUser user = activity.getCurrentUser();
        if (user != null) {
            DatabaseReference userInfoRef = FirebaseDatabase.getInstance()
                    .getReference("v1")
                    .child("users")
                    .child(AppUtils.getUserDocId(user))
                    .child("cg")
                    .child("rf");
            // Stays attached and runs again on every change under cg/rf, not just once. The one an
            // earlier call added is removed first.
            if (rewardRef != null) rewardRef.removeEventListener(rewardListener);
            rewardRef = userInfoRef;
            rewardListener = userInfoRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Snapshots arriving while canShowOffer is false are ignored entirely, so
                    // neither the credit nor the stored total changes until a later change fires.
                    if (AppUtils.canShowOffer(context)) {
                        dataSnapshot.toString();
                        if (dataSnapshot.getValue() != null) {
                            // rt is the server's total of rewards and rv the number already
                            // credited; a missing child counts as 0, and both are parsed from
                            // their string form.
                            int referCountServer = dataSnapshot.child("rt").getValue() != null ? Integer.parseInt(String.valueOf(dataSnapshot.child("rt").getValue())) : 0;
                            int referCountLocal = dataSnapshot.child("rv").getValue() != null ? Integer.parseInt(String.valueOf(dataSnapshot.child("rv").getValue())) : 0;
                            if (referCountServer > referCountLocal) {
                                // credit the new rewards locally and mark them as counted on the server
                                int deltaCount = referCountServer - referCountLocal;
                                // Example: rt 5 and rv 3 adds 2 locally; writing rv back to 5
                                // fires this listener again, and that pass finds rt equal to rv
                                // and adds nothing.
                                AppPreferences.addReferredCount(context, deltaCount);
                                Map<String, Object> map = new HashMap<>();
                                map.put("/rv/", referCountServer);
                                userInfoRef.updateChildren(map);
                                // Posted only when new rewards were credited, after the local
                                // count has changed.
                                EventBus.getDefault().post(new NavigationEvent(17));
                            }
                            // Runs even when nothing new was credited, so the stored total follows
                            // rt, including when rt is below rv.
                            AppPreferences.setReferredTotalCount(context, referCountServer);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError e) {
                    new StringBuilder().append("settings: onCancelled ").append(e.getCode()).append(" ").append(e.getMessage());
                }
            });
        }
    }

    /**
     * A string counts as a referrer id only if it is none of the three fixed states (compared
     * ignoring case) and has no "error_" in it; calling this with null throws, so callers check
     * for null first.
     */
    public final boolean isValidStatus(String status) {
        return !status.equalsIgnoreCase("not_referred") &&
                !status.equalsIgnoreCase("referred_not_informed") &&
                !status.equalsIgnoreCase("referred") &&
                !status.contains("error_");
    }

    /**
     * Sends referrerID and rewardID to the "referallink" function. An answer with a "reward" key
     * sets the state to defaultStatus. Any other non-null answer sets "referred" and, when it
     * carries error.code, then "error_<code>" for getErrorCode to read back. A failed call changes
     * no state and shows the exception text in an InfoDialog.
     */
    public void claimReferralReward(Context context, String referrerID, String rewardID) {
        Map<String, Object> param = new HashMap<>();
        param.put("referralUserId", referrerID);
        param.put("rewardAmount", rewardID);
        FirebaseFunctions.getInstance().getHttpsCallable("referallink").call(param)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            if(task.getResult().getData() != null) {
                                task.getResult().getData().toString();
                                HashMap<String, Object> answer = (HashMap) task.getResult().getData();
                                if (answer != null && answer.containsKey("reward")) {
                                    markReferredNotInformed(context);
                                    if (holder != null) {
                                        holder.listener.onSuccess();
                                    }
                                } else {
                                    // Written before the error check, so an answer with neither a
                                    // reward nor an error code leaves the state at "referred".
                                    markReferred(context);
                                    if (answer != null && answer.containsKey("error")) {
                                        HashMap<String, Object> error = (HashMap) answer.get("error");
                                        if (error != null && error.containsKey("code")) {
                                            // For an error of {code: 3} the state becomes
                                            // "error_3", overwriting the "referred" set just
                                            // above.
                                            markError(context, Integer.parseInt(String.valueOf(error.get("code"))));
                                            if (holder != null) {
                                                holder.listener.onSuccess();
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            Exception e = task.getException();
                            if (e != null) {
                                InfoDialog dialog = new InfoDialog();
                                dialog.showInfo(context,
                                        context.getResources().getString(R.string.dialog_wrong_title),
                                        e.toString());
                            }
                        }
                    }
                });
    }

    /**
     * Once stored, the value fails isValidStatus, so isReferAvailable turns false, and
     * getErrorCode returns code.
     */
    public void markError(Context context, int code) {
        AppPreferences.setReferUserId(context, "error_" + String.valueOf(code));
    }

    public String getReferUserId(Context context) {
        return AppPreferences.getReferUserId(context);
    }

    /**
     * True only when the stored string is non-null and isValidStatus accepts it, i.e. it holds a
     * referrer id rather than a fixed state or an error.
     */
    public boolean isReferAvailable(Context context) {
        String refUserId = AppPreferences.getReferUserId(context);
        new StringBuilder().append("referIsAvailable: ").append(refUserId).append(" ").append(refUserId != null && isValidStatus(refUserId));
        return refUserId != null && isValidStatus(refUserId);
    }

    /**
     * Case-insensitive match with defaultStatus, the state a rewarded claim leaves behind.
     */
    public boolean isNotInformed(Context context) {
        String refUserId = AppPreferences.getReferUserId(context);
        return refUserId != null && refUserId.equalsIgnoreCase(defaultStatus);
    }

    public void setReferredStatus(Context context) {
        // Unlike markReferred, stores "referred" without calling logReferee.
        AppPreferences.setReferUserId(context, "referred");
    }

    /**
     * logReferee runs only when context is a BaseSignInActivity; the state is written either way.
     */
    public void markReferred(Context context) {
        if (context instanceof BaseSignInActivity)
            ((BaseSignInActivity) context).logReferee();
        AppPreferences.setReferUserId(context, "referred");
    }

    public void markReferredNotInformed(Context context) {
        if (context instanceof BaseSignInActivity)
            ((BaseSignInActivity) context).logReferee();
        AppPreferences.setReferUserId(context, defaultStatus);
    }

    /**
     * Accepts any string, including a referrer id, which isReferAvailable will then report as
     * available.
     */
    public void setStatus(Context context, String status) {
        AppPreferences.setReferUserId(context, status);
    }

    /**
     * Builds a short dynamic link whose deep link carries userId in the invitedby query parameter,
     * then shares a message containing that short link. The request is asynchronous: failure shows
     * an InfoDialog with the exception text, and success opens the chooser. With withResult set,
     * the chooser is started for a result with request code 888, which needs context to be an
     * Activity.
     */
    public void shareInviteLink(Context context, String userId, boolean withResult) {

        Uri imageUrl = Uri.parse("https://static.vocabapp.example/app/resources/app_logo.png");
        Uri dynamicUrl = Uri.parse("https://www.vocabapp.example/invitation/?invitedby=" + userId);

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(dynamicUrl)
                .setDomainUriPrefix("https://share.vocabapp.example")
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(context.getResources().getString(R.string.rf_lk_tit))
                                .setDescription(context.getResources().getString(R.string.rf_lk_desc))
                                .setImageUrl(imageUrl)
                                .build())
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(context.getPackageName())
                                .setMinimumVersion(145)
                                .build()
                )
                .setGoogleAnalyticsParameters(
                        new DynamicLink.GoogleAnalyticsParameters.Builder()
                                .setCampaign("App Invite")
                                .setMedium("Language_" + AppUtils.getLanguageId2(context))
                                .setSource("Invite")
                                .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.vocabapp.languages.all")
                        .setAppStoreId("APP_STORE_ID")
                        .setCustomScheme("vocablanguages")
                        .build())
                .setItunesConnectAnalyticsParameters(
                        new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                                .setProviderToken("ANALYTICS_ID")
                                .setCampaignToken("invite_android")
                                .build())
                .buildShortDynamicLink()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        new StringBuilder().append("1: ").append(e.getMessage());
                        InfoDialog dialog = new InfoDialog();
                        dialog.showInfo(context,
                                context.getResources().getString(R.string.dialog_wrong_title),
                                e.toString());
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink shortDynamicLink) {
                        // The short link is shared. When it is null, no
                        // share sheet opens.
                        Uri Url = shortDynamicLink.getShortLink();
                        if (Url != null) {
                            try {
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("text/plain");

                                String title = context.getResources().getString(R.string.share_app_refer_title);
                                // The short link is passed as the format argument of
                                // share_app_refer_message, so that string's placeholder receives
                                // it.
                                String message = context.getResources().getString(R.string.share_app_refer_message, Url.toString());

                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                                if (withResult) {
                                    ((Activity) context).startActivityForResult(
                                            Intent.createChooser(shareIntent, context.getResources().getString(R.string.more_menu_item_share)), 888);
                                } else {
                                    context.startActivity(
                                            Intent.createChooser(shareIntent, context.getResources().getString(R.string.more_menu_item_share)));
                                }
                            } catch (Exception e) {
                                // Reached when starting the chooser throws, for example when
                                // withResult is set but context is not an Activity; nothing is
                                // shown to the user.
                                new StringBuilder().append("2: ").append(e.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * The id of the user who invited this one.
     */
    public String getStatus(Context context) {
        // Returns the same raw stored string as getReferUserId, which may be a referrer id, one of
        // the fixed states or an "error_<code>" value.
        return getReferUserId(context);
    }
}
