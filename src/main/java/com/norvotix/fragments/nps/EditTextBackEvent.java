/*
 * An edit field that reports the back key to an optional listener before the input method sees it,
 * passing itself and its current text as a string.
 */
package com.norvotix.fragments.nps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText
{
    public OnImeBackListener imeBackListener;

    public EditTextBackEvent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Only the key-up half of a press triggers the callback, so one back press calls the
            // listener once; a null listener is simply skipped.
            if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null)
            {
                imeBackListener.onImeBack(EditTextBackEvent.this, getText().toString());
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener)
    {
        imeBackListener = listener;
    }

    public interface OnImeBackListener
    {
        void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
