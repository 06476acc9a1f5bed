package oblanex;

public final class Checks {
  /**
   * Returns obj unchanged when it is non-null. obj2 is cast to String, so it must be a String or
   * null.
   */
  public static Object requireNonNull(Object obj, Object obj2) {
    if (obj != null) {
      return obj;
    }
    throw new NullPointerException((String) obj2);
  }

  public static void checkState(boolean z, Object obj) {
    if (!z) {
      throw new IllegalStateException(String.valueOf(obj));
    }
  }

}
