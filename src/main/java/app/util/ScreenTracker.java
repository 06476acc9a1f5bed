/*
 * Reports the screen the user is viewing to Firebase Analytics. Every public entry point ends in
 * setScreenName, which fetches the analytics instance on first use and then reuses it. Game
 * screens are named from a pair of numbers: the module picks the words set or the phrases set, and
 * the game id picks the name within that set. Ids not listed report nothing.
 */
package app.util;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ScreenTracker {

    /**
     * Filled lazily from the first activity passed in and reused for every later call.
     */
    public FirebaseAnalytics analytics;

    public void setScreenName(Activity activity, String screenName) {
        if (null == analytics) {
            analytics = FirebaseAnalytics.getInstance(activity);
        }
        // The null argument leaves the class name for the screen to Firebase's own default.
        analytics.setCurrentScreen(activity, screenName, null /* class override */);
    }

    /**
     * The same nameId can give different names depending on the module. For example, moduleId 2
     * with nameId 24 logs "End Game - Words", while moduleId 3 with nameId 24 logs "End Game -
     * Phrases".
     */
    public void logGameScreen(Activity activity, int moduleId, int nameId){
        // module 2 holds the word games, everything else the phrase games
        if(moduleId == 2){
            switch (nameId){
                case 208:
                    setScreenName(activity, "Choose Word Game - Words"); break;
                case 212:
                    setScreenName(activity, "Write Word Game - Words"); break;
                case 213:
                    setScreenName(activity, "Listen&Write Game - Words"); break;
                case 214:
                    setScreenName(activity, "Listen&Choose Game - Words"); break;
                case 209:
                    setScreenName(activity, "Match Words Game - Words"); break;
                case 202:
                    setScreenName(activity, "Find Image Game - Words"); break;
                case 24:
                    setScreenName(activity, "End Game - Words"); break;
                case 216:
                    setScreenName(activity, "Mixed Game - Words"); break;
            }
        } else {
            // This branch handles every moduleId other than 2, including 0 and negative values.
            switch (nameId){
                case 302:
                    setScreenName(activity, "Choose Phrase Game - Phrases"); break;
                case 24:
                    setScreenName(activity, "End Game - Phrases"); break;
                case 301:
                    setScreenName(activity, "Vocabulary Game - Phrases"); break;
                case 303:
                    setScreenName(activity, "Listen&Choose Game - Phrases"); break;
                case 304:
                    setScreenName(activity, "Match Phrases Game - Phrases"); break;
                case 305:
                    setScreenName(activity, "Translate&Listen Game - Phrases"); break;
                case 306:
                    setScreenName(activity, "Complete Phrases Game - Phrases"); break;
                case 307:
                    setScreenName(activity, "Fill in the Blanks Game - Phrases"); break;
                case 308:
                    setScreenName(activity, "Find Mistake Game - Phrases"); break;
                case 309:
                    setScreenName(activity, "Translate Phrases Game - Phrases"); break;
                case 310:
                    setScreenName(activity, "Make Phrases Game - Phrases"); break;
                case 311:
                    setScreenName(activity, "Listen&Write Game - Phrases"); break;
                case 312:
                    setScreenName(activity, "Mixed Game - Phrases"); break;
            }
        }
    }

    /**
     * Same effect as logScreen: both just pass the name to setScreenName.
     */
    public void save(Activity activity, String screenName) {
        setScreenName(activity, screenName);
    }

    public void logScreen(Activity activity, String screenName) {
        setScreenName(activity, screenName);
    }

    /**
     * gameId is passed as the nameId, so a replay is logged exactly like a first visit to that
     * game screen.
     */
    public void trackReplay(Activity activity, int moduleId, int gameId) {
        logGameScreen(activity, moduleId, gameId);
    }
}
