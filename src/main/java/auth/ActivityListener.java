package auth;

import android.app.Activity;

/**
 * Holds no state; subclasses supply onActivityReady.
 */
public abstract class ActivityListener {
  /**
   * Executes the primary action of the callback
   *
   * @param activity the activity passed by the caller
   */
  public abstract void onActivityReady(Activity activity);
}
