/*
 * Rebuilds a MultiFactorInfoList from a SafeParcel: field 1 is a typed list of phone factors,
 * other ids are skipped, and reading must stop exactly at the object's end.
 */
package auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the layout that MultiFactorInfoList.writeToParcel writes, field by field id.
 */
public final class MultiFactorInfoListCreator implements Parcelable.Creator<MultiFactorInfoList> {
    @Override
    public MultiFactorInfoList createFromParcel(Parcel source) {
        int size = SafeParcelReader.validateObjectHeader(source);
        // Stays null, not empty, when field 1 is absent.
        java.util.List<auth.PhoneFactorInfo> phoneMultiFactorInfo = null;
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // Each element is read by PhoneFactorInfo.CREATOR, so this list depends on
                    // that class's field layout.
                    phoneMultiFactorInfo = SafeParcelReader.createTypedList(source, header, auth.PhoneFactorInfo.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, size);
        return new MultiFactorInfoList(phoneMultiFactorInfo);
    }

    @Override
    public MultiFactorInfoList[] newArray(int size) {
        return new MultiFactorInfoList[size];
    }
}
