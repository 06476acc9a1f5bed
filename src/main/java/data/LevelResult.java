package data;

/**
 * Result of LevelStatsTask: the alphabet (course part 1) score, and the active / inactive / know
 * averages of the word (2) and phrase (3) levels and of the whole course.
 */
public class LevelResult {

    public final float courseOneProgress;
    public final float[] courseTwoProgress;
    public final float[] courseThreeProgress;
    public final float[] courseProgress;

    public LevelResult(float courseOneProgress, float[] courseTwoProgress, float[] courseThreeProgress, float[] courseProgress) {
        this.courseOneProgress = courseOneProgress;
        this.courseTwoProgress = courseTwoProgress;
        this.courseThreeProgress = courseThreeProgress;
        this.courseProgress = courseProgress;
    }

    public float getCourseOneProgress() {
        return courseOneProgress;
    }

    public float[] getCourseTwoProgress() {
        return courseTwoProgress;
    }

    public float[] getCourseThreeProgress() {
        return courseThreeProgress;
    }
}
