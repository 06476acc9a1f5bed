package app.menu;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.shadows.ShadowDialog;

import app.util.AppPreferences;
import app.util.AppUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * An installed app started again (not its first run): the splash screen hands over to the main
 * screen, as the app does. Helpers reach the More tab and its screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public abstract class MainScreenTestBase {

    public MainActivity activity;

    @Before
    public void startMainScreen() throws Exception {
        for (int i = 0; ; i++) {
            try {
                FreshApp.start();
                break;
            } catch (java.net.BindException busy) {
                // another test run on this machine holds the servers' fixed ports for a while
                if (i == 600) throw busy;
                Thread.sleep(2000);
            }
        }
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        Intent main = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        FreshApp.settle();
    }

    /** Taps the view with this id and lets the app work. */
    public void tap(int id) throws InterruptedException {
        FreshApp.tap(current(), id);
    }

    /** Taps what shows this string and lets the app work. */
    public void tapText(int stringRes) throws InterruptedException {
        FreshApp.tap(current(), activity.getString(stringRes));
    }

    /** Registers an account as the register screen does (the dialog of the verification mail closed); the user is signed in after. */
    public void signUp(String email) throws InterruptedException {
        activity.openSignIn(true);
        FreshApp.settle();
        ((EditText) activity.findViewById(R.id.register_email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.register_password_edit_text)).setText("secret1");
        tap(R.id.register_button);
        tapDialog(R.id.ok_btn);
        current();
    }

    /** The main screen shown now (the app re-creates it, e.g. after a new appearance). */
    public MainActivity current() {
        for (android.app.Activity a : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (a instanceof MainActivity) {
                activity = (MainActivity) a;
            }
        }
        return activity;
    }

    /**
     * The billing server's record that the signed-in user owns the current course for life (access_type 0,
     * purchase_status 1), written where the server keeps it; the app's own listener applies it.
     */
    public void grantCourseAccessOnServer() throws InterruptedException {
        java.util.Map<String, Object> access = new java.util.HashMap<>();
        access.put("course_id", AppUtils.getLanguageId2(current()));
        access.put("access_type", 0);
        access.put("purchase_status", 1);
        FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser())).collection("access")
                .document("course").set(access);
        FreshApp.settle();
    }

    /** Taps a button of the dialog shown last. */
    public void tapDialog(int buttonId) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        FreshApp.settle();
    }

    /** The title of the dialog shown last. */
    public String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_txt)).getText().toString();
    }

    /** The value at this path of a cloud database (the Realtime Database stand-in), null if none. */
    public Object cloud(String url, String path) throws InterruptedException {
        Object[] value = new Object[1];
        (url == null ? FirebaseDatabase.getInstance() : FirebaseDatabase.getInstance(url)).getReference(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        FreshApp.settle();
        return value[0];
    }

    /** The user's settings node of the cloud database. */
    public Object cloudSetting(String key) throws InterruptedException {
        return cloud(null, "v1/users/" + AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser()) + "/cg/" + key);
    }

    /** Opens the More tab. */
    public void openMoreTab() throws InterruptedException {
        current().selectMenu(R.id.dash_menu_more, -1, 0);
        FreshApp.settle();
    }

    /** The More screen shown now. */
    public Fragment moreScreen() {
        for (Fragment f : current().getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreSettingsFragment && f.isAdded()) {
                return f.getChildFragmentManager().findFragmentById(R.id.moreContainerFrame);
            }
        }
        return null;
    }
}
