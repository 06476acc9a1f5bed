/*
 * Completion listener for the current-course write made by insertCurrentCourseId. It carries the
 * task, database, user, context and course id so that, once the write finishes, it can read is/cc
 * once and hand the snapshot to CourseIdResultListener.
 */
package app.sync;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;

import app.util.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class CourseIdSaver implements OnCompleteListener<Void> {
    public final CourseSyncTask syncTask;
    public final FirebaseDatabase database;
    public final FirebaseUser user;
    public final Context context;
    public final int courseId;

    public CourseIdSaver(CourseSyncTask syncTask, FirebaseDatabase database, FirebaseUser user, Context context, int courseId) {
        this.syncTask = syncTask;
        this.database = database;
        this.user = user;
        this.context = context;
        this.courseId = courseId;
    }

    /**
     * The read follows the write so that the snapshot holds the timestamp the server put in place
     * of ServerValue.TIMESTAMP.
     */
    @Override
    public void onComplete(Task<Void> task) {
        ValueEventListener listener = new CourseIdResultListener(this);
        database.getReference("v1").child("users")
                .child(AppUtils.getUserDocId(user))
                .child("is").child("cc")
                .addListenerForSingleValueEvent(listener);
    }
}
