/*
 * Parcelable sign-in extras: a new-user flag and a profile map.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.Map;

public interface AdditionalUserInfo extends SafeParcelable {
  boolean isNewUser();

  Map<String, Object> getProfile();
}
