/*
 * Shows alphabet pronunciation rules as swipeable pages in a ViewPager2, reading rule and word
 * rows from the local Media tables. onViewCreated reads the arguments or restores saved lists,
 * then setupPager builds the first pages at once: two header pages in tutorial mode, otherwise one
 * header page or one word page. It then attaches the adapter and page callback, and after 500 ms
 * starts a RuleLoadTask that appends more items to the same list and notifies the adapter.
 * Selecting a page drives pronunciation through SpeechTask and updates progress and title on the
 * inherited rulesActivity. A volume observer and VolumeEvent messages control a no-sound hint.
 */
package app.rules2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import app.adapter.RulesPagerAdapter;

import app.model.ConditionItem;
import app.model.LearningItem;
import app.model.LearningListHolder;
import app.model.RuleHeader;
import app.model.RuleItem;
import app.model.RulesListHolder;
import app.model.HighlightedText;
import app.model.PhonemeInfo;
import app.model.WordDetail;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.rules.BaseRulesFragment;
import app.obteno.LessonRepository;
import app.obteno.RuleLoadTask;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ScreenTracker;
import app.util.VolumeEvent;
import app.util.VolumeObserver;
import ruleevents.PlayRequestEvent;
import com.google.firebase.perf.FirebasePerformance;
import app.speech.SpeechTask;

/**
 * Relies on index, subtopicId, topicId, pronunciation and rulesActivity, which are not declared
 * here and so come from BaseRulesFragment; index is the page the rest of the code treats as
 * current.
 */
public class RulesVocabularyFragment extends BaseRulesFragment {
    /**
     * Being static, it is shared by every instance of this fragment; here it is only written on
     * restore and then saved again.
     */
    private static int scenePosition = -1;
    /**
     * Backs the adapter. setupPager puts the first pages here and the load task appends the rest.
     * onDestroyView sets it to null, so items that arrive from the task after that are dropped.
     */
    private ArrayList<LearningItem> learningItems;
    private SpeechTask speechTask;
    private Context context;
    private ViewPager2 pager;
    /**
     * When firstRule is true the opening page is the topic's header, built from the TypeID 9 row.
     * When it is false, loadRuleIndices adds a word page instead. It also adds one to the progress
     * denominator.
     */
    private RulesPagerAdapter adapter;    private boolean firstRule = true;

    private VolumeObserver settingsObserver;
    private int lastPronouncedSound = 0;
    /**
     * Rule rows handed to RuleLoadTask and whose size goes to SpeechTask. Outside tutorial mode
     * they are the TypeID 11 rows of the subtopic; in tutorial mode there is at most one row per
     * condition.
     */
    private ArrayList<RuleItem> rulesData;

    private boolean tutorialAlphabet;
    /**
     * selectedWhat holds the type of the current page and decides whether the title animates.
     * formulaId and wordId2 come from loadRuleIndices and are passed to the load task. notifWordId
     * and notifRuleId are -1 unless the arguments carry them.
     */
    private int selectedWhat = 0, formulaId = 0, wordId2 = 0, notifWordId, notifRuleId;
    /**
     * -1 means not chosen yet. Once pickRandomRuleCount sets it, or a restore does, it keeps that
     * value, and limit times rulesData.size() forms the progress denominator.
     */
    private int limit = -1;
    private boolean stopped = false, paused = false;
    /**
     * needsReload stays true until the deferred load task is started. onDestroyView sets it back
     * to true, and a restore recomputes it from the saved list sizes.
     */
    private boolean needsReload = true, showNoSoundHint;
    private RuleLoadTask loadTask;
    private View noSoundView;
    private LinearLayout previousButton, nextButton;
    private Animator scrollAnimator;
    /**
     * Last animated offset already applied to the fake drag, so each update drags only by the
     * difference.
     */
    private int scrollOffset = 0;

