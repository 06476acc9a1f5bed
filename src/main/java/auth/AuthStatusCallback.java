package auth;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import api.TokenResponse;
import auth.user.UserUpdateStatusCallback;

/** Hands a new token and user to FirebaseAuth, and calls signOut() on selected failure codes. */
public final class AuthStatusCallback implements UserUpdateStatusCallback {

  public final FirebaseAuth firebaseAuth;

  public AuthStatusCallback(FirebaseAuth firebaseAuth) {
    this.firebaseAuth = firebaseAuth;
  }

  @Override
  public final void onSuccess(TokenResponse newKey, UserProfile newUser) {
    // Passes the user before the token, the reverse of this method's own argument order.
    firebaseAuth.updateCurrentUser(newUser, newKey, true);
  }

  @Override
  public final void onFailure(Status status) {
    // Only codes 17011, 17021 and 17005 lead to signOut(). Any other failure is ignored.
    switch (status.getStatusCode()) {
      case 17011:
      case 17021:
      case 17005:
        firebaseAuth.signOut();
        break;
      default:
        break;
    }
  }
}
