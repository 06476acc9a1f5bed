/*
 * Wraps Android SharedPreferences in static getters and setters that build a key string and then
 * read or write a single value. The values are spread over six private preference files, each
 * named by one of the getters at the top, plus a "UserPreferences" file that this class only
 * reads. Most keys live in the file from getLanguagesPreferences. Many keys append the name
 * returned by getCurrentUserDb, and some append the language from AppUtils.getLanguageId2, so the
 * same call reads different entries after setCurrentUserDb or a course change. A null context
 * yields null preferences, and most methods then return the same default their getter uses for an
 * unset key. Writes go through apply, except addSearchSuggestion, which commits, and the methods
 * near the end mostly delegate to earlier ones under other names.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.model4.GameSettings;
import app.sync.Tracker;

/**
 * Has no fields and needs no instance: every member is static and opens the preference file again
 * on each call. Android hands back one in-memory SharedPreferences object per file name, so a
 * value written with apply is visible at once to a later read in the same process, even before it
 * reaches disk.
 */
public class AppPreferences {

    /**
     * Mode 0 is Context.MODE_PRIVATE. In this class the file holds only the
     * synchronization_status_ flags, which is why clearSyncStatuses can clear the whole file
     * without touching any other state.
     */
    public static SharedPreferences getFirebasePreferences(Context context) {
        return context != null ? context.getSharedPreferences("languages_fireBase", 0) : null;
    }

    /**
     * The main file, which holds most keys in this class, including current_user_db itself. Like
     * the other file getters it returns null for a null context, which is why nearly every method
     * tests prefs before it reads or opens an editor.
     */
    public static SharedPreferences getLanguagesPreferences(Context context) {
        return context != null ? context.getSharedPreferences("languages_preferences", 0) : null;
    }

    /**
     * A separate file for the challenge word, its hint and the per-type word times, so
     * clearLanguagesPreferences leaves these in place; the challenge dialog state and
     * challenge_last_changes keys live in the main file instead.
     */
    public static SharedPreferences getChallengePreferences(Context context) {
        return context != null ? context.getSharedPreferences("languages_challenge", 0) : null;
    }

    /**
     * Holds the per-scene tutorial counts and the tutorial_st switch, so clearTutorialPreferences
     * can wipe them without touching the main file; the tutorial_scene_ flags written by
     * setTutorialScene are stored in the main file instead.
     */
    public static SharedPreferences getTutorialPreferences(Context context) {
        return context != null ? context.getSharedPreferences("tutorial_state", 0) : null;
    }

    /**
     * Used only by the game-setting methods saveSetting, getSettings, getSettingValue,
     * getSettingInt, getKeyboardSetting and getSettingTimes, whose keys all start with setting_
     * followed by the current user database name.
     */
    public static SharedPreferences getSettingsPreferences(Context context) {
        return context != null ? context.getSharedPreferences("languages_user_settings", 0) : null;
    }

    /**
     * Read and written only by setCourseNotified and isCourseNotified.
     */
    public static SharedPreferences getCoursesPreferences(Context context) {
        return context != null ? context.getSharedPreferences("languages_courses", 0) : null;
    }

    /**
     * Writes an empty string instead of removing the key; since getFirebaseToken also returns ""
     * for an absent key, a cleared token and one that was never set read the same.
     */
    public static void clearFirebaseToken(Context context) {
        AppPreferences.setFirebaseToken(context, "");
    }

