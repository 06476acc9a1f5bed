/*
 * Drives the course list on the courses screen, one row per course from AppUtils, using two row
 * layouts. In normal mode row 0 uses the extended layout, with the course's overall, section and
 * per-part progress bars, its download state and links to its sections. The rows after it are
 * compact cards that expand, and tapping the expanded part switches to that course. In delete mode
 * (settingsVisible true) every row is compact and shows a delete button. Binding reads progress,
 * colors and bee totals from helper classes and caches each compact row's overall progress in
 * progressEntries so its bar animates once. Results go back through MainActivity callbacks, the
 * courses fragment found by tag, EventBus posts and the ItemSelectListener, and switching or
 * deleting a course rewrites stored settings, reloads the list and rebinds.
 */
package app.levels.group;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.ProgressAnimation;
import app.courses.MainCoursesFragment;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.events.CourseEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.ui.adapter.SelectionAdapter.LanguageOption;
import app.model4.GameSettings;
import app.model4.NavigationEvent;
import app.progress.BeeEarnings;
import app.progress.LevelProgressStore;
import app.progress.LevelStates;
import app.progress.ProgressTask;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.sync.Tracker;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.CourseColorProvider;
import app.util.DownloadManager;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

/**
 * Adapter state: courses is the data, settingsVisible picks the mode and selectedPosition names
 * the one compact row held open. View type 0 is the extended holder and 1 is the compact holder.
 */
