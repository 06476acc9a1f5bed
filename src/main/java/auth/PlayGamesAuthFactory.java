/*
 * Static entry wrapping a server auth code; null or empty codes throw IllegalArgumentException.
 */
package auth;

public class PlayGamesAuthFactory {

  public static AuthCredential fromServerAuthCode(String serverAuthCode) {
    return new PlayGamesAuthCredential(serverAuthCode);
  }
}
