package auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Results are SafeParcelable, so they can be written to a Parcel.
 */
public interface AuthResult extends SafeParcelable {
  /** Returns additional information about the user. */
  AdditionalUserInfo getAdditionalUserInfo();

  /**
   * Returns the signed in user.
   */
  UserProfile getUser();
}
