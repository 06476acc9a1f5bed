/*
 * Plays app audio and short feedback sounds and reports sound durations, holding the Context only
 * weakly so a lost context turns calls into no-ops, zero durations or error reports. playSound
 * uses MediaPlayer through playEffect on API 23 and later, and an ExoPlayer stream below that,
 * optionally after a Handler delay. It reports prepared, completion and error events with the
 * sound id to the one Callback set through setListeners. Each playSound calls releasePlayers
 * first, so one effect or stream plays at a time, while playFeedback keeps its own MediaPlayer
 * that releasePlayers does not touch.
 */
package app.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoundPlayer {

    /**
     * A weak reference, so the player does not keep an Activity alive; every method checks it
     * before use.
     */
    private final WeakReference<Context> contextRef;
    private MediaPlayer effectPlayer, feedbackPlayer;
    private ExoPlayer streamPlayer;
    private Listeners listeners;

    private Handler handler;
    /**
     * The delayed start scheduled by playSound; releasePlayers removes it so a cancelled sound
     * never starts later.
     */
    private Runnable pendingTask;

    /**
     * Duration in milliseconds of the last sound requested through playSound, or 0 when nothing
     * was started.
     */
    private long lastDuration = 0;

    public SoundPlayer(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Returns 0 when the context is gone or the URI lookup throws.
     */
    public long getResourceDuration(int soundId, int appType) {
        int out = 0;
        if (contextRef.get() != null) {
            try {
                out = readDuration(AssetFiles.getSoundUri(contextRef.get(), appType, soundId));
            } catch (Exception e) {

            }
        }
        return out;
    }

    public long getUriDuration(int soundId, int appType, int courseId) {
        int out = 0;
        if (contextRef.get() != null) {
            try {
                out = readDuration(AssetFiles.getAudioUriForIndex(contextRef.get(), appType, soundId, courseId));
            } catch (Exception e) {

            }
        }
        return out;
    }

    /**
     * Reads the duration metadata in milliseconds; a missing file, missing metadata or unparsable
     * value yields 0.
     */
    public int readDuration(Uri uri) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(contextRef.get(), uri);
            return Integer.parseInt(
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            );
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Creates the holder lazily so setListeners can fill it; the playback callbacks check for null
     * instead.
     */
    private Listeners getListeners() {
        if (listeners != null) {
            return listeners;
        } else {
            listeners = new Listeners();
            return listeners;
        }
    }

    /**
     * soundId is passed on to playSound, so a soundId of 0 reports an error instead of playing.
     * Playback starts without delay.
     */
    public long play(int appType, int soundId, float speed) {

        if (contextRef.get() != null) {
            return playSound(AppUtils.getLanguageId2(contextRef.get()), appType, null, soundId, speed, 0);
        }

        return 0;
    }

    /**
     * Returns the expected duration in milliseconds; the sound itself starts after delay
     * milliseconds, or at once when delay is 0.
     */
    public long playSound(final int courseId, final int appType, final String prefix, final int soundId, final float speed, long delay) {
        lastDuration = 0;

        // When soundId is 0 or the context is lost, an error is reported and nothing plays.
        if (soundId == 0 || contextRef.get() == null) {
            if (listeners != null && listeners.errorListener != null) {
                listeners.errorListener.onError(soundId);
            }
        } else {
            // Stops any current effect or stream and cancels a pending delayed start before
            // starting the new one.
            releasePlayers();
            // The volume event is posted only for immediate playback with an appType other than 1.
            if (delay == 0 && appType != 1) {
                EventBus.getDefault().post(new VolumeEvent(1));
            }

            // A null URI leaves nothing playing, reports no error, and returns 0.
            Uri uri = AssetFiles.getAudioUri(contextRef.get(), courseId, appType, prefix, soundId);
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //MediaPlayer PlaybackParams need API 23
                    if (delay > 0) {
                        // new Handler() binds to the calling thread's Looper, so playSound must
                        // run on a thread that has one, usually the main thread.
                        handler = new Handler();
                        pendingTask = new Runnable() {
                            public void run() {
                                playEffect(soundId, uri, speed);
                            }
                        };
                        handler.postDelayed(pendingTask, delay);
                    } else {
                        playEffect(soundId, uri, speed);
                    }
                    // Reported at least 1000 ms: a 400 ms clip reports 1000, and an unreadable one
                    // reports 1000 too.
                    lastDuration = Math.max(1000, readDuration(uri));
                } else { //Exo
                    try {
                        releasePlayers();
                        // releasePlayers has just set streamPlayer to null, so a new player with a
                        // fresh listener is built for each call; speed applies with normal pitch.
                        if (streamPlayer == null) {
                            streamPlayer = new ExoPlayer.Builder(contextRef.get())
                                    .setTrackSelector(new DefaultTrackSelector(contextRef.get()))
                                    .build();
                            streamPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1f));
                            streamPlayer.addListener(new Player.Listener() {
                                @Override
                                public void onPlayerError(PlaybackException error) {
                                    if (listeners != null && listeners.errorListener != null) {
                                        listeners.errorListener.onError(soundId);
                                    }
                                }

                                @Override
                                public void onPlaybackStateChanged(int playbackState) {
                                    if (playbackState == Player.STATE_ENDED) {
                                        if (listeners != null && listeners.completionListener != null) {
                                            listeners.completionListener.onCompletion2(soundId);
                                        }
                                    }
                                }
                            });
                        }

                        final DataSpec dataSpec = new DataSpec(uri);
                        final FileDataSource fileDataSource = new FileDataSource();
                        // The file is opened here, so a missing file throws into the catch below
                        // before anything is prepared. The factory hands this same source to
                        // the extractor, which opens it again.
                        fileDataSource.open(dataSpec);
                        fileDataSource.close();
                        DataSource.Factory factory = new DataSource.Factory() {
                            @Override
                            public DataSource createDataSource() {
                                return fileDataSource;
                            }
                        };
                        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory())
                                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));

                        streamPlayer.setMediaSource(videoSource);
                        streamPlayer.prepare();
                        // Playback starts and the prepared callback fires after delay
                        // milliseconds, even when delay is 0, because the task is always posted.
                        handler = new Handler();
                        pendingTask = new Runnable() {
                            public void run() {
                                if (streamPlayer != null) {
                                    streamPlayer.setPlayWhenReady(true);
                                }
                                if (listeners != null && listeners.preparedListener != null) {
                                    listeners.preparedListener.onPrepared2(soundId);
                                }
                            }
                        };
                        handler.postDelayed(pendingTask, delay);

                        // Unlike the MediaPlayer branch, this duration is not raised to 1000 and
                        // may be 0.
                        lastDuration = readDuration(uri);
                    } catch (Exception e) {
                        // Any failure while building or preparing the stream reports an error for
                        // this soundId.
                        if (listeners != null && listeners.errorListener != null) {
                            listeners.errorListener.onError(soundId);
                        }
                    }
                }
            }
        }
        return lastDuration;
    }

    /**
     * Only runs on API 23 and later, where PlaybackParams can set the playback speed.
     */
    private void playEffect(final int soundId, final Uri uri, final float speed) {
        if (contextRef.get() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    effectPlayer = new MediaPlayer();
                    effectPlayer.setDataSource(contextRef.get(), uri);
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(speed);
                    effectPlayer.setPlaybackParams(params);

                    if (effectPlayer != null) {
                        // prepare() blocks until the source is ready, so a read failure throws
                        // into the catch below.
                        effectPlayer.prepare();
                        effectPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                if (listeners != null && listeners.preparedListener != null) {
                                    listeners.preparedListener.onPrepared2(soundId);
                                }
                            }
                        });

                        effectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // The player releases itself when it finishes; the completion
                                // callback then reports the sound id.
                                mp.release();
                                if (listeners != null && listeners.completionListener != null) {
                                    listeners.completionListener.onCompletion2(soundId);
                                }
                            }
                        });

                        effectPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                Log.e("+++", "onError " + what + " " + extra);
                                effectPlayer = null;
                                if (listeners != null && listeners.errorListener != null) {
                                    listeners.errorListener.onError(soundId);
                                }
                                // Returning false makes MediaPlayer also call the completion
                                // listener, which releases the player after the error is reported.
                                return false;
                            }
                        });
                    }
                } catch (IOException | IllegalStateException | NullPointerException | SecurityException e) {
                    if (listeners != null && listeners.errorListener != null) {
                        listeners.errorListener.onError(soundId);
                    }
                }
            }
        }
    }

    /**
     * result 0 to 3 picks one of four raw resources; any other value plays nothing and returns
     * false.
     */
    public boolean playFeedback(int result) {
        boolean out = false;
        Uri uri = null;

        if (contextRef.get() != null) {
            try {

                switch (result) {
                    case 0:
                        uri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/" + "wrong");
                        break;
                    case 1:
                        uri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/" + "correct");
                        break;
                    case 2:
                        uri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/" + "wingame");
                        break;
                    case 3:
                        uri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/" + "failgame");
                        break;
                }

                if (uri != null) {
                    // Only one feedback sound plays at a time; a new one cuts the previous one
                    // off.
                    if (feedbackPlayer != null) {
                        feedbackPlayer.release();
                    }
                    // If create returns null, the next call throws and the catch makes the method
                    // return false.
                    feedbackPlayer = MediaPlayer.create(contextRef.get(), uri);
                    feedbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            // The field is cleared only if no newer feedback player has replaced
                            // this one.
                            if (feedbackPlayer == mp) {
                                feedbackPlayer = null;
                            }
                        }
                    });
                    feedbackPlayer.start();
                    out = true;
                }
            } catch (Exception e) {
            }
        }

        return out;
    }

    /**
     * One callback receives all three kinds of events; passing a new one replaces the previous
     * callback.
     */
    public void setListeners(final Callback listener) {

        getListeners().preparedListener = listener;
        getListeners().completionListener = listener;
        getListeners().errorListener = listener;
    }

    /**
     * Leaves feedbackPlayer alone, so feedback sounds keep playing across playSound calls.
     */
    public void releasePlayers() {
        if (effectPlayer != null) {
            effectPlayer.release();
            effectPlayer = null;
        }
        if (streamPlayer != null) {
            streamPlayer.release();
            streamPlayer = null;
        }
        if (handler != null && pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            handler = null;
            pendingTask = null;
        }
    }

    public long getLastDuration() {
        return lastDuration;
    }

    /**
     * Returns the same value as getLastDuration.
     */
    public long getDuration() {
        return lastDuration;
    }

    /**
     * Each method receives the id of the sound. This class ignores the boolean results.
     */
    public interface Callback {

        boolean onCompletion2(int soundId);

        boolean onPrepared2(int soundId);

        boolean onError(int soundId);
    }

    private static class Listeners {

        private Callback preparedListener;
        private Callback completionListener;
        private Callback errorListener;

    }
}
