package auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * The sign-in and creation times of a user; implementations are SafeParcelable.
 */
public interface AccountMetadata extends SafeParcelable {
}
