/*
 * Backs a RecyclerView of scored search results with one of two row kinds, fixed at construction
 * by isFavouriteMode. Normal rows expand on tap to show an image, normal and slow sound buttons,
 * grammar and topic labels, a known/unknown marker, a report link and favourite toggles that write
 * to FavoritesRepository. Favourite rows only pick entries into selectedIds, limited by canSelect.
 * Rows share three pieces of state: selectedIds (sort keys), expandedPosition (the sort key of the
 * one expanded entry) and searchQuery, which every text highlight uses. New results enter through
 * setData, which calls scheduleRefresh; a delayed notifyDataSetChanged then rebinds every row
 * through onBindViewHolder.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.db.course.FavoritesRepository;
import app.model4.NavigationEvent;
import app.progress.ProgressTask;
import app.stats.search.PlainScoredEntry;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.AssetFiles;
import app.util.ClickHelper;
import app.util.SoundPlayer;

import app.events.DownloadEvent;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.battery.batteryImageView;
import com.norvotix.widgets.battery.batterySingleView;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;
import com.norvotix.widgets.imageView.RoundedImageViewAllForSearchV2;

import endgame.ReportFragment;

import score.ScoreResult;

import java.util.ArrayList;
import java.util.HashSet;

import search.SearchFragment2;

import model.WordInfo;

/**
 * Adapter of the search words RecyclerView, with a normal item type and a favourite selection item type.
 */

