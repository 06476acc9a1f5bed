/*
 * Shows one vocabulary word as a page: its image, learn and parent texts, grammatical kind and
 * phonetics, plus buttons for the options menu, sound playback and speech practice. onViewCreated
 * restores or loads the WordInfo, sets up a SpeechRecognizerManager whose listener callbacks drive
 * enableSpeech, stopSpeechInput and addSpeechResult, and then calls bindWordViews. One container
 * and one RecyclerView are shared by the phoneme breakdown and the list of spoken attempts, and
 * the phonemeOpened and speechListOpened flags record which is showing. The fragment talks to the
 * rest of the game through EventBus, and receives UiEvents only between onStart and onStop;
 * onDestroyView clears view references so late callbacks find null views and skip their UI work.
 */
package app.calvotix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.speechMicView;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.database.CoursesDatabase;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.events.DownloadEvent;
import app.games.ui.GameCallback;
import app.menu.OptionsMenuFragment;
import model.UiEvent;
import model.WordInfo;
import model.WordItem;
import events.GameEvent;
import app.model4.GameSettings;
import app.model5.LanguageEntry;
import app.model5.LanguageList;
import app.model5.NamedId;
import app.progress.QuestionLoadTask;
import app.text.LevenshteinDistance;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.LanguageTable;
import app.util.SpeechRecognizerManager;
import app.wordgame.PhonemeListAdapter;

public class VocabularyItemFragment extends Fragment implements SpeechRecognizerManager.SpeechListener {

    /**
     * Root view of the page, used by later lookups such as the speech mic view, the close button
     * and the highlight containers; null after onDestroyView.
     */
    public android.view.View mainView;
    /**
     * Holds phonemeList and the close button; shown for either the phoneme breakdown or the speech
     * results, hidden otherwise.
     */
    public RelativeLayout phonemeContainer;
    /**
     * Reused for both lists: each time a panel opens it gets a new PhonemeListAdapter built from
     * either the phonemes or the speech results.
     */
    public RecyclerView phonemeList;
    public ImageViewer imageViewer;
    public ConstraintLayout wordContainer;
    public int appId; /**< Holds the app id for the specified item in the list.*/
    public int gameType; /**< Holds the GameType for the specified item in the list.*/
    public boolean phonemeOpened = false; /**< Indicates whether the Phoneme is displayed or not.*/
    public boolean moreInfoOpened = false;
    public WordInfo wordDescription; /**< Holds the word description data for the specified item in the list.*/
    public ImageView normalSoundButton;
    public ImageView slowSoundButton;
    public ImageView micButton;
    public ArrayList<LanguageEntry> speechResults;
    public boolean speechListOpened = false; /**< Indicates whether the list is displayed or not.*/
    public LinearLayout closeSpeechButton;
    public GameCallback gameCallback;
    /**
     * Value from gameCallback.getChoice(appId); 0 hides the phonetic text, and showPhonemeList
     * acts only when it is 3.
     */
    public Integer gameMode;
    public GameSettings settings;
    /**
     * Position of this page; only the page at position 0 starts the ring animation when its views
     * are bound.
     */
    public int index;
    /**
     * Set in onDestroyView so enableSpeech and stopSpeechInput, which can be reached from
     * recognizer callbacks after the view is gone, skip their view work.
     */
    public boolean viewDestroyed;
    public SpeechRecognizerManager speechManager;
    /**
     * When true the options button and the sound and mic buttons are hidden, so speech starts only
     * through events.
     */
    public boolean handsFree;
    public TextViewCustom learnWordText;
    public TextViewCustom parentWordText;
    /**
     * Keeps checkSpeechRecognizer from stacking no-connection dialogs; set when one is shown and
     * cleared by its dismiss listener.
     */
    public boolean connectionDialogShown = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_vocabular_item_adapter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        // The cast succeeds for a null context, which the next check turns into an early return
        // that leaves the page unbound.
        gameCallback = (wpActivity) getContext();

        if (gameCallback == null) {
            return;
        }

        settings = AppPreferences.getGameSettings(getContext());
        imageViewer = view.findViewById(R.id.imageView);
        phonemeContainer = view.findViewById(R.id.phoneme_container);
        // Starts invisible; showPhonemeList and addSpeechResult make it visible when a panel
        // opens.
        phonemeContainer.setVisibility(android.view.View.INVISIBLE);
        phonemeList = view.findViewById(R.id.PhonemeList);
        phonemeList.setLayoutManager(new LinearLayoutManager(getContext()));
        wordContainer = view.findViewById(R.id.wordContainer);

