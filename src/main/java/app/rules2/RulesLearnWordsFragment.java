/*
 * Shows one pronunciation rule page inside RulesActivity and lets the learner hear and speak its
 * word. onViewCreated copies the WordDetail from the arguments into fields and restores the
 * spoken-results list. It then calls setupRulesView, which binds the texts, places accent and rule
 * markers once layout is known, and wires the buttons. Speech runs through
 * SpeechRecognizerManager, whose start, end, error and result callbacks toggle the mic animation
 * and button states and add results to the list. While started, pages talk to each other through
 * EventBus PlayRequestEvents, and the rule is auto-played once each time the page becomes the
 * visible menu page.
 */
package app.rules2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import adapters.SpokenWordsAdapter;
import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.ZoomEffect;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import com.google.firebase.perf.FirebasePerformance;
import app.obteno.LessonRepository;
import app.model.HighlightedText;
import app.model.PhonemeInfo;
import app.model.RuleTextInfo;
import ruledata.SpokenWord;
import ruledata.SpokenWordList;
import app.model.WordDetail;
import ruleevents.PlayRequestEvent;
import app.speech.SpeechTask;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;
import app.util.LanguageTable;
import app.util.SpeechRecognizerManager;
import app.util.VolumeEvent;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.fragments.appGames.alphabet_games.utils.BeginRule;
import com.norvotix.fragments.appGames.alphabet_games.utils.EndRule;
import com.norvotix.french6000.R;
import com.norvotix.widgets.speechMicView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RulesLearnWordsFragment extends Fragment implements SpeechRecognizerManager.SpeechListener {

    /**
     * Whole rule record from the arguments. onViewCreated copies its parts into the fields below,
     * and getRulesObject exposes it to InfoPopupCallback.
     */
    private WordDetail rulesObject;
    private View rootView;

    /**
     * rulePosition identifies this page in events, playback calls and permission request codes;
     * learnId is the id the main play button passes to playback.
     */
    private int rulePosition, learnId = 0;
    /**
     * wordPronounced allows one auto-play per visible period; speakListVisible survives recreation
     * through saved state; menuVisible mirrors setMenuVisibility; connectionDialogShown stops
     * connection dialogs from stacking.
     */
    private boolean wordPronounced, speakListVisible, menuVisible, connectionDialogShown;
    private PhonemeInfo exampleInfo;
    private String exampleWord;
    private String phonemeWord;
    /**
     * Empty defaults keep the string checks in setupRulesView and onSpeechResult working when the
     * arguments carry no rule object.
     */
    private String phoneticText = "";
    private String targetWord = "";
    private String translation = "";
    private String word;

    private RuleTextInfo pronInfo;
    private RulesActivity rulesActivity;

    private LinearLayout buttonsContainer;
    private RelativeLayout listContainer;

    private SpokenWordsAdapter speakListAdapter;
    private ArrayList<SpokenWord> speakWords;

    private SpeechRecognizerManager speechHelper;

    /**
     * Set in onDestroyView and cleared in onViewCreated. Speech callbacks can arrive after the
     * view is gone, so the mic helpers check it before touching views.
     */
    private boolean destroyed = false;

    /**
     * Package-level static accessors that InfoPopupCallback uses to read this page's rule object
     * and position.
     */
    static WordDetail getRulesObject(RulesLearnWordsFragment fragment) {
        return fragment.rulesObject;
    }

    static int getRulePosition(RulesLearnWordsFragment fragment) {
        return fragment.rulePosition;
    }

    /**
     * Starts listening when AppUtils.getSdkVersionValue is non-zero and a recognizer is available.
     * A missing recognizer shows an install prompt, and a zero value shows the connection dialog
     * instead.
     */
    private void checkSpeechRecognizer(Context context) {
        if (AppUtils.getSdkVersionValue(context) != 0) {

            if (speechHelper.isAvailable(context))
                speechHelper.startListening(context);
            else {
                SimpleDialog dialog = new SimpleDialog(context);
                // Both buttons return false. The positive one opens the store listing through the
                // market scheme and falls back to the web page when no app handles that intent.
                dialog.setCallback(new SimpleDialog.DialogCallback() {

                    @Override
                    public boolean onNegative() {
                        return false;
                    }

                    @Override
                    public boolean onPositive() {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                        }
                        return false;
                    }
                });

                dialog.showSimple(getResources().getString(R.string.dialog_speech_recognizer_not_available_title),
                        getResources().getString(R.string.dialog_speech_recognizer_not_available_message),
                        getResources().getString(R.string.dialog_speech_recognizer_not_available_canclell_btn),
                        getResources().getString(R.string.dialog_speech_recognizer_not_available_install_btn), true);
            }
        } else {
            // Only the dismiss listener clears the flag, so repeated taps or events while the
            // dialog is open still show a single dialog.
            if (!connectionDialogShown) {
                connectionDialogShown = true;
                InfoDialog dialog = new InfoDialog();
                dialog.setListener(new InfoDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        connectionDialogShown = false;
                    }
                });
                dialog.showInfo(context, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
            }
        }
    }

    /**
     * Stops the mic animation and re-enables the playback buttons. It does nothing once the view
     * is destroyed or missing, because speech callbacks may arrive late.
     */
    private void stopMicAnimation(Context context) {
        if (context != null && !destroyed && rootView != null) {
            speechMicView speechView = rootView.findViewById(R.id.speechView);
            if (speechView != null) {
                speechView.stopAnimation();
                setMicButtonsEnabled(1);
            }
        }
    }

    /**
     * Binds this page's data to the inflated view and wires its listeners. position is the page
     * index from the arguments and only serves to build view tags.
     */
    public void setupRulesView(final Context context, final View view, final int position) {
        final RelativeLayout tableContainer = view.findViewById(R.id.table_container);
        final RelativeLayout specialContainer = view.findViewById(R.id.special_rel_container);

        final TextViewCustom longRuleText = view.findViewById(R.id.longRuleTxt);
        final TextViewCustom shortRuleText = view.findViewById(R.id.shortRuleTxt);

        final TextViewCustom phoneticText = view.findViewById(R.id.fonetic_txt);
        final TextViewCustom exampleText = view.findViewById(R.id.word_exemple_txt);

        final LinearLayout backListButton = view.findViewById(R.id.back_list_btn);
        final LinearLayout optionsButton = view.findViewById(R.id.optionsBtn);
        final LinearLayout tutorialButton = view.findViewById(R.id.button_tutorial);

        final TextView phonemeText = view.findViewById(R.id.phoneme_word_txt);
        final TextView translateText = view.findViewById(R.id.translate_text);

        final ImageView playSound = view.findViewById(R.id.play_sound_btn);

        final ImageView micBtn = view.findViewById(R.id.mic_btn);
        final ImageView playSoundTop = view.findViewById(R.id.play_sound_top_btn);
        final ImageView playSlowSound = view.findViewById(R.id.play_slow_sound_bottom_btn);

        // Kept in fields because onSpeechResult, resetSpeechView and the back button show, hide
        // and animate the list later.
        buttonsContainer = view.findViewById(R.id.buttonsContainer);
        listContainer = view.findViewById(R.id.container_speak_list);
        final BeginRule markBegin = view.findViewById(R.id.beginImage);
        final EndRule markEnd = view.findViewById(R.id.endImage);

        final ListView listView = view.findViewById(R.id.speech_listView);
        // Both markers stay hidden until placeRuleMarker decides after layout which one, if
        // either, applies.
        markBegin.setVisibility(View.INVISIBLE);
        markEnd.setVisibility(View.INVISIBLE);

        tutorialButton.setVisibility(View.VISIBLE);

        // Tags are offset by view kind; for position 3 these are 203, 103, 303, 403 and 503, and
        // offsets 600, 700 and 800 are used further down for other views.
        longRuleText.setTag(position + 200);
        shortRuleText.setTag(position + 100);
        exampleText.setTag(position + 300);
        markBegin.setTag(position + 400);
        markEnd.setTag(position + 500);

        // The popup listener gets the views it must later toggle, so the popup, its callback and
        // the fade listener all act on this page's layout.
        new ClickHelper(optionsButton, true)
                .setClickListener(new InfoPopupListener(this, context, specialContainer, longRuleText, shortRuleText, tutorialButton, tableContainer));

        new ClickHelper(tutorialButton, true)
                .setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View clickedView) {
                        // Forces the short-text layout whatever the saved preference, then starts
                        // a SpeechTask built from this rule's media info. The preference is not
                        // changed, so the next rebuild follows the saved value again.
                        specialContainer.setVisibility(View.VISIBLE);
                        longRuleText.setVisibility(View.INVISIBLE);
                        shortRuleText.setVisibility(View.VISIBLE);
                        String[] words = AppUtils.getMediaInfo(context, rulesObject.getRulePosition());
                        HighlightedText info = new LessonRepository().buildHighlightedText(words[1], words[0]);
                        new SpeechTask((AbstractActivity) context, info, 4, position, true, false, 0L, -1, 1);
                        return false;
                    }
                });

        // Restores the list visibility that onViewCreated read from the saved state.
        if (speakListVisible)
            listContainer.setVisibility(View.VISIBLE);
        else
            listContainer.setVisibility(View.INVISIBLE);

        // Initial layout follows the saved preference: either long text alone, or short text with
        // the marks container and tutorial button. onMessageEvent and PopupFadeListener apply the
        // same two layouts.
        if (AppPreferences.isShowRuleExp(getContext())) {
            specialContainer.setVisibility(View.INVISIBLE);
            longRuleText.setVisibility(View.VISIBLE);
            shortRuleText.setVisibility(View.INVISIBLE);
            tutorialButton.setVisibility(View.INVISIBLE);
        } else {
            specialContainer.setVisibility(View.VISIBLE);
            longRuleText.setVisibility(View.INVISIBLE);
            shortRuleText.setVisibility(View.VISIBLE);
            tutorialButton.setVisibility(View.VISIBLE);
        }

        // A null pronInfo, or one with null text, leaves the short text empty and adds no mark.
        addPronunciationMarks(context, view, shortRuleText, pronInfo, position);

        longRuleText.setText(AppUtils.toSpanned(word));
        phonemeText.setText(phonemeWord);
        // Wrapped in slashes, so a stored value abc shows as /abc/.
        phoneticText.setText("/" + this.phoneticText + "/");

        if (!translation.isEmpty()) translateText.setText(translation);
        else translateText.setVisibility(View.INVISIBLE);

        // The adapter is given speakWords, and onSpeechResult inserts into speakWords before
        // calling notifyDataSetChanged.
        if (speakWords == null) speakWords = new ArrayList<>();

        listView.setAdapter(speakListAdapter = new SpokenWordsAdapter(context, speakWords));

        if (exampleWord != null && !exampleWord.isEmpty())
            exampleText.setText(AppUtils.toSpanned(exampleWord.trim()));

        // Marker geometry needs measured text, so placement waits for the first layout pass. The
        // listener removes itself at once so it runs a single time, and it does no work if the
        // activity is finishing.
        markEnd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                markEnd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getContext() != null && getActivity() != null && !getActivity().isFinishing()){
                    placeRuleMarker(exampleText, markBegin, markEnd);
                }
            }
        });

        // addStressMarks reads exampleInfo itself, so this check keeps it from running with a null
        // object or a start of -1.
        if (exampleInfo != null && exampleInfo.getStart() != -1) {
            addStressMarks(context, view, exampleText, position);
        }

        // A phonetic value of ∅ hides the play button, and the phonetic text gets the 600-offset
        // tag instead of a click handler.
        if (this.phoneticText.equalsIgnoreCase("∅")) {
            playSound.setVisibility(View.GONE);
            phoneticText.setTag(position + 600);
        } else {
            new ClickHelper(playSound, true)
                    .setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View view1) {
                            // Each play path posts a VolumeEvent before playback. This button
                            // passes learnId, while the top and slow buttons pass rulePosition.
                            EventBus.getDefault().post(new VolumeEvent(1));
                            rulesActivity.playRecordAnimation(learnId, false, 0L);
                            return false;
                        }
                    });
        }

        // The mic is offered only when the language table marks the current language as supported.
        // Otherwise the button is hidden and gets no click handler.
        if (new LanguageTable().getLanguage(AppUtils.getLanguageId2(context)).getSupported()) {
            speechMicView speechView = rootView.findViewById(R.id.speechView);
            if (speechView != null) {
                speechView.setColors(getResources().getColor(R.color.speech_bg_color),
                        getResources().getColor(R.color.speech_icon_bg_color), 500);
            }

            new ClickHelper(micBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Without RECORD_AUDIO the click only requests the permission, using
                    // rulePosition + 1000 as the request code (rule 2 gives 1002). That same click
                    // does not start listening.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((AbstractActivity) context, new String[]{Manifest.permission.RECORD_AUDIO}, rulePosition + 1000);
                    } else {
                        checkSpeechRecognizer(context);
                    }
                    return false;
                }
            });
        } else
            micBtn.setVisibility(View.INVISIBLE);

        new ClickHelper(playSoundTop, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                EventBus.getDefault().post(new VolumeEvent(1));
                rulesActivity.playRecordAnimation(rulePosition, false, 0L);
                return false;
            }
        });

        new ClickHelper(playSlowSound, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                EventBus.getDefault().post(new VolumeEvent(1));
                rulesActivity.playRecordAnimation(rulePosition, true, 0L);
                return false;
            }
        });

        new ClickHelper(backListButton, true)
                .setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View view) {
                        // Hides the spoken-results list and zooms it out toward the buttons
                        // container. The flag check keeps a second tap from replaying the
                        // animation.
                        if (listContainer != null && speakListVisible) {
                            speakListVisible = false;
                            listContainer.setVisibility(View.INVISIBLE);
                            new EffectAnimator.Builder(listContainer)
                                    .addEffect(new ZoomEffect().setDuration(300)
                                            .setDirection(Direction.OUT).setParent(buttonsContainer))
                                    .build().start();
                        }

                        return false;
                    }
                });
    }

    // event types: 1 - start speech recognition, 2 - stop mic animation,
    // 3 - rule examples display changed on another page
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayRequestEvent event)
    {
        // Every registered page receives each event. Types 1 and 2 act only on the page whose
        // rulePosition matches, and type 3 acts only on the other pages.
        switch (event.getType()){
            case 1:
                if(event.getPosition() == rulePosition){
                    checkSpeechRecognizer(getContext());
                }
                break;

            case 2:
                if (event.getPosition() == rulePosition) {
                    stopMicAnimation(getContext());
                }
                break;

            case 3:{
                // The sending page animates its own change through PopupFadeListener, so it is
                // skipped here and other pages switch at once without a fade. rootView stays null
                // until onViewCreated.
                if(event.getPosition() != rulePosition && rootView != null) {
                    RelativeLayout specialContainer = rootView.findViewById(R.id.special_rel_container);
                    TextViewCustom longRuleText = rootView.findViewById(R.id.longRuleTxt);
                    TextViewCustom shortRuleText = rootView.findViewById(R.id.shortRuleTxt);
                    LinearLayout tutorialButton = rootView.findViewById(R.id.button_tutorial);

                    if(specialContainer != null && longRuleText != null && shortRuleText != null && tutorialButton != null){
                        boolean isRuleExamples = event.isShowExamples();
                        if(isRuleExamples){
                            specialContainer.setVisibility(View.INVISIBLE);
                            longRuleText.setVisibility(View.VISIBLE);
                            shortRuleText.setVisibility(View.INVISIBLE);
                            tutorialButton.setVisibility(View.INVISIBLE);
                        }else{
                            specialContainer.setVisibility(View.VISIBLE);
                            longRuleText.setVisibility(View.INVISIBLE);
                            shortRuleText.setVisibility(View.VISIBLE);
                            tutorialButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when speech starts. It runs the mic animation, lets a tap on it stop the animation,
     * greys out playback, and hides the results list so the next result can zoom in.
     */
    private void resetSpeechView() {
        if (getContext() != null && !destroyed && rootView != null) {
            speechMicView speechView = rootView.findViewById(R.id.speechView);
            if (speechView != null) {
                speechView.startAnimation();
                speechView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopMicAnimation(getContext());
                    }
                });
                setMicButtonsEnabled(0);
                if (listContainer != null) {
                    speakListVisible = false;
                    listContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * action 0 shows the active mic icon and makes the three play buttons 60% opaque and
     * unclickable; any other value restores the plain icon, full opacity and clicks. rootView is
     * used unchecked, so callers check it first.
     */
    private void setMicButtonsEnabled(int action) { //0 disable, 1 - enable
        final ImageView micBtn = rootView.findViewById(R.id.mic_btn);
        final ImageView playSound = rootView.findViewById(R.id.play_sound_btn);
        final ImageView playSoundTop = rootView.findViewById(R.id.play_sound_top_btn);
        final ImageView playSlowSound = rootView.findViewById(R.id.play_slow_sound_bottom_btn);

        if (micBtn != null) {
            if (action == 0)
                micBtn.setImageResource(R.drawable.ic_mic_active);
            else
                micBtn.setImageResource(R.drawable.ic_mic);
        }
        if (playSound != null) {
            if (action == 0) {
                playSound.setAlpha(0.6f);
                playSound.setClickable(false);
            } else {
                playSound.setAlpha(1f);
                playSound.setClickable(true);
            }
        }

        if (playSoundTop != null) {
            if (action == 0) {
                playSoundTop.setAlpha(0.6f);
                playSoundTop.setClickable(false);
            } else {
                playSoundTop.setAlpha(1f);
                playSoundTop.setClickable(true);
            }
        }

        if (playSlowSound != null) {
            if (action == 0) {
                playSlowSound.setAlpha(0.6f);
                playSlowSound.setClickable(false);
            } else {
                playSlowSound.setAlpha(1f);
                playSlowSound.setClickable(true);
            }
        }
    }

    /**
     * Marks where the rule applies in the example. It shows a begin marker if the highlighted text
     * has a begin rule, otherwise an end marker if it has an end rule, and sizes it from the
     * measured range.
     */
    private void placeRuleMarker(TextViewCustom exampleText, BeginRule markBegin, EndRule markEnd) {
        String[] words = AppUtils.getMediaInfo(getContext(), rulePosition);
        HighlightedText ruleInfo = new LessonRepository().buildHighlightedText(words[1], words[0]);
        String exampleText1 = ruleInfo.getText();;

        Rect bounds = new Rect();
        Paint paint = exampleText.getPaint();

        if (ruleInfo.hasBeginRule()) {
            markBegin.setVisibility(View.VISIBLE);

            Paint.FontMetrics metrics = paint.getFontMetrics();
            // getRange gives start and exclusive end indices into the highlighted text. The width
            // is the measured advance of that range plus the left bearing from getTextBounds.
            paint.getTextBounds(exampleText1, ruleInfo.getRange()[0], ruleInfo.getRange()[1], bounds);
            int trWidth = (int) paint.measureText(exampleText1, ruleInfo.getRange()[0], ruleInfo.getRange()[1]) + bounds.left;
            // Height is ascent plus descent. The first marker argument is the gap between top and
            // ascent, so top -30 and ascent -25 give 5.
            int trHeight = (int) Math.abs(metrics.ascent) + (int) Math.abs(metrics.descent);
            int leftMargin = (int) Math.abs(metrics.top) - (int) Math.abs(metrics.ascent);
            markBegin.setMarkerBounds(leftMargin, trWidth, trHeight);
        } else if (ruleInfo.hasEndRule()) {
            markEnd.setVisibility(View.VISIBLE);

            Paint.FontMetrics metrics = paint.getFontMetrics();
            paint.getTextBounds(exampleText1, ruleInfo.getRange()[0], ruleInfo.getRange()[1], bounds);
            int trWidth = (int) paint.measureText(exampleText1, ruleInfo.getRange()[0], ruleInfo.getRange()[1]) + bounds.left;
            int trHeight = (int) Math.abs(metrics.ascent) + (int) Math.abs(metrics.descent);
            int leftMargin = (int) Math.abs(metrics.top) - (int) Math.abs(metrics.ascent);
            markEnd.setMarkerBounds(leftMargin, trWidth, trHeight);
        }
    }

    /**
     * Draws the short rule text on one line and overlays an accent mark image centred over the
     * start-to-end range in the special container. Type -1 shows the text without a mark, and a
     * null info or text clears the text.
     */
    public void addPronunciationMarks(Context context, View rootView, TextViewCustom textView, RuleTextInfo info, int position) {
        if (info != null && info.getText() != null) {
            String txt = info.getText();
            int indexType = info.getType();
            int startPos = info.getStart();
            int endPos = info.getEnd();

            textView.setMaxLines(1);
            textView.setText(txt);
            new StringBuilder().append(info.getText()).append(" ").append(indexType);

            if (indexType != -1) {

                Rect bounds = new Rect();
                Paint paint = textView.getPaint();

                // A leading hyphen shifts both indices one character right, so start 2 and end 4
                // on -abcd become 3 and 5.
                if (txt.charAt(0) == '-') {
                    startPos += 1;
                    endPos += 1;
                }

                int shortTxtWidth = 0;

                // Width of the text before the range, used as the mark's start offset; it stays
                // zero when the range starts at index 0.
                if (startPos > 0) {
                    paint.getTextBounds(txt, 0, startPos, bounds);
                    shortTxtWidth = bounds.left + bounds.width();
                }

                Rect fullBounds = new Rect();
                Paint fullPaint = textView.getPaint();
                fullPaint.getTextBounds(txt, startPos, endPos, fullBounds);

                // Starts as the average width per character. It is replaced by the icon's
                // intrinsic width whenever the drawable loads, and that width also sets the size
                // of the square mark.
                float width = fullBounds.width() / ((float) endPos - startPos);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_accent_stressed);
                if (icon != null) {
                    width = icon.getIntrinsicWidth();
                }

                // Centres the icon over the range: prefix 40, bounds left 2, range width 30 and
                // icon 20 give 40 + 2 + (15 - 10) = 47.
                float leftMargin = shortTxtWidth + fullBounds.left + ((float) fullBounds.width() / 2 - width / 2);
                RelativeLayout rl = rootView.findViewById(R.id.special_rel_container);
                RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                Paint.FontMetrics metrics = fullPaint.getFontMetrics();
                // The negative bottom margin pulls the container down by the gap between the
                // font's top and ascent, so top -30 and ascent -25 give -5.
                int negativeMargin = -((int) Math.abs(metrics.top) - (int) Math.abs(metrics.ascent));

                rlparams.setMargins(0, 0, 0, negativeMargin);
                rl.setLayoutParams(rlparams);

                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                // Types other than 1 and 2 still add an image view and margin change, but with no
                // picture.
                if (indexType == 1) {
                    iv.setImageResource(R.drawable.ic_accent_mark_1);
                } else if (indexType == 2) {
                    iv.setImageResource(R.drawable.ic_accent_mark_2);
                }
                iv.setTag(position + 700);

                // addView without params gives RelativeLayout default params, which are then cast
                // and updated.
                rl.addView(iv);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                lp.setMargins(Math.round(leftMargin), 0, 0, 0);
                lp.width = Math.round(width);
                lp.height = Math.round(width);
                iv.setLayoutParams(lp);
            }

        } else {
            textView.setText("");
        }

    }

    /**
     * Uses the same centring as addPronunciationMarks, but for the example word. It reads
     * exampleInfo's start and length, draws into the special_rel layout, and lets accent s or u
     * pick the stressed or unstressed icon.
     */
    private void addStressMarks(Context context, View rootView, TextViewCustom textView, int position) {
        String txt = exampleInfo.getText();
        String accent = exampleInfo.getAccent();
        int startPos = exampleInfo.getStart();
        // The end index is start plus length, so start 2 and length 3 give the range 2 to 5.
        int endPos = exampleInfo.getStart() + exampleInfo.getLength();

        Rect bounds = new Rect();
        Paint paint = textView.getPaint();

        int shortTxtWidth = 0;

        if (startPos > 0) {
            paint.getTextBounds(txt, 0, startPos, bounds);
            shortTxtWidth = bounds.left + bounds.width();
        }

        Rect fullBounds = new Rect();
        Paint fullPaint = textView.getPaint();
        fullPaint.getTextBounds(txt, startPos, endPos, fullBounds);

        float width = fullBounds.width() / (endPos - startPos);
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_accent_stressed);
        if (icon != null) width = icon.getIntrinsicWidth();

        // Same result as in addPronunciationMarks, written as half of the range width minus the
        // icon width.
        float leftMargin = shortTxtWidth + fullBounds.left + ((float) fullBounds.width() - width) / 2;
        RelativeLayout rl = rootView.findViewById(R.id.special_rel);
        RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        Paint.FontMetrics metrics = fullPaint.getFontMetrics();
        int negativeMargin = -((int) Math.abs(metrics.top) - (int) Math.abs(metrics.ascent));

        rlparams.setMargins(0, 0, 0, negativeMargin);
        rl.setLayoutParams(rlparams);

        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER);

        if (accent.equalsIgnoreCase("s")) {
            iv.setImageResource(R.drawable.ic_accent_stressed);
        } else if (accent.equalsIgnoreCase("u")) {
            iv.setImageResource(R.drawable.ic_accent_unstressed);
        }
        iv.setTag(position + 800);

        // Added at wrap-content size, unlike addPronunciationMarks, which forces its mark to a
        // square of the icon width.
        rl.addView(iv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        lp.setMargins(Math.round(leftMargin), 0, 0, 0);
        iv.setLayoutParams(lp);
    }

    /**
     * Each non-null result goes to the top of the list, is shown with a zoom-in, and is compared
     * with the target word. Whenever a context exists, the mic animation stops, even for a null
     * result.
     */
    @Override
    public void onSpeechResult(String result) {
        if (getContext() != null) {
            if (result != null) {
                speakListVisible = true;
                if (speakWords == null) speakWords = new ArrayList<>();
                int match = 0;
                // The trimmed target is compared ignoring case, so a target of "Word " matches the
                // result "word" and sets match to 1.
                if (targetWord.trim().equalsIgnoreCase(result)) {
                    match = 1;
                }
                // newest result first
                speakWords.add(0, new SpokenWord(result, match));

                listContainer.setVisibility(View.VISIBLE);

                new EffectAnimator.Builder(listContainer)
                        .addEffect(new ZoomEffect().setDuration(300)
                                .setDirection(Direction.IN).setParent(buttonsContainer))
                        .build().start();

                speakListAdapter.notifyDataSetChanged();

                // Only a matching attempt calls the activity's reward and hint updates.
                if (match == 1) {
                    rulesActivity.addBeesChecked(1);
                    rulesActivity.updateHints(1, 101, true, false);
                }
            }

            stopMicAnimation(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append(resultCode).append(" ").append(requestCode);
        new StringBuilder().append("ActivityResult: ").append(requestCode);
    }

    @Override
    public void onSpeechError(int reason) {
        stopMicAnimation(getContext());
    }

    /**
     * Start, end and error map onto resetSpeechView and stopMicAnimation, keeping the mic state in
     * step with the recognizer.
     */
    @Override
    public void onSpeechStart() {
        resetSpeechView();
    }

    @Override
    public void onSpeechEnd() {
        stopMicAnimation(getContext());
    }

    @Override
    public void onDestroyView() {
        // Set before super so late speech callbacks stop touching the view; onViewCreated clears
        // the flag again.
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check avoids EventBus throwing on a second register. Unregistering in onStop means a
        // stopped page receives no events.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_examples_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        // Performance trace around view setup. It is stopped on both exits, including the early
        // return when there are no arguments.
        Trace rulesFragmentTrace = FirebasePerformance.startTrace("RulesLearnWords");
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        destroyed = false;

        // The recognizer is configured before the argument check, so it exists even on a page with
        // no arguments.
        speechHelper = new SpeechRecognizerManager();
        speechHelper.setMode(1);

        LanguageTable lt = new LanguageTable();
        String language = lt.getLanguage(AppUtils.getLanguageId2(getContext())).getCode();
        speechHelper.setLanguage(language);
        speechHelper.setListener(this);

        // Without arguments the layout stays unbound and no click listeners are wired.
        if (getArguments() == null) {
            rulesFragmentTrace.stop();
            return;
        }
        int pos = 0;

        rulesActivity = (RulesActivity) getActivity();
        // Position is the view-tag base passed to setupRulesView, separate from the rulePosition
        // taken from the rule object.
        if (getArguments() != null) pos = getArguments().getInt("Position");

        // After recreation, restores the list visibility, spoken results and auto-play flag saved
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            speakListVisible = savedInstanceState.getBoolean("listSpeakState");
            SpokenWordList data = (SpokenWordList) savedInstanceState.getSerializable("list_words_speak");
            if (data != null) speakWords = data.getWords();
            wordPronounced = savedInstanceState.getBoolean("wordPron");
        }

        rulesObject = (WordDetail) getArguments().getSerializable("RulesLearnObject");

        if (rulesObject != null) {
            learnId = rulesObject.getLearnId();
            rulePosition = rulesObject.getRulePosition();
            exampleWord = rulesObject.getExampleWord();
            targetWord = rulesObject.getTargetWord();
            translation = rulesObject.getTranslation();
            phonemeWord = rulesObject.getPhonemeWord();
            phoneticText = rulesObject.getPhoneticText();
            exampleInfo = rulesObject.getExampleInfo();
            word = rulesObject.getWord();
            pronInfo = rulesObject.getPronInfo();
        }

        // Auto-play fallback. After 300 ms it plays the rule, passing 1000L, but only if this page
        // is already the visible menu page, has not played yet and is not being restored.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (menuVisible && !wordPronounced && savedInstanceState == null) {
                    wordPronounced = true;
                    rulesActivity.playRecordAnimation(rulePosition, false, 1000L);
                }
            }
        }, 300);

        // Passes the activity as context, and the click handlers cast that context to
        // AbstractActivity.
        setupRulesView(getActivity(), view, pos);
        rulesFragmentTrace.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onViewCreated, or the restore reads nothing.
        outState.putBoolean("listSpeakState", speakListVisible);
        outState.putSerializable("list_words_speak", new SpokenWordList(speakWords));
        outState.putBoolean("wordPron", wordPronounced);
    }

    /**
     * Runs as the page becomes or stops being the visible menu page. Becoming visible plays the
     * rule once, and leaving resets wordPronounced so a return plays it again.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getActivity() != null) {
            if (menuVisible) {
                if (!wordPronounced) {
                    wordPronounced = true;
                    // This can run before onViewCreated has set rulesActivity, so it is taken from
                    // the activity here.
                    if (rulesActivity == null) rulesActivity = (RulesActivity) getActivity();
                    rulesActivity.playRecordAnimation(rulePosition, false, 1000L);
                }
            } else {
                wordPronounced = false;
            }
        }
        // Stored last so the delayed runnable in onViewCreated sees the current visibility.
        this.menuVisible = menuVisible;
    }
}