public class SearchWordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Current result list. setData replaces the reference without copying it. It is null until the
     * first setData, and getItemCount treats null as zero rows.
     */
    public ArrayList<PlainScoredEntry> items;
    /**
     * Built once in the constructor with the resolved courseId and used by applyBatteryState to
     * compute a ScoreResult for each bound entry.
     */
    public ProgressTask progressHelper;
    public LayoutInflater inflater;
    public Context context;
    /**
     * Created on first playback by playNormalAudio or playSlowAudio and then reused for every
     * later sound.
     */
    public SoundPlayer soundPlayer;

    /**
     * Both are created on first use by scheduleRefresh and kept, so a pending refresh can be
     * cancelled and posted again.
     */
    public Handler handler;
    public Runnable refreshRunnable;

    /**
     * The initial 16 is always overwritten in the constructor. expandedPosition stores an entry's
     * sort key, not an adapter position, and -1 means nothing is expanded. The three colours are
     * resolved once and passed to every highlight call.
     */
    public int courseId = 16, transparentColor, markColor, grayColor, expandedPosition;
    /**
     * The last query given to setData. Bound rows highlight it, and setData compares the next
     * query against it to decide whether to refresh.
     */
    public String searchQuery;
    public boolean isFavouriteMode;
    /**
     * True when the resolved course id equals AppUtils.getCurrentIndex. Rows then hide the first
     * text view and show only the highlighted title, subtitle and alternate title.
     */
    public boolean sameLanguage;
    /**
     * True when the user's translation mode setting is 1. setData reads it again on every call, so
     * a settings change takes effect with the next results. When true, rows show the hint and
     * title instead of the plain title, and the phonemic line is hidden.
     */
    public boolean showTranslation;

    /**
     * Sort keys of marked entries. In normal mode it starts with the stored favourites, and each
     * heart toggle updates both the set and the repository. In favourite mode it starts empty and
     * only records picks held in memory, which callers read through getSelectedIds.
     */
    public HashSet<Integer> selectedIds;
    public FavoritesRepository dbHelper;
    /**
     * Found in the activity's content view, so it is null when that layout lacks the id.
     * refreshSelectionCount checks for this.
     */
    public TextView selectionCountView;

    public ItemSelectionListener listener;

    /**
     * Alpha that ClickHelper applies while a row body is pressed.
     */
    public final float pressedAlpha = 0.65f;
    /**
     * These final ints are initialised with literals, which makes them constant variables, so they
     * can be used as case labels in the switch statements below.
     */
    public final int typeNormal = 1;
    public final int typeFavourite = 2;

    /**
     * context must be an AppCompatActivity for the cast below, and a MainActivity for the fragment
     * lookup, the report screen and the download dialog. courseId is resolved first because
     * sameLanguage and progressHelper both depend on it.
     */
    public SearchWordsAdapter(Context context, boolean isFavouriteMode) {
        this.context = context;
        this.courseId = AppUtils.getLanguageId2(context);

        transparentColor = context.getResources().getColor(android.R.color.transparent);
        markColor = context.getResources().getColor(R.color.search_result_mark);
        grayColor = context.getResources().getColor(R.color.gray3);

        sameLanguage = courseId == AppUtils.getCurrentIndex(context);
        showTranslation = AppPreferences.getSettingsForCurrentUser(context).getTranslationMode(context) == 1;

        progressHelper = new ProgressTask(context, courseId);
        // Favourite mode keeps this empty set. Normal mode replaces it just below with the stored
        // favourites.
        selectedIds = new HashSet<>();
        this.isFavouriteMode = isFavouriteMode;
        inflater = LayoutInflater.from(context);
        expandedPosition = -1;
        dbHelper = new FavoritesRepository(context);

        // Only normal rows show heart icons that reflect and write to the repository, so only
        // normal mode loads the stored ids.
        if (!isFavouriteMode) {
            selectedIds = new HashSet<>(dbHelper.findFavoriteIds(2));
        }

        // the selection count text view lives in the activity's content view
        selectionCountView = ((AppCompatActivity) context)
                .getWindow()
                .getDecorView()
                .findViewById(android.R.id.content)
                .findViewById(R.id.search_favourite_add_words_text);
    }

    /**
     * Returns the fragment added under the tag "fav_search_frag", or null when there is none. The
     * cast throws ClassCastException if a fragment of another type holds that tag.
     */
    public final SearchFragment2 getFavouriteFragment() {
        Fragment f = ((MainActivity) context)
                .getSupportFragmentManager()
                .findFragmentByTag("fav_search_frag");

        return (f != null) ? (SearchFragment2) f : null;
    }

    /**
     * The answer controls whether sound buttons play, whether the real image loads, and which
     * sound icon is shown.
     */
    public final boolean isDownloaded(int id) {
        return AssetFiles.isSoundZipAvailable(context, 2, id);
    }

    /**
     * Returns false when the list is null or the position is past its end, instead of throwing. It
     * checks the entry's getStart value, the same id onBindViewHolder uses.
     */
    public boolean isDownloadedAt(int position) {
        if (items != null && items.size() > position) {
            return isDownloaded(items.get(position).getStart());
        }
        return false;
    }

    /**
     * With no favourite fragment, selection is unrestricted. Otherwise it is allowed only while
     * fragment.isOverflowing() returns true.
     */
    public final boolean canSelect() {
        SearchFragment2 fragment = getFavouriteFragment();
        return fragment == null || fragment.isOverflowing();
    }

    /**
     * Called from the favourite row listener when canSelect refuses an addition, so the set stays
     * unchanged.
     */
    public final void showTooManyItems() {
        InfoDialog idialog = new InfoDialog();
        idialog.showInfo(context, "Add exception", "Too many items");
    }

    /**
     * Pushes the current size of selectedIds to the favourite fragment through setOffsetA. It does
     * nothing when that fragment is absent.
     */
    public final void updateFavouriteCount() {
        SearchFragment2 fragment = getFavouriteFragment();

        if (fragment != null) {
            fragment.setOffsetA(selectedIds.size());
        }
    }

    /**
     * Every row gets the same type, decided by the mode set at construction, so one adapter only
     * ever creates one holder class.
     */
    @Override
    public int getItemViewType(int position) {
        if (isFavouriteMode) {
            return typeFavourite;
        }
        return typeNormal;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Holders are recycled, so every view that one entry may change is set again for every entry,
     * and listeners are attached anew each time because they capture this entry and position.
     * Normal rows pick the expanded or collapsed layout by comparing expandedPosition with the
     * entry's sort key.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PlainScoredEntry item = items.get(position);

        // A null entry returns early, so the holder keeps whatever an earlier bind put into it.
        if (item == null) {
            return;
        }

        switch (holder.getItemViewType()) {
            case typeNormal:
                final boolean isDownload = isDownloaded(item.getStart());
                final NormalViewHolder normalHolder = (NormalViewHolder) holder;

                // The last row gets bottom padding of action_bar_dash_size so it can scroll clear
                // of the bar. Every other row resets its padding to zero because a recycled holder
                // may still carry that padding.
                if (position == items.size() - 1) {
                    NormalViewHolder.getRootLayout(normalHolder)
                            .setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
                } else {
                    NormalViewHolder.getRootLayout(normalHolder)
                            .setPadding(0, 0, 0, 0);
                }

                // a click on another item expands it, a click on the expanded item collapses it
                new ClickHelper(NormalViewHolder.getMainContent(normalHolder), true, pressedAlpha).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        // Tapping a different entry does not change any views here. It records the
                        // sort key and reports the adapter position to the listener, which is
                        // expected to cause the rebind that takes the expanded branch below.
                        // Because there is one field, expanding an entry makes any earlier
                        // expanded entry bind collapsed.
                        if (expandedPosition != item.getSortKey()) {
                            expandedPosition = item.getSortKey();

                            if (listener != null) {
                                listener.onItemExpanded(position);
                            }
                            return false;
                        }

                        // Tapping the already expanded entry collapses it directly on the views.
                        // This animates the reverse of the delayed steps in the expanded branch,
                        // then refreshes the top row's icons and texts to match the collapsed
                        // state.
                        expandedPosition = -1;

                        NormalViewHolder.getExpandOne(normalHolder).collapse();
                        NormalViewHolder.getExpandOneTop(normalHolder).expand();
                        NormalViewHolder.getExpandTwo(normalHolder).collapse();
                        NormalViewHolder.getExpandTwoTop(normalHolder).expand();

                        // Favourite icons appear only when AppPreferences.isFavoritesSynced is
                        // true. Otherwise they are made INVISIBLE, which keeps their layout space.
                        if (AppPreferences.isFavoritesSynced(context)) {
                            NormalViewHolder.getFavouriteImageTop(normalHolder).setVisibility(View.VISIBLE);
                            NormalViewHolder.getFavouriteImage(normalHolder).setVisibility(View.VISIBLE);

                            if (selectedIds.contains(item.getSortKey())) {
                                NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                                NormalViewHolder.getFavouriteImage(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                            } else {
                                NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                                NormalViewHolder.getFavouriteImage(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                            }

                            // The toggle updates selectedIds before writing through,
                            // removeItemLinks on removal and addVocabulary on addition, so the
                            // next bind shows the same state. Only the top icon's drawable changes
                            // here.
                            new ClickHelper(NormalViewHolder.getFavouriteImageTop(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View view) {
                                    if (selectedIds.contains(item.getSortKey())) {
                                        selectedIds.remove(item.getSortKey());
                                        NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                                        dbHelper.removeItemLinks(2, item.getSortKey());
                                    } else {
                                        selectedIds.add(item.getSortKey());
                                        NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                                        dbHelper.addVocabulary(2, item.getSortKey());
                                    }

                                    return false;
                                }
                            });
                        } else {
                            NormalViewHolder.getFavouriteImageTop(normalHolder).setVisibility(View.INVISIBLE);
                            NormalViewHolder.getFavouriteImage(normalHolder).setVisibility(View.INVISIBLE);
                        }

                        // Audio is available only when the sound zip exists. Without it, the top
                        // icon shows ic_sound_top_playing and no play listener is attached in this
                        // path.
                        if (isDownload) {
                            NormalViewHolder.getSoundTopImage(normalHolder).setImageResource(R.drawable.ic_sound_top);
                            new ClickHelper(NormalViewHolder.getSoundTopImage(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View view) {
                                    playNormalAudio(item.getStart());
                                    return false;
                                }
                            });
                        } else {
                            NormalViewHolder.getSoundTopImage(normalHolder).setImageResource(R.drawable.ic_sound_top_playing);
                        }

                        // When source and target languages match, there is no separate first line:
                        // the first text view is hidden and the second carries the highlighted
                        // title, subtitle and alternate title.
                        if (sameLanguage) {
                            NormalViewHolder.getTextOneTop(normalHolder).setVisibility(View.INVISIBLE);

                            NormalViewHolder.getTextTwoTop(normalHolder).setText(AppUtils.highlightText(
                                    searchQuery,
                                    transparentColor,
                                    markColor,
                                    item.getTitle(),
                                    item.getSubtitle(),
                                    item.getAltTitle()
                            ));
                        } else {
                            NormalViewHolder.getTextOneTop(normalHolder).setText(item.buildHighlightedText(
                                    context,
                                    searchQuery,
                                    transparentColor,
                                    markColor
                            ));

                            // In translation mode with a non-empty hint, the second line becomes
                            // the hint highlighted together with its category, followed by the
                            // title in parentheses on the gray base colour. For example, hint
                            // "chat" with title "cat" shows "chat (cat) ". A null or empty hint
                            // falls back to the plain highlighted title.
                            if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                                NormalViewHolder.getTextTwoTop(normalHolder).setText(TextUtils.concat(
                                        AppUtils.highlightMatch(searchQuery,
                                                transparentColor,
                                                markColor,
                                                item.getHint(),
                                                item.getCategory()),
                                        AppUtils.highlightInText(" (" + item.getTitle() + ") ",
                                                searchQuery,
                                                grayColor,
                                                markColor)
                                ));
                            } else {
                                NormalViewHolder.getTextTwoTop(normalHolder).setText(AppUtils.highlightText(
                                        searchQuery,
                                        transparentColor,
                                        markColor,
                                        item.getTitle(),
                                        item.getSubtitle(),
                                        item.getAltTitle()
                                ));
                            }
                        }

                        return false;
                    }
                });


                // Expanded layout: image, sound buttons, grammar and topic labels, battery,
                // phonemic text, report link and the known marker are all bound only for the one
                // entry whose sort key matches expandedPosition.
                if (expandedPosition == item.getSortKey()) {
                    // Shared by both sound buttons when the audio is missing. It passes the entry
                    // position and true, which selects the first no-resources message.
                    final View.OnClickListener noResourcesClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showNoResourcesDialog(item.getPosition(), true);
                        }
                    };

                    // Sets the image view's app id before either setImage call.
                    NormalViewHolder.getMainImage(normalHolder).setAppID(2);

                    // With audio downloaded, the picture is loaded from the entry's getEnd value
                    // and the click listener is cleared, so a recycled holder loses a dialog
                    // listener left by an earlier bind. Without it, a placeholder is shown and a
                    // tap opens the dialog with the second message.
                    if (isDownload) {
                        int drawableId = 0;

                        NormalViewHolder.getMainImage(normalHolder).setImageResource(drawableId);
                        NormalViewHolder.getMainImage(normalHolder).setImage(item.getEnd());
                        NormalViewHolder.getMainImage(normalHolder).setOnClickListener(null);
                    } else {
                        int drawableId = 0;

                        NormalViewHolder.getMainImage(normalHolder).setImage(drawableId);
                        NormalViewHolder.getMainImage(normalHolder).setImageResource(R.drawable.ic_search_item_image);
                        NormalViewHolder.getMainImage(normalHolder).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showNoResourcesDialog(item.getPosition(), false);
                            }
                        });
                    }

                    // The collapsed top row is filled again here as well, so its texts are already
                    // correct when the entry later collapses.
                    if (sameLanguage) {
                        NormalViewHolder.getTextOneTop(normalHolder).setVisibility(View.INVISIBLE);

                        NormalViewHolder.getTextTwoTop(normalHolder).setText(AppUtils.highlightText(
                                searchQuery,
                                transparentColor,
                                markColor,
                                item.getTitle(),
                                item.getSubtitle(),
                                item.getAltTitle()
                        ));
                    } else {
                        NormalViewHolder.getTextOneTop(normalHolder).setText(item.buildHighlightedText(
                                context,
                                searchQuery,
                                transparentColor,
                                markColor
                        ));

                        if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                            NormalViewHolder.getTextTwoTop(normalHolder).setText(TextUtils.concat(
                                    AppUtils.highlightMatch(searchQuery,
                                            transparentColor,
                                            markColor,
                                            item.getHint(),
                                            item.getCategory()),
                                    AppUtils.highlightInText(" (" + item.getTitle() + ") ",
                                            searchQuery,
                                            grayColor,
                                            markColor)
                            ));
                        } else {
                            NormalViewHolder.getTextTwoTop(normalHolder).setText(AppUtils.highlightText(
                                    searchQuery,
                                    transparentColor,
                                    markColor,
                                    item.getTitle(),
                                    item.getSubtitle(),
                                    item.getAltTitle()
                            ));
                        }
                    }

                    // In the expanded layout the toggle listener goes on the lower favourite
                    // image, and only that image's drawable changes when tapped. Both images still
                    // start from the same state.
                    if (AppPreferences.isFavoritesSynced(context)) {
                        NormalViewHolder.getFavouriteImageTop(normalHolder).setVisibility(View.VISIBLE);
                        NormalViewHolder.getFavouriteImage(normalHolder).setVisibility(View.VISIBLE);

                        if (selectedIds.contains(item.getSortKey())) {
                            NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                            NormalViewHolder.getFavouriteImage(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                        } else {
                            NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                            NormalViewHolder.getFavouriteImage(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                        }

                        new ClickHelper(NormalViewHolder.getFavouriteImage(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View view) {
                                if (selectedIds.contains(item.getSortKey())) {
                                    selectedIds.remove(item.getSortKey());
                                    NormalViewHolder.getFavouriteImage(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                                    dbHelper.removeItemLinks(2, item.getSortKey());
                                } else {
                                    selectedIds.add(item.getSortKey());
                                    NormalViewHolder.getFavouriteImage(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                                    dbHelper.addVocabulary(2, item.getSortKey());
                                }

                                return false;
                            }
                        });
                    } else {
                        NormalViewHolder.getFavouriteImageTop(normalHolder).setVisibility(View.INVISIBLE);
                        NormalViewHolder.getFavouriteImage(normalHolder).setVisibility(View.INVISIBLE);
                    }

                    // The two sections swap after 15 ms and then 25 ms, so the first section opens
                    // before the second. new Handler() binds to the looper of the calling thread,
                    // which is the main thread here because RecyclerView binds on it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NormalViewHolder.getExpandOneTop(normalHolder).collapse();
                            NormalViewHolder.getExpandOne(normalHolder).expand();
                        }
                    }, 15);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NormalViewHolder.getExpandTwoTop(normalHolder).collapse();
                            NormalViewHolder.getExpandTwo(normalHolder).expand();
                        }
                    }, 25);

                    // The phonemic text is wrapped in slashes, so "abc" becomes "/abc/". It is
                    // shown only outside translation mode and is set to GONE otherwise, so it
                    // takes no space.
                    String phonemic = item.getExample();
                    if (phonemic != null && !phonemic.isEmpty() && !showTranslation) {
                        phonemic = "/" + phonemic + "/";
                        NormalViewHolder.getTextPhonemic(normalHolder).setVisibility(View.VISIBLE);
                        NormalViewHolder.getTextPhonemic(normalHolder).setText(phonemic);
                    } else {
                        NormalViewHolder.getTextPhonemic(normalHolder).setVisibility(View.GONE);
                    }

                    // Fills the battery widget or the battery image from this entry's score.
                    applyBatteryState(item.getSortKey(), NormalViewHolder.getBatteryView(normalHolder), NormalViewHolder.getBatteryImage(normalHolder));

                    // The grammar label takes the third, first and fourth indexes in that order.
                    NormalViewHolder.getTextGenderPos(normalHolder).setText(AppUtils.getGrammarLabel(
                            context,
                            item.getThirdIndex(),
                            item.getFirstIndex(),
                            item.getFourthIndex()
                    ));

                    NormalViewHolder.getTextTopicSubtopic(normalHolder).setText(AppUtils.buildTitle(
                            context,
                            2,
                            item.getPosition()
                    ));

                    // This is the lower text pair of the expanded section. Here the unused first
                    // view becomes GONE, whereas the top row uses INVISIBLE.
                    if (sameLanguage) {
                        NormalViewHolder.getTextOne(normalHolder).setVisibility(View.GONE);

                        NormalViewHolder.getTextTwo(normalHolder).setText(AppUtils.highlightText(
                                searchQuery,
                                transparentColor,
                                markColor,
                                item.getTitle(),
                                item.getSubtitle(),
                                item.getAltTitle()
                        ));
                    } else {
                        NormalViewHolder.getTextOne(normalHolder).setText(item.buildHighlightedText(
                                context,
                                searchQuery,
                                transparentColor,
                                markColor
                        ));

                        if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                            NormalViewHolder.getTextTwo(normalHolder).setText(TextUtils.concat(
                                    AppUtils.highlightMatch(searchQuery,
                                            transparentColor,
                                            markColor,
                                            item.getHint(),
                                            item.getCategory()),
                                    AppUtils.highlightInText(" (" + item.getTitle() + ") ",
                                            searchQuery,
                                            grayColor,
                                            markColor)
                            ));
                        } else {
                            NormalViewHolder.getTextTwo(normalHolder).setText(AppUtils.highlightText(
                                    searchQuery,
                                    transparentColor,
                                    markColor,
                                    item.getTitle(),
                                    item.getSubtitle(),
                                    item.getAltTitle()
                            ));
                        }
                    }

                    // Missing audio dims both buttons to alpha 0.5 and routes them to the
                    // no-resources dialog. Available audio restores alpha 1, because a recycled
                    // holder may still be dimmed from an earlier bind.
                    if (!isDownload) {
                        NormalViewHolder.getNormalSoundButton(normalHolder).setAlpha(0.5f);
                        NormalViewHolder.getSlowSoundButton(normalHolder).setAlpha(0.5f);

                        NormalViewHolder.getNormalSoundButton(normalHolder).setOnClickListener(noResourcesClick);
                        NormalViewHolder.getSlowSoundButton(normalHolder).setOnClickListener(noResourcesClick);
                    } else {
                        NormalViewHolder.getNormalSoundButton(normalHolder).setAlpha(1f);
                        NormalViewHolder.getSlowSoundButton(normalHolder).setAlpha(1f);

                        // Both buttons play the same entry id. playNormalAudio plays at rate 1.0
                        // and playSlowAudio at rate 0.5.
                        new ClickHelper(NormalViewHolder.getNormalSoundButton(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View view) {
                                playNormalAudio(item.getStart());
                                return false;
                            }
                        });

                        new ClickHelper(NormalViewHolder.getSlowSoundButton(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View view) {
                                playSlowAudio(item.getStart());
                                return false;
                            }
                        });
                    }

                    new ClickHelper(NormalViewHolder.getReportWrongContainer(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View view) {
                            reportWord(item);

                            return false;
                        }
                    });

                    // The marker's background comes from AppUtils.isWordKnown for this course and
                    // sort key.
                    NormalViewHolder.getIsKnowImage(normalHolder).setBackground(androidx.core.content.ContextCompat.getDrawable(context, AppUtils.isWordKnown(context, courseId, 2, item.getSortKey()) ? R.drawable.ic_item_known : R.drawable.ic_item_unknown));

                    NormalViewHolder.getIsKnowContainer(normalHolder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the opposite of the stored state, then reads the state back
                            // instead of assuming the write succeeded, so the icon always matches
                            // what was stored. The EventBus post then lets subscribers refresh for
                            // this sort key.
                            AppUtils.saveProgressStatus(context, courseId, 2, item.getSortKey(), !AppUtils.isWordKnown(context, courseId, 2, item.getSortKey()));

                            NormalViewHolder.getIsKnowImage(normalHolder).setBackground(androidx.core.content.ContextCompat.getDrawable(context, AppUtils.isWordKnown(context, courseId, 2, item.getSortKey()) ? R.drawable.ic_item_known : R.drawable.ic_item_unknown));

                            org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(2, 102, item.getSortKey()));
                        }
                    });
                } else {
                    // Collapsed layout: the picture is cleared with resource 0 and image id 0, so
                    // a recycled holder cannot show the previous entry's picture.
                    NormalViewHolder.getMainImage(normalHolder).setImageResource(0);

                    int id = 0;
                    NormalViewHolder.getMainImage(normalHolder).setImage(id);

                    // In the collapsed layout only the top favourite icon is shown and toggled.
                    // The lower one belongs to the hidden expanded section.
                    if (AppPreferences.isFavoritesSynced(context)) {
                        NormalViewHolder.getFavouriteImageTop(normalHolder).setVisibility(View.VISIBLE);

                        if (selectedIds.contains(item.getSortKey())) {
                            NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                        } else {
                            NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                        }

                        new ClickHelper(NormalViewHolder.getFavouriteImageTop(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View view) {
                                if (selectedIds.contains(item.getSortKey())) {
                                    selectedIds.remove(item.getSortKey());
                                    NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_on);
                                    dbHelper.removeItemLinks(2, item.getSortKey());
                                } else {
                                    selectedIds.add(item.getSortKey());
                                    NormalViewHolder.getFavouriteImageTop(normalHolder).setImageResource(R.drawable.ic_favourite_off);
                                    dbHelper.addVocabulary(2, item.getSortKey());
                                }

                                return false;
                            }
                        });
                    } else {
                        NormalViewHolder.getFavouriteImageTop(normalHolder).setVisibility(View.INVISIBLE);
                    }

                    // The top sound icon is the only sound control in the collapsed layout. It
                    // plays at normal speed when audio is downloaded.
                    if (isDownload) {
                        NormalViewHolder.getSoundTopImage(normalHolder).setImageResource(R.drawable.ic_sound_top);

                        new ClickHelper(NormalViewHolder.getSoundTopImage(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View view) {
                                playNormalAudio(item.getStart());
                                return false;
                            }
                        });
                    } else {
                        NormalViewHolder.getSoundTopImage(normalHolder).setImageResource(R.drawable.ic_sound_top_playing);

                        // Without audio, the listener attached here only returns false and plays
                        // nothing.
                        new ClickHelper(NormalViewHolder.getSoundTopImage(normalHolder), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View view) {
                                return false;
                            }
                        });
                    }

                    if (sameLanguage) {
                        NormalViewHolder.getTextOneTop(normalHolder).setVisibility(View.INVISIBLE);

                        NormalViewHolder.getTextTwoTop(normalHolder).setText(AppUtils.highlightText(
                                searchQuery,
                                transparentColor,
                                markColor,
                                item.getTitle(),
                                item.getSubtitle(),
                                item.getAltTitle()
                        ));
                    } else {
                        NormalViewHolder.getTextOneTop(normalHolder).setText(item.buildHighlightedText(
                                context,
                                searchQuery,
                                transparentColor,
                                markColor
                        ));

                        if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                            NormalViewHolder.getTextTwoTop(normalHolder).setText(TextUtils.concat(
                                    AppUtils.highlightMatch(searchQuery,
                                            transparentColor,
                                            markColor,
                                            item.getHint(),
                                            item.getCategory()),
                                    AppUtils.highlightInText(" (" + item.getTitle() + ") ",
                                            searchQuery,
                                            grayColor,
                                            markColor)
                            ));
                        } else {
                            NormalViewHolder.getTextTwoTop(normalHolder).setText(AppUtils.highlightText(
                                    searchQuery,
                                    transparentColor,
                                    markColor,
                                    item.getTitle(),
                                    item.getSubtitle(),
                                    item.getAltTitle()
                            ));
                        }
                    }

                    // The collapsed state is applied without animation for three sections.
                    // expandTwo is animated closed only if a recycled holder left it open, and is
                    // set closed directly otherwise.
                    NormalViewHolder.getExpandOneTop(normalHolder).setExpanded(true);
                    NormalViewHolder.getExpandTwoTop(normalHolder).setExpanded(true);
                    NormalViewHolder.getExpandOne(normalHolder).setExpanded(false);

                    if (NormalViewHolder.getExpandTwo(normalHolder).isExpanded()) {
                        NormalViewHolder.getExpandTwo(normalHolder).collapse();
                    } else {
                        NormalViewHolder.getExpandTwo(normalHolder).setExpanded(false);
                    }
                }
                break;
            // Favourite rows have no expansion, sound or favourite repository. They only pick sort
            // keys into selectedIds and show progress.
            case typeFavourite:
                final FavouriteViewHolder favouriteHolder = (FavouriteViewHolder) holder;

                // As in normal rows, the last row gets extra bottom padding, here twice
                // action_bar_dash_size, and the rest reset to zero.
                if (position == items.size() - 1) {
                    FavouriteViewHolder.getRootLayout(favouriteHolder)
                            .setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size) * 2);
                } else {
                    FavouriteViewHolder.getRootLayout(favouriteHolder)
                            .setPadding(0, 0, 0, 0);
                }

                // The button's selected state mirrors membership in selectedIds, set again on
                // every bind because holders are recycled.
                FavouriteViewHolder.getFavouriteButton(favouriteHolder)
                        .setSelected(selectedIds.contains(item.getSortKey()));

                // One listener serves both the row body and the button, so either one toggles the
                // entry. Removal is always allowed. Addition happens only when canSelect is true;
                // otherwise a dialog appears and the set is unchanged. In every case the count is
                // then pushed to the fragment and to the count text.
                final ClickHelper.ClickListener selectListener = new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        if (selectedIds.contains(item.getSortKey())) {
                            FavouriteViewHolder.getFavouriteButton(favouriteHolder).setSelected(false);
                            selectedIds.remove(item.getSortKey());
                        } else if (canSelect()) {
                            FavouriteViewHolder.getFavouriteButton(favouriteHolder).setSelected(true);
                            selectedIds.add(item.getSortKey());
                        } else {
                            showTooManyItems();
                        }

                        updateFavouriteCount();
                        refreshSelectionCount();
                        return false;
                    }
                };

                new ClickHelper(FavouriteViewHolder.getMainContent(favouriteHolder), true, pressedAlpha).setClickListener(selectListener);
                new ClickHelper(FavouriteViewHolder.getFavouriteButton(favouriteHolder), true, pressedAlpha).setClickListener(selectListener);

                if (sameLanguage) {
                    FavouriteViewHolder.getTextOne(favouriteHolder).setVisibility(View.INVISIBLE);

                    FavouriteViewHolder.getTextTwo(favouriteHolder).setText(AppUtils.highlightText(
                            searchQuery,
                            transparentColor,
                            markColor,
                            item.getTitle(),
                            item.getSubtitle(),
                            item.getAltTitle()
                    ));
                } else {
                    FavouriteViewHolder.getTextOne(favouriteHolder).setText(item.buildHighlightedText(
                            context,
                            searchQuery,
                            transparentColor,
                            markColor
                    ));

                    if (showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                        FavouriteViewHolder.getTextTwo(favouriteHolder).setText(TextUtils.concat(
                                AppUtils.highlightMatch(searchQuery,
                                        transparentColor,
                                        markColor,
                                        item.getHint(),
                                        item.getCategory()),
                                AppUtils.highlightInText(" (" + item.getTitle() + ") ",
                                        searchQuery,
                                        grayColor,
                                        markColor)
                        ));
                    } else {
                        FavouriteViewHolder.getTextTwo(favouriteHolder).setText(AppUtils.highlightText(
                                searchQuery,
                                transparentColor,
                                markColor,
                                item.getTitle(),
                                item.getSubtitle(),
                                item.getAltTitle()
                        ));
                    }
                }

                // The battery container is made visible on every bind, then filled like the
                // expanded normal row.
                FavouriteViewHolder.getBatteryContainer(favouriteHolder).setVisibility(View.VISIBLE);

                applyBatteryState(item.getSortKey(), FavouriteViewHolder.getBatteryView(favouriteHolder), FavouriteViewHolder.getBatteryImage(favouriteHolder));
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only returns the two handled types. Items are inflated with attachToRoot
        // false because RecyclerView attaches item views itself.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case typeNormal:
                holder = new NormalViewHolder(inflater.inflate(R.layout.search_words_item_normal_v2, parent, false));
                break;
            case typeFavourite:
                holder = new FavouriteViewHolder(inflater.inflate(R.layout.search_words_item_favourite, parent, false));
                break;
        }

        return holder;
    }

    /**
     * Creates the player on first use, then plays the entry id at rate 1.0 with the same leading
     * constant 2 used across this adapter.
     */
    public final void playNormalAudio(int id) {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(context);
        }

        soundPlayer.play(2, id, 1.0f);
    }

    /**
     * Identical to playNormalAudio except for the 0.5 rate.
     */
    public final void playSlowAudio(int id) {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(context);
        }

        soundPlayer.play(2, id, 0.5f);
    }

    /**
     * Only subscribed users can report an entry. Others get a login dialog.
     */
    public final void reportWord(PlainScoredEntry item) {
        if (AppUtils.isSubscribed(context)) {
            // Posts NavigationEvent(6) before opening the report screen. The entry's fields are
            // then copied into a WordInfo, which ReportFragment receives as the parcelable
            // "wpDescription" along with "AppID" 2.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));
            final WordInfo wp = new WordInfo(item.getSortKey(), item.getTitle(), item.getAnswer(), item.getExample(), item.getHint(), item.getEnd(), item.getStart());

            try {
                Bundle args = new Bundle();

                args.putInt("AppID", 2);
                args.putParcelable("wpDescription", wp);

                Fragment rapportFragment = new ReportFragment();
                rapportFragment.setArguments(args);

                // Replaces whatever is in popup_menu_container, using slide animations. Any
                // exception while building or committing the transaction is printed and swallowed,
                // leaving the screen as it was.
                FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
                transaction.replace(R.id.popup_menu_container, rapportFragment, "rapportFragment").commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final InfoDialog dDialog = new InfoDialog();
            dDialog.showInfo(context, context.getResources().getString(R.string.go_to_login_button), context.getResources().getString(R.string.dialog_login_for_report_message));
        }
    }

    /**
     * A progress below 1 shows the partial battery widget with that progress and hides the image.
     * Otherwise the widget is hidden and the image is picked by level: 0 and 5 show status_1, and
     * levels 1 to 4 show status_2 to status_5, so level 3 shows ic_battery_status_4. Any other
     * level keeps whatever drawable the recycled image already had.
     */
    public final void applyBatteryState(int id, batterySingleView batteryWidgetView, ImageView batteryImageView) {
        ScoreResult result = progressHelper.computeScore(id, 2);

        if (result.getProgress() < 1) {
            batteryWidgetView.setVisibility(View.VISIBLE);
            batteryWidgetView.setProgress(2, result.getProgress());
            batteryImageView.setVisibility(View.GONE);
        } else {
            batteryWidgetView.setVisibility(View.GONE);
            batteryImageView.setVisibility(View.VISIBLE);

            switch (result.getLevel()) {
                case 0:
                case 5:
                    batteryImageView.setImageResource(R.drawable.ic_battery_status_1);
                    break;
                case 1:
                    batteryImageView.setImageResource(R.drawable.ic_battery_status_2);
                    break;
                case 2:
                    batteryImageView.setImageResource(R.drawable.ic_battery_status_3);
                    break;
                case 3:
                    batteryImageView.setImageResource(R.drawable.ic_battery_status_4);
                    break;
                case 4:
                    batteryImageView.setImageResource(R.drawable.ic_battery_status_5);
                    break;
            }
        }
    }

    /**
     * Looks up each view of the normal item layout once, when the holder is created. The static
     * getters take the holder as a parameter and return those cached references.
     */
    public static class NormalViewHolder extends RecyclerView.ViewHolder {
        public final RoundedImageViewAllForSearchV2 mainImage;
        public final ImageView soundTopImage, favouriteImage, favouriteImageTop;
        public final TextView textOne, textTwo, textOneTop, textTwoTop, textPhonemic, textTopicSubtopic, textGenderPos;
        public final ExpandableRelativeLayout expandOne, expandOneTop, expandTwoTop;
        public final ExpandableWeightLayout expandTwo;
        public final ImageView normalSoundButton, slowSoundButton;
        public final LinearLayout mainContent;
        public final RelativeLayout rootLayout;
        public final batterySingleView batteryView;
        public final batteryImageView batteryImage;
        public final ImageView isKnowImage;
        public final LinearLayout reportWrongContainer, isKnowContainer;

        /**
         * search_words_item_normal_v2 must contain every id looked up here, or the field stays
         * null and binding throws NullPointerException.
         */
        public NormalViewHolder(@NonNull View itemView) {
            super(itemView);
            mainImage = itemView.findViewById(R.id.search_main_image);
            soundTopImage = itemView.findViewById(R.id.soundImageTop);
            favouriteImage = itemView.findViewById(R.id.favouriteImage);
            favouriteImageTop = itemView.findViewById(R.id.favouriteImageTop);
            normalSoundButton = itemView.findViewById(R.id.normal_sound_btn);
            slowSoundButton = itemView.findViewById(R.id.slow_sound_btn);
            expandOne = itemView.findViewById(R.id.expanded_one);
            expandOneTop = itemView.findViewById(R.id.expanded_one_top);
            expandTwo = itemView.findViewById(R.id.expanded_two);
            expandTwoTop = itemView.findViewById(R.id.expanded_two_top);
            mainContent = itemView.findViewById(R.id.main_content_words_search);
            rootLayout = itemView.findViewById(R.id.search_root_layout);
            batteryView = itemView.findViewById(R.id.battery_widget_view);
            batteryImage = itemView.findViewById(R.id.battery_image_view);

            textOne = itemView.findViewById(R.id.search_text_one);
            textTwo = itemView.findViewById(R.id.search_text_two);
            textOneTop = itemView.findViewById(R.id.search_text_one_top);
            textTwoTop = itemView.findViewById(R.id.search_text_two_top);
            textPhonemic = itemView.findViewById(R.id.search_text_phonemic);
            textTopicSubtopic = itemView.findViewById(R.id.search_text_topic_subtopic);
            textGenderPos = itemView.findViewById(R.id.search_text_gender_pos_number);

            reportWrongContainer = itemView.findViewById(R.id.search_report_wrong_wp);
            isKnowImage = itemView.findViewById(R.id.isKnowImage);
            isKnowContainer = itemView.findViewById(R.id.isKnowContainer);
        }

        /**
         * The getters below each return one cached field unchanged.
         */
        public static ImageView getFavouriteImageTop(NormalViewHolder holder) {
            return holder.favouriteImageTop;
        }

        public static ImageView getFavouriteImage(NormalViewHolder holder) {
            return holder.favouriteImage;
        }

        public static ImageView getSoundTopImage(NormalViewHolder holder) {
            return holder.soundTopImage;
        }

        public static TextView getTextOneTop(NormalViewHolder holder) {
            return holder.textOneTop;
        }

        public static RelativeLayout getRootLayout(NormalViewHolder holder) {
            return holder.rootLayout;
        }

        public static TextView getTextTwoTop(NormalViewHolder holder) {
            return holder.textTwoTop;
        }

        public static LinearLayout getMainContent(NormalViewHolder holder) {
            return holder.mainContent;
        }

        public static RoundedImageViewAllForSearchV2 getMainImage(NormalViewHolder holder) {
            return holder.mainImage;
        }

        public static TextView getTextPhonemic(NormalViewHolder holder) {
            return holder.textPhonemic;
        }

        public static batterySingleView getBatteryView(NormalViewHolder holder) {
            return holder.batteryView;
        }

        public static batteryImageView getBatteryImage(NormalViewHolder holder) {
            return holder.batteryImage;
        }

        public static TextView getTextGenderPos(NormalViewHolder holder) {
            return holder.textGenderPos;
        }

        public static TextView getTextTopicSubtopic(NormalViewHolder holder) {
            return holder.textTopicSubtopic;
        }

        public static TextView getTextOne(NormalViewHolder holder) {
            return holder.textOne;
        }

        public static TextView getTextTwo(NormalViewHolder holder) {
            return holder.textTwo;
        }

        public static ImageView getNormalSoundButton(NormalViewHolder holder) {
            return holder.normalSoundButton;
        }

        public static ImageView getSlowSoundButton(NormalViewHolder holder) {
            return holder.slowSoundButton;
        }

        public static LinearLayout getReportWrongContainer(NormalViewHolder holder) {
            return holder.reportWrongContainer;
        }

        public static ImageView getIsKnowImage(NormalViewHolder holder) {
            return holder.isKnowImage;
        }

        public static LinearLayout getIsKnowContainer(NormalViewHolder holder) {
            return holder.isKnowContainer;
        }

        public static ExpandableRelativeLayout getExpandOne(NormalViewHolder holder) {
            return holder.expandOne;
        }

        public static ExpandableRelativeLayout getExpandOneTop(NormalViewHolder holder) {
            return holder.expandOneTop;
        }

        public static ExpandableWeightLayout getExpandTwo(NormalViewHolder holder) {
            return holder.expandTwo;
        }

        public static ExpandableRelativeLayout getExpandTwoTop(NormalViewHolder holder) {
            return holder.expandTwoTop;
        }
    }

    /**
     * Caches the views of the favourite item layout. search_words_item_favourite must provide
     * every id.
     */
    public static class FavouriteViewHolder extends RecyclerView.ViewHolder {
        public final TextView textOne, textTwo;
        public final RelativeLayout rootLayout;
        public final LinearLayout mainContent;
        public final ImageButton favouriteButton;
        public final LinearLayout batteryContainer;
        public final batterySingleView batteryView;
        public final batteryImageView batteryImage;

        public FavouriteViewHolder(@NonNull View itemView) {
            super(itemView);
            textOne = itemView.findViewById(R.id.search_text_one);
            textTwo = itemView.findViewById(R.id.search_text_two);
            rootLayout = itemView.findViewById(R.id.search_root_layout);
            mainContent = itemView.findViewById(R.id.main_content_words_search);
            favouriteButton = itemView.findViewById(R.id.search_favourite_select_button);
            batteryContainer = itemView.findViewById(R.id.batteryContainer);
            batteryView = itemView.findViewById(R.id.battery_widget_view);
            batteryImage = itemView.findViewById(R.id.battery_image_view);
        }

        /**
         * The getters below each return one cached field unchanged.
         */
        public static RelativeLayout getRootLayout(FavouriteViewHolder holder) {
            return holder.rootLayout;
        }

        public static ImageButton getFavouriteButton(FavouriteViewHolder holder) {
            return holder.favouriteButton;
        }

        public static LinearLayout getMainContent(FavouriteViewHolder holder) {
            return holder.mainContent;
        }

        public static TextView getTextOne(FavouriteViewHolder holder) {
            return holder.textOne;
        }

        public static TextView getTextTwo(FavouriteViewHolder holder) {
            return holder.textTwo;
        }

        public static LinearLayout getBatteryContainer(FavouriteViewHolder holder) {
            return holder.batteryContainer;
        }

        public static batterySingleView getBatteryView(FavouriteViewHolder holder) {
            return holder.batteryView;
        }

        public static batteryImageView getBatteryImage(FavouriteViewHolder holder) {
            return holder.batteryImage;
        }
    }

    /**
     * The id parameter arrives as the entry position and is replaced by its presentation level.
     * That level's translated name is formatted into the message, and isDownloadSection chooses
     * between the two message strings.
     */
    public final void showNoResourcesDialog(int id, boolean isDownloadSection) {
        id = AppUtils.getLevelForPresentation(context, 2, id);

        String cat = AppUtils.getLevelTranslation(context, 2, AppUtils.getCurrentIndex(context), id);
        SimpleDialog dDialog = new SimpleDialog(context);
        dDialog.showSimple(context.getResources().getString(R.string.search_dialog_no_resources_title), context.getResources().getString(isDownloadSection ? R.string.search_dialog_no_resources_message : R.string.search_dialog_no_resources_message_2, cat), context.getResources().getString(R.string.search_dialog_no_resources_button_download),
                context.getResources().getString(R.string.search_dialog_no_resources_button_cancel), false);
        dDialog.setCallback(new SimpleDialog.DialogCallback() {
            @Override
            public boolean onPositive() {
                ((MainActivity) context).removeDashFragments();
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(30));
                return false;
            }

            @Override
            public boolean onNegative() {
                return false;
            }
        });
    }

    /**
     * Reads translation mode again, then swaps in the new list. A query shorter than the previous
     * one clears the expansion, so going from "maison" to "mais" collapses any open entry.
     */
    public void setData(ArrayList<PlainScoredEntry> list, String query, boolean updateImmediately) {
        showTranslation = AppPreferences.getSettingsForCurrentUser(context).getTranslationMode(context) == 1;

        items = list;

        if (query != null && searchQuery != null && query.length() < searchQuery.length()) {
            expandedPosition = -1;
        }

        // A refresh is skipped only when both queries are non-empty and equal. For example, "chat"
        // followed by "chat" stores the new list but schedules no rebind.
        boolean notify_adapter = searchQuery == null || query == null || searchQuery.isEmpty() || query.isEmpty() || !searchQuery.equals(query);

        searchQuery = query;

        if (notify_adapter) {
            scheduleRefresh(updateImmediately);
        }
    }

    // restarts the pending refresh so that quick successive queries cause a single update
    public final void scheduleRefresh(boolean updateImmediately) {
        // The first call creates the runnable and handler and has nothing to cancel. Later calls
        // remove the pending runnable before posting it again. The runnable checks that context is
        // non-null before notifying.
        if (refreshRunnable == null || handler == null) {
            if (refreshRunnable == null) {
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            notifyDataSetChanged();
                        }
                    }
                };
            }

            if (handler == null) {
                handler = new Handler();
            }
        } else {
            handler.removeCallbacks(refreshRunnable);
        }

        // With the 1300 ms delay, three keystrokes 500 ms apart cause a single rebind, 1300 ms
        // after the last one. With updateImmediately, the rebind runs after 5 ms.
        int delay = updateImmediately ? 5 : 1300;
        handler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Copies the list into a new set, so duplicate ids collapse to one. It does not rebind rows or
     * update the count text.
     */
    public void setSelectedIds(ArrayList<Integer> list) {
        selectedIds = new HashSet<>(list);
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller show up on the next bind.
     */
    public HashSet<Integer> getSelectedIds() {
        return selectedIds;
    }

    public void setListener(ItemSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when there are no rows, even if ids are selected. It only clears the set in
     * memory: the repository is not touched and updateFavouriteCount is not called.
     */
    public void clearSelection() {
        if (items != null && items.size() > 0) {
            if (selectedIds != null) {
                selectedIds.clear();
            } else {
                selectedIds = new HashSet<>();
            }
            notifyDataSetChanged();
            refreshSelectionCount();
        }
    }

    /**
     * Adds the sort key of every current entry without consulting canSelect, so the selection
     * limit does not apply here. Entries that share a sort key count once.
     */
    public void selectAll() {
        if (items != null && items.size() > 0) {
            if (selectedIds != null) {
                selectedIds.clear();
            } else {
                selectedIds = new HashSet<>();
            }

            for (PlainScoredEntry item : items) {
                selectedIds.add(item.getSortKey());
            }

            notifyDataSetChanged();
            refreshSelectionCount();
        }
    }

    /**
     * The position passed is the adapter position captured when the tapped row was bound.
     */
    public interface ItemSelectionListener {
        void onItemExpanded(int position);
    }

    /**
     * With ids selected, the text shows the count formatted through a_2_fv_w plus a trailing
     * space. With none, the view is set to GONE.
     */
    public final void refreshSelectionCount() {
        if (selectionCountView != null) {
            if (selectedIds.size() > 0) {
                selectionCountView.setVisibility(View.VISIBLE);
                String count = context.getResources().getString(R.string.a_2_fv_w, String.valueOf(selectedIds.size())) + " ";
                selectionCountView.setText(count);
            } else {
                selectionCountView.setVisibility(View.GONE);
            }
        }
    }
}
