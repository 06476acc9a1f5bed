/*
 * Binds each level of one group to a RecyclerView row, showing its title, position number, item
 * count and three progress bars, plus either a selection checkbox or a state icon. Row state comes
 * from LevelStates: getStateIcon turns the stored status into an icon, and when there is none the
 * checkbox is shown, and toggling it saves state 2 or 1 for the level. Tapping a row that has an
 * icon may show a dialog picked by AppUtils.getSdkVersionValue before startLevelDownload runs.
 * startLevelDownload initializes DownloadManager once, then downloads or removes the level based
 * on a fresh status. The allowDownload flag is shared by every row and is refreshed from
 * SubscriptionManager on each download request.
 */
package app.levels.group;

import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import model.LevelInfo;
import app.progress.LevelProgressStore;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.DownloadManager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class LevelsInGroupAdapter extends RecyclerView.Adapter<LevelsInGroupAdapter.LevelViewHolder>
{
    /**
     * Used for resources, database access and dialogs, and cast to MainActivity when the
     * locked-level dialog navigates.
     */
    public final Context context;
    public LayoutInflater inflater;
    /**
     * 2 selects words and 3 selects phrases; any other value leaves the count text and the
     * checkbox listener unset.
     */
    public final Integer gameType;
    /**
     * Passed to every status lookup. It changes after startLevelDownload reads the subscription,
     * so rows bound after that call use the new value.
     */
    public boolean allowDownload;
    /**
     * Passed as the first key of every state and progress lookup, and as languageId to
     * startLevelDownload; it is not the same as an item's own id.
     */
    public final Integer levelId;
    public final LevelInfo group;
    /**
     * Created once in the constructor and shared by all bind, click and icon lookups, except
     * startLevelDownload, which builds its own.
     */
    public final LevelStates stateManager;
    /**
     * Guards the one-time DownloadManager.init call made on the first download request.
     */
    public boolean initialized = false;

    public LevelsInGroupAdapter(Context context, Integer levelId, LevelInfo group, Integer gameType, boolean allowDownload)
    {
        this.context = context;
        this.levelId = levelId;
        this.group = group;
        this.gameType = gameType;
        this.allowDownload = allowDownload;
        this.stateManager = new LevelStates(context);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null level list counts as zero rows, so onBindViewHolder never indexes into it.
        return group.getLevels() == null ? 0 : group.getLevels().size();
    }

    // Helper: shows the checkbox when the level has no state icon, otherwise the icon
    public final void bindStateViews(CheckBox checkBox, ImageView stateImage, LevelInfo group, LevelInfo.LevelItem item) {
        // The status is read from storage on every call rather than cached, so the result follows
        // any change made since the last bind.
        int code = getStateIcon(group, item);
        if (code == 0) {
            checkBox.setVisibility(View.VISIBLE);
            // Clearing the image stops a recycled row from showing the icon of the level it
            // displayed before.
            stateImage.setImageResource(0);
            stateImage.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            stateImage.setImageResource(code);
            stateImage.setVisibility(View.VISIBLE);
        }
    }

    // Helper: count items in a level from DB (words/phrases)
    public final Integer countItems(Integer gameType, Integer levelId) {
        // -1 is returned when gameType is neither 2 nor 3, the query gives no cursor, or no
        // Category row matches; callers treat any value up to 0 as no count.
        int count = -1;
        BaseDatabase db = null;
        switch (gameType) {
            case 2: // Words
                db = WordsDatabase.getInstance(context);
                break;
            case 3: // Phrases
                db = PhrasesDatabase.getInstance(context);
                break;
            default:
                break;
        }
        if (db != null) {
            // Only the first matching row's NumberItems is read if several rows share the LevelID.
            String sql = "Select NumberItems from Category where LevelID = " + levelId;
            Cursor cursor = db.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
        // position is always below getItemCount, so get stays in range.
        final LevelInfo.LevelItem item = group.getLevels().get(position);

        // Rows are recycled, so the header must be hidden explicitly on every row except the
        // first; otherwise a reused first-row view would keep it visible.
        if (position == 0) {
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // Title
        holder.titleView.setText(item.getTitle());

        // Default image
        holder.positionImage.setImageResource(R.drawable.ic_level_position_default);

        // Level number
        holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));

        // Item count and checkbox state per game type
        // A recycled holder still carries the previous item's listener
        holder.checkBox.setOnCheckedChangeListener(null);
        switch (gameType) {
            case 2: // Words
                // The count is queried from the database on every bind, on the thread that binds,
                // which for RecyclerView is the main thread.
                int wordsCount = countItems(gameType, item. getId());
                if (wordsCount > 0) {
                    holder.wordsView.setText(context.getResources().getString(R.string.end_game_total_number_of_words, String.valueOf(wordsCount)));
                } else {
                    holder.wordsView.setText("");
                }
                holder.checkBox.setButtonDrawable(R.drawable.check_box_levels_drawable);
                // Example: an available premium item gets a checked box and the premium icon; an
                // unavailable non-premium item keeps the default image from above and an unchecked
                // box.
                if (stateManager.isLevelAvailable(levelId, 2, group.getGroupId(), item.getId(), allowDownload)) {
                    holder.checkBox.setChecked(true);
                    if (item.isPremium()) {
                        holder.positionImage.setImageResource(R.drawable.ic_level_position_premium);
                    } else {
                        holder.positionImage.setImageResource(R.drawable.ic_level_position_available);
                    }
                    holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                } else {
                    holder.checkBox.setChecked(false);
                    if (item.isPremium()) {
                        holder.positionImage.setImageResource(R.drawable.ic_level_position_premium_locked);
                        holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                    }
                }
                // The listener captures this bind's holder, item and position. Checking saves
                // state 2 and unchecking saves state 1 under game type 2, then updates the icon to
                // match.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            stateManager.saveLevelStateForApp(levelId, 2, group. getGroupId(), item.getId(), 2);
                            if (item.isPremium()) {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_premium);
                            } else {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_available);
                            }
                            holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                        } else {
                            stateManager.saveLevelStateForApp(levelId, 2, group.getGroupId(), item. getId(), 1);
                            if (item.isPremium()) {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_premium_locked);
                            } else {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_default);
                            }
                            holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                        }
                    }
                });
                break;
            // Mirrors the words branch, using game type 3 and the phrases count string.
            case 3: // Phrases
                int phrasesCount = countItems(gameType, item.getId());
                if (phrasesCount > 0) {
                    holder. wordsView.setText(context.getResources().getString(R.string.end_game_total_number_of_phrases, String.valueOf(phrasesCount)));
                } else {
                    holder.wordsView.setText("");
                }
                holder.checkBox.setButtonDrawable(R.drawable.check_box_levels_drawable);
                if (stateManager.isLevelAvailable(levelId, 3, group.getGroupId(), item. getId(), allowDownload)) {
                    holder.checkBox.setChecked(true);
                    if (item.isPremium()) {
                        holder.positionImage.setImageResource(R.drawable.ic_level_position_premium);
                    } else {
                        holder.positionImage.setImageResource(R.drawable.ic_level_position_available);
                    }
                    holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                } else {
                    holder.checkBox.setChecked(false);
                    if (item.isPremium()) {
                        holder.positionImage.setImageResource(R.drawable.ic_level_position_premium_locked);
                        holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                    }
                }
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            stateManager.saveLevelStateForApp(levelId, 3, group. getGroupId(), item.getId(), 2);
                            if (item.isPremium()) {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_premium);
                            } else {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_available);
                            }
                            holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                        } else {
                            stateManager.saveLevelStateForApp(levelId, 3, group.getGroupId(), item. getId(), 1);
                            if (item.isPremium()) {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_premium_locked);
                            } else {
                                holder.positionImage.setImageResource(R.drawable.ic_level_position_default);
                            }
                            holder.levelNumberView.setText(AppUtils.toPersianDigits(context, position + 1));
                        }
                    }
                });
                break;
            default:
                break;
        }

        // State icon binding
        bindStateViews(holder.checkBox, holder.stateImage, group, item);

        // Tags used to find the download progress views of this level
        holder.progressDownload.setTag(gameType + "_" + levelId + "_" + group. getGroupId() + "_" + item.getId() + "_bar");
        holder.downloadProgressView.setTag(gameType + "_" + levelId + "_" + group.getGroupId() + "_" + item.getId() + "_text");

        // Click handling
        new ClickHelper(holder.rootLayout, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The status is read again at click time, so the click acts on the current state
                // rather than the state at bind time.
                int stateCode = getStateIcon(group, item);
                if (stateCode == 0) {
                    // Toggling fires the checkbox listener, which saves the new state and updates
                    // the icon.
                    holder.checkBox.toggle();
                } else {
                    // A value of 0 shows the connection information dialog only, 1 asks for
                    // confirmation with the mobile-data texts, and any other value starts the
                    // request at once.
                    switch (AppUtils.getSdkVersionValue(context)) {
                        case 0:
                            InfoDialog infoDialog = new InfoDialog();
                            infoDialog.showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R. string.internet_connection_message));
                            break;
                        case 1:
                            SimpleDialog dialog = new SimpleDialog(context);
                            dialog. showSimple(
                                    context.getResources().getString(R.string.level_download_on_mobile_data_title),
                                    context.getResources().getString(R.string.level_download_on_mobile_data_message),
                                    context.getResources().getString(R. string.level_download_on_mobile_data_button_cancel),
                                    context. getResources().getString(R.string.level_download_on_mobile_data_button_ok),
                                    true
                            );
                            dialog.setCallback(new SimpleDialog.DialogCallback() {
                                @Override
                                public boolean onPositive() {
                                    // The positive button does nothing beyond closing.
                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    // The download request is made from the negative button of
                                    // this dialog.
                                    startLevelDownload(levelId, gameType, group. getGroupId(), item.getId());
                                    return false;
                                }
                            });
                            break;
                        default:
                            startLevelDownload(levelId, gameType, group. getGroupId(), item.getId());
                            break;
                    }
                }
                // Rebinding after the click shows the status as it stands once the click's
                // immediate actions have run.
                bindStateViews(holder.checkBox, holder.stateImage, group, item);
                return false;
            }
        });

        // Progress bars
        LevelProgressStore progressStore = new LevelProgressStore();
        // Indexes 0, 1 and 2 are read, so the returned array needs at least three entries.
        // Example: {0.2, 0.1, 0.5} animates the bars to 0.7, 0.6 and 0.5.
        float[] prog = progressStore. getLevelProgress(context, levelId, gameType, String.valueOf(item.getId()));
        AppUtils.animateProgress(holder.progressOne, prog[2] + prog[0]);
        AppUtils.animateProgress(holder.progressTwo, prog[2] + prog[1]);
        AppUtils.animateProgress(holder.progressThree, prog[2]);

        // Locked level dialog
        if (getStateIcon(group, item) == R.drawable.ic_level_state_4) {
            new ClickHelper(holder.rootLayout, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    SimpleDialog dialog = new SimpleDialog(context);
                    dialog. showSimple(
                            context.getString(R.string.level_locked_dialog_title),
                            context. getString(R.string.level_locked_dialog_message),
                            context.getString(R.string.level_locked_dialog_button_cancel),
                            context.getString(R.string.level_locked_dialog_button_ok),
                            true
                    );
                    dialog.setCallback(new SimpleDialog.DialogCallback() {
                        @Override
                        public boolean onPositive() {
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            // Navigation only happens when the context is a MainActivity; the menu
                            // fragment opened has id 1.
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).openMenuFragmentById(1);
                            }
                            return false;
                        }
                    });
                    return false;
                }
            });
        }
    }

    // Refreshes the subscription, then downloads or removes the level depending on its state
    public void startLevelDownload(int languageId, Integer gameType, Integer groupId, Integer levelId) {
        // DownloadManager.init is called only on the first request made through this adapter.
        if (!initialized) {
            initialized = true;
            DownloadManager. getInstance(context, allowDownload).init(context);
        }

        // The subscription is read before the status lookup, so the state used below reflects it.
        // The field is also overwritten, which affects later binds.
        allowDownload = SubscriptionManager.getInstance(context).isSubscribedTo(AppUtils.getLanguageId2(context));

        // This local LevelStates shadows the shared field for the rest of the method.
        LevelStates stateManager = new LevelStates(context);
        int levelState = stateManager.getLevelStatus(languageId, gameType, groupId, levelId, allowDownload);

        // State 5 (to download) starts the download and state 3 (downloading) cancels it. Every
        // other state, including 4, does nothing here.
        switch (levelState) {
            case 5:
                DownloadManager.getInstance(context, allowDownload).downloadLevel(gameType, languageId, groupId, levelId);
                break;
            case 3:
                DownloadManager. getInstance(context, allowDownload).removeLevel(gameType, languageId, groupId, levelId);
                break;
            default:
                break;
        }
    }

    // Maps the level state to its icon; 0 means no icon (checkbox shown)
    public final int getStateIcon(LevelInfo group, LevelInfo. LevelItem item) {
        // Uses the same key order as the bind and click code: levelId, gameType, group id, item
        // id, then allowDownload.
        int levelState = stateManager.getLevelStatus(levelId, gameType, group.getGroupId(), item.getId(), allowDownload);
        switch (levelState) {
            case 3:
                return R.drawable.ic_level_state_3;
            case 4:
                return R.drawable.ic_level_state_4;
            case 5:
                return R.drawable.ic_level_state_5;
            default:
                return 0;
        }
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for layout parameters but not attached, since RecyclerView
        // attaches the row itself.
        View view = inflater. inflate(R.layout.levels_in_group_list_item_layoyt, parent, false);
        return new LevelViewHolder(view);
    }

    /**
     * Looks up each row view once per inflated row, so binding can reuse them without repeated
     * findViewById calls.
     */
    public static class LevelViewHolder extends RecyclerView.ViewHolder {
        public final View headerView;
        public final TextViewCustom titleView;
        public final TextViewCustom wordsView;
        public final CheckBox checkBox;
        public final ImageView positionImage;
        public final ImageView stateImage;
        public final ProgressBar progressTwo;
        public final ProgressBar progressDownload;
        public final TextViewCustom levelNumberView;
        public final LinearLayout rootLayout;
        public final ProgressBar progressThree;
        public final ProgressBar progressOne;
        public final TextViewCustom downloadProgressView;

        public LevelViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.levels_header_view);
            titleView = itemView.findViewById(R.id.level_in_group_title);
            wordsView = itemView.findViewById(R.id.level_in_group_words);
            checkBox = itemView.findViewById(R.id.levels_main_check_box);
            positionImage = itemView.findViewById(R.id.levels_position_image);
            stateImage = itemView.findViewById(R.id.levels_main_state_image);
            levelNumberView = itemView. findViewById(R.id.level_in_group_level_number);
            rootLayout = itemView.findViewById(R.id.levels_root_layout);
            downloadProgressView = itemView.findViewById(R.id.level_main_downloading_progress);
            progressOne = itemView. findViewById(R.id.main_progress_level_one);
            progressTwo = itemView.findViewById(R.id.main_progress_level_two);
            progressThree = itemView.findViewById(R.id.main_progress_level_three);
            progressDownload = itemView.findViewById(R.id.main_progress_download);
        }
    }
}
