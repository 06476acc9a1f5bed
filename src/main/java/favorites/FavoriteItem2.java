package favorites;

/**
 * One favourite of the current user and course: the name of its table ("f_" and its id), its type
 * (1 my favourites, 2 a list of the user's, 3 a list shared with the user) and its order.
 */
public class FavoriteItem2 {
    public String id;
    public int type;
    public int order;

    public FavoriteItem2(String id, int type, int order) {
        this.id = id;
        this.type = type;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public String getTableName() {
        return id;
    }

    public String getFavoriteId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    /**
     * 1 for my favourites, the list the dictionary's stars fill.
     */
    public int getSelected() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrderId(int order) {
        this.order = order;
    }
}
