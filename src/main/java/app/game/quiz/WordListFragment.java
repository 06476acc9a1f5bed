/*
 * Holds shared state and helpers for word-quiz screens that work through a list of word items
 * passed in the fragment arguments. onViewCreated builds the question loader, reads the
 * "ListWords" parcel, counts unanswered items and calls refreshWordList, which picks the items to
 * ask and loads the first as currentItem. The translation helpers query a Words_ or Phrases_
 * database chosen by appId, which refreshWordList overwrites from the loaded item. The rest counts
 * progress, sends answers to the hosting activity, flashes wrong text and plays a slide animation.
 */
package app.game.quiz;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.games.ui.CircleGameFragment;
import androidx.core.content.ContextCompat;
import app.progress.QuestionLoadTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import model.WordInfo;
import model.WordItem;
import model.WordListParcel;

public abstract class WordListFragment extends CircleGameFragment {
    public Typeface typeface;
    public boolean shouldShowHints;
    /**
     * Number of items not completed when the list was read from the arguments; it is not updated
     * by refreshWordList.
     */
    public int remainingCount = 0;
    /**
     * Together with lastAnimatedPosition, keeps animateImageSlide from starting a new slide while
     * one runs or for the same position twice.
     */
    public boolean animating = false;
    public int lastAnimatedPosition = 0;

    public ArrayList<WordItem> wordItems = new ArrayList<>();
    /**
     * Items chosen by refreshWordList to be asked; its first element becomes currentItem.
     */
    public ArrayList<WordItem> selectedItems = new ArrayList<>();

    public WordInfo currentItem;
    public QuestionLoadTask wordSelector;

    public int getCurrentPosition() {
        //always returns index of next question in view
        int position = 0;

        // Counts completed items wherever they are in the list, not only a leading run. With 5
        // items and 2 completed the result is 2; with all 5 completed it is clamped to 4, the last
        // valid index.
        if (wordItems != null && !wordItems.isEmpty()) {
            for (WordItem elem : wordItems) {
                if (elem.isCompleted()) {
                    position++;
                }
            }

            if (position == wordItems.size()) {
                position--;
            }
        }

        return position;
    }

    public boolean hasCompletedItem() {
        // When flagSet is true this reports no completed item, whatever the items hold.
        if (flagSet)
            return false;

        if (wordItems != null && !wordItems.isEmpty()) {
            for (WordItem elem : wordItems) {
                if (elem.isCompleted()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String loadTranslation(int id) {
        // The literal text "null" is returned when there is no context or no matching row.
        String translation = "null";
        if (getContext() != null) {

            String wordTranslationsTable = (appId == 2) ? ".WordTranslations" : ".PhraseTranslations";
            // With appId 2 and levelId 3 this gives table "Words_3.WordTranslations"; the database
            // is attached under that name so the qualified table resolves. Only the first row's
            // translation is used.
            String tableName = (appId == 2 ? "Words_" : "Phrases_") + levelId;
            String getTranslation = "Select LanguageTranslation from " + tableName + wordTranslationsTable +
                    " where " + (appId == 2 ? "WordID" : "PhraseID") + " = " + id +
                    " and LanguageID = " + levelId;

            BaseDatabase database = appId == 2 ? WordsDatabase.getInstance(getContext()) : PhrasesDatabase.getInstance(getContext());
            database.attachDatabase(getContext(), tableName);

            Cursor cursor = database.rawQuery(getTranslation);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    translation = cursor.getString(0);
                }

                cursor.close();


            }
        }

        return translation;
    }

    public void reportAnswer(int wordId, int exampleId, int translationId, int mistakes) {

        if (activityRef != null && activityRef.get() != null) {
            // The translation text is looked up only when an activity is present, and a missing
            // row is passed on as "null".
            activityRef.get().recordAnswer(appId, gameIndex, wordId, exampleId, translationId, loadTranslation(translationId), mistakes);
        }
    }

    public boolean isTranslationMatch(Context context, int wpIdCorrect, int wpIdExample) {

        // Identical ids match without a query.
        if (wpIdCorrect == wpIdExample)
            return true;

        StringBuilder sb = new StringBuilder();
        sb.append("wpIdCorrect: ");
        sb.append(wpIdCorrect);
        sb.append(" wpIdExample: ");
        sb.append(wpIdExample);

        String suffix = appId == 2 ? "Words_" : "Phrases_";
        String wordTranslationsTable = (appId == 2) ? ".WordTranslations" : ".PhraseTranslations";
        String tableName = suffix + levelId;
        String wpIdName = appId == 2 ? "WordID" : "PhraseID";

        // The subquery takes every translation of wpIdCorrect and joins it to rows of wpIdExample
        // with the same text, so any returned row means the two ids share at least one translation
        // string.
        String checkIfTranslationExist = "Select a.LanguageTranslation, b.LanguageTranslation from " +
                "(Select LanguageTranslation from " + tableName + wordTranslationsTable + " where " + wpIdName + " = " + wpIdCorrect + ")" +
                "as a Join " + tableName + wordTranslationsTable + " as b" +
                " on b." + wpIdName + " = " + wpIdExample + " and a.LanguageTranslation = b.LanguageTranslation";

        // Uses the passed context rather than getContext, so it can run where the fragment has
        // none.
        BaseDatabase database = appId == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        database.attachDatabase(context, tableName);

        Cursor cursor = database.rawQuery(checkIfTranslationExist);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                 cursor.close();
                 return true;
            }

            cursor.close();
        }

        return false;
    }


