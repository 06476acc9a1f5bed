package auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;

import api.TokenResponse;

import java.util.List;

/**
 * The user as the auth internals keep it: a FirebaseUser with its token state, provider infos and
 * multi-factor list. DefaultUser is the implementation.
 */
public abstract class UserProfile extends FirebaseUser {

    public abstract List<String> getProviders();

    public abstract TokenResponse getCachedTokenState();

    public abstract void setCachedTokenState(TokenResponse tokenResponse);

    public abstract String getAccessToken();

    public abstract String getRefreshToken();

    public abstract <T extends ProviderInfo> UserProfile updateUserInfos(List<T> userInfos);

    public abstract void setMultiFactorInfoList(List<MultiFactorInfo> multiFactorInfoList);

    public abstract List<? extends ProviderInfo> getProviderData();

    public abstract FirebaseApp getFirebaseApp();

    public abstract UserBuilder toBuilder();

    public abstract UserProfile unlinkAnonymous();

    public abstract String getTenantId();
}
