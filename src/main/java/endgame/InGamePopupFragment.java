/*
 * Shows an in-game pause menu. onViewCreated reads the game id, type flag, progress, bee count and
 * titles from the arguments and pauses vocabulary on an AbstractActivity host. It then builds a
 * list of PopupItem rows whose content depends on those values, updates the menu bar through
 * MenuPresenter and slides the background in over 350 ms. dismiss is reached by the back key or a
 * tap on the container. It resumes vocabulary, posts a game event, slides the background out and
 * removes the fragment from the popup container after the same 350 ms. The dismissing flag lets
 * that animated part run only once.
 */
package endgame;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.model4.PopupItem;
import app.popup.PopupItemAdapter;
import app.util.AppUtils;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;

import events.GameEvent;

import java.util.ArrayList;

import menu.MenuPresenter;

import org.greenrobot.eventbus.EventBus;

public class InGamePopupFragment extends Fragment {

    public LinearLayout menuContainer;
    public RelativeLayout backgroundLayout;
    public RelativeLayout popupContainer;
    public View rootView;

    /**
     * These defaults stay in effect when the fragment has no arguments.
     */
    public int gameId = 0;
    public float progress = 0;
    public int bees = 0;
    public String subtopicTitle = "";
    public String topicTitle = "";
    public int appId;
    public int gameTypeFlag;
    private boolean dismissing = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_menu_in_game_fragment, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismiss();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        if(getArguments() != null){
            Bundle arg = getArguments();

            appId = arg.getInt("AppID");
            gameId = arg.getInt("GameID");
            gameTypeFlag = arg.getInt("gameTypeFlag");
            progress = arg.getFloat("progress");
            bees = arg.getInt("bees");
            // getString returns null when a key is absent, which replaces the empty default for
            // the titles.
            topicTitle = arg.getString("TopicTitleGame");
            subtopicTitle = arg.getString("SubtopicTitleGame");
        }

        // Only an AbstractActivity host is paused. dismiss undoes this on every call, even when it
        // does nothing else.
        if(getContext() instanceof AbstractActivity)
            ((AbstractActivity)getContext()).setVocabularyPaused(true);

        // The saved state is passed on so the menu bar is built only on first creation.
        initMenu(savedInstanceState);

    }

    public final void dismiss(){
        if(getContext() instanceof AbstractActivity)
            ((AbstractActivity)getContext()).setVocabularyPaused(false);
        // Every bound view and a context must be present. The flag also turns away further calls
        // once the slide has started.
        if(!dismissing && getContext() != null && rootView != null && menuContainer != null && popupContainer != null &&  backgroundLayout != null){
            dismissing = true;
            EventBus.getDefault().post(new GameEvent(2));

            // The menu is updated with false, the fragment manager and the menuingame tag. The
            // cast assumes the host is an AbstractActivity.
            new MenuPresenter().updateMenu(getContext(), menuContainer, false, ((AbstractActivity)getContext()).getSupportFragmentManager(), "menuingame");

            new EffectAnimator.Builder(backgroundLayout).addEffect(new SlideEffect().setDuration(350L).setDirection(Direction.OUT)).build().start();
            // Clicks are blocked on the container, and further dismiss calls are ignored
            // during the slide.
            popupContainer.setClickable(false); //user is not allowed to click anything while the menu is sliding out
            // Handler() binds to the looper of the calling thread, the UI thread here, so the
            // removal runs on it 350 ms later, matching the slide duration.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time this runs, so the manager is
                    // checked again.
                    if(getFragmentManager() != null){

                        // The removal happens only when a fragment tagged menuingame exists, and
                        // it removes whatever fragment sits in the popup container.
                        boolean inBackStack = (getFragmentManager().findFragmentByTag("menuingame") != null);
                        if (inBackStack) {
                            Fragment fragment = getFragmentManager().findFragmentById(R.id.popup_menu_container);
                            if (fragment != null)
                                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        }

                    }
                }
            }, 350L);
        }
    }

    /**
     * Binds the container views from rootView, so it must run after onViewCreated stores that
     * view.
     */
    public final void initMenu(Bundle savedInstanceState){

        popupContainer = rootView.findViewById(R.id.container_popup);
        menuContainer = rootView.findViewById(R.id.container_menu);
        backgroundLayout = rootView.findViewById(R.id.transparent_background);

        //get list of popup items
        ArrayList<PopupItem> popupItems = new ArrayList<>();

        //add menu only on first creation
        if(savedInstanceState == null)
            new MenuPresenter().updateMenu(getContext(), menuContainer, true, null, null);

        new EffectAnimator.Builder(backgroundLayout).addEffect(new SlideEffect().setDuration(350L)).build().start();

        // The progress row is always first, and progress is passed as a float.
        popupItems.add(new PopupItem(1, -1, progress, getResources().getString(R.string.popup_menu_progress), 2));

        // The achievements row with the bee count is skipped for game id 1 and when AppUtils
        // reports the languages as similar.
        if (gameId != 1 && !AppUtils.areLanguagesSimilar(getContext())) {
            popupItems.add(new PopupItem(4, R.drawable.ic_popup_achievements, String.valueOf(bees), getResources().getString(R.string.popup_menu_achievements), 4));
        }

        // Only type flags 1, 2 and 8 add title rows. Flags 2 and 8 add a topic row and a subtopic
        // row, each with its own labels. Flag 1 adds only a subtopic row. For example,
        // gameTypeFlag 2 adds rows 2 and 3 with the rules labels and the argument titles.
        if(gameTypeFlag == 8 || gameTypeFlag == 2 || gameTypeFlag == 1){
            String titleTopic;
            String titleSubtopic;

            switch (gameTypeFlag){

                case 2:
                    titleTopic = getResources().getString(R.string.popup_menu_rules_topic);
                    titleSubtopic = getResources().getString(R.string.popup_menu_rules_subtopic);
                    break;
                case 8:
                    titleTopic = getResources().getString(R.string.popup_menu_wp_topic);
                    titleSubtopic = getResources().getString(R.string.popup_menu_wp_subtopic);
                    break;
                case 1:
                    titleTopic = getResources().getString(R.string.popup_menu_rules_topic);
                    titleSubtopic = getResources().getString(R.string.popup_menu_abc_subtopic);
                    break;
                default:
                    titleTopic = getResources().getString(R.string.popup_menu_wp_topic);
                    titleSubtopic = getResources().getString(R.string.popup_menu_wp_subtopic);
                    break;
            }

            if(gameTypeFlag != 1)
                popupItems.add(new PopupItem(2, -1, topicTitle, titleTopic, 1));

            popupItems.add(new PopupItem(3, -1, subtopicTitle, titleSubtopic, 1));
        }

       // Only the listed game ids get a speech speed row, always with the fixed value "60".
       if(gameId == 101 ||
               gameId == 116 ||
               gameId == 105 ||
               gameId == 106 ||
               gameId == 107 ||
               gameId == 201 ||
               gameId == 301 ||
               gameId == 303 ||
               gameId == 305 ||
               gameId == 307 ||
               gameId == 311 ||
               gameId == 213 ||
               gameId == 214 )
           popupItems.add(new PopupItem(5, -1, "60", getResources().getString(R.string.popup_menu_speech_speed), 3));

            // The adapter receives appId along with the rows.
            ListView listView = rootView.findViewById(R.id.popupListView);
            PopupItemAdapter adapter = new PopupItemAdapter(getContext(), appId, popupItems);
            listView.setAdapter(adapter);


        // A tap on the container dismisses the menu. dismiss then turns off the container's
        // clickability while it slides out.
        popupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        //no action on list item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

    }
}