    public void flashWrongText(final TextViewCustom examplesText) {

        final Context context = getContext();
        if (context != null) {
            examplesText.setTextColor(context.getResources().getColor(R.color.wrong_write_text_color));

            // A Handler made without a Looper binds to the calling thread's Looper, so this must
            // run on a thread that has one, such as the UI thread.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    examplesText.setTextColor(context.getResources().getColor(R.color.text_type_0_color));
                }
            }, 1000);
        }

    }

    public void animateImageSlide(final ImageView view, final int position) {
        if (view != null) {
            // A call with position 0 does nothing while lastAnimatedPosition is 0, its starting
            // and reset value.
            if (!animating && lastAnimatedPosition != position) {
                animating = true;


                // Slides the view one measured width sideways, leftwards for a right-to-left
                // native language, then back: one reverse repeat of 260 ms gives 520 ms in all.
                TranslateAnimation fadeIn = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, AppUtils.isNativeLanguageRtl(getContext()) ? -view.getMeasuredWidth() : +view.getMeasuredWidth(),
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0

                );

                fadeIn.setDuration(260);
                fadeIn.setFillAfter(false);
                fadeIn.setRepeatCount(1);
                fadeIn.setRepeatMode(Animation.REVERSE);

                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        lastAnimatedPosition = 0;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (getActivity() != null) {
                            // The background is swapped at the repeat, when the view is fully
                            // shifted, so the change shows while it slides back; position 1
                            // selects the white shadow and others the green one.
                            view.setBackground(ContextCompat.getDrawable(getActivity(), position == 1 ? R.drawable.report_white_image_shadow : R.drawable.report_green_image_shadow));
                        }
                    }
                });

                view.startAnimation(fadeIn);
                lastAnimatedPosition = position;
            }
        }
    }

    public boolean isSameLetter(char a, char b) {
        // Both the lower-case and upper-case forms must match, so 'a' and 'A' count as the same
        // letter.
        return Character.toLowerCase(a) == Character.toLowerCase(b) && Character.toUpperCase(a) == Character.toUpperCase(b);
    }

    public void refreshWordList() {
        if (wordItems != null && !wordItems.isEmpty()) {
            boolean isReviewMode = flagSet && AppUtils.isFullReviewEnabled(getActivity(), appId);

            selectedItems.clear();

            // When flagSet is false, each item's completed flag is rewritten from the known-word
            // store, looked up with the first item's sub-module id for every item.
            int languageId = AppUtils.getLanguageId2(getContext());
            boolean isNotDoneEl;
            int subModuleId = wordItems.get(0).getSubModuleId();


            for (WordItem elem : wordItems) {

                isNotDoneEl = elem.isCompleted();

                if (!flagSet) {
                    isNotDoneEl = AppUtils.isWordKnown
                            (getContext(), languageId,  subModuleId, elem.getWordId());

                    elem.setCompleted(isNotDoneEl);
                }

                // An item is asked when it is not completed, when gameType is 10, or in full
                // review mode; otherwise it is left out.
                if (!isNotDoneEl || gameType == 10 || isReviewMode) {
                    selectedItems.add(elem);
                }
            }

            // never leave the selection empty
            if (selectedItems.isEmpty()) {
                selectedItems.add(wordItems.get(0));
            }

            // Needs wordSelector, which onViewCreated creates before calling this.
            currentItem = wordSelector.loadPresentation(selectedItems.get(0).getSubModuleId(), selectedItems.get(0).getWordId());

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(currentItem.getItemId());
            stringBuilder.append(" ");
            stringBuilder.append(currentItem.getContentType());

            // Overwrites appId with the loaded item's content type, which changes the database
            // later translation lookups use.
            appId = currentItem.getContentType();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            // Loaded before the arguments are read so subclasses can use it once the list is
            // ready.
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoMono-Regular.ttf");
            shouldShowHints = AppPreferences.isAppAnimationsEnabled(getContext());
            if (progressStore == null) {
                progressStore = AppPreferences.getSettingsForCurrentUser(getActivity());
            }

            // Created before the arguments are handled because refreshWordList depends on it.
            wordSelector = new QuestionLoadTask(getContext(), gameType, levelId, categoryId, progressStore);

                if(getArguments() != null && getArguments().containsKey("ListWords")) {

                    WordListParcel wordListFragment = getArguments().getParcelable("ListWords");
                    if (wordListFragment != null) {
                        wordItems = wordListFragment.getWords();
                        // Counted before refreshWordList, so it reflects the completion flags as
                        // parceled, not the refreshed known-word state.
                        remainingCount = countUnanswered();
                        StringBuilder sb = new StringBuilder();
                        sb.append(gameId);
                        sb.append(" ");
                        sb.append(circleGameId);
                        refreshWordList();
                    }
                }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        typeface = null;
        // A new selector is built on the next onViewCreated.
        wordSelector = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the word list is rebuilt from the fragment arguments in
        // onViewCreated.
        super.onSaveInstanceState(outState);
    }

    public final int countUnanswered() {
        int result = 0;
        if(wordItems != null) {
            // Iterates over a copy of the list; a null list gives 0.
            ArrayList<WordItem> itemsCopy = new ArrayList<>(wordItems);
            if (!itemsCopy.isEmpty()) {
                for (WordItem elem : itemsCopy) {
                    result += !elem.isCompleted() ? 1 : 0;
                }
            }
        }

        return result;
    }

}
