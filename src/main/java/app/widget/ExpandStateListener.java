package app.widget;

/**
 * The steps of an expandable layout's move, in order: before it opens, when the opening starts and
 * ends; before it closes, when the closing starts and ends.
 */
public interface ExpandStateListener {
    void onPreOpen();

    void onOpenStart();

    void onOpenEnd();

    void onPreClose();

    void onCloseStart();

    void onCloseEnd();
}
