/*
 * Wraps a list of phone multi-factor entries so it can be parceled as field 1. A null list passed
 * in becomes an empty list, so the field is never null and copyPhoneInfoList always has something
 * to iterate. copyPhoneInfoList returns a new list typed as MultiFactorInfo, holding the same
 * entry objects.
 */
package auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import auth.MultiFactorInfo;
import auth.PhoneFactorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * SafeParcelable implementation of a list of {@link PhoneFactorInfo} objects.
 */
@SafeParcelable.Class(creator = "MultiFactorInfoListCreator")
public final class MultiFactorInfoList extends AbstractSafeParcelable {

    public static final Parcelable.Creator<MultiFactorInfoList> CREATOR =
            new MultiFactorInfoListCreator();

    @SafeParcelable.Field(getter = "getPhoneMultiFactorInfoList", id = 1)
    public final List<PhoneFactorInfo> phoneMultiFactorInfoList;

    @SafeParcelable.Constructor
    public MultiFactorInfoList(
            @SafeParcelable.Param(id = 1) List<PhoneFactorInfo> phoneMultiFactorInfo) {
        // Keeps the given list itself, not a copy; only null is replaced.
        this.phoneMultiFactorInfoList =
                phoneMultiFactorInfo == null ? new ArrayList<PhoneFactorInfo>() : phoneMultiFactorInfo;
    }

    /**
     * Creates a copy of the phone info list and returns the list as {@link MultiFactorInfo}
     * objects.
     */
    public final List<MultiFactorInfo> copyPhoneInfoList() {
        // The list is new but its elements are the stored entries, so changes to an entry show
        // through both.
        List<MultiFactorInfo> multiFactorInfos = new ArrayList<>();
        for (PhoneFactorInfo phoneMultiFactorInfo : phoneMultiFactorInfoList) {
            multiFactorInfos.add(phoneMultiFactorInfo);
        }
        return multiFactorInfos;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginPos = SafeParcelWriter.beginObjectHeader(dest);
        // Entries are written as a typed list under id 1, matching the annotated field and the
        // MultiFactorInfoListCreator reader.
        SafeParcelWriter.writeTypedList(
                dest, 1, phoneMultiFactorInfoList, false);
        SafeParcelWriter.finishObjectHeader(dest, beginPos);
    }
}
