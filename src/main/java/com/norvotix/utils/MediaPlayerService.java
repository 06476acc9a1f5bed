/*
 * Keeps a media session alive so hardware and headset media buttons reach the app, turning each
 * press into hands-free state stored in AppPreferences and into the session's advertised playback
 * state. On creation it builds and activates the session, requests music audio focus and starts in
 * the playing state; on destruction it abandons that focus and releases the session. Button
 * intents delivered through onStartCommand are passed to the session, which calls the callback's
 * onMediaButtonEvent. The browser side exposes a root named after the app and answers child
 * requests with null.
 */
package com.norvotix.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.norvotix.french6000.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import events.GameEvent;

import app.util.AppPreferences;

public class MediaPlayerService extends MediaBrowserServiceCompat
{
    public MediaSessionCompat mediaSession;
    /**
     * Kept so onDestroy can abandon focus with the same listener it was requested with; null when
     * no audio manager was available.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, MediaPlayerService.class.getSimpleName());
        // Both flags ask the session to receive media button and transport control callbacks.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent)
            {
                KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Intents without a key event are swallowed as handled.
                if (keyEvent == null)
                    return true;

                // Only ACTION_DOWN is acted on, so a press and its release update state once.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyEvent.getKeyCode())
                    {
                        // Next, previous and headset hook only change preferences and leave the
                        // session state as is; pause and stop both set the session to paused and
                        // playing off, and stop also posts GameEvent 5.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            AppPreferences.setHandsFreePlayNext(getApplicationContext());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            AppPreferences.setHandsFreePlayPrev(getApplicationContext());
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            AppPreferences.toggleHandsFreePlayState(getApplicationContext());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            updatePlaybackState(MediaPlayerService.this, PlaybackStateCompat.STATE_PAUSED);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            updatePlaybackState(MediaPlayerService.this, PlaybackStateCompat.STATE_PAUSED);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                            EventBus.getDefault().post(new GameEvent(5));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            updatePlaybackState(MediaPlayerService.this, PlaybackStateCompat.STATE_PLAYING);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), true);
                            break;
                    }
                }

                // Every button intent is marked handled and super is never called, so button
                // presses never reach onPlay(), onPause() or onStop() below.
                return true;
            }

            @Override
            public void onPlay()
            {
                super.onPlay();
                updatePlaybackState(MediaPlayerService.this, PlaybackStateCompat.STATE_PLAYING);
            }

            @Override
            public void onPause()
            {
                super.onPause();
                updatePlaybackState(MediaPlayerService.this, PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop()
            {
                super.onStop();
                updatePlaybackState(MediaPlayerService.this, PlaybackStateCompat.STATE_STOPPED);
            }
        });

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            audioFocusListener = (focusChange) -> {
                onAudioFocusChange(focusChange);
            };

            // Focus is asked for music with a long-term gain.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // The session advertises playing before it is activated, so its first published state is
        // playing.
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        mediaSession.setActive(true);
    }

    private void onAudioFocusChange(int focusChange)
    {
        // Only a transient loss and a regained focus change the stored play state; a permanent or
        // duckable loss leaves it unchanged.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                AppPreferences.setHandsFreePlayState(getApplicationContext(), true);
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The listener is non-null only when focus was requested in onCreate, so focus is
        // abandoned only in that case.
        if (audioFocusListener != null)
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
            {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        if (mediaSession != null)
            mediaSession.release();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
        // Lets media button intents sent to the service reach the session callback above.
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    public final void setPlaybackState(int newPlayerState)
    {
        PlaybackStateCompat.Builder pstateBuilder = new PlaybackStateCompat.Builder();

        // Advertised actions follow the state: playing offers pause, paused offers play, and any
        // other state, such as STATE_STOPPED, offers only stop; the first two also offer
        // play-pause.
        switch (newPlayerState)
        {
            case PlaybackStateCompat.STATE_PLAYING:
                pstateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                pstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
                break;
            default:
                pstateBuilder.setActions(PlaybackStateCompat.ACTION_STOP);
                break;
        }

        // Position is reported as unknown, with a playback speed of 1.
        pstateBuilder.setState(newPlayerState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        mediaSession.setPlaybackState(pstateBuilder.build());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // A non-null root lets any client connect; the root id is the app name string and no
        // extras are sent.
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        result.sendResult(null);
    }

    /**
     * Static helper the session callback uses to reach setPlaybackState on the service.
     */
    public static void updatePlaybackState(MediaPlayerService service, int state)
    {
        service.setPlaybackState(state);
    }
}
