/*
 * Empty abstract base adding nothing to AbstractSafeParcelable; subclasses supply writeToParcel.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class SafeParcelableBase extends AbstractSafeParcelable {
}
