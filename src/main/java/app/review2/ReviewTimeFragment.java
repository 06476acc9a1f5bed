/*
 * Builds a review screen that counts the words chosen in one of four selection lists, shows that
 * count, and on a tap of the review button turns the selection into an id array and starts a
 * review activity. onViewCreated reads the "AppID" and "subtopicID" arguments, restores
 * selectedItems and reads the per-review cap maxItems from preferences; it assigns reviewButton
 * last, so a start*Review call made before then attaches no listener. The update*Count methods
 * feed setCountText, which sets the button's alpha, and the click listeners act only when that
 * alpha is exactly 1. When appId is 1 the ids go straight into the intent; otherwise
 * QuestionLoadTask first loads word items behind a delayed progress dialog, and onDestroyView
 * cancels the tasks and dismisses that dialog. Popups are added to popup_menu_container with tags
 * that onBackPressed looks for.
 */
package app.review2;

import app.dialog.DelayedProgressDialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import model.AlphabetItem;
import model.BatteryItem;
import items.ItemsHolder;
import model.ProgressItem;
import model.ReviewTime;

import app.progress.QuestionLoadTask;
import app.review3.ListLoadTask;
import org.greenrobot.eventbus.EventBus;
import app.model4.NavigationEvent;
import model.WordItem;
import model.WordListParcel;
import params.LoadParams;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviewTimeFragment extends Fragment {
    public TextViewCustom countText;
    public LinearLayout reviewButton;
    public Context context;

    /**
     * Only this list is saved and restored, under "abcItems". Its checked entries feed
     * collectSelectedWordIds, and its full size, checked or not, gates the button when subtopicId
     * is 1.
     */
    public ArrayList<AlphabetItem> selectedItems = new ArrayList<>();
    /**
     * Only the first checked group is counted or collected.
     */
    public ArrayList<ReviewTime> levelGroups = new ArrayList<>();
    public ArrayList<ProgressItem> topicLevels = new ArrayList<>();
    public ArrayList<BatteryItem> subtopicItems = new ArrayList<>();

    /**
     * A value of 2 selects the "words" strings; any other value selects the "phrase" strings. The
     * "AppID" argument overwrites it, with 2 as its default.
     */
    public int appId = 2;
    public int userId;
    /**
     * The values 3 and 7 turn on the capped count text, the top message and the options popup; the
     * value 1 requires at least three items before review.
     */
    public int subtopicId;
    /**
     * Cap read from preference key "ir", with default 1 when subtopicId is 3 and 2 otherwise; it
     * trims collected ids and is shown in the count and top message.
     */
    public int maxItems;

    public LevelReviewFragment popupFragment;
    public ListLoadTask wordsLoadTask;
    public QuestionLoadTask reviewLoadTask;
    /**
     * Kept in a field so that onDestroyView can dismiss a dialog still showing when the view goes
     * away.
     */
    private DelayedProgressDialog reviewProgressDialog;
    /**
     * Kept so that reset callbacks, which run later, can refresh the top message.
     */
    public View rootView;

    /**
     * Converts the ids of checked items to strings in list order. It returns null rather than an
     * empty array when nothing is checked.
     */
    public final String[] collectSelectedWordIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (AlphabetItem item : selectedItems) {
            if (item.isChecked()) {
                ids.add(String.valueOf(item.getId()));
            }
        }
        return !ids.isEmpty() ? ids.toArray(new String[ids.size()]) : null;
    }

    /**
     * Joins the word ids of every checked battery, shuffles them and keeps the first maxItems. For
     * example, checked items with 4 and 3 ids and maxItems 5 give 7 shuffled ids, and clearing
     * subList(5, 7) leaves 5. Duplicate ids are kept.
     */
    public final String[] collectSubtopicWords() {
        ArrayList<String> words = new ArrayList<>();
        if (!subtopicItems.isEmpty()) {
            for (BatteryItem item : subtopicItems) {
                if (item.isChecked()) {
                    words.addAll(item.getWordIds());
                }
            }
        }
        if (!words.isEmpty()) {
            Collections.shuffle(words);
            // If maxItems is 0, the whole list is cleared and an empty array, not null, is
            // returned; callers drop it through their length check.
            if (words.size() > maxItems) {
                words.subList(maxItems, words.size()).clear();
            }
            return words.toArray(new String[words.size()]);
        }
        return null;
    }

    /**
     * Looks only at the children of each level, takes those of type 1, and applies no shuffle and
     * no cap.
     */
    public final String[] collectTopicWords() {
        ArrayList<String> words = new ArrayList<>();
        if (!topicLevels.isEmpty()) {
            for (ProgressItem level : topicLevels) {
                for (ProgressItem topic : level.getChildren()) {
                    if (topic.getType() == 1) {
                        words.addAll(topic.getWordIds());
                    }
                }
            }
        }
        return !words.isEmpty() ? words.toArray(new String[words.size()]) : null;
    }

    /**
     * Uses the first checked group that has ids and returns at most maxItems of them. For example,
     * with 10 ids and maxItems 4 it returns 4.
     */
    public final String[] collectLevelWords() {
        for (ReviewTime item : levelGroups) {
            if (item.isChecked() && !item.getWordIds().isEmpty()) {
                // Shuffles the group's own list in place, so the group keeps the new order after
                // this call.
                Collections.shuffle(item.getWordIds());
                int size = Math.min(maxItems, item.getWordIds().size());
                String[] ids = item.getWordIds().subList(0, size).toArray(new String[size]);
                new StringBuilder().append(ids.length).append(" ").append(ids[0]);
                return ids;
            }
        }
        return null;
    }

    /**
     * Sums the ids of checked batteries before any cap. setCountText then shows the cap beside
     * this total.
     */
    public void updateSubtopicCount() {
        int count = 0;
        if (subtopicItems != null && !subtopicItems.isEmpty())
            for (BatteryItem b : subtopicItems) {
                if (b.isChecked())
                    count = count + b.getWordIds().size();
            }
        setCountText(count, appId == 2 ? R.string.review_battery_words_item : R.string.review_battery_phrase_item);
    }

    /**
     * A level of type 1 adds its own word count; any other level adds the counts of its children
     * whose type is not 0.
     */
    public void updateTopicCount() {
        int count = 0;
        if (topicLevels != null && !topicLevels.isEmpty()) {
            for (ProgressItem li : topicLevels) {
                if (li.getType() == 1) {
                    count += li.getWordCount();
                } else if (li.getChildren() != null && !li.getChildren().isEmpty()) {
                    for (ProgressItem i : li.getChildren()) {
                        if (i.getType() != 0) {
                            count += i.getWordCount();
                        }
                    }
                }
            }
        }
        setCountText(count, appId == 2 ? R.string.review_level_words_item : R.string.review_level_phrase_item);
    }

    /**
     * Takes the size of the first checked group only and stops there, matching the single group
     * that collectLevelWords uses.
     */
    public void updateLevelCount() {
        int count = 0;
        if (levelGroups != null && !levelGroups.isEmpty())
            for (ReviewTime r : levelGroups) {
                if (r.isChecked()) {
                    count = r.getWordIds().size();
                    break;
                }
            }
        setCountText(count, appId == 2 ? R.string.review_level_words_item : R.string.review_level_phrase_item);
    }

    /**
     * The "ItemsPerReview" tag lets onBackPressed find this popup. The reset callback re-reads the
     * cap and refreshes the top message but leaves the count text unchanged.
     */
    public void showItemsPerReviewPopup() {
        if (getContext() != null) {
            Fragment optionsFragment = new ItemsPerReviewFragment2();
            Bundle args = new Bundle();
            args.putInt("AppID", appId);
            args.putInt("subtopicID", subtopicId);
            optionsFragment.setArguments(args);
            FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
            // Slide direction flips depending on isNativeLanguageRtl.
            transaction.setCustomAnimations(AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
            transaction.add(R.id.popup_menu_container, optionsFragment, "ItemsPerReview").commit();
            ((ItemsPerReviewFragment2) optionsFragment).setResetCallback(new ItemsPerReviewFragment2.ResetCallback() {
                @Override
                public void onReset() {
                    maxItems = AppPreferences.getSettingValue(context, userId, appId, "ir", subtopicId == 3 ? 1 : 2);
                    updateTopMessage(rootView);
                }
            });
        }
    }

    /**
     * When appId is 1 the ids go straight into the intent: reviewType 1 sends them as
     * "SubtopicsID" and reviewType 2 as "TopicsID", and any other type sends no array. For other
     * values of appId the ids are first loaded as word items and passed as a "listWordsID" parcel
     * to wpActivity. Both paths use request code 777.
     */
    public final void openReviewActivity(final Context context, final int appId, final int reviewType, final int gameTypeFlag, final String[] itemArr) {
        final Intent intent;
        if (appId == 1) {
            intent = new Intent(context, reviewType == 2 ? RulesActivity.class : AbcActivity.class);
        } else {
            intent = new Intent(context, wpActivity.class);
        }
        final Bundle bundle = new Bundle();
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("gameTypeFlag", gameTypeFlag);

        if (appId == 1) {
            if (reviewType == 1) {
                bundle.putStringArray("SubtopicsID", itemArr);
            } else if (reviewType == 2) {
                bundle.putStringArray("TopicsID", itemArr);
            }
            intent.putExtras(bundle);
            ((MainActivity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            startActivityForResult(intent, 777);
        } else {
            new StringBuilder().append("openReviewActivity... ").append(itemArr.length);
            // Uses the appId field for the conversion, while the LoadParams below uses the
            // parameter.
            final ArrayList<int[]> itemIds = AppUtils.toIntArrayList(this.appId, itemArr);
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            // Shown with a 500 ms delay; dismissed in the listener whatever the result, or in
            // onDestroyView when the load is cancelled.
            progressDialog.showDelayed(context, 500L);
            reviewProgressDialog = progressDialog;
            reviewLoadTask = new QuestionLoadTask(context, 9, AppUtils.getLanguageId2(context), AppUtils.getCurrentIndex(context));
            reviewLoadTask.setListener(new QuestionLoadTask.OnQuestionsLoadedListener() {
                @Override
                public void onQuestionsLoaded(ArrayList<WordItem> questions) {
                    progressDialog.dismiss();
                    // Results are dropped when the fragment is detached, because
                    // startActivityForResult on a fragment that is not added throws
                    // IllegalStateException.
                    if (questions != null && isAdded()) {
                        bundle.putParcelable("listWordsID", new WordListParcel(questions));
                        bundle.putInt("reviewType", reviewType);
                        intent.putExtras(bundle);
                        ((MainActivity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                        startActivityForResult(intent, 777);
                    }
                }
            });
            reviewLoadTask.execute(new LoadParams(appId, itemIds));
        }
    }

    /**
     * Reversing the list makes the most recently added fragment get checked first, so the topmost
     * popup with one of the three tags receives the back press. If a matching fragment is none of
     * the three handled classes, nothing happens. With no such popup, the method posts
     * NavigationEvent(7) and hands this fragment to showFragmentWithAnimation.
     */
    public void onBackPressed() {
        Fragment fragment = null;
        List<Fragment> fragments = ((FragmentActivity) context).getSupportFragmentManager().getFragments();
        if (!fragments.isEmpty()) {
            Collections.reverse(fragments);
            for (Fragment item : fragments) {
                if (item != null && item.getTag() != null) {
                    // A non-matching tag resets the result to null, so the loop goes on to the
                    // next fragment.
                    fragment = item.getTag().equalsIgnoreCase("ItemsPerReview") || item.getTag().equalsIgnoreCase("InfoReview") || item.getTag().equalsIgnoreCase("OptionsReview") ? item : null;
                    if (fragment != null) {
                        break;
                    }
                }
            }
        }
        if (fragment != null) {
            if (fragment instanceof ItemsPerReviewFragment2) {
                ((ItemsPerReviewFragment2) fragment).onResetRequested();
            } else if (fragment instanceof ChallengeResultDialog) {
                ((ChallengeResultDialog) fragment).onBackRequested();
            } else if (fragment instanceof LevelReviewFragment) {
                ((LevelReviewFragment) fragment).onBackRequested();
            }
        } else {
            EventBus.getDefault().post(new NavigationEvent(7));
            AppUtils.showFragmentWithAnimation(getActivity(), this);
        }
    }

    /**
     * The back key and the back buttons of the review screens close through here.
     */
    public void handleBackPress() {
        onBackPressed();
    }

    /**
     * Both values are View visibility constants. The animation plays when value is VISIBLE and is
     * cancelled otherwise, and the no-content container takes reverseValue. Nothing changes when
     * the layout lacks the animation view.
     */
    public void showProgress(View view, int value, int reverseValue) {
        if (view == null || context == null)
            return;
        LinearLayout noContent = view.findViewById(R.id.noContentContainer);
        LottieAnimationView animationView = view.findViewById(R.id.progressLottie);
        if (animationView != null) {
            animationView.setVisibility(value);
            if (value == View.VISIBLE) {
                animationView.setAnimation("pizza_loading.json");
                animationView.playAnimation();
            } else {
                animationView.cancelAnimation();
            }
            // A fade of 650 ms follows the visibility change.
            animationView.animate().alpha(value == View.VISIBLE ? 1.0f : 0.0f).setDuration(650).start();
            noContent.setVisibility(reverseValue);
        }
    }

    /**
     * Uses appId 1 and reviewType 1, so the checked item ids are sent as "SubtopicsID" to
     * AbcActivity.
     */
    public void startWordsReview(final Context context) {
        if (reviewButton != null) {
            new ClickHelper(reviewButton, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // setReviewButtonAlpha animates over 260 ms, so a tap made while the alpha is
                    // between values is ignored.
                    if (reviewButton.getAlpha() == 1) {
                        openReviewActivity(context, 1, 1, 3, collectSelectedWordIds());
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Uses reviewType 7 and flag 9. A null or empty selection opens nothing.
     */
    public void startSubtopicReview(final Context context, final int appId) {
        if (reviewButton != null) {
            new ClickHelper(reviewButton, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    if (reviewButton.getAlpha() == 1) {
                        String ids[] = collectSubtopicWords();
                        if (ids != null && ids.length > 0) {
                            openReviewActivity(context, appId, 7, 9, ids);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Passes reviewType through unchanged, so with appId 1 the value decides between RulesActivity
     * and AbcActivity.
     */
    public void startTopicReview(final Context context, final int appId, final int reviewType) {
        if (reviewButton != null) {
            new ClickHelper(reviewButton, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    if (reviewButton.getAlpha() == 1) {
                        String ids[] = collectTopicWords();
                        if (ids != null && ids.length > 0) {
                            openReviewActivity(context, appId, reviewType, 9, ids);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The ids are captured when this method is called, so later selection changes do not affect
     * them. appId 1 with reviewType 2 opens RulesActivity with "TopicsID".
     */
    public void startSelectedReview(final Context context, final String[] ids) {
        if (reviewButton != null) {
            new ClickHelper(reviewButton, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    if (reviewButton.getAlpha() == 1) {
                        openReviewActivity(context, 1, 2, 4, ids);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Uses reviewType 3 with the capped, shuffled ids of the first checked level group.
     */
    public void startLevelReview(final Context context, final int appId) {
        if (reviewButton != null) {
            new ClickHelper(reviewButton, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    if (reviewButton.getAlpha() == 1) {
                        String ids[] = collectLevelWords();
                        if (ids != null && ids.length > 0) {
                            openReviewActivity(context, appId, 3, 9, ids);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * For subtopics 3 and 7, a total above the cap is shown as "cap/total". For example, maxItems
     * 20 and a count of 35 show "20/35", while a count of 12 shows "12".
     */
    public void setCountText(int count, int stringRes) {
        if (countText != null) {
            if (subtopicId == 3 || subtopicId == 7) {
                String text =  count > maxItems ? maxItems + "/" + count : String.valueOf(count);
                countText.setTextHtml(context.getResources().getString(stringRes, text));
            } else {
                countText.setTextHtml(context.getResources().getString(stringRes, String.valueOf(count)));
            }
        }
        // 1 enables the review button, -1 dims it
        int state = subtopicId == 1 ? selectedItems.size() >= 3 && count >= 3 ? 1 : -1 : count > 0 ? 1 : -1;
        setReviewButtonAlpha(state);
    }

    /**
     * Animates only when the target alpha differs, so repeated calls do not restart the fade. Any
     * state other than 1 dims the button to 0.6.
     */
    public void setReviewButtonAlpha(int state) {
        if (reviewButton != null) {
            float alpha = state == 1 ? 1f : 0.6f;
            if (reviewButton.getAlpha() != alpha) {
                reviewButton.animate().alpha(alpha).setDuration(260).start();
            }
        }
    }

    /**
     * The message is hidden first, so any subtopic other than 3 or 7 leaves it hidden.
     */
    public final void updateTopMessage(View view) {
        if (view != null) {
            TextView txt = view.findViewById(R.id.msgTopTxt);
            if (txt != null) {
                txt.setVisibility(View.GONE);
                if (this.subtopicId == 3 || this.subtopicId == 7) {
                    String format = getResources().getString(this.appId == 2 ? R.string.rev_msg_top_w : R.string.rev_msg_top_p, String.valueOf(this.maxItems));
                    txt.setText(format);
                    // && binds tighter than ||, so a non-empty subtopicItems shows the message
                    // whatever the subtopic, while levelGroups counts only when subtopicId is 3.
                    txt.setVisibility(subtopicId == 3 && !levelGroups.isEmpty() || !subtopicItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Cancels both load tasks and dismisses the dialog so that no loading continues or dialog
     * stays on screen after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (wordsLoadTask != null) {
            wordsLoadTask.cancel(true);
        }
        if (reviewLoadTask != null) {
            reviewLoadTask.cancel(true);
        }
        if (reviewProgressDialog != null) {
            reviewProgressDialog.dismiss();
        }
    }

    /**
     * The other lists, the cap and the counts are not saved, so they are rebuilt after the view is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("abcItems", new ItemsHolder(selectedItems));
    }

    /**
     * Order matters here: context is needed by getLanguageId2 and the preference read, and
     * subtopicId must be read from the arguments before maxItems, whose default depends on it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        rootView = view;
        // This value serves as the user key for the preference lookups here and in the reset
        // callbacks.
        userId = AppUtils.getLanguageId2(context);
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("subtopicID");
        }
        if (savedInstanceState != null) {
            ItemsHolder holder = (ItemsHolder) savedInstanceState.getSerializable("abcItems");
            if (holder != null && holder.getItems() != null) {
                selectedItems = holder.getItems();
            }
        }
        maxItems = AppPreferences.getSettingValue(context, userId, appId, "ir", subtopicId == 3 ? 1 : 2);
        TextView title = view.findViewById(R.id.titleTxt);
        title.setText(getResources().getString(R.string.review_words_time_title));
        updateTopMessage(view);
        RelativeLayout backButton = view.findViewById(R.id.backBtn);
        RelativeLayout infoButton = view.findViewById(R.id.infoBtn);
        ImageView infoIcon = view.findViewById(R.id.infoIcon);
        new ClickHelper(backButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                onBackPressed();
                return false;
            }
        });
        // Subtopics 3 and 7 show a more-options icon and open the level options popup; the others
        // show an info icon and open ChallengeResultDialog.
        infoIcon.setImageResource(subtopicId != 3 && subtopicId != 7 ? R.drawable.ic_info : R.drawable.ic_more_options);
        new ClickHelper(infoButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                Bundle args = new Bundle();
                args.putInt("AppID", appId);
                args.putInt("subtopicID", subtopicId);
                FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                if (subtopicId == 3 || subtopicId == 7) {
                    popupFragment = new LevelReviewFragment();
                    popupFragment.setArguments(args);
                    transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    transaction.add(R.id.popup_menu_container, popupFragment, "OptionsReview").commit();
                    // After the cap is reset, the count for the active list is recomputed so that
                    // the capped text and the button state follow the new cap.
                    popupFragment.getItemsFragment().setResetCallback(new ItemsPerReviewFragment2.ResetCallback() {
                        @Override
                        public void onReset() {
                            maxItems = AppPreferences.getSettingValue(context, userId, appId, "ir", subtopicId == 3 ? 1 : 2);
                            updateTopMessage(rootView);
                            if (subtopicId == 3) {
                                updateLevelCount();
                            } else if (subtopicId == 7) {
                                updateSubtopicCount();
                            }
                        }
                    });
                } else {
                    ChallengeResultDialog challengeResultFragment = new ChallengeResultDialog();
                    challengeResultFragment.setArguments(args);
                    transaction.setCustomAnimations(AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
                    // Both popups use the "OptionsReview" tag, so onBackPressed finds either one.
                    transaction.add(R.id.popup_menu_container, challengeResultFragment, "OptionsReview").commit();
                }
                return false;
            }
        });
        reviewButton = view.findViewById(R.id.reviewBtn);
        // The button starts dimmed, so taps do nothing until setCountText enables it.
        reviewButton.setAlpha(0.6f);
        countText = view.findViewById(R.id.countTxt);
    }
}
