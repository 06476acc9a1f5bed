package app.profile;

import android.database.Cursor;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.Test;

import app.database.LanguageUserDatabase;
import app.progress.UserSettings;
import app.menu.MainScreenTestBase;
import app.util.AppPreferences;
import app.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends MainScreenTestBase {

    private void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    private void signIn(String email, String password) throws InterruptedException {
        current().openSignIn(false);
        FreshApp.settle();
        type(R.id.email_edit_text, email);
        type(R.id.password_edit_text, password);
        tap(R.id.sign_in_button);
    }

    /** Taps a button of the shown dialog with this title (the main screen's own pop-ups may show over it). */
    private void tapDialog(int title, int buttonId) throws InterruptedException {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView shown = d.findViewById(R.id.title_txt);
            if (d.isShowing() && shown != null && shown.getText().toString().equals(activity.getString(title))) {
                d.findViewById(buttonId).performClick();
                FreshApp.settle();
                return;
            }
        }
        throw new AssertionError("no dialog " + activity.getString(title));
    }

    /** The Progress page of the Review tab, which shows the profile of a signed-in user. */
    private void openProgressPage() throws InterruptedException {
        current().selectMenu(R.id.dash_menu_review, 0, 0);
        FreshApp.settle();
    }

    /** Register with e-mail and password, the verification mail is sent, the account's data job runs. */
    @Test
    public void registerWithEmailAndPassword() throws Exception {
        signUp("ana@mail.example");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("ana@mail.example", user.getEmail());
        assertEquals(AppUtils.getUserDocId(user) + ".db", AppPreferences.getCurrentUserDb(activity));
    }

    /** A wrong password and an unknown address get their dialogs; the right password signs in. */
    @Test
    public void signInWithEmailAndPassword() throws Exception {
        openProgressPage();
        signUp("bob@mail.example");
        current().signOutUser();
        FreshApp.settle();

        signIn("bob@mail.example", "wrong12");
        assertEquals(activity.getString(R.string.sign_in_dialog_wrong_password_title), dialogTitle());
        tapDialog(R.id.right_btn);

        signIn("nobody@mail.example", "secret1");
        assertEquals(activity.getString(R.string.sign_in_dialog_account_not_exist_title), dialogTitle());
        tapDialog(R.id.right_btn);

        signIn("bob@mail.example", "secret1");
        assertEquals("bob@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    /** The message of the dialog shown last. */
    private String dialogMessage() {
        return ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString();
    }

    /** "Forgot password" sends the reset mail through the auth host; an unknown address has no account (101). */
    @Test
    public void forgotPassword() throws Exception {
        openProgressPage();
        signUp("carl@mail.example");
        current().signOutUser();
        FreshApp.settle();
        current().openSignIn(false);
        FreshApp.settle();
        tap(R.id.forgot_password_button);
        type(R.id.password_reset_email, "nobody@mail.example");
        tap(R.id.password_reset);
        assertEquals("There is no account with this email address.", dialogMessage());
        tapDialog(R.id.ok_btn);
        type(R.id.password_reset_email, "carl@mail.example");
        tap(R.id.password_reset);
        assertEquals(activity.getString(R.string.password_forgot_title), dialogTitle());
    }

    /** A social provider (Microsoft, through the sign-in stand-in) signs in and is remembered. */
    @Test
    public void socialSignIn() throws Exception {
        current().openSignIn(true);
        FreshApp.settle();
        tap(R.id.sign_in_microsoft_button);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(1, AppPreferences.getUserSignInType(current()));
    }

    /** Google sign-in: the library's sign-in screen asks Play services, whose account signs in through the auth stand-in. */
    @Test
    public void googleSignIn() throws Exception {
        current().openSignIn(false);
        FreshApp.settle();
        tap(R.id.sign_in_google_button);
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(current());
        android.content.Intent signIn = screen.getNextStartedActivityForResult().intent;
        android.app.Activity hub = org.robolectric.Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        android.content.Intent playServices = org.robolectric.Shadows.shadowOf(hub).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(hub).receiveResult(playServices, android.app.Activity.RESULT_OK, FreshApp.googleSignInResult(playServices));
        FreshApp.settle();
        screen.receiveResult(signIn, org.robolectric.Shadows.shadowOf(hub).getResultCode(), org.robolectric.Shadows.shadowOf(hub).getResultIntent());
        FreshApp.settle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(3, AppPreferences.getUserSignInType(current()));
    }

    /** A new account offers to keep this device's progress; keeping it copies it into the account. */
    @Test
    public void keepTheGuestProgress() throws Exception {
        LanguageUserDatabase.getSharedInstance(activity).execute("INSERT INTO progressWords (languageID, p_WP_ID, gamesBestAnswerStatus, changed) VALUES (21, 7, 1, 1)");
        new app.progress.BeeEarnings().addFlowers(activity, 50);
        current().openSignIn(true);
        FreshApp.settle();
        type(R.id.register_email_edit_text, "dana@mail.example");
        type(R.id.register_password_edit_text, "secret1");
        tap(R.id.register_button);
        tapDialog(R.id.ok_btn);
        tapDialog(R.string.firebase_synchronization_dialog_title, R.id.right_btn);

        Cursor row = LanguageUserDatabase.getUserInstance(current()).rawQuery("Select p_WP_ID from progressWords where languageID = 21 and p_WP_ID = 7");
        assertTrue(row.moveToFirst());
        row.close();
    }

    /** A new account that does not keep this device's progress still gets this device's courses. */
    @Test
    public void declineTheGuestProgressKeepsTheCourses() throws Exception {
        LanguageUserDatabase.getSharedInstance(activity).execute("INSERT INTO progressWords (languageID, p_WP_ID, gamesBestAnswerStatus, changed) VALUES (21, 7, 1, 1)");
        new UserSettings(activity).addCourse(53);
        current().openSignIn(true);
        FreshApp.settle();
        type(R.id.register_email_edit_text, "eve@mail.example");
        type(R.id.register_password_edit_text, "secret1");
        tap(R.id.register_button);
        tapDialog(R.id.ok_btn);
        tapDialog(R.string.firebase_synchronization_dialog_title, R.id.left_btn);

        assertTrue(new UserSettings(current()).getCourses().contains(53));
    }

    /** A new address is unverified: the profile's banner resends the mail (kept as a file), changes the address; another account's address is in use (105). */
    @Test
    public void verifyAndChangeEmail() throws Exception {
        openProgressPage();
        signUp("zoe@mail.example");
        current().signOutUser();
        FreshApp.settle();
        signUp("eve@mail.example");
        openProgressPage();
        tap(R.id.verify_email_resend);
        tapDialog(R.string.em_v_d_t, R.id.ok_btn);
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
        assertEquals(3, new java.io.File(activity.getFilesDir(), "firebase-stubs/auth/mail").list().length); // zoe's, eve's, the resent one

        tap(R.id.verify_email_change);
        type(R.id.email_edit_text, "zoe@mail.example");
        tap(R.id.change_email_button);
        assertEquals("This email address is already in use.", dialogMessage());
        tapDialog(R.id.ok_btn);
        type(R.id.email_edit_text, "eve.new@mail.example");
        tap(R.id.change_email_button);
        tapDialog(R.string.acc_s_h_t, R.id.ok_btn);
        assertEquals("eve.new@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("eve.new@mail.example", AppPreferences.getUserMail(activity));
    }

    /** Signing out from the profile returns to the guest's data. */
    @Test
    public void signOut() throws Exception {
        signUp("finn@mail.example");
        openProgressPage();
        tap(R.id.profile_user_sign_out);
        tapDialog(R.id.left_btn);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("languages_user_data.db", AppPreferences.getCurrentUserDb(current()));
    }

    /** Deleting the account (Settings, after a visit of the Review tab) signs out, asks for the password again, then removes it. */
    @Test
    public void deleteAccount() throws Exception {
        signUp("gus@mail.example");
        String userId = AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser());
        openProgressPage();
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.remove_account_settings_item);
        tapDialog(R.string.remove_account_first_dialog_title, R.id.left_btn);
        tapDialog(R.string.remove_account_second_dialog_title, R.id.ok_btn);

        type(R.id.email_edit_text, "gus@mail.example");
        type(R.id.password_edit_text, "secret1");
        tap(R.id.sign_in_button);
        tapDialog(R.string.remove_account_third_dialog_title, R.id.right_btn);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(cloud(null, "v1/users/" + userId));
        signIn("gus@mail.example", "secret1");
        tapDialog(R.string.sign_in_dialog_account_not_exist_title, R.id.right_btn);
    }

    /** The profile's name is changed through the functions host; a gallery picture becomes the avatar. */
    @Test
    public void editProfile() throws Exception {
        signUp("hana@mail.example");
        openProgressPage();
        tap(R.id.profile_user_edit);
        tap(R.id.layout_user_name_edit);
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("hana_7");
        tapDialog(R.id.save_button);
        assertEquals("hana_7", AppPreferences.getUserNickName(current()));

        java.io.File picture = new java.io.File(activity.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(R.id.user_avatar_front);
        tapDialog(R.id.edit_profile_choose);
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(current());
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        FreshApp.settle();
        tap(R.id.accept);
        tap(R.id.right);
        assertTrue(new java.io.File(activity.getFilesDir(), "big.png").exists());
    }
}
