/*
 * Read-only view of a sign-in provider: its id and verified flag.
 */
package auth;

public interface ProviderInfo {
  String getProviderId();

  boolean isVerified();
}
