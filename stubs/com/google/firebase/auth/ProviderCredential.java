// Stand-in (not the real Firebase Auth): the credential that the *AuthProvider stand-ins build: a provider id
// and the provider's token (or, for "password", the address and the password).
package com.google.firebase.auth;

final class ProviderCredential extends AuthCredential {

    final String provider;
    final String token;
    final String email;
    final String password;

    ProviderCredential(String provider, String token, String email, String password) {
        this.provider = provider;
        this.token = token;
        this.email = email;
        this.password = password;
    }

    static String checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getSignInMethod() {
        return provider;
    }
}
