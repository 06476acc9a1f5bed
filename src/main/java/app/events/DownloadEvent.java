package app.events;

/**
 * EventBus message for the learn pages. appId is the page (1 alphabet, 2 words, 3 phrases), type
 * what to do: 101 reload, 102 queue itemId, 103 post the queued ids, 104/105 show/hide the sync
 * loader, 106 scroll to the top.
 */
public class DownloadEvent {

    public int appId;
    public int type;
    public int itemId;
    public boolean sync;

    public DownloadEvent(int appId, int type) {
        this.appId = appId;
        this.type = type;
    }

    public DownloadEvent(int appId, int type, int itemId) {
        this(appId, type);
        this.itemId = itemId;
    }

    public DownloadEvent(int appId, int type, boolean sync) {
        this(appId, type);
        this.sync = sync;
    }

    public int getAppId() {
        return appId;
    }

    public int getType() {
        return type;
    }

    public int getItemId() {
        return itemId;
    }

    public boolean isSync() {
        return sync;
    }
}
