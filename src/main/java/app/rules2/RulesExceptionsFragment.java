/*
 * Shows a list of rule exceptions and can play their recordings one after another. Tapping play
 * sets isPlaying and calls schedulePlayback, which posts a PlaybackRunnable. That runnable
 * highlights the item at currentIndex, starts its recording through RulesActivity and posts a
 * PlaybackStepRunnable for the recording's duration; the step advances currentIndex and calls
 * schedulePlayback again until the list ends. Tapping an item stops the chain, plays that item
 * and, if auto-play is on, resumes from the next one. The nested classes reach the fragment's
 * fields only through its static accessors, and handler and playRunnable hold the latest post so
 * that cancelPlayback can remove it.
 */
package app.rules2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import app.adapter.ExceptionsAdapter;
import app.model.RuleItem;
import app.model.RulesListHolder;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ScreenTracker;

public class RulesExceptionsFragment extends Fragment {

    public ImageView playButton;
    /**
     * Items shown and played. This stays null when no holder argument arrives, and a holder with
     * no list yields an empty one.
     */
    public ArrayList<RuleItem> exceptions;
    public String pronunciation;

    public ExceptionsAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * True while auto-play runs. It is restored from saved state, and each queued runnable checks
     * it before playing or scheduling anything.
     */
    public boolean isPlaying = false;
    public RulesActivity rulesActivity;
    /**
     * First visible row, recorded whenever scrolling settles and used to position the list when
     * auto-play is not running.
     */
    public int scrollPosition = 0;
    /**
     * Cleared while a tapped item plays, so further taps are ignored until AdvanceRunnable sets it
     * again.
     */
    public boolean inputEnabled = true;
    /**
     * One-shot guard for the begin button, so repeated taps hand over to the activity only once.
     */
    public boolean wordSpeakEnabled = true;

    /**
     * Index of the next item to play. It is restored from saved state and wrapped back to 0 when
     * playback passes the end.
     */
    public int currentIndex = 0;
    /**
     * The latest posted playback runnable and its handler, kept so that cancelPlayback can remove
     * the pending post.
     */
    public Runnable playRunnable;
    public Handler handler;
    /**
     * animating blocks a new slide while one runs; animatedPosition holds the state last slid to
     * and is reset to 0 when the slide ends.
     */
    public boolean animating = false;
    public int animatedPosition = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_info_exceptions, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // A Firebase Performance trace named RulesLearnExceptions covers setup from here through
        // bindViews.
        Trace learnExceptionsTrace = com.google.firebase.perf.FirebasePerformance.startTrace("RulesLearnExceptions");

        super.onViewCreated(view, savedInstanceState);
        rulesActivity = (RulesActivity) getActivity();
        // Play state and index are restored before bindViews, which resumes playback from them.
        if (savedInstanceState != null) {
            isPlaying = savedInstanceState.getBoolean("isPlayState");
            currentIndex = savedInstanceState.getInt("index");
        }
        if (getArguments() != null) {
            RulesListHolder holder = (RulesListHolder) getArguments().getSerializable("ExceptionsLearnObject");
            if (holder != null) {
                exceptions = holder.getExceptions();
                if (exceptions == null) {
                    exceptions = new ArrayList<RuleItem>();
                }
            }

            pronunciation = getArguments().getString("pronun");
        }

        bindViews(getActivity(), view);

