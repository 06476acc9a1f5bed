package auth.user;

import com.google.android.gms.common.api.Status;

/**
 * A UserUpdateCallback that is also told when the call failed, with its status.
 */
public interface UserUpdateStatusCallback extends UserUpdateCallback {
    void onFailure(Status status);
}