    /**
     * The token goes into the main file under firebase_message_token, not into the file
     * getFirebasePreferences returns. It is not scoped to the user database, so it stays the same
     * across setCurrentUserDb. setPushToken delegates here.
     */
    public static void setFirebaseToken(Context context, String token) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("firebase_message_token", token);
                editor.apply();
            }
        }
    }

    public static String getFirebaseToken(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        // Returns "" when no token has been stored yet or after clearFirebaseToken.
        return prefs.getString("firebase_message_token", "");
    }

    /**
     * The parameter holds the action URL despite its name; it is stored unscoped in the main file.
     * setOfferLink delegates here, and clearFirebaseActionUrl writes "" through this method.
     */
    public static void setFirebaseActionUrl(Context context, String token) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("firebase_message_action_url", token);
                editor.apply();
            }
        }
    }

    public static void clearFirebaseActionUrl(Context context) {
        AppPreferences.setFirebaseActionUrl(context, "");
    }

    /**
     * Returns "" when unset or cleared, which is the same value clearFirebaseActionUrl writes.
     */
    public static String getFirebaseActionUrl(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs.getString("firebase_message_action_url", "");
    }

    /**
     * Returns the file name of the active user's database, or languages_user_data.db when none is
     * stored or the context is null. Many keys append this name, so it decides whose values a call
     * sees; addTempHints, addTempBees, addTempFlowers and setCnlTimestamp write nothing while it
     * equals that default name.
     */
    public static String getCurrentUserDb(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getString("current_user_db", "languages_user_data.db") : "languages_user_data.db";
    }

    /**
     * Appends ".db" to the argument, so "user1" is stored as "user1.db", and from then on per-user
     * keys such as flowers_ resolve to flowers_user1.db. Passing "languages_user_data" restores
     * the default name, for which the temp-counter methods and setCnlTimestamp write nothing.
     */
    public static void setCurrentUserDb(Context context, String userMail) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("current_user_db", userMail + ".db");
                editor.apply();
            }
        }
    }

    /**
     * Unscoped boolean; isScreenState reads false until this stores true, and also reads false
     * without preferences.
     */
    public static void setScreenState(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("screen_state", state);
                editor.apply();
            }
        }
    }

    public static boolean isScreenState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("screen_state", false);
    }

    /**
     * With defaultNative true, or with no preferences, the stored value is ignored and
     * AppUtils.getLanguageId is returned as is. Otherwise the key carries the user database, for
     * example pref_native_language_code_user1.db, and AppUtils.getLanguageId is the fallback when
     * that user never stored a code.
     */
    public static int getNativeLanguageCode(Context context, boolean defaultNative) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        int defaultLocale = AppUtils.getLanguageId(context);
        if (prefs == null || defaultNative) return defaultLocale;
        return prefs.getInt("pref_native_language_code_" + getCurrentUserDb(context), defaultLocale);
    }

    /**
     * Falls back in three steps: AppUtils.getAppliedLanguage, then the code stored for the default
     * database, then the current database's own code. Example: the default database stored 5 and
     * user1.db stored nothing, so 5 is returned; had user1.db stored 7, 7 wins. Without
     * preferences only the first step applies.
     */
    public static int getNativeLanguageSetting(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        int defaultLocale = AppUtils.getAppliedLanguage(context);

        if (prefs == null) {
            return defaultLocale;
        }

        String currentDb = getCurrentUserDb(context);
        // Skipped when the current database is the default one, because the read at the end would
        // then hit the same entry anyway.
        if (!currentDb.equalsIgnoreCase("languages_user_data.db")) {
            defaultLocale = prefs.getInt("pref_native_language_code_languages_user_data.db", defaultLocale);
        }

        return prefs.getInt("pref_native_language_code_" + currentDb, defaultLocale);
    }

    /**
     * -1 means setNativeCourseGroupsForPhrases has not run yet; -1 is also returned without
     * preferences.
     */
    public static int getNativeCourseGroupsForPhrases(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("pref_native_language_groups_created_for_phrases", -1) : -1;
    }

    /**
     * Performs the same write as setNativeLanguage and then hands the value to a new Tracker's
     * insertCurrentNativeLanguage. setNativeLanguageFromFirebase skips that second step, so it is
     * the variant to use when the value must not be passed on to Tracker.
     */
    public static void setNativeLanguageCode(Context context, Integer value) {
        AppPreferences.setNativeLanguage(context, value);

        Tracker tracker = new Tracker();
        tracker.insertCurrentNativeLanguage(context, value);
    }

    public static void setNativeLanguageFromFirebase(Context context, Integer value) {
        AppPreferences.setNativeLanguage(context, value);
    }

    /**
     * The locale is applied through AppUtils.applyLocale before the value is stored, and the key
     * carries the current database name, so the code is saved for whichever user is active at call
     * time. A null value fails at the latest where putInt unboxes it.
     */
    public static void setNativeLanguage(Context context, Integer value) {
        AppUtils.applyLocale(context, value);
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_native_language_code_" + getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * The level slot is fixed at 0, which affects the key only for the ir name with a nonzero
     * gameID.
     */
    public static void saveGameSetting(Context context, int langId, int gameID, String name, Object value) {
        saveSetting(context, langId, gameID, name, 0, value);
    }

    /**
     * The scene id is passed in the language slot and gameID is 0, so a per-language name such as
     * go ends up under setting_<db>_<sceneID>_go, sharing the slot with a language of the same
     * number.
     */
    public static void saveSceneSetting(Context context, int sceneID, String name, Object value) {
        saveSetting(context, sceneID, 0, name, 0, value);
    }

    /**
     * Both ids are 0: per-language names land under a _0_ language segment, while the other names
     * use the user-wide form, which ignores the ids anyway.
     */
    public static void saveGlobalSetting(Context context, String name, Object value) {
        saveSetting(context, 0, 0, name, 0, value);
    }

    /**
     * Builds a key starting setting_<db>_ whose remaining shape depends on name, and writes value
     * with the type that name requires: Integer for most names, Float for sr, int[] for t and Long
     * for fs. A value of the wrong type throws ClassCastException before apply, so nothing from
     * that call is written. A null name throws NullPointerException at the string switch.
     */
    public static void saveSetting(Context context, int langId, int gameID, String name, int level, Object value) {
        SharedPreferences prefs = getSettingsPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String currentUser = getCurrentUserDb(context);

                switch (name) {
                    // Per-language names: the key carries the language id, for example
                    // setting_user1.db_4_go, the same form getSettings and getSettingInt read
                    // back.
                    case "go":
                    case "rs":
                        editor.putInt("setting_" + currentUser + "_" + langId + "_" + name, (Integer) value);
                        break;
                    // Same key form as the case above; the two groups are written identically, so
                    // a name moved between them keeps its stored values.
                    case "js":
                    case "sf":
                    case "sm":
                    case "tr":
                    case "kb":
                    case "la":
                        editor.putInt("setting_" + currentUser + "_" + langId + "_" + name, (Integer) value);
                        break;
                    // gameID 0 gives the per-language form that getSettingInt reads. Otherwise
                    // game and level are added: language 4, game 2 and level 3 give
                    // setting_user1.db_4_2_ir_3, which getSettingValue reads back with innerID 3.
                    case "ir":
                        if (gameID == 0) {
                            editor.putInt("setting_" + currentUser + "_" + langId + "_" + name, (Integer) value);
                        } else {
                            editor.putInt("setting_" + currentUser + "_" + langId + "_" + gameID + "_" + name + "_" + level, (Integer) value);
                        }
                        break;
                    // A Float. gameID 0 writes the user-wide setting_<db>_sr that getSettings
                    // reads as soundRate; otherwise language and game are added, and getSettings
                    // reads game ids 2 and 3 of the language as wordsSoundRate and
                    // phrasesSoundRate.
                    case "sr":
                        if (gameID == 0) {
                            editor.putFloat("setting_" + currentUser + "_" + name, (Float) value);
                        } else {
                            editor.putFloat("setting_" + currentUser + "_" + langId + "_" + gameID + "_" + name, (Float) value);
                        }
                        break;
                    // value must be an int[] with at least two entries: index 0 goes to the _t_h
                    // key and index 1 to _t_m, the pair getSettingTimes reads back. A shorter
                    // array throws ArrayIndexOutOfBoundsException before apply, so neither half is
                    // kept.
                    case "t":
                        String hour = "setting_" + currentUser + "_" + langId + "_" + name + "_h";
                        int time[] = (int[]) value;
                        editor.putInt(hour, time[0]);
                        String minute = "setting_" + currentUser + "_" + langId + "_" + name + "_m";
                        editor.putInt(minute, time[1]);
                        break;
                    // A Long, user-wide; getSettings reads it back with getLong as fetchStamp.
                    case "fs":
                        editor.putLong("setting_" + currentUser + "_" + name, (Long) value);
                        break;
                    // Every other name, such as so, ch or dp, is user-wide: the key has no
                    // language id, for example setting_user1.db_so, which getSettings reads as
                    // sounds.
                    default:
                        editor.putInt("setting_" + currentUser + "_" + name, (Integer) value);
                        break;
                }

                // One apply per call, after the switch, so a call writes both halves of t together
                // or, if a cast fails, nothing at all.
                editor.apply();
            }
        }
    }

    /**
     * The language comes from AppUtils.getLanguageId2; getGameSettings,
     * fetchSettingsForCurrentUser and getCourseData all return this same result.
     */
    public static GameSettings getSettingsForCurrentUser(Context context) {
        return getSettings(context, AppUtils.getLanguageId2(context));
    }

    /**
     * Reads every stored game setting of the current user for langId and packs them into one
     * GameSettings. Without preferences the no-argument GameSettings is returned instead, carrying
     * whatever defaults that class sets rather than the defaults listed here.
     */
    public static GameSettings getSettings(Context context, int langId) {
        GameSettings settings;

        SharedPreferences prefs = getSettingsPreferences(context);
        if (prefs != null) {
            String currentUser = getCurrentUserDb(context);

            // Defaults when nothing is stored: sounds 1 and sound rate 0.6, both user-wide rather
            // than per language.
            int sounds = prefs.getInt("setting_" + currentUser + "_so", 1);
            float soundRate = prefs.getFloat("setting_" + currentUser + "_sr", 0.6f);
            // The literals 2 and 3 are the game ids that saveSetting's sr case puts into the key,
            // for example setting_user1.db_4_2_sr; both rates default to 1.0.
            float wordsSoundRate = prefs.getFloat("setting_" + currentUser + "_" + langId + "_" + 2 + "_sr", 1.0f);
            float phrasesSoundRate = prefs.getFloat("setting_" + currentUser + "_" + langId + "_" + 3 + "_sr", 1.0f);
            // Per-language ints: go, rs, la and tr default to 1, while js, sm, kb and sf default
            // to 0. The ch, so and dp values are user-wide and carry no language id.
            int gameOrder = prefs.getInt("setting_" + currentUser + "_" + langId + "_go", 1);
            int repeatAmount = prefs.getInt("setting_" + currentUser + "_" + langId + "_rs", 1);
            // Either the stored reminder hour and minute or the fallback that getSettingTimes
            // computes from the first run time.
            int timesRange[] = getSettingTimes(context, langId);
            int typeChannel = prefs.getInt("setting_" + currentUser + "_ch", 0);
            int languageLevel = prefs.getInt("setting_" + currentUser + "_" + langId + "_la", 1);
            int jumpStep = prefs.getInt("setting_" + currentUser + "_" + langId + "_js", 0);
            int streakMax = prefs.getInt("setting_" + currentUser + "_" + langId + "_sm", 0);
            int translationFilter = prefs.getInt("setting_" + currentUser + "_" + langId + "_tr", 1);
            int keyboard = prefs.getInt("setting_" + currentUser + "_" + langId + "_kb", 0);
            int scoreUnits = prefs.getInt("setting_" + currentUser + "_" + langId + "_sf", 0);
            // getLong throws ClassCastException when the fs entry holds a value of another type;
            // the catch keeps -1, the same value used when the key is absent.
            long fetchStamp = -1L;
            try {
                String fetchParam = "setting_" + currentUser + "_fs";
                fetchStamp = prefs.getLong(fetchParam, -1L);
            } catch (Exception e) {
                fetchStamp = -1L;
            }
            // The stored keyboard choice is replaced by 0 for languages AppUtils.isAllowedType
            // rejects, whatever was saved for them.
            keyboard = !AppUtils.isAllowedType(langId) ? 0 : keyboard;

            int displayPoints = prefs.getInt("setting_" + currentUser + "_dp", 0);
            // Positional constructor: the seventh argument is fixed at 1 and not read from
            // preferences, and reordering these values changes which field receives which setting.
            settings = new GameSettings(sounds, soundRate, wordsSoundRate, phrasesSoundRate, gameOrder, typeChannel, 1, languageLevel, jumpStep, streakMax, translationFilter, keyboard, fetchStamp, displayPoints, scoreUnits, repeatAmount, timesRange);
        } else {
            settings = new GameSettings();
        }

        return settings;
    }

    /**
     * Reads the game- and level-scoped form setting_<db>_<lang>_<game>_<key>_<innerID>, the one
     * saveSetting writes for ir with a nonzero gameID. A missing key falls back to ConfigFactory's
     * getDefaultSettingValue whatever the key is; only without preferences does the key decide,
     * giving 1 for go and 0 otherwise.
     */
    public static int getSettingValue(Context context, int langId, int gameId, String key, int innerID) {
        SharedPreferences prefs = getSettingsPreferences(context);
        if (prefs != null) {
            String currentUser = getCurrentUserDb(context);
            return prefs.getInt("setting_" + currentUser + "_" + langId + "_" + gameId + "_" + key + "_" + innerID, new ConfigFactory().getDefaultSettingValue(context));
        }

        return key.equalsIgnoreCase("go") ? 1 : 0;
    }

    /**
     * Per-language names are read with langId in the key and other names in the user-wide form,
     * mirroring saveSetting; for ir this reads the gameID 0 form. Unset values give 1 for go and
     * rs and 0 for the rest. Without preferences only go gives 1, so rs then gives 0.
     */
    public static int getSettingInt(Context context, int langId, String key) {
        SharedPreferences prefs = getSettingsPreferences(context);
        if (prefs != null) {
            String currentUser = getCurrentUserDb(context);

            switch (key) {
                case "kb":
                case "js":
                case "sm":
                case "tr":
                case "la":
                case "sf":
                case "go":
                case "rs":
                case "ir":
                    return prefs.getInt("setting_" + currentUser + "_" + langId + "_" + key, key.equalsIgnoreCase("go") || key.equalsIgnoreCase("rs") ? 1 : 0);
                default:
                    return prefs.getInt("setting_" + currentUser + "_" + key, 0);
            }
        }

        return key.equalsIgnoreCase("go") ? 1 : 0;
    }

    /**
     * Reads the user-wide setting_<db>_kb key, which carries no language id, unlike the
     * per-language kb that getSettings reads; getKbSetting delegates here.
     */
    public static int getKeyboardSetting(Context context) {
        SharedPreferences prefs = getSettingsPreferences(context);
        if (prefs != null) {
            return prefs.getInt("setting_" + getCurrentUserDb(context) + "_kb", 0);
        }

        return 0;
    }

    /**
     * Returns {hour, minute}. When either stored part is -1 (missing), the hour of the first run
     * time in AppUtils.getDefaultCalendar is used with minute 0, so a first run at 14:37 gives
     * {14, 0}. Without preferences the array stays {0, 0}, which the -1 test does not catch, so
     * {0, 0} is returned.
     */
    public static int[] getSettingTimes(Context context, int langId) {
        int timeRange[] = new int[2];

        SharedPreferences prefs = getSettingsPreferences(context);
        if (prefs != null) {
            String currentUser = getCurrentUserDb(context);
            timeRange[0] = prefs.getInt("setting_" + currentUser + "_" + langId + "_t_h", -1);
            timeRange[1] = prefs.getInt("setting_" + currentUser + "_" + langId + "_t_m", -1);
        }

        // A stored hour without a stored minute still takes the fallback, so a half-written pair
        // is never returned.
        if (timeRange[0] == -1 || timeRange[1] == -1) {
            long firstRunTime = getFirstRunAppTime(context);
            Calendar cal = AppUtils.getDefaultCalendar();
            cal.setTimeInMillis(firstRunTime);
            timeRange[0] = cal.get(Calendar.HOUR_OF_DAY);
            timeRange[1] = 0;
        }
        return timeRange;
    }

    /**
     * Not scoped to the user database: the key is lastOpenedTopic_<setId>_<topicId>, for example
     * lastOpenedTopic_1_12, and the int is stored as given.
     */
    public static void setLastOpenedTopic(Context context, int setId, int topicId, int days) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String param = "lastOpenedTopic_" + setId + "_" + topicId;
                editor.putInt(param, days);
                editor.apply();
            }
        }
    }

    /**
     * -1 when no value was stored for that set and topic, or without preferences.
     */
    public static int getLastOpenedTopic(Context context, int setId, int topicId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String param = "lastOpenedTopic_" + setId + "_" + topicId;
            return prefs.getInt(param, -1);
        }

        return -1;
    }

    /**
     * Stores the raw JSON text per SKU under purchases_<sku>, shared by every user database; the
     * text is not parsed here.
     */
    public static void setPurchase(Context context, String sku, String jsonData) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String skuField = "purchases_" + sku;
            editor.putString(skuField, jsonData);
            editor.apply();
        }
    }

    /**
     * null when nothing was stored for that SKU, after clearPurchase, or without preferences.
     */
    public static String getPurchase(Context context, String sku) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String skuField = "purchases_" + sku;
            return prefs.getString(skuField, null);
        }

        return null;
    }

    /**
     * Per the SharedPreferences.Editor contract, putting a null string removes the entry, so
     * getPurchase returns null afterwards.
     */
    public static void clearPurchase(Context context, String sku) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String skuField = "purchases_" + sku;
            editor.putString(skuField, null);
            editor.apply();
        }
    }

    /**
     * The set returned by getStringSet must not be modified, so it is copied into a new HashSet
     * before the SKU is added. The set ignores duplicates, so adding the same SKU twice stores it
     * once. The key is not scoped to the user database.
     */
    public static void addAllUserPurchases(Context context, String sku) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> purchases = prefs.getStringSet("all_user_purchases", null);
            Set<String> temp = new HashSet();
            if (purchases != null) temp.addAll(purchases);
            temp.add(sku);
            if (editor != null) {
                editor.putStringSet("all_user_purchases", temp);
                editor.apply();
            }
        }
    }

    /**
     * Returns the stored set itself, or null when nothing was added; callers must not modify it.
     */
    public static Set<String> getAllUserPurchases(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getStringSet("all_user_purchases", null);
        }
        return null;
    }

    /**
     * Same copy-then-add pattern as addAllUserPurchases but on a separate set under
     * all_user_purchases_old, which isPurchaseNotRecorded does not consult.
     */
    public static void addAllUserPurchasesOld(Context context, String sku) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> purchases = prefs.getStringSet("all_user_purchases_old", null);
            Set<String> temp = new HashSet();
            if (purchases != null) temp.addAll(purchases);
            temp.add(sku);
            if (editor != null) {
                editor.putStringSet("all_user_purchases_old", temp);
                editor.apply();
            }
        }
    }

    /**
     * null when addAllUserPurchasesOld has not run or without preferences.
     */
    public static Set<String> getAllUserPurchasesOld(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getStringSet("all_user_purchases_old", null);
        }
        return null;
    }

    // Whether the store offers the product: its record (with its SKU details) is kept.
    public static boolean isProductAvailable(Context context, String sku) {
        return app.progress.SubscriptionManager.getInstance(context).findRecord(context, sku) != null;
    }

    /**
     * With no stored set the answer is true, even for a null SKU. With a set, a null SKU gives
     * false, and otherwise the result is whether the set lacks the SKU: set {a} gives true for b
     * and false for a.
     */
    public static boolean isPurchaseNotRecorded(Context context, String sku) {
        boolean state = true;
        Set<String> pur = getAllUserPurchases(context);
        if (pur != null) {
            state = sku != null && !pur.contains(sku);
        }
        return state;

    }

    /**
     * Writes true; no method in this class writes false back, so only clearLanguagesPreferences
     * resets it.
     */
    public static void setPurchaseStateSent(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("was_send_purchase_state", true);
                editor.apply();
            }
        }
    }

    /**
     * false until setPurchaseStateSent runs, and false without preferences.
     */
    public static boolean isPurchaseStateSent(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("was_send_purchase_state", false);
        }

        return false;
    }

    /**
     * Key tutorial_<scene>_<levelId> in the tutorial file, for example tutorial_2_5, stored as
     * given.
     */
    public static void setTutorialCount(Context context, int scene, int levelId, int count) {
        SharedPreferences prefs = getTutorialPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String tutorialField = "tutorial_" + scene + "_" + levelId;
                editor.putInt(tutorialField, count);
                editor.apply();
            }
        }
    }

    /**
     * Returns 10 instead of the stored count once clearTutorialState has written tutorial_st
     * false, and also without preferences; otherwise the stored count, 0 when unset.
     * clearTutorialPreferences wipes tutorial_st as well, so counts are then read from storage
     * again.
     */
    public static int getTutorialCount(Context context, int scene, int levelId) {
        SharedPreferences prefs = getTutorialPreferences(context);
        if (prefs != null && prefs.getBoolean("tutorial_st", true)) {
            String tutorialField = "tutorial_" + scene + "_" + levelId;
            return prefs.getInt(tutorialField, 0);
        }

        return 10;
    }

    /**
     * Read and write are separate, so two calls on different threads can both store the same value
     * and lose one step. After clearTutorialState the read gives 10, so 11 is written. setValue
     * and setHintState delegate here.
     */
    public static void incrementTutorialCount(Context context, int scene, int levelId) {
        setTutorialCount(context, scene, levelId, getTutorialCount(context, scene, levelId) + 1);
    }

    /**
     * These earning keys are unscoped, so they are shared by every user database; the setters'
     * parameter is named days but is stored as a plain int. getFacebookLikeState delegates here.
     */
    public static int getFbLikeEarning(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("pref_notification_earning_fb_like", 0);
        }

        return 0;
    }

    /**
     * Overwrites the stored value rather than adding to it.
     */
    public static void setFbLikeEarning(Context context, int days) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("pref_notification_earning_fb_like", days);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset; getInstagramFollowState delegates here.
     */
    public static int getInsFollowEarning(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("pref_notification_earning_ins_follow", 0);
        }

        return 0;
    }

    public static void setInsFollowEarning(Context context, int days) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("pref_notification_earning_ins_follow", days);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset; getFacebookShareState delegates here.
     */
    public static int getFbShareEarning(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("pref_notification_earning_fb_share", 0);
        }

        return 0;
    }

    public static void setFbShareEarning(Context context, int days) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("pref_notification_earning_fb_share", days);
                editor.apply();
            }
        }
    }

    /**
     * Written under pref_notification_earning_ins_share, shared by every user database.
     */
    public static void setInsShareEarning(Context context, int days) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("pref_notification_earning_ins_share", days);
                editor.apply();
            }
        }
    }

    /**
     * Writes nothing while the default database is active. Otherwise it adds hints to the count
     * getTempHints reads for this level: 2 stored plus 3 gives 5. The editor is opened before the
     * read, which does not matter because the read goes to stored values, not to the pending edit.
     */
    public static void addTempHints(Context context, int levelId, int hints) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String db = getCurrentUserDb(context);

                if (!db.equalsIgnoreCase("languages_user_data.db")) {
                    String param = "hints_temp_" + db + "_" + levelId;
                    int newValue = getTempHints(context, levelId) + hints;

                    editor.putInt(param, newValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the current database's key even for the default database, where nothing is written, so
     * it gives 0 there.
     */
    public static int getTempHints(Context context, int levelId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String param = "hints_temp_" + getCurrentUserDb(context) + "_" + levelId;
            return prefs.getInt(param, 0);
        }

        return 0;
    }

    /**
     * Like addTempHints but keyed by language and app as bees_temp_<db>_<langId>_<appId>; skipped
     * for the default database and not clamped, so a negative bees lowers the total. addCourseBees
     * delegates here.
     */
    public static void addTempBees(Context context, int langId, int appId, int bees) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String db = getCurrentUserDb(context);

                if (!db.equalsIgnoreCase("languages_user_data.db")) {
                    String param = "bees_temp_" + db + "_" + langId + "_" + appId;
                    int newValue = prefs.getInt(param, 0) + bees;

                    editor.putInt(param, newValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 when unset or for the default database; getBeesTemp delegates here.
     */
    public static int getTempBees(Context context, int langId, int appId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("bees_temp_" + getCurrentUserDb(context) + "_" + langId + "_" + appId, 0);
        }

        return 0;
    }

    /**
     * 0 when unset; getOfferStartTime delegates here.
     */
    public static long getHotOffer(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("hot_offer", 0L) : 0L;
    }

    /**
     * Stores time; a time of 0 also writes hot_offer_state false, whose unset default is true. A
     * nonzero time leaves that state as it was, so it does not turn the state back on.
     */
    public static void setHotOffer(Context context, long time) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putLong("hot_offer", time);
                editor.apply();
            }
        }

        if (time == 0) {
            setHotOfferState(context, false);
        }
    }

    /**
     * The only writer of hot_offer_state besides setHotOffer's zero case.
     */
    public static void setHotOfferState(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("hot_offer_state", state);
                editor.apply();
            }
        }
    }

    /**
     * true when unset, false without preferences.
     */
    public static boolean isHotOfferState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("hot_offer_state", true);
    }

    public static void setHotOfferDiscount(Context context, int discount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("hot_offer_discount", discount);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without preferences.
     */
    public static int getHotOfferDiscount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("hot_offer_discount", 0) : 0;
    }

    /**
     * Writes the fixed 2; getAlphabetResourcesVersion returns 1 until this runs, so callers
     * comparing the result must use the same constant.
     */
    public static void setAlphabetResourcesVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_alphabet_resources_version", 2);
                editor.apply();
            }
        }
    }

    public static int getAlphabetResourcesVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("pref_alphabet_resources_version", 1) : 1;
    }

    public static void setNewAlphabetSoundFull(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_new_alphabet_sound_full", state);
                editor.apply();
            }
        }
    }

    /**
     * false until setNewAlphabetSoundFull stores true.
     */
    public static boolean isAlphabetSoundFull(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_new_alphabet_sound_full", false);
    }

    /**
     * true when unset. disablePhrasesImagePlacement writes false and no method in this class
     * writes true, so only clearLanguagesPreferences brings the default back.
     */
    public static boolean isPhrasesImagePlacement(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_phrases_image_placement", true);
    }

    /**
     * Same default and one-way switch as the phrases flag, through disableWordsImagePlacement.
     */
    public static boolean isWordsImagePlacement(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_words_image_placement", true);
    }

    public static void disableWordsImagePlacement(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_words_image_placement", false);
                editor.apply();
            }
        }
    }

    /**
     * The language id is appended without a separator, for example pref_phrases_audio_placement4.
     * Unset gives true, while a null context gives false.
     */
    public static boolean isPhrasesAudioPlacement(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String param = "pref_phrases_audio_placement" + langId;
            return prefs.getBoolean(param, true);
        }

        return false;
    }

    /**
     * Same key form and defaults as isPhrasesAudioPlacement, for the words key.
     */
    public static boolean isWordsAudioPlacement(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String param = "pref_words_audio_placement" + langId;
            return prefs.getBoolean(param, true);
        }

        return false;
    }

    /**
     * Writes false for one language; other languages keep their own flags.
     */
    public static void disableWordsAudioPlacement(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_words_audio_placement" + langId, false);
                editor.apply();
            }
        }
    }

    /**
     * One flag per language under dash_tab_app_<languageId>; isDashTabApp reads false when unset.
     */
    public static void setDashTabApp(Context context, int languageId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dash_tab_app_" + languageId, true);
                editor.apply();
            }
        }
    }

    public static void clearDashTabApp(Context context, int languageId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dash_tab_app_" + languageId, false);
                editor.apply();
            }
        }
    }

    /**
     * Resets languages 1, 2 and 3 in one apply; flags stored for any other id stay as they are.
     */
    public static void resetDashTabs(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dash_tab_app_1", false);
                editor.putBoolean("dash_tab_app_2", false);
                editor.putBoolean("dash_tab_app_3", false);

                editor.apply();
            }
        }
    }

    public static boolean isDashTabApp(Context context, int languageId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("dash_tab_app_" + languageId, false);
        }

        return false;
    }

    /**
     * setDashboardTutorialShown writes the inverse of its argument here for apps 1, 2 and 3.
     */
    public static void setDashFirstStart(Context context, int appId, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dash_first_start_" + appId, state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset or without preferences.
     */
    public static boolean isDashFirstStart(Context context, int appId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("dash_first_start_" + appId, false);
        }

        return false;
    }

    public static void setPhrasesDatabaseExists(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_phrases_database_exists", state);
                editor.apply();
            }
        }
    }

    /**
     * false until setPhrasesDatabaseExists stores true.
     */
    public static boolean hasPhrasesDatabase(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_phrases_database_exists", false);
    }

    /**
     * Despite the set prefix it writes false, which turns isCleanOldAlphabetData off;
     * disableCleanOldAlphabetData delegates here.
     */
    public static void setCleanOldAlphabetData(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_clean_old_alphabet_data", false);
                editor.apply();
            }
        }
    }

    /**
     * true until setCleanOldAlphabetData runs; shouldCleanOldAlphabetData delegates here.
     */
    public static boolean isCleanOldAlphabetData(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_clean_old_alphabet_data", true);
    }

    /**
     * Writes the fixed 27; getPhrasesDbVersion returns 1 until then, so a caller can compare the
     * result with that constant.
     */
    public static void setPhrasesDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_phrases_database_version", 27);
                editor.apply();
            }
        }
    }

    public static int getPhrasesDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("pref_phrases_database_version", 1) : 1;
    }

    /**
     * One-way: nothing in this class writes false, so isAudioSpeechDenied stays true until the
     * file is cleared.
     */
    public static void setAudioSpeechDenied(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_audio_speech_denied", true);
                editor.apply();
            }
        }
    }

    public static boolean isAudioSpeechDenied(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_audio_speech_denied", false);
    }

    public static void disablePhrasesImagePlacement(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_phrases_image_placement", false);
                editor.apply();
            }
        }
    }

    /**
     * Writes false for one language only, under the same key form isPhrasesAudioPlacement reads.
     */
    public static void disablePhrasesAudioPlacement(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_phrases_audio_placement" + langId, false);
                editor.apply();
            }
        }
    }

    /**
     * setCourseGroupsForPhrasesCount delegates here; getCourseGroupsForPhrases reads -1 until this
     * runs.
     */
    public static void setCourseGroupsForPhrases(Context context, int groupsCount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_course_language_groups_created_for_phrases", groupsCount);
                editor.apply();
            }
        }
    }

    public static void setNativeCourseGroupsForPhrases(Context context, int groupsCount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_native_language_groups_created_for_phrases", groupsCount);
                editor.apply();
            }
        }
    }

    /**
     * -1 when setCourseGroupsForPhrases has not run or without preferences.
     */
    public static int getCourseGroupsForPhrases(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("pref_course_language_groups_created_for_phrases", -1) : -1;
    }

    public static void setCoursesDatabaseExists(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_courses_database_exists", state);
                editor.apply();
            }
        }
    }

    /**
     * false until setCoursesDatabaseExists stores true.
     */
    public static boolean isCoursesDatabaseExists(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_courses_database_exists", false);
    }

    /**
     * Writes the fixed 11; getCoursesDbVersion returns 1 before that.
     */
    public static void setCoursesDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_courses_database_version", 11);
                editor.apply();
            }
        }
    }

    public static int getCoursesDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("pref_courses_database_version", 1) : 1;
    }

    /**
     * false until setWordsDatabaseExists stores true.
     */
    public static boolean hasWordsDatabase(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getBoolean("pref_words_database_exists", false);
    }

    public static void setWordsDatabaseExists(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_words_database_exists", state);
                editor.apply();
            }
        }
    }

    /**
     * Writes the fixed 31; getWordsDbVersion returns 1 before that.
     */
    public static void setWordsDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_words_database_version", 31);
                editor.apply();
            }
        }
    }

    public static int getWordsDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("pref_words_database_version", 1) : 1;
    }

    /**
     * Writes 18, the exact value isWordsLevelsMigrated tests, so changing one constant without the
     * other makes that check return false.
     */
    public static void setWordsLevelsDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_last_words_levels_database_version", 18);
                editor.apply();
            }
        }
    }

    /**
     * Unset reads 0, so the result is true only after setWordsLevelsDbVersion has stored 18.
     */
    public static boolean isWordsLevelsMigrated(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getInt("pref_last_words_levels_database_version", 0) == 18;
    }

    /**
     * Writes 17, the exact value isPhrasesLevelsMigrated compares against.
     */
    public static void setPhrasesLevelsDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_last_phrases_levels_database_version", 17);
                editor.apply();
            }
        }
    }

    /**
     * true only when exactly 17 is stored; unset reads 0.
     */
    public static boolean isPhrasesLevelsMigrated(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null && prefs.getInt("pref_last_phrases_levels_database_version", 0) == 17;
    }

    /**
     * Key timeStamp_<db>_<groupId>_<gameId>, for example timeStamp_user1.db_3_2. It is built
     * before the null check, which is harmless because getCurrentUserDb has its own fallback.
     */
    public static void setTimestamp(Context context, int groupId, int gameId, long value) {
        String timeStamp = "timeStamp_" + getCurrentUserDb(context) + "_" + groupId + "_" + gameId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(timeStamp, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset for this user database, or without preferences.
     */
    public static long getTimestamp(Context context, int groupId, int gameId) {
        String timeStamp = "timeStamp_" + getCurrentUserDb(context) + "_" + groupId + "_" + gameId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getLong(timeStamp, 0);
        }

        return 0L;
    }

    /**
     * One string per name under remote_config_json_<name>, unscoped and stored as given without
     * parsing.
     */
    public static void setRemoteConfigJson(Context context, String name, String json) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("remote_config_json_" + name, json);
                editor.apply();
            }
        }
    }

    /**
     * null when nothing was stored for that name.
     */
    public static String getRemoteConfigJson(Context context, String name) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getString("remote_config_json_" + name, null) : null;
    }

    /**
     * Keyed per group only, not per user database.
     */
    public static void setExceptOrderId(Context context, int groupId, int order) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("except_order_id_" + groupId, order);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without preferences.
     */
    public static int getExceptOrderId(Context context, int groupId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("except_order_id_" + groupId, -1);
        }

        return -1;
    }

    /**
     * Writes false, so isFirstApplicationStartup returns true until the first call and false after
     * it.
     */
    public static void setFirstApplicationStartup(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_first_application_start_up", false);
                editor.apply();
            }
        }
    }

    /**
     * true when unset and also without preferences.
     */
    public static boolean isFirstApplicationStartup(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getBoolean("pref_first_application_start_up", true) : true;
    }

    public static void setLastDbVersion(Context context, int version) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("last_db_version", version);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without preferences.
     */
    public static int getLastDbVersion(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("last_db_version", 0) : 0;
    }

    /**
     * The time comes from AppUtils.getNetworkTime rather than System.currentTimeMillis;
     * getLastOpenedTime delegates to the getter.
     */
    public static void setLastRunAppTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("last_run_app_time", AppUtils.getNetworkTime());
                editor.apply();
            }
        }
    }

    public static long getLastRunAppTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("last_run_app_time", 0) : 0L;
    }

    /**
     * Writes only while 0 is stored, so the first recorded time survives later calls;
     * getSettingTimes derives its default reminder hour from this value.
     */
    public static void setFirstRunTimeIfUnset(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            long time = prefs.getLong("first_run_app_time", 0L);
            if (time == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putLong("first_run_app_time", AppUtils.getNetworkTime());
                    editor.apply();
                }
            }
        }
    }

    /**
     * The time comes from AppUtils.getNetworkTime, as for the run-time setters.
     */
    public static void setLastErrorReport(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("last_error_report", AppUtils.getNetworkTime());
                editor.apply();
            }
        }
    }

    public static long getLastErrorReport(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("last_error_report", 0) : 0L;
    }

    /**
     * 0 until setFirstRunTimeIfUnset runs; getFirstLaunchTime, getInstallTime and
     * getRegistrationTime return this same value.
     */
    public static long getFirstRunAppTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("first_run_app_time", 0) : 0L;
    }

    /**
     * Stores the first open time only when none is stored yet, or clears it when -1 is given.
     **/
    public static void setFirstOpenAppTimestamp(Context context, long time) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                long stored = prefs.getLong("first_open_app_timestamp", 0L);
                // && binds before ||. Stored 0 and time 500 writes 500; stored 500 and time 700 is
                // ignored; stored 500 and time -1 writes -1. After that, stored is neither 0 nor
                // positive, so neither branch matches again, and a time of 0 or a negative other
                // than -1 is never written.
                if (stored == 0L && time > 0L || stored > 0L && time == -1L) {
                    editor.putLong("first_open_app_timestamp", time);
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 when unset and -1 after the clearing call; getFirstOpenTimestamp delegates here.
     */
    public static long getFirstOpenAppTimestamp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("first_open_app_timestamp", 0L) : 0L;
    }

    /**
     * Reads UserPreferences, a file this class never writes. The "+++" default marks an absent
     * key, so a stored empty string still counts as set.
     */
    public static boolean isUlangCodeSet(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                return !prefs.getString("uLangCode", "+++").equals("+++");
            }
        }

        return false;
    }

    /**
     * "en" when the key or the context is missing.
     */
    public static String getUserLangCode(Context context) {
        String lc = "en";

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                lc = prefs.getString("uLangCode", "en");
            }
        }

        return lc;
    }

    /**
     * The profile values are stored unscoped, so they are not switched by setCurrentUserDb.
     */
    public static void setUserNormalName(Context c, String name) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("pref_user_normal_name", name);
                e.apply();
            }
        }
    }

    /**
     * "" when unset.
     */
    public static String getUserNormalName(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs.getString("pref_user_normal_name", "");
    }

    /**
     * setUsername delegates here.
     */
    public static void setUserNickName(Context c, String nickName) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("pref_user_nick_name", nickName);
                e.apply();
            }
        }
    }

    public static String getUserNickName(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs.getString("pref_user_nick_name", "");
    }

    public static void setUserAge(Context c, int age) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("user_age", age);
                e.apply();
            }
        }
    }

    /**
     * 0 when unset or without preferences.
     */
    public static int getUserAge(Context c) {
        int age = 0;

        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            age = prefs.getInt("user_age", 0);
        }

        return age;
    }

    public static void setUserMail(Context c, String mail) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("pref_user_mail", mail);
                e.apply();
            }
        }
    }

    public static String getUserMail(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs.getString("pref_user_mail", "");
    }

    public static void setUserSignInType(Context c, int type) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("pref_user_sign_in_type", type);
                e.apply();
            }
        }
    }

    /**
     * 3 when unset.
     */
    public static int getUserSignInType(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs.getInt("pref_user_sign_in_type", 3);
    }

    public static void setUserLevelsAvailable(Context c, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_user_levels_availability", state);
                editor.apply();
            }
        }
    }

    /**
     * false until setUserLevelsAvailable stores true.
     */
    public static boolean isUserLevelsAvailable(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null && prefs.getBoolean("pref_user_levels_availability", false);
    }

    /**
     * Reads UserPreferences directly; 1 when the key or the context is missing.
     */
    public static int getUDiff(Context c) {
        int u = 1;
        if (c != null) {
            SharedPreferences prefs = c.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                u = prefs.getInt("uDiff", 1);
            }
        }

        return u;
    }

    /**
     * This reader and the next four share one pattern: a boolean read from UserPreferences, false
     * when the key, the file or the context is missing.
     */
    public static boolean isUp(Context c) {
        boolean u = false;
        if (c != null) {
            SharedPreferences prefs = c.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                u = prefs.getBoolean("up", false);
            }
        }

        return u;
    }

    public static boolean isUlu(Context c) {
        boolean u = false;
        if (c != null) {
            SharedPreferences prefs = c.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                u = prefs.getBoolean("ulu", false);
            }
        }

        return u;
    }

    public static boolean isApplyTagForChildren(Context c) {
        boolean applyTag = false;
        if (c != null) {
            SharedPreferences prefs = c.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                applyTag = prefs.getBoolean("user_apply_tag_for_children", false);
            }
        }

        return applyTag;
    }

    public static boolean isIntermediatePurchased(Context c) {
        boolean u = false;
        if (c != null) {
            SharedPreferences prefs = c.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                u = prefs.getBoolean("intermediate_purchased", false);
            }
        }

        return u;
    }

    public static boolean isAdvancedPurchased(Context c) {
        boolean u = false;
        if (c != null) {
            SharedPreferences prefs = c.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                u = prefs.getBoolean("advanced_purchased", false);
            }
        }

        return u;
    }

    /**
     * Scoped to the user database as val_20k_time_<db>.
     */
    public static void setVal20kTime(Context context, long time) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String user = getCurrentUserDb(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putLong("val_20k_time_" + user, time);
                editor.apply();
            }
        }
    }

    /**
     * 0 for a user database that never stored a time.
     */
    public static long getVal20kTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        String user = getCurrentUserDb(context);

        return prefs != null ? prefs.getLong("val_20k_time_" + user, 0L) : 0L;
    }

    /**
     * One-way true; nothing in this class writes false.
     */
    public static void setDialogUpgradeDone(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("val_dialog_upgrade_old_new_app", true);
                editor.apply();
            }
        }
    }

    public static boolean isDialogUpgradeDone(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("val_dialog_upgrade_old_new_app", false);
    }

    /**
     * One-way true; nothing in this class writes false.
     */
    public static void setOldProgressDialog(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("old_progress_dialog", true);
                editor.apply();
            }
        }
    }

    public static boolean isOldProgressDialog(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("old_progress_dialog", false);
    }

    /**
     * Key one_signal_<key>. With key "discount" this writes the same entry getOneSignalDiscount
     * reads.
     */
    public static void setOneSignalValue(Context context, String key, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("one_signal_" + key, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static int getOneSignalValue(Context context, String key) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("one_signal_" + key, 0) : 0;
    }

    /**
     * Per language from AppUtils.getLanguageId2, storing AppUtils.getLatestTime; isGoalTimeChanged
     * compares against this entry.
     */
    public static void setLastGoalTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("last_goal_time_" + AppUtils.getLanguageId2(context), AppUtils.getLatestTime());
                editor.apply();
            }
        }
    }

    /**
     * true whenever AppUtils.getLatestTime differs from the stored value, so also before
     * setLastGoalTime first runs, unless getLatestTime itself returns 0.
     */
    public static boolean isGoalTimeChanged(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        long currentDay = AppUtils.getLatestTime();
        long currentStoredDay = prefs != null ? prefs.getLong("last_goal_time_" + AppUtils.getLanguageId2(context), 0) : 0L;

        return currentDay != currentStoredDay;
    }

    /**
     * Same comparison on last_streak_time_<language>; without preferences the stored side is 0.
     */
    public static boolean isStreakTimeChanged(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        long currentDay = AppUtils.getLatestTime();
        long currentStoredDay = prefs != null ? prefs.getLong("last_streak_time_" + AppUtils.getLanguageId2(context), 0) : 0L;

        return currentDay != currentStoredDay;
    }

    /**
     * The ints become strings in a HashSet, so order and duplicates are lost: [3, 1, 3] is stored
     * as {"1", "3"}. A null list throws NullPointerException in the loop.
     */
    public static void setFavoriteGames(Context context, String key, List<Integer> games) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            Set<String> set = new HashSet();

            for (Integer i : games) {
                set.add(String.valueOf(i));
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putStringSet("favorite_games_" + key, set);
                editor.apply();
            }
        }
    }

    /**
     * One flag per key under favorite_games_<key>_changed.
     */
    public static void setFavoriteGamesChanged(Context context, String key, boolean changed) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("favorite_games_" + key + "_changed", changed);
                editor.apply();
            }
        }
    }

    /**
     * true when unset, false without preferences.
     */
    public static boolean isFavoriteGamesChanged(Context context, String key) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("favorite_games_" + key + "_changed", true);
    }

    /**
     * Parses each stored string back to an int, in the set's iteration order rather than the order
     * given to setFavoriteGames. Ids 209 and 304 are dropped when AppUtils.areLanguagesSimilar
     * returns true, and an empty list comes back when nothing is stored.
     */
    public static List<Integer> getFavoriteGames(Context context, String key) {
        List<Integer> result = new ArrayList();
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            Set<String> set = prefs.getStringSet("favorite_games_" + key, null);

            if (set != null) {
                boolean notSimilar = !AppUtils.areLanguagesSimilar(context);

                for (String i : set) {
                    int id = Integer.parseInt(i);
                    // notSimilar false means the languages are similar, which is the case where
                    // these two ids are left out.
                    if (!notSimilar && (id == 209 || id == 304)) continue;

                    result.add(id);
                }
            }
        }

        return result;
    }

    /**
     * Unscoped string; clearSavedFavorite removes it again.
     */
    public static void setSavedFavorite(Context context, String favorite) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("saved_favorite", favorite);
                editor.apply();
            }
        }
    }

    /**
     * null when unset or after clearSavedFavorite.
     */
    public static String getSavedFavorite(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getString("saved_favorite", null) : null;
    }

    /**
     * Uses remove rather than writing a value, so the getter's null default applies again.
     */
    public static void clearSavedFavorite(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.remove("saved_favorite");
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isSaveSoundsInDevices(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_save_sounds_in_devices", false);
    }

    public static void setSaveSoundsInDevices(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_save_sounds_in_devices", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isSaveImagesInDevices(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_save_images_in_devices", false);
    }

    public static void setSaveImagesInDevices(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_save_images_in_devices", state);
                editor.apply();
            }
        }
    }

    public static void setTextFontDimension(Context context, int dimen) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("text_font_dimension", dimen);
                editor.apply();
            }
        }
    }

    /**
     * 1 when unset or without preferences.
     */
    public static int getTextFontDimension(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("text_font_dimension", 1) : 1;
    }

    /**
     * Courses file, key course_notif_<courseId>_<id>, for example course_notif_2_7.
     */
    public static void setCourseNotified(Context context, int courseId, int id, boolean isNotified) {
        SharedPreferences prefs = getCoursesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("course_notif_" + courseId + "_" + id, isNotified);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isCourseNotified(Context context, int courseId, int id) {
        SharedPreferences prefs = getCoursesPreferences(context);

        return prefs != null && prefs.getBoolean("course_notif_" + courseId + "_" + id, false);
    }

    /**
     * Scoped to the user database as current_course_code_<db>.
     */
    public static void setCurrentCourseCode(Context context, int code) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("current_course_code_" + getCurrentUserDb(context), code);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset for the active user.
     */
    public static int getCurrentCourseCode(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        String currentDb = getCurrentUserDb(context);

        return prefs != null ? prefs.getInt("current_course_code_" + currentDb, -1) : -1;
    }

    /**
     * userID and id are joined without a separator: userID "u1" with id 2 gives
     * pref_profile_images_uploaded_u12.
     */
    public static void setProfileImagesUploaded(Context context, String userID, int id, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_profile_images_uploaded_" + userID + id, state);
                editor.apply();
            }
        }
    }

    public static boolean isProfileImagesUploaded(Context context, String userID, int id) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_profile_images_uploaded_" + userID + id, false);
    }

    /**
     * Resets ids 1, 2 and 3 for this userID in three separate applies.
     */
    public static void resetProfileImagesUploaded(Context context, String userID) {
        setProfileImagesUploaded(context, userID, 1, false);
        setProfileImagesUploaded(context, userID, 2, false);
        setProfileImagesUploaded(context, userID, 3, false);
    }

    /**
     * Key deep_link_param_onboard<key>, with no separator.
     */
    public static void setDeepLinkOnboardParam(Context context, String key, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("deep_link_param_onboard" + key, value);
                editor.apply();
            }
        }
    }

    /**
     * 1 when unset or without preferences.
     */
    public static int getDeepLinkOnboardParam(Context context, String key) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("deep_link_param_onboard" + key, 1);
        }

        return 1;
    }

    /**
     * Writes the alphabet_migrated_<db>_<langId> entry that isAlphabetMigrated reads;
     * setAlphabetMigrated delegates here.
     */
    public static void setOnboardingMigrated(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String currentDb = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                editor.putBoolean("alphabet_migrated_" + currentDb + "_" + langId, true);
                editor.apply();
            }
        }
    }

    /**
     * false until set for this user and language.
     */
    public static boolean isAlphabetMigrated(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        String currentDb = getCurrentUserDb(context);

        return prefs != null && prefs.getBoolean("alphabet_migrated_" + currentDb + "_" + langId, false);
    }

    /**
     * Per user and language under best_streak_<db>_<lang>_current; getCurrentStreak delegates to
     * the getter.
     */
    public static void setBestStreakCurrent(Context context, int streak) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String currentDb = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                editor.putInt("best_streak_" + currentDb + "_" + AppUtils.getLanguageId2(context) + "_current", streak);
                editor.apply();
            }
        }
    }

    public static int getBestStreakCurrent(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        String currentDb = getCurrentUserDb(context);

        return prefs != null ? prefs.getInt("best_streak_" + currentDb + "_" + AppUtils.getLanguageId2(context) + "_current", 0) : 0;
    }

    /**
     * Same prefix with a _day suffix, stored as a long.
     */
    public static void setBestStreakDay(Context context, long day) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String currentDb = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                editor.putLong("best_streak_" + currentDb + "_" + AppUtils.getLanguageId2(context) + "_day", day);
                editor.apply();
            }
        }
    }

    /**
     * Same prefix with a _best suffix; getBestStreak delegates to the getter.
     */
    public static void setBestStreakBest(Context context, int streak) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String currentDb = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                editor.putInt("best_streak_" + currentDb + "_" + AppUtils.getLanguageId2(context) + "_best", streak);
                editor.apply();
            }
        }
    }

    public static int getBestStreakBest(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        String currentDb = getCurrentUserDb(context);

        return prefs != null ? prefs.getInt("best_streak_" + currentDb + "_" + AppUtils.getLanguageId2(context) + "_best", 0) : 0;
    }

    /**
     * Unscoped long under trial_offer.
     */
    public static void setTrialOffer(Context context, long time) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("trial_offer", time);
                editor.apply();
            }
        }
    }

    /**
     * Unscoped long; getLifetimeOffer returns 0 until set.
     */
    public static void setLifetimeOffer(Context context, long time) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("lifetime_offer", time);
                editor.apply();
            }
        }
    }

    public static long getLifetimeOffer(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("lifetime_offer", 0L) : 0L;
    }

    /**
     * One-way true per user database; hasUserAccess, isFirstLevelUnlocked and isPremiumUser read
     * it.
     */
    public static void setUserAccess(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String currentDb = getCurrentUserDb(context);
                editor.putBoolean("user_access_" + currentDb, true);
                editor.apply();
            }
        }
    }

    /**
     * false for a database that never called setUserAccess.
     */
    public static boolean hasUserAccess(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            String currentDb = getCurrentUserDb(context);
            return prefs.getBoolean("user_access_" + currentDb, false);
        }
        return false;
    }

    /**
     * Key referred_count<db>, with no separator. Adds without a lower bound, unlike addFlowers: 3
     * stored plus 2 gives 5, and 3 plus -5 gives -2.
     */
    public static void addReferredCount(Context context, int addValue) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            String currentDb = getCurrentUserDb(context);
            int previous = prefs.getInt("referred_count" + currentDb, 0);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("referred_count" + currentDb, previous + addValue);
                editor.apply();
            }
        }
    }

    /**
     * Writes 0 rather than removing the key; getFriendsCount reads the same entry through
     * getReferredCount.
     */
    public static void resetReferredCount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            String currentDb = getCurrentUserDb(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("referred_count" + currentDb, 0);
                editor.apply();
            }
        }
    }

    public static int getReferredCount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            String currentDb = getCurrentUserDb(context);
            return prefs.getInt("referred_count" + currentDb, 0);
        }
        return 0;
    }

    /**
     * Stores the argument as the new total; despite its name, addValue is not added to anything.
     */
    public static void setReferredTotalCount(Context context, int addValue) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            String currentDb = getCurrentUserDb(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("referred_total_count" + currentDb, addValue);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static int getReferredTotalCount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            String currentDb = getCurrentUserDb(context);
            return prefs.getInt("referred_total_count" + currentDb, 0);
        }
        return 0;
    }

    /**
     * Trial dialog shown time
     **/

    public static void setTrialDialogShowedTime(Context context) {
        // Writes the network time only while 0 is stored, so the time of the first showing is the
        // one kept.
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            long time = prefs.getLong("pref_trial_dialog_showed_time", 0L);
            if (time == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putLong("pref_trial_dialog_showed_time", AppUtils.getNetworkTime());
                    editor.apply();
                }
            }
        }
    }

    public static long getTrialDialogShowedTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("pref_trial_dialog_showed_time", 0L) : 0L;
    }

    /**
     * The key keeps the spelling "catched"; renaming it would lose values already stored.
     */
    public static void setDeepLinkOnboardingCaught(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("deep_link_onboarding_catched", state);
                editor.apply();
            }
        }
    }

    public static boolean isDeepLinkOnboardingCaught(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("deep_link_onboarding_catched", false);
    }

    public static void setReferUserId(Context context, String id) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("refer_user_id", id);
                editor.apply();
            }
        }
    }

    /**
     * "not_referred" when unset or without preferences.
     */
    public static String getReferUserId(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getString("refer_user_id", "not_referred") : "not_referred";
    }

    /**
     * The three values are written in one apply, so a reader sees either the old trio or the new
     * one.
     */
    public static void setDeepLinkOffer(Context context, long time, String sku, int discount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("deep_link_offer_time", time);
                editor.putString("deep_link_offer_sku", sku);
                editor.putInt("deep_link_offer_discount", discount);
                editor.apply();
            }
        }
    }

    /**
     * 30 when unset.
     */
    public static int getDeepLinkOfferDiscount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("deep_link_offer_discount", 30) : 30;
    }

    public static long getDeepLinkOfferTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("deep_link_offer_time", 0L) : 0L;
    }

    /**
     * null when unset.
     */
    public static String getDeepLinkOfferSku(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getString("deep_link_offer_sku", null) : null;
    }

    /**
     * An int despite the sku name; 0 when unset.
     */
    public static void setLastPaidSku(Context context, int sku) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("last_paid_sku", sku);
                editor.apply();
            }
        }
    }

    public static int getLastPaidSku(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("last_paid_sku", 0) : 0;
    }

    /**
     * Flowers
     **/
    public static void setFlowers(Context context, int value) {
        // Overwrites the per-user total flowers_<db>; addFlowers adjusts the same entry.
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String db = getCurrentUserDb(context);
                editor.putInt("flowers_" + db, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset for the active user; getFlowerCount delegates here.
     */
    public static int getFlowers(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String db = getCurrentUserDb(context);
            return prefs.getInt("flowers_" + db, 0);
        }

        return 0;
    }

    /**
     * The result is clamped at 0: 5 stored plus -8 gives 0. An int overflow that wraps to a
     * negative number is clamped to 0 as well.
     */
    public static void addFlowers(Context context, int count) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String db = getCurrentUserDb(context);
                int previous = prefs.getInt("flowers_" + db, 0);
                int newValue = previous + count;
                newValue = newValue >= 0 ? newValue : 0;

                editor.putInt("flowers_" + db, newValue);
                editor.apply();
            }
        }
    }

    /**
     * Skipped for the default database and not clamped; accumulates in flowers_temp_<db>, separate
     * from the total addFlowers keeps. trackFlowers delegates here.
     */
    public static void addTempFlowers(Context context, int count) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String db = getCurrentUserDb(context);

                if (!db.equalsIgnoreCase("languages_user_data.db")) {
                    int previous = prefs.getInt("flowers_temp_" + db, 0);
                    int newValue = previous + count;

                    editor.putInt("flowers_temp_" + db, newValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Unscoped int, not tied to the user database.
     */
    public static void setIntermediateFlowersOldApp(Context context, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("intermediate_flowers_old_app", value);
                editor.apply();
            }
        }
    }

    public static void setBeginnerFlowersOldApp(Context context, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("beginner_flowers_old_app", value);
                editor.apply();
            }
        }
    }

    public static void setAdvancedFlowersOldApp(Context context, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("advanced_flowers_old_app", value);
                editor.apply();
            }
        }
    }

    /**
     * Unscoped; getFlowersTransferCount reads 0 until set.
     */
    public static void setFlowersTransferCount(Context context, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("flowers_transfer_count", value);
                editor.apply();
            }
        }
    }

    public static void setFlowersTransferTransferred(Context context, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("flowers_transfer_count_transferred", value);
                editor.apply();
            }
        }
    }

    public static int getFlowersTransferCount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("flowers_transfer_count", 0) : 0;
    }

    public static int getFlowersTransferTransferred(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("flowers_transfer_count_transferred", 0) : 0;
    }

    /**
     * getTempFlowers delegates here; 0 for the default database.
     */
    public static int getFlowersTemp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String db = getCurrentUserDb(context);
            return prefs.getInt("flowers_temp_" + db, 0);
        }

        return 0;
    }

    /**
     * Key last_flowers_earned<db>, with no separator.
     */
    public static void setLastFlowersEarned(Context context, int count) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String db = getCurrentUserDb(context);
            if (editor != null) {
                editor.putInt("last_flowers_earned" + db, count);
                editor.apply();
            }
        }
    }

    public static int getLastFlowersEarned(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        String db = getCurrentUserDb(context);

        return prefs != null ? prefs.getInt("last_flowers_earned" + db, 0) : 0;
    }

    /**
     * Flowers stored for the default user database
     **/
    public static int getFlowersLanguages(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            // The key equals what getFlowers builds for the default database, so this reads the
            // default user's total whatever database is active.
            return prefs.getInt("flowers_languages_user_data.db", 0);
        }

        return 0;
    }

    /**
     * Writes 0 into that same default-user entry.
     */
    public static void clearFlowersLanguages(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("flowers_languages_user_data.db", 0);
                editor.apply();
            }
        }
    }

    /**
     * A plain flag; resetFreeHints does not clear it.
     */
    public static void setNeedResetFreeHints(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("need_reset_free_hints", state);
                editor.apply();
            }
        }
    }

    public static boolean isNeedResetFreeHints(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("need_reset_free_hints", false);
    }

    /**
     * Key free_hints_values_<type>.
     */
    public static void setFreeHintsValue(Context context, int type, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String param = "free_hints_values_" + type;
                editor.putInt(param, value);
                editor.apply();
            }
        }
    }

    public static int getFreeHintsValue(Context context, int type) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String param = "free_hints_values_" + type;
            return prefs.getInt(param, 0);
        }

        return 0;
    }

    /**
     * Zeroes types 1 and 2 in one apply; other type keys keep their values.
     */
    public static void resetFreeHints(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("free_hints_values_1", 0);
                editor.putInt("free_hints_values_2", 0);
                editor.apply();
            }
        }
    }

    /**
     * Unscoped; 0 when unset.
     */
    public static void setReviewLastApp(Context context, int wordsId) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("review_last_app", wordsId);
                editor.apply();
            }
        }
    }

    public static int getReviewLastApp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("review_last_app", 0) : 0;
    }

    public static void setLastApp(Context context, int wordsId) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("last_app", wordsId);
                editor.apply();
            }
        }
    }

    /**
     * 2 when unset or without preferences.
     */
    public static int getLastApp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("last_app", 2) : 2;
    }

    /**
     * false unless the key was stored.
     */
    public static boolean isConsentAvailable(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_consent_available", false);
    }

    public static void setShowTrialPushNotification(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_show_push_notification_about_trial", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isShowTrialPushNotification(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_show_push_notification_about_trial", false);
    }

    /**
     * Writes the fixed 1694, the same number the getter returns as its default.
     */
    public static void setWhatsNewBuildNumber(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("whats_new_build_number", 1694);
                editor.apply();
            }
        }
    }

    public static int getWhatsNewBuildNumber(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("whats_new_build_number", 1694) : 1694;
    }

    public static void setShowWhatsNewScreen(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_show_whats_new_screen", state);
                editor.apply();
            }
        }
    }

    /**
     * One-way true; getRatingState maps it to 1 or 0.
     */
    public static void setRateAppState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("rate_app_state", true);
                editor.apply();
            }
        }
    }

    public static boolean isRateAppState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("rate_app_state", false);
        }

        return false;
    }

    public static void setNeedShowGoogleReview(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("need_show_google_in_app_review", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isNeedShowGoogleReview(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("need_show_google_in_app_review", false);
        }

        return false;
    }

    /**
     * Key rate_app_state_<type>, one-way true; isRateAppShownForLevel delegates to the getter.
     */
    public static void setRateAppStateFor(Context context, int type) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("rate_app_state_" + type, true);
                editor.apply();
            }
        }
    }

    public static boolean isRateAppStateFor(Context context, int type) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("rate_app_state_" + type, false);
        }

        return false;
    }

    /**
     * Writes tutorial_st false in the tutorial file; from then on getTutorialCount returns 10
     * while the stored counts remain.
     */
    public static void clearTutorialState(Context context) {
        SharedPreferences prefs = getTutorialPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("tutorial_st", false);
                editor.apply();
            }
        }
    }

    /**
     * Clears the whole tutorial file, counts and tutorial_st alike, so getTutorialCount reads
     * stored counts again, now 0.
     */
    public static void clearTutorialPreferences(Context context) {
        SharedPreferences prefs = getTutorialPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Per user and language in the main file as challenge_last_changes_<db>_<lang>.
     */
    public static void setChallengeLastChanges(Context context, long value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String user = getCurrentUserDb(context);
            int language = AppUtils.getLanguageId2(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putLong("challenge_last_changes_" + user + "_" + language, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static long getChallengeLastChanges(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        String user = getCurrentUserDb(context);
        int language = AppUtils.getLanguageId2(context);

        return prefs != null ? prefs.getLong("challenge_last_changes_" + user + "_" + language, 0L) : 0L;
    }

    /**
     * Challenge file, keyed by type only.
     */
    public static void setChallengeWordsTime(Context context, int type, long time) {
        SharedPreferences prefs = getChallengePreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("challenge_words_time_" + type, time);
                editor.apply();
            }
        }
    }

    public static long getChallengeWordsTime(Context context, int type) {
        SharedPreferences prefs = getChallengePreferences(context);

        return prefs != null ? prefs.getLong("challenge_words_time_" + type, 0L) : 0L;
    }

    /**
     * Keyed by language only, not by user database. The day from AppUtils.getCurrentDay is stored
     * with the word so the getters return it only on that same day. The _worID spelling must stay
     * as it is for stored ids to be found.
     */
    public static void setChallengeWord(Context context, int wordId, String word) {
        SharedPreferences prefs = getChallengePreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String prefix = "challenge_" + AppUtils.getLanguageId2(context);
            if (editor != null) {
                editor.putInt(prefix + "_day", AppUtils.getCurrentDay());
                editor.putInt(prefix + "_worID", wordId);
                editor.putString(prefix + "_word", word);
                editor.apply();
            }
        }
    }

    /**
     * 0 when the stored day is not today or nothing is stored.
     */
    public static int getChallengeWordId(Context context) {
        SharedPreferences prefs = getChallengePreferences(context);
        int wordId = 0;
        if (prefs != null) {
            int day = AppUtils.getCurrentDay();
            String prefix = "challenge_" + AppUtils.getLanguageId2(context);
            if (prefs.getInt(prefix + "_day", 0) == day) {
                wordId = prefs.getInt(prefix + "_worID", 0);
            }
        }
        return wordId;
    }

    /**
     * null under the same day test.
     */
    public static String getChallengeWord(Context context) {
        SharedPreferences prefs = getChallengePreferences(context);
        String word = null;
        if (prefs != null) {
            int day = AppUtils.getCurrentDay();
            String prefix = "challenge_" + AppUtils.getLanguageId2(context);
            if (prefs.getInt(prefix + "_day", 0) == day) {
                word = prefs.getString(prefix + "_word", null);
            }
        }
        return word;
    }

    /**
     * Keyed by user database and language; holds one word's hint at a time, replaced by the next
     * call.
     */
    public static void setChallengeWordHint(Context context, int wordId, String word, String hint) {
        SharedPreferences prefs = getChallengePreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String prefix = "challenge_" + getCurrentUserDb(context) + "_" + AppUtils.getLanguageId2(context) + "_hint_";
            if (editor != null) {
                editor.putInt(prefix + "wordID", wordId);
                editor.putString(prefix + "word", word);
                editor.putString(prefix + "wordHint", hint);
                editor.apply();
            }
        }
    }

    /**
     * Returns the stored hint only when it belongs to the given word, otherwise an empty string.
     **/
    public static String getChallengeWordHint(Context context, int wordId, String word) {
        SharedPreferences prefs = getChallengePreferences(context);
        if (prefs != null) {
            String prefix = "challenge_" + getCurrentUserDb(context) + "_" + AppUtils.getLanguageId2(context) + "_hint_";
            int storedId = prefs.getInt(prefix + "wordID", 0);
            String storedWord = prefs.getString(prefix + "word", null);
            // equalsIgnoreCase returns false for a null stored word, while a null word argument
            // throws NullPointerException. Example: stored id 7 with "cat", called with 7 and
            // "CAT", returns the hint; called with 8 it returns "".
            if (storedId == wordId && word.equalsIgnoreCase(storedWord)) {
                // Can still return null when id and word match but no hint was stored.
                return prefs.getString(prefix + "wordHint", null);
            }
        }

        return "";
    }

    public static void setLevelWarningShow(Context context, boolean value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_level_warning_show", value);
                editor.apply();
            }
        }
    }

    /**
     * true when unset but false without preferences.
     */
    public static boolean isLevelWarningShow(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getBoolean("pref_level_warning_show", true) : false;
    }

    /**
     * Writes true; clearLevelWarningSession writes false.
     */
    public static void setLevelWarningSession(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_level_warning_session", true);
                editor.apply();
            }
        }
    }

    public static void clearLevelWarningSession(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_level_warning_session", false);
                editor.apply();
            }
        }
    }

    /**
     * true when unset, false without preferences.
     */
    public static boolean isLevelWarningSession(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getBoolean("pref_level_warning_session", true) : false;
    }

    public static void setEndGameInvite(Context context, boolean show) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("end_game_invite", show);
                editor.apply();
            }
        }
    }

    /**
     * true when unset.
     */
    public static boolean isEndGameInvite(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("end_game_invite", true);
    }

    public static void setEndGameInviteSession(Context context, boolean show) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("end_game_invite_session", show);
                editor.apply();
            }
        }
    }

    /**
     * true when unset.
     */
    public static boolean isEndGameInviteSession(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("end_game_invite_session", true);
    }

    public static void setShowRuleExp(Context c, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("show_rule_exp", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isShowRuleExp(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null && prefs.getBoolean("show_rule_exp", false);
    }

    public static void setEndGameFavorite(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("end_game_favorite", state);
                editor.apply();
            }
        }
    }

    /**
     * true when unset; isOfferShown delegates here.
     */
    public static boolean isEndGameFavorite(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("end_game_favorite", true);
    }

    public static void setEndGameLevel(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("end_game_level", state);
                editor.apply();
            }
        }
    }

    /**
     * true when unset.
     */
    public static boolean isEndGameLevel(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("end_game_level", true);
    }

    /**
     * Unscoped long; getLastRatingTime delegates to the getter.
     */
    public static void setEndGameRate(Context c, long time) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putLong("end_game_rate", time);
                e.apply();
            }
        }
    }

    public static long getEndGameRate(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null ? prefs.getLong("end_game_rate", 0) : 0L;
    }

    /**
     * Counts the taps on the end screen's continue button, starting from 0.
     */
    public static void saveContinueClick(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read and write are separate, so two calls racing from different threads can
                // count one tap.
                editor.putInt("end_game_continue_click", prefs.getInt("end_game_continue_click", 0) + 1);
                editor.apply();
            }
        }
    }

    /**
     * Read through getSkipEndGameAnimation and written plus one, with the same race as the other
     * counters.
     */
    public static void incrementSkipEndGameAnimation(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("skip_end_game_animation", getSkipEndGameAnimation(context) + 1);
                editor.apply();
            }
        }
    }

    public static int getSkipEndGameAnimation(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("skip_end_game_animation", 0) : 0;
    }

    /**
     * Returns the stored flag, true when unset, and then writes false, so the first call after
     * setShowNoSoundPerSession(true) returns true and later calls false. isShowNoSoundPerSession
     * delegates here and so also clears the flag. Without preferences it returns true and writes
     * nothing.
     */
    public static boolean consumeNoSoundPerSession(Context context) {
        boolean value = true;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            value = prefs.getBoolean("pref_show_no_sound_per_session", true);
            setShowNoSoundPerSession(context, false);
        }

        return value;
    }

    public static void setShowNoSoundPerSession(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_show_no_sound_per_session", state);
                editor.apply();
            }
        }
    }

    /**
     * Uses the device clock through Calendar.getInstance, not AppUtils.getNetworkTime like other
     * time setters in this class.
     */
    public static void setPurchasesLastTryTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            long time = Calendar.getInstance().getTimeInMillis();
            editor.putLong("purchases_last_try_time", time);
            editor.apply();
        }
    }

    /**
     * Boxed Long, 0 when unset.
     */
    public static Long getPurchasesLastTryTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        if (prefs != null) {
            return prefs.getLong("purchases_last_try_time", 0L);
        }

        return 0L;
    }

    /**
     * Reads the long iet from UserPreferences; a time not after now, including an unset 0, gives
     * 0. Otherwise whole hours ahead are truncated and days = hours / 24 + 1: 23 hours gives 1, 30
     * hours gives 2, exactly 48 hours gives 3, and 90 minutes counts as 1 hour, so 1.
     */
    public static int getDaysUntilOffer(Context context) {
        int days = 0;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("UserPreferences", 0);
            if (prefs != null) {
                long time = prefs.getLong("iet", 0L);

                if (time <= System.currentTimeMillis()) {
                    days = 0;
                } else {
                    GregorianCalendar now = new GregorianCalendar();
                    GregorianCalendar target = new GregorianCalendar();
                    target.setTimeInMillis(time);
                    int hours = (int) ((target.getTimeInMillis() - now.getTimeInMillis()) / (60 * 60 * 1000));
                    days = hours / 24 + 1;
                }
            }
        }

        return days;
    }

    /**
     * Shares the one_signal_discount entry with setOneSignalValue(context, "discount", ...).
     */
    public static int getOneSignalDiscount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("one_signal_discount", 0);
        }

        return 0;
    }

    public static void setOneSignalDiscount(Context context, int discount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("one_signal_discount", discount);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static long getOneSignalTimestamp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getLong("one_signal_timeStamp", 0);
        }

        return 0;
    }

    public static void setOneSignalTimestamp(Context context, long diff) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("one_signal_timeStamp", diff);
                editor.apply();
            }
        }
    }

    /**
     * The time comes from AppUtils.getNetworkTime.
     */
    public static void setSurveyShowTime(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("survey_last_show_time", AppUtils.getNetworkTime());
                editor.apply();
            }
        }
    }

    public static long getSurveyShowTime(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null ? prefs.getLong("survey_last_show_time", 0L) : 0L;
    }

    public static void setShowSurvey(Context c, int value) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_show_survey", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static int getShowSurvey(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            return prefs.getInt("pref_show_survey", 0);
        }

        return 0;
    }

    /**
     * Stored in the main file, not the tutorial file, so clearTutorialPreferences does not reset
     * these flags.
     */
    public static void setTutorialScene(Context c, int scene, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("tutorial_scene_" + scene, state);
                editor.apply();
            }
        }
    }

    /**
     * Scene 4 returns true without reading anything. Scene 2 defaults to true when unset and other
     * scenes to false; without preferences those defaults are returned.
     */
    public static boolean isTutorialScene(Context c, int scene) {
        boolean state = scene == 2;

        if (scene == 4) {
            return true;
        }

        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            state = prefs.getBoolean("tutorial_scene_" + scene, state);
        }

        return state;
    }

    public static void resetShowAdCount(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("show_ad_count", 0);
                editor.apply();
            }
        }
    }

    public static int getShowAdCount(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null ? prefs.getInt("show_ad_count", 0) : 0;
    }

    /**
     * onGameExit delegates here; resetShowAdCount sets the counter back to 0.
     */
    public static void incrementShowAdCount(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            int count = prefs.getInt("show_ad_count", 0);
            // Counts up until the stored value exceeds 4, then wraps: 0, 1, 2, 3, 4, 5, 0.
            // Negative stored values count up as well.
            count = (count <= 4) ? ++count : 0;
            if (editor != null) {
                editor.putInt("show_ad_count", count);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static long getInfoToolbarTimestamp(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null ? prefs.getLong("info_toolbar_timestamp", 0L) : 0L;
    }

    public static void setInfoToolbarTimestamp(Context c, long time) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("info_toolbar_timestamp", time);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isInfoToolbarTimestampWarning(Context c) {
        SharedPreferences prefs = getLanguagesPreferences(c);

        return prefs != null && prefs.getBoolean("info_toolbar_timestamp_warning", false);
    }

    public static void setInfoToolbarWarning(Context c, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(c);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("info_toolbar_timestamp_warning", state);
                editor.apply();
            }
        }
    }

    /**
     * Writes false, turning isPlacementTestForCourse off for this course; the course id is
     * appended without a separator. disablePlacementTestForCourse delegates here.
     */
    public static void setPlacementTestForCourse(Context context, int courseId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_placement_test_for_course" + courseId, false);
                editor.apply();
            }
        }
    }

    /**
     * true for a course for which setPlacementTestForCourse has not run.
     */
    public static boolean isPlacementTestForCourse(Context context, int courseId) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_placement_test_for_course" + courseId, true);
    }

    public static void setPlacementLevelReady(Context context, int level) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_placement_level_ready", level);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset.
     */
    public static int getPlacementLevelReady(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("pref_placement_level_ready", -1) : -1;
    }

    /**
     * Per name under val_general_session_count_<key>. Read and write are separate, so concurrent
     * calls can lose a count.
     */
    public static void incrementSessionCount(Context context, String key) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                int count = getSessionCount(context, key);
                editor.putInt("val_general_session_count_" + key, ++count);
                editor.apply();
            }
        }
    }

    public static void resetSessionCount(Context context, String key) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("val_general_session_count_" + key, 0);
                editor.apply();
            }
        }
    }

    public static int getSessionCount(Context context, String key) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("val_general_session_count_" + key, 0) : 0;
    }

    /**
     * Unscoped counter; getOpenCount and getUserState both return it.
     */
    public static void incrementAppSessionCount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("app_session_count", getAppSessionCount(context) + 1);
                editor.apply();
            }
        }
    }

    public static int getAppSessionCount(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("app_session_count", 0) : 0;
    }

    public static void setStartOfWeek(Context context, String start) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("start_of_week", start);
                editor.apply();
            }
        }
    }

    public static void setDialogPriority(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dialog_priority_state", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isDialogPriority(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("dialog_priority_state", false);
        }

        return false;
    }

    public static void setDialogHiddenWp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dialog_hidden_wp_state", true);
                editor.apply();
            }
        }
    }

    public static void setCourseGroupsForWords(Context context, int groupsCount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_course_language_groups_created_for_words", groupsCount);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset.
     */
    public static int getCourseGroupsForWords(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("pref_course_language_groups_created_for_words", -1) : -1;
    }

    public static void setNativeCourseGroupsForWords(Context context, int groupsCount) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_native_language_groups_created_for_words", groupsCount);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset.
     */
    public static int getNativeCourseGroupsForWords(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("pref_native_language_groups_created_for_words", -1) : -1;
    }

    /**
     * Behaviour depends on id: 1 stores AppUtils.getNetworkTime as challenge_dialog_state_1_time
     * plus state; 2 stores AppUtils.getTodayStart for the current language and sets its firstPopup
     * flag false, ignoring state; 3 stores state only. Any other id writes nothing, though apply
     * still runs.
     */
    public static void setChallengeDialogState(Context context, int id, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                if (id == 1) {
                    editor.putLong("challenge_dialog_state_" + id + "_time", AppUtils.getNetworkTime());
                }
                if (id == 2) {
                    editor.putLong("challenge_dialog_state_" + AppUtils.getLanguageId2(context) + "_" + id + "_time", AppUtils.getTodayStart());
                    editor.putBoolean("challenge_dialog_state_" + AppUtils.getLanguageId2(context) + "_" + id + "_firstPopup", false);
                }
                if (id == 1 || id == 3) {
                    editor.putBoolean("challenge_dialog_state_" + id, state);
                }

                editor.apply();
            }
        }
    }

    /**
     * For ids other than 2 the stored flag is returned, true when unset. For id 2 the decision
     * uses the id 1 time and the per-language entries written by setChallengeDialogState(context,
     * 2, ...).
     */
    public static boolean shouldShowChallengeDialog(Context context, int id) {
        boolean value;

        SharedPreferences prefs = getLanguagesPreferences(context);
        if (id == 2) {
            int langId = AppUtils.getLanguageId2(context);
            long time = AppUtils.getNetworkTime();
            long time2 = prefs != null ? prefs.getLong("challenge_dialog_state_" + langId + "_" + id + "_time", 0L) : 0L;
            long openTime = prefs != null ? prefs.getLong("challenge_dialog_state_1_time", 0L) : 0L;
            boolean firstPopup = prefs != null ? prefs.getBoolean("challenge_dialog_state_" + langId + "_" + id + "_firstPopup", true) : false;
            // With the id 1 time T: at T plus 3 minutes diff is 180000, below 300000, so false; at
            // T plus 10 minutes true while firstPopup is unset; once id 2 is recorded, false until
            // 24 hours pass. After that it is true only if the stored id 2 time is before
            // AppUtils.getTodayStart. An unset id 1 time of 0 makes diff large, so the daily rule
            // applies.
            long diff = time - openTime;

            // Within a day of the first dialog only the first popup may show, after five minutes
            value = (diff < 24 * 60 * 60 * 1000) ? firstPopup && diff >= 5 * 60 * 1000 : time2 < AppUtils.getTodayStart();
        } else {
            value = prefs != null && prefs.getBoolean("challenge_dialog_state_" + id, true);
        }

        return value;
    }

    /**
     * Writes nothing for the default database; the key is cnl_timestamp_<db>_<cnl_id>.
     */
    public static void setCnlTimestamp(Context context, String cnl_id, long result) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                if (!getCurrentUserDb(context).equalsIgnoreCase("languages_user_data.db")) {
                    editor.putLong("cnl_timestamp_" + getCurrentUserDb(context) + "_" + cnl_id, result);
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 when unset; the default database reads 0 because nothing is written for it.
     */
    public static long getCnlTimestamp(Context context, String cnl_Id) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getLong("cnl_timestamp_" + getCurrentUserDb(context) + "_" + cnl_Id, 0L) : 0L;
    }

    /**
     * Per user and language as favorites_sync_<db>_<lang>.
     */
    public static void setFavoritesSync(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String user = getCurrentUserDb(context);
            int language = AppUtils.getLanguageId2(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("favorites_sync_" + user + "_" + language, state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isFavoritesSynced(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        String user = getCurrentUserDb(context);
        int language = AppUtils.getLanguageId2(context);

        return prefs != null && prefs.getBoolean(("favorites_sync_" + user + "_" + language), false);
    }

    /**
     * Same per-user, per-language scoping as the sync flag.
     */
    public static void setFavoritesLastChanges(Context context, long value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            String user = getCurrentUserDb(context);
            int language = AppUtils.getLanguageId2(context);
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putLong("favorites_last_changes_" + user + "_" + language, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static long getFavoritesLastChanges(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        String user = getCurrentUserDb(context);
        int language = AppUtils.getLanguageId2(context);

        return prefs != null ? prefs.getLong(("favorites_last_changes_" + user + "_" + language), 0L) : 0L;
    }

    public static void setNeedUploadOldAppData(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("need_to_upload_old_app_data", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    public static boolean isNeedUploadOldAppData(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("need_to_upload_old_app_data", false);
    }

    public static void setNeedToSynchroniseOldApp(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("need_to_synchronise_old_app", state);
                editor.apply();
            }
        }
    }

    /**
     * false when unset; setNeedSynchroniseOldApp writes the same key through
     * setNeedToSynchroniseOldApp.
     */
    public static boolean isNeedToSynchroniseOldApp(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("need_to_synchronise_old_app", false);
    }

    /**
     * Writes false; isNeedToRewriteProgress reads true until then. setFirstStartupDone delegates
     * here.
     */
    public static void clearNeedToRewriteProgress(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("need_to_rewrite_progress", false);
                editor.apply();
            }
        }
    }

    /**
     * true when unset.
     */
    public static boolean isNeedToRewriteProgress(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("need_to_rewrite_progress", true);
    }

    /**
     * A separate v2 flag with the same true-until-cleared default.
     */
    public static void clearNeedToRewriteProgressV2(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("need_to_rewrite_progress_v2", false);
                editor.apply();
            }
        }
    }

    public static boolean isNeedToRewriteProgressV2(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("need_to_rewrite_progress_v2", true);
    }

    /**
     * Stored in the file from getFirebasePreferences under synchronization_status_<code>_<id>;
     * setCourseSynced passes language and app ids here.
     */
    public static void setSynchronizationStatus(Context context, int code, int id, boolean value) {
        SharedPreferences prefs = getFirebasePreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("synchronization_status_" + code + "_" + id, value);
                editor.apply();
            }
        }
    }

    /**
     * A null context skips the write; markSynchronized delegates here.
     */
    public static void markSynchronizationDone(Context context, int code, int id) {
        if (context != null) {
            setSynchronizationStatus(context, code, id, true);
        }
    }

    /**
     * false when unset.
     */
    public static boolean isSynchronizationDone(Context context, int code, int id) {
        SharedPreferences prefs = getFirebasePreferences(context);

        return prefs != null && prefs.getBoolean("synchronization_status_" + code + "_" + id, false);
    }

    /**
     * Clears the whole file, which in this class holds only these statuses.
     */
    public static void clearSyncStatuses(Context context) {
        SharedPreferences prefs = getFirebasePreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Unscoped int; 0 when unset.
     */
    public static void setShareAndEarnDialogCycle(Context context, int cycle) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("share_and_earn_dialog_cycle", cycle);
                editor.apply();
            }
        }
    }

    public static int getShareAndEarnDialogCycle(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("share_and_earn_dialog_cycle", 0);
        }

        return 0;
    }

    /**
     * Per language; 0 when unset.
     */
    public static void setWordsOrder(Context context, int langId, int order) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("words_order_" + langId, order);
                editor.apply();
            }
        }
    }

    public static int getWordsOrder(Context context, int langId) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("words_order_" + langId, 0) : 0;
    }

    /**
     * -1 when unset.
     */
    public static void setStoreLastTab(Context context, int tab) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("store_last_tab", tab);
                editor.apply();
            }
        }
    }

    public static int getStoreLastTab(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("store_last_tab", -1) : -1;
    }

    /**
     * Key available_resource_<name>; getItemCount and getCount read it through
     * getAvailableResource.
     */
    public static void setAvailableResource(Context context, String name, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("available_resource_" + name, value);
                editor.apply();
            }
        }
    }

    public static int getAvailableResource(Context context, String name) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt("available_resource_" + name, 0);
        }

        return 0;
    }

    /**
     * One-way true.
     */
    public static void setDeviceRamChecked(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_check_device_ram", true);
                editor.apply();
            }
        }
    }

    public static boolean isDeviceRamChecked(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean("pref_check_device_ram", false);
        }

        return false;
    }

    /**
     * Float per language and app, 0.0 when unset; setBatteryStat and getBatteryStat delegate to
     * this pair.
     */
    public static void setBatteryStats(Context context, int langId, int appId, float value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putFloat("stats_battery_" + langId + "_" + appId, value);
                editor.apply();
            }
        }
    }

    public static float getBatteryStats(Context context, int langId, int appId) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getFloat("stats_battery_" + langId + "_" + appId, 0.0F);
        }

        return 0.0F;
    }

    /**
     * setAnimationsEnabled and setAppAnimations delegate here.
     */
    public static void setAppAnimationsState(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("app_animations_state", state);
                editor.apply();
            }
        }
    }

    /**
     * The stored flag, true when unset, is combined with AppUtils.isAnimationsDisabled, so a
     * stored true still reads false while that call returns true.
     */
    public static boolean isAppAnimationsEnabled(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("app_animations_state", true) && !AppUtils.isAnimationsDisabled();
    }

    /**
     * getColorTheme delegates to the getter, which reads -1 when unset.
     */
    public static void setAppearanceState(Context context, int state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("appearance_state", state);
                editor.apply();
            }
        }
    }

    public static int getAppearanceState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("appearance_state", -1) : -1;
    }

    public static void setHandsFreeHidden(Context context, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("pref_hands_free_hidden", value);
                editor.apply();
            }
        }
    }

    public static int getHandsFreeHidden(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null ? prefs.getInt("pref_hands_free_hidden", 0) : 0;
    }

    /**
     * The set and clear pairs write a fixed true or false; the matching getters read false when
     * unset.
     */
    public static void setHandsFreePlayNext(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_next", true);
                editor.apply();
            }
        }
    }

    public static void clearHandsFreePlayNext(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_next", false);
                editor.apply();
            }
        }
    }

    public static boolean isHandsFreePlayNext(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_hands_free_play_next", false);
    }

    public static void setHandsFreePlayPrev(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_prev", true);
                editor.apply();
            }
        }
    }

    public static void clearHandsFreePlayPrev(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_prev", false);
                editor.apply();
            }
        }
    }

    public static boolean isHandsFreePlayPrev(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_hands_free_play_prev", false);
    }

    public static void setHandsFreePlayState(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_state", state);
                editor.apply();
            }
        }
    }

    public static boolean isHandsFreePlayState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_hands_free_play_state", false);
    }

    /**
     * Reads the flag through isHandsFreePlayState and writes the opposite, so two calls restore
     * it; read and write are separate, so concurrent toggles can cancel out.
     */
    public static void toggleHandsFreePlayState(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_state", !isHandsFreePlayState(context));
                editor.apply();
            }
        }
    }

    /**
     * setHandsFreeRepeatLoop delegates here.
     */
    public static void setHandsFreePauseRepeatLoop(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_settings_pause_repeat_loop", state);
                editor.apply();
            }
        }
    }

    public static boolean isHandsFreePauseRepeatLoop(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_hands_free_settings_pause_repeat_loop", false);
    }

    /**
     * Key pref_hands_free_settings_filter_<langId>_<appId>; 1 when unset.
     */
    public static void setHandsFreeFilter(Context context, int langId, int appId, int value) {
        String param = "pref_hands_free_settings_filter_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(param, value);
                editor.apply();
            }
        }
    }

    public static int getHandsFreeFilter(Context context, int langId, int appId) {
        String param = "pref_hands_free_settings_filter_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt(param, 1);
        }

        return 1;
    }

    /**
     * Same scoping as the filter; getFlashcardOrder delegates to the getter, which reads 1 when
     * unset.
     */
    public static void setHandsFreeOrder(Context context, int langId, int appId, int value) {
        String param = "pref_hands_free_settings_order_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(param, value);
                editor.apply();
            }
        }
    }

    public static int getHandsFreeOrder(Context context, int langId, int appId) {
        String param = "pref_hands_free_settings_order_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt(param, 1);
        }

        return 1;
    }

    /**
     * Float per language and app; 2.0 when unset.
     */
    public static void setHandsFreePause(Context context, int langId, int appId, float value) {
        String param = "pref_hands_free_settings_pause_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putFloat(param, value);
                editor.apply();
            }
        }
    }

    public static float getHandsFreePause(Context context, int langId, int appId) {
        String param = "pref_hands_free_settings_pause_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getFloat(param, 2.0F);
        }

        return 2.0F;
    }

    /**
     * 1 when unset.
     */
    public static void setHandsFreePronunciation(Context context, int langId, int appId, int value) {
        String param = "pref_hands_free_settings_pronunciation_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(param, value);
                editor.apply();
            }
        }
    }

    public static int getHandsFreePronunciation(Context context, int langId, int appId) {
        String param = "pref_hands_free_settings_pronunciation_" + langId + "_" + appId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt(param, 1);
        }

        return 1;
    }

    /**
     * Per language only, with no app id; 1 when unset.
     */
    public static void setHandsFreeRepeatCount(Context context, int langId, int count) {
        String param = "pref_hands_free_settings_repeat_count_" + langId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(param, count);
                editor.apply();
            }
        }
    }

    public static int getHandsFreeRepeatCount(Context context, int langId) {
        String param = "pref_hands_free_settings_repeat_count_" + langId;
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            return prefs.getInt(param, 1);
        }

        return 1;
    }

    public static void setHandsFreeViewed(Context context, boolean state) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_viewed", state);
                editor.apply();
            }
        }
    }

    public static boolean isHandsFreeViewed(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);

        return prefs != null && prefs.getBoolean("pref_hands_free_viewed", false);
    }

    /**
     * The suggestions are stored as one JSON array string per language. Malformed text throws at
     * the JSONArray constructor, so an empty list is returned after the stack trace is printed.
     * optString turns each element into a string, and an unset key gives an empty list.
     */
    public static ArrayList<String> getSearchSuggestions(Context context, int langId) {
        String json = getLanguagesPreferences(context).getString("pref_search_suggestion_" + langId, null);
        ArrayList<String> suggestions = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    suggestions.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return suggestions;
    }

    /**
     * Puts the suggestion first and keeps at most ten entries.
     **/
    public static void addSearchSuggestion(Context context, int langId, String suggestion) {
        SharedPreferences.Editor editor = getLanguagesPreferences(context).edit();
        JSONArray array = new JSONArray();
        ArrayList<String> suggestions = getSearchSuggestions(context, langId);
        // The new entry goes to index 0 and duplicates are not removed, so the same query searched
        // twice appears twice.
        suggestions.add(0, suggestion);
        // With 10 stored plus the new one the list has 11, and subList(0, 10) keeps the new entry
        // and the 9 most recent old ones; at exactly 10 the copy changes nothing.
        if (suggestions.size() > 9) {
            suggestions = new ArrayList<>(suggestions.subList(0, 10));
        }
        for (int i = 0; i < suggestions.size(); i++) {
            array.put(suggestions.get(i));
        }
        editor.putString("pref_search_suggestion_" + langId, array.toString());
        // commit writes synchronously on the calling thread, unlike the apply used elsewhere, and
        // its success result is discarded.
        editor.commit();
    }

    /* Settings under the names their callers use; most read or write the keys above. */

    public static int getSelectedLanguageId(Context context) {
        // Per user database; -1 when unset.
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("selected_language_id_" + getCurrentUserDb(context), -1) : -1;
    }

    /**
     * The course AppUtils.getLanguageId2 returns; per user database.
     */
    public static void setSelectedLanguageId(Context context, int languageId) {
        putInt(context, "selected_language_id_" + getCurrentUserDb(context), languageId);
    }

    /**
     * The same value getCurrentUserDb returns.
     */
    public static String getUserDatabaseName(Context context) {
        return getCurrentUserDb(context);
    }

    /**
     * This and the next two return the same GameSettings lookup as getSettingsForCurrentUser.
     */
    public static GameSettings getGameSettings(Context context) {
        return getSettingsForCurrentUser(context);
    }

    public static GameSettings fetchSettingsForCurrentUser(Context context) {
        return getSettingsForCurrentUser(context);
    }

    public static GameSettings getCourseData(Context context) {
        return getSettingsForCurrentUser(context);
    }

    public static void setNeedSynchroniseOldApp(Context context, boolean state) {
        setNeedToSynchroniseOldApp(context, state);
    }

    /**
     * Follows setFirstOpenAppTimestamp's rules, so despite the name a time of -1 also clears a
     * stored value.
     */
    public static void setFirstOpenTimestampIfUnset(Context context, long time) {
        setFirstOpenAppTimestamp(context, time);
    }

    public static long getFirstOpenTimestamp(Context context) {
        return getFirstOpenAppTimestamp(context);
    }

    public static long getFirstLaunchTime(Context context) {
        return getFirstRunAppTime(context);
    }

    public static long getInstallTime(Context context) {
        return getFirstRunAppTime(context);
    }

    public static long getRegistrationTime(Context context) {
        return getFirstRunAppTime(context);
    }

    public static long getLastOpenedTime(Context context) {
        return getLastRunAppTime(context);
    }

    /**
     * getOpenCount and getUserState both return the app session counter.
     */
    public static int getOpenCount(Context context) {
        return getAppSessionCount(context);
    }

    public static int getUserState(Context context) {
        return getAppSessionCount(context);
    }

    public static int getKbSetting(Context context) {
        return getKeyboardSetting(context);
    }

    public static void setAlphabetMigrated(Context context, int langId) {
        setOnboardingMigrated(context, langId);
    }

    public static void setAnimationsEnabled(Context context, boolean state) {
        setAppAnimationsState(context, state);
    }

    public static void setAppAnimations(Context context, boolean state) {
        setAppAnimationsState(context, state);
    }

    public static boolean isAnimationsEnabled(Context context) {
        return isAppAnimationsEnabled(context);
    }

    public static boolean isAnimationEnabled(Context context) {
        return isAppAnimationsEnabled(context);
    }

    public static int getColorTheme(Context context) {
        return getAppearanceState(context);
    }

    public static boolean shouldCleanOldAlphabetData(Context context) {
        return isCleanOldAlphabetData(context);
    }

    public static void disableCleanOldAlphabetData(Context context) {
        setCleanOldAlphabetData(context);
    }

    public static void setCourseGroupsForPhrasesCount(Context context, int groupsCount) {
        setCourseGroupsForPhrases(context, groupsCount);
    }

    public static void disablePlacementTestForCourse(Context context, int courseId) {
        setPlacementTestForCourse(context, courseId);
    }

    /**
     * Calling this reads and also clears the flag, as consumeNoSoundPerSession does.
     */
    public static boolean isShowNoSoundPerSession(Context context) {
        return consumeNoSoundPerSession(context);
    }

    public static void setHandsFreeRepeatLoop(Context context, boolean state) {
        setHandsFreePauseRepeatLoop(context, state);
    }

    public static int getFlashcardOrder(Context context, int langId, int appId) {
        return getHandsFreeOrder(context, langId, appId);
    }

    public static void setPushToken(Context context, String token) {
        setFirebaseToken(context, token);
    }

    /* Earnings and counters */

    public static int getFlowerCount(Context context) {
        return getFlowers(context);
    }

    public static int getTempFlowers(Context context) {
        return getFlowersTemp(context);
    }

    public static int getBeesTemp(Context context, int langId, int appId) {
        return getTempBees(context, langId, appId);
    }

    /**
     * Flowers earned since the last upload, for the next progress sync.
     */
    public static void trackFlowers(Context context, int count) {
        addTempFlowers(context, count);
    }

    /**
     * Bees earned since the last upload, for the next progress sync.
     */
    public static void addCourseBees(Context context, int courseId, int appId, int bees) {
        addTempBees(context, courseId, appId, bees);
    }

    public static int getBestStreak(Context context) {
        return getBestStreakBest(context);
    }

    public static int getCurrentStreak(Context context) {
        return getBestStreakCurrent(context);
    }

    public static void setBatteryStat(Context context, int langId, int appId, float value) {
        setBatteryStats(context, langId, appId, value);
    }

    public static float getBatteryStat(Context context, int langId, int appId) {
        return getBatteryStats(context, langId, appId);
    }

    public static int getItemCount(Context context, String name) {
        return getAvailableResource(context, name);
    }

    public static int getCount(Context context, String name) {
        return getAvailableResource(context, name);
    }

    public static int getFriendsCount(Context context) {
        return getReferredCount(context);
    }

    public static int getFacebookLikeState(Context context) {
        return getFbLikeEarning(context);
    }

    public static int getFacebookShareState(Context context) {
        return getFbShareEarning(context);
    }

    public static int getInstagramFollowState(Context context) {
        return getInsFollowEarning(context);
    }

    /* Units per session and review settings (the "ir" setting keys) */

    public static void setUnitsPerSession(Context context, int langId, String key, int value) {
        // gameID 0 means the ir name uses the per-language key and the level is unused; other
        // names follow saveSetting's cases.
        saveSetting(context, langId, 0, key, 0, value);
    }

    /**
     * With a nonzero appId, ir is stored per game with typeId as level, matching the key
     * getCourseUnitsPerSession reads.
     */
    public static void setCourseUnitsPerSession(Context context, int langId, int appId, String key, int typeId, int value) {
        saveSetting(context, langId, appId, key, typeId, value);
    }

    /**
     * Reads setting_<db>_<lang>_<appId>_<key>_<typeId>, falling back to ConfigFactory's default.
     */
    public static int getCourseUnitsPerSession(Context context, int langId, int appId, String key, int typeId) {
        return getSettingValue(context, langId, appId, key, typeId);
    }

    /**
     * Same as setCourseUnitsPerSession, with kind in the level slot.
     */
    public static void setReviewSetting(Context context, int langId, int appId, String key, int kind, int value) {
        saveSetting(context, langId, appId, key, kind, value);
    }

    public static int getReviewSetting(Context context, int langId, int appId, String key, int kind) {
        return getSettingValue(context, langId, appId, key, kind);
    }

    /**
     * Hour and minute of the streak reminder for the language.
     */
    public static int[] getReminderTime(Context context, int langId) {
        return getSettingTimes(context, langId);
    }

    /* Sync state */

    public static void markSynchronized(Context context, int languageId, int appId) {
        // The language id goes into the code slot of the synchronization status key.
        markSynchronizationDone(context, languageId, appId);
    }

    public static void setCourseSynced(Context context, int languageId, int appId, boolean state) {
        setSynchronizationStatus(context, languageId, appId, state);
    }

    /**
     * Scoped to the user database in the main file.
     */
    public static void setFcmTokensUploaded(Context context) {
        putBoolean(context, "fcm_tokens_uploaded_" + getCurrentUserDb(context), true);
    }

    /* Tutorial and screen state */

    public static void setValue(Context context, int scene, int levelId) {
        // Both this and setHintState add one to the tutorial count rather than setting a value.
        incrementTutorialCount(context, scene, levelId);
    }

    public static void setHintState(Context context, int scene, int levelId) {
        incrementTutorialCount(context, scene, levelId);
    }

    /**
     * Unscoped int.
     */
    public static void setMenuState(Context context, int state) {
        putInt(context, "more_menu_state", state);
    }

    /**
     * Inverts state: shown true writes dash_first_start false for apps 1, 2 and 3.
     */
    public static void setDashboardTutorialShown(Context context, boolean state) {
        setDashFirstStart(context, 1, !state);
        setDashFirstStart(context, 2, !state);
        setDashFirstStart(context, 3, !state);
    }

    /**
     * Clears the need_to_rewrite_progress flag and nothing else.
     */
    public static void setFirstStartupDone(Context context) {
        clearNeedToRewriteProgress(context);
    }

    public static boolean isFirstLevelUnlocked(Context context) {
        return hasUserAccess(context);
    }

    /**
     * -1 when unset.
     */
    public static int getStoreSwitchPosition(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("store_switch_position", -1) : -1;
    }

    public static void setStoreSwitchPosition(Context context, int position) {
        putInt(context, "store_switch_position", position);
    }

    /**
     * 1 when unset.
     */
    public static int getLearnMode(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("learn_mode", 1) : 1;
    }

    /**
     * Per user database; 0 when unset.
     */
    public static int getLastMilestone(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("last_milestone_" + getCurrentUserDb(context), 0) : 0;
    }

    public static void setLastMilestone(Context context, int milestone) {
        putInt(context, "last_milestone_" + getCurrentUserDb(context), milestone);
    }

    /**
     * Unscoped; 0 when unset.
     */
    public static long getLastWeeklyPromptTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getLong("last_weekly_prompt_time", 0L) : 0L;
    }

    public static void setLastWeeklyPromptTime(Context context, long time) {
        putLong(context, "last_weekly_prompt_time", time);
    }

    public static long getLastUpdateTime(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getLong("last_update_time", 0L) : 0L;
    }

    public static void setLastUpdateTime(Context context, long time) {
        putLong(context, "last_update_time", time);
    }

    /* End game screens */

    public static int getEndGameInfoCount(Context context) {
        // 0 when unset; increaseEndGameInfoCount reads it and stores one more.
        SharedPreferences prefs = getLanguagesPreferences(context);
        return prefs != null ? prefs.getInt("end_game_info_count", 0) : 0;
    }

    public static void increaseEndGameInfoCount(Context context) {
        putInt(context, "end_game_info_count", getEndGameInfoCount(context) + 1);
    }

    /**
     * A game left before its end counts towards the premium screen shown every few exits.
     */
    public static void onGameExit(Context context) {
        incrementShowAdCount(context);
    }

    /**
     * Returns the end_game_favorite flag, true when unset.
     */
    public static boolean isOfferShown(Context context) {
        return isEndGameFavorite(context);
    }

    public static void setShowFavoriteDialog(Context context, boolean state) {
        setEndGameFavorite(context, state);
    }

    public static void setFavoriteDialogDate(Context context, long date) {
        putLong(context, "favorite_dialog_date", date);
    }

    /* Rating */

    public static int getRatingState(Context context) {
        // Maps the rate_app_state flag to 1 when set and 0 otherwise.
        return isRateAppState(context) ? 1 : 0;
    }

    public static long getLastRatingTime(Context context) {
        return getEndGameRate(context);
    }

    public static boolean isRateAppShownForLevel(Context context, int level) {
        return isRateAppStateFor(context, level);
    }

    /* Account */

    public static boolean isPremiumUser(Context context) {
        // The same per-user flag as hasUserAccess.
        return hasUserAccess(context);
    }

    /**
     * Writes the nick name entry.
     */
    public static void setUsername(Context context, String username) {
        setUserNickName(context, username);
    }

    public static boolean isConsentSettingEnabled(Context context) {
        return isConsentAvailable(context);
    }

    /**
     * The hot_offer time.
     */
    public static long getOfferStartTime(Context context) {
        return getHotOffer(context);
    }

    public static void setOfferLink(Context context, String link) {
        setFirebaseActionUrl(context, link);
    }

    /**
     * Removes every key of the main preferences file.
     */
    public static void clearLanguagesPreferences(Context context) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            // This also removes current_user_db, so getCurrentUserDb falls back to
            // languages_user_data.db afterwards; the other preference files and UserPreferences
            // keep their entries.
            prefs.edit().clear().apply();
        }
    }

    /**
     * Shorthand used by the alias methods: one value per apply, unscoped unless the key passed in
     * already carries the database name.
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getLanguagesPreferences(context);
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }
}