        // A restored page takes the saved WordInfo directly, while a new page reloads the full
        // presentation from the database using the word and app ids in its arguments.
        if (savedInstanceState != null) {
            wordDescription = savedInstanceState.getParcelable("WPDescription");
            // appId is taken from the restored description rather than from the saved "AppID"
            // entry.
            appId = wordDescription.getAppId();
            // The flag keys carry the word id, so they are read with the id of the restored
            // description to match the keys written in onSaveInstanceState.
            phonemeOpened = savedInstanceState.getBoolean("phonemeOpened" + wordDescription.getId());
            LanguageList speechResult = (LanguageList) savedInstanceState.getSerializable("speach_list");
            if (speechResult != null) {
                speechResults = speechResult.getItems();
            }
            speechListOpened = savedInstanceState.getBoolean("speachListState" + wordDescription.getId());
            imageViewer.displayImageAnimated(appId, appId == 2 ? 201 : 301, wordDescription.getImageIndex(), wordDescription.getAnimation() == 1);
            moreInfoOpened = savedInstanceState.getBoolean("moreInfoOpened");
            index = savedInstanceState.getInt("index");
            gameType = savedInstanceState.getInt("GameType");
            handsFree = savedInstanceState.getBoolean("hands_free_option");
        } else if (getArguments() != null) {
            WordItem description = getArguments().getParcelable("WPDescription");
            if (description != null) {
                // A missing "GameType" argument defaults to 8 before it is passed to the loader.
                gameType = getArguments().getInt("GameType", 8);
                QuestionLoadTask loader = new QuestionLoadTask(getContext(), gameType, AppUtils.getLearnLanguageId(getContext()), AppUtils.getParentLanguageId(getContext()), settings);
                wordDescription = loader.loadPresentation(description.getAppId(), description.getWordId());
                index = getArguments().getInt("index");
                handsFree = getArguments().getBoolean("HandsFree", false);
                appId = wordDescription.getAppId();
            }
        }

