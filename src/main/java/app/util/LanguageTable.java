/*
 * Builds a fixed lookup from numeric language ids to language codes, each with a flag saying
 * whether that language is supported. The constructor fills the table once, and callers then read
 * entries by id through getLanguage. Ids are not contiguous: several, such as 5, 22 and 26, have
 * no entry and look up as null. The map is public and mutable, so any code holding the instance
 * can add, replace or clear entries after construction.
 */
package app.util;

import android.util.SparseArray;

public class LanguageTable {

    /**
     * One table entry. The code is a tag such as "en-GB" or "pt-BR", stored exactly as given, and
     * the fields stay public and writable.
     */
    public static class Language {

        public Language (String code) {
            this(code, true);
        }

        /**
         * The one-argument constructor passes true here, so only entries built with an explicit
         * false, such as id 2 "sq", are unsupported.
         */
        public Language (String code, boolean supported) {
            this.code = code;
            this.supported = supported;
        }

        public String code;
        public boolean supported;

        //region Properties
        public String getCode() {
            return code;
        }
        public boolean getSupported() {
            return supported;
        }
        //endregion
    }

    /**
     * A SparseArray keeps its keys sorted, so iterating by index gives ascending ids, not the
     * order in which the entries were appended.
     */
    public SparseArray<Language> languages = new SparseArray<>();

    /**
     * Returns null for an id with no entry, and also when the public field has been set to null,
     * instead of throwing. For example, 80 gives "en" and 16 gives "en-GB".
     */
    public Language getLanguage(int languageId) {
        return languages != null ? languages.get(languageId) : null;
    }

    /**
     * Each new instance builds its own entries, so the Language objects are never shared between
     * instances.
     */
    public LanguageTable() {
        populateLanguages();
    }

    //region Methods
    public final void populateLanguages() {
        // append is fastest when keys arrive in ascending order; for a key lower than the current
        // maximum it falls back to a sorted insert. The unordered ids below therefore still land
        // in the correct sorted positions. Calling this method again replaces the entries for the
        // same ids with new objects instead of adding duplicates.
        languages.append(80, new Language("en"));
        languages.append(16, new Language("en-GB"));
        languages.append(1, new Language("af"));
        languages.append(2, new Language("sq", false));
        languages.append(66, new Language("am", false));
        languages.append(3, new Language("ar"));
        languages.append(4, new Language("az", false));
        languages.append(7, new Language("be", false));
        languages.append(6, new Language("bn", false));
        languages.append(67, new Language("bs", false));
        languages.append(65, new Language("pt-BR"));
        languages.append(8, new Language("bg"));
        languages.append(11, new Language("zh-TW", false));
        languages.append(9, new Language("ca"));
        languages.append(10, new Language("zh"));
        languages.append(12, new Language("hr"));
        languages.append(13, new Language("cs"));
        languages.append(14, new Language("da"));
        languages.append(15, new Language("nl"));
        languages.append(17, new Language("eo", false));
        languages.append(18, new Language("et", false));
        languages.append(19, new Language("tl"));
        languages.append(20, new Language("fi"));
        languages.append(21, new Language("fr"));
        languages.append(23, new Language("ka", false));
        languages.append(24, new Language("de"));
        languages.append(25, new Language("el"));
        languages.append(28, new Language("iw"));
        languages.append(29, new Language("hi"));
        languages.append(30, new Language("hu"));
        languages.append(31, new Language("is"));
        languages.append(70, new Language("ig", false));
        languages.append(32, new Language("in"));
        languages.append(33, new Language("ga", false));
        languages.append(34, new Language("it"));
        languages.append(35, new Language("ja"));
        languages.append(74, new Language("jv", false));
        languages.append(71, new Language("kk", false));
        languages.append(75, new Language("km", false));
        languages.append(37, new Language("ko"));
        languages.append(76, new Language("es-US"));
        languages.append(39, new Language("lv", false));
        languages.append(40, new Language("lt"));
        languages.append(41, new Language("mk", false));
        languages.append(42, new Language("ms"));
        languages.append(77, new Language("es-MX"));
        languages.append(69, new Language("mn", false));
        languages.append(72, new Language("ne", false));
        languages.append(44, new Language("no"));
        languages.append(45, new Language("fa"));
        languages.append(46, new Language("pl"));
        languages.append(47, new Language("pt-PT"));
        languages.append(48, new Language("ro"));
        languages.append(49, new Language("ru"));
        languages.append(81, new Language("sr"));
        languages.append(51, new Language("sk"));
        languages.append(52, new Language("sl"));
        languages.append(53, new Language("es"));
        languages.append(54, new Language("sw", false));
        languages.append(55, new Language("sv"));
        languages.append(58, new Language("th"));
        languages.append(59, new Language("tr"));
        languages.append(60, new Language("uk"));
        languages.append(61, new Language("ur", false));
        languages.append(62, new Language("vi"));
        languages.append(78, new Language("yo", false));
        languages.append(79, new Language("zu"));
    }
    //endregion
}
