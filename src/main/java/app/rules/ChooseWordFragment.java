/*
 * Shows a two-button choice between the level's word and a second word from
 * MediaQueries.findSoundPronunciation, along with the rule text, an optional accent mark over part
 * of it and the phonetic spelling. randomId, 1 or 2, puts the right word on button one or button
 * two and picks which button the delayed hint points at. A right tap or a paid hint counts as
 * correct and opens game 102 after the duration returned by playRecordAnimation. A wrong tap only
 * counts the error, so the player can try again. The second word and randomId are saved, so
 * recreation keeps the same layout.
 */
package app.rules;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.obteno.LessonRepository;
import app.obteno.MediaQueries;

import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.model.HighlightedText;
import app.model.RuleTextInfo;

import java.util.Random;

public class ChooseWordFragment extends BaseRulesFragment {

	public LinearLayout buttonOneLayout, buttonTwoLayout;

	public Context activity;
	public View rootView;
	/**
	 * 0 and "" until the lookup supplies a second word; both are saved across recreation.
	 */
	public int wrongWordId = 0;
	public String wrongWord = "";

	public int randomId = 0;

	public ChooseWordFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.alphabet_rules_chose_word, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The trace spans the base setup, its database queries and setupQuestion.
		Trace trace = com.google.firebase.perf.FirebasePerformance.startTrace("RulesChooseWord");
		// Must run first, because it sets wordText, parentWordId, mediaInfo and pronunciation,
		// which the lookup below uses.
		super.onViewCreated(view, savedInstanceState);
		activity = getActivity();
		rootView = view;
		if (savedInstanceState != null) {
			wrongWordId = savedInstanceState.getInt("wrongWordID");
			wrongWord = savedInstanceState.getString("WrongWord");
			randomId = savedInstanceState.getInt("randomId");
		} else {
			// temp[0] is parsed as the second word's id and must be a decimal integer string; a
			// null result leaves the empty defaults.
			String[] temp = new MediaQueries().findSoundPronunciation(activity, subtopicId, wordText, parentWordId, mediaInfo, pronunciation);
			if (temp != null) {
				wrongWord = temp[1];
				wrongWordId = (Integer.parseInt(temp[0]));
			}
			// nextInt(2) gives 0 or 1, so randomId is 1 or 2.
			randomId = new Random().nextInt(2) + 1;
		}
		setupQuestion();
		trace.stop();
	}

	public void setupQuestion() {

		rootView.findViewById(R.id.button_tutorial).setVisibility(View.INVISIBLE);

		final TextViewCustom buttonOneText = rootView.findViewById(R.id.textButtonOne);
		final TextViewCustom buttonTwoText = rootView.findViewById(R.id.textButtonTwo);
    	final TextView rule = (TextViewCustom) rootView.findViewById(R.id.longRuleTxt);
    	final TextView shortRule = (TextViewCustom) rootView.findViewById(R.id.shortRuleTxt);
    	final TextView phonetic = (TextViewCustom) rootView.findViewById(R.id.fonetic_txt);

	    final ImageView hintButton = rootView.findViewById(R.id.easy_hint_btn);

        final RelativeLayout tableContainer = rootView.findViewById(R.id.table_container);

        buttonOneLayout = rootView.findViewById(R.id.buttonOne);
        buttonTwoLayout = rootView.findViewById(R.id.buttonTwo);

        // The pronunciation is wrapped in slashes: "abc" shows as "/abc/".
        phonetic.setText("/" + pronunciation + "/");

        shortRule.setVisibility(View.VISIBLE);
        rule.setVisibility(View.INVISIBLE);

        LessonRepository repository = new LessonRepository(activity);
        // A null rule info leaves the short rule empty and adds no icon.
        RuleTextInfo ruleTxtInfo = repository.getRuleTextInfo(mediaInfo);

        showRuleIcons(activity, rootView, shortRule, ruleTxtInfo);

		if (randomId == 1) {
			buttonOneText.setText(wordText);
            buttonTwoText.setText(wrongWord);
            highlightLayout(buttonOneLayout, tableContainer, true);
		} else if (randomId == 2) {
            buttonOneText.setText(wrongWord);
            buttonTwoText.setText(wordText);
            highlightLayout(buttonTwoLayout, tableContainer, true);
		}

        new ClickHelper(buttonOneLayout, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    // Right and wrong are decided by comparing the button label with wordText,
                    // ignoring case, rather than by randomId.
                    if (buttonOneText.getText().toString().equalsIgnoreCase(wordText)) {
                        LessonRepository repository = new LessonRepository();
                        HighlightedText ssb = repository.getHighlightedText(mediaInfo, secondaryText);

                        // The right word is redrawn with its highlighted HTML before the crossfade
                        // to the right-answer background.
                        buttonOneText.setTextHtml(ssb.getHtml());
                        transitionBackground(buttonOneLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                        onCorrectAnswer(wordId, 1);
                        // openNextGame clears clickEnabled, so later taps on either button or on
                        // the hint do nothing; the wait before advancing is the duration that
                        // playRecordAnimation returns.
                        openNextGame(102, rulesActivity.playRecordAnimation(wordId, false, 500).getDuration());
                    } else {
                        transitionBackground(buttonOneLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, false);
                        // clickEnabled stays true, so the player can pick again; repeated wrong
                        // taps count only once through lastWrongWordId.
                        onWrongAnswer(wordId);
                    }
                }
                return false;
            }
        });

		new ClickHelper(buttonTwoLayout, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    if (buttonTwoText.getText().toString().equalsIgnoreCase(wordText)) {
                        LessonRepository repository = new LessonRepository();
						HighlightedText ssb = repository.getHighlightedText(mediaInfo, secondaryText);

                        // Same flow as button one, except that the HTML is turned into a Spanned
                        // through AppUtils.
                        buttonTwoText.setText(AppUtils.toSpanned(ssb.getHtml()));
                        transitionBackground(buttonTwoLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                        onCorrectAnswer(wordId, 1);
                        openNextGame(102, rulesActivity.playRecordAnimation(wordId, false, 500).getDuration());
                    } else {
                        transitionBackground(buttonTwoLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, false);
                        onWrongAnswer(wordId);
                    }
                }
                return false;
            }
        });

		new ClickHelper(hintButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Because of the short-circuit, a left hint is consumed only while taps are
                // enabled. On success, randomId picks the right button and the answer counts with
                // hint value 2.
                if (clickEnabled && consumeLeftHint()) {
                    transitionBackground(randomId == 1 ? buttonOneLayout : buttonTwoLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                    onCorrectAnswer(wordId, 2);
                    openNextGame(102, rulesActivity.playRecordAnimation(wordId, false, 500).getDuration());
                }

                return false;
            }
        });
	}

    public void showRuleIcons(Context context, View mainView, TextView tv, RuleTextInfo ruleTxtInfo) {

        if (ruleTxtInfo == null) {
            return;
        }

        String text = ruleTxtInfo.getText();
        int iconType = ruleTxtInfo.getIconType();
        int start = ruleTxtInfo.getStartIndex();
        int end = ruleTxtInfo.getEndIndex();

        // Kept to one line, since the icon position below is measured along a single line of text.
        tv.setMaxLines(1);

        tv.setText(text);

        if (iconType > 0) {
            Rect bounds = new Rect();
            // Get the Paint of this TextView
            Paint paint = tv.getPaint();

            int left = 0;
            if (start > 0) {

                // The width of the text before the marked span becomes the span's left offset.
                paint.getTextBounds(text, 0, start, bounds);
                left = bounds.left + bounds.width();
            }

            bounds = new Rect();
            // Get the Paint of this TextView
            paint = tv.getPaint();

            paint.getTextBounds(text, start, end, bounds);
            // Average character width of the span, used as the icon width only when the drawable
            // below is missing.
            float avgWIdthCharacter = (float) bounds.width() / (end - start);
            float widthImage = avgWIdthCharacter;

            Drawable star = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_accent_stressed);

            if (star != null) {
                widthImage = star.getIntrinsicWidth();
            }

            float halfText = bounds.width() / 2.0f;
            float halfImage = widthImage / 2.0f;

            // Centres the icon over the span: with a 40 px prefix, bounds.left 2, a 30 px span and
            // a 20 px icon, the shift is 15 - 10 = 5 and the margin is 47.
            float imageShift = halfText - halfImage;
            float margin = left + bounds.left + imageShift;

            RelativeLayout specialContainer = mainView.findViewById(R.id.special_rel_container);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) specialContainer.getLayoutParams();
            Paint.FontMetrics fm = paint.getFontMetrics();

            int top = (int) Math.abs(fm.top);
            int ascent = (int) Math.abs(fm.ascent);
            // A negative bottom margin equal to the gap between the font's top and its ascent: top
            // -30 and ascent -25 give -5.
            int dif = -(top - ascent);

            params.setMargins(0, 0, 0, dif);
            specialContainer.setLayoutParams(params);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER);

            // Icon types other than 1 and 2 still add an ImageView, but with no image.
            if (iconType == 1) {
                image.setImageResource(R.drawable.ic_accent_mark_1);
            } else if (iconType == 2) {
                image.setImageResource(R.drawable.ic_accent_mark_2);
            }

            image.setTag(position + 800);
            specialContainer.addView(image);
            // Reading the params back after addView works because the RelativeLayout gave the
            // child RelativeLayout.LayoutParams.
            params = (RelativeLayout.LayoutParams) image.getLayoutParams();

            params.setMargins(Math.round(margin), 0, 0, 0);
            // The icon is square, with both sides set to widthImage.
            params.width = Math.round(widthImage);
            params.height = Math.round(widthImage);
            image.setLayoutParams(params);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read in onViewCreated, so a recreated screen shows the same
		// words on the same buttons.
		outState.putInt("wrongWordID", wrongWordId);
		outState.putString("WrongWord", wrongWord);
		outState.putInt("randomId", randomId);
	}
}
