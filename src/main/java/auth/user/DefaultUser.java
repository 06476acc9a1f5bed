/*
 * Represents a signed-in user as a parcelable object: a cached token response, the user's provider
 * entries with one picked as the default entry, the provider ids, type and version strings, an
 * anonymous flag, metadata, an OAuth credential and phone multi-factor entries. The identity
 * getters all read from the default entry, so it must be set before they run; the second
 * constructor sets it through updateUserInfos. isAnonymous and getTenantId derive their answers
 * from the cached access token through PauseTimings.parse. writeToParcel writes each field under
 * ids 1 to 12, and DefaultUserCreator reads them back by those same ids into the annotated
 * constructor.
 */
package auth.user;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import api.TokenResponse;

import auth.AccountMetadata;
import auth.MultiFactorInfo;
import auth.OAuthCredentialInfo;
import auth.PhoneFactorInfo;
import auth.ProviderInfo;
import auth.UserBuilder;
import auth.UserProfile;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parcelable default user built from its provider user infos.
 */
@SafeParcelable.Class(creator = "DefaultFirebaseUserCreator")
public final class DefaultUser extends UserProfile {

    /**
     * Parcel uses this to rebuild instances; DefaultUserCreator reads the fields by id and passes
     * them to the annotated constructor.
     */
    public static final Parcelable.Creator<DefaultUser> CREATOR = new DefaultUserCreator();

    /**
     * Each id here must match the id used in writeToParcel, the constructor parameter and the case
     * in DefaultUserCreator, or a field is read back into the wrong slot.
     */
    @SafeParcelable.Field(getter = "getCachedTokenState", id = 1)
    public TokenResponse cachedTokenState;
    @SafeParcelable.Field(getter = "getDefaultAuthUserInfo", id = 2)
    public DefaultUserInfo defaultAuthUserInfo;
    @SafeParcelable.Field(getter = "getFirebaseAppName", id = 3)
    public final String firebaseAppName;
    @SafeParcelable.Field(getter = "getUserType", id = 4)
    public String userType;
    @SafeParcelable.Field(getter = "getUserInfos", id = 5)
    public List<DefaultUserInfo> userInfos;
    @SafeParcelable.Field(getter = "getProviders", id = 6)
    public List<String> providers;
    @SafeParcelable.Field(getter = "getCurrentVersion", id = 7)
    public String currentVersion;

    /**
     * Three states: null means not yet computed, and isAnonymous computes the value and stores it
     * here.
     */
    @SafeParcelable.Field(getter = "isAnonymous", id = 8)
    public Boolean anonymous;

    @SafeParcelable.Field(getter = "getMetadata", id = 9)
    public UserMetadata metadata;
    @SafeParcelable.Field(getter = "isNewUser", id = 10)
    public boolean newUser;
    @SafeParcelable.Field(getter = "getDefaultOAuthCredential", id = 11)
    public OAuthCredentialInfo defaultOAuthCredential;
    @SafeParcelable.Field(getter = "getMultiFactorInfoList", id = 12)
    public MultiFactorInfoList multiFactorInfoList;

    /**
     * Called by DefaultUserCreator with whatever the parcel held; nothing is checked, so any field
     * absent from the parcel is null, or false for newUser.
     */
    @SafeParcelable.Constructor
    public DefaultUser(
            @SafeParcelable.Param(id = 1) TokenResponse cachedTokenState,
            @SafeParcelable.Param(id = 2) DefaultUserInfo defaultAuthUserInfo,
            @SafeParcelable.Param(id = 3) String firebaseAppName,
            @SafeParcelable.Param(id = 4) String userType,
            @SafeParcelable.Param(id = 5) List<DefaultUserInfo> userInfos,
            @SafeParcelable.Param(id = 6) List<String> providers,
            @SafeParcelable.Param(id = 7) String currentVersion,
            @SafeParcelable.Param(id = 8) Boolean anonymous,
            @SafeParcelable.Param(id = 9) UserMetadata metadata,
            @SafeParcelable.Param(id = 10) boolean newUser,
            @SafeParcelable.Param(id = 11) OAuthCredentialInfo defaultOAuthCredential,
            @SafeParcelable.Param(id = 12) MultiFactorInfoList multiFactorInfoList) {
        this.cachedTokenState = cachedTokenState;
        this.defaultAuthUserInfo = defaultAuthUserInfo;
        this.firebaseAppName = firebaseAppName;
        this.userType = userType;
        this.userInfos = userInfos;
        this.providers = providers;
        this.currentVersion = currentVersion;
        this.anonymous = anonymous;
        this.metadata = metadata;
        this.newUser = newUser;
        this.defaultOAuthCredential = defaultOAuthCredential;
        this.multiFactorInfoList = multiFactorInfoList;
    }

