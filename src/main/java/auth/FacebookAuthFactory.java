package auth;

public class FacebookAuthFactory {

  /** @return Returns an {@link AuthCredential} for the Facebook access token. */
  public static AuthCredential fromAccessToken(String token) {
    // A null or empty token throws here, from the credential constructor.
    return new FacebookAuthCredential(token);
  }
}
