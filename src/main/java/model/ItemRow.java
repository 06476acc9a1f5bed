package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of subtopic cells; the type is the number of cells in the row (1 to 3).
 */
public class ItemRow implements Serializable {

    public final int type;
    public final ArrayList<ItemModel> models;

    public ItemRow(int type, ArrayList<ItemModel> models) {
        this.type = type;
        this.models = models;
    }

    public int getType() {
        return type;
    }

    public ArrayList<ItemModel> getModels() {
        return models;
    }

    public ArrayList<ItemModel> getItems() {
        return models;
    }

    public ArrayList<ItemModel> getSubtopics() {
        return models;
    }
}
