package favorites;

public class FavoriteItem2 {
}