public class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced as a whole by loadData and shortened in place by removeCourse, so every change to
     * it is followed by a notify call before the RecyclerView reads it again.
     */
    public ArrayList<LanguageOption> courses;
    public final Activity activity;
    public final LayoutInflater inflater;
    /**
     * Adapter position of the compact row drawn expanded on bind, or -1 for none; showSettings and
     * a course switch both reset it to -1.
     */
    public int selectedPosition;
    public final ProgressTask downloadHelper;
    public final CourseColorProvider progressCalculator;
    public ItemSelectListener selectListener;
    /**
     * True in delete mode. It is a boxed Boolean, but this class only ever assigns true or false,
     * so the unboxing in getItemViewType and onBindViewHolder has a value.
     */
    public Boolean settingsVisible;
    /**
     * hasPremium is recomputed by loadData from the subscription state of the current language and
     * is passed to LevelStates and DownloadManager; rtlLayout is fixed in the constructor and
     * decides whether course images are mirrored.
     */
    public boolean hasPremium, rtlLayout;
    /**
     * alphabetTitle is AppUtils.formatNumber for 2 and follows the section-2 tab name in the
     * extended row; wordsTitle is the same for 3 and follows the section-3 tab name.
     */
    public String alphabetTitle, wordsTitle;
    /**
     * Optional; when non-null its counter may be reset during binds of the extended row, under the
     * conditions checked there.
     */
    public final GameSettings courseCallback;
    /**
     * Cache of compact-row overall progress per course. An entry is added on a course's first
     * compact bind and nothing in this class removes or updates it, so later binds reuse the
     * stored value and skip the animation.
     */
    public final ArrayList<ProgressEntry> progressEntries;
    /**
     * Tag values set on the extended row's course image and on its alphabet progress layout.
     */
    public static String mainCoupeTag = "main_coupe";
    public static String alphabetProgressTag = "ALPHABET_PROGRESS_PARENT";

    // Konstruktor sa referencom na trenutnu Activity, za provere i navigaciju
    public CourseListAdapter(Activity activity, GameSettings listener) {
        this.activity = activity;
        this.courseCallback = listener;
        // -1 means no compact row starts expanded, and settingsVisible false means normal mode, so
        // row 0 starts extended.
        this.selectedPosition = -1;
        this.settingsVisible = false;
        progressCalculator = new CourseColorProvider();
        progressEntries = new ArrayList<>();

        // Built once for the language current at construction; the overall progress of each row is
        // read through it by course id.
        downloadHelper = new ProgressTask(activity, AppUtils.getLanguageId2(activity));
        inflater = LayoutInflater.from(activity);
        rtlLayout = AppUtils.isRtlLanguageId(activity, AppUtils.getCurrentIndex(activity));
        // Runs last, after the helpers exist; getItemCount still treats a null list as empty.
        loadData();
    }


    /**
     * Example: with three courses, normal mode gives types 0, 1, 1 and delete mode gives 1, 1, 1,
     * so the current course loses its sections and gains a delete button.
     */
    @Override
    public int getItemViewType(int position) {
        // Prvi red koristi prosireni prikaz, ostali kompaktni
        return position == 0 && !settingsVisible ? 0 : 1;
    }

    /**
     * Collapsed is the delete mode: every course, the current one too, is a compact row with its
     * delete button. Expanded, the current course is the first row with its sections again.
     */
    public boolean isCollapsed() {
        return settingsVisible;
    }

    /**
     * Enters delete mode through showSettings, which rebinds every row.
     */
    public void collapse() {
        showSettings();
    }

    /**
     * Leaves delete mode through hideSettings, which rebinds every row.
     */
    public void expand() {
        hideSettings();
    }

    @Override
    public int getItemCount() {
        return courses == null ? 0 : courses.size();
    }

    /**
     * Refreshes three things from storage: the course list, whether the current language is
     * subscribed, and the two title numbers. It does not notify the RecyclerView; the
     * course-switch click follows it with notifyDataSetChanged.
     */
    public void loadData() {
        courses = AppUtils.getLanguageList(activity);
        SubscriptionManager sManager = SubscriptionManager.getInstance(activity);
        hasPremium = sManager.isSubscribedTo(AppUtils.getLanguageId2(activity));
        alphabetTitle = AppUtils.formatNumber(activity, 2);
        wordsTitle = AppUtils.formatNumber(activity, 3);
    }

    /**
     * Linear search by course id that returns the first match, or null when the list is empty or
     * nothing matches; null tells the compact bind to compute, animate and cache the progress.
     */
    public final ProgressEntry findProgressEntry(int courseId){
        if(progressEntries != null && progressEntries.size() > 0){
            for(ProgressEntry pe : progressEntries){
                if(pe.getCourseId() ==courseId){
                    return pe;
                }
            }
        }
        return null;
    }

    /**
     * A full rebind is needed because row 0 changes view type from 1 back to 0.
     */
    public void hideSettings() {
        this.settingsVisible = false;
        this.notifyDataSetChanged();
    }

    public Boolean getSettingsVisible() {
        return this.settingsVisible;
    }

    /**
     * Deletes the course's stored data and then its row; a position at or past the end of the list
     * is ignored. When only one course is left, delete mode is turned off.
     */
    public void removeCourse(int position) {
        if (courses != null && courses.size() > position) {
            // Remove the stored data for this course
            UserSettings settings = new UserSettings(activity);
            settings.removeCourseData(courses.get(position).getId());
            courses.remove(position);

            // Check if this is the last course, if so, remove setting
            if (courses.size() == 1) {
                this.settingsVisible = false;
            }

            // notifyItemRemoved animates the removal. The range change from position onward
            // rebinds the rows that moved up, so their click listeners capture their new
            // positions; for example, removing position 1 of four courses rebinds the rows from
            // position 1 onward.
            this.notifyItemRemoved(position);
            this.notifyItemRangeChanged(position, courses.size());

            // Ovde samo ažuriraj fragment
            MainCoursesFragment fragment = (MainCoursesFragment)
                    ((AppCompatActivity)activity).getSupportFragmentManager()
                            .findFragmentByTag("courses_main_fragment");
            // Refreshes only when a fragment tagged courses_main_fragment is attached; the lookup
            // above needs the activity to be an AppCompatActivity, or the cast throws.
            if (fragment != null) {
                fragment.refreshContent();
            }
        }
    }

    /**
     * Used after a course switch: scrolls the fragment's list to the top and marks the course as
     * changed. It does nothing if the fragment is not found.
     */
    public final void refreshFragment() {
        // Direktno komuniciraj sa fragmentom
        MainCoursesFragment fragment = (MainCoursesFragment)
                ((AppCompatActivity)activity).getSupportFragmentManager()
                        .findFragmentByTag("courses_main_fragment");
        if (fragment != null) {
            fragment.scrollToTop();
            fragment.markCourseChanged();
        }
    }

    /**
     * A shared prelude reads colors and bee totals for the row's course, then the holder's view
     * type picks the extended or the compact branch. Because holders are recycled across courses,
     * several views are set back to visible or default before the conditional changes.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final LanguageOption course = courses.get(position);

        // Dohvati progress podatke
        CourseColorProvider.CourseColors progressColorObj = progressCalculator.getColors(course.getId());

        // Only index 1 of the returned totals is displayed, in both branches.
        int[] beeNumber = new BeeEarnings().getCourseTotal(activity, course.getId());


        switch (holder.getItemViewType()) {
            case 0:
                final ExtendedViewHolder extendedHolder = (ExtendedViewHolder) holder;

                // Course title
                ExtendedViewHolder.getCourseTitle(extendedHolder).setText(course.getName());

                // Progress colors
                if (progressColorObj != null) {
                    // parseColor throws IllegalArgumentException on a string it cannot parse. When
                    // getColors returns null, the holder keeps the colors a previous bind set.
                    ExtendedViewHolder.getPartOneImage(extendedHolder).setBackgroundColor(Color.parseColor(progressColorObj.getFirstColor()));
                    ExtendedViewHolder.getPartTwoImage(extendedHolder).setBackgroundColor(Color.parseColor(progressColorObj.getSecondColor()));
                }

                // Course images based on language ID
                ExtendedViewHolder.getFlagImage(extendedHolder).setImageResource(
                        AppUtils.getDrawableId(activity, "flag_" + course.getId()));
                // Drawables are resolved by name from the course id: id 7 loads flag_7 above and
                // course_7 here.
                ExtendedViewHolder.getCourseImage(extendedHolder).setImageResource(
                        AppUtils.getDrawableId(activity, "course_" + course.getId()));
                ExtendedViewHolder.getCourseImage(extendedHolder).setTag(mainCoupeTag);

                // Mirrors the course image horizontally for right-to-left languages. rtlLayout
                // never changes for this adapter, so the flip is never undone.
                if(rtlLayout)
                    ExtendedViewHolder.getCourseImage(extendedHolder).setScaleX(-1f);

                // Calculate and animate progress
                float progressValue = downloadHelper.getAlphabetProgress(course.getId());
                // The cup switches to full alpha and the complete image only at exactly 1.0; a
                // value of 0.999 keeps the half-faded progress cup.
                ExtendedViewHolder.getCupBackgroundImage(extendedHolder).setAlpha(progressValue == 1.0f ?  1.0f : 0.5f);
                ExtendedViewHolder.getCupImage(extendedHolder).setImageResource(progressValue != 1.0f ? R.drawable.progress_cup : R.drawable.complete_cup);
                // Bars animate from 0 to progress × 1000 over 500 ms, so a value of 0.42 ends at
                // 420.
                animateProgressSafe(ExtendedViewHolder.getProgressAll(extendedHolder), progressValue);

                LevelProgressStore progressStore = new LevelProgressStore();
                // The single alphabet bar is filled from getProgressPercent called with section
                // argument 3.
                float alphabetProgress = progressStore.getProgressPercent(activity, course.getId(), 3);
                animateProgressSafe(ExtendedViewHolder.getAlphabetProgress(extendedHolder), alphabetProgress);

                // Words progress
                float[] wordsProgress = progressStore.getAverageProgress(activity, course.getId(), 2);
                // A section's three bars are layered: index 2 is added into the first two values,
                // so bar three shows index 2 alone and bars one and two extend past it. Example:
                // {0.2, 0.1, 0.3} gives 0.5, 0.4 and 0.3, which animate to 500, 400 and 300.
                float wordsProgressThird =  wordsProgress[0] + wordsProgress[2];
                float wordsProgressSecond =  wordsProgress[1] + wordsProgress[2];
                float wordsProgressFirst =  wordsProgress[2];

                animateProgressSafe(ExtendedViewHolder.getWordsProgressOne(extendedHolder), wordsProgressThird);
                animateProgressSafe(ExtendedViewHolder.getWordsProgressTwo(extendedHolder), wordsProgressSecond);
                animateProgressSafe(ExtendedViewHolder.getWordsProgressThree(extendedHolder), wordsProgressFirst);

                // Phrases progress
                float[] phrasesProgress = progressStore.getAverageProgress(activity, course.getId(), 3);
                // Same layering for the section-3 averages.
                float phrasesProgressThird =  phrasesProgress[0] + phrasesProgress[2];
                float phrasesProgressSecond =  phrasesProgress[1] + phrasesProgress[2];
                float phrasesProgressFirst =  phrasesProgress[2];

                animateProgressSafe(ExtendedViewHolder.getPhrasesProgressOne(extendedHolder), phrasesProgressThird);
                animateProgressSafe(ExtendedViewHolder.getPhrasesProgressTwo(extendedHolder), phrasesProgressSecond);
                animateProgressSafe(ExtendedViewHolder.getPhrasesProgressThree(extendedHolder), phrasesProgressFirst);

                ExtendedViewHolder.getBeeNumberText(extendedHolder).setText(String.valueOf(beeNumber[1]));

                // Setup layouts
                ExtendedViewHolder.getAlphabetLayout(extendedHolder).setVisibility(View.VISIBLE);
                ExtendedViewHolder.getWordsLayout(extendedHolder).setVisibility(View.VISIBLE);
                ExtendedViewHolder.getPhrasesLayout(extendedHolder).setVisibility(View.VISIBLE);


                // Handle alphabet download status
                if (AppUtils.isLanguageAvailable(activity, course.getId())) {
                    // status comes from LevelStates for this course and the premium flag. Only 1,
                    // 2 and 5 change the views below; any other value leaves the bar and retry
                    // image untouched and the progress layout invisible.
                    int status = new LevelStates(activity).getDefaultStatus(course.getId(), hasPremium);
                    ProgressBar progressBar = (ProgressBar) ExtendedViewHolder.getAlphabetLayout(extendedHolder)
                            .findViewById(R.id.wait_course_progress_download);
                    ImageView imageView = (ImageView) ExtendedViewHolder.getAlphabetLayout(extendedHolder)
                            .findViewById(R.id.wait_download_retry_image);
                    RelativeLayout progressLayoutAlphabet = ExtendedViewHolder.getAlphabetLayout(extendedHolder)
                            .findViewById(R.id.main_progress_alphabet_parent_layout);

                    progressLayoutAlphabet.setTag(alphabetProgressTag);
                    // INVISIBLE keeps the layout's space. Only status 1 or 2 makes it visible
                    // again.
                    progressLayoutAlphabet.setVisibility(View.INVISIBLE);

                    // Tags embed the course id: id 7 gives 1_7_1_1__bar and 1_7_1_1__img, where
                    // the double underscore comes from the trailing one in the prefix.
                    String tag = "1_" + course.getId() + "_1_1_";
                    progressBar.setTag(tag +"_bar");
                    imageView.setTag(tag + "_img");


                    switch (status) {

                        // Statuses 1 and 2 hide the download bar and the retry image and show the
                        // alphabet progress layout.
                        case 1:
                        case 2:
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                            progressLayoutAlphabet.setVisibility(View.VISIBLE);
                        break;

                        // Status 5 empties the bar and gives it the error drawable, shows the
                        // retry image, and makes a tap on the bar retry the download.
                        case 5:
                        progressBar.setProgress(0);
                        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.download_background_2_error));
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The value from getSdkVersionValue picks the retry path. 0 only
                                // shows the internet-connection info dialog, 1 asks about
                                // downloading on mobile data first, and any other value starts the
                                // download at once.
                                if (AppUtils.getSdkVersionValue(activity) == 0) {
                                    new InfoDialog().showInfo(
                                            activity,
                                            activity.getString(R.string.internet_connection_title),
                                            activity.getString(R.string.internet_connection_message)
                                    );
                                }
                                else if (AppUtils.getSdkVersionValue(activity) == 1) {
                                    final SimpleDialog mobileDataDialog = new SimpleDialog(activity);
                                    mobileDataDialog.showSimple(
                                            activity.getResources().getString(R.string.level_download_on_mobile_data_title),
                                            activity.getResources().getString(R.string.level_download_on_mobile_data_message),
                                            activity.getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                                            activity.getResources().getString(R.string.level_download_on_mobile_data_button_ok),
                                            true);
                                    // The download starts only from onNegative; onPositive just
                                    // returns, so the error state stays.
                                    mobileDataDialog.setCallback(new SimpleDialog.DialogCallback() {
                                        @Override
                                        public boolean onNegative() {
                                            // Restores the normal drawable and hides the retry
                                            // image, then starts the download and posts
                                            // CourseEvent(2) on EventBus; the direct path below
                                            // repeats the same steps.
                                            progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.download_background_2));
                                            imageView.setVisibility(View.GONE);
                                            DownloadManager downloadManager = DownloadManager.getInstance(activity, hasPremium );
                                            downloadManager.startDownload();
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(2));

                                            return false;
                                        }

                                        @Override
                                        public boolean onPositive() {
                                            return false;
                                        }
                                    });
                                }

                                else {
                                    progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.download_background_2));
                                    imageView.setVisibility(View.GONE);
                                    DownloadManager downloadManager = DownloadManager.getInstance(activity, hasPremium );
                                    downloadManager.startDownload();
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(2));
                                }
                            }
                        });
                        break;

                        default:
                            break;
                    }
                } else {
                    // When the language is not available, the whole alphabet layout, download
                    // views included, is removed from the layout.
                    ExtendedViewHolder.getAlphabetLayout(extendedHolder).setVisibility(View.GONE);
                }

                // Words layout
                if (AppUtils.hasDescriptor(activity, 2, course.getId())) {
                    // A tap opens the section-2 course list in MainActivity for the activity's
                    // current language id, so the activity must be a MainActivity.
                    new ClickHelper(ExtendedViewHolder.getWordsLayout(extendedHolder), true).setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View view) {
                            ((MainActivity) activity).showCoursesList(AppUtils.getLanguageId2(activity), 2, false, false);
                            return false;
                        }
                    });

                    // The title joins the section-2 tab name for the current UI index and
                    // alphabetTitle with a colon and a space.
                    String wordTitle = AppUtils.getTabName(activity, 2, AppUtils.getCurrentIndex(activity)) + ": " + alphabetTitle;
                    ExtendedViewHolder.getWordsTitleText(extendedHolder).setText(wordTitle);
                } else {
                    ExtendedViewHolder.getWordsLayout(extendedHolder).setVisibility(View.GONE);
                }

                // Phrases layout
                if (AppUtils.hasDescriptor(activity, 3, course.getId())) {
                    // Same as the words row, for section 3.
                    new ClickHelper(ExtendedViewHolder.getPhrasesLayout(extendedHolder), true).setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View view) {
                            ((MainActivity) activity).showCoursesList(AppUtils.getLanguageId2(activity), 3, false, false);
                            return false;
                        }
                    });

                    // The phrases title uses wordsTitle, the formatted 3, after the section-3 tab
                    // name.
                    String phraseTitle = AppUtils.getTabName(activity, 3, AppUtils.getCurrentIndex(activity)) + ": " + wordsTitle;
                    ExtendedViewHolder.getPhrasesTitleText(extendedHolder).setText(phraseTitle);
                } else {
                    ExtendedViewHolder.getPhrasesLayout(extendedHolder).setVisibility(View.GONE);
                }

                // Settings layout
                ExtendedViewHolder.getSettingsLayout(extendedHolder).setVisibility(View.VISIBLE);
                new ClickHelper(ExtendedViewHolder.getSettingsLayout(extendedHolder), true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(12));
                        return false;
                    }
                });

                // Game settings logic
                boolean hasMultipleDescriptors= AppUtils.hasDescriptor4(activity);
                // The counter is reset to 0 and the "js" event is logged only when a callback
                // exists, its counter is not zero, and either hasDescriptor4 is false or the
                // languages are similar. After the reset, later binds skip this block until the
                // counter changes again.
                if (courseCallback != null &&  courseCallback.getCounter() != 0 && (!hasMultipleDescriptors || AppUtils.areLanguagesSimilar(activity))) {
                    courseCallback.setCounter(activity, 0);
                    new Tracker().logEvent(activity, "js", 0);
                }

                // Show footer text for multiple courses
                ExtendedViewHolder.getFooterText(extendedHolder).setVisibility(courses.size() > 1 ? View.VISIBLE : View.GONE);

                // Notify the activity after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 555 ms after this bind on the thread the Handler was created on,
                        // and is skipped if the activity is finishing by then. Each bind of row 0
                        // posts its own callback, so several quick rebinds call onCoursesListBound
                        // several times.
                        if (!activity.isFinishing()) {
                            ((MainActivity) activity).onCoursesListBound();
                        }
                    }
                }, 555);
            break;


            case 1:
                final CompactViewHolder compactHolder = (CompactViewHolder) holder;

                // Course title
                CompactViewHolder.getCourseTitle(compactHolder).setText(course.getName());

                // Expand logic
                if (selectedPosition == position) {
                    // Only the row matching selectedPosition is expanded on bind, and the listener
                    // hears about it each time that row binds. Every other row is collapsed, so a
                    // recycled expanded holder does not stay open.
                    CompactViewHolder.getExpandableLayout(compactHolder).expand();
                    if (selectListener != null) {
                        selectListener.onItemSelected(position);
                    }
                } else {
                    CompactViewHolder.getExpandableLayout(compactHolder).collapse();
                }

                //Coupe logic
                CompactViewHolder.getCupBackgroundImage(compactHolder).setAlpha(0.5f);
                // The cup is first reset to the faded progress cup because the holder may carry a
                // completed cup from another course; only progress of exactly 1.0 below brings
                // back the complete cup.
                CompactViewHolder.getCupImage(compactHolder).setImageResource(R.drawable.progress_cup);


                // Progress colors
                if (progressColorObj != null) {
                    CompactViewHolder.getPartOneImage(compactHolder).setBackgroundColor(Color.parseColor(progressColorObj.getFirstColor()));
                    CompactViewHolder.getPartTwoImage(compactHolder).setBackgroundColor(Color.parseColor(progressColorObj.getSecondColor()));
                }

                //Bee logic
                CompactViewHolder.getBeeNumberText(compactHolder).setText(String.valueOf(beeNumber[1]));

                // On a course's first compact bind its overall progress is read, animated and
                // cached. Later binds set the cached value directly, without animation.
                ProgressEntry pe = findProgressEntry(course.getId());
                // Get and set progress

                if(pe == null) {
                    float progress = downloadHelper.getAlphabetProgress(course.getId());
                    // Records the progress value as a Crashlytics custom key, overwritten on every
                    // such bind.
                    FirebaseCrashlytics.getInstance().setCustomKey("fferegerrg", progress + " ");
                    animateProgress(CompactViewHolder.getProgressAll(compactHolder), progress);
                    if(progress == 1.0f) {
                        CompactViewHolder.getCupBackgroundImage(compactHolder).setAlpha(1f);
                        CompactViewHolder.getCupImage(compactHolder).setImageResource(R.drawable.complete_cup);
                    }

                    if (progressEntries != null) {
                        progressEntries.add(new ProgressEntry(course.getId(), progress));
                    }
                }
                else {
                    // The cached value is scaled by 1000 and rounded to match the animation's
                    // target; 0.4567 sets 457.
                    CompactViewHolder.getProgressAll(compactHolder).setProgress(Math.round(ProgressEntry.getProgress(pe) * 1000));
                    if(ProgressEntry.getProgress(pe) == 1.0f) {
                        CompactViewHolder.getCupBackgroundImage(compactHolder).setAlpha(1f);
                        CompactViewHolder.getCupImage(compactHolder).setImageResource(R.drawable.complete_cup);
                    }
                }

                // Click listener for main item
                ClickHelper.ClickListener expandableClick = new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        // In delete mode the card ignores taps. Otherwise it toggles the
                        // expandable area and reports the position this row was bound at.
                        if (!getSettingsVisible()) {
                            CompactViewHolder.getExpandableLayout(compactHolder).toggle();
                            selectListener.onItemSelected(position);
                        }
                        return false;
                    }
                };

                new ClickHelper(CompactViewHolder.getCardView(compactHolder), true).setClickListener(expandableClick);

                // Click on the expanded content selects the course
                ClickHelper.ClickListener courseClick = new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        ((MainActivity) activity).onCourseChanging();
                        // Clears the open row before the reload, so no compact row reopens after
                        // the rebind.
                        selectedPosition = -1;

                        // Stores the chosen course as selected and updated, between MainActivity's
                        // onCourseChanging and onCourseChanged calls.
                        UserSettings settings = new UserSettings(activity);
                        settings.selectCourse(course.getId());
                        settings.updateCourse(course.getId());

                        // Update UI
                        ((MainActivity) activity).onCourseChanged();
                        // Force immediate data refresh
                        loadData();

                        // Force complete RecyclerView rebind
                        notifyDataSetChanged();

                        // Order matters: loadData reloads the list and premium flag before the
                        // full rebind reads them, and refreshFragment then scrolls the list to the
                        // top.
                        refreshFragment();

                        return false;
                    }
                };

                // Tapping the expanded content, not the card, switches course.
                new ClickHelper(CompactViewHolder.getExpandableLayout(compactHolder), true).setClickListener(courseClick);



                // Course images based on language ID
                CompactViewHolder.getFlagImage(compactHolder).setImageResource(
                        AppUtils.getDrawableId(activity, "flag_" + course.getId()));
                CompactViewHolder.getCourseImage(compactHolder).setImageResource(
                        AppUtils.getDrawableId(activity, "course_" + course.getId()));

                if (rtlLayout) {
                    CompactViewHolder.getCourseImage(compactHolder).setScaleX(-1f);
                }

                // Delete button logic
                if (settingsVisible) {
                    // In delete mode each compact row shows a delete button that asks for
                    // confirmation in a dialog titled with the course name.
                    CompactViewHolder.getDeleteButtonLayout(compactHolder).setVisibility(View.VISIBLE);
                    ClickHelper.ClickListener deleteClick = new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View view) {
                            SimpleDialog dialog = new SimpleDialog(activity);
                            dialog.showSimple(course.getName(),
                                    activity.getString(R.string.delete_course_dialog_message),
                                    activity.getString(R.string.delete_course_dialog_button_cancel),
                                    activity.getString(R.string.delete_course_dialog_button_ok),
                                    true);
                            dialog.setCallback(new SimpleDialog.DialogCallback() {
                                @Override
                                public boolean onNegative() {
                                    // Deletion runs from onNegative. removeCourse drops the stored
                                    // data and the row at the position captured at bind, then the
                                    // language data for the course id is reset; the range rebind
                                    // in removeCourse refreshes the captured positions of the rows
                                    // after it.
                                    removeCourse(position);
                                    AppUtils.resetLanguageData(activity, course.getId());
                                    return false;
                                }
                                @Override
                                public boolean onPositive() {
                                    return false;
                                }
                            });
                            return false;
                        }
                    };
                    new ClickHelper(CompactViewHolder.getDeleteButton(compactHolder), true).setClickListener(deleteClick);
                } else {
                    // Outside delete mode the button is hidden, because a recycled holder may have
                    // shown it.
                    CompactViewHolder.getDeleteButtonLayout(compactHolder).setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the extended layout and any other type the compact one.
        // attachToRoot is false because RecyclerView adds the view itself.
        if (viewType == 0) {
            return new ExtendedViewHolder(inflater.inflate(R.layout.main_courses_list_item_layout_extended, parent, false));
        } else {
            return new CompactViewHolder(inflater.inflate(R.layout.main_courses_list_item_layout, parent, false));
        }
    }


    /**
     * Each view is looked up once by id when the holder is created. The static getters only return
     * these fields, and onBindViewHolder reads the views through them.
     */
    public static class ExtendedViewHolder extends RecyclerView.ViewHolder {
        // Views of the extended course item
        public final TextViewCustom courseTitle;
        public final ImageView flagImage;
        public final ImageView courseImage;
        public final ImageView cupImage;
        public final ImageView cupBackgroundImage;
        public final ImageView partOneImage;
        public final ImageView partTwoImage;
        public final LinearLayout alphabetLayout;
        public final LinearLayout wordsLayout;
        public final TextViewCustom beeNumberText;
        public final LinearLayout phrasesLayout;
        public final TextViewCustom wordsTitleText;
        public final TextViewCustom phrasesTitleText;
        public final ProgressBar progressAll;
        public final ProgressBar alphabetProgress;
        public final ProgressBar wordsProgressOne;
        public final ProgressBar wordsProgressTwo;
        public final ProgressBar wordsProgressThree;
        public final ProgressBar phrasesProgressOne;
        public final ProgressBar phrasesProgressTwo;
        public final ProgressBar phrasesProgressThree;
        public final LinearLayout settingsLayout;
        public final TextView footerText;


        public ExtendedViewHolder(View itemView) {
            super(itemView);
            courseTitle = itemView.findViewById(R.id.courses_item_text);
            flagImage = itemView.findViewById(R.id.courses_item_flag_image);
            courseImage = itemView.findViewById(R.id.course_item_image);
            cupImage = itemView.findViewById(R.id.course_progress_cup);
            cupBackgroundImage = itemView.findViewById(R.id.course_progress_cup_background);
            partOneImage = itemView.findViewById(R.id.courses_item_layout_part_one);
            partTwoImage = itemView.findViewById(R.id.courses_item_layout_part_two);
            alphabetLayout = itemView.findViewById(R.id.active_course_alphabet_id);
            wordsLayout = itemView.findViewById(R.id.active_course_words_id);
            beeNumberText = itemView.findViewById(R.id.courses_bee_number);
            phrasesLayout = itemView.findViewById(R.id.active_course_phrases_id);
            wordsTitleText = itemView.findViewById(R.id.active_course_words_title);
            phrasesTitleText = itemView.findViewById(R.id.active_course_phrases_title);
            progressAll = itemView.findViewById(R.id.main_progress_all);
            alphabetProgress = itemView.findViewById(R.id.main_progress_alphabet_one);
            wordsProgressOne = itemView.findViewById(R.id.main_progress_words_one);
            wordsProgressTwo = itemView.findViewById(R.id.main_progress_words_two);
            wordsProgressThree = itemView.findViewById(R.id.main_progress_words_three);
            phrasesProgressOne = itemView.findViewById(R.id.main_progress_phrases_one);
            phrasesProgressTwo = itemView.findViewById(R.id.main_progress_phrases_two);
            phrasesProgressThree = itemView.findViewById(R.id.main_progress_phrases_three);
            settingsLayout = itemView.findViewById(R.id.coursesSettings);
            footerText = itemView.findViewById(R.id.courses_item_footer_text);
        }

        public static ProgressBar getProgressAll(ExtendedViewHolder extendedViewHolder) {
            return extendedViewHolder.progressAll;
        }

        public static TextViewCustom getCourseTitle(ExtendedViewHolder extendedHolder) {
            return extendedHolder.courseTitle;
        }

        public static ImageView getPartOneImage(ExtendedViewHolder extendedHolder) {
            return extendedHolder.partOneImage;
        }

        public static ProgressBar getWordsProgressTwo(ExtendedViewHolder extendedHolder) {
            return extendedHolder.wordsProgressTwo;
        }

        public static ProgressBar getWordsProgressThree(ExtendedViewHolder extendedHolder) {
            return extendedHolder.wordsProgressThree;
        }

        public static ProgressBar getPhrasesProgressOne(ExtendedViewHolder extendedHolder) {
            return extendedHolder.phrasesProgressOne;
        }

        public static ProgressBar getPhrasesProgressTwo(ExtendedViewHolder extendedHolder) {
            return extendedHolder.phrasesProgressTwo;
        }

        public static ProgressBar getPhrasesProgressThree(ExtendedViewHolder extendedHolder) {
            return extendedHolder.phrasesProgressThree;
        }

        public static TextViewCustom getBeeNumberText(ExtendedViewHolder extendedHolder) {
            return extendedHolder.beeNumberText;
        }

        public static LinearLayout getAlphabetLayout(ExtendedViewHolder extendedHolder) {
            return extendedHolder.alphabetLayout;
        }

        public static LinearLayout getWordsLayout(ExtendedViewHolder extendedHolder) {
            return extendedHolder.wordsLayout;
        }

        public static LinearLayout getPhrasesLayout(ExtendedViewHolder extendedHolder) {
            return extendedHolder.phrasesLayout;
        }

        public static ImageView getPartTwoImage(ExtendedViewHolder extendedHolder) {
            return extendedHolder.partTwoImage;
        }

        public static TextViewCustom getWordsTitleText(ExtendedViewHolder extendedHolder) {
            return extendedHolder.wordsTitleText;
        }

        public static TextViewCustom getPhrasesTitleText(ExtendedViewHolder extendedHolder) {
            return extendedHolder.phrasesTitleText;
        }

        public static LinearLayout getSettingsLayout(ExtendedViewHolder extendedHolder) {
            return extendedHolder.settingsLayout;
        }

        public static TextView getFooterText(ExtendedViewHolder extendedHolder) {
            return extendedHolder.footerText;
        }

        public static ImageView getFlagImage(ExtendedViewHolder extendedHolder) {
            return extendedHolder.flagImage;
        }

        public static ImageView getCourseImage(ExtendedViewHolder extendedHolder) {
            return extendedHolder.courseImage;
        }

        public static ImageView getCupBackgroundImage(ExtendedViewHolder extendedHolder) {
            return extendedHolder.cupBackgroundImage;
        }

        public static ImageView getCupImage(ExtendedViewHolder extendedHolder) {
            return extendedHolder.cupImage;
        }

        public static ProgressBar getAlphabetProgress(ExtendedViewHolder extendedHolder) {
            return extendedHolder.alphabetProgress;
        }

        public static ProgressBar getWordsProgressOne(ExtendedViewHolder extendedHolder) {
            return extendedHolder.wordsProgressOne;
        }
    }

    /**
     * Pairs a course id with the overall progress value cached for its compact row. The fields are
     * public and mutable, but this class only creates entries and reads them.
     */
    public static class ProgressEntry {
        public float progress;
        public int courseId;


        public ProgressEntry(int courseId, float progress) {
            this.courseId = courseId;
            this.progress = progress;

        }

        public static float getProgress(ProgressEntry progressEntry) {
            return progressEntry.progress;
        }

        public int getCourseId() {
            return courseId;
        }
    }

    /**
     * Holds the compact row's views: the card that toggles expansion, the expandable area that
     * switches course, the overall bar, and the delete button with its wrapper.
     */
    public static class CompactViewHolder extends RecyclerView.ViewHolder {
        public final CardView cardView;
        public final TextViewCustom courseTitle;
        public final ImageView flagImage;
        public final ImageView courseImage;
        public final ImageView cupImage;
        public final ImageView cupBackgroundImage;
        public final ImageView partOneImage;
        public final ImageView partTwoImage;
        public final TextViewCustom beeNumberText;
        public final ExpandableRelativeLayout expandableLayout;
        public final ProgressBar progressAll;
        public final LinearLayout deleteButtonLayout;
        public final LinearLayout deleteButton;

        public CompactViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            courseTitle = itemView.findViewById(R.id.courses_item_text);
            flagImage = itemView.findViewById(R.id.courses_item_flag_image);
            courseImage = itemView.findViewById(R.id.course_item_image);
            cupImage = itemView.findViewById(R.id.course_progress_cup);
            cupBackgroundImage = itemView.findViewById(R.id.course_progress_cup_background);
            partOneImage = itemView.findViewById(R.id.courses_item_layout_part_one);
            partTwoImage = itemView.findViewById(R.id.courses_item_layout_part_two);
            beeNumberText = itemView.findViewById(R.id.courses_bee_number);
            expandableLayout = itemView.findViewById(R.id.course_expandable_item);
            progressAll = itemView.findViewById(R.id.main_progress_all);
            deleteButtonLayout = itemView.findViewById(R.id.delete_button_layout);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }


        public static TextViewCustom getCourseTitle(CompactViewHolder compactHolder) {
            return compactHolder.courseTitle;
        }

        public static ExpandableRelativeLayout getExpandableLayout(CompactViewHolder compactHolder) {
            return compactHolder.expandableLayout;
        }

        public static ImageView getCupBackgroundImage(CompactViewHolder compactHolder) {
            return compactHolder.cupBackgroundImage;
        }

        public static ImageView getCupImage(CompactViewHolder compactHolder) {
            return compactHolder.cupImage;
        }

        public static ImageView getPartOneImage(CompactViewHolder compactHolder) {
            return compactHolder.partOneImage;
        }

        public static ImageView getPartTwoImage(CompactViewHolder compactHolder) {
            return compactHolder.partTwoImage;
        }

        public static TextViewCustom getBeeNumberText(CompactViewHolder compactHolder) {
            return compactHolder.beeNumberText;
        }

        public static ProgressBar getProgressAll(CompactViewHolder compactHolder) {
            return compactHolder.progressAll;
        }

        public static CardView getCardView(CompactViewHolder compactHolder) {
            return compactHolder.cardView;
        }

        public static ImageView getFlagImage(CompactViewHolder compactHolder) {
            return compactHolder.flagImage;
        }

        public static ImageView getCourseImage(CompactViewHolder compactHolder) {
            return compactHolder.courseImage;
        }

        public static LinearLayout getDeleteButtonLayout(CompactViewHolder compactHolder) {
            return compactHolder.deleteButtonLayout;
        }

        public static LinearLayout getDeleteButton(CompactViewHolder compactHolder) {
            return compactHolder.deleteButton;
        }
    }

    /**
     * Animates a bar from 0 to progress × 1000 over 500 ms with ease-in-out and skips a null bar.
     * Unlike animateProgressSafe, it does not check the activity.
     */
    public final void animateProgress(ProgressBar progressBar, float progress) {
        if(progressBar != null) {
            ProgressAnimation progressAnimation = new ProgressAnimation(progressBar, 0, progress * 1000f);
            progressAnimation.setDuration(500);
            progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBar.startAnimation(progressAnimation);
        }
    }

    /**
     * Same animation, also skipped when the activity is null or finishing; the extended row uses
     * this one.
     */
    public final void animateProgressSafe(ProgressBar progressBar, float progress) {
        if (activity != null && !activity.isFinishing() && progressBar != null) {
            ProgressAnimation progressAnimation = new ProgressAnimation(progressBar, 0, progress * 1000f);
            progressAnimation.setDuration(500);
            progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBar.startAnimation(progressAnimation);
        }
    }

    /**
     * Must be set before a compact card is tapped outside delete mode, because that click calls
     * the listener directly.
     */
    public void setSelectListener(ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Enters delete mode and clears any open row, then rebinds all rows because row 0 turns
     * compact.
     */
    public void showSettings() {
        this.settingsVisible = true;
        this.selectedPosition = -1;
        this.notifyDataSetChanged();
    }

    // Poziva se kada je red kursa izabran
    public interface ItemSelectListener {
        /**
         * Receives the adapter position of a compact row, both when it binds as the selected row
         * and when its card is tapped outside delete mode.
         */
        void onItemSelected(int position);
    }
}
