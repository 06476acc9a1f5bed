/*
 * Feeds a RecyclerView for one onboarding step, chosen by the Step passed in: a single-choice list
 * of native languages (SPEAK_LANGUAGE) or a multi-choice list of courses (SELECT_COURSE). The
 * constructor settles the chosen language id, applies the locale to the hosting activity, reads
 * the saved course ids and loads the rows, so the context must be a SplashActivity. Tapping a
 * language row changes selectedId, stores it in preferences, reloads the list and reapplies the
 * locale. Ticking a course adds or removes its id in selectedCourses and reports through
 * SelectionListener whether any remain. persistSelection, or saveSelection, later writes
 * selectedCourses into UserSettings.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.progress.UserSettings;
import app.onboarding.StartUpSettingsFragment;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.CourseColors;
import app.util.ScreenTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public StartUpSettingsFragment.Step mode;
    public Context context;
    public SelectionListener listener;
    public SelectionCallback callback;
    public LayoutInflater inflater;
    /**
     * Row data for the current mode; binding casts every element to LanguageOption, so both
     * loaders must return LanguageOption objects.
     */
    public ArrayList<?> items;
    /**
     * Ticked course ids, seeded from UserSettings. An id can appear more than once, because
     * rebinding a recycled unchecked box to a saved course fires the listener and adds it again.
     * Removal drops every copy, and persistSelection removes repeats.
     */
    public ArrayList<Integer> selectedCourses;
    /**
     * Id of the chosen language, compared with each LanguageOption id when binding rows and when
     * locating the selected position.
     */
    public Integer selectedId;
    public CourseColors courseColors;

    public SelectionAdapter(Context context, StartUpSettingsFragment.Step mode, SelectionListener listener, SelectionCallback selectionCallback, boolean hasLanguageFromPreferences) {
        this.context = context;

        // With a stored language, it is read using a flag that is true on the language step, then
        // written straight back. Otherwise the index of the current locale is used.
        if (hasLanguageFromPreferences) {
            selectedId = AppPreferences.getNativeLanguageCode(context, mode == StartUpSettingsFragment.Step.SPEAK_LANGUAGE);
            AppPreferences.setNativeLanguageCode(context, selectedId);
        } else {
            selectedId = AppUtils.getCurrentIndex(context);
        }

        ((SplashActivity) context).onConfigurationChanged(AppUtils.applyLocale(context, AppUtils.getCurrentIndex(context)));

        courseColors = new CourseColors();
        this.mode = mode;
        this.listener = listener;
        this.callback = selectionCallback;
        // Seeds the ticked courses from saved settings, so course rows start checked for courses
        // that were already chosen.
        selectedCourses = new UserSettings(context).getCourseIds();
        inflater = LayoutInflater.from(context);
        // trackScreen and loadItems both switch on mode, so mode must be assigned before they run.
        trackScreen(mode);
        loadItems();
    }

    /**
     * Saves the selected courses to the user settings.
     */
    public void persistSelection() {
        // In a separate-app build the selection is replaced by the single applied language,
        // whatever was ticked.
        if (AppUtils.isSeparateApp(context)) {
            selectedCourses = new ArrayList<>();
            selectedCourses.add(AppUtils.getAppliedLanguage(context));
        }
        // A null or empty selection writes nothing, so existing settings stay as they were.
        if (selectedCourses != null && selectedCourses.size() > 0) {
            UserSettings userSettings = new UserSettings(context);
            // Clearing first makes the saved courses match the selection exactly instead of adding
            // to the old set.
            userSettings.clearCourses();


            // The HashSet drops repeated ids, but its iteration order need not follow the list
            // order.
            HashSet<Integer> hs = new HashSet<>();
            hs.addAll(selectedCourses);

            for (Integer item : new ArrayList<>(hs)) {
                userSettings.addCourseId(item);
            }
            // The language id comes from the first element of the original list, not of the
            // deduplicated set; for example, [5, 3, 5] saves courses 3 and 5 and language 5.
            userSettings.setLanguageId(selectedCourses.get(0));
        }
    }

    /**
     * Replaces items for the current mode; a mode not handled here leaves items unchanged.
     */
    public final void loadItems() {
        switch (mode) {
            case SPEAK_LANGUAGE:
                // selectedId is passed as the loader's indexToExclude argument.
                items = loadLanguages(selectedId);
                break;
            case SELECT_COURSE:
                items = loadCourses();
                break;
        }
    }

    /**
     * Loads the language list.
     *
     * @return ArrayList
     */
    public final ArrayList<?> loadLanguages(Integer indexToExclude) {
        return AppUtils.loadLanguages(context, indexToExclude);
    }

    /**
     * Loads the course list.
     *
     * @return ArrayList
     */
    public final ArrayList<?> loadCourses() {
        return AppUtils.getLanguageOptions(context);
    }

    /**
     * Walks items and counts every element, returning the position of the first LanguageOption
     * whose id equals selectedId. For example, ids 4, 7 and 9 with selectedId 7 give 1. It also
     * returns 0 when nothing matches or items is null.
     */
    public int findSelectedPosition() {
        int index = 0;
        if (items != null) {
            for (Object item : items) {
                if (item instanceof LanguageOption) {
                    if (((LanguageOption) item).getId() == selectedId) {
                        return index;
                    }
                }
                // The index also advances past elements that are not LanguageOption, which keeps
                // it equal to the adapter position.
                index++;
            }
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is not used: every row inflates the layout for the current mode, and a
        // mode not handled here returns null.
        RecyclerView.ViewHolder holder = null;
        switch (mode) {
            case SPEAK_LANGUAGE:
                holder = new LanguageViewHolder(inflater.inflate(R.layout.speak_language_item_layout, viewGroup, false));
                break;
            case SELECT_COURSE:
                holder = new CourseViewHolder(inflater.inflate(R.layout.select_course_item_layout, viewGroup, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case SPEAK_LANGUAGE:
                final LanguageViewHolder lHolder = (LanguageViewHolder) holder;
                final LanguageOption option = (LanguageOption) items.get(position);
                new ClickHelper(lHolder.mainLayout, true).setListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        // A tap makes this language the selection and reloads the list with it as
                        // the excluded index. It then stores the choice, lets the callback react,
                        // reapplies the locale to the activity and redraws every row so radio
                        // buttons and localized text refresh.
                        selectedId = option.getId();
                        items = loadLanguages(selectedId);
                        AppPreferences.setNativeLanguageCode(context, selectedId);
                        if (callback != null) {
                            callback.onLanguageChanged();
                        }
                        ((SplashActivity) context).onConfigurationChanged(AppUtils.applyLocale(context, AppUtils.getCurrentIndex(context)));
                        // The whole list was replaced, so all rows are refreshed rather than one
                        // item.
                        notifyDataSetChanged();
                        return false;
                    }
                });
                // Flag drawables are looked up by name; for example, id 12 resolves the drawable
                // named flag_12.
                lHolder.icon.setImageResource(AppUtils.getDrawableId(context, "flag_" + option.getId()));
                // A Unicode left-to-right mark is prefixed, fixing the starting text direction
                // even under a right-to-left locale.
                String name = "\u200e" + option.getName();
                lHolder.title.setText(name);
                name = "\u200e" + option.getTranslatedName();
                lHolder.translatedTitle.setText(name);
                // The radio state is set on every bind because recycled holders may still show
                // another row's state.
                lHolder.radioButton.setChecked(option.getId() == selectedId);
                break;
            case SELECT_COURSE:
                final CourseViewHolder cHolder = (CourseViewHolder) holder;
                new ClickHelper(cHolder.itemView, true).setListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        // Tapping anywhere on the row toggles the checkbox, which fires the
                        // checked-change listener set below.
                        cHolder.checkBox.toggle();
                        return false;
                    }
                });
                final LanguageOption course = (LanguageOption) items.get(position);
                // Courses without a colour entry keep whatever backgrounds the layout or a
                // recycled holder already had.
                CourseColors.Entry color = courseColors.get(course.getId());
                cHolder.title.setText(course.getName());
                if (color != null) {
                    // Colours are strings; Color.parseColor throws IllegalArgumentException for
                    // one it cannot parse.
                    cHolder.partOne.setBackgroundColor(Color.parseColor(color.getStartColor()));
                    cHolder.partTwo.setBackgroundColor(Color.parseColor(color.getEndColor()));
                }
                cHolder.flagImage.setImageResource(AppUtils.getDrawableId(context, "flag_" + course.getId()));
                // Course artwork follows the same naming, course_ plus the id.
                cHolder.courseImage.setImageResource(AppUtils.getDrawableId(context, "course_" + course.getId()));
                // This listener is attached before the checked state is restored below, so
                // restoring it fires the listener whenever the box actually changes.
                cHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            // Adding does not check whether the id is already present.
                            selectedCourses.add(course.getId());
                        } else {
                            // The iterator removes every copy of the id without raising
                            // ConcurrentModificationException.
                            for (Iterator<Integer> iterator = selectedCourses.iterator(); iterator.hasNext(); ) {
                                Integer value = iterator.next();
                                if (value.equals(course.getId())) {
                                    iterator.remove();
                                }
                            }
                        }

                        if (listener != null) {
                            // The listener learns whether at least one course is still ticked.
                            listener.onSelectionChanged(selectedCourses.size() > 0);
                        }
                    }
                });

                // The box state is restored from selectedCourses on each bind, so a recycled
                // checkbox never keeps another course's state.
                if (selectedCourses != null && selectedCourses.contains(course.getId())) {
                    cHolder.checkBox.setChecked(true);
                } else {
                    cHolder.checkBox.setChecked(false);
                }

                break;
        }

    }

    @Override
    public int getItemCount() {
        // Returns 0 when items is null or empty.
        if (items != null && items.size() > 0) {
            return items.size();
        }
        return 0;
    }

    /**
     * Sends one fixed screen name per step to ScreenTracker, which needs the context cast to
     * SplashActivity; other steps send nothing.
     */
    public final void trackScreen(StartUpSettingsFragment.Step dialogName) {
        String screenName;
        switch (dialogName) {
            case SPEAK_LANGUAGE:
                screenName = "Select Native Language - Get Started";
                new ScreenTracker().setScreenName((SplashActivity) context, screenName);
                break;
            case SELECT_COURSE:
                screenName = "Select Course - Get Started";
                new ScreenTracker().setScreenName((SplashActivity) context, screenName);
                break;
        }
    }

    /**
     * Speak language item view holder.
     */
    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mainLayout;
        public final ImageView icon;
        public final TextViewCustom title;
        public final TextViewCustom translatedTitle;
        public final RadioButton radioButton;

        /**
         * Initialize views.
         *
         * @param root item root view
         */
        public LanguageViewHolder(View root) {
            super(root);

            // Row views are looked up once here, so binding does not repeat findViewById for each
            // row.
            mainLayout = root.findViewById(R.id.drawer_main_layout);
            icon = root.findViewById(R.id.drawer_left_icon);
            title = root.findViewById(R.id.drawer_title_text);
            translatedTitle = root.findViewById(R.id.drawer_translated_title_text);
            radioButton = root.findViewById(R.id.drawer_radio_button);
        }
    }

    /**
     * Course selection item view holder.
     */
    public static class CourseViewHolder extends RecyclerView.ViewHolder {
        public TextViewCustom title;
        public ImageView flagImage;
        public ImageView courseImage;
        public CheckBox checkBox;
        public LinearLayout partOne;
        public LinearLayout partTwo;

        public CourseViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.courses_item_text);
            checkBox = itemView.findViewById(R.id.course_item_check_box);
            flagImage = itemView.findViewById(R.id.courses_item_flag_image);
            courseImage = itemView.findViewById(R.id.course_item_image);
            // partOne and partTwo receive a course's start and end colours during binding.
            partOne = itemView.findViewById(R.id.courses_item_layout_part_one);
            partTwo = itemView.findViewById(R.id.courses_item_layout_part_two);
        }
    }

    /**
     * Language list entry.
     */
    public static class LanguageOption {
        /**
         * These defaults of 0 and empty strings remain when the no-argument constructor is used
         * and no setter is called.
         */
        public int id = 0;
        public String name = "";
        public String translatedName = "";

        public LanguageOption() {
        }

        public LanguageOption(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the same id as getId.
         */
        public int getLanguageId() {
            return id;
        }

        public String getTranslatedName() {
            return translatedName;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTranslatedName(String translatedName) {
            this.translatedName = translatedName;
        }

    }

    /**
     * SelectionListener interface.
     */
    public interface SelectionListener {
        /**
         * enable is true while at least one course is ticked.
         */
        void onSelectionChanged(boolean enable);
    }

    public interface SelectionCallback {
        /**
         * Called after a tap changes the language, before the locale is reapplied.
         */
        void onLanguageChanged();
    }

    /**
     * Delegates directly to persistSelection.
     */
    public void saveSelection() {
        persistSelection();
    }

    /**
     * Delegates directly to findSelectedPosition.
     */
    public int getSelectedPosition() {
        return findSelectedPosition();
    }
}
