package app.menu;

public class OptionsMenuFragment {
}