        // Everything from here on, and bindWordViews in particular, dereferences wordDescription
        // and gameCallback, so both must be set on the path above.
        gameMode = gameCallback.getChoice(appId);
        speechManager = new SpeechRecognizerManager();
        // The recognizer is set to the learn language's code from LanguageTable, and this fragment
        // receives its start, result, end and error callbacks.
        speechManager.setMode(1);
        String lng = new LanguageTable().getLanguage(AppUtils.getLearnLanguageId(getContext())).getCode();
        speechManager.setLanguage(lng);
        speechManager.setListener(this);
        bindWordViews(view);
    }

    /**
     * Binds the options button, image, word texts, phoneme text and sound/mic buttons of the item.
     *
     * @param view root view of the item
     */
    public final void bindWordViews(final android.view.View view) {
        // Binding runs in a fixed order: options button, image, parent and kind texts, learn word,
        // phonetic text, image size listener, landscape buttons and finally the phrase formality
        // override for appId 3.
        android.view.View btnOptions = view.findViewById(R.id.optionsBtn);

        // The options button is wired only outside hands-free mode and is removed from the layout
        // otherwise.
        if (!handsFree) {
            final ClickHelper helper = new ClickHelper(btnOptions, true);
            helper.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(android.view.View view) {
                    if (getContext() == null){
                        return false;
                    }

                    // Posts the hint and code-1 events before opening the menu, so listeners react
                    // before OptionsMenuFragment appears.
                    EventBus.getDefault().post(new UiEvent(5, SceneHintController.SCENE_TARGET, 1));
                    EventBus.getDefault().post(new UiEvent(1, true));
                    // Assumes the context is an AbstractActivity; the menu fragment replaces
                    // whatever is in popup_menu_container and slides in from the bottom.
                    FragmentTransaction transaction = ((AbstractActivity) getContext()).getSupportFragmentManager().beginTransaction();
                    OptionsMenuFragment optionsMenuFragment = new OptionsMenuFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppID", appId);
                    bundle.putBoolean("isKnow", wordDescription.isKnown());
                    bundle.putInt("GameType", gameType);
                    optionsMenuFragment.setArguments(bundle);
                    transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    transaction.replace(R.id.popup_menu_container, optionsMenuFragment).commit();
                    // commit() only schedules the transaction, so this listener is attached to the
                    // menu fragment object before the transaction runs.
                    optionsMenuFragment.setOptionsListener(new OptionsMenuFragment.OptionsListener() {
                        @Override
                        public void onInfo() {
                            Context context = getContext();
                            if (context instanceof AbstractActivity) {
                                EventBus.getDefault().post(new UiEvent(1, true));
                                ((AbstractActivity) getContext()).showWpDescription(appId, wordDescription);
                            }
                        }

                        @Override
                        public void onKnownChanged(boolean isKnow) {

                            Context context = getContext();
                            if (context != null) {
                                // Only a real change is saved: choosing the current known state
                                // skips the toggle and only posts the closing code-1 event below.
                                if (isKnow != wordDescription.isKnown()) {
                                    AppPreferences.setDialogHiddenWp(getContext());

                                    int wordId = wordDescription.getId();
                                    boolean wasKnown = wordDescription.isKnown();
                                    // The in-memory flag flips before saving, and the code-7 event
                                    // is posted only when saveProgressStatus reports success.
                                    wordDescription.setKnown(!wasKnown);
                                    if (AppUtils.saveProgressStatus(getContext(), AppUtils.getLearnLanguageId(getContext()), appId, wordId, !wasKnown)) {
                                        EventBus.getDefault().post(new UiEvent(7, wordDescription.getId()));
                                    }

                                    // The download and hint events are posted whether or not the
                                    // save succeeded.
                                    EventBus.getDefault().post(new DownloadEvent(appId, 102, wordDescription.getId()));
                                    EventBus.getDefault().post(new UiEvent(5, SceneHintController.SCENE_TARGET, 1));
                                }
                                EventBus.getDefault().post(new UiEvent(1, false));
                            }
                        }
                    });
                    return false;
                }
            });

            // The tag includes the word id so each page's options button can be found by tag.
            btnOptions.setTag("options_view_" + wordDescription.getId());
        } else {
            btnOptions.setVisibility(android.view.View.GONE);
        }

        if (wordDescription != null) {
            // The animation flag becomes a duration of 1 or 0 passed to displayImageWithDuration;
            // the same expression appId == 2 ? 201 : 301 is used for the second image argument
            // here, in GameEvent and in onResult.
            long duration = (wordDescription.getAnimation() == 1) ? 1L : 0L;
            imageViewer.displayImageWithDuration(appId, appId == 2 ? 201 : 301, wordDescription.getImageIndex(), duration);

            // Only the first page starts its ring animation on binding; other pages start it from
            // setMenuVisibility when they become visible.
            if (index == 0) {
                if (wordDescription.getAnimation() == 1) {
                    imageViewer.startRingAnimation(500L);
                }
            }
        }


        parentWordText = view.findViewById(R.id.parent_word);
        TextView WordDescription = view.findViewById(R.id.wordDescription_txt);
        // A user setting can hide the parent-language translation completely instead of leaving it
        // blank.
        if (!AppUtils.isParentWordHidden(getContext())) {
            parentWordText.setText(AppUtils.buildTranslationText(wordDescription));
        }else{
            parentWordText.setVisibility(View.GONE);
        }

        // Builds the grey kind label from the description and the third and fourth kind values;
        // for example category 2, first kind 1 and second kind 2 give "description, third,
        // fourth".
        String kindText = "";
        if (wordDescription.getCategory() != 0) {
            if (wordDescription.getFirstKind() != 0 || wordDescription.getSecondKind() != 0) {
                kindText = wordDescription.getDescription();
            }else{
                kindText = wordDescription.getDescription();
            }
        }

        // A first kind of 0 or 4 and a second kind of 0 or 5 add nothing here; each added part is
        // preceded by ", " only when kindText already has text.
        if (wordDescription.getFirstKind() != 0 && wordDescription.getFirstKind() != 4) {
            if (wordDescription.getSecondKind() != 0 && wordDescription.getSecondKind() != 5) {
                kindText += ((kindText.isEmpty() ? "" : ", ") + wordDescription.getThirdKind() + ", " + wordDescription.getFourthKind());
            } else {
                kindText += ((kindText.isEmpty() ? "" : ", ") + wordDescription.getFourthKind());
            }
        } else if (wordDescription.getSecondKind() != 0 && wordDescription.getSecondKind() != 5) {
            kindText += ((kindText.isEmpty() ? "" : ", ") + wordDescription.getThirdKind());
        }

        // The label is wrapped in grey HTML and rendered through AppUtils.fromHtml; an empty label
        // leaves the view with empty text.
        String formPhoneticText = kindText != null && !kindText.isEmpty() ? "<font color=#D0D0D0>  (" + kindText + ")</font>" : "";
        WordDescription.setText(AppUtils.fromHtml(formPhoneticText));

        learnWordText = view.findViewById(R.id.learn_word);
        // Chooses the learn word text: with streakMax 1 the parent text with its parenthesised
        // parts underlined, then with jumpStep 1 the learn text, else the formatted full name.
        if (settings.getStreakMax() == 1 && wordDescription.getParentText() != null) {
            learnWordText.setText(highlightParentheses(wordDescription.getParentText()));
        } else if (settings.getJumpStep() == 1 && wordDescription.getLearnText() != null) {
            learnWordText.setText(wordDescription.getLearnText());
        } else {
            learnWordText.setText(AppUtils.formatFullName(wordDescription));
        }

        TextView phoneme = view.findViewById(R.id.phoneme_word);
        // The phonetic line shows the full name, the learn text or "/phonetic/" depending on
        // settings, and stays invisible when none applies or gameMode is 0.
        if (gameMode != 0) {
            String textPhoneme = "";
            if (settings.getJumpStep() == 1) {
                textPhoneme = AppUtils.formatFullName(wordDescription);
            } else if (settings.effectiveTryCount(getContext()) == 1 && wordDescription.getLearnText() != null) {
                textPhoneme = wordDescription.getLearnText();
            } else if (settings.effectiveTryCount(getContext()) == 0 && wordDescription.getPhonetic() != null) {
                textPhoneme = "/" + wordDescription.getPhonetic() + "/";
            }
            if (textPhoneme.isEmpty()) {
                phoneme.setVisibility(android.view.View.INVISIBLE);
            } else {
                phoneme.setText(textPhoneme);
                phoneme.setTag("phoneme_view_" + wordDescription.getId());
            }
        } else {
            phoneme.setVisibility(android.view.View.INVISIBLE);
        }

        int orientation = getResources().getConfiguration().orientation;
        // The integer resource tablete is 0 on phones, and together with orientation decides below
        // whether the landscape sound and mic buttons are wired.
        int isTablet = getResources().getInteger(R.integer.tablete);
        if (imageViewer != null) {

            imageViewer.setOnImageSizeChanged(new ImageViewer.OnImageSizeChangedListener() {
                @Override
                public void onImageSizeChanged(int width) {
                    if (phonemeOpened) {
                        showPhonemeList(false, true);
                    }else if(speechListOpened){
                        addSpeechResult(null);
                    }
                    speechMicView speechMicView = mainView.findViewById(R.id.speechView);
                    if (speechMicView != null) {
                        // The mic view's size is derived from the image width, for example a width
                        // of 300 gives 300 / 1.5 = 200.
                        speechMicView.setColors(getResources().getColor(R.color.speech_bg_color), getResources().getColor(R.color.speech_icon_bg_color), (int) ((width * 1f) / 1.5f));
                        speechMicView.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View view) {
                                stopSpeechInput();
                            }
                        });
                    }

                    if (wordContainer != null){
                        // Posts code 10 with the word container's measured height after each image
                        // size change.
                        EventBus.getDefault().post(new UiEvent(10, wordContainer.getMeasuredHeight()));
                    }
                }
            });
        }

        // These buttons exist only in the phone landscape layout; each lookup is null-checked
        // because other layouts may lack them.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet == 0 /* not tablet */) {
            normalSoundButton = view.findViewById(R.id.normal_sound_btn);
            slowSoundButton = view.findViewById(R.id.slow_sound_btn);
            micButton = view.findViewById(R.id.mic_btn);
            if (normalSoundButton != null && slowSoundButton != null && micButton != null) {
                if (!handsFree) {
                    if (getContext() != null){
                        normalSoundButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_normal));
                        slowSoundButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_slow));
                        micButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_mic));
                    }

                    final ClickHelper helperNormalSound = new ClickHelper(normalSoundButton, true);
                    helperNormalSound.setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(android.view.View view) {
                            // Normal and slow playback differ only in the boolean of the code-2
                            // event: false for normal speed, true for slow.
                            EventBus.getDefault().post(new UiEvent(2, false));
                            return false;
                        }
                    });

                    final ClickHelper helperSlowSound = new ClickHelper(slowSoundButton, true);
                    helperSlowSound.setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(android.view.View view) {
                            EventBus.getDefault().post(new UiEvent(2, true));
                            return false;
                        }
                    });

                    // The mic is wired only when LanguageTable marks the learn language as
                    // supported, and is otherwise left invisible but still in the layout.
                    boolean isPhonemizationSupported = new LanguageTable().getLanguage(AppUtils.getLearnLanguageId(getContext())).getSupported();
                    if (isPhonemizationSupported) {
                        final ClickHelper helperMic = new ClickHelper(micButton, true);
                        helperMic.setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(android.view.View view) {
                                if (getContext() != null) {
                                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        // The word id is used as the permission request code.
                                        ActivityCompat.requestPermissions((AbstractActivity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, wordDescription.getId());
                                    } else {
                                        checkSpeechRecognizer(getContext());
                                    }
                                }
                                return false;
                            }
                        });
                    }else{
                        micButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    normalSoundButton.setVisibility(android.view.View.GONE);
                    slowSoundButton.setVisibility(android.view.View.GONE);
                    micButton.setVisibility(android.view.View.GONE);
                }
            }
        }

        // For phrases the formality label replaces the kind label set above: formality 0 shows the
        // formal description, any other value the informal one.
        if (appId == 3) {
            String phraseType = wordDescription.getFormality() == 0 ? getString(R.string.vocabulary_phrase_description_formal) : getString(R.string.vocabulary_phrase_description_informal);
            WordDescription.setText(AppUtils.fromHtml("<font color=#D0D0D0>  (" + phraseType + ")</font>"));
        }
    }


    /**
     * Show or hide phoneme list
     * @param animate fades over 500 ms when true, instantly otherwise
     * @param state true to show the list, false to hide it
     */
    public final void showPhonemeList(boolean animate, boolean state) {

        // The method runs only for gameMode 3 and a non-null phonetic string; otherwise neither
        // state nor flags change.
        if (getContext() == null ){
            return;
        }

        if ((gameMode == 3) && wordDescription.getPhonetic() != null) {
            long duration = animate ? 500 : 0;
            if (state) {
                if (imageViewer != null) {
                    final ArrayList<NamedId> phonemes = findIpaMatches(wordDescription.getPhonetic());
                    // Opening is skipped when findIpaMatches finds nothing, so phonemeOpened stays
                    // false for words whose characters match no stored IPA entry.
                    if (!phonemes.isEmpty() && phonemeList != null) {
                        // Opening the phoneme list ends any speech-list state, because both use
                        // the same container.
                        speechListOpened = false;
                        phonemeOpened = true;
                        closeSpeechButton = mainView.findViewById(R.id.closeSpeechBtn);
                        if (closeSpeechButton != null) {
                            closeSpeechButton.setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(android.view.View v) {
                                    // Calls the hide branch with animation and then clears the
                                    // flags and fades the container again.
                                    showPhonemeList(true, false);
                                    speechListOpened = false;
                                    phonemeOpened = false;
                                    phonemeContainer.setVisibility(android.view.View.INVISIBLE);
                                    Animation animation = new AlphaAnimation(1, 0);
                                    animation.scaleCurrentDuration(500);
                                    animation.setDuration(500);
                                    phonemeContainer.startAnimation(animation);
                                    EventBus.getDefault().post(new UiEvent(1, false));
                                }
                            });
                        }
                        // Passing the phonemes with a null result list makes the adapter show the
                        // phoneme breakdown; addSpeechResult passes the opposite pair.
                        PhonemeListAdapter adapter = new PhonemeListAdapter(getContext(), phonemes, null);
                        phonemeList.setAdapter(adapter);
                        adapter.setListener(new PhonemeListAdapter.ItemListener() {
                        });

                        if (getContext() != null){
                            phonemeList.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_vocabular_list_speach_bacground));
                            phonemeContainer.setVisibility(android.view.View.VISIBLE);
                            Animation animation = new AlphaAnimation(0, 1);
                            animation.scaleCurrentDuration(duration);
                            animation.setDuration(duration);
                            phonemeContainer.startAnimation(animation);
                            EventBus.getDefault().post(new UiEvent(1, true));
                        }
                    }
                }
            } else {
                // Hiding clears only phonemeOpened and fades the container out over the chosen
                // duration, 500 ms or 0.
                phonemeOpened = false;
                Animation animation = new AlphaAnimation(1, 0);
                animation.scaleCurrentDuration(duration);
                animation.setDuration(duration);
                phonemeContainer.startAnimation(animation);
                phonemeContainer.setVisibility(android.view.View.INVISIBLE);
                EventBus.getDefault().post(new UiEvent(1, false));
            }
        }
    }

    public final boolean isAnswerCorrect(String speechText) {
        // Null or empty recognizer text always counts as wrong.
        if (speechText == null || speechText.isEmpty()) {
            return false;
        }
        boolean isCorrect = false;
        // Both sides drop the characters in the class [!?,'-.] after trimming before being
        // compared.
        String target = wordDescription.getText().trim().replaceAll("[!?,'-.]", "");
        // For appId 2 the answer must match exactly, ignoring case, as the bare word, prefix plus
        // word, or prefix plus word plus suffix; for example with prefix "le " and word "chat",
        // "Le chat" is accepted.
        if (appId == 2) {
            String user = speechText.trim().replaceAll("[!?,'-.]", "");
            if (target.equalsIgnoreCase(user) || (wordDescription.getPrefix() + target).equalsIgnoreCase(user) || (wordDescription.getPrefix() + target + wordDescription.getSuffix()).equalsIgnoreCase(user)) {
                isCorrect = true;
            }
        } else {
            // Other apps accept a Levenshtein distance up to 10 percent of the spoken length,
            // rounded: 7 spoken characters allow round(0.7) = 1 edit, while 4 characters allow
            // round(0.4) = 0, so short answers must match exactly.
            int distance = LevenshteinDistance.distance(speechText.toLowerCase(), target.toLowerCase());
            if (distance <= Math.round(speechText.length() * 0.1f)) {
                isCorrect = true;
            }
        }
        return isCorrect;
    }

    /**
     * Splits on every comma, keeping empty entries between commas but dropping a trailing empty
     * one: "a,,b" gives "a", "", "b", while "a," gives only "a" and "" gives an empty list.
     */
    public final ArrayList<String> splitByComma(String ipa) {
        ArrayList<String> items = new ArrayList<>();
        String result = "";

        for (int i = 0; i < ipa.length(); i++) {
            if (ipa.charAt(i) != ',') {
                result += ipa.charAt(i);
            } else {
                items.add(result);
                result = "";
            }
        }
        if (!result.isEmpty())
            items.add(result);

        return items;
    }

    /**
     * Builds one entry per matching IPA item for each character of the phonetic string, with null
     * standing for a space so the adapter can separate words.
     */
    public final ArrayList<NamedId> findIpaMatches(String phonetic) {
        ArrayList<NamedId> phonemes = new ArrayList<>();
        CoursesDatabase db = CoursesDatabase.getInstance(getActivity());
        for (int i = 0; i < phonetic.length(); i++) {
            if (phonetic.charAt(i) == ' ') {
                // Each space adds a null; a trailing null is removed at the end, so for "ab c" the
                // result is a, b, null, c.
                phonemes.add(null);
            } else {
                // quotes are doubled so the character stays inside the SQL string literal
                String ipaChar = String.valueOf(phonetic.charAt(i)).replace("\"", "\"\"");
                // The LIKE search returns every row whose IPA column contains the character
                // anywhere, longest entries first; the loop below keeps only comma-separated items
                // equal to the single character.
                Cursor cursor = db.query("Select IPAID, IPA from IPA where IPA Like (\"%" + ipaChar + "%\") order by LENGTH(IPA) DESC");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ArrayList<String> ipa = splitByComma(cursor.getString(1));
                            for (int j = 0; j < ipa.size(); j++) {
                                // The match is whole-item and case-insensitive, so multi-character
                                // items in the same row never match, and a character found in
                                // several rows adds one entry per row.
                                if (ipa.get(j).equalsIgnoreCase(String.valueOf(phonetic.charAt(i)))) {
                                    phonemes.add(new NamedId(cursor.getInt(0), ipa.get(j)));
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    // Each cursor is closed before the next character is queried.
                    cursor.close();
                }
            }
        }
        if (!phonemes.isEmpty() && phonemes.get(phonemes.size() - 1) == null) {
            phonemes.remove(phonemes.size() - 1);
        }
        return phonemes;
    }
    /**
     * Turns each parenthesised part into underlined text, for example "faire (qqch)" becomes
     * "faire <u>qqch</u>", then renders the HTML.
     */
    public final Spanned highlightParentheses(String source) {
        if (source != null && !source.isEmpty()) {
            Pattern MY_PATTERN = Pattern.compile("\\((.*?)\\)");
            Matcher mat = MY_PATTERN.matcher(source);
            // The matcher scans the original string while source is rewritten; String.replace
            // changes every copy of the same parenthesised text at once.
            while (mat.find()) {
                String matched = mat.group(1);
                if (matched != null) {
                    source = source.replace("(" + matched + ")", "<u>" + matched + "</u>");
                }
            }
        }

        return AppUtils.fromHtml(source);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The flag is set before the views are cleared so speech callbacks arriving later skip
        // their view work.
        viewDestroyed = true;
        mainView = null;
        phonemeContainer = null;
        phonemeList = null;
        imageViewer = null;
        wordContainer = null;
        normalSoundButton = null;
        slowSoundButton = null;
        micButton = null;
        closeSpeechButton = null;
        gameCallback = null;
        settings = null;
        speechManager = null;
        learnWordText = null;
        parentWordText = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UiEvent event) {
        // Every registered page receives each UiEvent, so each case first compares the event's
        // target id with this word's id.
        switch (event.getCode()) {
            case 12:
                if (event.getTargetId() == wordDescription.getId()) {
                    // Code 12 highlights the parent text and code 11 the learn text; both first
                    // remove any existing highlight image from either container so only one is
                    // shown.
                    removeLearnImage();
                    removeParentImage();
                    animateParentText();
                }
                break;

            case 11:
                if (event.getTargetId() == wordDescription.getId()) {
                    removeParentImage();
                    removeLearnImage();
                    animateLearnText();
                }
                break;

            case 4:
                // Code 4 starts speech the same way as the mic button, requesting the audio
                // permission first if it is missing.
                if (getContext() == null){
                    break;
                }
                if (event.getTargetId() == wordDescription.getId()) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((AbstractActivity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, wordDescription.getId());
                    } else {
                        checkSpeechRecognizer(getContext());
                    }
                }
                break;

            case 6:
                if (event.getTargetId() == wordDescription.getId()) {
                    stopSpeechInput();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts recognition only for request code 52701 with a granted first result.
        if (requestCode == 52701 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkSpeechRecognizer(getContext());
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new android.view.View.OnKeyListener() {
                @Override
                public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                    // Only the release of Back is handled: it closes the full-screen image if open
                    // and otherwise posts the code-1 GameEvent; Back press events return false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isFullScreenOpened()) {
                            imageViewer.closeFullScreen();
                        } else {
                            EventBus.getDefault().post(new GameEvent(appId, appId == 2 ? 201 : 301, 1));
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when no word was loaded; the speech results are wrapped in a
        // serializable LanguageList, even when the list is null.
        if (wordDescription != null) {
            outState.putInt("AppID", appId);
            outState.putInt("index", index);
            outState.putInt("GameType", gameType);
            outState.putParcelable("WPDescription", wordDescription);
            outState.putBoolean("phonemeOpened" + wordDescription.getId(), phonemeOpened);
            outState.putSerializable("speach_list", new LanguageList(speechResults));
            outState.putBoolean("speachListState" + wordDescription.getId(), speechListOpened);
            outState.putBoolean("moreInfoOpened", moreInfoOpened);
            outState.putBoolean("hands_free_option", handsFree);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, so the check guards
        // repeated onStart calls.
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
    public void onSpeechEnd() {
        // End and error are handled alike: post code 1 with false and return the mic view and
        // buttons to idle.
        EventBus.getDefault().post(new UiEvent(1, false));
        stopSpeechInput();
    }

    @Override
    public void onSpeechError(int code) {
        EventBus.getDefault().post(new UiEvent(1, false));
        stopSpeechInput();
    }

    @Override
    public void onSpeechStart() {
        enableSpeech();
    }

    @Override
    public void onSpeechResult(String text) {
        // A null result adds no entry and only posts code 1 with false; either way listening UI is
        // stopped afterwards.
        if (text != null) {
            addSpeechResult(text);
        } else {
            EventBus.getDefault().post(new UiEvent(1, false));
        }
        stopSpeechInput();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Restarts the ring animation without delay whenever this page becomes visible, if its
        // image and word are ready.
        if (menuVisible) {
            if (imageViewer != null && wordDescription != null) {
                imageViewer.startRingAnimation(0L);
            }
        }
    }
    public final void enableSpeech() {
        // Both events are posted even when the fragment is detached, before the context and view
        // checks.
        EventBus.getDefault().post(new UiEvent(1, true));
        EventBus.getDefault().post(new UiEvent(3, true));
        if (getContext() == null){
            return;
        }
        if (!viewDestroyed && mainView != null){
            speechMicView speech = mainView.findViewById(R.id.speechView);
            if (speech != null) {
                speech.startListening();
                speech.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        stopSpeechInput();
                    }
                });
                // State 0 shows the active mic icon and disables the sound buttons while
                // listening.
                setMicState(0);
            }
        }
    }
    public final void stopSpeechInput() {
        // Posts code 3 with false first, then stops the mic view and restores the buttons only
        // while the view is still alive.
        EventBus.getDefault().post(new UiEvent(3, false));
        if (!viewDestroyed && mainView != null) {
            speechMicView speech = mainView.findViewById(R.id.speechView);
            if (speech != null) {
                speech.stopListening();
                setMicState(1);
            }
        }
    }
    public final void addSpeechResult(String speechText) {
        // Returns when detached, after onDestroyView, which clears gameCallback, or before a word
        // is loaded.
        if (getContext() == null || gameCallback == null || wordDescription == null) {
            return;
        }
        EventBus.getDefault().post(new UiEvent(1, true));

        if (speechText != null && !speechText.isEmpty()) {
            boolean result = isAnswerCorrect(speechText);
            // A correct answer is reported to gameCallback.onResult; the attempt is stored in the
            // list whether right or wrong.
            if (result) {
                gameCallback.onResult(appId, appId == 2 ? 201 : 301, wordDescription.getId(), wordDescription.getText(), 1);
            }
            LanguageEntry item = new LanguageEntry(wordDescription.getId(), speechText, wordDescription.getText(), result);
            if (speechResults == null) {
                speechResults = new ArrayList<>();
                speechResults.add(item);
            } else {
                // Reverse, append and reverse again puts the new attempt first: [b, a] becomes [a,
                // b], then [a, b, c], then [c, b, a].
                Collections.reverse(speechResults);
                speechResults.add(item);
                Collections.reverse(speechResults);
            }
        }
        // Showing the speech list ends phoneme mode; with null text the stored attempts are shown
        // again without adding one.
        speechListOpened = true;
        phonemeOpened = false;
        PhonemeListAdapter adapter = new PhonemeListAdapter(getContext(), null, speechResults);
        phonemeList.setAdapter(adapter);
        closeSpeechButton = mainView.findViewById(R.id.closeSpeechBtn);
        phonemeList.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_vocabular_list_speach_bacground));
        phonemeContainer.setVisibility(View.VISIBLE);
        closeSpeechButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                speechListOpened = false;
                phonemeContainer.setVisibility(android.view.View.INVISIBLE);
                Animation animation = new AlphaAnimation(1, 0);
                animation.scaleCurrentDuration(500);
                animation.setDuration(500);
                phonemeContainer.startAnimation(animation);
                EventBus.getDefault().post(new UiEvent(1, false));
            }
        });
    }
    /**
     * The network check uses the passed context, while the recognizer and dialogs use
     * getContext(); with no context attached nothing happens.
     */
    public final void checkSpeechRecognizer(final Context context) {
        if (getContext() == null){
        }else if (AppUtils.getNetworkState(context) != 0) {
            // When the recognizer is available listening starts and gameCallback.reset() is
            // called; otherwise a dialog is shown.
            if (speechManager.isAvailable(getContext())) {
                speechManager.startListening(getContext());
                gameCallback.reset();
            } else {
                final SimpleDialog dialog = new SimpleDialog(getContext());
                dialog.setCallback(new SimpleDialog.DialogCallback() {
                    @Override
                    public boolean onNegative() {
                        // The negative callback opens the store page of the search app through the
                        // market scheme and, if no activity handles it, through a web address; a
                        // failure there is ignored.
                        if (getContext() != null){
                            try {
                                getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                                } catch (Exception e) {
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onPositive() {
                        return false;
                    }
                });

                String title = getResources().getString(R.string.dialog_speech_recognizer_not_available_title);
                String message = getResources().getString(R.string.dialog_speech_recognizer_not_available_message);
                String negative = getResources().getString(R.string.dialog_speech_recognizer_not_available_canclell_btn);
                String positive = getResources().getString(R.string.dialog_speech_recognizer_not_available_install_btn);
                dialog.showSimple(title, message, negative, positive, true);
            }
        } else {
            // A network state of 0 shows the no-connection dialog, but only one at a time.
            if (!connectionDialogShown){
                connectionDialogShown = true;
                final InfoDialog infoDialog = new InfoDialog();
                infoDialog.setListener(new InfoDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        connectionDialogShown = false;
                    }
                });
                String title = getResources().getString(R.string.internet_connection_title);
                String message = getResources().getString(R.string.internet_connection_message);
                infoDialog.showInfo(context, title, message);
            }
        }
    }
    /**
     * 0 means listening: active mic icon and the two sound buttons dimmed to 0.6 alpha and made
     * unclickable; any other value restores the idle icon, full alpha and clicks.
     */
    public final void setMicState(int microphoneState) {
        if (micButton != null) {
            if (microphoneState == 0) {
                micButton.setImageResource(R.drawable.ic_mic_active);
            } else {
                micButton.setImageResource(R.drawable.ic_mic);
            }
        }
        if (normalSoundButton != null) {
            if (microphoneState == 0) {
                normalSoundButton.setAlpha(0.6f);
                normalSoundButton.setClickable(false);
            } else {
                normalSoundButton.setAlpha(1f);
                normalSoundButton.setClickable(true);
            }
        }
        if (slowSoundButton != null) {
            if (microphoneState == 0) {
                slowSoundButton.setAlpha(0.6f);
                slowSoundButton.setClickable(false);
            } else {
                slowSoundButton.setAlpha(1f);
                slowSoundButton.setClickable(true);
            }
        }
    }
    public final void removeLearnImage() {
        // animateTextSpan inserts its highlight ImageView at index 0, so only that child is
        // checked and removed.
        RelativeLayout learn = mainView.findViewById(R.id.vocabulary_learn_text);
        if (learn != null && learn.getChildCount() > 0) {
            android.view.View child = learn.getChildAt(0);
            if (child instanceof ImageView) {
                learn.removeView(child);
            }
        }
    }
    public final void removeParentImage() {
        RelativeLayout parent = mainView.findViewById(R.id.vocabulary_parent_text);
        if (parent != null && parent.getChildCount() > 0) {
            android.view.View child = parent.getChildAt(0);
            if (child instanceof ImageView) {
                parent.removeView(child);
            }
        }
    }
    public void animateScaleIn(android.view.View view) {
        Animation scale;
        // Scales from 0 to full size around the view's centre; setFillAfter keeps the final size
        // once the 350 ms animation ends.
        scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setFillAfter(true);
        scale.setDuration(350);
        view.startAnimation(scale);
    }
    public final void animateTextSpan(TextView parentText, boolean parent) {
        if (getContext() == null){
            return;
        }
        // Resets the text first; for the learn word only the jumpStep rule is applied here, so the
        // streakMax underlined form is not reproduced.
        parentText.setText(parent ? AppUtils.buildTranslationText(wordDescription) : (settings.getJumpStep() == 1 && wordDescription.getLearnText() != null ? wordDescription.getLearnText() : AppUtils.formatFullName(wordDescription)));
        // The highlight is an ImageView with the span background drawable.
        ImageView spannedText = new ImageView(getActivity());
        spannedText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.backgrount_span_text));
        RelativeLayout container = mainView.findViewById(parent ? R.id.vocabulary_parent_text : R.id.vocabulary_learn_text);
        if (container != null){
            // Added at index 0 so it is drawn behind the text, and removeLearnImage or
            // removeParentImage can find it there.
            container.addView(spannedText, 0);
            // Sized to the TextView's current width and height, which are 0 if the text has not
            // been laid out yet.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(parentText.getWidth(), parentText.getHeight());
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            spannedText.setLayoutParams(layoutParams);
            animateScaleIn(spannedText);
        }
    }
    public final void animateLearnText() {
        animateTextSpan(learnWordText, false);
        // Clears any compound drawables on the other word text while the learn word is
        // highlighted.
        parentWordText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
    public final void animateParentText() {
        animateTextSpan(parentWordText, true);
        learnWordText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
}