    /**
     * Animates from 0 to width minus 1 over 700 ms with accelerate-decelerate easing. Each frame's
     * difference is fed to fakeDragBy, negated when isLeft is true. goNext passes true and calls
     * beginFakeDrag before start, because fakeDragBy acts only while a fake drag is active.
     */
    private Animator createScrollAnimator(final boolean isLeft) {
        // Scrolls one page by fake-dragging the pager across its width.
        ValueAnimator animator = ValueAnimator.ofInt(0 , pager.getWidth()-1);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    // endFakeDrag runs only while a fake drag is active and the fragment is still
                    // attached. A null pointer here is swallowed so a detached view does not crash
                    // the animation callback.
                    if (pager!= null && pager.isFakeDragging() && !RulesVocabularyFragment.this.isRemoving() && RulesVocabularyFragment.this.isAdded()) {
                        pager.endFakeDrag();
                    }
                }
                catch (NullPointerException npe) {
                }
                // Reset so the next animator computes its first difference from zero.
                scrollOffset = 0;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                try {
                    if (pager!= null && pager.isFakeDragging() && !RulesVocabularyFragment.this.isRemoving() && RulesVocabularyFragment.this.isAdded()) {
                        pager.endFakeDrag();
                    }
                }
                catch (NullPointerException npe) {
                }
                scrollOffset = 0;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // On a repeat, the current drag is ended and a fresh one begun with the offset
                // back at zero, so the next cycle drags from the page edge again.
                try {
                    if (pager!= null && pager.isFakeDragging() && !RulesVocabularyFragment.this.isRemoving() && RulesVocabularyFragment.this.isAdded()) {
                        pager.endFakeDrag();
                    }
                    scrollOffset = 0;
                    if (pager != null) {
                        pager.beginFakeDrag();
                    }
                }
                catch (NullPointerException npe) {
                    scrollOffset = 0;
                }
            }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    int currentOffset = (int)valueAnimator.getAnimatedValue();
                    // Example: animated values 0, 120, 300 give drags of 120 and then 180. Storing
                    // the value makes the sum of all drags equal the total animated distance.
                    int interval = currentOffset - scrollOffset;
                    scrollOffset = currentOffset;

                    if (pager != null && pager.isFakeDragging() &&
                            !RulesVocabularyFragment.this.isRemoving() &&
                            RulesVocabularyFragment.this.isAdded() && interval!= 0) {
                        // With isLeft true, 120 becomes -120. Drags of zero are skipped.
                        pager.fakeDragBy(interval*(isLeft?-1:1));
                    }

                }
                catch (NullPointerException npe) {
                    Log.e("oijesdfvoire", "oijesdfvoire:"+npe.getMessage());
                }
                catch (IllegalStateException ie) {
                    Log.e("oijesdfvoire", "IllegalStateException "+ ie.getMessage());
                }
            }
        });

        animator.setDuration(700);
        return animator;
    }

    /**
     * Builds the tutorial pages. Two queries fetch the first TypeID 9 row for "vowel" and then for
     * "cons", and each row becomes a type 119 page with a RuleHeader. rulesData is then refilled
     * with at most one rule per condition, tagged with the condition id. Only the header pages are
     * returned; the rules reach the pages later through RuleLoadTask.
     */
    private ArrayList<LearningItem> buildRuleItems() {
        ArrayList<LearningItem> list = new ArrayList<>();
        // Without an activity there is no database, so an empty list is returned and rulesData is
        // left as it was.
        if (getActivity() == null) {
            return list;
        }

        for (int i = 0; i < 2; i++) {
            // Pass 0 queries "vowel" and pass 1 queries "cons", so the vowel header comes first in
            // the list.
            String infoNumber = (i == 1) ? "cons" : "vowel";

            String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6 from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeID = 9 And InfoS6 = '" + infoNumber + "' Limit 1";
            ArrayList<RuleItem> tempData = null;
            Cursor c = AlphabetDatabase.getInstance(getActivity()).rawQuery(query);

            if (c != null) {
                if (c.getCount() > 0) {
                    tempData = new ArrayList<>();
                    c.moveToFirst();
                    tempData.add(new RuleItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), -1));
                }
                c.close();
            }

            // A pass with no matching row adds no page, so the list can hold zero, one or two
            // headers.
            if (tempData != null && !tempData.isEmpty()) {
                RuleHeader header = buildRuleGroup(tempData);
                if (header != null) {
                    list.add(new LearningItem("", 119, header, null, null));
                }
            }
        }

        // An existing list is cleared in place rather than replaced, so rulesData keeps the same
        // list object.
        if (rulesData != null && rulesData.size() > 0) {
            rulesData.clear();
        } else {
            rulesData = new ArrayList<>();
        }

        ArrayList<ConditionItem> conditions = new ArrayList<>();
        // Condition ids 1 to 6 follow list order and are stored on each RuleItem. The "∅" entry is
        // not SQL and is handled by its own query.
        conditions.add(new ConditionItem("(InfoS1 LIKE ('%vowel%') or InfoS1 LIKE ('%vowel%') or InfoS1 LIKE ('%cons%') or InfoS1 LIKE ('%letter%') or InfoS1 LIKE ('%vowelcons%') or InfoS1 LIKE ('%diphthong%') or InfoS1 LIKE ('%triphthong%') or InfoS1 LIKE ('%vowelcons%'))", 1));
        conditions.add(new ConditionItem("InfoS1 LIKE ('%begin%')", 2));
        conditions.add(new ConditionItem("InfoS1 LIKE ('%end%')", 3));
        conditions.add(new ConditionItem("∅", 4));
        conditions.add(new ConditionItem("InfoS1 LIKE ('%,stressed%')", 5));
        conditions.add(new ConditionItem("InfoS1 LIKE ('%,unstressed%')", 6));

        for (int i = 0; i < conditions.size(); i++) {
            String ruleQuery;

            // For "∅" the rule is the first child of a TypeID 9 row whose InfoS1 is exactly "∅".
            // This query does not filter on TypeID 11.
            if (conditions.get(i).getCondition().equalsIgnoreCase("∅")) {
                ruleQuery = "Select MediaID, InfoS1, TypeID, ParentMediaID from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and ParentMediaID in(Select MediaID from Media where TypeID = 9 and InfoS1 LIKE ('∅')) Limit 1";
            } else {
                // ORDER BY LENGTH(InfoS1) ASC LIMIT 1 picks the matching rule with the shortest
                // InfoS1 text.
                ruleQuery = "Select MediaID, InfoS1, TypeID, ParentMediaID from Media where TypeID = 11 and LanguageID = " + AppUtils.getLanguageId2(context) + " and " + conditions.get(i).getCondition() +" ORDER BY LENGTH(InfoS1) ASC LIMIT 1";
            }

            Cursor ruleCursor = AlphabetDatabase.getInstance(getActivity()).rawQuery(ruleQuery);

            if (ruleCursor != null) {
                if (ruleCursor.getCount() > 0) {
                    ruleCursor.moveToFirst();
                    // A condition with no matching row adds nothing, so rulesData can hold fewer
                    // than six rules.
                    rulesData.add(new RuleItem(ruleCursor.getInt(0), ruleCursor.getString(1), ruleCursor.getString(2), ruleCursor.getString(3), "", conditions.get(i).getConditionId()));
                }

                ruleCursor.close();
            }
        }

        return list;

    }

    /**
     * Called from onViewCreated. When needsReload is false, the restored learningItems are reused
     * untouched. The adapter and page callback are always set up. The load task only starts when
     * needsReload is still true 500 ms later.
     */
    public void setupPager() {
        if (getActivity() != null) {

            if (needsReload) {
                learningItems = new ArrayList<>();

                // Tutorial mode replaces the list with the header pages from buildRuleItems; the
                // other branch builds a header page or word page for the subtopic.
                if (tutorialAlphabet) {
                    learningItems = buildRuleItems();
                }
                else {
                    // rulesData is null only when nothing was restored, so the rule query and the
                    // random limit run once per fresh start.
                    if (rulesData == null) {
                        Cursor ruleCursor = AlphabetDatabase.getInstance(getActivity()).rawQuery("Select MediaID, InfoS1, TypeID, ParentMediaID, MediaID from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeID = 11 and ParentMediaID = " + subtopicId);
                        rulesData = new ArrayList<>();
                        if (ruleCursor != null) {
                            if (ruleCursor.getCount() > 0) {
                                ruleCursor.moveToFirst();
                                while (!ruleCursor.isAfterLast()) {
                                    // MediaID is selected twice; the second copy is read as a
                                    // string for the fifth RuleItem argument.
                                    rulesData.add(new RuleItem(ruleCursor.getInt(0), ruleCursor.getString(1), ruleCursor.getString(2), ruleCursor.getString(3), ruleCursor.getString(4), -1));
                                    ruleCursor.moveToNext();
                                }
                            }

                            ruleCursor.close();
                        }

                        // A restored limit is kept, so rotation does not reroll the repetition
                        // count.
                        if (limit == -1) {
                            limit = pickRandomRuleCount(rulesData.size());
                        }
                    }

                    // Moves the rule named by the notification arguments to the front, because
                    // loadRuleIndices and the load task start from rulesData.get(0).
                    if (notifWordId != -1) {
                        moveCurrentItemToTop();
                    }

                    // The header is the TypeID 9 row named by InfoN2 of the TypeID 7 row topicId.
                    // If no row matches, tempData stays empty, buildRuleGroup returns null and no
                    // header page is added.
                    if (firstRule) {
                        BaseDatabase databaseLocal = AlphabetDatabase.getInstance(getActivity());
                        ArrayList<RuleItem> tempData = null;
                        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6 from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeID = 9 And MediaID IN(SELECT InfoN2 from Media where TypeID = 7 AND MediaID = " + topicId + ")";
                        Cursor c = databaseLocal.rawQuery(query);
                        tempData = new ArrayList<>();

                        if (c != null) {
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                tempData.add(new RuleItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), -1));
                            }
                            c.close();
                        }
                        RuleHeader header = buildRuleGroup(tempData);
                        if (header != null) {
                            learningItems.add(new LearningItem("", 119, header, null, null));
                        }

                    }
                    else {

                        // Adds the first word page and keeps its formula and word ids for the load
                        // task.
                        int[] ids = loadRuleIndices();
                        formulaId = ids[0];
                        wordId2 = ids [1];
                    }
                }


            }



            // The adapter is given the same list object that the load task appends to, so
            // notifyItemInserted matches the list contents.
            adapter = new RulesPagerAdapter(getActivity(), learningItems, pronunciation);

            pager.setAdapter(adapter);

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    // State 0 is ViewPager2's idle state. Once a scroll settles, previous is
                    // hidden on the first page and next is hidden on the last page.
                    if (state == 0) {
                        previousButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
                        nextButton.setVisibility(index == learningItems.size() - 1 ? View.INVISIBLE : View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Leaving the first page turns the no-sound hint off for the rest of this
                    // view, which also stops the volume observer from showing it again.
                    if (position > 0 && noSoundView != null) {
                        showNoSoundHint = false;
                        noSoundView.setVisibility(View.GONE);
                    }

                    if (learningItems != null && learningItems.size() > position) {
                        // index still names the page being left here, so its PlayRequestEvent with
                        // that word id is posted before index moves to the new position.
                        if (index < learningItems.size() && learningItems.get(index).getWordDetail() != null) {
                            EventBus.getDefault().post(new PlayRequestEvent(2, learningItems.get(index).getWordDetail().getWordId()));
                        }
                        index = position;

                        Message m = new Message();
                        Bundle b = new Bundle();
                        b.putInt("who", 1);
                        b.putInt("what", learningItems.get(position).getType());
                        m.setData(b);
                        // Type 120 pages are not pronounced. Other pages pass their WordDetail
                        // sound id, or -1, with a 900 ms delay.
                        if (learningItems.get(position).getType() != 120) {
                            int sound = -1;
                            if (learningItems.get(position).getWordDetail() != null) {
                                sound = learningItems.get(position).getWordDetail().getSoundId();
                            }
                            playPronunciation(index, sound, 900);
                        }


                        // The title animates only when the new page's type differs from the
                        // previous one.
                        boolean animateTitle = selectedWhat != learningItems.get(position).getType();

                        selectedWhat = learningItems.get(position).getType();
                        // Example: limit 2, three rules and firstRule true give 2*3+1+1 = 8, so
                        // index 3 shows 4/8 = 0.5.
                        float progressState = (float) (index + 1) /
                                ((float) ((limit * rulesData.size()) + (firstRule ? 1 : 0) + 1));

                        rulesActivity.showProgress(true, progressState);
                        rulesActivity.setCurrentType(selectedWhat);
                        rulesActivity.setTitle(AppUtils.getTranslatedTitle(context, 1, selectedWhat), animateTitle);
                    }

                }

            });

            // The guard keeps an empty list from throwing; selectedWhat then keeps its last value.
            if (index < learningItems.size()) {
                selectedWhat = learningItems.get(index).getType();
            }

            rulesActivity.setCurrentType(selectedWhat);
            rulesActivity.updateToolbar(1, 101, AppUtils.getTranslatedTitle(context, 1, selectedWhat), (index == 0));

            // A nonzero index, as after a restore, is selected through setCurrentItem, so the page
            // callback can handle it. At index 0 this code sets progress and starts the first
            // pronunciation itself, with a 1000 ms delay.
            if (index != 0) {
                pager.setCurrentItem(index);
            } else {
                if (rulesData != null && !rulesData.isEmpty()) {
                    float progressState = (float) (index + 1) /
                            ((float) ((limit * rulesData.size()) + (firstRule ? 1 : 0) + 1));

                    // index is 0 in this branch, so showProgress receives false together with the
                    // computed value.
                    rulesActivity.showProgress((index != 0), progressState);
                }

                if (index < learningItems.size() && learningItems.get(index).getType() != 120) {
                    int sound = -1;
                    if (learningItems.get(index).getWordDetail() != null) {
                        sound = learningItems.get(index).getWordDetail().getSoundId();
                    }
                    playPronunciation(index, sound, 1000);
                }
            }

            // Deferred by 500 ms. The runnable checks needsReload again and clears it after
            // starting, so later setupPager calls on the same view never start a second load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (needsReload) {
                        // formulaId and wordId2 are still 0 unless loadRuleIndices ran, which
                        // happens only outside tutorial mode when firstRule is false.
                        loadTask = new RuleLoadTask(rulesData, subtopicId, limit, formulaId,
                                wordId2, tutorialAlphabet);
                        loadTask.setListener(new RuleLoadTask.RuleLoadListener() {
                            @Override
                            public boolean onItemLoaded(LearningItem item) {
                                // Each loaded item is appended at the end and announced by its new
                                // position. The listener always returns false.
                                if (learningItems != null) {
                                    learningItems.add(item);

                                    if (adapter != null) {
                                        adapter.notifyItemInserted(learningItems.size() - 1);
                                    }
                                }
                                return false;
                            }
                        });
                        loadTask.execute(context);
                        needsReload = false;
                    }
                }
            }, 500);

        }
    }

    /**
     * Pronounces a page only while not paused, and only in tutorial mode or when
     * AppPreferences.isTutorialScene(context, 2) holds. The SpeechTask is kept so onPause can stop
     * it. In tutorial mode each finished playback moves the pager one page on, and that page's
     * selection plays again, so pages chain until the last page or a pause.
     */
    private void playPronunciation(int position, int phoneme, long time) {
        if (!paused && (tutorialAlphabet || AppPreferences.isTutorialScene(context, 2))) {
            if (position < learningItems.size() && learningItems.get(position).getType() != 120) {
                HighlightedText highlightedText = null;
                String sourceInfo = "";
                int cacheType;

                // Header pages use cache type 3 with no highlighted text. Every other page uses
                // cache type 4 and is pronounced only when it carries a WordDetail, since its word
                // id is read.
                if (learningItems.get(position).getType() == 119) {
                    cacheType = 3;
                }
                else {
                    if (learningItems.get(position).getWordDetail() == null) {
                        return;
                    }
                    // Entry 0 of the media info becomes the source text, and entry 1 is combined
                    // with it into the highlighted text.
                    String[] mediaInfo = AppUtils.getMediaInfo(context, learningItems.get(position).getWordDetail().getWordId());
                    sourceInfo = mediaInfo[0];
                    LessonRepository repository = new LessonRepository();
                    highlightedText = repository.buildHighlightedText(mediaInfo[1], sourceInfo);

                    cacheType = 4;
                }

                // Reads rulesData.size(), so rulesData must be non-null by the time any page is
                // pronounced.
                speechTask = new SpeechTask((AbstractActivity) context, highlightedText, cacheType, position, false, tutorialAlphabet, time, phoneme, rulesData.size());
                if (tutorialAlphabet) {
                    speechTask.setOnPlayedListener(new SpeechTask.SpeechListener() {
                        @Override
                        public boolean onPlayed(int playedPosition) {
                            // show next screen
                            if (tutorialAlphabet && !paused) {

                                if (pager != null && pager.getAdapter() != null) {
                                    // Advances from the pager's current item rather than from
                                    // playedPosition, and stops at the adapter's last item.
                                    int newPos = pager.getCurrentItem() + 1;

                                    if (newPos < adapter.getItemCount()) {
                                        pager.setCurrentItem(newPos, true);
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }

            }
        }
    }

    /**
     * Moves the first rule whose media id equals notifRuleId to the front and keeps the others in
     * order. Example: [A,B,C] with C matching gives [C,A,B,C] after the insert and [C,A,B] after
     * removing index 3. With no match the list is unchanged.
     */
    private void moveCurrentItemToTop() {
        int currentPos = -1;
        for (int i = 0; i < rulesData.size(); i++) {
            if (rulesData.get(i).getMediaId() == notifRuleId) {
                currentPos = i;
                break;
            }
        }

        if (currentPos != -1) {
            rulesData.add(0, rulesData.get(currentPos));
            rulesData.remove(currentPos + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_vocabulary_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * index is left to the page callback, which moves it when the page is selected. On API 28 and later without the
     * secondary mode, the page change is animated through createScrollAnimator. Otherwise the
     * pager switches directly.
     */
    public void goNext() {
        // Does nothing without an adapter or on the last page.
        if (pager != null && pager.getAdapter() != null && index < learningItems.size() - 1) {
            int target = index + 1;
            // For a right-to-left native language the pager switches with setCurrentItem, because
            // the fake-drag animation only drags in one direction.
            if (AppUtils.isNativeLanguageRtl(getContext())) {
                pager.setCurrentItem(target, true);
            }
            else {
                // Below API 28 the pager also switches directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    pager.setCurrentItem(target, true);
                }
                else {
                    // Cancelling first lets the old animator's cancel callback end its fake drag
                    // before a new one is begun.
                    if (scrollAnimator != null) {
                        scrollAnimator.cancel();
                    }

                    scrollAnimator = createScrollAnimator(true);

                    // If beginFakeDrag returns false, the animator is not started and the page
                    // stays where it is.
                    if (pager.beginFakeDrag()) {
                        scrollAnimator.start();
                    }
                }
            }
        }
    }

    /**
     * Always a smooth setCurrentItem; index is updated by the page callback, not here.
     */
    public void goPrevious() {
        if (pager != null && pager.getAdapter() != null && index > 0) {
            pager.setCurrentItem(index - 1, true);
        }
    }

    @Override
    public void onDestroyView() {
        stopped = false;

        // Cancels a load still pending or running, so it stops delivering items to a view that is
        // gone.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        learningItems = null;
        // Forces the next onViewCreated to rebuild pages and start a new load.
        needsReload = true;
        loadTask = null;

        if (noSoundView != null) {
            noSoundView.setVisibility(View.GONE);
        }

        // Balances the registerContentObserver call made in onViewCreated.
        if (getActivity() != null && settingsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
        }

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VolumeEvent volumeEvent) {
        if (volumeEvent != null && volumeEvent.getType() == 1 && getActivity() != null) {

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            boolean isVolumeOn = true;

            if (audioManager != null) {
                float percent = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                isVolumeOn = percent > 0.1f;
            }

            if (noSoundView != null && !isVolumeOn) {
                noSoundView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        stopped = true;
        // paused blocks playPronunciation and the tutorial auto-advance until onStart clears it.
        paused = true;
        if (speechTask != null) {
            speechTask.stop();
        }


        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both lists are wrapped in serializable holders. The keys must match the reads in
        // onViewCreated, including the "lastPronuncedSound" spelling.
        super.onSaveInstanceState(outState);
        outState.putSerializable("Learning_ArrayList", new LearningListHolder(learningItems));
        outState.putSerializable("Rules_Data", new RulesListHolder(rulesData));
        outState.putInt("scene_position", scenePosition);
        outState.putInt("lastPronuncedSound", lastPronouncedSound);
        outState.putInt("limit", limit);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        paused = false;

        //Register event from Activity
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //Unregister event from Activity
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace myTrace = FirebasePerformance.startTrace("RulesVocabulary");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        pager = view.findViewById(R.id.pager_learn);
        previousButton = view.findViewById(R.id.previous_container);
        nextButton = view.findViewById(R.id.next_container);

        // The result decides whether the no-sound hint may appear in this view at all.
        showNoSoundHint = AppPreferences.consumeNoSoundPerSession(getActivity());

        if (getArguments() != null) {
            // Missing arguments default to a header-first, non-tutorial session with no
            // notification word or rule.
            firstRule = getArguments().getBoolean("firstRule", true);
            tutorialAlphabet = getArguments().getBoolean("tutorialAlphabet", false);
            notifWordId = getArguments().getInt("NotifWordID", -1);
            notifRuleId = getArguments().getInt("NotifRuleID", -1);
        }

        if (savedInstanceState != null) {
            LearningListHolder holder = (LearningListHolder) savedInstanceState.getSerializable("Learning_ArrayList");
            if (holder != null) {
                learningItems = holder.getItems();
            }

            RulesListHolder rulesHolder = (RulesListHolder) savedInstanceState.getSerializable("Rules_Data");

            if (rulesHolder != null) {
                rulesData = rulesHolder.getItems();
            }

            scenePosition = savedInstanceState.getInt("scene_position");
            lastPronouncedSound = savedInstanceState.getInt("lastPronuncedSound");
            // A missing saved limit restores as 1.
            limit = savedInstanceState.getInt("limit", 1);

            // Reloads only outside tutorial mode, when both lists were restored and the page count
            // differs from the expected total limit*rules plus 2 with firstRule, or plus 1 without
            // it. Example: limit 2, three rules and firstRule true expect 8 pages. If 8 were
            // saved, no reload runs; if 5 were saved, setupPager rebuilds and loads again.
            needsReload = !tutorialAlphabet &&  (learningItems != null && rulesData != null && ((limit * rulesData.size()) + (firstRule ? 2 : 1) != learningItems.size()));
        } else {
            // The screen view is logged only on a fresh creation, not after a restore.
            ScreenTracker screenTracker = new ScreenTracker();
            screenTracker.logScreen(getActivity(), "Vocabulary Game - Alphabet Rules");
        }

        setupPager();

        if (getActivity() != null && getActivity().getWindow() != null) {
            // The hint views are looked up in the activity's decor view, so they belong to the
            // activity layout rather than this fragment's view.
            noSoundView = getActivity().getWindow().getDecorView().findViewById(R.id.no_sound_container);

            final ImageView close = getActivity().getWindow().getDecorView().findViewById(R.id.noSoundClose);
            AppUtils.expandTouchArea(getActivity(), close, 2);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the hint also stops the observer from showing it again in this view.
                    showNoSoundHint = false;
                    noSoundView.setVisibility(View.GONE);
                }
            });

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            boolean isVolumeOn = true;

            if (audioManager != null) {
                float percent = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                isVolumeOn = percent > 0.1f;
            }

            // Uses the same 10 percent threshold as onMessageEvent, but also requires the hint to
            // still be allowed.
            if (noSoundView != null && !isVolumeOn && showNoSoundHint) {
                noSoundView.setVisibility(View.VISIBLE);
            }

            settingsObserver = new VolumeObserver(getActivity(), new Handler(), new VolumeObserver.VolumeListener() {
                @Override
                public void onVolumeChanged(boolean isVolumeOn) {
                    // Toggles the hint only while showNoSoundHint is still true; the close button
                    // and leaving the first page both set it to false.
                    if (showNoSoundHint) {
                        if (isVolumeOn) {
                            noSoundView.setVisibility(View.GONE);

                        } else {
                            noSoundView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // Watches all Settings.System changes, including descendant URIs; onDestroyView
            // unregisters it.
            getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }

        // Only the previous button is set here; next visibility is first set when a scroll becomes
        // idle.
        previousButton.setVisibility((index > 0) ? View.VISIBLE : View.INVISIBLE);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevious();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        myTrace.stop();
    }

    /**
     * Builds a header from the first rule only, or returns null for a null or empty list. "vowel"
     * and "vowelcons" use the titles read from media 56, and "cons" uses those from media 55; any
     * other category leaves both title strings empty.
     */
    private RuleHeader buildRuleGroup(ArrayList<RuleItem> ruleList) {
        RuleHeader ruleHeader = null;
        if (ruleList != null && !ruleList.isEmpty()) {
            String viewTitleRule2 = "[" + AppUtils.getMediaField(context, "InfoShort", 56) + "]";
            String viewTitleRule1 = "[" + AppUtils.getMediaField(context, "InfoShort", 55) + "]";

            String textTitleRule2 = AppUtils.getMediaField(context, "Info", 56);
            String textTitleRule1 = AppUtils.getMediaField(context, "Info", 55);
            // The heading joins the text and secondary text, and the transcription is wrapped in
            // slashes, so "e" becomes "/e/".
            String infoS1 = ruleList.get(0).getText() + ruleList.get(0).getSecondaryText();
            String infoS2 = "/" + ruleList.get(0).getTranscription() + "/";
            String infoS = "";
            String infoT = "";
            if (ruleList.get(0).getCategory().trim().equals("vowel")) {
                infoT = textTitleRule2;
                infoS = viewTitleRule2;
            } else if (ruleList.get(0).getCategory().trim().equals("cons")) {
                infoT = textTitleRule1;
                infoS = viewTitleRule1;
            } else if (ruleList.get(0).getCategory().trim().equals("vowelcons")) {
                infoT = textTitleRule2;
                infoS = viewTitleRule2;
            }

            ruleHeader = new RuleHeader(ruleList.get(0).getMediaId(), infoS1, infoS2, infoS, infoT);
        }
        return ruleHeader;
    }

    /**
     * @return int[0] - Formula, int[1] - Word id
     * */
    private int[] loadRuleIndices() {
        int[] items = new int[2];
        if (getActivity()!= null)
        {
            BaseDatabase databaseLocal = AlphabetDatabase.getInstance(getActivity());

            String query;
            PhonemeInfo phonemeInfo = null;
            WordDetail wordDetail = null;

            int formulaId = 0;
            int wordId = 0;

            int formula = rulesData.get(0).getMediaId();
            formulaId = formula;

            if (notifWordId == -1) {
                // Picks one random TypeID 14 child of the formula through SQLite's random().
                query = "Select c.WordID, d.InfoS3, c.Word, c.WordRep, c.simbol from (Select b.WordID as WordID, b.Word as Word, b.WordRep as WordRep, b.simpol as simbol from (Select MediaID, InfoS1 from Media where MediaID in (Select ParentMediaID from Media where MediaID = " + formula + ")) as a JOIN WordParameters as b where WordID in (Select MediaID from Media where ParentMediaID = " + formula + " and TypeID = 14)) as c Left JOIN Media as d where d.MediaID = c.WordID order by random() Limit 1" ;
            } else {
                // With a notification word, that exact word is read instead of a random one.
                query = "Select a.MediaID, a.InfoS3, a.InfoS1, b.WordRep, b.simpol from (Select MediaID, InfoS1, InfoS3 from Media where MediaID = " + notifWordId + ")as a Left Join WordParameters as b on b.WordID = a.MediaID";
            }

            Cursor wordCursor = databaseLocal.rawQuery(query);

            if (wordCursor != null) {
                if (wordCursor.getCount() > 0) {
                    wordCursor.moveToFirst();
                    String word, imageRef, transcription;
                    String[] positions = new String[]{"", "", "", "", ""};

                    wordId = wordCursor.getInt(0);

                    // Replaces three colour codes in WordRep with three others before it is used
                    // as the image reference.
                    imageRef = wordCursor.getString(3).replace("#00AFF0", "#FF9800").replace("#363636", "#000000").replace("#868686", "#AC9DAD");

                    word = wordCursor.getString(2);
                    int MediaID = wordCursor.getInt(0);
                    transcription = "/" + wordCursor.getString(1) + "/";

                    String articleToShow;

                    // The article text is InfoS1 of the formula's parent row, or empty when there
                    // is none.
                    Cursor articleCursor = databaseLocal.rawQuery("Select InfoS1 from Media where MediaID in (Select ParentMediaID from Media where MediaID = " + formula + ")");

                    articleToShow = "";

                    if (articleCursor != null) {
                        if (articleCursor.getCount() > 0) {
                            articleCursor.moveToFirst();
                            articleToShow = articleCursor.getString(0);
                        }
                        articleCursor.close();
                    }

                    // Each non-comma character of the fifth column fills the next of five slots,
                    // and characters past the fifth are ignored. An "e" in slots 2 to 4 becomes
                    // "-1". Example: "a,1,2,e,3" gives ["a","1","2","-1","3"]. Slots 1 to 4 must
                    // then parse as integers.
                    int count = 0;
                    for (int i = 0; i < wordCursor.getString(4).length(); i++) {
                        String temp = Character.toString(wordCursor.getString(4).charAt(i));

                        if (wordCursor.getString(4).charAt(i) != ',') {
                            switch (count) {
                                case 0:
                                    positions[0] = temp;
                                    break;
                                case 1:
                                    positions[1] = temp;
                                    break;
                                case 2:
                                    positions[2] = temp.equals("e") ? "-1" : temp;
                                    break;
                                case 3:
                                    positions[3] = temp.equals("e") ? "-1" : temp;
                                    break;
                                case 4:
                                    positions[4] = temp.equals("e") ? "-1" : temp;
                                    break;
                            }

                            count++;
                        }

                    }

                    int[] splitCons = {0, 1};

                    // Slot 3 and slot 4 are passed before slot 2, followed by the word length,
                    // slot 0 and slot 1.
                    phonemeInfo = new PhonemeInfo(imageRef, wordCursor.getString(2), Integer.parseInt(positions[3]), Integer.parseInt(positions[4]), Integer.parseInt(positions[2]), "", "", wordCursor.getString(2).length(), true, positions[0], Integer.parseInt(positions[1]), splitCons, null);

                    // The translation uses AppUtils.getCurrentIndex as its language id and stays
                    // empty when no row exists.
                    Cursor translationCursor = databaseLocal.rawQuery("Select Info from MediaTranslations where LanguageID = " + AppUtils.getCurrentIndex(context) + " and MediaID = " + MediaID);
                    String translation = "";

                    if (translationCursor != null) {
                        if (translationCursor.getCount() > 0) {
                            translationCursor.moveToFirst();
                            translation = translationCursor.getString(0);
                        }
                        translationCursor.close();
                    }

                    // Reads the formula's parent into ruleID1 and the row three levels above the
                    // formula into ruleID2. Both stay 0 when no row matches.
                    Cursor ruleParentsCursor = databaseLocal.rawQuery("Select a.ParentMediaID, b.MediaID from (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where mediaID = " + formula + "))) as a Join Media as b where MediaID in (Select ParentMediaID from Media where MediaID = " + formula + ")");

                    int ruleID2 = 0;
                    int ruleID1 = 0;

                    if (ruleParentsCursor != null) {
                        if (ruleParentsCursor.getCount() > 0) {
                            ruleParentsCursor.moveToFirst();
                            ruleID2 = ruleParentsCursor.getInt(0);
                            ruleID1 = ruleParentsCursor.getInt(1);
                        }

                        ruleParentsCursor.close();
                    }

                    LessonRepository repository = new LessonRepository(context);
                    // The pattern and result are both derived from the first rule's text.
                    wordDetail = new WordDetail(ruleID2, ruleID1, formula, MediaID, imageRef, word, translation, transcription, articleToShow, phonemeInfo, repository.getRulePattern(rulesData.get(0).getText()), repository.getRuleResult(rulesData.get(0).getText()), -1);
                }
                wordCursor.close();
            }

            // Added even when no word was found; playPronunciation skips pages whose WordDetail is
            // null.
            learningItems.add(new LearningItem(rulesData.get(0).getText(), 101, null, wordDetail, null));
            items[0] = formulaId;
            items[1] = wordId;
        }

        return items;
    }

    // Fewer rules get more repetitions each.
    private int pickRandomRuleCount(int numberOfRules) {
        int limit = 1;

        switch (numberOfRules) {
            case 1:
                limit += 4 + new Random().nextInt(2);
                break;
            case 2:
                limit += 2 + new Random().nextInt(2);
                break;
            case 3:
                limit += 1 + new Random().nextInt(2);
                break;
            case 4:
                limit += new Random().nextInt(2);
                break;
        }

        return limit;
    }
}
