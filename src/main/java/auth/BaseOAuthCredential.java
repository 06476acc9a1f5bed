/*
 * Keeps a token that checkNotEmpty rejects when null or empty, and passes the provider string to
 * the superclass constructor.
 */
package auth;

import com.google.android.gms.common.internal.Preconditions;

public class BaseOAuthCredential extends common.MessageBase {

  public final String token;

  public BaseOAuthCredential(String token, String provider) {
    super(provider);

    this.token = Preconditions.checkNotEmpty(token);
  }
}
