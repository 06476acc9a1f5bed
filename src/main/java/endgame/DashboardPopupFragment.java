/*
 * Shows a notification popup over the dashboard. The view is inflated with a text direction taken
 * from the current language, then a RecyclerView is filled with notification items read through
 * AppUtils. Items that repeat the same type and action are dropped, and a single fixed item is
 * shown when there are none. Adapter button callbacks either post navigation or course events on
 * the EventBus, record an earning value and a tracking event, or open an outside page. The last
 * action is kept in pendingAction so onResume can show a reward dialog on return. Closing, by the
 * back key or the back button, posts an event and removes whatever fragment sits in the popup
 * container.
 */
package endgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alerts.NotificationAdapter;
import app.dialog.RewardDialog;
import app.model4.NavigationEvent;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;

import app.events.CourseEvent;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import notifications.NotificationItem;

import org.greenrobot.eventbus.EventBus;

public class DashboardPopupFragment extends Fragment {

    /**
     * Weak reference to the hosting activity. It is set in onCreateView and cleared in onDestroy,
     * and most callbacks check it for null before use.
     */
    public WeakReference<Context> contextRef;
    public NotificationAdapter adapter;
    public RecyclerView recyclerView;
    public LottieAnimationView loadingAnimation;
    /**
     * Last action code passed to onActionClick, with -1 meaning none. onResume reads it once and
     * resets it, so one action yields at most one reward dialog.
     */
    public int pendingAction = -1;
    /**
     * Content URI held for deletion. replaceUri deletes the held one through the content resolver
     * before storing a new value.
     */
    public Uri pendingUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here because the fragment manager attaches
        // the returned view itself.
        View v = inflater.inflate(R.layout.dashboard_popup_menu_layout, container, false);
        //check if right-to-left layout is needed
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            // Set explicitly so the popup does not inherit a direction from its parent.
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        //if not null, set context
        if (getActivity() != null)
            contextRef = new WeakReference<Context>(getActivity());
        return v;
    }

    @Override
    public void onDestroy() {
        // Deletes any held content URI. A null argument stores nothing new.
        replaceUri(null);
        hideLoading();
        // Views and adapter are released so the destroyed fragment keeps no references to them.
        contextRef = null;
        loadingAnimation = null;
        recyclerView = null;
        adapter = null;
        // Notifies EventBus subscribers with navigation code 25 each time the fragment is
        // destroyed, before the superclass call.
        EventBus.getDefault().post(new NavigationEvent(25));
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action is copied and reset before the check, so a later resume does not repeat the
        // dialog. For example, tapping action 8 sets pendingAction to 8 and the share screen
        // pauses the fragment. On return ww is true and one RewardDialog is shown.
        int pdAction = pendingAction;
        boolean ww = (pdAction == 7 || pdAction == 8 || pdAction == 9);
        pendingAction = -1;
        if (ww && contextRef != null){
            RewardDialog customDialog = new RewardDialog(getActivity());
            customDialog.show();
        }

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus to receive key events,
            // or the back key listener would never fire.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of BACK is consumed, so one press closes the popup once.
                    // Every other key and action returns false and is passed on.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closePopup();
                            return true;
                        }

                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView, so contextRef is already set when setupViews reads it.
        setupViews(view);
    }

    /**
     * Deletes the currently held content URI, if any, then stores newValue when it is non-null. A
     * null argument only deletes.
     */
    public final void replaceUri(Uri newValue){
        if(getActivity() != null && pendingUri != null){
            try{
                // The application context's resolver is used, and any exception is swallowed so a
                // failed delete does not reach the caller.
                getActivity().getApplicationContext().getContentResolver().delete(pendingUri, null, null);
            }catch (Exception ignored){}
        }

        if(newValue != null )
            pendingUri = newValue;
    }

    /**
     * Posts navigation code 7 first. It then removes the fragment in the popup container with
     * slide animations, but only when a fragment tagged dashboard_notification_fragment is
     * registered with the manager.
     */
    public final void closePopup(){
        EventBus.getDefault().post(new NavigationEvent(7));
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

            Fragment fragment = fragmentManager.findFragmentById(R.id.popup_menu_container);

            boolean inBackStack = (fragmentManager.findFragmentByTag("dashboard_notification_fragment") != null);
            if (inBackStack) {
                if (fragment != null) {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state, at the cost of the change being lost if that state is
                    // restored.
                    ft.remove(fragment).commitAllowingStateLoss();
                }
            }
        }
    }


    /**
     * Builds the adapter's rows. With no context, or a null or empty list, the result is one fixed
     * item. Otherwise notifications are copied in order, skipping any whose type and action both
     * match a row already kept. For example, (type 2, action 5), (2, 5), (3, 5) yields (2, 5), (3,
     * 5).
     */
    public final ArrayList<NotificationItem> buildItems(){
        ArrayList<NotificationItem> items = new ArrayList<>();

        ArrayList<NotificationItem> notificationsItems = null;
        if (contextRef != null){
            notificationsItems = AppUtils.getNotifications(contextRef.get());
        }

        if (notificationsItems == null || notificationsItems.isEmpty()) {
            NotificationItem notificationItem = new NotificationItem(1, 1, 0, null, null);
            items.add(notificationItem);
        } else {
            //check for duplicates
            for (int i = 0; i < notificationsItems.size(); i++) {
                boolean isValidNotification = true;

                //check for duplicates only if list is not empty
                if (!items.isEmpty()) {
                    for (NotificationItem notificationItem : items) {
                        if (notificationItem.getType() == notificationsItems.get(i).getType() && notificationItem.getAction() == notificationsItems.get(i).getAction()) {
                            isValidNotification = false;
                            break;
                        }
                    }
                }

                if (isValidNotification)
                    items.add(notificationsItems.get(i));
            }

        }
        return items;
    }

    /**
     * Hides the Lottie view and stops its animation. It does nothing once onDestroy has released
     * the view.
     */
    public final void hideLoading(){
        if(loadingAnimation != null) {
            loadingAnimation.setVisibility(View.INVISIBLE);
            loadingAnimation.cancelAnimation();
        }
    }

    /**
     * Binds the list and loading views, fills the adapter from buildItems and wires the adapter
     * and back button callbacks. It calls contextRef.get() directly, so onCreateView must have run
     * with an attached activity.
     */
    public final void setupViews(View view) {
        recyclerView = view.findViewById(R.id.notif_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(contextRef.get()));

        loadingAnimation = view.findViewById(R.id.loadingLottie);
        if(loadingAnimation != null){
            // The loading animation is loaded from the pizza_loading.json asset but starts hidden.
            loadingAnimation.setVisibility(View.INVISIBLE);
            loadingAnimation.setAnimation("pizza_loading.json");
        }

        adapter = new NotificationAdapter(contextRef.get(), buildItems());

        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that item changes never change its own size, which lets it skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);
        // Adds a decoration that paints over the gap left while rows animate.
        addDivider(recyclerView);


        //set adapter listener
        adapter.setListener(new NotificationAdapter.NotificationListener() {
            @Override
            public void onFirstButtonClick(int action) {
                switch (action){
                    case 2:
                        EventBus.getDefault().post(new NavigationEvent(0));
                        break;
                    case 5:
                        EventBus.getDefault().post(new CourseEvent(1));
                        break;
                    case 9:
                        if (contextRef != null){
                            AppPreferences.setInsFollowEarning(contextRef.get(), 1);
                            new Tracker().logEvent(contextRef.get(), "il", 1);
                        }
                        break;
                    case 8:
                        if (contextRef != null){
                            AppPreferences.setFbShareEarning(contextRef.get(), 1);
                            new Tracker().logEvent(contextRef.get(), "fh", 1);
                        }
                        break;
                    case 7:
                        if (contextRef != null){
                            AppPreferences.setFbLikeEarning(contextRef.get(), 1);
                            new Tracker().logEvent(contextRef.get(), "fl", 1);
                        }
                        break;
                }
            }

            @Override
            public void onSecondButtonClick(int action) {
                switch (action){
                    case 3:
                        closePopup();
                        EventBus.getDefault().post(new NavigationEvent(1, 12, 1));
                        break;
                    case 4:
                        closePopup();
                        EventBus.getDefault().post(new NavigationEvent(1, 12, 2));
                        break;
                    case 5:
                        EventBus.getDefault().post(new CourseEvent(1));
                        break;
                    case 2:
                        closePopup();
                        EventBus.getDefault().post(new NavigationEvent(1));
                        break;
                }

            }

            @Override
            public void onActionClick(int action) {
                pendingAction = action;
                Exception e;
                switch (action) {
                    case 9:
                        if (contextRef != null) {
                            AppPreferences.setInsFollowEarning(contextRef.get(), 1);
                            new Tracker().logEvent(contextRef.get(), "il", 1);
                            String link = "https://www.instagram.com/example_account/";
                            Uri uri = Uri.parse(link);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            i.setPackage("com.instagram.android");
                            //try the app first, then fall back to the browser
                            try {
                                // With the package set, startActivity throws
                                // ActivityNotFoundException if that app is not installed. The
                                // catch then retries the same URI with no package, so any browser
                                // can handle it.
                                contextRef.get().startActivity(i);
                            } catch (ActivityNotFoundException activityNotFoundException) {
                                try {
                                    contextRef.get().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                } catch (ActivityNotFoundException browserException) {
                                    e = browserException;
                                }
                            } catch (Exception ex) {
                                e = ex;
                            }
                        }
                        break;
                    case 8:
                        // Sharing needs the activity itself, so this case also requires
                        // getActivity to be non-null.
                        if (contextRef != null && getActivity() != null) {
                            AppPreferences.setFbShareEarning(contextRef.get(), 1);
                            new Tracker().logEvent(contextRef.get(), "fh", 1);
                            AppUtils.shareApp(getActivity());
                        }
                        break;
                    case 7:

                        try {
                            if (contextRef != null) {
                                AppPreferences.setFbLikeEarning(contextRef.get(), 1);
                                new Tracker().logEvent(contextRef.get(), "fl", 1);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(util.AppUtils.getFacebookPageURL(contextRef.get())));
                                // Any exception from parsing or starting the URL, including no
                                // matching handler, is caught below, so the tap has no visible
                                // failure.
                                contextRef.get().startActivity(browserIntent);
                            }

                        } catch (Exception ex) {
                            e = ex;
                        }

                        break;
                }
            }
        });
        LinearLayout buttonBack = view.findViewById(R.id.buttonBack);
        // The on-screen back button closes the popup the same way as the hardware back key.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

    }



    /**
     * Adds a decoration that, while the item animator runs, fills the strip between rows moving
     * toward each other with a transparent drawable. For example, this happens after a row is
     * removed.
     */
    public final void addDivider(RecyclerView recyclerView){
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // The drawable is created lazily on the first onDraw, and initialized guards that
            // one-time setup.
            public Drawable divider;
            public boolean initialized;

            public final void initDivider() {
                divider = new ColorDrawable(Color.TRANSPARENT);

                initialized = true;
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                if (!initialized) {
                    initDivider();
                }

                // When no layout manager is set or no item animation is running, only the default
                // drawing happens.
                if (parent.getLayoutManager() == null || parent.getItemAnimator() == null || !parent.getItemAnimator().isRunning()) {
                    super.onDraw(canvas, parent, state);
                    return;
                }

                View lastViewComingDown = null;
                View firstViewComingUp = null;

                int left = 0;
                int right = parent.getWidth();

                int top = 0;
                int bottom = 0;

                // Children are scanned in layout order. The last one with negative translation is
                // still moving down into place, and the first one with positive translation is
                // moving up. Together they mark the edges of the gap.
                int childCount = parent.getLayoutManager().getChildCount();

                for (int i = 0; i < childCount; i++) {
                    View child = parent.getLayoutManager().getChildAt(i);

                    if (child == null) continue;

                    if (child.getTranslationY() < 0) {
                        lastViewComingDown = child;
                    } else if (child.getTranslationY() > 0) {
                        if (firstViewComingUp == null) {
                            firstViewComingUp = child;
                        }
                    }
                }

                // For example, a row above has bottom 300 and translationY -100, and a row below
                // has top 400 and translationY 50. The gap is then drawn from 200 to 450.
                if (lastViewComingDown != null && firstViewComingUp != null) {
                    // views are coming down AND going up to fill the void
                    top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                    bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                }else if (lastViewComingDown != null) {
                    // views are going down to fill the void
                    top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                    // Only rows above are moving, so the gap runs from their drawn bottom down to
                    // their final bottom.
                    bottom = lastViewComingDown.getBottom();
                }else if (firstViewComingUp != null) {
                    // views are coming up to fill the void
                    top = firstViewComingUp.getTop();
                    // Only rows below are moving, so the gap runs from their final top down to
                    // their drawn top.
                    bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                }

                // When no child is translated, top and bottom stay 0 and the bounds are empty, so
                // nothing visible is drawn.
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

                super.onDraw(canvas, parent, state);
            }
        });
    }
}
