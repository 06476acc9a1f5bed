/*
 * Holds a Facebook access token as a parcelable credential that can be copied or turned into a
 * VerifyAssertionRequest. Parcel writing and the generated creator must agree on field id 1 for
 * the token.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import api.VerifyAssertionRequest;

@SafeParcelable.Class(creator = "FacebookAuthCredentialCreator")
public class FacebookAuthCredential extends AuthCredential {

  public static final Parcelable.Creator<FacebookAuthCredential> CREATOR =
      new FacebookAuthCredentialCreator();
  @SafeParcelable.Field(id = 1, getter = "getAccessToken")
  public final String accessToken;

  @SafeParcelable.Constructor
  public FacebookAuthCredential(
      @SafeParcelable.Param(id = 1) String accessToken
  ) {
    // Rejects a null or empty token, so every instance carries one, including those rebuilt from a
    // parcel through this annotated constructor.
    this.accessToken = Preconditions.checkNotEmpty(accessToken);
  }

  public static VerifyAssertionRequest toVerifyAssertionRequest(
      FacebookAuthCredential facebookCredential,
      String pendingTokenValue
  ) {
    Preconditions.checkNotNull(facebookCredential);

    // The token goes in the second argument slot and the provider in the third; the pending token
    // value fills the seventh and every other slot stays null.
    return new VerifyAssertionRequest(
        null,
        facebookCredential.accessToken,
        facebookCredential.getProvider(),
        null,
        null,
        null,
        pendingTokenValue,
        null,
        null
    );
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
    // Written as field 1, matching the annotation, so the creator reads it back under that id.
    SafeParcelWriter.writeString(dest, 1, this.accessToken, false);
    SafeParcelWriter.finishObjectHeader(dest, headerPosition);
  }

  @Override
  public String getProvider() {
    return "facebook.com";
  }

  @Override
  public final AuthCredential copy() {
    return new FacebookAuthCredential(this.accessToken);
  }
}
