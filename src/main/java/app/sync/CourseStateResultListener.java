/*
 * Handles the read-back of a single course's is/cs entry after CourseStateSaver's write. The
 * server's ed timestamp is stored locally under "cs". For a removal (action 0), an unsubscribe
 * request for that course is then sent through SubscriptionManager.
 */
package app.sync;

import app.progress.SubscriptionManager;

import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class CourseStateResultListener implements ValueEventListener {
    public final CourseStateSaver owner;

    public CourseStateResultListener(CourseStateSaver owner) {
        this.owner = owner;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // When canShowOffer is false the whole step is skipped, including the unsubscribe.
        if (AppUtils.canShowOffer(owner.syncTask.contextRef.get())) {
            if (dataSnapshot.getValue() != null) {
                long timeStampCourseLocal = Long.parseLong(String.valueOf(dataSnapshot.child("ed").getValue()));
                AppPreferences.setCnlTimestamp(owner.syncTask.contextRef.get(), "cs", timeStampCourseLocal);
                if (owner.action == 0) {
                    SubscriptionManager.getInstance(owner.syncTask.contextRef.get()).sendSubscription("unsubscribe", owner.courseId);
                }
            }
        }
    }

    /**
     * Read failures are ignored.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
