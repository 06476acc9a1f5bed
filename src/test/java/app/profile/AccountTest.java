package app.profile;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import app.menu.MainScreenTestBase;
import app.util.AppPreferences;
import app.util.AppUtils;

import static org.junit.Assert.assertEquals;

public class AccountTest extends MainScreenTestBase {

    /** jobs.md #12: register with e-mail and password, confirm the verification mail, the account's data job runs. */
    @Test
    public void registerWithEmailAndPassword() throws Exception {
        signUp("ana@mail.example");
        assertEquals("ana@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser()) + ".db", AppPreferences.getCurrentUserDb(activity));
    }
}
