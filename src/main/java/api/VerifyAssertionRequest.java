package api;

/**
 * The request that signs a user in with a provider's credential, in the order the credentials
 * fill it: request URI, access token, provider id, ID token, token secret, auth code, pending
 * token, e-mail, tenant id. Positions a credential does not use stay null.
 */
public final class VerifyAssertionRequest {

    public final String requestUri;
    public final String accessToken;
    public final String providerId;
    public final String idToken;
    public final String oauthTokenSecret;
    public final String authCode;
    public final String pendingToken;
    public final String email;
    public final String tenantId;

    public VerifyAssertionRequest(String requestUri, String accessToken, String providerId, String idToken,
                                  String oauthTokenSecret, String authCode, String pendingToken, String email,
                                  String tenantId) {
        this.requestUri = requestUri;
        this.accessToken = accessToken;
        this.providerId = providerId;
        this.idToken = idToken;
        this.oauthTokenSecret = oauthTokenSecret;
        this.authCode = authCode;
        this.pendingToken = pendingToken;
        this.email = email;
        this.tenantId = tenantId;
    }
}
