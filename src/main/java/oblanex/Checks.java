package oblanex;

public final class Checks {
  /**
   * Returns reference unchanged when it is non-null. message is cast to String, so it must be a
   * String or null.
   */
  public static Object requireNonNull(Object reference, Object message) {
    if (reference != null) {
      return reference;
    }
    throw new NullPointerException((String) message);
  }

  public static void checkState(boolean expression, Object message) {
    if (!expression) {
      throw new IllegalStateException(String.valueOf(message));
    }
  }

}
