/*
 * Shows a dialog screen at the end of a game about favorites. It displays how many favorites this
 * game added and the total stored for the app, and it offers a choice to stop showing the dialog.
 * Close, continue and the back key all call closeDialog, which opens the next game through the
 * activity reference inherited from WordListFragment. The show-favorites button instead stores the
 * preference, finishes the host activity and, 200 ms later, posts a NavigationEvent. Each time the
 * view is created, today's date is stored as the date the dialog was shown.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import app.dashboard3.BaseSignInActivity;
import app.db.course.FavoritesRepository;
import app.game.quiz.WordListFragment;
import model.WordItem;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class EndGameFavoriteFragment extends WordListFragment {

    /**
     * Set in onViewCreated and used later by the click handlers and repository calls, so it is
     * null until the view has been created.
     */
    public Context context;
    /**
     * Reset to unchecked on every view creation. Both closeDialog and the show-favorites button
     * read it.
     */
    public CheckBox dontShowBox;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_favorite, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back is routed to closeDialog, so it honours the checkbox just like the close button
        // does.
        if (getView() != null) {
            //listening back button events for closing fragment
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        if (context == null) return;

        // This is the number of favorites already counted for the session. countNewFavorites
        // subtracts it, and it defaults to 0 when the argument is absent.
        int curSesFavCount = (getArguments() != null) ? getArguments().getInt("curSesFavCount", 0) : 0;

        // The date is written as soon as the view exists, before the user has chosen anything.
        AppPreferences.setFavoriteDialogDate(context, AppUtils.getCurrentDate());

        LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
        LinearLayout showFav = view.findViewById(R.id.showFavBtn);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);
        LinearLayout dontShowBtn = view.findViewById(R.id.dontShowBtn);
        dontShowBox = view.findViewById(R.id.don_tShowBox);
        final TextView favoritesCount = view.findViewById(R.id.favoritesCountTxt);
        final TextView message = view.findViewById(R.id.messageTxt);

        // For example, with 5 word items of which 3 are pending in the repository and
        // curSesFavCount 1, this shows "+2".
        favoritesCount.setText("+" + countNewFavorites(curSesFavCount));
        // appId 2 selects one message string and any other appId selects the other. Both are
        // filled with the total number of stored favorite ids for appId.
        message.setText(getResources().getString(
                (appId == 2) ? R.string.e_g_fa_me : R.string.e_g_fa_me_p, String.valueOf(getFavoriteCount())));

        dontShowBox.setChecked(false);

        new ClickHelper(closeBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                closeDialog();
                return false;
            }
        });

        new ClickHelper(dontShowBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // The whole row acts as the checkbox's touch target, so tapping it flips the box.
                dontShowBox.toggle();
                return false;
            }
        });

        new ClickHelper(showFav, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // This writes the preference in both directions: unchecked stores true, checked
                // stores false. closeDialog, by contrast, only ever writes false.
                if (dontShowBox != null)
                    AppPreferences.setShowFavoriteDialog(context, !dontShowBox.isChecked());

                ((BaseSignInActivity) context).finish();

                // The cast assumes the host is a BaseSignInActivity. The event is posted 200 ms
                // after finish has been requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent(13, 3));
                    }
                }, 200);
                return false;
            }
        });

        new ClickHelper(continueBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                closeDialog();
                return false;
            }
        });
    }

    /**
     * The preference is written only when the box is checked, so leaving it unchecked keeps
     * whatever value was stored before.
     */
    public final void closeDialog() {
        if (dontShowBox != null && dontShowBox.isChecked())
            AppPreferences.setShowFavoriteDialog(context, false);

        activityRef.get().openGame(appId, 24, -1, 1, true);
    }

    public final int getFavoriteCount() {
        // A new repository is built on each call, and the result counts the ids returned for this
        // appId.
        return new FavoritesRepository(context).findFavoriteIds(appId).size();
    }

    /**
     * Counts the inherited wordItems that the repository reports as pending for appId, then
     * subtracts the session count. With null or empty wordItems the result is simply -sesFavCount.
     */
    public final int countNewFavorites(int sesFavCount) {
        int newFavCount = 0;

        if (wordItems != null && !wordItems.isEmpty()) {
            FavoritesRepository favoriteRepo = new FavoritesRepository(context);
            for (WordItem item : wordItems)
                if (favoriteRepo.isItemPending(context, appId, item.getId()))
                    newFavCount++;
        }

        return newFavCount - sesFavCount;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
