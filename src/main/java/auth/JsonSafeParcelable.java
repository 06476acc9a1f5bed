/*
 * Parcelable base whose subclasses must also render themselves as a JSONObject.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import org.json.JSONObject;

public abstract class JsonSafeParcelable extends AbstractSafeParcelable {
  public abstract JSONObject toJson();
}
