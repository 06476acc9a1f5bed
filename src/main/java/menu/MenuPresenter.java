package menu;

public class MenuPresenter {
}
