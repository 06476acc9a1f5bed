/*
 * Builds SQL text for the progressWords and progressPhrases tables and turns review statuses into
 * due dates and day buckets. getTableName picks the table for every query builder, and
 * buildBestAnswerCondition supplies the bit test that buildStatsQuery sums per flag.
 * getNextReviewTime and getExpirationTime share one table of day counts per status, and these
 * counts equal the lower thresholds in getLevelBucket. Language numbers and ids are joined into
 * the SQL by string concatenation.
 */
package app.progress;

import app.util.AppUtils;

public class ProgressQueries {

    /**
     * Status 0 returns 0. A date of 0 is replaced by network time, and an unlisted non-zero status
     * adds no days.
     */
    public long getNextReviewTime(int currentStatus, long revisionDate) {
        long daysToAdd = 0;
        if (currentStatus != 0) {
            if (revisionDate == 0) revisionDate = AppUtils.getNetworkTime();
            switch (currentStatus) {
                case 4:
                    daysToAdd = 180;
                    break;
                case 3:
                    daysToAdd = 60;
                    break;
                case 2:
                    daysToAdd = 30;
                    break;
                case 1:
                    daysToAdd = 7;
                    break;
            }
            // Integer division drops the time of day, leaving whole days since the epoch (UTC
            // midnight), before the offset is added. For example, 129600000 ms (1.5 days) with
            // status 1 becomes day 8, or 691200000 ms.
            return (daysToAdd + revisionDate / 1000 / 60 / 60 / 24) * 1000 * 60 * 60 * 24;
        } else {
            return 0;
        }
    }

    /**
     * Only tableName 2 or 3 yields SQL, and any other value returns an empty string. The flags
     * decide which SUM columns appear, so column positions shift while the g aliases stay fixed.
     * itemIDs must be a comma-separated list for the IN clause, and includeKnown false drops rows
     * marked known.
     */
    public String buildStatsQuery(int activityType, int tableName, String itemIDs, boolean checkLevel, boolean isKnowProgress, int currentVersion, boolean includeKnown) {
        String sql = "";

        // For example, checkLevel true and isKnowProgress false give five columns: g1, g2, g3, g7
        // and g8.
        if (tableName == 2) {
            sql = "Select SUM(" + buildBestAnswerCondition(tableName, 201) + ") as g1, " +
                    "SUM(" + buildBestAnswerCondition(tableName, 202) + ") as g2, " +
                    "SUM(" + buildBestAnswerCondition(tableName, 208) + ") as g3, " +
                    (isKnowProgress && currentVersion >= 2 ? "SUM(" + buildBestAnswerCondition(tableName, 209) + ") as g4, " : "") +
                    ((!checkLevel) ? "SUM(" + buildBestAnswerCondition(tableName, 212) + ") as g5, " : "") +
                    ((!checkLevel) ? "SUM(" + buildBestAnswerCondition(tableName, 213) + ") as g6, " : "") +
                    "SUM(" + buildBestAnswerCondition(tableName, 214) + ") as g7, " +
                    "SUM(" + buildBestAnswerCondition(tableName, 216) + ") as g8 " +
                    " from " + ProgressQueries.getTableName(tableName) + " where " + "languageID" + " = " + activityType + " and " + "p_WP_ID" + " in(" + itemIDs + ")" + (!includeKnown ? " and isKnow != 1" : "");
        }
        // With checkLevel true and isKnowProgress false, only g1, g2, g3 and g12 remain. g4 also
        // needs a currentVersion of 2 or more.
        if (tableName == 3) {
            String part301 = buildBestAnswerCondition(tableName, 301);
            String part302 = buildBestAnswerCondition(tableName, 302);
            String part303 = buildBestAnswerCondition(tableName, 303);
            String part304 = buildBestAnswerCondition(tableName, 304);
            String part305 = buildBestAnswerCondition(tableName, 305);
            String part306 = buildBestAnswerCondition(tableName, 306);
            String part307 = buildBestAnswerCondition(tableName, 307);
            String part308 = buildBestAnswerCondition(tableName, 308);
            String part309 = buildBestAnswerCondition(tableName, 309);
            String part310 = buildBestAnswerCondition(tableName, 310);
            String part311 = buildBestAnswerCondition(tableName, 311);
            String part312 = buildBestAnswerCondition(tableName, 312);

            sql = "Select SUM(" + part301 + ") as g1, " +
                    "SUM(" + part302 + ") as g2, " +
                    "SUM(" + part303 + ") as g3, " +
                    ((isKnowProgress && currentVersion >= 2) ? "SUM(" + part304 + ") as g4, " : "") +
                    (isKnowProgress ? "SUM(" + part305 + ") as g5, " : "") +
                    (((!checkLevel) && isKnowProgress) ? "SUM(" + part306 + ") as g6, " : "") +
                    ((!checkLevel) ? "SUM(" + part307 + ") as g7, " : "") +
                    (((!checkLevel) && isKnowProgress) ? "SUM(" + part308 + ") as g8, " : "") +
                    (((!checkLevel) && isKnowProgress) ? "SUM(" + part309 + ") as g9, " : "") +
                    ((!checkLevel) ? "SUM(" + part310 + ") as g10, " : "") +
                    ((!checkLevel) ? "SUM(" + part311 + ") as g11, " : "") +
                    "SUM(" + part312 + ") as g12 " +
                    " from " + ProgressQueries.getTableName(tableName) + " where " + "languageID" + " = " + activityType + " and " + "p_WP_ID" + " in(" + itemIDs + ")" + (!includeKnown ? " and isKnow != 1" : "");
        }

        return sql;
    }