        learnExceptionsTrace.stop();
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);


        // Hiding the page only clears the flag and resets the icon. The pending runnables see the
        // cleared flag and end the chain themselves.
        if (!(getContext() == null) && !(menuVisible)) {
            isPlaying = false;
            if (playButton != null) {
                playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_play_button));
            }
        }

        String.valueOf(isPlaying);
    }

    public void bindViews(final Context context, final View rootView) {
        final RelativeLayout container = rootView.findViewById(R.id.containerNoExc);
        final LinearLayout beginButton = rootView.findViewById(R.id.begin_btn);
        playButton = rootView.findViewById(R.id.play_list_btn);
        final TextViewCustom phoneticText = rootView.findViewById(R.id.phonetic_text);
        phoneticText.setText("/" + pronunciation + "/");
        recyclerView = rootView.findViewById(R.id.exceptions_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        if (exceptions != null) {
            adapter = new ExceptionsAdapter(context, exceptions);
            recyclerView.setAdapter(adapter);
            // Remembers the first visible row once scrolling goes idle (state 0), so a later bind
            // can scroll back there.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recycler, int newState) {
                    super.onScrollStateChanged(recycler, newState);
                    if (newState == 0 && recyclerView.getLayoutManager() != null) {
                        scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    }
                }
            });
            adapter.setOnItemClickListener(new ItemClickListener(this, context));
        }

        // With an empty or missing list, the placeholder container is shown, the play button and
        // list are hidden, and no play click handler is attached.
        if (exceptions == null || exceptions.isEmpty()) {
            container.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            ClickHelper clickPlay = new ClickHelper(playButton, true);
            clickPlay.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Starting scrolls to currentIndex, slides the button to its pause look and
                    // runs the first step at once. Stopping only clears the flag and slides back,
                    // leaving the queued runnables to end the chain.
                    if (!isPlaying) {
                        isPlaying = true;
                        recyclerView.smoothScrollToPosition(currentIndex);
                        slidePlayButton(context, 1);
                        schedulePlayback(context, 0);
                    } else {
                        isPlaying = false;
                        slidePlayButton(context, -1);
                    }
                    return false;
                }
            });
        }

        // Resuming after recreation moves one past the item that was playing, clamped to the last
        // index. For example, with 5 items and a saved index of 4, the index goes to 5 and is
        // clamped back to 4. Playback restarts after 500 ms.
        if (isPlaying) {
            currentIndex++;
            if (currentIndex >= exceptions.size()) {
                currentIndex = exceptions.size() - 1;
            }
            recyclerView.scrollToPosition(currentIndex);
            playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_pause_button));
            schedulePlayback(context, 500);
        } else {
            recyclerView.scrollToPosition(scrollPosition);
        }

        ClickHelper clickTraining = new ClickHelper(beginButton, true);
        clickTraining.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // The guard is cleared on the first tap, so later taps skip stopping auto-play and
                // calling the activity.
                if (wordSpeakEnabled) {
                    wordSpeakEnabled = false;
                    isPlaying = false;
                    rulesActivity.showProgress(false, 0);
                    rulesActivity.advanceToNextGame(-1, 0);
                    new ScreenTracker().setScreenName(RulesExceptionsFragment.this.getActivity(), "All Games - Alphabet Rules");
                }
                return false;
            }
        });
    }

    // Slides the play button sideways and back, swapping its background at the turn.
    public final void slidePlayButton(Context context, int state) {
        // Runs only when there is a button, no slide is in progress and the state differs from the
        // last one, so repeated start or stop requests during a slide are dropped.
        if (playButton != null && !animating && animatedPosition != state) {
            animating = true;
            // Moves horizontally by the button's own width; AppUtils.isNativeLanguageRtl picks the
            // sign.
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, (AppUtils.isNativeLanguageRtl(getContext())) ? -playButton.getMeasuredWidth() : playButton.getMeasuredWidth(), 0, 0, 0, 0);
            // The button moves out for 260 ms and back for one reversed repeat, 520 ms in total,
            // with no offset kept after it ends.
            animate.setDuration(260);
            animate.setFillAfter(false);
            animate.setRepeatCount(1);
            animate.setRepeatMode(Animation.REVERSE);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Resetting to 0 lets the next call with either state slide again.
                    animating = false;
                    animatedPosition = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // The background is swapped at the turning point, while the button is furthest
                    // out: state 1 shows pause and any other state shows play.
                    playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(context, state == 1 ? R.drawable.ic_pause_button : R.drawable.ic_play_button));
                }
            });
            playButton.startAnimation(animate);
            animatedPosition = state;
        }
    }

    /**
     * Checks the chain before posting its next step. If the flag is off or the index is outside
     * the list, playback ends, an index past the end wraps to 0 and the button slides back; for
     * example, 5 items and index 5 give index 0. Otherwise the list scrolls forward when the last
     * visible row is above currentIndex, and a fresh PlaybackRunnable is posted after the given
     * delay.
     */
    public final void schedulePlayback(Context context, long delay) {
        if (!isPlaying || currentIndex < 0 || currentIndex >= exceptions.size()) {
            isPlaying = false;
            if (currentIndex >= exceptions.size()) {
                currentIndex = 0;
            }
            if (playButton != null) {
                slidePlayButton(context, -1);
            }
            return;
        }

        if (recyclerView.getLayoutManager() != null && recyclerView != null) {
            // Holds the last visible position, so scrolling happens only when the target lies
            // below it.
            int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            if (firstVisible < currentIndex) {
                recyclerView.smoothScrollToPosition(currentIndex);
            }
        }

        // Stored in the fields so cancelPlayback can remove this post. Any earlier post is removed
        // first, so only one playback chain runs.
        cancelPlayback();
        handler = new Handler();
        playRunnable = new PlaybackRunnable(this, context);
        handler.postDelayed(playRunnable, delay);
    }

    @Override
    public void onDestroy() {
        // Removes the pending playback post and ends auto-play before the fragment goes away, so a
        // tapped item's pending step schedules nothing.
        isPlaying = false;
        cancelPlayback();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the play flag and index so that onViewCreated and bindViews can resume where
        // playback stood.
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPlayState", isPlaying);
        outState.putInt("index", currentIndex);
    }

    /**
     * Removes only the post held in the fields. AdvanceRunnable is posted through its own handler
     * and is not removed here.
     */
    public final void cancelPlayback() {
        if (handler != null && playRunnable != null) {
            handler.removeCallbacks(playRunnable);
        }
    }

    /**
     * Static accessors through which the nested listener and runnables read and change the
     * fragment. Each setter returns the value it assigned.
     */
    public static boolean setAnimating(RulesExceptionsFragment fragment, boolean value) {
        return fragment.animating = value;
    }

    public static int setAnimatedPosition(RulesExceptionsFragment fragment, int value) {
        return fragment.animatedPosition = value;
    }

    public static boolean isInputEnabled(RulesExceptionsFragment fragment) {
        return fragment.inputEnabled;
    }

    public static boolean setInputEnabled(RulesExceptionsFragment fragment, boolean value) {
        return fragment.inputEnabled = value;
    }

    public static ArrayList getExceptions(RulesExceptionsFragment fragment) {
        return fragment.exceptions;
    }

    public static ExceptionsAdapter getAdapter(RulesExceptionsFragment fragment) {
        return fragment.adapter;
    }

    public static void stopPlayback(RulesExceptionsFragment fragment) {
        fragment.cancelPlayback();
    }

    public static RulesActivity getRulesActivity(RulesExceptionsFragment fragment) {
        return fragment.rulesActivity;
    }

    public static int getCurrentIndex(RulesExceptionsFragment fragment) {
        return fragment.currentIndex;
    }

    public static int setCurrentIndex(RulesExceptionsFragment fragment, int value) {
        return fragment.currentIndex = value;
    }

    /**
     * Post-increment, so this returns the index as it was before being raised.
     */
    public static int incrementCurrentIndex(RulesExceptionsFragment fragment) {
        return fragment.currentIndex++;
    }

    public static boolean isPlaying(RulesExceptionsFragment fragment) {
        return fragment.isPlaying;
    }

    public static boolean setPlaying(RulesExceptionsFragment fragment, boolean value) {
        return fragment.isPlaying = value;
    }

    public static void scheduleNext(RulesExceptionsFragment fragment, Context context, long delay) {
        fragment.schedulePlayback(context, delay);
    }

    public static RecyclerView getRecyclerView(RulesExceptionsFragment fragment) {
        return fragment.recyclerView;
    }

    public static void slidePlayButtonFor(RulesExceptionsFragment fragment, Context context, int state) {
        fragment.slidePlayButton(context, state);
    }

    public static int setScrollPosition(RulesExceptionsFragment fragment, int value) {
        return fragment.scrollPosition = value;
    }

    public static boolean isWordSpeakEnabled(RulesExceptionsFragment fragment) {
        return fragment.wordSpeakEnabled;
    }

    public static boolean setWordSpeakEnabled(RulesExceptionsFragment fragment, boolean value) {
        return fragment.wordSpeakEnabled = value;
    }

    public static Handler getHandler(RulesExceptionsFragment fragment) {
        return fragment.handler;
    }

    public static Handler setHandler(RulesExceptionsFragment fragment, Handler value) {
        return fragment.handler = value;
    }

    public static Runnable getPlayRunnable(RulesExceptionsFragment fragment) {
        return fragment.playRunnable;
    }

    public static Runnable setPlayRunnable(RulesExceptionsFragment fragment, Runnable value) {
        return fragment.playRunnable = value;
    }

    public static ImageView getPlayButton(RulesExceptionsFragment fragment) {
        return fragment.playButton;
    }

    /**
     * Handles a tap on a row. It plays that item's recording and, once the recording ends, resumes
     * auto-play from the next item if auto-play is on.
     */
    public static class ItemClickListener implements ExceptionsAdapter.OnItemClickListener {
        public final RulesExceptionsFragment fragment;
        public final Context context;

        public ItemClickListener(RulesExceptionsFragment fragment, Context context) {
            this.fragment = fragment;
            this.context = context;
        }

        @Override
        public void onItemClick(View view, final int position) {
            // inputEnabled stays false until AdvanceRunnable runs, so taps made during a recording
            // are ignored.
            if (isInputEnabled(this.fragment)) {
                setInputEnabled(this.fragment, false);
                if (position >= 0 && position < getExceptions(this.fragment).size() && getAdapter(this.fragment) != null && getAdapter(this.fragment).getItemCount() > position) {
                    getAdapter(this.fragment).setActivePosition(position);
                }

                // Stops the auto-play chain so that no pending step fires while the tapped item
                // plays.
                stopPlayback(this.fragment);
                // The recording's duration sets how long the highlight and the input lock last
                // before AdvanceRunnable runs.
                long delay = getRulesActivity(this.fragment).playRecordAnimation(((RuleItem) getExceptions(this.fragment).get(position)).getFileName(), false, 0).getDuration();
                new Handler().postDelayed(new AdvanceRunnable(this, position), delay);
                // Without auto-play, the next play starts after the tapped item and wraps to 0.
                // For example, with 5 items, tapping item 4 sets currentIndex to 0.
                if (!isPlaying(this.fragment)) {
                    setCurrentIndex(this.fragment, position + 1);
                    if (getCurrentIndex(this.fragment) >= getExceptions(this.fragment).size()) {
                        setCurrentIndex(this.fragment, 0);
                    }
                }

            }
        }

        /**
         * Runs after a tapped item's recording. It clears the highlight, resumes auto-play from
         * position + 1 after 700 ms if auto-play is on, and re-enables taps; schedulePlayback ends
         * the chain if position + 1 is past the end.
         */
        public class AdvanceRunnable implements Runnable {
            public final int position;
            public final ItemClickListener listener;

            public AdvanceRunnable(ItemClickListener listener, int position) {
                this.listener = listener;
                this.position = position;
            }

            @Override
            public void run() {
                if (getAdapter(this.listener.fragment) != null && getAdapter(this.listener.fragment).getItemCount() > getCurrentIndex(this.listener.fragment)) {
                    getAdapter(this.listener.fragment).setActivePosition(-1);
                }

                if (isPlaying(this.listener.fragment)) {
                    setCurrentIndex(this.listener.fragment, this.position + 1);
                    scheduleNext(this.listener.fragment, this.listener.context, 700);
                }

                setInputEnabled(this.listener.fragment, true);
            }
        }
    }

    /**
     * One playback step: plays the item at currentIndex and posts a PlaybackStepRunnable for the
     * recording's duration. If auto-play was turned off in the meantime, it clears the highlight
     * and slides the button back. An index outside the list is reset to 0 without playing
     * anything.
     */
    public static class PlaybackRunnable implements Runnable {
        @Override
        public void run() {
            if (getCurrentIndex(this.fragment) >= 0 && getCurrentIndex(this.fragment) < getExceptions(this.fragment).size()) {
                if (RulesExceptionsFragment.isPlaying(this.fragment)) {
                    if (getAdapter(this.fragment) != null && getAdapter(this.fragment).getItemCount() > getCurrentIndex(this.fragment)) {
                        getAdapter(this.fragment).setActivePosition(getCurrentIndex(this.fragment));
                    }

                    RuleItem currentModel = (RuleItem) getExceptions(this.fragment).get(getCurrentIndex(this.fragment));
                    int fileName = currentModel.getFileName();
                    long delay = getRulesActivity(this.fragment).playRecordAnimation(fileName, false, 0).getDuration();
                    // Stored in the fragment fields, replacing the handler that posted this
                    // runnable, so cancelPlayback can still remove the pending step.
                    RulesExceptionsFragment.setHandler(this.fragment, new Handler());
                    RulesExceptionsFragment.setPlayRunnable(this.fragment, new PlaybackStepRunnable(this, delay));
                    Handler playbackHandler = RulesExceptionsFragment.getHandler(this.fragment);
                    Runnable step = RulesExceptionsFragment.getPlayRunnable(this.fragment);
                    playbackHandler.postDelayed(step, delay);
                } else {
                    if (getAdapter(this.fragment) != null && getAdapter(this.fragment).getItemCount() > getCurrentIndex(this.fragment)) {
                        getAdapter(this.fragment).setActivePosition(-1);
                    }

                    setPlaying(this.fragment, false);
                    if (getPlayButton(this.fragment) != null) {
                        slidePlayButtonFor(this.fragment, this.context, -1);
                    }
                }

            } else {
                setCurrentIndex(this.fragment, 0);
            }
        }

        /**
         * Runs when a recording ends. It clears the highlight, then either scrolls and advances to
         * the next item or, at the end of the list, resets the index to 0 and stops.
         */
        public class PlaybackStepRunnable implements Runnable {

            @Override
            public void run() {
                if (getAdapter(this.playback.fragment) != null && getAdapter(this.playback.fragment).getItemCount() > getCurrentIndex(this.playback.fragment)) {
                    getAdapter(this.playback.fragment).setActivePosition(-1);
                }

                if (RulesExceptionsFragment.isPlaying(this.playback.fragment)) {
                    if (getRecyclerView(this.playback.fragment) != null) {
                        getRecyclerView(this.playback.fragment).smoothScrollToPosition(getCurrentIndex(this.playback.fragment));
                    }

                    RulesExceptionsFragment.incrementCurrentIndex(this.playback.fragment);
                    if (getCurrentIndex(this.playback.fragment) < getExceptions(this.playback.fragment).size()) {
                        // Waits one and a half times the finished recording's length before the
                        // next one; for example, a 1000 ms recording gives a 1500 ms pause.
                        scheduleNext(this.playback.fragment, this.playback.context, (long) (this.delay * 1.5));
                    } else {
                        setCurrentIndex(this.playback.fragment, 0);
                        setPlaying(this.playback.fragment, false);
                        if (getPlayButton(this.playback.fragment) != null) {
                            slidePlayButtonFor(this.playback.fragment, this.playback.context, -1);
                        }
                    }
                } else if (getPlayButton(this.playback.fragment) != null) {
                    slidePlayButtonFor(this.playback.fragment, this.playback.context, -1);
                }

            }

            public PlaybackStepRunnable(PlaybackRunnable playback, long delay) {
                this.playback = playback;
                this.delay = delay;
            }

            /**
             * The step that posted this one, which gives access to the fragment and context, and
             * the recording length in ms that sets the next pause.
             */
            public final PlaybackRunnable playback;
            public final long delay;
        }

        public PlaybackRunnable(RulesExceptionsFragment fragment, Context context) {

            this.fragment = fragment;
            this.context = context;
        }

        public final RulesExceptionsFragment fragment;
        public final Context context;
    }

}
