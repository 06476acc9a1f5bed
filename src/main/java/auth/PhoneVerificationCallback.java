/*
 * Success needs a non-null token and user and caches the token on the user before
 * updateCurrentUser receives them, so the stored user already carries that token.
 */
package auth;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import androidx.annotation.VisibleForTesting;
import com.google.firebase.auth.FirebaseAuth;

import api.TokenResponse;
import auth.user.UserUpdateStatusCallback;

/** Stores a new token on the user and hands both to FirebaseAuth; calls signOut() on selected failure codes. */
@VisibleForTesting
public final class PhoneVerificationCallback implements UserUpdateStatusCallback {

  public final FirebaseAuth firebaseAuth;

  public PhoneVerificationCallback(FirebaseAuth firebaseAuth) {
    this.firebaseAuth = firebaseAuth;
  }

  @Override
  public final void onSuccess(TokenResponse newKey, UserProfile newUser) {
    Preconditions.checkNotNull(newKey);
    Preconditions.checkNotNull(newUser);
    newUser.setCachedTokenState(newKey);
    firebaseAuth.updateCurrentUser(newUser, newKey, true);
  }

  @Override
  public final void onFailure(Status status) {
    // Four codes lead to signOut, one more than AuthStatusCallback handles; any other status
    // leaves the current session untouched.
    if (status.getStatusCode() == 17011
        || status.getStatusCode() == 17021
        || status.getStatusCode() == 17005
        || status.getStatusCode() == 17091) {
      firebaseAuth.signOut();
    }
  }
}
