/*
 * Lists the course's languages from CoursesDatabase and lets the user switch to another one after
 * a confirmation dialog. The switch happens in the dialog's onNegative callback. If the language
 * is already downloaded, its code is applied at once. Otherwise a DownloadManager download is
 * started, or a connection notice is shown when AppUtils.getSdkVersionValue returns 0. Each
 * applied switch refills the row list in place, notifies the adapter, scrolls to the row flagged
 * as current and sets languageChanged. That flag survives recreation through saved state and, on
 * destroy, triggers saving counts, posting CourseEvent(3) and NavigationEvent(8) and fetching
 * remote notifications.
 */
package app.menu2;

import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.database.CoursesDatabase;
import app.events.CourseEvent;
import app.model.ScoreRecord;
import app.model4.NavigationEvent;
import app.notifications.NotificationScheduler;
import app.store.MoreItemsAdapter;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DownloadManager;
import app.util.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;

public class LanguageMenuFragment extends MoreMenuFragment4 {

    /**
     * The same list instance is bound to the adapter, so it is always refilled in place and
     * notifyDataSetChanged then shows the new rows.
     */
    public ArrayList<ScoreRecord> languageItems;
    /**
     * Set from download status codes 2, 3 and 1 respectively. Whichever is set causes the change
     * to be applied, after which all three are cleared, so they only carry state within one
     * callback.
     */
    public boolean dialogShown = false, downloadPending = false, internetPending = false;
    /**
     * Holds the language id of the row flagged as current. Taps whose adapter position equals this
     * value open no dialog.
     */
    public int selectedLanguage = 0;
    /**
     * Set by every applied switch, read in onDestroy, and kept across recreation under the key
     * "languageChanged".
     */
    public boolean languageChanged = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_parent_layout, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The follow-up work runs after super.onDestroy and only if a switch was applied during
        // this instance's life, including one restored from saved state.
        if (languageChanged) {
            AppUtils.saveCounts(getContext());
            org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(3));
            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(8));
            new NotificationScheduler().fetchRemoteNotifications(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // 8 is the screen id shared with setupMoreMenu and the adapter; BACK
                        // key-up is consumed here and other events pass through.
                        dispatchAction(8);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("languageChanged", languageChanged);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in the inherited rootView field.
        rootView = view;

        // Restores the flag so a switch made before recreation still triggers the onDestroy work.
        if (savedInstanceState != null) {
            languageChanged = savedInstanceState.getBoolean("languageChanged");
        }

        if (getContext() != null) {
            setupMoreMenu(8);
            languageItems = buildLanguageItems(getContext());

            RecyclerView recyclerView = view.findViewById(R.id.recycle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            MoreItemsAdapter moreItemsAdapter = new MoreItemsAdapter(getContext(), languageItems, 8);
            recyclerView.setAdapter(moreItemsAdapter);

            // Finds the first row flagged as current, applies scrollToPosition to its index and keeps its
            // getCorrect value in selectedLanguage.
            for (int i = 0; i < languageItems.size(); i++) {
                if (languageItems.get(i).isDone()) {
                    recyclerView.scrollToPosition(i);
                    selectedLanguage = languageItems.get(i).getCorrect();
                    break;
                }
            }

            moreItemsAdapter.setListener(new MoreItemsAdapter.OnMoreItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Nothing happens when there is no context or the tapped position equals
                    // selectedLanguage. Any other tap asks for confirmation, naming the language
                    // through AppUtils.getLocalizedString for that position.
                    if (getContext() != null && selectedLanguage != position) {
                        SimpleDialog simpleDialog = new SimpleDialog(getContext());
                        simpleDialog.showSimple(getResources().getString(R.string.dialog_change_native_language_title),
                                getResources().getString(R.string.dialog_change_native_language_message, AppUtils.getLocalizedString(getContext(), position)),
                                getResources().getString(R.string.button_no),
                                getResources().getString(R.string.button_yes), true);
                        simpleDialog.setCallback(new SimpleDialog.DialogCallback() {
                            @Override
                            public boolean onNegative() {
                                if (getContext() != null) {
                                    // hasAccess is an inherited field passed through to
                                    // DownloadManager.getInstance.
                                    DownloadManager downloadManager = DownloadManager.getInstance(getContext(), hasAccess);
                                    // Downloaded case: the code is written, the rows are refilled
                                    // and scrolled to, refreshAll runs, and then the flags are
                                    // reset and selectedLanguage takes the new position.
                                    if (downloadManager.isLanguageDownloaded(position)) {
                                        AppPreferences.setNativeLanguageCode(getContext(), position);
                                        languageItems.clear();
                                        languageItems.addAll(buildLanguageItems(getContext()));

                                        // Needed because the list was changed in place; without it
                                        // the RecyclerView keeps showing the old current mark.
                                        moreItemsAdapter.notifyDataSetChanged();

                                        for (int i = 0; i < languageItems.size(); i++) {
                                            if (languageItems.get(i).isDone()) {
                                                recyclerView.scrollToPosition(i);
                                                break;
                                            }
                                        }

                                        // Runs after the preference is written, so the refresh
                                        // sees the new code.
                                        AppUtils.refreshAll(getContext());
                                        languageChanged = true;

                                        dialogShown = false;
                                        downloadPending = false;
                                        internetPending = false;
                                        selectedLanguage = position;
                                        setupMoreMenu(8);
                                    } else {
                                        // A value of 0 takes the InfoDialog branch below, where
                                        // nothing is downloaded and the preference is left as it
                                        // was.
                                        if (AppUtils.getSdkVersionValue(getContext()) != 0) {
                                            downloadManager.downloadLanguage(new DownloadManager.LanguageChangeListener() {
                                                @Override
                                                public boolean onDownloadStatus(int success, int position) {
                                                    // The work is posted to the UI thread because it
                                                    // touches the adapter and the RecyclerView. The
                                                    // context is cast to MainActivity, so this fragment
                                                    // must be hosted by that activity or the cast throws
                                                    // ClassCastException.
                                                    if (getContext() != null) {
                                                        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Codes 2, 3 and 1 set one flag each, and any other
                                                                // code leaves all three false so nothing is applied.
                                                                // Example: success 3 sets downloadPending, then the
                                                                // block below writes the code, refills and scrolls
                                                                // the rows, and clears the flag again.
                                                                if (success == 2) {
                                                                    dialogShown = true;
                                                                }
                                                                if (success == 3) {
                                                                    downloadPending = true;
                                                                }
                                                                if (success == 1) {
                                                                    internetPending = true;
                                                                }
                                                                if (dialogShown || downloadPending || internetPending) {
                                                                    languageChanged = true;
                                                                    AppPreferences.setNativeLanguageCode(getContext(), position);
                                                                    languageItems.clear();
                                                                    languageItems.addAll(buildLanguageItems(getContext()));
                                                                    moreItemsAdapter.notifyDataSetChanged();

                                                                    for (int i = 0; i < languageItems.size(); i++) {
                                                                        if (languageItems.get(i).isDone()) {
                                                                            recyclerView.scrollToPosition(i);
                                                                            break;
                                                                        }
                                                                    }

                                                                    // Clearing here means the next status callback
                                                                    // starts with all three flags false.
                                                                    dialogShown = false;
                                                                    downloadPending = false;
                                                                    internetPending = false;
                                                                }
                                                            }
                                                        });
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                public boolean onDownloadStatusSync(int success, int position) {
                                                    if (success == 2) {
                                                        dialogShown = true;
                                                    }
                                                    if (success == 3) {
                                                        downloadPending = true;
                                                    }
                                                    if (success == 1) {
                                                        internetPending = true;
                                                    }
                                                    if (dialogShown || downloadPending || internetPending) {
                                                        languageChanged = true;

                                                        dialogShown = false;
                                                        downloadPending = false;
                                                        internetPending = false;
                                                        selectedLanguage = position;
                                                        setupMoreMenu(8);
                                                    }
                                                    return false;
                                                }
                                            });
                                            // If onDownloadStatusSync was called with status 1, 2
                                            // or 3 before downloadLanguage returned,
                                            // selectedLanguage already equals position and this
                                            // block is skipped. Otherwise the code is applied
                                            // here, without waiting for the download, and
                                            // DownloadManager.selectLanguage is told the new
                                            // position.
                                            if (selectedLanguage != position) {
                                                AppPreferences.setNativeLanguageCode(getContext(), position);
                                                languageItems.clear();
                                                languageItems.addAll(buildLanguageItems(getContext()));

                                                moreItemsAdapter.notifyDataSetChanged();

                                                for (int i = 0; i < languageItems.size(); i++) {
                                                    if (languageItems.get(i).isDone()) {
                                                        recyclerView.scrollToPosition(i);
                                                        break;
                                                    }
                                                }

                                                AppUtils.refreshAll(getContext());

                                                setupMoreMenu(8);
                                                downloadManager.selectLanguage(position);
                                                languageChanged = true;
                                                selectedLanguage = position;
                                            }
                                        } else {
                                            // Offline case: only a notice is shown, and on
                                            // dismissal the list scrolls back to the unchanged
                                            // current row.
                                            InfoDialog infoDialog = new InfoDialog();
                                            infoDialog.setListener(new InfoDialog.DismissListener() {
                                                @Override
                                                public void onDismiss() {
                                                    // The preference is unchanged here, so scrollToPosition is applied
                                                    // to the row of the language that was current
                                                    // before.
                                                    for (int i = 0; i < languageItems.size(); i++) {
                                                        if (languageItems.get(i).isDone()) {
                                                            recyclerView.scrollToPosition(i);
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
                                            infoDialog.showInfo(getContext(), getResources().getString(R.string.internet_connection_title),
                                                    getResources().getString(R.string.internet_connection_message));
                                        }
                                    }
                                }
                                // onNegative returns false on every path, and onPositive does
                                // nothing but return false.
                                return false;
                            }

                            @Override
                            public boolean onPositive() {
                                return false;
                            }
                        });
                    }
                }
            });
        }

        // The screen name is reported on each onViewCreated, even when there is no context and the
        // list is not built.
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.setScreenName(getActivity(), "Select Native Language - More");
    }

    /**
     * Builds one row per language, using the index from AppUtils.getCurrentIndex both to pick the
     * translation language of the titles and to flag the current row. The query returns the
     * language id, its title in that language, and, through the subquery, its title in its own
     * language. It is limited to AppID 4 and DescriptorID 2 and ordered by ParamID1. A null or
     * empty cursor yields an empty list.
     */
    public ArrayList<ScoreRecord> buildLanguageItems(Context context) {
        int code = AppUtils.getCurrentIndex(context);
        ArrayList<ScoreRecord> tempList = new ArrayList<>();

        CoursesDatabase database = CoursesDatabase.getInstance(context);
        String sqlQuery = "Select LanguageID, x.LanguageTitle, (Select LanguageTitle from LanguageTranslations where LanguageIDFrom = LanguageDescriptors.LanguageID and LanguageIDTo = LanguageDescriptors.LanguageID) as original " +
                "from LanguageDescriptors, LanguageTranslations as x " +
                "where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID and x.LanguageIdTo = " + code + " order by ParamID1";
        android.database.Cursor cursor = database.query(sqlQuery);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Resolves a drawable named "flag_" plus the id, so id 5 looks up flag_5.
                    // getIdentifier returns 0 when no such drawable exists.
                    int flagId = context.getResources().getIdentifier("flag_" + cursor.getInt(0), "drawable", context.getPackageName());
                    // The language id is read back later through getCorrect, and the current flag
                    // (id equals code) through isDone.
                    tempList.add(new ScoreRecord(8, 8, cursor.getString(1), cursor.getString(2), flagId, cursor.getInt(0), (cursor.getInt(0) == code)));
                    cursor.moveToNext();
                }
            }
            // Closed whether or not any rows were read.
            cursor.close();
        }

        return tempList;
    }
}
