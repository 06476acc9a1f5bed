package app.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

/**
 * Ends the upload of the large profile image (AppUtils.syncProfileImages): marks it uploaded and
 * makes it the account's photo.
 */
public class PurchaseCallback implements OnSuccessListener<UploadTask.TaskSnapshot> {

    private final Activity context;
    private final String userDocId;
    private final StorageReference imageRef;
    private final FirebaseUser user;

    public PurchaseCallback(Activity context, String userDocId, StorageReference imageRef, FirebaseUser user) {
        this.context = context;
        this.userDocId = userDocId;
        this.imageRef = imageRef;
        this.user = user;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
        // As for the small image: a finishing activity leaves the flag unset, so the next call uploads again.
        if (context.isFinishing()) return;
        AppPreferences.setProfileImagesUploaded(context, userDocId, 1, true);
        imageRef.getDownloadUrl().addOnSuccessListener(uri ->
                user.updateProfile(new UserProfileChangeRequest.Builder().setPhotoUri(uri).build()));
    }
}
