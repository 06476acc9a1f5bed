package app.model4;

/**
 * One entry of a game list: the app it belongs to (1 alphabet, 2 words, 3 phrases), its id (a game
 * id, or a topic id in topic lists) and its name.
 */
public class LessonItem {
    public int appId;
    public int id;
    public String name;

    public LessonItem(int appId, int id, String name) {
        this.appId = appId;
        this.id = id;
        this.name = name;
    }

    public int getAppId() {
        return appId;
    }

    public int getId() {
        return id;
    }

    public int getGameId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
