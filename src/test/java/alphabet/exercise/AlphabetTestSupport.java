package alphabet.exercise;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.progress.UserSettings;

/**
 * The state the alphabet games need, as the app leaves it after the course's downloads: the French
 * course (21) chosen, FEL_Words.db copied from the assets, the alphabet and Words_21 databases and
 * the letters' stroke paths from the content server's folder; sounds "play" for half a second.
 */
public final class AlphabetTestSupport {
    public static final int LETTERS_TOPIC = 1100, LETTER_A = 1110, LETTER_I = 1120, LETTER_P = 1210, LETTER_L = 1220;
    public static final int RULES_TOPIC = 2100, RULES_SOUND = 2110;

    private AlphabetTestSupport() {
    }

    public static Context prepare() throws Exception {
        // as FreshApp.start, without starting its servers: these tests download nothing
        com.norvotix.activities.FreshApp.dropSingletons();
        Context context = RuntimeEnvironment.getApplication();
        Path content = Paths.get(System.getProperty("content.root", "target/content"));
        for (String name : new String[]{"FEL_Alphabet_Android_21.db", "Words_21.db"}) {
            File db = context.getDatabasePath(name);
            db.getParentFile().mkdirs();
            Files.copy(content.resolve("databases").resolve(name), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File svg = new File(context.getFilesDir(), "AlphabetDirectory/21/svg");
        svg.mkdirs();
        Files.copy(Paths.get("src/main/data/paths.json"), new File(svg, "paths.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        BaseDatabase.copyAsset(context, "FEL_Words.db");
        new UserSettings(context).setCurrentCourse(21);
        AlphabetDatabase.resetInstance();
        ShadowMediaPlayer.setMediaInfoProvider(com.norvotix.activities.FreshApp::mediaInfo);
        return context;
    }

    public static Intent intent(Class<?> activity, int gameType, int topicId, int subtopicId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        intent.putExtra("gameTypeFlag", gameType);
        intent.putExtra("reviewAppID", 1);
        intent.putExtra("TopicID", topicId);
        intent.putExtra("SubtopicID", subtopicId);
        return intent;
    }

    public static AbcActivity startLetters(Intent intent) {
        AbcActivity activity = Robolectric.buildActivity(AbcActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    public static RulesActivity startRules(Intent intent) {
        RulesActivity activity = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    /**
     * Runs the main thread's tasks due in the next ms milliseconds.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Taps the item at position of a list of the game (its view, or its inner view with id).
     */
    public static void tapItem(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        View view = id == 0 ? holder.itemView : holder.itemView.findViewById(id);
        view.performClick();
        idle(100);
    }
}
