/*
 * Builds the share screen. It inflates a frame and swaps in one of two content layouts, chosen by
 * whether the user is subscribed. It then wires the share button and, for non-subscribed users, a
 * sign-in button. Subscribed users see their referral code and friend count and share an invite
 * link through ReferralManager. Everyone else gets a plain-text Android chooser that carries a
 * store link built from the package name. Each share is logged through BaseSignInActivity.
 * onResume re-arms a back-key handler on the root view that dispatches menu action 16, the same id
 * passed to setupMoreMenu.
 */
package app.menu2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norvotix.french6000.R;

import app.dashboard3.BaseSignInActivity;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import app.util.ReferralManager;
import org.greenrobot.eventbus.EventBus;

public class ShareFragment extends MoreMenuFragment4{
    /**
     * Wires only the sign-in layout's button, so it is called only on the non-subscribed branch. A
     * tap first dispatches action 16, as the back key does. It then posts NavigationEvent(18) 300
     * ms later through a Handler on the current thread's looper, so the two steps never run in the
     * same frame.
     */
    public final void setupSignInButton(View sharedLoggedView) {
        LinearLayout signInBtn = sharedLoggedView.findViewById(R.id.signInBtn);
        if(signInBtn != null){
            new ClickHelper(signInBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    dispatchAction(16);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new NavigationEvent(18));
                        }
                    }, 300);
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_share_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackKey();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getContext() == null){
            return;
        }

        setupMoreMenu(16);

        LinearLayout shareBtn = view.findViewById(R.id.shareButton);
        if(shareBtn != null){
            new ClickHelper(shareBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    shareApp();
                    return false;
                }
            });
        }

        // If the inflater service is unavailable, the method stops here, leaving the content area
        // with whatever the base layout holds.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater == null){
            return;
        }

        LinearLayout contentView = view.findViewById(R.id.contentParent);
        // Subscription is read here to pick the layout and read again below to pick the binding.
        // Both checks call the same AppUtils.isSubscribed, so the layout and its binding stay
        // matched.
        View sharedLoggedView = inflater.inflate(AppUtils.isSubscribed(getContext()) ? R.layout.share_logged_layout : R.layout.share_not_logged_layout,null, false);

        // Clearing first keeps exactly one content view in contentParent, even if the view is
        // created again.
        contentView.removeAllViews();
        contentView.addView(sharedLoggedView);

        if(AppUtils.isSubscribed(getContext())){
            // The full root view is passed, not sharedLoggedView, so the logged-in ids are found
            // anywhere in the fragment's hierarchy.
            bindLoggedInfo(view);
        } else {
            setupSignInButton(sharedLoggedView);
            // The share button's label is reset only on the non-subscribed branch. The subscribed
            // layout keeps whatever text the layout defines.
            TextView shareTxt = view.findViewById(R.id.buttonShareTxt);
            if(shareTxt != null){
                shareTxt.setText(getResources().getString(R.string.more_menu_item_share));
            }
        }
    }

    public final void shareApp() {
        if(getActivity() == null){
            return;
        }

        // Subscribed users share a referral invite keyed by their user document id, then log
        // "Share and Earn" and return without building the plain chooser.
        if(AppUtils.isSubscribed(getActivity())){
            ReferralManager manager = new ReferralManager();
            manager.shareInviteLink(getActivity(), AppUtils.getUserDocId(((BaseSignInActivity) getActivity()).getCurrentUser()), false);

            if(getActivity() instanceof BaseSignInActivity){
                ((BaseSignInActivity)getActivity()).logShare("Share and Earn");
            }

            return;
        }

        final String appPackageName = getActivity().getPackageName();

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareSubject = getActivity().getResources().getString(R.string.share_app_title);
            // The message format receives one argument: the store listing address for this app's
            // package name.
            String shareBody = getActivity().getResources().getString(R.string.share_app_message, "https://play.google.com/store/apps/details?id=" + appPackageName);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // Any exception from building or launching the chooser is caught and ignored, so the
            // "Share App" log below still runs.
            startActivity(Intent.createChooser(sharingIntent, getActivity().getResources().getString(R.string.more_menu_item_share)));
        } catch (Exception e) {

        }

        if(getActivity() instanceof BaseSignInActivity){
            ((BaseSignInActivity)getActivity()).logShare("Share App");
        }
    }

    public final void setupBackKey() {
        if(getView() == null){
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one back press dispatches once. ACTION_DOWN
                // returns false and is left to the system.
                if (event.getAction() != KeyEvent.ACTION_UP){
                    return false;
                }

                switch(keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dispatchAction(16);
                        return true;
                }

                return false;
            }
        } );
    }

    public final void bindLoggedInfo(View rootView) {
        if(getContext() == null){
            return;
        }

        ImageView iconImg = rootView.findViewById(R.id.iconImg);
        TextView infoLogged = rootView.findViewById(R.id.messageLogged);

        ConfigFactory configFactory = new ConfigFactory();

        String referralCode = configFactory.getReferralCode(getContext());

        TextView numberStatus = rootView.findViewById(R.id.friendsCount);

        // The referral code is passed twice because the string format takes it in two
        // placeholders.
        String message = getResources().getString(R.string.more_menu_share_earn_logged_message, referralCode, referralCode);
        infoLogged.setText(message);

        int referrals = AppPreferences.getFriendsCount(getContext());

        if(iconImg != null) {
            AppUtils.tintDrawableForTheme(getContext(), iconImg.getDrawable());
        }

        // The friend count comes from local preferences, not from the referral service, and is
        // shown as a plain integer.
        numberStatus.setText(String.valueOf(referrals));
    }
}
