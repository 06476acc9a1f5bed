/*
 * Shows a shareable summary card after a game and sends it as an image through the system share
 * sheet. The "GameID" argument picks one of three layouts and the matching setup routine: a goal
 * card, a streak card with a week calendar, or a subtopic card with its icon. Sharing draws the
 * textImageContainer view into a bitmap and stores it in MediaStore. The resulting URI is kept in
 * sharedImageUri, so the previous image is deleted when a new one is shared or when the view is
 * destroyed. The close button, the back key and a GameEvent of type 4 all leave through
 * closeFragment, which removes the fragment with a slide-out animation.
 */
package endgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.google.firebase.perf.metrics.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import performance.CalendarAdapter;
import events.GameEvent;
import model.DayItem;
import app.progress.StreakTask;
import com.google.firebase.perf.FirebasePerformance;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;

public class ShareEndGameFragment extends Fragment {

    public Context context;
    /**
     * gameId starts at 30, so with no arguments the streak layout and setup are used, and appId
     * and subtopicId stay 0.
     */
    public int gameId = 30, appId, subtopicId;

    /**
     * Holds the MediaStore URI of the last shared image; replaceSharedUri deletes whatever it
     * points to before storing a new one.
     */
    public Uri sharedImageUri; // current saved uri holder (last shared)

    /**
     * Set in onViewCreated only when a context exists; saveShareImage draws this view, so while it
     * is null saving returns null and nothing is shared.
     */
    public View showContainer;

    /*region Life Cycle*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defaults apply per key: a bundle without "GameID" still yields 30, and one without
        // "AppID" yields 2.
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("SubtopicID", 0);
            gameId = getArguments().getInt("GameID", 30);
        }

        View mView;

        // This choice must agree with the setup switch in onViewCreated: 31 is goal, 30 is streak,
        // and any other id gets the subtopic layout, though only 29 also receives
        // setupSubtopicView.
        if (gameId == 31) {
            mView = inflater.inflate(R.layout.fragment_end_game_goal_share, container, false);
        } else if (gameId == 30) {
            mView = inflater.inflate(R.layout.fragment_end_game_streak_share, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_end_game_subtopic_share, container, false);
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only delegates; nothing extra is saved because every field is read again from the
        // arguments when the fragment is recreated.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Passing null deletes the stored image without recording a new one.
        replaceSharedUri(null); // cleanup: delete last used uri
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent gameEvent) {
        if (gameEvent != null) {
            switch (gameEvent.getType()) {
                case 4:
                    closeFragment();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and hold focus, or the key listener below never
            // receives the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting on ACTION_UP only means one press closes once rather than on both
                    // down and up; returning true consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeFragment();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids the EventBus error for registering the same subscriber twice when
        // onStart runs again after onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so no events reach the fragment while it is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The performance trace spans all view setup and is stopped at the end of the method even
        // when the context is null.
        Trace adShare = FirebasePerformance.startTrace("AdShare");
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        if (context != null) {

            ImageView closeBtn = view.findViewById(R.id.closeBtn);
            LinearLayout moreBtn = view.findViewById(R.id.moreBtn);

            showContainer = view.findViewById(R.id.textImageContainer);

            new ClickHelper(closeBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    closeFragment();
                    return false;
                }
            });

            new ClickHelper(moreBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    shareImage();
                    return false;
                }
            });

            // Ids other than 29, 30 and 31 get only the two buttons wired, with no content setup.
            switch (gameId) {
                case 31: // goal screen
                    setupGoalView(view);
                    break;

                case 30: // streak screen
                    setupStreakView(view);
                    break;

                case 29: // subtopic screen
                    setupSubtopicView(view);
                    break;
            }
        }

        adShare.stop();
    }
    /*endregion*/

    /*region Utils*/
    public final void replaceSharedUri(Uri newUri) {

        // Delete failures are swallowed so cleanup never interrupts closing or sharing; with no
        // activity or nothing stored, only the holder update below can happen.
        if (getActivity() != null && sharedImageUri != null) {
            try {
                getActivity().getApplicationContext()
                        .getContentResolver()
                        .delete(sharedImageUri, null, null);
            } catch (Exception ex) {
            }
        }

        // update holder
        if (newUri != null) {
            // A null argument leaves the field unchanged.
            sharedImageUri = newUri;
        }
    }

    public final void closeFragment() {
        try {
            if (getActivity() != null) {
                // Needs an attached activity; without one nothing happens, and any exception from
                // the transaction is swallowed.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                transaction.remove(ShareEndGameFragment.this).commit();
            }
        } catch (Exception e) {
        }
    }
    /*endregion*/

