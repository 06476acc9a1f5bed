package params;

import java.util.ArrayList;

/**
 * What a question load works on: the app (2 words, 3 phrases) and the items as {app, id, 0}
 * triples.
 */
public class LoadParams {
    public int appType;
    public ArrayList<int[]> pairs;

    public LoadParams(int appType, ArrayList<int[]> pairs) {
        this.appType = appType;
        this.pairs = pairs;
    }

    /**
     * Items of both apps, as for a favourite list.
     */
    public LoadParams(ArrayList<int[]> pairs) {
        this.pairs = pairs;
    }

    public int getAppType() {
        return appType;
    }

    public ArrayList<int[]> getPairs() {
        return pairs;
    }
}
