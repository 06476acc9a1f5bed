package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The user's courses: the course list is the Courses table of the current user's database, the
 * current course is stored per user database in preferences. Without a stored current course the
 * first course of the list is current, and without courses the app's own language.
 */
public class UserSettings {

    public final WeakReference<Context> contextRef;

    public UserSettings(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public final BaseDatabase getDatabase() {
        return contextRef.get() != null ? LanguageUserDatabase.getUserInstance(contextRef.get()) : null;
    }

    /* The course list */

    /**
     * Course ids in table order, without duplicates. A new list on every call.
     */
    public ArrayList<Integer> getCourses() {
        ArrayList<Integer> courses = new ArrayList<>();
        BaseDatabase db = getDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("Select LanguageID from Courses");
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    if (!courses.contains(cursor.getInt(0))) courses.add(cursor.getInt(0));
                }
                cursor.close();
            }
        }
        return courses;
    }

    public ArrayList<Integer> getCourseIds() {
        return getCourses();
    }

    public ArrayList<Integer> getSelectedLanguages() {
        return getCourses();
    }

    public ArrayList<Integer> getSubscribedLanguageIds() {
        return getCourses();
    }

    public ArrayList<Integer> getUnlockedCourseIds() {
        return getCourses();
    }

    public ArrayList<Integer> getProfiles() {
        return getCourses();
    }

    /**
     * Languages that can't be added as a new course: those already in the list.
     */
    public ArrayList<Integer> getExcludedLanguages() {
        return getCourses();
    }

    public int getCourseCount() {
        return getCourses().size();
    }

    /**
     * Adds the course unless it is already in the list.
     */
    public void addCourse(int courseId) {
        BaseDatabase db = getDatabase();
        if (db != null && !getCourses().contains(courseId)) {
            ContentValues values = new ContentValues();
            values.put("LanguageID", courseId);
            db.insertRow("Courses", null, values);
        }
    }

    public void addCourseId(Integer courseId) {
        if (courseId != null) addCourse(courseId);
    }

    public void updateCourse(int courseId) {
        addCourse(courseId);
    }

    public void setCourseSelected(int courseId) {
        addCourse(courseId);
    }

    public void removeCourse(int courseId) {
        BaseDatabase db = getDatabase();
        if (db != null) {
            db.deleteRows("Courses", "LanguageID = ?", new String[]{String.valueOf(courseId)});
        }
    }

    /**
     * Removes the course from the list; when it was the current course, the first remaining one
     * becomes current.
     */
    public void removeCourseData(int courseId) {
        boolean wasCurrent = getLanguageId() == courseId;
        removeCourse(courseId);
        if (wasCurrent) {
            ArrayList<Integer> courses = getCourses();
            if (!courses.isEmpty()) setCurrentCourse(courses.get(0));
        }
    }

    public void clearCourses() {
        BaseDatabase db = getDatabase();
        if (db != null) {
            db.deleteRows("Courses", null, null);
        }
    }

    /* The current course */

    public int getLanguageId() {
        Context context = contextRef.get();
        if (context == null) return 16;
        int courseId = AppPreferences.getCurrentCourseCode(context);
        if (courseId == -1) {
            ArrayList<Integer> courses = getCourses();
            courseId = courses.isEmpty() ? AppUtils.getAppliedLanguage(context) : courses.get(0);
        }
        return courseId;
    }

    public int getLanguage() {
        return getLanguageId();
    }

    public int getLanguageCode() {
        return getLanguageId();
    }

    public int getCourseId() {
        return getLanguageId();
    }

    public int getCurrentCourseId() {
        return getLanguageId();
    }

    public int getCurrentCourse() {
        return getLanguageId();
    }

    /**
     * The current course, or null when the list is empty.
     */
    public Integer getCurrentProfile() {
        return getCourses().isEmpty() ? null : getLanguageId();
    }

    /**
     * Makes the course current, also for AppUtils.getLanguageId2.
     */
    public void setCurrentCourse(int courseId) {
        Context context = contextRef.get();
        if (context != null) {
            AppPreferences.setCurrentCourseCode(context, courseId);
            AppPreferences.setSelectedLanguageId(context, courseId);
        }
    }

    public void selectCourse(int courseId) {
        setCurrentCourse(courseId);
    }

    public void setLanguageId(Integer courseId) {
        if (courseId != null) setCurrentCourse(courseId);
    }

    public void setNativeLanguage(int courseId) {
        setCurrentCourse(courseId);
    }

    /**
     * Adds the course and makes it current.
     */
    public void setTargetLanguage(int courseId) {
        addCourse(courseId);
        setCurrentCourse(courseId);
    }

    /* Launches */

    public int getLaunchCount() {
        return contextRef.get() != null ? AppPreferences.getAppSessionCount(contextRef.get()) : 0;
    }

    public int getSessionCount() {
        return getLaunchCount();
    }

    public int getMode() {
        return getLaunchCount();
    }
}
