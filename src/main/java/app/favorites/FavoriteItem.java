package app.favorites;

public class FavoriteItem {
}
