package app.favorite;

public class FavoriteItem {
}
