/*
 * Forwards each message delivered to this handler to a callback kept in a lazily created holder.
 * Messages that arrive before any callback is set are dropped.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {

    public CallbackHolder holder;

    public interface MessageCallback {

        boolean onMessage(Message msg);
    }

    public static class CallbackHolder {
        public MessageCallback callback;

    }

    public final CallbackHolder getHolder() {
        if (holder == null)
            holder = new CallbackHolder();
        return holder;
    }

    public void setCallback(MessageCallback value) {

        getHolder().callback = value;
    }

    @Override
    public void handleMessage(Message msg) {

        if (holder != null)
            holder.callback.onMessage(msg);

    }

}
