package app.favorites;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.menu.MainScreenTestBase;
import app.progress.SubscriptionManager;
import app.util.AppUtils;

public class UnlockedProbeTest extends MainScreenTestBase {
    @Test
    public void probe() throws Exception {
        signUp("fav@mail.example");
        grantCourseAccessOnServer();
        assertTrue(SubscriptionManager.getInstance(current()).canAccessCourse(AppUtils.getLanguageId2(current())));
    }
}
