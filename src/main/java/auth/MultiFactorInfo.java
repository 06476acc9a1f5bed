package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * A second factor enrolled by a user; PhoneFactorInfo is the phone kind.
 */
public abstract class MultiFactorInfo extends AbstractSafeParcelable {

    public abstract String getUid();

    public abstract String getDisplayName();

    public abstract long getEnrollmentTimestamp();

    public abstract String getFactorId();
}
