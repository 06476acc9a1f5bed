package app.favorites;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.db.course.FavoritesRepository;

/**
 * A node of a favourite list: a group (type 1) with its children, or a word (2) or phrase (3) with
 * its text, translation and answers. Each node knows the table of the favourite it lives in and
 * that favourite's type (1 my favourites, 2 a list of the user's, 3 a list shared with the user).
 * A node with no table and no id stands for the list of all favourites. The screens read the same
 * values under several names.
 */
public class FavoriteItem implements Serializable {
    public String tableName;
    public int favoriteType;
    public int typeId;
    public int itemId;
    public String name;
    public String translation;
    public float[] progressValues = new float[2];
    public int order;
    public int lastAnswer;
    public int cycle;
    public long timestamp;
    public ArrayList<FavoriteItem> children = new ArrayList<>();
    public boolean selected;

    public FavoriteItem() {
    }

    /**
     * A group without its children.
     */
    public FavoriteItem(String tableName, int favoriteType, int typeId, int itemId, String name, int order) {
        this.tableName = tableName;
        this.favoriteType = favoriteType;
        this.typeId = typeId;
        this.itemId = itemId;
        this.name = name;
        this.order = order;
    }

    /**
     * A word or phrase: its text in the course language and its translation.
     */
    public FavoriteItem(String tableName, int favoriteType, int typeId, int itemId, String name, String translation, int order, int lastAnswer, int cycle, long timestamp) {
        this(tableName, favoriteType, typeId, itemId, name, order);
        this.translation = translation;
        this.lastAnswer = lastAnswer;
        this.cycle = cycle;
        this.timestamp = timestamp;
    }

    /**
     * A group with its progress (answered share, share not due for review) and its children.
     */
    public FavoriteItem(String tableName, int favoriteType, int typeId, int itemId, String name, float[] progressValues, int order, ArrayList<FavoriteItem> children) {
        this(tableName, favoriteType, typeId, itemId, name, order);
        this.progressValues = progressValues;
        setChildren(children);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTable() {
        return tableName;
    }

    public String getKey() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getFavoriteType() {
        return favoriteType;
    }

    public int getTableType() {
        return favoriteType;
    }

    public int getKind() {
        return favoriteType;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getType() {
        return typeId;
    }

    public int getViewType() {
        return typeId;
    }

    public void setType(int typeId) {
        this.typeId = typeId;
    }

    public boolean isGroup() {
        return typeId == 1;
    }

    /**
     * The top group of a favourite.
     */
    public boolean isRoot() {
        return typeId == 1 && itemId == 1;
    }

    /**
     * The top group of my favourites, the list the stars of the dictionary fill.
     */
    public boolean isHighlighted() {
        return isRoot() && favoriteType == 1;
    }

    public int getItemId() {
        return itemId;
    }

    public int getId() {
        return itemId;
    }

    public int getCourseId() {
        return itemId;
    }

    public void setId(int itemId) {
        this.itemId = itemId;
    }

    public void setGroupId(int itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A word's or phrase's text in the course language.
     */
    public String getSubtitle() {
        return name;
    }

    /**
     * A word's or phrase's translation.
     */
    public String getParentName() {
        return translation;
    }

    public float[] getProgressValues() {
        return progressValues;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getLastAnswer() {
        return lastAnswer;
    }

    public int getCycle() {
        return cycle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<FavoriteItem> getChildren() {
        return children;
    }

    public ArrayList<FavoriteItem> getItems() {
        return children;
    }

    public void setChildren(ArrayList<FavoriteItem> children) {
        this.children = children != null ? children : new ArrayList<FavoriteItem>();
    }

    public void setItems(ArrayList<FavoriteItem> children) {
        setChildren(children);
    }

    public void addAll(ArrayList<FavoriteItem> items) {
        children.addAll(items);
    }

    /**
     * Refills the children in place, so adapters holding the list show the new items.
     */
    public void replaceItems(ArrayList<FavoriteItem> items) {
        children.clear();
        children.addAll(items);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Every word and phrase below this group, at any depth: {type (2 or 3), id, last answer}.
     */
    public ArrayList<int[]> getDescendantRefs(Context context) {
        return new FavoritesRepository(context).getItemRefs(tableName, itemId);
    }

    public ArrayList<int[]> getWordList(Context context) {
        return getDescendantRefs(context);
    }
}
