/*
 * Abstract credential subtype adding no members to the AuthCredential contract.
 */
package auth;

public abstract class BaseAuthCredential extends AuthCredential {}