    /**
     * Builds a fresh user. A null app throws NullPointerException; token state, metadata,
     * credential and multi-factor data stay null until their setters run.
     */
    public DefaultUser(FirebaseApp firebaseApp, List<? extends ProviderInfo> userInfos) {
        Preconditions.checkNotNull(firebaseApp);
        firebaseAppName = firebaseApp.getName();
        userType = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        currentVersion = "2";

        // Fills userInfos, providers and the default entry; a null list throws, and an empty list
        // throws IndexOutOfBoundsException because the fallback reads element 0.
        updateUserInfos(userInfos);
    }

    @Override
    public final List<String> getProviders() {
        return providers;
    }

    @Override
    public final TokenResponse getCachedTokenState() {
        return cachedTokenState;
    }

    @Override
    public final void setCachedTokenState(TokenResponse newAccessTokenResponse) {
        // A null response throws NullPointerException, so after this call getAccessToken and
        // getRefreshToken can dereference the cached state.
        this.cachedTokenState = Preconditions.checkNotNull(newAccessTokenResponse);
    }

    @Override
    public final String getAccessToken() {
        // Throws NullPointerException if no token state has been set or unparceled yet.
        return cachedTokenState.getAccessToken();
    }

    @Override
    public final String getRefreshToken() {
        return cachedTokenState.getRefreshToken();
    }

    public final AccountMetadata getMetadata() {
        return metadata;
    }

    public final OAuthCredentialInfo getDefaultOAuthCredential() {
        return defaultOAuthCredential;
    }

    /**
     * Replaces both lists with new ones sized to the input. The entry whose provider id is
     * "firebase" becomes the default and is left out of providers, but every entry goes into
     * userInfos. Example: ids [firebase, google.com, password] give providers [google.com,
     * password], three userInfos, and the firebase entry as default. Each entry is cast to
     * DefaultUserInfo, so any other ProviderInfo type throws ClassCastException. Returns this for
     * chaining.
     */
    @Override
    public final <T extends ProviderInfo> UserProfile updateUserInfos(List<T> userInfos) {
        Preconditions.checkNotNull(userInfos);
        this.userInfos = new ArrayList<>(userInfos.size());
        this.providers = new ArrayList<>(userInfos.size());
        for (int i = 0; i < userInfos.size(); i++) {
            ProviderInfo userInfo = userInfos.get(i);
            // equals is called on the provider id, so an entry with a null id throws
            // NullPointerException.
            if (userInfo.getProviderId().equals("firebase")) {
                this.defaultAuthUserInfo = (DefaultUserInfo) userInfo;
            } else {
                synchronized (this) {
                    this.providers.add(userInfo.getProviderId());
                }
            }
            synchronized (this) {
                this.userInfos.add((DefaultUserInfo) userInfo);
            }
        }
        // Falls back to the first entry only when no default is set. The field is not cleared at
        // the start of the method, so a default kept from an earlier call also counts here.
        if (defaultAuthUserInfo == null) {
            synchronized (this) {
                this.defaultAuthUserInfo = this.userInfos.get(0);
            }
        }
        return this;
    }

    public final DefaultUser setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public final void setDefaultOAuthCredential(OAuthCredentialInfo defaultOAuthCredential) {
        this.defaultOAuthCredential = defaultOAuthCredential;
    }

    /**
     * Storing FALSE makes isAnonymous return it directly without parsing the token again.
     */
    public final DefaultUser markNotAnonymous() {
        this.anonymous = Boolean.FALSE;
        return this;
    }

    public final void setNewUser(boolean isNewUser) {
        this.newUser = isNewUser;
    }

    public final void setMetadata(UserMetadata metadata) {
        this.metadata = metadata;
    }

    public final List<DefaultUserInfo> getUserInfos() {
        return userInfos;
    }

    @Override
    public final void setMultiFactorInfoList(List<MultiFactorInfo> multiFactorInfoList) {
        // A null or empty input leaves the field null, which getMultiFactorInfo turns into an
        // empty list. Example: [phone, other] stores a wrapper holding one entry; [other] alone
        // stores a wrapper with an empty list, not null.
        MultiFactorInfoList multiFactorInfoListWrapper = null;
        if (multiFactorInfoList != null && !multiFactorInfoList.isEmpty()) {
            // Keep only the phone multi-factor entries.
            List<PhoneFactorInfo> phoneMultiFactorInfoList = new ArrayList<>();
            for (MultiFactorInfo multiFactorInfo : multiFactorInfoList) {
                if (multiFactorInfo instanceof PhoneFactorInfo) {
                    phoneMultiFactorInfoList.add((PhoneFactorInfo) multiFactorInfo);
                }
            }
            multiFactorInfoListWrapper = new MultiFactorInfoList(phoneMultiFactorInfoList);
        }
        this.multiFactorInfoList = multiFactorInfoListWrapper;
    }

