package course;

import app.util.LanguageTable;

/**
 * The old app keyed its courses by language code ("fr", "de", ...); this gives the course id of
 * such a key, from the app's language table. An unknown key gives -1.
 */
public class CourseIdMapper
{
    public final LanguageTable table = new LanguageTable();

    public int getId(String courseName)
    {
        for (int i = 0; i < table.languages.size(); i++)
        {
            if (table.languages.valueAt(i).getCode().equals(courseName))
            {
                return table.languages.keyAt(i);
            }
        }
        return -1;
    }

    /**
     * The old app's key of a course id, or null when the table has none.
     */
    public String getName(int courseId)
    {
        LanguageTable.Language language = table.getLanguage(courseId);
        return language != null ? language.getCode() : null;
    }
}
