// Stand-in (not the real Firebase Auth): a generic OAuth provider (microsoft.com, yahoo.com, apple.com ...)
// for the sign-in stand-in, which signs in the provider's stand-in user.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider extends FederatedAuthProvider {

    private final String providerId;
    /**
     * The custom parameters and scopes are kept but never read, since sign-in through this
     * provider ignores them, unlike Firebase, which passes them to the provider's sign-in page.
     */
    private final Map<String, String> customParameters;
    private final List<String> scopes;

    OAuthProvider(String providerId, Map<String, String> customParameters, List<String> scopes) {
        this.providerId = providerId;
        this.customParameters = customParameters;
        this.scopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(ProviderCredential.checkNotEmpty(providerId));
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private final Map<String, String> customParameters = new HashMap<>();
        private final List<String> scopes = new ArrayList<>();

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }

        public Builder addCustomParameters(Map<String, String> parameters) {
            customParameters.putAll(parameters);
            return this;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes.clear();
            this.scopes.addAll(scopes);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId, customParameters, scopes);
        }
    }
}
