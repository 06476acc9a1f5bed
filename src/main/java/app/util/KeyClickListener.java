package app.util;

import android.content.Context;
import android.view.View;

/**
 * Tap handling for one key of an on-screen keyboard: the key shows the usual pressed state
 * (ClickHelper) and each tap is handed to the callback.
 */
public class KeyClickListener {

    public interface Callback {
        void onKeyClick(View v);
    }

    public final Context context;
    public final View view;

    public KeyClickListener(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public KeyClickListener setCallback(final Callback callback) {
        new ClickHelper(view, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (callback != null) {
                    callback.onKeyClick(v);
                }
                return false;
            }
        });
        return this;
    }
}
