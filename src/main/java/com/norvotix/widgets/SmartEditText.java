/*
 * EditText that tells the rest of the app about the back key: on back key release, before the
 * input method handles it, it posts GameEvent(1) on the default EventBus.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import org.greenrobot.eventbus.EventBus;

import events.GameEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SmartEditText extends androidx.appcompat.widget.AppCompatEditText {

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Every pre-IME key is recorded as a Crashlytics custom key.
        FirebaseCrashlytics.getInstance().setCustomKey("dpfmsdksfgd", "" + keyCode + " " + event.getAction());
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            EventBus.getDefault().post(new GameEvent(1));
        }

        // Returning false lets the IME and the view still handle the key.
        return false;
    }
}
