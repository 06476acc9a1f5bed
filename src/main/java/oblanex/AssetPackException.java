/*
 * IOException carrying only a message, for asset pack failures.
 */
package oblanex;

import java.io.IOException;

public final class AssetPackException extends IOException {
  public AssetPackException(String str) {
    super(str);
  }
}
