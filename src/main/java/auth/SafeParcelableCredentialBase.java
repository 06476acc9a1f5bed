/*
 * Empty abstract parcelable base; subclasses must supply their own parcel writing.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class SafeParcelableCredentialBase extends AbstractSafeParcelable {}
