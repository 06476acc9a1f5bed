/*
 * Waits for a level, item range or placement download and shows its progress until the download
 * completes. Arguments set the mode and ids, and onViewCreated derives the level version, type and
 * the progressKey that incoming CourseEvents must match. Modes 1 to 3 start downloading at once
 * through handleMobileData, which checks the connection first. Mode 0 starts only from a tap on a
 * bar marked failed. A status 1 event reports completion to the inherited activityRef. EventBus
 * registration lasts from onStart to onStop.
 */
package download;

import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norvotix.widgets.textview.TextViewCustom;
import com.norvotix.french6000.R;

import app.progress.LevelStates;
import app.game.quiz.WordListFragment;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DownloadManager;
import androidx.core.content.ContextCompat;
import model.LevelInfo;
import app.animation.ProgressAnimation;
import app.events.CourseEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadWaitFragment extends WordListFragment {
    // mode: 0 level, 1 and 3 item ranges, 2 placement test
    public int downloadLevelId, unitId, lessonId, mode, courseId, levelVersion, levelType;
    /**
     * CourseEvents are accepted only when their key equals this. It is favourite_progress for
     * modes 1 to 3. Otherwise it is level, course, version and type joined by underscores: level
     * 4, course 2, version 1 and type 1 give 4_2_1_1.
     */
    public String  progressKey;
    public ProgressBar progressBar;
    public ImageView retryImage;
    public TextViewCustom progressText;
    /**
     * Set through setProgressRanges and turned into items by startDownload in modes 1 and 3.
     */
    public ArrayList<int[]> ranges;
    /**
     * A bar tagged with this is in the failed state, and only then does a tap start a retry.
     */
    public final String failTag = "download_fail";
    /** Downloads for the favourites practice (mode 3) go to the favourites download queue. */
    public boolean favoriteMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing key keeps the field at its default of 0. courseId falls back only when there
        // are arguments without resource_arg_5; with no arguments at all it stays 0.
        Bundle args = getArguments();
        if (args != null) {
            if(args.containsKey("resource_arg_1"))
                downloadLevelId = args.getInt("resource_arg_1");
            if(args.containsKey("resource_arg_2"))
                unitId = args.getInt("resource_arg_2");
            if(args.containsKey("resource_arg_3"))
                lessonId = args.getInt("resource_arg_3");
            if(args.containsKey("resource_arg_4"))
                mode = args.getInt("resource_arg_4");
            if(args.containsKey("resource_arg_5"))
                courseId = args.getInt("resource_arg_5");
            else
                // a level of the current course (wpActivity's wait for a level gives no course)
                courseId = AppUtils.getLanguageId2(getActivity());
        }

        // The mode 2 layout has no progress views, which is why every use of progressBar,
        // progressText and retryImage is guarded by mode != 2.
        return inflater.inflate((mode == 2) ?  R.layout.resources_wait_layout_placement : R.layout.resources_wait_layout, container, false);
    }

    /**
     * Returns true only when the level data exists and LevelStates reports status 5 for this
     * course, level, version and type. Any exception, such as an empty items list at get(0),
     * yields false.
     */
    public final boolean checkDownloaded(){
        boolean checkresult = false;

        LevelInfo levelData = AppUtils.getDefaultCategory(getActivity(), downloadLevelId, courseId);

        if(levelData != null) {
            try {
                int levelVersion = levelData.getGroupId();
                int levelType = levelData.getItems().get(0).getLevelId();
                LevelStates ls = new LevelStates(getActivity());
                int levelStatus = ls.getLevelStatus(courseId,  downloadLevelId, levelVersion, levelType, favoriteMode);
                if (levelStatus == 5)
                    checkresult = true;
            } catch (Exception e){
            }
        }

        return checkresult;
    }

    /**
     * Modes 1 and 3 build their item lists from ranges with util.AppUtils, a different class from
     * the imported app.util.AppUtils. Any other mode starts nothing.
     */
    public final void startDownload(){
        switch (mode){
            case 0:
                DownloadManager.getInstance(getActivity(), favoriteMode).downloadLevel(downloadLevelId, courseId, levelVersion, levelType);
                break;
            case 1:
                DownloadManager.getInstance(getActivity(), favoriteMode).downloadRanges(courseId, util.AppUtils.getReviewItems(getActivity(), courseId, ranges));
                break;
            case 3:
                DownloadManager.getInstance(getActivity(), favoriteMode).downloadRanges(courseId, util.AppUtils.getPracticeItems(getActivity(), courseId, ranges));
                break;
            case 2:
                DownloadManager.getInstance(getActivity(), favoriteMode).downloadPlacement();
                break;
        }
    }

    /**
     * Does nothing in mode 2 or when detached. Otherwise it empties the bar, shows the error
     * drawable and retry image, and tags the bar with failTag so the next tap retries.
     */
    public final void showDownloadError(){
        if(getActivity() != null) {
            if (mode != 2) {
                progressText.setText(R.string.downloading_wait_retry_button);
                progressBar.setProgress(0);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.download_background_2_error));
                progressBar.setTag(failTag);
                retryImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * onPositive finishes the activity and onNegative starts the download. Any value other than 0
     * or 1 starts it without asking.
     */
    public final void handleMobileData(){
        // 0: no connection, 1: mobile data, ask first
        if(AppUtils.getSdkVersionValue(getActivity()) == 0){

            new InfoDialog().showInfo(getActivity(), getString(R.string.internet_connection_title), getString(R.string.internet_connection_message));

        } else if (AppUtils.getSdkVersionValue(getActivity()) == 1){

            final SimpleDialog dialog = new SimpleDialog(getActivity());
            dialog.showSimple(getResources().getString(R.string.level_download_on_mobile_data_title),
                    getResources().getString(R.string.level_download_on_mobile_data_message),
                    getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                    getResources().getString(R.string.level_download_on_mobile_data_button_ok), true);

            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {
                    if(getActivity() != null)
                        getActivity().finish();

                    return false;
                }

                @Override
                public boolean onNegative() {

                    if(getActivity() != null) {

                        startDownload();

                        // Replacing failTag with the normal tag keeps further taps from retrying
                        // until another failure.
                        if(mode != 2) {
                            progressText.setText("0%");
                            progressBar.setTag(progressKey + "_bar");
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.download_background_2));
                            retryImage.setVisibility(View.GONE);
                        }
                    }

                    return false;
                }
            });
        } else {
            if(getActivity() != null) {
                startDownload();

                if(mode != 2) {
                    progressText.setText("0%");
                    progressBar.setTag(progressKey + "_bar");
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.download_background_2));
                    retryImage.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before checkDownloaded and startDownload read it, so mode 3 uses the favourites
        // queue and level status.
        if(mode == 3){
            favoriteMode = true;
        }

        LevelInfo levelData = AppUtils.getDefaultCategory(getActivity(), downloadLevelId, courseId);

        // Version and type fall back to 1 when the level data or its item list is missing.
        if(levelData != null && levelData.getItems() != null){
            levelVersion = levelData.getGroupId();
            levelType = levelData.getItems().get(0).getLevelId();
        }
        else{
            levelVersion = 1;
            levelType = 1;
        }

        if(mode == 1 || mode == 2 || mode == 3)
            progressKey = "favourite_progress";
        else
            progressKey = downloadLevelId + "_" + courseId + "_" + levelVersion + "_" + levelType;


        if(mode != 2) {
            retryImage = view.findViewById(R.id.wait_download_retry_image);

            progressBar = view.findViewById(R.id.wait_progress_download);
            progressBar.setTag(progressKey + "_bar");

            progressText = view.findViewById(R.id.wait_downloading_progress);
            progressText.setTag(progressKey + "_text");

            // Taps do nothing unless the bar is marked failed. The retry goes through the same
            // connection check as handleMobileData, but onPositive finishes the activity only in
            // modes 1 to 3; in mode 0 the wait screen stays open.
            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getTag() != null && v.getTag().equals(failTag)){

                        if(AppUtils.getSdkVersionValue(getActivity()) == 0){

                            new InfoDialog().showInfo(getActivity(), getString(R.string.internet_connection_title), getString(R.string.internet_connection_message));

                        } else if (AppUtils.getSdkVersionValue(getActivity()) == 1){

                            final SimpleDialog dialog = new SimpleDialog(getActivity());
                            dialog.showSimple(getResources().getString(R.string.level_download_on_mobile_data_title),
                                    getResources().getString(R.string.level_download_on_mobile_data_message),
                                    getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                                    getResources().getString(R.string.level_download_on_mobile_data_button_ok), true);

                            dialog.setCallback(new SimpleDialog.DialogCallback() {
                                @Override
                                public boolean onPositive() {
                                    if(mode == 3 || mode == 1 || mode == 2) {
                                        if (getActivity() != null)
                                            getActivity().finish();
                                    }

                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    if(getActivity() != null) {

                                        startDownload();

                                        progressText.setText("0%");
                                        progressBar.setTag(progressKey + "_bar");
                                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.download_background_2));
                                        retryImage.setVisibility(View.GONE);
                                    }

                                    return false;
                                }
                            });

                        } else {
                            if(getActivity() != null) {

                                startDownload();

                                progressText.setText("0%");
                                progressBar.setTag(progressKey + "_bar");
                                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.download_background_2));
                                retryImage.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }

        // In mode 0 this is the only place at start-up that can mark the bar failed and so enable
        // a tap to download.
        if(checkDownloaded() && mode == 0)
            showDownloadError();

        // Modes 1 to 3 start at once, so setProgressRanges must already have been called.
        if(mode == 1 || mode == 2 || mode == 3)
            handleMobileData();

    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Events sent while stopped are missed; onStart registers again, guarded against registering
     * twice.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CourseEvent event) {
        if(event != null) {
            // Events for other downloads are ignored.
            if (event.getKey().equals(progressKey)) {
                switch (event.getStatus()) {
                    // Animates the bar from its current value to the event's value over 250 ms.
                    // For example, from 40 to 65, and the text then reads 65%.
                    case 3:
                        if(mode != 2) {
                            ProgressAnimation animation = new ProgressAnimation(progressBar, progressBar.getProgress(), event.getProgress());
                            animation.setDuration(250);
                            animation.setInterpolator(new LinearInterpolator());
                            progressBar.startAnimation(animation);
                            progressText.setText(event.getProgress() + "%");
                        }
                        break;

                    case 2:
                        showDownloadError();
                        break;
                    // Marks the no-sound notice to show for this session, then reports to the
                    // activity: the placement for mode 2, or otherwise the lesson given by unitId
                    // and lessonId.
                    case 1:
                        AppPreferences.setShowNoSoundPerSession(getActivity(), true);
                        if (mode == 2) {
                            activityRef.get().onPlacementDownloaded();
                        } else {
                            activityRef.get().onLessonDownloaded(unitId, lessonId);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Must be called before onViewCreated for modes 1 and 3, because handleMobileData can call
     * startDownload during it.
     */
    public void setProgressRanges(ArrayList<int[]> ranges){
        this.ranges = ranges;
    }
}
