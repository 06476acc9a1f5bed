// Stand-in (not the real Firebase Auth): the sign-in methods (provider ids) of an address.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {

    List<String> getSignInMethods();
}
