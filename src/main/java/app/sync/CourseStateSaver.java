/*
 * Completion listener for saveCourseState's write to is/cs/<courseId>. It keeps the course id and
 * action so that, after the write finishes, it can read that entry once and pass it to
 * CourseStateResultListener, which uses the action to decide whether to unsubscribe.
 */
package app.sync;

import com.google.firebase.auth.FirebaseUser;

import app.util.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class CourseStateSaver implements OnCompleteListener<Void> {
    public final CourseSyncTask syncTask;
    public final int courseId;
    /**
     * 1 marks the course as added and 0 as removed, matching the value written to st.
     */
    public final int action;
    public final FirebaseDatabase database;
    public final FirebaseUser user;

    public CourseStateSaver(CourseSyncTask syncTask, int courseId, int action, FirebaseDatabase database, FirebaseUser user) {
        this.syncTask = syncTask;
        this.courseId = courseId;
        this.action = action;
        this.database = database;
        this.user = user;
    }

    @Override
    public void onComplete(Task<Void> task) {
        ValueEventListener listener = new CourseStateResultListener(this);
        database.getReference("v1").child("users")
                .child(AppUtils.getUserDocId(user))
                .child("is").child("cs").child(String.valueOf(courseId))
                .addListenerForSingleValueEvent(listener);
    }
}
