package com.norvotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.norvotix.activities.FreshApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import events.GameEvent;

/**
 * The hands-free player's media service (the hands-free screen itself needs a course
 * subscription): the media buttons drive what the hands-free cards poll (next / previous, play and
 * pause, the headset button toggling) and the session's playback state; stop ends the hands-free
 * game (GameEvent 5).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private final List<Integer> gameEvents = new ArrayList<>();

    @Subscribe
    public void onGameEvent(GameEvent event) {
        gameEvents.add(event.getType());
    }

    @Test
    public void mediaButtonsDriveTheHandsFreePlayback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        EventBus.getDefault().register(this);
        try {
            press(service, KeyEvent.KEYCODE_MEDIA_NEXT);
            assertTrue(AppPreferences.isHandsFreePlayNext(context));
            press(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            assertTrue(AppPreferences.isHandsFreePlayPrev(context));

            press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
            assertFalse(AppPreferences.isHandsFreePlayState(context));
            assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
            press(service, KeyEvent.KEYCODE_HEADSETHOOK);
            assertTrue(AppPreferences.isHandsFreePlayState(context));
            press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
            press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
            assertTrue(AppPreferences.isHandsFreePlayState(context));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));

            press(service, KeyEvent.KEYCODE_MEDIA_STOP);
            assertFalse(AppPreferences.isHandsFreePlayState(context));
            assertEquals(List.of(5), gameEvents);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * A press (down and up) as the media session hands it to its callback. (Robolectric's framework
     * session does not carry a controller's button to the session, so the callback is taken from it.)
     */
    private static void press(MediaPlayerService service, int key) throws Exception {
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method getCallback = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImpl").getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(impl.get(service.mediaSession));
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key))));
            FreshApp.settle();
        }
    }

    private static int state(MediaPlayerService service) {
        return service.mediaSession.getController().getPlaybackState().getState();
    }
}
