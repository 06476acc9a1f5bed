/*
 * Passes id to the superclass as the token and secret as the provider.
 */
package auth;

public final class FinalOAuthCredential extends BaseOAuthCredential {

  public FinalOAuthCredential(String id, String secret) {
    super(id, secret);
  }
}
