/*
 * Shows a list of the reportable parts of one learning item and opens an entry form for the part
 * the user taps. onViewCreated reads an app id and either a WordDetail or a WordInfo from the
 * arguments. buildReportItems turns that data into ReportItem rows, and setupRecyclerView hands
 * them to a ReportAdapter whose click listener calls openReportItem. openReportItem passes the
 * same arguments, plus the tapped item, to a ReportItemFragment added on top in the popup
 * container. The back key and the back button both go through exitReport, which posts two EventBus
 * events and then hands this fragment to AppUtils.showFragmentWithAnimation.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alerts.ReportAdapter;
import app.dialog.InfoDialog;
import app.model4.NavigationEvent;
import app.util.AppUtils;
import app.util.AssetFiles;
import app.util.ClickHelper;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import model.UiEvent;
import model.WordInfo;
import report.ReportItem;
import app.model.WordDetail;

import java.util.ArrayList;

public class ReportFragment extends Fragment {

    /**
     * Set to the hosting activity in onViewCreated. openReportItem later casts it to
     * AbstractActivity or MainActivity, so it has to be one of these.
     */
    public Context context;

    /**
     * Chooses the branch in buildReportItems: 1 reads rulesData, any other value reads
     * wpDescription, and 2 also adds the meaning and grammar rows.
     */
    public int appId;
    /**
     * Needed when appId is 1, because buildReportItems reads it without a null check; it stays
     * null when the argument key is absent.
     */
    public WordDetail rulesData;
    /**
     * Needed for every appId other than 1, for the same reason that rulesData is needed for 1.
     */
    public WordInfo wpDescription;

    /**
     * Null until onViewCreated looks it up; setupRecyclerView does nothing while it is null.
     */
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_wp_fragment_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getView is null until onCreateView has returned a view, so the key listener is installed
        // only once a view exists.
        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus to receive key events;
            // otherwise the back key would bypass this listener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP runs exitReport once per back press instead of on
                    // both down and up. Other keys return false and keep their normal handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            exitReport();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assigned before setupRecyclerView runs, because buildReportItems and ReportAdapter both
        // use context.
        context = getActivity();

        recyclerView = view.findViewById(R.id.rapportRecyclerView);

        // Without arguments the list is never built, and the screen shows only the title and the
        // back button.
        if (getArguments() != null) {
            Bundle arguments = getArguments();

            appId = arguments.getInt("AppID");

            // The containsKey checks leave a field null when its key was not put into the bundle
            // by the caller.
            rulesData = arguments.containsKey("rulesData") ? (WordDetail) arguments.getSerializable("rulesData") : null;
            wpDescription = arguments.containsKey("wpDescription") ? arguments.getParcelable("wpDescription") : null;

            setupRecyclerView();
        }

        ((TextView) view.findViewById(R.id.title_txt)).setText(getResources().getString(R.string.report_title_text));
        View backButton = view.findViewById(R.id.back_btn);
        new ClickHelper(backButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                exitReport();
                return false;
            }
        });
    }

    /**
     * Builds the rows in display order. Each ReportItem gets a type code, the id it refers to, and
     * usually a title string and a value. For appId 1 only the translation row is optional: a
     * WordDetail with an empty translation gives ten rows, and one with a translation gives
     * eleven.
     */
    public final ArrayList<ReportItem> buildReportItems() {
        ArrayList<ReportItem> items = new ArrayList<>();

        if (appId == 1) {
            // The first rules row carries only the media info looked up for the audio id, with no
            // title string.
            items.add(new ReportItem(0, rulesData.getRuleId(), util.AppUtils.getMediaInfo2(context, rulesData.getAudioId())));
            items.add(new ReportItem(10, rulesData.getRuleId(), getResources().getString(R.string.report_rule_phoneme_text), "/" + rulesData.getPhoneme() + "/"));
            items.add(new ReportItem(11, rulesData.getAudioId(), getResources().getString(R.string.report_rule_phoneme_audio_text), rulesData.getAudioId()));
            items.add(new ReportItem(12, rulesData.getRuleId(), getResources().getString(R.string.report_rule_short_rule_text), rulesData.getShortRule().getText()));
            items.add(new ReportItem(13, rulesData.getRuleId(), getResources().getString(R.string.report_rule_long_rule_text), rulesData.getLongRule()));
            items.add(new ReportItem(102, rulesData.getWordId(), getResources().getString(R.string.report_rule_word_text), rulesData.getWord()));
            items.add(new ReportItem(14, rulesData.getWordId(), getResources().getString(R.string.report_rule_word_audio_text), rulesData.getWordId()));
            items.add(new ReportItem(2, rulesData.getWordId(), getResources().getString(R.string.report_rule_phoneme_of_word_title), rulesData.getPhonemeOfWord()));
            // A null or empty translation drops this row rather than showing a blank value.
            if (rulesData.getTranslation() != null && !rulesData.getTranslation().isEmpty()) {
                items.add(new ReportItem(101, rulesData.getWordId(), getResources().getString(R.string.report_rule_translation_of_word_title), rulesData.getTranslation()));
            }
            items.add(new ReportItem(15, rulesData.getRuleId(), getResources().getString(R.string.report_rule_incorrect_title)));
            items.add(new ReportItem(9, rulesData.getAudioId(), getResources().getString(R.string.report_wp_else_wrong_text)));
        } else {
            if (appId == 2) {
                String label = util.AppUtils.getWordMeaning(context, wpDescription.getId());
                String value = utils.AppUtils.getFallbackText(context, wpDescription.getId());
                // For appId 2 the header row is added when either label or value was found; if one
                // of them is null, it is passed into the row as null.
                if (label != null || value != null) {
                    items.add(new ReportItem(0, wpDescription.getId(), label, value));
                }
            } else {
                String label = util.AppUtils.getFormalityName(context, wpDescription.getId());
                String value = util.AppUtils.getAddressingType(context, wpDescription.getId());
                String result = label + " " + value;
                // Outside appId 2 the header needs only a non-null label; value may still be null
                // in the row.
                if (label != null) {
                    items.add(new ReportItem(0, wpDescription.getId(), label, value));
                }
            }
            // In this branch the native-language row is always added. The course-language,
            // transcription and transliteration rows below depend on their fields.
            items.add(new ReportItem(101, wpDescription.getId(), getResources().getString(R.string.report_wp_native_language_text), AppUtils.buildTranslationText(wpDescription)));
            if (wpDescription.getCourseLanguage() != null && !wpDescription.getCourseLanguage().isEmpty()) {
                items.add(new ReportItem(102, wpDescription.getId(), getResources().getString(R.string.report_wp_course_language_text), AppUtils.formatFullName(wpDescription)));
            }
            // Only null is checked here, so an empty transcription still produces a row.
            if (wpDescription.getTranscription() != null) {
                items.add(new ReportItem(2, wpDescription.getId(), getResources().getString(R.string.report_wp_transcription_text), wpDescription.getTranscription()));
            }
            if (wpDescription.getTransliteration() != null && !wpDescription.getTransliteration().isEmpty()) {
                items.add(new ReportItem(3, wpDescription.getId(), getResources().getString(R.string.report_wp_transliteration_text), wpDescription.getTransliteration()));
            }
            if (appId == 2) {
                // Each grammar row is added only when its id is non-zero, so an item with gender
                // id 0 shows no gender row.
                if (wpDescription.getTitleResId() != 0) {
                    items.add(new ReportItem(4, wpDescription.getId(), getResources().getString(R.string.report_wp_part_of_speech_text), wpDescription.getPartOfSpeech()));
                }
                if (wpDescription.getGenderId() != 0) {
                    items.add(new ReportItem(5, wpDescription.getId(), getResources().getString(R.string.report_wp_gender_text), wpDescription.getGender()));
                }
                if (wpDescription.getNumberId() != 0) {
                    items.add(new ReportItem(6, wpDescription.getId(), getResources().getString(R.string.report_wp_number_text), wpDescription.getNumber()));
                }
            }
            // Audio and image items are offered only when the item's image resource exists
            if (AssetFiles.loadBitmap(context, appId, wpDescription.getImageName()) != null) {
                items.add(new ReportItem(7, wpDescription.getId(), getResources().getString(R.string.report_wp_audio_text), wpDescription.getAudioName()));
                items.add(new ReportItem(8, wpDescription.getId(), getResources().getString(R.string.report_wp_image_text), wpDescription.getImageName()));
            }
            // Both branches end with a type 9 row, so the returned list is never empty.
            items.add(new ReportItem(9, wpDescription.getId(), getResources().getString(R.string.report_wp_else_wrong_text)));
        }

        return items;
    }

    /**
     * Builds the list and a new adapter on each call and replaces whatever adapter was set before.
     */
    public final void setupRecyclerView() {
        if (recyclerView != null) {
            ArrayList<ReportItem> items = buildReportItems();
            ReportAdapter adapter = new ReportAdapter(context, appId, items);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            adapter.setListener(new ReportAdapter.ReportClickListener() {
                @Override
                public void onItemClick(int position, ReportItem reportItem) {
                    String text = "clicked position: " + position + " id: " + reportItem.getType();
                    openReportItem(reportItem);
                }
            });
        }
    }

    /**
     * Proceeds only when AppUtils.getSdkVersionValue returns non-zero; a zero result shows the
     * internet-connection dialog instead. The bundle repeats this fragment's own arguments, so
     * ReportItemFragment can rebuild this list when it returns.
     */
    public final void openReportItem(ReportItem reportItem) {
        if (AppUtils.getSdkVersionValue(context) != 0) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", appId);
                bundle.putSerializable("rulesData", rulesData);
                bundle.putParcelable("wpDescription", wpDescription);
                bundle.putSerializable("reportData", reportItem);

                Fragment fragment = new ReportItemFragment();
                fragment.setArguments(bundle);

                // If context is neither activity type, the cast throws and the catch below only
                // prints the stack trace, so nothing opens.
                FragmentTransaction fragmentTransaction = ((context instanceof AbstractActivity) ? (AbstractActivity) context : (MainActivity) context).getSupportFragmentManager().beginTransaction();
                // The slide direction is mirrored when isNativeLanguageRtl is true.
                fragmentTransaction.setCustomAnimations(AppUtils.isNativeLanguageRtl(context) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isNativeLanguageRtl(context) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
                // add, rather than replace, keeps this list underneath the new form in the same
                // container.
                fragmentTransaction.add(R.id.popup_menu_container, fragment, "rapportItemFragment").commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new InfoDialog().showInfo(context, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
        }
    }

    public final void exitReport() {
        // Both events are posted before the fragment is handed off, so subscribers see them in
        // this order: the UiEvent first, then the NavigationEvent.
        org.greenrobot.eventbus.EventBus.getDefault().post(new UiEvent(1, false));
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(7));

        AppUtils.showFragmentWithAnimation(getActivity(), ReportFragment.this);
    }
}
