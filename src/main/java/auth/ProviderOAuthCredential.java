/*
 * Passes id to the superclass as the token and secret as the provider.
 */
package auth;

public class ProviderOAuthCredential extends BaseOAuthCredential {

  public ProviderOAuthCredential(String id, String secret) {
    super(id, secret);
  }
}
