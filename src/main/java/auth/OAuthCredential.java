/*
 * Non-final subclass passing id as the token and secret as the provider.
 */
package auth;

public class OAuthCredential extends BaseOAuthCredential {

  public OAuthCredential(String id, String secret) {
    super(id, secret);
  }
}
