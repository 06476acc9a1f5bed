/*
 * Wraps a Play Games server auth code as a parcelable credential that can be copied or turned into
 * a VerifyAssertionRequest. Direct creation, parcel reads and copy all pass through the
 * constructor, so each path rejects a null or empty code.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import api.VerifyAssertionRequest;

/**
 * Credential holding a Google Play Games server auth code.
 */
@SafeParcelable.Class(creator = "PlayGamesAuthCredentialCreator")
public class PlayGamesAuthCredential extends AuthCredential {

  public static final Parcelable.Creator<PlayGamesAuthCredential> CREATOR =
      new PlayGamesAuthCredentialCreator();
  @SafeParcelable.Field(id = 1, getter = "getServerAuthCode")
  public final String serverAuthCode;

  @SafeParcelable.Constructor
  public PlayGamesAuthCredential(
      @SafeParcelable.Param(id = 1) String serverAuthCode
  ) {
    this.serverAuthCode = Preconditions.checkNotEmpty(serverAuthCode);
  }

  public static VerifyAssertionRequest toVerifyAssertionRequest(
      PlayGamesAuthCredential playGamesCredential,
      String pendingTokenValue
  ) {
    Preconditions.checkNotNull(playGamesCredential);

    // Unlike the Facebook and Twitter forms, the second slot stays null; the auth code goes in the
    // sixth slot, the provider in the third and the pending token value in the seventh.
    return new VerifyAssertionRequest(
        null,
        null,
        playGamesCredential.getProvider(),
        null,
        null,
        playGamesCredential.serverAuthCode,
        pendingTokenValue,
        null,
        null
    );
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
    // Id 1 must stay matched to the field annotation so parcel reads restore the code.
    SafeParcelWriter.writeString(dest, 1, this.serverAuthCode, false);
    SafeParcelWriter.finishObjectHeader(dest, headerPosition);
  }

  @Override
  public String getProvider() {
    return "playgames.google.com";
  }

  @Override
  public final AuthCredential copy() {
    return new PlayGamesAuthCredential(this.serverAuthCode);
  }
}
