/*
 * Backs a RecyclerView of scored search entries in one of two modes fixed at construction:
 * expandable result rows with sound, pronunciation, topic, learn-score battery, report and known
 * controls, or favourite-picker rows that toggle membership in a selection set. Expansion state is
 * the single sort key in expandedPosition, written by ItemClickHandler and read in
 * onBindViewHolder. Favourites live in favouriteIds, mirrored to FavoritesRepository in normal
 * mode and counted in searchCountView and the favourite SearchFragment2 in picker mode. setData
 * swaps in results and schedules a delayed notifyDataSetChanged that later calls push back.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.events.DownloadEvent;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.battery.batteryImageView;
import com.norvotix.widgets.battery.batterySingleView;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;
import com.norvotix.widgets.imageView.RoundedImageViewAllForSearchV2;

import app.progress.ProgressTask;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.db.course.FavoritesRepository;
import app.stats.search.ListedScoredEntry;
import app.stats.search.ScoredEntry;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.AssetFiles;
import app.util.ClickHelper;
import app.util.SoundPlayer;
import app.model4.NavigationEvent;
import endgame.ReportFragment;
import model.WordInfo;
import score.ScoreResult;
import search.SearchFragment2;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchPhrasesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType for every position; the type depends only on isFavouriteList, so
     * one adapter never mixes the two row kinds.
     */
    public final int VIEW_TYPE_NORMAL = 1;
    public final int VIEW_TYPE_FAVOURITE = 2;

    /**
     * Passed to ClickHelper for the tappable row content and the picker's favourite button; the
     * other ClickHelpers here use the two-argument form.
     */
    public final float DIM_ALPHA = 0.65f;

    public Context context;
    /**
     * Replaced in the constructor by AppUtils.getLanguageId2 before any other use, so 16 is never
     * read.
     */
    public int textLanguage = 16;
    public LayoutInflater inflater;

    /**
     * Sort key of the expanded row, or -1 for none. It is compared with
     * ListedScoredEntry.getSortKey(), never with the adapter position.
     */
    public int expandedPosition;

    /**
     * Null until setData is called; getItemCount reports 0 while it is null.
     */
    public ArrayList<ListedScoredEntry> items;

    /**
     * Previous query from setData, used for highlighting and for deciding whether a new query
     * needs a refresh.
     */
    public String searchQuery;
    /**
     * True when the text language equals AppUtils.getCurrentIndex. Rows then hide the first text
     * line and show only the highlighted title, subtitle and alt title.
     */
    public boolean isSameLanguage;
    /**
     * True when the user's look-way setting is 1; read in the constructor and re-read on every
     * setData.
     */
    public boolean showTranslation;

    /**
     * Created on first use by markFullProgress or markHalfProgress and reused after that.
     */
    public SoundPlayer progressHelper;

    /**
     * Resolved once from resources in the constructor and passed to every highlighting call.
     */
    public final int transparentColor;
    public final int markColor;
    public final int grayColor;

    public SelectionListener selectionListener;
    /**
     * May be null when the activity content has no view with that id; updateSelectionCount checks
     * for that.
     */
    public TextView searchCountView;
    /**
     * Supplies the learn score that bindBattery draws for each sort key.
     */
    public ProgressTask phraseStore;
    /**
     * Written by the normal-mode favourite toggles; picker mode changes only favouriteIds and
     * never calls this store.
     */
    public FavoritesRepository favouriteStore;
    /**
     * Sort keys of favourite entries. It is loaded from FavoritesRepository for normal lists and
     * starts empty for the picker until setFavouriteIds or selectAll fills it.
     */
    public HashSet<Integer> favouriteIds;

    public boolean isFavouriteList;

    /**
     * Created together with refreshRunnable on the first scheduleRefresh; each later call cancels
     * the pending runnable before reposting the same instance.
     */
    public Handler refreshHandler;
    public Runnable refreshRunnable;

    /**
     * Views of an expandable result row. The collapsed branch of onBindViewHolder touches only the
     * views ending in Top, mainImage and the expandable layouts, while the expanded branch fills
     * the rest.
     */
    public static class NormalViewHolder extends RecyclerView.ViewHolder {

        public final RoundedImageViewAllForSearchV2 mainImage;
        public final ImageView soundImageTop;
        public final ImageView favouriteImageTop;
        public final ImageView favouriteImage;
        public final TextView searchTextOne;
        public final TextView searchTextOneTop;
        public final TextView searchTextTwo;
        public final TextView searchTextTwoTop;
        public final TextView searchTextPhonemic;
        public final TextView searchTextTopic;
        public final TextView searchTextFormalInformal;
        public final LinearLayout mainContentWords;
        public final ExpandableRelativeLayout expandedOne;
        public final ExpandableRelativeLayout expandedOneTop;
        public final ExpandableWeightLayout expandedTwo;
        public final ExpandableRelativeLayout expandedTwoTop;
        public final ImageView normalSoundButton;
        public final ImageView slowSoundButton;
        public final RelativeLayout rootLayout;
        public final batterySingleView batteryWidget;
        public final batteryImageView batteryImage;
        public final ImageView isKnowImage;
        public final LinearLayout isKnowContainer;
        public final LinearLayout reportWrongContainer;

        /**
         * Each id must exist in search_phrases_item_normal_v2, the layout onCreateViewHolder
         * inflates for this holder; a missing id leaves its field null.
         */
        public NormalViewHolder(View itemView) {
            super(itemView);

            mainImage = itemView.findViewById(R.id.search_main_image);
            soundImageTop = itemView.findViewById(R.id.soundImageTop);
            favouriteImage = itemView.findViewById(R.id.favouriteImage);
            favouriteImageTop = itemView.findViewById(R.id.favouriteImageTop);
            searchTextOne = itemView.findViewById(R.id.search_text_one);
            searchTextOneTop = itemView.findViewById(R.id.search_text_one_top);
            searchTextTwo = itemView.findViewById(R.id.search_text_two);
            searchTextFormalInformal = itemView.findViewById(R.id.search_text_formal_informal);
            searchTextTwoTop = itemView.findViewById(R.id.search_text_two_top);
            searchTextPhonemic = itemView.findViewById(R.id.search_text_phonemic);
            searchTextTopic = itemView.findViewById(R.id.search_text_topic_subtopic);
            mainContentWords = itemView.findViewById(R.id.main_content_words_search);
            expandedOne = itemView.findViewById(R.id.expanded_one);
            expandedOneTop = itemView.findViewById(R.id.expanded_one_top);
            expandedTwo = itemView.findViewById(R.id.expanded_two);
            expandedTwoTop = itemView.findViewById(R.id.expanded_two_top);
            normalSoundButton = itemView.findViewById(R.id.normal_sound_btn);
            slowSoundButton = itemView.findViewById(R.id.slow_sound_btn);
            rootLayout = itemView.findViewById(R.id.search_root_layout);
            batteryWidget = itemView.findViewById(R.id.battery_widget_view);
            batteryImage = itemView.findViewById(R.id.battery_image_view);
            isKnowImage = itemView.findViewById(R.id.isKnowImage);
            isKnowContainer = itemView.findViewById(R.id.isKnowContainer);
            reportWrongContainer = itemView.findViewById(R.id.search_report_wrong_wp);
        }
    }

    /**
     * Views of a favourites-picker row: two text lines, a selectable favourite button, and a
     * battery area that onBindViewHolder always makes visible.
     */
    public static class FavouriteViewHolder extends RecyclerView.ViewHolder {

        public final TextView searchTextOne;
        public final TextView searchTextTwo;
        public final RelativeLayout rootLayout;
        public final ImageButton favouriteButton;
        public final LinearLayout contentLayout;
        public final LinearLayout batteryContainer;
        public final batterySingleView batteryWidget;
        public final batteryImageView batteryImage;

        public FavouriteViewHolder(View viewItem) {
            super(viewItem);

            searchTextOne = viewItem.findViewById(R.id.search_text_one);
            searchTextTwo = viewItem.findViewById(R.id.search_text_two);
            rootLayout = viewItem.findViewById(R.id.search_root_layout);
            contentLayout = viewItem.findViewById(R.id.main_content_phrases_search);
            favouriteButton = viewItem.findViewById(R.id.search_favourite_select_button);
            batteryContainer = viewItem.findViewById(R.id.batteryContainer);
            batteryWidget = viewItem.findViewById(R.id.battery_widget_view);
            batteryImage = viewItem.findViewById(R.id.battery_image_view);
        }
    }

    /**
     * The context must be an AppCompatActivity, since it is cast to one to find searchCountView;
     * the report, dialog and fragment helpers further cast it to MainActivity.
     */
    public SearchPhrasesAdapter(Context context, boolean isFavouriteList) {
        this.context = context;
        this.textLanguage = AppUtils.getLanguageId2(context);
        // Colours are read once here and reused for every highlighted span, so a resource change
        // needs a new adapter.
        transparentColor = context.getResources().getColor(android.R.color.transparent);
        markColor = context.getResources().getColor(R.color.search_result_mark);
        grayColor = context.getResources().getColor(R.color.gray3);
        // Language flags are fixed at construction, while showTranslation is refreshed again by
        // each setData.
        isSameLanguage = textLanguage == AppUtils.getCurrentIndex(context);
        showTranslation = AppPreferences.getSettingsForCurrentUser(context).getLookWay(context) == 1;
        phraseStore = new ProgressTask(context, textLanguage);
        favouriteIds = new HashSet<>();
        this.isFavouriteList = isFavouriteList;
        inflater = LayoutInflater.from(context);
        // No row is expanded when the adapter is created.
        expandedPosition = -1;
        favouriteStore = new FavoritesRepository(context);
        // In picker mode the set stays empty here; the stored favourites are read only for normal
        // lists, passing 3 to findFavoriteIds.
        if (!isFavouriteList) {
            favouriteIds = new HashSet<>(favouriteStore.findFavoriteIds(3));
        }

        AppCompatActivity activity = (AppCompatActivity) context;

        // Searches from the window's content root, so the count view can sit anywhere in the
        // activity layout, outside the RecyclerView.
        searchCountView = activity
                .getWindow()
                .getDecorView()
                .findViewById(android.R.id.content)
                .findViewById(R.id.search_favourite_add_words_phrases);
    }

    /**
     * The position argument is ignored; see VIEW_TYPE_NORMAL.
     */
    @Override
    public int getItemViewType(int position) {
        if (isFavouriteList) {
            return VIEW_TYPE_FAVOURITE;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any viewType other than the two constants; getItemViewType never produces
        // another value.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_NORMAL) {
            viewHolder = new NormalViewHolder(inflater.inflate(R.layout.search_phrases_item_normal_v2, parent, false));
        } else if (viewType == VIEW_TYPE_FAVOURITE) {
            viewHolder = new FavouriteViewHolder(inflater.inflate(R.layout.search_phrases_item_favourite, parent, false));
        }

        return viewHolder;
    }

    /**
     * A null entry leaves the recycled views as they were. Normal rows get a fresh
     * ItemClickHandler on every bind, then either the expanded detail (sort key equals
     * expandedPosition) or the collapsed summary. Picker rows get a favourite toggle that respects
     * canSelectItems.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListedScoredEntry item = items.get(position);
        if (item != null) {
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_NORMAL:
                    // isKnown is whether the sound asset for the entry's start value is available;
                    // it switches image, sound and icon behaviour below.
                    boolean isKnown = isWordSelected(item.getStart());
                    NormalViewHolder normalViewHolder = (NormalViewHolder) holder;

                    // Only the last row gets bottom padding of one action_bar_dash_size; other
                    // rows are reset to 0 because holders are recycled between positions.
                    if (position == (items.size() - 1)) {
                        normalViewHolder.rootLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
                    } else {
                        normalViewHolder.rootLayout.setPadding(0, 0, 0, 0);
                    }

                    // The handler captures this bind's entry, position, holder and isKnown, so it
                    // is rebuilt each time rather than kept on the holder.
                    ClickHelper.ClickListener clickListener = new ItemClickHandler(this, item, position, normalViewHolder, isKnown);

                    new ClickHelper(normalViewHolder.mainContentWords, true, DIM_ALPHA).setListener(clickListener);

                    if (expandedPosition == item.getSortKey()) {

                        // Used for both sound buttons when the asset is missing; true selects the
                        // sound-button message in the dialog.
                        View.OnClickListener soundClick = v -> showNoResourcesDialog(item.getPosition(), true);

                        normalViewHolder.mainImage.setAppID(3);

                        // With the asset present, the image comes from item.getEnd() and the image
                        // stops responding to taps. Without it, a placeholder drawable is shown
                        // and a tap opens the no-resources dialog with the alternate message.
                        if (isKnown) {
                            normalViewHolder.mainImage.setImageResource(0);
                            normalViewHolder.mainImage.setImage(item.getEnd());
                            normalViewHolder.mainImage.setOnClickListener(null);
                            normalViewHolder.mainImage.setClickable(false);
                        } else {
                            normalViewHolder.mainImage.setImage(0);
                            normalViewHolder.mainImage.setImageResource(R.drawable.ic_search_item_image);
                            View.OnClickListener noSoundClick = v -> showNoResourcesDialog(item.getPosition(), false);
                            normalViewHolder.mainImage.setOnClickListener(noSoundClick);
                        }


                        // Same-language rows hide the first top line and show the highlighted
                        // title. Otherwise the first line holds the entry's highlighted text, and
                        // the second holds the hint plus a gray "(title)" when showTranslation is
                        // on and a non-empty hint exists, else the highlighted title.
                        if (isSameLanguage) {
                            normalViewHolder.searchTextOneTop.setVisibility(View.INVISIBLE);
                            normalViewHolder.searchTextTwoTop.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                        } else {
                            normalViewHolder.searchTextOneTop.setText(item.buildHighlightedText(context, searchQuery, transparentColor, markColor));

                            if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                                normalViewHolder.searchTextTwoTop.setText(TextUtils.concat(AppUtils.highlightMatch(searchQuery, transparentColor, markColor, item.getHint(), item.getCategory()), AppUtils.highlightColored(" (" + item.getTitle() + ") ", searchQuery, grayColor, markColor)));
                            } else {
                                normalViewHolder.searchTextTwoTop.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                            }
                        }

                        // Only when favourites are synced are both favourite icons shown;
                        // otherwise both are made invisible and no toggle is attached.
                        if (AppPreferences.isFavoritesSynced(context)) {
                            normalViewHolder.favouriteImageTop.setVisibility(View.VISIBLE);
                            normalViewHolder.favouriteImage.setVisibility(View.VISIBLE);
                            if (favouriteIds.contains(item.getSortKey())) {
                                normalViewHolder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_off);
                                normalViewHolder.favouriteImage.setImageResource(R.drawable.ic_favourite_off);
                            } else {
                                normalViewHolder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_on);
                                normalViewHolder.favouriteImage.setImageResource(R.drawable.ic_favourite_on);
                            }

                            // This toggle updates only the expanded favouriteImage and the store.
                            // favouriteImageTop keeps its old icon until the row is rebound or
                            // collapsed by ItemClickHandler, which redraws both icons.
                            new ClickHelper(normalViewHolder.favouriteImage, true).setListener(v -> {

                                if (favouriteIds.contains(item.getSortKey())) {
                                    favouriteIds.remove(item.getSortKey());
                                    normalViewHolder.favouriteImage.setImageResource(R.drawable.ic_favourite_on);
                                    favouriteStore.removeItemLinks(3, item.getSortKey());
                                } else {
                                    favouriteIds.add(item.getSortKey());
                                    normalViewHolder.favouriteImage.setImageResource(R.drawable.ic_favourite_off);
                                    favouriteStore.addVocabulary(3, item.getSortKey());
                                }

                                return false;
                            });
                        } else {
                            normalViewHolder.favouriteImageTop.setVisibility(View.INVISIBLE);
                            normalViewHolder.favouriteImage.setVisibility(View.INVISIBLE);
                        }

                        // Posting the expand steps lets this bind return before the layouts
                        // change. The 15 ms and 25 ms delays run the first pair of layouts before
                        // the second.
                        Handler expandHeight = new Handler();
                        expandHeight.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                normalViewHolder.expandedOneTop.collapse();
                                normalViewHolder.expandedOne.expand();
                            }
                        }, 15);

                        Handler expandHeightTwo = new Handler();
                        expandHeightTwo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                normalViewHolder.expandedTwoTop.collapse();
                                normalViewHolder.expandedTwo.expand();
                            }
                        }, 25);


                        // For example, an example string "abc" is shown as "/abc/". The line is
                        // removed from layout (GONE) when the string is null or empty, or when
                        // showTranslation is on.
                        String phonemicValue = item.getExample();

                        if (phonemicValue != null && !phonemicValue.isEmpty() && !showTranslation) {
                            phonemicValue = "/" + phonemicValue + "/";
                            normalViewHolder.searchTextPhonemic.setVisibility(View.VISIBLE);
                            normalViewHolder.searchTextPhonemic.setText(phonemicValue);
                        } else {
                            normalViewHolder.searchTextPhonemic.setVisibility(View.GONE);
                        }

                        // The learn score is computed from phraseStore on every expanded bind.
                        bindBattery(item.getSortKey(), normalViewHolder.batteryWidget, normalViewHolder.batteryImage);
                        normalViewHolder.searchTextTopic.setText(AppUtils.buildTitle(context, 3, item.getPosition()));

                        // Detail text follows the same rules as the top text, but hides the
                        // same-language first line with GONE instead of INVISIBLE.
                        if (isSameLanguage) {
                            normalViewHolder.searchTextOne.setVisibility(View.GONE);
                            normalViewHolder.searchTextTwo.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                        } else {
                            normalViewHolder.searchTextOne.setText(item.buildHighlightedText(context, searchQuery, transparentColor, markColor));

                            if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                                normalViewHolder.searchTextTwo.setText(TextUtils.concat(AppUtils.highlightMatch(searchQuery, transparentColor, markColor, item.getHint(), item.getCategory()), AppUtils.highlightColored(" (" + item.getTitle() + ") ", searchQuery, grayColor, markColor)));
                            } else {
                                normalViewHolder.searchTextTwo.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                            }
                        }

                        // Secondary index 0 selects the formal description string; any other value
                        // selects the informal one.
                        if (item.getSecondaryIndex() == 0) {
                            normalViewHolder.searchTextFormalInformal.setText(R.string.vocabulary_phrase_description_formal);
                        } else {
                            normalViewHolder.searchTextFormalInformal.setText(R.string.vocabulary_phrase_description_informal);
                        }

                        // Without the asset, both buttons are dimmed to half alpha and open the
                        // no-resources dialog. With it, the normal button calls markFullProgress
                        // and the slow button calls markHalfProgress, each with the entry's start
                        // value.
                        if (!isKnown) {
                            normalViewHolder.normalSoundButton.setAlpha(0.5f);
                            normalViewHolder.slowSoundButton.setAlpha(0.5f);
                            normalViewHolder.normalSoundButton.setOnClickListener(soundClick);
                            normalViewHolder.slowSoundButton.setOnClickListener(soundClick);
                        } else {
                            new ClickHelper(normalViewHolder.normalSoundButton, true).setListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View v) {
                                    markFullProgress(item.getStart());

                                    return false;
                                }
                            });

                            new ClickHelper(normalViewHolder.slowSoundButton, true).setListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View v) {
                                    markHalfProgress(item.getStart());

                                    return false;
                                }
                            });
                        }

                        // Reporting requires a subscription; openReportFragment shows a login
                        // dialog instead when there is none.
                        new ClickHelper(normalViewHolder.reportWrongContainer, true).setListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View v) {
                                openReportFragment(item);

                                return false;
                            }
                        });


                        // Known state is read from AppUtils for this sort key. A tap flips the
                        // saved value, redraws the icon from the freshly saved state, and posts a
                        // DownloadEvent carrying 3, 102 and the sort key on the default EventBus.
                        normalViewHolder.isKnowImage.setBackground(androidx.core.content.ContextCompat.getDrawable(context, (AppUtils.isWordKnown(context, textLanguage, 3, item.getSortKey())) ? R.drawable.ic_item_known : R.drawable.ic_item_unknown));
                        normalViewHolder.isKnowContainer.setOnClickListener((View v) -> {
                            AppUtils.saveProgressStatus(context, textLanguage, 3, item.getSortKey(), !AppUtils.isWordKnown(context, textLanguage, 3, item.getSortKey()));
                            normalViewHolder.isKnowImage.setBackground(androidx.core.content.ContextCompat.getDrawable(context, (AppUtils.isWordKnown(context, textLanguage, 3, item.getSortKey())) ? R.drawable.ic_item_known : R.drawable.ic_item_unknown));
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(3, 102, item.getSortKey()));
                        });
                    } else {
                        // Collapsed branch: clearing both image sources stops a recycled holder
                        // from showing a previous entry's image.
                        normalViewHolder.mainImage.setImageResource(0);
                        normalViewHolder.mainImage.setImage(0);

                        // Unlike the expanded branch, only favouriteImageTop is shown or hidden
                        // here, and its toggle changes only that icon plus the set and store.
                        if (AppPreferences.isFavoritesSynced(context)) {
                            normalViewHolder.favouriteImageTop.setVisibility(View.VISIBLE);
                            if (favouriteIds.contains(item.getSortKey())) {
                                normalViewHolder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_off);
                            } else {
                                normalViewHolder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_on);
                            }

                            new ClickHelper(normalViewHolder.favouriteImageTop, true).setListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View v) {
                                    if (favouriteIds.contains(item.getSortKey())) {
                                        favouriteIds.remove(item.getSortKey());
                                        normalViewHolder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_on);
                                        favouriteStore.removeItemLinks(3, item.getSortKey());
                                    } else {
                                        favouriteIds.add(item.getSortKey());
                                        normalViewHolder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_off);
                                        favouriteStore.addVocabulary(3, item.getSortKey());
                                    }

                                    return false;
                                }
                            });
                        } else {
                            normalViewHolder.favouriteImageTop.setVisibility(View.INVISIBLE);
                        }

                        // With the asset, the top sound icon calls markFullProgress on tap.
                        // Without it, only the alternate icon is set and no new listener is
                        // attached.
                        if (isKnown) {
                            normalViewHolder.soundImageTop.setImageResource(R.drawable.ic_sound_top);

                            new ClickHelper(normalViewHolder.soundImageTop, true).setListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View v) {
                                    markFullProgress(item.getStart());

                                    return false;
                                }
                            });
                        } else {
                            normalViewHolder.soundImageTop.setImageResource(R.drawable.ic_sound_top_playing);
                        }


                        if (isSameLanguage) {
                            normalViewHolder.searchTextOneTop.setVisibility(View.INVISIBLE);
                            normalViewHolder.searchTextTwoTop.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                        } else {
                            normalViewHolder.searchTextOneTop.setText(item.buildHighlightedText(context, searchQuery, transparentColor, markColor));

                            if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                                normalViewHolder.searchTextTwoTop.setText(TextUtils.concat(AppUtils.highlightMatch(searchQuery, transparentColor, markColor, item.getHint(), item.getCategory()), AppUtils.highlightColored(" (" + item.getTitle() + ") ", searchQuery, grayColor, markColor)));
                            } else {
                                normalViewHolder.searchTextTwoTop.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                            }
                        }

                        // Collapsed state: both top layouts are expanded and both detail layouts
                        // collapsed. expandedTwo goes through collapse() when isExpanded() is true, and through
                        // setExpanded(false) otherwise.
                        normalViewHolder.expandedOneTop.setExpanded(true);
                        normalViewHolder.expandedTwoTop.setExpanded(true);
                        normalViewHolder.expandedOne.setExpanded(false);
                        if (normalViewHolder.expandedTwo.isExpanded()) {
                            normalViewHolder.expandedTwo.collapse();
                        } else {
                            normalViewHolder.expandedTwo.setExpanded(false);
                        }
                    }
                    break;
                case VIEW_TYPE_FAVOURITE:
                    FavouriteViewHolder favouriteViewHolder = (FavouriteViewHolder) holder;

                    // The last picker row gets twice the action_bar_dash_size padding, double what
                    // the last normal row gets.
                    if (position == (items.size() - 1)) {
                        favouriteViewHolder.rootLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size) * 2);
                    } else {
                        favouriteViewHolder.rootLayout.setPadding(0, 0, 0, 0);
                    }

                    // Button selection mirrors favouriteIds membership and is recomputed on each
                    // bind.
                    favouriteViewHolder.favouriteButton.setSelected(favouriteIds.contains(item.getSortKey()));

                    // Shared by the content area and the button. Removing always succeeds. Adding
                    // happens only when canSelectItems returns true; otherwise the too-many-items
                    // dialog appears and nothing changes. The fragment count and searchCountView
                    // are refreshed after every path, even an unchanged one.
                    ClickHelper.ClickListener clickListenerFavourite = new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View v) {
                            if (favouriteIds.contains(item.getSortKey())) {
                                favouriteViewHolder.favouriteButton.setSelected(false);
                                favouriteIds.remove(item.getSortKey());
                            } else {
                                if (canSelectItems()) {
                                    favouriteViewHolder.favouriteButton.setSelected(true);
                                    favouriteIds.add(item.getSortKey());
                                } else {
                                    showTooManyItemsDialog();
                                }
                            }

                            notifyFavouriteCount();
                            updateSelectionCount();

                            return false;
                        }
                    };

                    new ClickHelper(favouriteViewHolder.contentLayout, true, DIM_ALPHA).setListener(clickListenerFavourite);
                    new ClickHelper(favouriteViewHolder.favouriteButton, true, DIM_ALPHA).setListener(clickListenerFavourite);

                    if (isSameLanguage) {
                        favouriteViewHolder.searchTextOne.setVisibility(View.INVISIBLE);
                        favouriteViewHolder.searchTextTwo.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                    } else {
                        favouriteViewHolder.searchTextOne.setText(item.buildHighlightedText(context, searchQuery, transparentColor, markColor));

                        if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                            favouriteViewHolder.searchTextTwo.setText(TextUtils.concat(AppUtils.highlightMatch(searchQuery, transparentColor, markColor, item.getHint(), item.getCategory()), AppUtils.highlightColored(" (" + item.getTitle() + ") ", searchQuery, grayColor, markColor)));
                        } else {
                            favouriteViewHolder.searchTextTwo.setText(AppUtils.highlightText(searchQuery, transparentColor, markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                        }
                    }

                    // The battery container is forced visible on every bind before the score is
                    // drawn.
                    favouriteViewHolder.batteryContainer.setVisibility(View.VISIBLE);
                    bindBattery(item.getSortKey(), favouriteViewHolder.batteryWidget, favouriteViewHolder.batteryImage);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Replaces the set with a new HashSet built from the list, so duplicate ids collapse into one.
     * It neither notifies the adapter nor updates the count views.
     */
    public void setFavouriteIds(ArrayList<Integer> selected) {
        favouriteIds = new HashSet<>(selected);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Replaces the items and re-reads showTranslation at once, but the visible list is redrawn
     * only through scheduleRefresh.
     */
    public void setData(ArrayList<ListedScoredEntry> newItems, String query, boolean showQuickly) {
        int lookWay = AppPreferences.getSettingsForCurrentUser(context).getLookWay(context);
        showTranslation = lookWay == 1;
        this.items = newItems;
        // A query shorter than the previous one clears the expanded row, for example "chat"
        // followed by "cha". A longer or equal-length query keeps it.
        if (query != null && searchQuery != null) {
            if (query.length() < searchQuery.length()) {
                expandedPosition = -1;
            }
        }
        // A refresh is needed when either query is null or empty, or when the two differ. Sending
        // "chat" again after "chat" skips scheduleRefresh even though the items list was replaced.
        boolean needRefresh = (searchQuery == null || query == null || searchQuery.isEmpty() || query.isEmpty() || (searchQuery != null && !searchQuery.equals(query)));
        // Assigned only after both checks above have used the previous value.
        searchQuery = query;

        if (needRefresh) {
            scheduleRefresh(showQuickly);
        }
    }

    // Posts a delayed list refresh, replacing any refresh still pending
    public final void scheduleRefresh(boolean showQuickly) {
        // When both already exist, only the pending runnable is cancelled, and the same instance
        // is reposted below.
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        } else {
            if (refreshRunnable == null) {
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Skips the refresh when context has been set to null.
                        if (context != null) {
                            notifyDataSetChanged();
                        }
                    }
                };
            }
            if (refreshHandler == null) {
                refreshHandler = new Handler();
            }
        }

        // The delay is 5 ms with showQuickly and 1200 ms otherwise. Another call inside that
        // window cancels and restarts the wait, so only the last call's refresh runs.
        refreshHandler.postDelayed(refreshRunnable, showQuickly ? 5 : 1200);
    }

    /**
     * Lazily creates the SoundPlayer and calls play with 3, the start value and 1.0f;
     * markHalfProgress differs only in passing 0.5f.
     */
    public final void markFullProgress(int start) {
        if (progressHelper == null) {
            progressHelper = new SoundPlayer(context);
        }
        progressHelper.play(3, start, 1.0f);
    }

    public final void markHalfProgress(int start) {
        if (progressHelper == null) {
            progressHelper = new SoundPlayer(context);
        }
        progressHelper.play(3, start, 0.5f);
    }

    /**
     * Progress below 1 shows the battery widget with that progress and hides the status image. At
     * 1 or more, the widget is hidden and the image follows the level: 0 and 5 share
     * ic_battery_status_1, and 1 to 4 map to images 2 to 5 (level 2 gives ic_battery_status_3).
     * Any other level leaves the previous image in place.
     */
    public final void bindBattery(int sortKey, batterySingleView batteryScore, ImageView batteryStatus) {
        ScoreResult learnScore = phraseStore.computeScore(sortKey, 3);

        if (learnScore.getProgress() < 1) {
            batteryScore.setVisibility(View.VISIBLE);
            batteryScore.setProgress(3, learnScore.getProgress());
            batteryStatus.setVisibility(View.GONE);
        } else {
            batteryScore.setVisibility(View.GONE);
            batteryStatus.setVisibility(View.VISIBLE);
            switch (learnScore.getLevel()) {
                case 0:
                case 5:
                    batteryStatus.setImageResource(R.drawable.ic_battery_status_1);
                    break;
                case 1:
                    batteryStatus.setImageResource(R.drawable.ic_battery_status_2);
                    break;
                case 2:
                    batteryStatus.setImageResource(R.drawable.ic_battery_status_3);
                    break;
                case 3:
                    batteryStatus.setImageResource(R.drawable.ic_battery_status_4);
                    break;
                case 4:
                    batteryStatus.setImageResource(R.drawable.ic_battery_status_5);
                    break;
            }
        }
    }

    /**
     * Returns the favourite fragment's isOverflowing result. When no fragment tagged
     * "fav_search_frag" exists it returns true, so adding is then never refused.
     */
    public final boolean canSelectItems() {
        SearchFragment2 fragmentAtPosition = getFavouriteFragment();
        if (fragmentAtPosition != null) {
            return fragmentAtPosition.isOverflowing();
        }
        return true;
    }

    /**
     * Checks sound-asset availability for the entry at position. A null list or a position at or
     * past the end returns false.
     */
    public boolean isSelectedAt(int position) {
        if (items != null && items.size() > position) {
            ListedScoredEntry item = items.get(position);
            return isWordSelected(item.getStart());
        }
        return false;
    }

    /**
     * Replaces the selection with every loaded entry's sort key, redraws all rows and updates
     * searchCountView. A null or empty list leaves the selection untouched, and
     * notifyFavouriteCount is not called.
     */
    public void selectAll() {
        if (items != null && items.size() > 0) {
            if (favouriteIds != null) {
                favouriteIds.clear();
            } else {
                favouriteIds = new HashSet<>();
            }

            for (ScoredEntry item : items) {
                favouriteIds.add(item.getSortKey());
            }

            notifyDataSetChanged();
            updateSelectionCount();
        }
    }

    /**
     * Empties the selection in place, or creates an empty set when it is null, but only when items
     * exist. An empty list leaves the current selection as it is.
     */
    public void clearSelection() {
        if (items != null && items.size() > 0) {
            if (favouriteIds != null) {
                favouriteIds.clear();
            } else {
                favouriteIds = new HashSet<>();
            }

            notifyDataSetChanged();
            updateSelectionCount();
        }
    }

    /**
     * Subscribed users get NavigationEvent(6) and a ReportFragment replacing popup_menu_container.
     * The fragment carries the entry as a WordInfo parcelable and 3 under "AppID". Users without a
     * subscription get a login info dialog.
     */
    public final void openReportFragment(ListedScoredEntry searchEntry) {
        if (AppUtils.isSubscribed(context)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));

            WordInfo note = new WordInfo(searchEntry.getSortKey(), searchEntry.getAnswer(), searchEntry.getTitle(), searchEntry.getExample(), searchEntry.getHint(), searchEntry.getEnd(), searchEntry.getStart(), searchEntry.getSecondaryIndex(), "", false, null);

            // Any exception while building or committing the transaction, including a failed
            // MainActivity cast, is printed and swallowed. NavigationEvent(6) has already been
            // posted by then.
            try {
                Bundle args = new Bundle();
                args.putInt("AppID", 3);
                args.putParcelable("wpDescription", note);

                ReportFragment fragment = new ReportFragment();
                fragment.setArguments(args);

                FragmentTransaction ft = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
                ft.replace(R.id.popup_menu_container, fragment, "rapportFragment").commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            InfoDialog infoDialog = new InfoDialog();
            infoDialog.showInfo(context, context.getResources().getString(R.string.go_to_login_button), context.getResources().getString(R.string.dialog_login_for_report_message));
        }
    }

    /**
     * Looks up the level for the entry's position and its translated name for the message text.
     * The positive callback removes the dash fragments and posts NavigationEvent(31); the negative
     * callback does nothing further.
     */
    public final void showNoResourcesDialog(int position, boolean fromSoundButton) {
        int categoryLevels = AppUtils.getLevelForPresentation(context, 3, position);
        String requiredLevel = AppUtils.getLevelTranslation(context, 3, AppUtils.getCurrentIndex(context), categoryLevels);


        SimpleDialog dialog = new SimpleDialog(context);
        // fromSoundButton picks between the two message strings; both are formatted with the
        // required level name.
        dialog.showSimple(context.getResources().getString(R.string.search_dialog_no_resources_title), context.getResources().getString(fromSoundButton ? R.string.search_dialog_no_resources_message : R.string.search_dialog_no_resources_message_2, requiredLevel), context.getResources().getString(R.string.search_dialog_no_resources_button_download), context.getResources().getString(R.string.search_dialog_no_resources_button_cancel), false);

        dialog.setCallback(new SimpleDialog.DialogCallback() {
            @Override
            public boolean onPositive() {
                ((MainActivity) context).removeDashFragments();
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(31));
                return false;
            }

            @Override
            public boolean onNegative() {
                return false;
            }
        });
    }

    /**
     * True when AssetFiles reports the sound zip available for this value under 3. Callers pass
     * item.getStart() here, although the parameter is named sortKey.
     */
    public final boolean isWordSelected(int sortKey) {
        return AssetFiles.isSoundZipAvailable(context, 3, sortKey);
    }

    /**
     * Finds the fragment tagged "fav_search_frag" in the MainActivity's support fragment manager.
     * A fragment with that tag but of another type would throw ClassCastException on the cast.
     */
    public final SearchFragment2 getFavouriteFragment() {
        MainActivity mainActivity = (MainActivity) context;
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        if (fragment != null) {
            return (SearchFragment2) fragment;
        }

        return null;
    }

    /**
     * Uses literal title and message strings rather than string resources.
     */
    public final void showTooManyItemsDialog() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.showInfo(context, "Add exception", "Too many items");
    }

    /**
     * With 3 favourites, the view shows the a_2_fv_p string formatted with "3" and padded by a
     * space on each side; an empty set hides the view. favouriteIds must not be null here.
     */
    public final void updateSelectionCount() {
        if (searchCountView != null) {
            if (favouriteIds.size() > 0) {
                searchCountView.setVisibility(View.VISIBLE);
                searchCountView.setText(" " + context.getResources().getString(R.string.a_2_fv_p, String.valueOf(favouriteIds.size())) + " ");
            } else {
                searchCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports the selection size to the favourite fragment through setOffsetB; nothing happens
     * when that fragment is absent.
     */
    public final void notifyFavouriteCount() {
        SearchFragment2 fragmentAtPosition = getFavouriteFragment();
        if (fragmentAtPosition != null) {
            fragmentAtPosition.setOffsetB(favouriteIds.size());
        }
    }

    /**
     * Returns the live set rather than a copy, so a caller's changes alter what later binds and
     * counts show.
     */
    public HashSet<Integer> getFavouriteIds() {
        return favouriteIds;
    }

    /**
     * ItemClickHandler calls onSelectionChanged with the tapped row's adapter position when it
     * picks a new row to expand.
     */
    public interface SelectionListener {
        void onSelectionChanged(int selectedCount);
    }

}
