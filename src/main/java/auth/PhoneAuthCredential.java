/*
 * Carries the data that completes a phone sign-in in one of the shapes the constructor accepts:
 * session info plus SMS code, phone number plus temporary proof, or a verification proof with
 * exactly one of a phone number or an enrollment id. Parcel reads, clone, copy and fromPhoneNumber
 * all go through that constructor, so each new instance is checked. The fields are public and
 * non-final, and disableAutoCreate changes this instance in place. writeToParcel must keep ids 1
 * to 7 in step with the field annotations.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Contains the verification data used to complete a phone Auth flow.
 */
@SafeParcelable.Class(creator = "PhoneAuthCredentialCreator")
public class PhoneAuthCredential extends AuthCredential implements Cloneable {

  public static final Parcelable.Creator<PhoneAuthCredential> CREATOR =
      new PhoneAuthCredentialCreator();
  @SafeParcelable.Field(getter = "getSessionInfo", id = 1)
  public String sessionInfo;
  @SafeParcelable.Field(getter = "getSmsCode", id = 2)
  public String smsCode;
  @SafeParcelable.Field(getter = "getHasVerificationProof", id = 3)
  public boolean hasVerificationProof;
  @SafeParcelable.Field(getter = "getPhoneNumber", id = 4)
  public String phoneNumber;
  @SafeParcelable.Field(getter = "getAutoCreate", id = 5)
  public boolean autoCreate;
  @SafeParcelable.Field(getter = "getTemporaryProof", id = 6)
  public String temporaryProof;
  @SafeParcelable.Field(getter = "getMfaEnrollmentId", id = 7)
  public String mfaEnrollmentId;

  @SafeParcelable.Constructor
  public PhoneAuthCredential(
      @SafeParcelable.Param(id = 1) String sessionInfo,
      @SafeParcelable.Param(id = 2) String smsCode,
      @SafeParcelable.Param(id = 3) boolean hasVerificationProof,
      @SafeParcelable.Param(id = 4) String phoneNumber,
      @SafeParcelable.Param(id = 5) boolean autoCreate,
      @SafeParcelable.Param(id = 6) String temporaryProof,
      @SafeParcelable.Param(id = 7) String mfaEnrollmentId
  ) {
    // Valid combinations: a verification proof with exactly one of phoneNumber or
    // mfaEnrollmentId, sessionInfo with smsCode, or phoneNumber with temporaryProof.
    Preconditions.checkArgument(
        (hasVerificationProof && !TextUtils.isEmpty(phoneNumber)
            && TextUtils.isEmpty(mfaEnrollmentId))
            || (hasVerificationProof && TextUtils.isEmpty(phoneNumber)
            && !TextUtils.isEmpty(mfaEnrollmentId))
            || (!TextUtils.isEmpty(sessionInfo) && !TextUtils.isEmpty(smsCode))
            || (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(temporaryProof)),
        "Cannot create PhoneAuthCredential without either verificationProof, sessionInfo,"
            + " temporary proof, or enrollment ID."
    );
    // Values are stored exactly as given; an empty string that passed the check, such as an unused
    // mfaEnrollmentId, stays empty rather than becoming null.
    this.sessionInfo = sessionInfo;
    this.smsCode = smsCode;
    this.hasVerificationProof = hasVerificationProof;
    this.phoneNumber = phoneNumber;
    this.autoCreate = autoCreate;
    this.temporaryProof = temporaryProof;
    this.mfaEnrollmentId = mfaEnrollmentId;
  }

  /**
   * Builds a new instance through the constructor instead of Object.clone, so the shape check runs
   * again and the copy shares nothing with this object but the immutable strings.
   */
  @Override
  public final PhoneAuthCredential clone() {
    return new PhoneAuthCredential(
        this.sessionInfo,
        this.getSmsCode(),
        this.hasVerificationProof,
        this.phoneNumber,
        this.autoCreate,
        this.temporaryProof,
        this.mfaEnrollmentId
    );
  }

  /**
   * Ids here must match the field annotations; smsCode is read through getSmsCode, which is not
   * final, so a subclass overriding it changes what is parcelled.
   */
  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, sessionInfo, false);
    SafeParcelWriter.writeString(dest, 2, getSmsCode(), false);
    SafeParcelWriter.writeBoolean(dest, 3, hasVerificationProof);
    SafeParcelWriter.writeString(dest, 4, phoneNumber, false);
    SafeParcelWriter.writeBoolean(dest, 5, autoCreate);
    SafeParcelWriter.writeString(dest, 6, temporaryProof, false);
    SafeParcelWriter.writeString(dest, 7, mfaEnrollmentId, false);
    SafeParcelWriter.finishObjectHeader(dest, headerPosition);
  }

  @Override
  public String getProvider() {
    return "phone";
  }

  @Override
  public final AuthCredential copy() {
    // Delegates to clone, so copies are re-validated too.
    return this.clone();
  }

  public String getSmsCode() {
    return smsCode;
  }

  /**
   * Constructs an {@link PhoneAuthCredential} corresponding to the given phone number.
   */
  public static PhoneAuthCredential fromPhoneNumber(
      String phoneNumber,
      String temporaryProof
  ) {
    // With sessionInfo null and hasVerificationProof false, only the
    // phone-number-plus-temporary-proof clause can hold; a null or empty phoneNumber or
    // temporaryProof throws IllegalArgumentException. autoCreate starts true.
    return new PhoneAuthCredential(
        null, // sessionInfo
        null, // smsCode
        false, // hasVerificationProof
        phoneNumber, // phoneNumber
        true, // autoCreate
        temporaryProof, // temporaryProof
        null // mfaEnrollmentId
    );
  }

  /**
   * Changes this instance rather than a copy, so anyone holding the same object sees autoCreate
   * become false; the same object is returned for chaining.
   */
  public final PhoneAuthCredential disableAutoCreate(boolean autoCreate) {
    this.autoCreate = false;
    return this;
  }

  public final String getPhoneNumber() {
    return phoneNumber;
  }

  public final String getSessionInfo() {
    return sessionInfo;
  }

  public final String getTemporaryProof() {
    return temporaryProof;
  }

  public final boolean getAutoCreate() {
    return autoCreate;
  }
}
