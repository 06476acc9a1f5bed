/*
 * Handles the read-back that CourseIdSaver starts after the current course is written. When
 * canShowOffer allows and the server has ac/ed, that server-assigned timestamp is stored locally
 * under "ac". The course id is then recorded as added through saveCourseState(courseId, 1).
 */
package app.sync;

import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class CourseIdResultListener implements ValueEventListener {
    public final CourseIdSaver owner;

    public CourseIdResultListener(CourseIdSaver owner) {
        this.owner = owner;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (AppUtils.canShowOffer(owner.context)) {
            if (dataSnapshot.getValue() != null && dataSnapshot.child("ac").child("ed").getValue() != null) {
                long timeStampCourseLocal = Long.parseLong(String.valueOf(dataSnapshot.child("ac").child("ed").getValue()));
                AppPreferences.setCnlTimestamp(owner.context, "ac", timeStampCourseLocal);
                owner.syncTask.saveCourseState(owner.courseId, 1);
            }
        }
    }

    /**
     * Read failures are ignored, so nothing is stored or reported.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
