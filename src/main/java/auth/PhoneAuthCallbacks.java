/*
 * Callback base for phone verification, with one completion hook and a shared logger tagged
 * PhoneAuthProvider.
 */
package auth;

import com.google.android.gms.common.logging.Logger;

public abstract class PhoneAuthCallbacks {

  public static final Logger LOGGER = new Logger("PhoneAuthProvider");

  public abstract void onVerificationCompleted(common.MessageBase autoRetrievedCredential);
}
