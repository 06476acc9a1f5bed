package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.util.AppPreferences;
import course.CourseIdMapper;

/**
 * What the transfer from the old app keeps on this device: the flowers still waiting on the old
 * app's server and those already moved (preferences), and per course the transfer status and the
 * time of the last transferred answer (table OldPhrases of the user database). Status values: 0
 * pending, 1 transferring, 2 left out of the running transfer, 3 transferred.
 */
public class FlowerManager
{
    public int getFlowerCount(Context context)
    {
        return AppPreferences.getFlowersTransferCount(context);
    }

    public void setFlowerCount(Context context, int count)
    {
        AppPreferences.setFlowersTransferCount(context, count);
    }

    public int getSyncFlowerCount(Context context)
    {
        return AppPreferences.getFlowersTransferTransferred(context);
    }

    /**
     * Credits flowers moved from the old app and remembers how many were moved.
     */
    public void addFlowers(Context context, int flowers)
    {
        new BeeEarnings().addFlowers(context, flowers);
        AppPreferences.setFlowersTransferTransferred(context, flowers);
    }

    /**
     * Flowers still waiting are pending (2 while a transfer runs without them); once none wait and
     * some were moved they are transferred.
     */
    public int getTransferStatus(Context context, boolean transferring)
    {
        if (getFlowerCount(context) > 0)
        {
            return transferring ? 2 : 0;
        }
        return getSyncFlowerCount(context) > 0 ? 3 : 0;
    }

    /**
     * The old app's keys of this user's courses.
     */
    public ArrayList<String> getCourseIds(Context context)
    {
        ArrayList<String> names = new ArrayList<>();
        CourseIdMapper mapper = new CourseIdMapper();
        for (int courseId : new UserSettings(context).getCourseIds())
        {
            String name = mapper.getName(courseId);
            if (name != null)
            {
                names.add(name);
            }
        }
        return names;
    }

    public int getCourseStatus(BaseDatabase db, int courseId)
    {
        long[] row = readCourse(db, courseId);
        return row != null ? (int) row[1] : 0;
    }

    public long getCourseTime(Context context, int courseId)
    {
        long[] row = readCourse(LanguageUserDatabase.getUserInstance(context), courseId);
        return row != null ? row[0] : 0;
    }

    public void setTransferStatus(Context context, int courseId, int status)
    {
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        writeCourse(db, courseId, readCourse(db, courseId) != null ? null : 0L, status);
    }

    /**
     * Records a course of the old app with the time of its last transferred answer and its status.
     */
    public void addEarnings(BaseDatabase db, int courseId, long time, int status)
    {
        writeCourse(db, courseId, time, status);
    }

    /**
     * {lastTimestamp, status} of the course, or null when it has no row.
     */
    public final long[] readCourse(BaseDatabase db, int courseId)
    {
        long[] row = null;
        if (db != null && db.ensureOpen())
        {
            Cursor cursor = db.database.rawQuery("SELECT lastTimestamp, status FROM OldPhrases WHERE courseID = ?", new String[]{String.valueOf(courseId)});
            if (cursor.moveToFirst())
            {
                row = new long[]{cursor.getLong(0), cursor.getInt(1)};
            }
            cursor.close();
        }
        return row;
    }

    /**
     * A null time keeps the stored one.
     */
    public final void writeCourse(BaseDatabase db, int courseId, Long time, int status)
    {
        if (db == null)
        {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        if (time != null)
        {
            values.put("lastTimestamp", time);
        }
        if (db.updateRows("OldPhrases", values, "courseID = ?", new String[]{String.valueOf(courseId)}) == 0)
        {
            values.put("courseID", courseId);
            db.insertRow("OldPhrases", null, values);
        }
    }
}