    /**
     * Each call builds a new list, so callers can change it without altering the stored wrapper.
     */
    public final List<MultiFactorInfo> getMultiFactorInfo() {
        // If no multi-factor information is available, an empty list will be used.
        return multiFactorInfoList != null
                ? multiFactorInfoList.copyPhoneInfoList()
                : new ArrayList<MultiFactorInfo>();
    }

    public final boolean isNewUser() {
        return newUser;
    }

    /**
     * Throws NullPointerException while no default entry is set; the other identity getters below
     * behave the same way.
     */
    @Override
    public final String getUid() {
        return defaultAuthUserInfo.getUid();
    }

    @Override
    public final String getEmail() {
        return defaultAuthUserInfo.getEmail();
    }

    @Override
    public final String getProviderId() {
        return defaultAuthUserInfo.getProviderId();
    }

    @Override
    public final String getDisplayName() {
        return defaultAuthUserInfo.getDisplayName();
    }

    @Override
    public final Uri getPhotoUrl() {
        return defaultAuthUserInfo.getPhotoUrl();
    }

    @Override
    public final boolean isEmailVerified() {
        return defaultAuthUserInfo.isEmailVerified();
    }

    /**
     * A stored FALSE is returned as is; null or TRUE triggers a recompute. The sign-in provider
     * comes from PauseTimings.parse of the access token, or "" when there is no token state. The
     * user counts as anonymous unless there is more than one user info or the provider is
     * "custom". The result is written back to the field, so once it is false, later calls skip the
     * parse. Example: anonymous null, two userInfos: false is stored and returned.
     */
    @Override
    public final boolean isAnonymous() {
        String signInType;
        Boolean anonymous = this.anonymous;
        if (anonymous == null || anonymous.booleanValue()) {
            TokenResponse tokenState = this.cachedTokenState;
            if (tokenState != null) {
                signInType = PauseTimings.parse(tokenState.getAccessToken()).getSignInProvider();
            } else {
                signInType = "";
            }
            boolean stillAnonymous = true;
            // A user with several providers or signed in with a custom token is not anonymous.
            if (userInfos.size() > 1 || (signInType != null && signInType.equals("custom"))) {
                stillAnonymous = false;
            }
            this.anonymous = Boolean.valueOf(stillAnonymous);
        }
        return this.anonymous.booleanValue();
    }

    @Override
    public final List<? extends ProviderInfo> getProviderData() {
        // Returns the stored list itself, not a copy.
        return userInfos;
    }

    @Override
    public final FirebaseApp getFirebaseApp() {
        // Looks the app up by its stored name on every call; FirebaseApp.getInstance throws
        // IllegalStateException when no app with that name exists.
        return FirebaseApp.getInstance(this.firebaseAppName);
    }

    @Override
    public final UserBuilder toBuilder() {
        return new AlphabetLetterItem(this);
    }

    @Override
    public final UserProfile unlinkAnonymous() {
        // Marks the user not anonymous and returns this same instance.
        markNotAnonymous();
        return this;
    }

    @Override
    public final String getTenantId() {
        // Stays null when there is no token state, no access token, no "firebase" claim, or no
        // "tenant" entry in it.
        String tenantId = null;

        if (cachedTokenState != null && cachedTokenState.getAccessToken() != null) {
            // The claim is cast to a map and the tenant value to a String; a claim of another type
            // throws ClassCastException.
            Map<String, Object> claims = (Map<String, Object>) PauseTimings.parse(cachedTokenState.getAccessToken()).getClaims().get("firebase");
            if (claims != null) {
                tenantId = (String) claims.get("tenant");
            }
        }

        return tenantId;
    }

    /**
     * Wrapped in an object header holding the total size, so the reader can find the end and skip
     * ids it does not know.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginPos = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeParcelable(dest, 1, this.cachedTokenState, flags, false);
        SafeParcelWriter.writeParcelable(dest, 2, this.defaultAuthUserInfo, flags, false);
        SafeParcelWriter.writeString(dest, 3, this.firebaseAppName, false);
        SafeParcelWriter.writeString(dest, 4, this.userType, false);
        SafeParcelWriter.writeTypedList(dest, 5, userInfos, false);
        SafeParcelWriter.writeStringList(dest, 6, providers, false);
        SafeParcelWriter.writeString(dest, 7, currentVersion, false);
        // Written through isAnonymous() rather than the field, so the flag is computed, possibly
        // by parsing the token, before it is stored in the parcel.
        SafeParcelWriter.writeBooleanObject(dest, 8, isAnonymous(), false);
        SafeParcelWriter.writeParcelable(dest, 9, metadata, flags, false);
        SafeParcelWriter.writeBoolean(dest, 10, newUser);
        SafeParcelWriter.writeParcelable(dest, 11, defaultOAuthCredential, flags, false);
        SafeParcelWriter.writeParcelable(dest, 12, multiFactorInfoList, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, beginPos);
    }
}
