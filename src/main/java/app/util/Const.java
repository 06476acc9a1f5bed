package app.util;

/**
 * Fixed values of the app.
 */
public class Const {

    // the least time between two updates (AppUtils.isUpdateDue): one day, in ms
    public static final Integer UPDATE_INTERVAL = 24 * 60 * 60 * 1000;
}
