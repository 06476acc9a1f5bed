package app.util;

public class ButtonsController {
}