    public final void shareImage() {

        Activity activity = getActivity();

        if (activity != null) {

            // The generic image type lets any app that accepts images appear in the chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            // Saving comes first; if it returns null, no intent is launched and the previous image
            // is kept.
            Uri shareImage = saveShareImage();

            if (shareImage != null) {

                // replace holder
                replaceSharedUri(shareImage);

                // By now the previously stored image has been deleted and the new URI recorded in
                // sharedImageUri.
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareImage);
                // The text is the goal message for id 31 or the streak message otherwise, followed
                // by a blank line and a store link built from this app's package name.
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        activity.getResources().getString(gameId == 31
                                ? R.string.s_t_l_g
                                : R.string.s_t_l_s)
                                + "\n\n " + "https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\n"
                );

                // Wrapping the intent in a chooser shows the app picker with the given title every
                // time, instead of a remembered default app.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_earn_btn_yes)));
            }
        }
    }

    public Uri saveShareImage() {
        Uri shareImage = null;

        try {
            if (getActivity() != null && showContainer != null) {
                // The name carries the day from AppUtils.getNetworkTime in yyyy-MM-dd form, so
                // every share on the same day produces the same name.
                String date = AppUtils.formatDate(AppUtils.getNetworkTime(), "yyyy-MM-dd");
                String pngName = "goal_streak_share_" + date + ".jpg";

                Uri tempImage = MediaStore.Images.Media.getContentUri(pngName);
                String path = tempImage.getPath();

                File file = new File(path);

                // When nothing exists at that path, the container is drawn at its current
                // on-screen size; a view not yet laid out has zero width, which makes createBitmap
                // throw and the method return null.
                if (!file.exists()) {

                    Bitmap b = Bitmap.createBitmap(showContainer.getWidth(), showContainer.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    showContainer.draw(c);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                    // Save to MediaStore
                    path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), b, pngName, null);
                }

                // path is either the existing file path or the content URI string returned by
                // insertImage; any exception along the way leaves the result null.
                shareImage = Uri.parse(path);
            }
        } catch (Exception e) {
        }

        return shareImage;
    }

    /*region Goal Screen*/
    public final void setupGoalView(View view) {

        LottieAnimationView lottieView = view.findViewById(R.id.lottieView);
        // Jumps to frame 3 without playing, so the card shows a still pose.
        lottieView.setFrame(3);
    }
    /*endregion*/


    /*region Streak Screen*/
    public final void setupStreakView(View view) {

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        TextView topMsgTxt = view.findViewById(R.id.topMsgTxt);
        TextView streakTxt = view.findViewById(R.id.streakTxt);
        TextView streakDescTxt = view.findViewById(R.id.streakDescTxt);

        recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(context, SpeedyLinearLayoutManager.HORIZONTAL, false));

        // The count is read from preferences before the calendar loads, so it shows whatever value
        // was stored last.
        int streakCount = AppPreferences.getBestStreakCurrent(context);
        String maxStreakTxtFormat = String.valueOf(streakCount);

        String streakCountDays = getResources().getString(R.string.sh_n_t_s, maxStreakTxtFormat);

        topMsgTxt.setText(streakCountDays);

        streakTxt.setText(String.valueOf(streakCount));
        // The singular text is used only for exactly 1; 0 and anything above 1 use the plural
        // form.
        streakDescTxt.setText(getResources().getString(streakCount == 1
                ? R.string.str_st_si : R.string.str_st_pl, String.valueOf(streakCount)));

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed on the first call, so the calendar is built once and not on every later
                // layout pass.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Seven columns fill the row: a 1050 px list gives 150 px per day, and integer
                // division drops the remainder, so a 1000 px list gives 142 px.
                final int columnWidth = (recyclerView.getMeasuredWidth() / 7);

                StreakTask task = new StreakTask(context);
                task.setCallback(new StreakTask.StreakCallback() {
                    @Override
                    public void onResult(ArrayList<DayItem> dayResult) {
                        CalendarAdapter adapter = new CalendarAdapter(context, dayResult, columnWidth, true);
                        recyclerView.setAdapter(adapter);
                        // Suppressing layout after the adapter is set stops the calendar from
                        // being laid out or scrolled again.
                        recyclerView.suppressLayout(true);
                    }
                });
                // Passes true, whereas StreakLayoutListener runs the same task with false.
                task.execute(true);
            }
        });
    }
    /*endregion*/

    /*region Subtopic Screen*/
    public final void setupSubtopicView(View view) {

        EndGameCircleStar circleStar = view.findViewById(R.id.circleStar);
        // Progress is set to 1 and its display is turned off.
        circleStar.setProgress(1);
        circleStar.showProgress(false);

        ImageView subTopicIcon = view.findViewById(R.id.subtopicIconImg);
        subTopicIcon.setImageResource(getSubtopicIcon(appId, subtopicId));
    }
    /*endregion*/

    // Resolves the subtopic icon drawable by its resource name
    public final int getSubtopicIcon(int appID, int topicID) {
        // For example, app 2 with subtopic 5 looks up "d_words_sub_5", app 3 looks up
        // "d_ph_sub_5", and any other app gets the transparent drawable.
        switch (appID) {
            case 2:
                return AppUtils.getDrawableId(context, "d_words_sub_" + topicID);

            case 3:
                return AppUtils.getDrawableId(context, "d_ph_sub_" + topicID);

            default:
                return R.drawable.item_transparency;
        }
    }
}
