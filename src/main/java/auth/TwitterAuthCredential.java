/*
 * Carries a Twitter token and secret as a parcelable credential that can be copied or turned into
 * a VerifyAssertionRequest. Both values pass the constructor's non-empty checks on every path,
 * including parcel reads and copy.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import api.VerifyAssertionRequest;

/**
 * Credential holding a Twitter token and token secret.
 */
@SafeParcelable.Class(creator = "TwitterAuthCredentialCreator")
public class TwitterAuthCredential extends AuthCredential {

  public static final Parcelable.Creator<TwitterAuthCredential> CREATOR =
      new TwitterAuthCredentialCreator();
  @SafeParcelable.Field(id = 1, getter = "getToken")
  public String token;
  @SafeParcelable.Field(id = 2, getter = "getSecret")
  public String secret;

  @SafeParcelable.Constructor
  public TwitterAuthCredential(
      @SafeParcelable.Param(id = 1) String token,
      @SafeParcelable.Param(id = 2) String secret
  ) {
    // Both must be non-empty; a null or empty token fails first, before the secret is checked.
    this.token = Preconditions.checkNotEmpty(token);
    this.secret = Preconditions.checkNotEmpty(secret);
  }

  public static VerifyAssertionRequest toVerifyAssertionRequest(
      TwitterAuthCredential twitterCredential,
      String pendingTokenValue
  ) {
    Preconditions.checkNotNull(twitterCredential);

    // The token goes in the second slot and the secret in the fifth, with the provider third and
    // the pending token value seventh; the remaining slots stay null.
    return new VerifyAssertionRequest(
        null,
        twitterCredential.token,
        twitterCredential.getProvider(),
        null,
        twitterCredential.secret,
        null,
        pendingTokenValue,
        null,
        null
    );
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
    // Ids 1 and 2 must match the field annotations so the creator restores token and secret to the
    // right fields.
    SafeParcelWriter.writeString(dest, 1, this.token, false);
    SafeParcelWriter.writeString(dest, 2, this.secret, false);
    SafeParcelWriter.finishObjectHeader(dest, headerPosition);
  }

  @Override
  public String getProvider() {
    return "twitter.com";
  }

  @Override
  public final AuthCredential copy() {
    return new TwitterAuthCredential(this.token, this.secret);
  }
}
