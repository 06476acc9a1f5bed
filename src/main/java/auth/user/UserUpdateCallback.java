package auth.user;

import api.TokenResponse;

import auth.UserProfile;

/**
 * Told of a user's new token state after a call that refreshed it.
 */
public interface UserUpdateCallback {
    void onSuccess(TokenResponse newKey, UserProfile newUser);
}
