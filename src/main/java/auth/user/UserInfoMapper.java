package auth.user;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import api.MfaEnrollment;

import auth.MultiFactorInfo;
import auth.PhoneFactorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps enrollment records to multi-factor info objects.
 */
public final class UserInfoMapper {

    /**
     * Converts a {@link MfaEnrollment} object into a {@link PhoneFactorInfo} object, or null when
     * it carries no phone info.
     */
    public static MultiFactorInfo toUserInfo(MfaEnrollment accountLibraryUserInfo) {
        // Only a record with non-empty phone info maps to a PhoneFactorInfo. Null records and all
        // others give null.
        if (accountLibraryUserInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(accountLibraryUserInfo.getPhoneInfo())) {
            return new PhoneFactorInfo(
                    accountLibraryUserInfo.getEnrollmentId(),
                    accountLibraryUserInfo.getDisplayName(),
                    accountLibraryUserInfo.getEnrolledAt(),
                    Preconditions.checkNotEmpty(accountLibraryUserInfo.getPhoneInfo()));
        }
        return null;
    }

    /**
     * Maps all enrollment records that carry phone info into a list of
     * multi-factor auth info objects.
     */
    public static List<MultiFactorInfo> toUserInfos(List<MfaEnrollment> userInfos) {
        // Never returns null. Records that map to null are dropped, and the rest keep their order.
        if (userInfos == null || userInfos.isEmpty()) {
            return new ArrayList<>();
        }
        List<MultiFactorInfo> multiFactorInfos = new ArrayList<>();
        for (MfaEnrollment userInfo : userInfos) {
            MultiFactorInfo multiFactorInfo = toUserInfo(userInfo);
            if (multiFactorInfo != null) {
                multiFactorInfos.add(multiFactorInfo);
            }
        }
        return multiFactorInfos;
    }
}
