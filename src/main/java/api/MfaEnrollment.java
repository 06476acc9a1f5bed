package api;

/**
 * A second factor as the auth server lists it: enrollment id, display name, enrollment time and,
 * for a phone factor, the phone number.
 */
public final class MfaEnrollment {

    public final String enrollmentId;
    public final String displayName;
    public final long enrolledAt;
    public final String phoneInfo;

    public MfaEnrollment(String enrollmentId, String displayName, long enrolledAt, String phoneInfo) {
        this.enrollmentId = enrollmentId;
        this.displayName = displayName;
        this.enrolledAt = enrolledAt;
        this.phoneInfo = phoneInfo;
    }

    public String getEnrollmentId() {
        return enrollmentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getEnrolledAt() {
        return enrolledAt;
    }

    public String getPhoneInfo() {
        return phoneInfo;
    }
}