    /**
     * Selects the status columns of one item's row for the given language.
     */
    public String buildStatusQuery(int languageID, int tableName, int wordID) {
        return "Select gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, iterationsPlayedStatus," +
                " iterationsBestAnswerStatus, iterationsLastAnswerStatus, activityCorrectAnswerDate, activityCycle," +
                " activityState, activityExpiration, sessionDayStamp, sessionIterationsPlayedStatus, timestamp, learnedDay" +
                " from " + getTableName(tableName) +
                " where languageID = " + languageID +
                " and p_WP_ID = " + wordID;
    }

    /**
     * Any value other than 2, including 3, maps to progressPhrases.
     */
    public static String getTableName(int progressType) {
        return progressType == 2 ? "progressWords" : "progressPhrases";
    }

    /**
     * Below the minimum for its status (7, 30, 60 or 180), current gives bucket 0. Above it, the
     * ranges give 1 to 3, and beyond the top range 4, except status 4, which gives 5. For example,
     * status 2 with current 55 gives 2, and unlisted statuses give 0.
     */
    public int getLevelBucket(int min, int current) {
        switch (min) {
            case 4:
                if (current >= 180) {
                    if (current <= 240) return 1;
                    if (current <= 320) return 2;
                    if (current <= 365) return 3;
                    return 5;
                } else {
                    return 0;
                }
            case 3:
                if (current >= 60) {
                    if (current <= 100) return 1;
                    if (current <= 140) return 2;
                    if (current <= 180) return 3;
                    return 4;
                } else {
                    return 0;
                }
            case 2:
                if (current >= 30) {
                    if (current <= 50) return 1;
                    if (current <= 70) return 2;
                    if (current <= 90) return 3;
                    return 4;
                } else {
                    return 0;
                }
            case 1:
                if (current >= 7) {
                    if (current <= 14) return 1;
                    if (current <= 21) return 2;
                    if (current <= 30) return 3;
                    return 4;
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * The test is 1 when any bit of the mask is set, so summing it counts the rows whose best
     * answer carries that flag.
     */
    public final String buildBestAnswerCondition(int tableName, int flag) {
        return "(gamesBestAnswerStatus & " + AppUtils.getFlagMask(tableName, flag) + ") > 0";
    }

    /**
     * Counts the rows among ids that are marked known for the language.
     */
    public String buildKnownCountQuery(int languageID, int progressType, String ids) {
        return "Select count() from " + getTableName(progressType) + " where languageID = " + languageID + " and p_WP_ID in(" + ids + ") and isKnow = 1";
    }

    /**
     * The cycle is read as a status, so cycle 2 schedules 30 days past the revision day.
     */
    public long getExpirationTime(int cycle, long revisionDate) {
        return getNextReviewTime(cycle, revisionDate);
    }
}
