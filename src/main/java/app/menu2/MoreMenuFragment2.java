/*
 * Shows the first menu list. buildMoreItems assembles its entries, some of them only under
 * subscription, build or preference conditions, and onViewCreated binds them to a RecyclerView
 * whose click listener decides what each entry does. Most choices are forwarded as EventBus posts,
 * either a NavigationEvent or a Checkpoint carrying sessionId. The rest open the store listing,
 * send a bug report or slide in a feedback screen. The screen name is recorded with ScreenTracker
 * each time the view is created with a context.
 */
package app.menu2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard3.BaseSignInActivity;
import app.menu.FeedbackFragment;
import app.model.Checkpoint;
import app.model.ScoreRecord;
import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.store.MoreItemsAdapter;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ScreenTracker;
import app.util.ZendeskHelper;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;

public class MoreMenuFragment2 extends MoreMenuFragment4 {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_menu_fragment_first, container, false);
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            // Gives the list container a bottom margin the height of the action_bar_dash_size
            // dimension. The cast requires the container's layout params to be LinearLayout
            // params.
            LinearLayout container = view.findViewById(R.id.recyclerContainer);
            if (container != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
                params.setMargins(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
                container.setLayoutParams(params);
            }

            // The entry list is built once per view creation, so conditions such as subscription
            // access or sign-in state are read again only when the view is recreated.
            ArrayList<ScoreRecord> recordList = buildMoreItems(getContext());

            RecyclerView recyclerView =
                    view.findViewById(R.id.recycle_view);

            if (recyclerView != null) {

                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.suppressLayout(true);
                MoreItemsAdapter adapter = new MoreItemsAdapter(getContext(), recordList, 0);
                recyclerView.setAdapter(adapter);

                adapter.setListener(new MoreItemsAdapter.OnMoreItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (getContext() != null && getActivity() != null) {

                            // The switch uses the value the adapter passes as position. Values 2,
                            // 3 and 5 post NavigationEvents with codes 4, 5 and 1, and any value
                            // without its own case posts a Checkpoint.
                            switch (position) {
                                default: {
                                    // For value 1, the store's remembered tab is first reset to
                                    // -1, then the Checkpoint is posted.
                                    if (position == 1) {
                                        AppPreferences.setStoreLastTab(getContext(), -1);
                                    }
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new Checkpoint(sessionId, position, 1));
                                    break;
                                }
                                case 2: {
                                    NavigationEvent uiEvent = new NavigationEvent(4);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(uiEvent);
                                    break;
                                }
                                case 3: {
                                    NavigationEvent uiEvent = new NavigationEvent(5);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(uiEvent);
                                    break;
                                }
                                case 5: {
                                    NavigationEvent uiEvent = new NavigationEvent(1);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(uiEvent);
                                    // Value 5 also records the support screen name after posting
                                    // its event.
                                    new ScreenTracker().setScreenName(getActivity(), "Support - More");
                                    break;
                                }
                                case 6: {
                                    // Logs the rate tap only when the context is a
                                    // BaseSignInActivity. It then opens the app's store page
                                    // through the market scheme and falls back to the web page if
                                    // no app handles that. A failure of the fallback is swallowed.
                                    if (getContext() instanceof BaseSignInActivity) {
                                        ((BaseSignInActivity) getContext()).logRateApp("More tab");
                                    }

                                    final String appPackageName = getContext().getPackageName();
                                    try {
                                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        try {
                                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        } catch (Exception e) {

                                        }
                                    }
                                    break;
                                }
                                case 89: {
                                    // Builds a ZendeskHelper and sends a bug report through it. No
                                    // event is posted for this value.
                                    ZendeskHelper helper = new ZendeskHelper(getContext());
                                    helper.sendBugReport(getContext());

                                    break;
                                }
                                case 90: {
                                    // Hiding the bottom navigation casts the host to MainActivity,
                                    // so that case requires it.
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).hideBottomNavigation();
                                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        // Enter and exit slides swap direction when
                                        // isNativeLanguageRtl is true.
                                        transaction.setCustomAnimations(AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                                                AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
                                        // Using add rather than replace keeps this menu beneath
                                        // the feedback fragment, and the transaction is not put on
                                        // the back stack.
                                        transaction.add(R.id.moreContainerFrame, new FeedbackFragment(), null).commit();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                });

                // This runs only when the list view was found.
                setupMoreMenu(0);
            }

            new ScreenTracker().setScreenName(getActivity(), "Settings - More");
        }
    }

    public final ArrayList<ScoreRecord> buildMoreItems(Context context) {
        ArrayList<ScoreRecord> list = new ArrayList<>();
        // Entry 26 goes first, and only when the current course is not accessible under the
        // subscription.
        if (!SubscriptionManager.getInstance(context).canAccessCourse(AppUtils.getLanguageId2(context))) {
            list.add(new ScoreRecord(26, 6));
        }
        list.add(new ScoreRecord(1, 1, context.getResources().getString(R.string.more_menu_item_store), R.drawable.ic_menu_store));
        // Restore purchases appears in development builds, or in separate-app builds where the
        // course is not accessible.
        if (AppUtils.isDevelopmentBuild(context) || (AppUtils.isSeparateApp(context) && !SubscriptionManager.getInstance(context).canAccessCourse(AppUtils.getLanguageId2(context)))) {
            list.add(new ScoreRecord(29, 1, context.getResources().getString(R.string.more_menu_item_restore_p), R.drawable.ic_menu_restore_purchases));
        }
        list.add(new ScoreRecord(2, 1, context.getResources().getString(R.string.more_menu_item_courses), R.drawable.ic_menu_courses));
        list.add(new ScoreRecord(3, 1, context.getResources().getString(R.string.more_menu_item_levels), R.drawable.ic_menu_levels));
        list.add(new ScoreRecord(8, 1, context.getResources().getString(R.string.more_menu_item_native_lang), R.drawable.ic_menu_native_language));
        list.add(new ScoreRecord(4, 1, context.getResources().getString(R.string.more_menu_item_settings), R.drawable.ic_menu_settings));
        list.add(new ScoreRecord(5, 1, context.getResources().getString(R.string.more_menu_item_support), R.drawable.ic_menu_support));
        // The bug report entry is always present, and a click on it sends the value 89 handled
        // above.
        list.add(new ScoreRecord(89, 4, context.getResources().getString(R.string.instabug_bug_report_in_settings_item_name), R.drawable.ic_menu_report_problem));
        // The rate entry is added only when isUlangCodeSet is false.
        if (!AppPreferences.isUlangCodeSet(context)) {
            list.add(new ScoreRecord(6, 4, context.getResources().getString(R.string.more_menu_item_rate), R.drawable.ic_menu_rate));
        }
        // The context must be a BaseSignInActivity here or the cast throws. The share label
        // depends on whether the user is signed in.
        list.add(new ScoreRecord(16, 1, context.getResources().getString(((BaseSignInActivity) context).isUserSignedIn() ? R.string.more_menu_item_share_logined : R.string.more_menu_item_share), R.drawable.ic_share));
        list.add(new ScoreRecord(7, 1, context.getResources().getString(R.string.more_menu_item_about), R.drawable.ic_info));

        return list;
    }
}
