package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Base class for auth credentials like {@link PhoneAuthCredential}.
 */
public abstract class AuthCredential extends AbstractSafeParcelable {

  /** Returns the provider id, such as "phone". */
  public abstract String getProvider();

  /**
   * The credentials shown build a fresh object through their constructor, so the copy re-runs the
   * argument checks.
   */
  public abstract AuthCredential copy();
}
