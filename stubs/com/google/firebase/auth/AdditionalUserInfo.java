// Stand-in (not the real Firebase Auth): what a sign-in through the sign-in stand-in tells about the user.
package com.google.firebase.auth;

import java.util.Map;

public interface AdditionalUserInfo {

    String getProviderId();

    Map<String, Object> getProfile();

    String getUsername();

    boolean isNewUser();
}
