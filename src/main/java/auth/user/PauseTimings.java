package auth.user;

import com.google.firebase.auth.GetTokenResult;

/**
 * Reads an access token (a JWT) into a GetTokenResult: the token with the claims of its payload.
 */
public final class PauseTimings {

    public static GetTokenResult parse(String accessToken) {
        return new GetTokenResult(accessToken, JsonParser.decodeIdToken(accessToken));
    }
}
