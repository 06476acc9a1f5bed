package app.database;

import android.content.Context;

import app.progress.UserSettings;

import java.io.File;

/**
 * Keeps one shared helper for the alphabet database of the current course; alphabetVersion records
 * which course file that helper was opened for.
 */
public class AlphabetDatabase extends BaseDatabase
{
    public static AlphabetDatabase instance;
    public static int alphabetVersion = -1; // Course version of the open alphabet database, -1 when none is open
    private static int requestedCourseVersion = -1; // Course id the open alphabet database was chosen for, -1 when none is open
    
    public AlphabetDatabase(Context context, String databaseName, Integer version)
    {
        super(context.getApplicationContext(), databaseName, version);
    }

    // Closes the database and clears the instance, so the next call to AlphabetDatabase.getInstance(context)
    // opens the database that belongs to the current course.
    public static void resetInstance()
    {
        alphabetVersion = -1;
        requestedCourseVersion = -1;
        if (instance != null)
        {
            instance.close();
            instance = null;

        }
    }

    public static boolean isDatabaseReady(Context context, int dbVersion)
    {
        // With a null context nothing is checked and the method reports the database as ready.
        boolean isDbReady = true;

        if (context != null)
        {
            // Get a file path to the Alphabet info database file
            String existingDbPath = context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + Integer.toString(dbVersion) + ".db";
            // For dbVersion 5 this is FEL_Alphabet_Android_5.db in the same directory as the app's
            // other databases.
            File existingDatabaseFile = new File(existingDbPath);

            // Check if the database file exists and delete it if too small.
            boolean isXLargeEnough = true;
            // 100 * 1024 = 102400 bytes; a smaller file is deleted and counted as not ready.
            final long SMALLEST_DATABASE_SIZE = 100 * 1024;

            try
            {
                // File.length() returns 0 for a missing file, so a missing file also takes this
                // branch.
                if (existingDatabaseFile.length() < SMALLEST_DATABASE_SIZE)
                {
                    existingDatabaseFile.delete();
                    isXLargeEnough = false;
                }
            }
            catch (Exception e)
            {
                isXLargeEnough = true;
            }

            if (!existingDatabaseFile.exists() || !isXLargeEnough)
            {
                isDbReady = false;
            }
        }
        return isDbReady;
    }  // End of isDatabaseReady() method...
    
    /**
     * Get the AlphabetDatabase instance.
     * The required alphabet version is the current course id, read each time getInstance is called.
     */
    public synchronized static AlphabetDatabase getInstance(Context context)
    {
    	UserSettings userSettings = new UserSettings(context);
    	
        int currentCourseVersion = userSettings.getCurrentCourseId();

        if(requestedCourseVersion != currentCourseVersion)
        {
            resetInstance();
            requestedCourseVersion = currentCourseVersion;
            // If the database file for this course is missing or too small, fall back to version 0.
            boolean databaseIsReady = isDatabaseReady(context, currentCourseVersion);

            if(databaseIsReady)
            {
                alphabetVersion = currentCourseVersion;
            }
            else
            {
                // After a fallback alphabetVersion is 0; the course id is kept in requestedCourseVersion,
                // so later calls for the same course keep the open instance.
                alphabetVersion = 0;
                currentCourseVersion = 0;
            }
        }

        // The instance is cleared only when the course id changed; otherwise the open helper is
        // returned as it is.
        if (instance == null)
        {
            String databaseName = "FEL_Alphabet_Android_" + Integer.toString(alphabetVersion) + ".db";
            instance = new AlphabetDatabase(context, databaseName, 3);
        }
        return instance;
    }
}
