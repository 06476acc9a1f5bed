/*
 * Runs a sorting quiz for one subtopic. A single query loads up to three type-14 and three to five
 * type-16 media items into gameData in random order. The items are shown one per page in a
 * horizontal pager whose layout stays suppressed, so only moveToNextItem moves it. A tap on the
 * rule or exception button is checked against the current item's type. A correct tap copies the
 * item to the top of correctList or exceptionList, which feed two vertical lists, and advances
 * index; once it passes the last item, openNextGameNow(121) runs. The three lists go into the
 * saved state, so a restored fragment skips the query and rebuilds its views from them.
 */
package app.rules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.GamePagerAdapter;
import app.adapters.RulesAdapter;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import model.GameItem;
import app.models.GameItemList;
import com.google.firebase.perf.FirebasePerformance;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.french6000.R;
import com.norvotix.widgets.recyclerviewpager.RecyclerViewPager;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class AlphabetRulesExceptionsGame extends BaseRulesFragment {

    public Context context;
    public View rootView;
    /**
     * Items to play, in page order; the base fragment's index points at the current one.
     */
    public ArrayList<GameItem> gameData = new ArrayList<>();
    /**
     * Items answered as type 14, newest first; shown by recycler_rules.
     */
    public ArrayList<GameItem> correctList = new ArrayList<>();
    /**
     * Items answered as type 16, newest first; shown by recycler_exceptions.
     */
    public ArrayList<GameItem> exceptionList = new ArrayList<>();
    public RecyclerViewPager viewPager;
    /**
     * Kept as fields so highlightAnswerButton, which runs from a delayed runnable, can reach them.
     */
    public LinearLayout ruleBtn, exceptionBtn;


    /**
     * Each list is wrapped in a GameItemList so it can be stored with putSerializable;
     * onViewCreated reads them back under the same three keys.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("excGameData", new GameItemList(gameData));
        outState.putSerializable("correctListData", new GameItemList(correctList));
        outState.putSerializable("excepListData", new GameItemList(exceptionList));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The trace covers loading and view setup and is stopped at the end of onViewCreated.
        Trace trace = FirebasePerformance.startTrace("RulesExceptionsGame");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // A saved state takes precedence over any loaded data; a missing key leaves that field's
        // current list in place.
        if (savedInstanceState != null) {

            GameItemList data = (GameItemList) savedInstanceState.getSerializable("excGameData");
            if (data != null)
                gameData = data.getItems();

            GameItemList savedCorrect = (GameItemList) savedInstanceState.getSerializable("correctListData");
            if (savedCorrect != null)
                correctList = savedCorrect.getItems();

            GameItemList savedExceptions = (GameItemList) savedInstanceState.getSerializable("excepListData");
            if (savedExceptions != null)
                exceptionList = savedExceptions.getItems();

        } else if (gameData == null || gameData.size() == 0) {

            // Reached only on a fresh start with no items yet, so a fragment whose gameData
            // survived view recreation reuses it instead of querying again.
            gameData = new ArrayList<>();
            correctList = new ArrayList<>();
            exceptionList = new ArrayList<>();

            // Three, four or five exception rows: nextInt(3) gives 0 to 2, and 3 is added.
            int exceptRandom = new Random().nextInt(3) + 3;

            // Each inner select takes random TypeID 14 or TypeID 16 children of the TypeID 11
            // media under subtopicId in the current language. The outer random order mixes
            // rules and exceptions. The column order must match the GameItem constructor arguments
            // read by index below.
            String query = "Select * from (" +
                    "Select * from (" +
                    "Select MediaID, ParentMediaID, TypeID, InfoS1 From Media Where TypeID = 14 and ParentMediaID in (select MediaID from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeID = 11 and ParentMediaID = " + subtopicId + ") order by random() Limit 3" +
                    ") UNION All " +
                    "Select * from (" +
                    "Select MediaID, ParentMediaID, TypeID, InfoS1 From Media Where TypeID = 16 and ParentMediaID in (select MediaID from Media where  LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeID = 11 and ParentMediaID = " + subtopicId + ")" +
                    "order by random() Limit " + exceptRandom +
                    ")) order by random()";

            // The cursor may be null. Rows are copied into gameData in query order, already
            // shuffled by the outer order by random(), and the cursor is closed even when it has
            // no rows.
            Cursor myData = AlphabetDatabase.getInstance(context).rawQuery(query);

            if (myData != null) {
                if (myData.getCount() > 0) {
                    myData.moveToFirst();

                    while (!myData.isAfterLast()) {
                        gameData.add(new GameItem(myData.getInt(0), myData.getInt(1), myData.getInt(2), myData.getString(3), true));
                        myData.moveToNext();
                    }
                }
                myData.close();
            }

            if (gameData != null && gameData.size() > 0) {
                // Runs for the first item only on a fresh load; a restored fragment does not call
                // it here.
                showAnswerResult(gameData.get(0).getId(), false, 0);
            }
        }


        // Runs in every branch after the lists are final, because the adapters built there take
        // whichever list objects the fields hold at that moment.
        initViews();

        trace.stop();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_exceptions_game, container, false);
    }

    public void initViews() {

        ImageView soundBtn = rootView.findViewById(R.id.sound_btn);
        ImageView soundSlowBtn = rootView.findViewById(R.id.sound_slow_btn);

        TextViewCustom ruleTxt = rootView.findViewById(R.id.rule_txt);
        ruleBtn = rootView.findViewById(R.id.rule_btn);
        exceptionBtn = rootView.findViewById(R.id.exception_btn);
        LinearLayout skipBtn = rootView.findViewById(R.id.skip_btn);
        ImageView easyHintBtn = rootView.findViewById(R.id.easy_hint_btn);

        // pronunciation comes from the base fragment and is shown between slashes, so 'a' becomes
        // '/a/'.
        ruleTxt.setText("/" + pronunciation + "/");

        viewPager = rootView.findViewById(R.id.viewpager);
        GamePagerAdapter pagerAdapter = new GamePagerAdapter(context, gameData);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager
                (context, LinearLayoutManager.HORIZONTAL, false);
        viewPager.setLayoutManager(mLayoutManager);
        // index can be past the last item, for example after the final answer, so the scroll is
        // guarded by the item count.
        if (viewPager.getAdapter() != null && index < viewPager.getAdapter().getItemCount())
            viewPager.scrollToPosition(index);
        // Suppressed layout also ignores touch scrolling, so the user cannot swipe to another
        // item; pages change only after answers.
        viewPager.suppressLayout(true);
        // moveToNextItem lifts the suppression for its scroll; it is set again once the scroll ends.
        viewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewPager.suppressLayout(true);
                }
            }
        });
        viewPager.setOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPosition, int newPosition) {
                // Calls showAnswerResult for the item on the new page with the same arguments the
                // normal sound button uses, guarded in case the position is outside gameData.
                if (newPosition < gameData.size()) {
                    showAnswerResult(gameData.get(newPosition).getId(), false, 0);
                }
            }
        });


        LinearLayoutManager rulesLayoutManager = new LinearLayoutManager
                (context, LinearLayoutManager.VERTICAL, false);
        RecyclerView recycler_rules = rootView.findViewById(R.id.recycler_rules);
        recycler_rules.setLayoutManager(rulesLayoutManager);
        // markRuleCorrect changes correctList in place and then notifies this adapter, so the
        // field must keep pointing at the same list after this line.
        RulesAdapter rulesAdapter = new RulesAdapter(context, correctList);
        recycler_rules.setAdapter(rulesAdapter);

        LinearLayoutManager exceptionsLayoutManager = new LinearLayoutManager
                (context, LinearLayoutManager.VERTICAL, false);
        RecyclerView recycler_exceptions = rootView.findViewById(R.id.recycler_exceptions);
        recycler_exceptions.setLayoutManager(exceptionsLayoutManager);
        RulesAdapter exceptionsAdapter = new RulesAdapter(context, exceptionList);
        recycler_exceptions.setAdapter(exceptionsAdapter);

        // After one second, whichever button matches the current item's type is highlighted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightAnswerButton();
            }
        }, 1000);

        new ClickHelper(ruleBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // clickEnabled comes from the base fragment; while it is false, taps do nothing.
                // Type 14 is the rule type.
                if (clickEnabled) {

                    if (index < gameData.size()) {

                        if (gameData.get(index).getType() == 14) {

                            // The second argument is 1 for a tapped answer; the hint path passes
                            // 2.
                            onCorrectAnswer(gameData.get(index).getId(), 1);
                            // markRuleCorrect copies the item at index and then advances, so
                            // nothing after it may read gameData.get(index) expecting the same
                            // item.
                            markRuleCorrect(ruleBtn, rulesAdapter);

                        } else {

                            transitionBackground(ruleBtn, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);

                            // Only this path writes to alphabetWrongExceptions, passing subtopicId
                            // as the second argument; a wrong tap on the exception button only
                            // calls onWrongAnswer.
                            saveWrongException(gameData.get(index).getId(), subtopicId);
                            onWrongAnswer(gameData.get(index).getId());

                        }
                    }
                }
                return false;
            }
        });

        new ClickHelper(exceptionBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {

                    if (index < gameData.size()) {
                        // Type 16 is the exception type; any other type counts as a wrong tap
                        // here.
                        if (gameData.get(index).getType() == 16) {

                            onCorrectAnswer(gameData.get(index).getId(), 1);
                            markExceptionCorrect(exceptionBtn, exceptionsAdapter);

                        } else {
                            transitionBackground(exceptionBtn, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);

                            onWrongAnswer(gameData.get(index).getId());
                        }
                    }

                }
                return false;
            }
        });

        new ClickHelper(easyHintBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {

                    if (index < gameData.size()) {

                        // The hint acts only when consumeLeftHint() returns true; the current item
                        // is then placed in its column without a button tap.
                        if (consumeLeftHint()) {

                            for (int i = index; i < gameData.size(); i++) {

                                if (gameData.get(i).getType() == 16) {
                                    onCorrectAnswer(gameData.get(index).getId(), 2);
                                    markExceptionCorrect(exceptionBtn, exceptionsAdapter);
                                    highlightAnswerButton();
                                    break;
                                } else if (gameData.get(index).getType() == 14) {

                                    markRuleCorrect(ruleBtn, rulesAdapter);
                                    rulesActivity.updateHints(1, lessonId, true, false);
                                    break;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });

        new ClickHelper(skipBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (clickEnabled) {
                    // Skipping leaves the remaining items unanswered and uses the same code, 121,
                    // as moveToNextItem past the last item.
                    openNextGameNow(121);
                }
                return false;

            }
        });

        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index can equal gameData.size() after the last answer, so the current item is
                // read only while it is in range.
                if (index < gameData.size())
                    showAnswerResult(gameData.get(index).getId(), false, 0);
            }
        });

        soundSlowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Differs from the normal sound button only in passing true as the second
                // argument.
                if (index < gameData.size())
                    showAnswerResult(gameData.get(index).getId(), true, 0);
            }
        });
    }

    /**
     * Inserts a row into the user database, not the alphabet content database. The second
     * parameter is stored as ExcSubtopicID, and the call in initViews passes subtopicId.
     */
    public final void saveWrongException(int exId, int attempts) {
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        ContentValues cv = new ContentValues();
        cv.put("ExcWordID", exId);
        cv.put("ExcSubtopicID", attempts);
        db.insertRow("alphabetWrongExceptions", null, cv);
    }

    /**
     * Called after a correct answer has been recorded for the item at index. Example with three
     * items: a correct answer at index 2 makes index 3, which is out of range, so
     * openNextGameNow(121) runs and no scroll is made.
     */
    public final void moveToNextItem() {
        index++;

        if (index < gameData.size()) {
            GameItem model = gameData.get(index);
            model.setActive(false);
        } else {
            openNextGameNow(121);
        }

        if (index < gameData.size()) {
            // Suppression is lifted only for this programmatic scroll, since a suppressed
            // RecyclerView ignores smoothScrollToPosition.
            viewPager.suppressLayout(false);
            viewPager.smoothScrollToPosition(index);
            // The scroll listener suppresses layout again when the scroll ends. With the item
            // already in view no scroll starts, so it is suppressed on the next frame instead.
            viewPager.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    if (viewPager != null && viewPager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        viewPager.suppressLayout(true);
                    }
                }
            });
        }
    }

    /**
     * Any type other than 14 highlights the exception button; the null checks cover a call made
     * before initViews has found the buttons.
     */
    public final void highlightAnswerButton() {

        if (index < gameData.size()) {

            if (gameData.get(index).getType() == 14) {
                if (ruleBtn != null) {
                    highlight(ruleBtn, true);
                }
            } else {
                if (exceptionBtn != null) {
                    highlight(exceptionBtn, true);
                }
            }
        }
    }

    /**
     * Must run while index still points at the answered item. It copies that item into a new
     * GameItem, switches the clicked button to the correct background, refreshes the list, and
     * only then calls moveToNextItem.
     */
    public final void markRuleCorrect(LinearLayout clickedBtn, RulesAdapter adapter) {

        // reverse, append, reverse: the new item ends up at the top of the list
        Collections.reverse(correctList);
        // Example: [B, A] reversed is [A, B], C is appended to give [A, B, C], and reversing again
        // gives [C, B, A].
        correctList.add(new GameItem(gameData.get(index).getId(), gameData.get(index).getParentId(), gameData.get(index).getType(), gameData.get(index).getText(), true));

        transitionBackground(clickedBtn, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);

        Collections.reverse(correctList);
        adapter.notifyDataSetChanged();
        moveToNextItem();
    }

    /**
     * Same steps as markRuleCorrect, applied to exceptionList and its adapter.
     */
    public final void markExceptionCorrect(LinearLayout clickedBtn, RulesAdapter adapter) {

        // reverse, append, reverse: the new item ends up at the top of the list
        Collections.reverse(exceptionList);
        exceptionList.add(new GameItem(gameData.get(index).getId(), gameData.get(index).getParentId(), gameData.get(index).getType(), gameData.get(index).getText(), true));

        transitionBackground(clickedBtn, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);


        Collections.reverse(exceptionList);
        adapter.notifyDataSetChanged();
        moveToNextItem();
    }

}
