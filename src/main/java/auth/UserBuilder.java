package auth;

/**
 * What UserProfile.toBuilder returns: a holder of the user to build a changed copy from.
 */
public interface UserBuilder {
}
