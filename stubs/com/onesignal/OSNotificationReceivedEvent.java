// Stand-in (not the real OneSignal SDK): a push that arrived; the app's handler completes it with the
// notification to show, or with null to show nothing.
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    private boolean completed;
    private OSNotification shown;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public synchronized void complete(OSNotification notificationToShow) {
        if (!completed) {
            completed = true;
            shown = notificationToShow;
        }
    }

    /** Whether the handler completed the event, and with which notification (null: not shown). */
    public synchronized boolean isCompleted() {
        return completed;
    }

    public synchronized OSNotification getShownNotification() {
        return shown;
    }
}
