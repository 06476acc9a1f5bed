/*
 * Lists the user's course progress rows and one flower-earnings row, lets the user pick which to
 * move, and runs the move through SyncManager and a Firebase Realtime Database transaction.
 * onViewCreated wires the views and builds the adapter, then fills it from the local OldPhrases
 * table in loadItems. It then reads remote earnings in loadEarnings, which calls loadActivities to
 * add one row per remote course. Each row has a unit (1 course, 2 flowers), a stage (0 pending, 1
 * in the running transfer, 2 left out of it, 3 synced) and a locked flag used as the user's
 * selection. startTransfer moves selected rows to stage 1; SyncManager callbacks and
 * transferEarnings mark rows synced; finishTransfer resets the rest; updateCheckBoxState runs
 * after each change.
 */
package app.menu2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.Application;
import com.norvotix.french6000.R;

import app.progress.BeeEarnings;
import app.progress.FlowerManager;
import app.progress.UserSettings;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.dashboard3.BaseSignInActivity;
import app.dialog.ImageInfoDialog;
import app.dialog.InfoDialog;
import app.model.LessonItem;
import app.store.TransferProgressAdapter;
import app.sync.SyncManager;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;

import com.google.firebase.auth.FirebaseUser;

import app.events.DownloadEvent;

import course.CourseIdMapper;

import app.viewholder.TransferItemHolder;

import org.greenrobot.eventbus.EventBus;

