package auth;

import com.google.android.gms.common.internal.Preconditions;
import androidx.annotation.VisibleForTesting;
import com.google.firebase.auth.FirebaseAuth;

import api.TokenResponse;
import auth.user.UserUpdateCallback;

/** Stores a new token on the user and passes both to FirebaseAuth. */
@VisibleForTesting
public class AuthSuccessCallback implements UserUpdateCallback {

  public final FirebaseAuth firebaseAuth;

  public AuthSuccessCallback(FirebaseAuth firebaseAuth) {
    this.firebaseAuth = firebaseAuth;
  }

  @Override
  public final void onSuccess(TokenResponse newKey, UserProfile newUser) {
    // A null token or user throws NullPointerException before anything is changed.
    Preconditions.checkNotNull(newKey);
    Preconditions.checkNotNull(newUser);
    // The token is set on the user before updateCurrentUser is called with both.
    newUser.setCachedTokenState(newKey);
    firebaseAuth.updateCurrentUser(newUser, newKey, true);
  }
}