import app.anim.HeightAnimation;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class TransferProgressFragment extends MoreMenuFragment4 implements SyncManager.SyncListener {
    /**
     * Signed-in user taken from the host activity. loadEarnings and transferEarnings do nothing
     * while it is null, and loadActivities, reached only through loadEarnings, builds its database
     * path from it.
     */
    public FirebaseUser user;
    public FlowerManager flowerManager;
    public RelativeLayout progressContainer;
    public CheckBox checkBox;
    public ProgressBar progressBar;
    public TextView contentText;
    public TextView contentText2;
    public RelativeLayout allDataContainer;
    public RecyclerView recyclerView;
    public TransferProgressAdapter adapter;
    /**
     * Starting list handed to the adapter. Rows are added later through adapter.updateItem and are
     * always read back through adapter.getItems().
     */
    public ArrayList<LessonItem> items = new ArrayList<>();
    public LinearLayout transferButton;
    /**
     * Full height of the transfer button in pixels, used as the target of the show and hide
     * animations.
     */
    public int dashSize = 0;
    public SyncManager transferManager;
    public CardView coursesContainer;
    /**
     * Language ids available on the device, passed to the adapter when it is built.
     */
    public ArrayList<Integer> courseIds = new ArrayList<>();
    /**
     * Tracks whether the button is expanded, so showTransferButton and hideTransferButton each
     * start their animation only on a real change of state.
     */
    public boolean buttonShown = false;
    /**
     * Set by updateCheckBoxState while it calls setChecked. The checkbox listener skips its
     * select-all loop while this is true, so a programmatic uncheck after a partial selection
     * cannot clear every row's selection.
     */
    private boolean updatingCheckBox = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_transfer_progress_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All setup is skipped when the fragment is no longer attached. The cast below requires
        // the host to be a BaseSignInActivity.
        if (getContext() != null) {
            setupMoreMenu(24);
            courseIds = AppUtils.getAvailableLanguageIds(getContext());
            dashSize = getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size);
            user = ((BaseSignInActivity) getContext()).getCurrentUser();
            flowerManager = new FlowerManager();
            transferManager = new SyncManager();
            // Registers this fragment so the SyncManager callbacks at the end of the class reach
            // it.
            transferManager.setCallbackListener(this);

            checkBox = view.findViewById(R.id.checkbox);
            progressBar = view.findViewById(R.id.transferProgress);
            contentText = view.findViewById(R.id.transferContentTxt);
            contentText2 = view.findViewById(R.id.transferContentTxt2);
            coursesContainer = view.findViewById(R.id.coursesContainer);
            progressContainer = view.findViewById(R.id.progressContainer);
            // The progress area and the two message texts follow transferManager.transferring as
            // it stands at creation; onSyncStarted and finishTransfer change them later.
            progressContainer.setVisibility(transferManager.transferring ? View.VISIBLE : View.GONE);
            allDataContainer = view.findViewById(R.id.allDataContainer);
            recyclerView = view.findViewById(R.id.transferRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setNestedScrollingEnabled(false);

            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setTag("transferProgressTag");
            }

            TextView progressPercent = view.findViewById(R.id.transferProgressTxt);
            if (progressPercent != null) {
                progressPercent.setText("0" + "%");
                progressPercent.setTag("transferProgressCountTag");
            }

            if (contentText != null) {
                contentText.setText(getResources().getString(transferManager.transferring ? R.string.transfer_message_in_progress : R.string.transfer_message));
            }

            if (contentText2 != null && transferManager.transferring) {
                contentText2.setVisibility(View.GONE);
            }

            if (allDataContainer != null) {
                // Tapping the whole "all data" row toggles the checkbox. That fires the checked
                // listener below, so it acts the same as tapping the box itself.
                new ClickHelper(allDataContainer, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        if (checkBox != null)
                            checkBox.setChecked(!checkBox.isChecked());
                        return false;
                    }
                });
            }

            if (checkBox != null) {
                Drawable checkMarkDrawable = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.check_box_levels_drawable);
                AppUtils.tintDrawableForTheme(getContext(), checkMarkDrawable);
                checkBox.setButtonDrawable(checkMarkDrawable);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Select-all: checking selects, and unchecking deselects, every row still
                        // at stage 0. Rows already queued, left out or synced keep their flag.
                        if (adapter != null && !updatingCheckBox) {
                            // Walks a copy, so the loop sees a fixed list even if updateItem
                            // changes the adapter's own list.
                            ArrayList<LessonItem> itemList = new ArrayList<>(adapter.getItems());
                            if (!itemList.isEmpty()) {
                                for (int i = 0; i < itemList.size(); i++) {
                                    // Only rows whose flag actually differs are updated, which
                                    // avoids needless adapter refreshes.
                                    if (itemList.get(i).getStage() == 0 && itemList.get(i).isLocked() != isChecked) {
                                        itemList.get(i).setLocked(isChecked);
                                        adapter.updateItem(itemList.get(i));
                                    }
                                }
                            }
                            // Recounts the rows afterwards. It may set the box again, but
                            // updatingCheckBox stops that from re-entering this loop.
                            updateCheckBoxState();
                        }
                    }
                });
            }

            transferButton = view.findViewById(R.id.transferBtn);
            if (transferButton != null) {
                // The button starts collapsed to height 0 and dimmed to 0.7 alpha.
                // showTransferButton expands it once some row is pending.
                transferButton.setAlpha(0.7f);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) transferButton.getLayoutParams();
                layoutParams.height = 0;
                transferButton.setLayoutParams(layoutParams);

                new ClickHelper(transferButton, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        // Taps are ignored while a transfer is running, so a second sync cannot be
                        // started on top of the first.
                        if (!transferManager.transferring)
                            startTransfer();
                        return false;
                    }
                });
            }

            // The adapter must exist before loadItems, because loadItems adds rows only through
            // it.
            setupAdapter();
            loadItems(getContext());

            // With no local rows, the course card is hidden and the remote read starts at once.
            // Otherwise the read is delayed by 300 ms. Either way loadEarnings shows the card
            // again once data arrives.
            if (adapter != null && adapter.getItemCount() == 0) {
                if (coursesContainer != null) {
                    coursesContainer.setVisibility(View.GONE);
                }
                loadEarnings(getContext());
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadEarnings(getContext());
                    }
                }, 300);
            }

            // Sets the first state of the checkbox and button from whatever rows loadItems added.
            updateCheckBoxState();
        }
    }

    /**
     * Builds the flower row and one row per locally stored course, reading OldPhrases ordered by
     * status, highest first. Synced courses (status 3) therefore come first. The flower row is
     * pushed straight away when synced; otherwise it is held back and pushed just before the first
     * course row whose shown status is not 3. If every course is synced, it is pushed after the
     * loop.
     */
    public final void loadItems(Context context) {
        final BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        //第一部分加入鲜花项
        int EarningsTransferStatus = flowerManager.getTransferStatus(context, transferManager.transferring);
        LessonItem parentItem = new LessonItem(R.drawable.ic_transfer_flowers, getResources().getString(R.string.transfer_item_flowers_name,
                String.valueOf(flowerManager.getFlowerCount(context))),
                EarningsTransferStatus == 3 ? getResources().getString(R.string.transfer_item_description_sync_flowers, String.valueOf(flowerManager.getSyncFlowerCount(context))) : getResources().getString(R.string.transfer_item_flowers_description),
                EarningsTransferStatus == 1, 2, EarningsTransferStatus, flowerManager.getFlowerCount(context));
        // A synced flower row is added at once and cleared, so the later checks that insert it
        // before the first unsynced course do nothing.
        if (adapter != null && EarningsTransferStatus == 3) {
            adapter.updateItem(parentItem);
            parentItem = null;
        }
        //第二部分 更新列表中存在的课数据
        ArrayList<Integer> userCourses = new UserSettings(context).getCourseIds();
        String query = "Select courseID, status from OldPhrases order by status desc";
        Cursor cursor = db.rawQuery(query);

        String description = getResources().getString(R.string.transfer_item_description_not_sync);
        String syncDescription = getResources().getString(R.string.transfer_item_description_sync);

        int currentStatus;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Rows for courses the user's settings do not list are skipped.
                    if (userCourses.contains(cursor.getInt(0))) {
                        // adjustStatus turns the stored value into the shown one. Example: with no
                        // transfer running, a stored 2 becomes 0, so the course shows as pending
                        // again.
                        currentStatus = adjustStatus(cursor.getInt(1));
                        // First course that is not synced: the held-back flower row goes in ahead
                        // of it. It is only cleared when the adapter took it.
                        if (currentStatus != 3 && parentItem != null) {
                            if (adapter != null) {
                                adapter.updateItem(parentItem);
                                parentItem = null;
                            }
                        }
                        // Persists the adjusted status per course, so later reads through
                        // flowerManager see the same value the row shows.
                        flowerManager.setTransferStatus(getContext(), cursor.getInt(0), currentStatus);
                        // The flag drawable is looked up by name "flag_" plus the course id;
                        // getIdentifier returns 0 when no such drawable exists.
                        LessonItem courseItem = new LessonItem(cursor.getInt(0), getResources().getIdentifier("flag_" + cursor.getInt(0), "drawable", context.getPackageName()), getResources().getString(R.string.transfer_item_name, AppUtils.getLocalizedString(context, cursor.getInt(0))),
                                cursor.getInt(1) == 3 ? syncDescription : description, false, 1, currentStatus);
                        if (adapter != null) {
                            adapter.updateItem(courseItem);
                        }
                    }
                    cursor.moveToNext();
                }
                // Every course was synced, or none passed the user-course filter, so the flower
                // row is still pending and goes last.
                if (parentItem != null) {
                    if (adapter != null) {
                        adapter.updateItem(parentItem);
                    }
                }
            }
            // The cursor is closed on both the empty and the non-empty path.
            cursor.close();
        }
    }

    /**
     * Creates the adapter over items and courseIds and attaches it. Item clicks outside a transfer
     * refresh the checkbox and button state.
     */
    public final void setupAdapter() {
        adapter = new TransferProgressAdapter(getContext(), items, courseIds);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new TransferProgressAdapter.OnProgressItemClickListener() {

            @Override
            public void onItemClick(TransferItemHolder holder, int position) {
                if (!transferManager.transferring) {
                    updateCheckBoxState();
                }
            }
        });
    }

    /**
     * Reads the remote flowers node once and rebuilds the flower row from its amount, then hands
     * on to loadActivities. A zero value from getSdkVersionValue takes the offline branch instead.
     * That branch hides the course card and button, and shows the internet-connection dialog when
     * the list is empty.
     */
    public final void loadEarnings(Context context) {
        if (user != null) {
            int syncErrorCheckFlg;
            if (AppUtils.getSdkVersionValue(context) != 0) {
                Query activitiesRef = FirebaseDatabase.getInstance("https://app-data.example")
                        .getReference("v_1")
                        .child(AppUtils.getUserDocId(user))
                        .child("earnings")
                        .child("v_1")
                        .child("flowers");

                // Read before the async call, so the callback starts from the stored flower status
                // as it was when the request went out.
                syncErrorCheckFlg = flowerManager.getTransferStatus(context, transferManager.transferring);

                activitiesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The callback may arrive after the fragment is detached; then
                        // getContext() is null and nothing is touched.
                        if (getContext() != null && AppUtils.canShowOffer(context)) {
                            int syncStatus = syncErrorCheckFlg;
                            int flowerCount;
                            // With no amount in the snapshot, the flower row is left as it is and
                            // only the course rows are loaded. A non-numeric amount makes
                            // Integer.parseInt throw NumberFormatException.
                            if (null != dataSnapshot.child("amount").getValue()) {
                                flowerCount = Integer.parseInt(String.valueOf(dataSnapshot.child("amount").getValue()));
                                // A positive remote amount means flowers wait to be moved.
                                // Example: amount 40 stores 40 as the transfer count and 0 as
                                // transferred, and shows the row as pending (0), or as left out
                                // (2) while a transfer runs. An amount of 0 keeps the stored
                                // status.
                                if (flowerCount > 0) {
                                    AppPreferences.setFlowersTransferCount(context, flowerCount);
                                    AppPreferences.setFlowersTransferTransferred(context, 0);
                                    syncStatus = transferManager.transferring ? 2 : 0;
                                }
                                // The 2 after the selection flag is the unit that marks the flower
                                // row. The remote amount, not the local count, is stored on the
                                // row.
                                LessonItem flowerItem = new LessonItem(R.drawable.ic_transfer_flowers, getResources().getString(R.string.transfer_item_flowers_name,
                                        String.valueOf(flowerManager.getFlowerCount(context))),
                                        syncStatus == 3 ? getResources().getString(R.string.transfer_item_description_sync_flowers, String.valueOf(flowerManager.getSyncFlowerCount(context))) : getResources().getString(R.string.transfer_item_flowers_description),
                                        syncStatus == 1, 2, syncStatus, flowerCount);

                                if (adapter != null)
                                    adapter.updateItem(flowerItem);
                                updateCheckBoxState();
                            }
                            // Course rows are requested only after the flower result, so the
                            // flower row's state is set before the course rows.
                            loadActivities(context);
                            if (coursesContainer != null) {
                                coursesContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            } else {
                if (coursesContainer != null) {
                    coursesContainer.setVisibility(View.GONE);
                }
                hideTransferButton();
                updateCheckBoxState();
                // The dialog is shown only when nothing at all is listed; with local rows present
                // the screen stays usable offline.
                if (adapter != null && adapter.getItemCount() == 0) {
                    new InfoDialog().showInfo(getContext(), getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
                }
            }
        }
    }

    /**
     * Starts one single-value read per course the flower manager reports, each for that course's
     * two most recent answers ordered by time. Every callback builds or updates that course's row
     * on its own, so rows arrive in whatever order the reads complete.
     */
    public final void loadActivities(Context context) {
        if (context != null) {
            final BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
            FirebaseDatabase firebaseDB = FirebaseDatabase.getInstance("https://app-data.example");
            CourseIdMapper courseIdMapper = new CourseIdMapper();
            final DatabaseReference activitiesRef = firebaseDB
                    .getReference("v_1")
                    .child(AppUtils.getUserDocId(user))
                    .child("activity")
                    .child("v_1");
            // These are course names; CourseIdMapper turns each into the numeric id used for rows,
            // drawables and local status.
            final ArrayList<String> courseNames = flowerManager.getCourseIds(context);
            if (!courseNames.isEmpty()) {
                for (int i = 0; i < courseNames.size(); i++) {
                    final String courseName = courseNames.get(i);
                    final int courseId = courseIdMapper.getId(courseName);
                    // Local last-activity time and stored status are captured before the async
                    // read and compared against the remote answers in the callback.
                    final long courseTime = flowerManager.getCourseTime(context, courseId);
                    final int courseStatus = flowerManager.getCourseStatus(db, courseId);
                    final int position = i;
                    final ValueEventListener courseActivityListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (getContext() != null && AppUtils.canShowOffer(context)) {
                                if (null != dataSnapshot.getValue()) {
                                    String answers = dataSnapshot.getValue().toString();
                                    long recentTime;
                                    // Starts from the shown status. Example: no transfer,
                                    // courseStatus 3, courseTime 1000, answers at 900 and 1200.
                                    // The 1200 answer is newer, so flag becomes 0 and the course
                                    // shows as pending again.
                                    int flag = adjustStatus(courseStatus);
                                    for (DataSnapshot answerSnapshot : dataSnapshot.getChildren()) {
                                        if (answerSnapshot != null) {
                                            // Long.parseLong throws when an answer has no numeric
                                            // time.
                                            recentTime = Long.parseLong(String.valueOf(answerSnapshot.child("time").getValue()));
                                            // Newer remote answers reset the flag only when no
                                            // transfer is running and the course is not marked 1,
                                            // so a course queued in the current transfer keeps its
                                            // state.
                                            if (!transferManager.transferring && courseTime < recentTime && courseStatus != 1) {
                                                flag = 0;
                                            }
                                        }
                                    }
                                    // Only a reset to pending is written back through addEarnings,
                                    // with the local course time.
                                    if (flag == 0) {
                                        flowerManager.addEarnings(db, courseId, courseTime, flag);
                                    }
                                    String description = getResources().getString(R.string.transfer_item_description_not_sync);
                                    String syncDescription = getResources().getString(R.string.transfer_item_description_sync);
                                    // The row counts as selected only when flag is 1, and it uses
                                    // unit 1 like the rows from loadItems.
                                    LessonItem courseItem = new LessonItem(courseId, getResources().getIdentifier("flag_" + courseId, "drawable", context.getPackageName()), getResources().getString(R.string.transfer_item_name, AppUtils.getLocalizedString(context, courseId)),
                                            flag == 3 ? syncDescription : description, flag == 1, 1, flag);
                                    if (adapter != null)
                                        adapter.updateItem(courseItem);
                                    // Each course has its own asynchronous listener, and each one
                                    // refreshes the checkbox and button after adding its row.
                                    updateCheckBoxState();
                                } else {
                                    // With no answers for a course, only the listener for the last
                                    // course in the list checks for an empty screen. Then it shows
                                    // the no-data text and hides the button.
                                    if (position == courseNames.size() - 1) {
                                        if (adapter != null && adapter.getItemCount() == 0) {
                                            if (coursesContainer != null) {
                                                coursesContainer.setVisibility(View.GONE);
                                            }
                                            if (contentText != null) {
                                                contentText.setText(getResources().getString(R.string.transfer_no_data));
                                            }
                                            hideTransferButton();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                    };
                    activitiesRef.child(courseName).child("answers").orderByChild("time").limitToLast(2).addListenerForSingleValueEvent(courseActivityListener);
                }
            } else {
                // No remote courses at all: the card is hidden and the no-data text shown at once.
                if (coursesContainer != null) {
                    coursesContainer.setVisibility(View.GONE);
                }
                if (contentText != null) {
                    contentText.setText(getResources().getString(R.string.transfer_no_data));
                }
                updateCheckBoxState();
            }
        }
    }

    /**
     * Ends a transfer. It clears a stored dash-tab value for 3 and posts a DownloadEvent on the
     * default EventBus. It then resets rows on the UI thread.
     */
    public final void finishTransfer() {
        AppPreferences.clearDashTabApp(getActivity(), 3);

        EventBus.getDefault().post(new DownloadEvent(3, 101));
        if (getContext() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        final ArrayList<LessonItem> items = new ArrayList<>(adapter.getItems());
                        for (LessonItem item : items) {
                            // Course rows left out of the transfer (stage 2) return to pending
                            // (0). Rows in stages 1 and 3 keep their state.
                            if (item.getUnit() == 1 && item.getStage() == 2) {
                                item.setStage(0);
                                adapter.updateItem(item);
                            } else if (item.getUnit() == 2) {
                                // The flower row takes its stored status as read with no transfer
                                // running, so a left-out flower row is shown as pending again.
                                item.setStage(flowerManager.getTransferStatus(getContext(), false));
                                adapter.updateItem(item);
                            }
                        }
                    }

                    // Hides the progress area and restores the idle message. The final
                    // updateCheckBoxState then shows the button again if any row is pending.
                    if (progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
                        progressContainer.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setText(getResources().getString(R.string.transfer_message));
                    }
                    updateCheckBoxState();
                }
            });
        }
    }

    /**
     * Marks one course row synced (3) on the UI thread, with the synced description, and persists
     * 3 for that course. Only the first unit-1 row with a matching id is changed.
     */
    public final void updateItemStatus(final int courseId) {
        if (getContext() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {

                        final ArrayList<LessonItem> items = new ArrayList<>(adapter.getItems());
                        LessonItem item;

                        for (int i = 0; i < items.size(); i++) {
                            item = items.get(i);
                            if (item.getId() == courseId && item.getUnit() == 1) {
                                String syncDescription = getResources().getString(R.string.transfer_item_description_sync);
                                item.setStage(3);
                                item.setDescription(syncDescription);
                                adapter.updateItem(item);
                                flowerManager.setTransferStatus(getContext(), item.getId(), 3);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    // Maps a stored status to the one shown, depending on whether a transfer is running
    public final int adjustStatus(int status) {
        // Example: with no transfer, 1 and 2 become 0 and 0 and 3 stay. While a transfer runs, 0
        // and 2 (and any other value besides 1 and 3) become 2.
        if (!transferManager.transferring) {
            if (status == 2 || status == 1) {
                status = 0;
            }
        } else {
            if (status != 3 && status != 1) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * Splits the rows by selection. Take selected course A at stage 0, selected flowers at stage 0
     * and unselected course B at stage 0. A goes to stage 1 and its status is saved as 1, the
     * flowers go to stage 1, and B goes to stage 2. Only A's id is sent to SyncManager, and the
     * flower transaction runs on its own.
     */
    public final void startTransfer() {
        // A zero value from getSdkVersionValue leads to the internet-connection dialog instead of
        // a transfer.
        if (AppUtils.getSdkVersionValue(getContext()) != 0) {
            if (adapter != null && getContext() != null) {
                final ArrayList<LessonItem> items = new ArrayList<>(adapter.getItems());
                ArrayList<Integer> coursesIds = new ArrayList<>();
                LessonItem item;
                boolean flowers = false;
                for (int i = 0; i < items.size(); i++) {
                    item = items.get(i);
                    // Selected course rows already synced are skipped. A selected flower row is
                    // skipped when synced or at stage 2.
                    if (item.isLocked()) {
                        if (item.getUnit() == 1 && item.getStage() != 3) {
                            coursesIds.add(item.getId());
                            if (adapter != null) {
                                item.setStage(1);
                                adapter.updateItem(item);
                            }
                            flowerManager.setTransferStatus(getContext(), item.getId(), 1);
                        } else if (item.getUnit() == 2 && item.getStage() != 3 && item.getStage() != 2) {
                            flowers = true;
                            if (adapter != null) {
                                item.setStage(1);
                                adapter.updateItem(item);
                            }
                        }
                    } else {
                        // Unselected pending rows are marked as left out (2); finishTransfer turns
                        // them back to 0.
                        if (item.getStage() == 0) {
                            if (adapter != null) {
                                item.setStage(2);
                                adapter.updateItem(item);
                            }
                        }
                    }
                }

                // SyncManager is started only when at least one course was chosen; the progress
                // bar is reset and the application prepares first.
                if (!coursesIds.isEmpty()) {
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    Application app = (Application) (((BaseSignInActivity) getContext()).getApplication());

                    if (app != null) {
                        app.prepareTransfer();
                    }
                    transferManager.startSyncList(getContext(), coursesIds, 3, 4);
                }
                if (flowers) {
                    // The completion dialog is requested only when no courses were sent. Otherwise
                    // the course sync ends through onSyncCompleted.
                    transferEarnings(coursesIds.isEmpty());
                }
            }
        } else {
            new InfoDialog().showInfo(getContext(), getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
        }
    }

    /**
     * Moves the remote flower amount into local storage with a Firebase transaction, so the read
     * and the reset of the remote amount to 0 happen as one atomic step.
     */
    public final void transferEarnings(boolean showComplete) {
        if (getContext() != null && user != null) {
            DatabaseReference flowersRef = FirebaseDatabase.getInstance("https://app-data.example")
                    .getReference("v_1")
                    .child(AppUtils.getUserDocId(user))
                    .child("earnings")
                    .child("v_1")
                    .child("flowers");

            flowersRef.runTransaction(new Transaction.Handler() {
                // Count of flowers taken by the transaction attempt that runs last; onComplete
                // reads it once the outcome is known.
                private int movedFlowers = 0;

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // Firebase may run doTransaction more than once, with retried or cached data.
                    // Resetting here means only the last attempt's amount is used.
                    movedFlowers = 0;
                    final int flowers;
                    if (null != mutableData.child("amount").getValue()) {
                        flowers = Integer.parseInt(String.valueOf(mutableData.child("amount").getValue()));
                        // Only a positive amount is moved. Once the transaction commits it is
                        // credited to the local flowers and bees, and the local flower count is
                        // reset to 0.
                        if (flowers > 0) {
                            mutableData.child("amount").setValue(0);
                            movedFlowers = flowers;
                        }
                    }
                    // Always commits, so a missing or zero amount commits unchanged and onComplete
                    // then sees 0 moved flowers.
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    // Example: a committed move of 40 flowers adds 40 flowers and 40 bees locally.
                    // The row then shows the synced description with 40 and a name with count 0.
                    // When no flowers moved, or the commit failed, nothing is changed and the row
                    // keeps its stage.
                    final int flowers = movedFlowers;
                    if (committed) {
                        if (flowers > 0) {
                            if (flowerManager != null) {
                                flowerManager.addFlowers(getContext(), flowers);
                                flowerManager.setFlowerCount(getContext(), 0);
                            }

                            BeeEarnings manager = new BeeEarnings();
                            manager.addBees(getContext(), flowers);

                            if (getContext() != null) {
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            final ArrayList<LessonItem> items = new ArrayList<>(adapter.getItems());
                                            for (LessonItem item : items) {
                                                if (item.getUnit() == 2) {
                                                    item.setStage(3);
                                                    item.setName(getResources().getString(R.string.transfer_item_flowers_name, "0"));
                                                    item.setDescription(getResources().getString(R.string.transfer_item_description_sync_flowers, String.valueOf(flowers)));
                                                    adapter.updateItem(item);
                                                    break;
                                                }
                                            }
                                        }
                                        // While a course sync is still running, the wrap-up is
                                        // left to onSyncCompleted; otherwise finishTransfer runs
                                        // here.
                                        if (!transferManager.transferring) {
                                            finishTransfer();
                                            if (showComplete) {
                                                // The "transfer done" dialog is posted 1000 ms
                                                // later, and only if the fragment is still attached
                                                // then.
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getContext() != null) {
                                                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    new ImageInfoDialog().showImageInfo(getContext(), R.drawable.ic_transfer_done, getContext().getResources().getString(R.string.dialog_transfer_end_title), getContext().getResources().getString(R.string.dialog_transfer_end_message));
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Counts rows at stage 0 and how many of them are selected, then sets the checkbox, the "all
     * data" row and the button from those two counts.
     */
    public final void updateCheckBoxState() {
        ArrayList<LessonItem> items;
        int totalToBeSync = 0;
        int totalLocked = 0;
        if (adapter != null && !(items = new ArrayList<>(adapter.getItems())).isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getStage() == 0) {
                    totalToBeSync += 1;
                    if (items.get(i).isLocked()) {
                        totalLocked += 1;
                    }
                }
            }
        } else {
            totalToBeSync = 0;
            totalLocked = 0;
        }

        // Guards the setChecked calls below against the select-all listener.
        updatingCheckBox = true;
        if (checkBox != null && allDataContainer != null && transferButton != null) {
            // Nothing pending: the box is cleared, the "all data" row hidden and the button dimmed
            // and collapsed.
            if (totalToBeSync == 0) {
                checkBox.setChecked(false);
                if (allDataContainer.getVisibility() == View.VISIBLE) {
                    allDataContainer.setVisibility(View.GONE);
                }
                if (transferButton.getAlpha() == 1) {
                    transferButton.setAlpha(0.7f);
                }
                hideTransferButton();
            } else {
                showTransferButton();
                if (allDataContainer.getVisibility() == View.GONE) {
                    allDataContainer.setVisibility(View.VISIBLE);
                }
                // Example: 3 pending rows. With 3 selected, the box is checked and the button is
                // full alpha. With 1 selected, the box is cleared but the button stays full alpha.
                // With none selected, it is dimmed to 0.7.
                if (totalToBeSync == totalLocked) {
                    checkBox.setChecked(true);
                    if (transferButton.getAlpha() == 0.7f) {
                        transferButton.setAlpha(1);
                    }
                } else {
                    checkBox.setChecked(false);
                    if (totalLocked > 0) {
                        if (transferButton.getAlpha() == 0.7f) {
                            transferButton.setAlpha(1);
                        }
                    } else {
                        if (transferButton.getAlpha() == 1) {
                            transferButton.setAlpha(0.7f);
                        }
                    }
                }
            }
        }
        updatingCheckBox = false;
    }


    /**
     * Expands the button over 600 ms towards dashSize with HeightAnimation, only when it is not
     * already shown.
     */
    public final void showTransferButton() {
        if (!buttonShown && transferButton != null) {
            Animation animation = new HeightAnimation(transferButton, dashSize, 1);
            animation.setDuration(600);
            animation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
            transferButton.startAnimation(animation);
            buttonShown = true;
        }
    }

    /**
     * Collapses the button over 600 ms, only when it is shown, and records it as hidden.
     */
    public final void hideTransferButton() {
        if (buttonShown && transferButton != null) {
            if (buttonShown) {
                Animation animation = new HeightAnimation(transferButton, dashSize, 0);
                animation.setDuration(600);
                animation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                transferButton.startAnimation(animation);
                buttonShown = false;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Takes focus so key events reach this view. On release of back, the key goes to
        // dispatchAction with the same 24 passed to setupMoreMenu, and is consumed.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dispatchAction(24);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onSyncStarted(int courseId, int appId) {
        if (getContext() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because SyncManager may call back from another thread.
                    // It shows progress and the in-progress message, then recounts the rows.
                    if (progressContainer != null && progressContainer.getVisibility() == View.GONE) {
                        progressContainer.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(getResources().getString(R.string.transfer_message_in_progress));
                    }
                    updateCheckBoxState();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onSyncUpdated(int courseId, int appId, boolean needUpdated) {
        // courseId is passed through as the course id to mark.
        updateItemStatus(courseId);
        return false;
    }

    @Override
    public boolean onSyncProgress(int courseId, int appId) {
        // Progress and per-course finish reports change nothing on this screen.
        return false;
    }

    @Override
    public boolean onSyncFinished(int courseId, int appId) {
        return false;
    }

    @Override
    public boolean onSyncCompleted(int courseId, int appId) {
        // Cleared before finishTransfer, so later checks such as the button tap, item clicks and
        // adjustStatus treat the transfer as over.
        transferManager.transferring = false;
        finishTransfer();
        return false;
    }


    @Override
    public boolean onSyncCancelled(int courseId, int appId) {
        // A cancelled task goes through the same path as an update, so its row is also marked
        // synced (3). SyncManager reports here too a course whose old phrases were transferred
        // but whose upload was skipped because it is not the current course.
        updateItemStatus(courseId);
        return false;
    }
}
