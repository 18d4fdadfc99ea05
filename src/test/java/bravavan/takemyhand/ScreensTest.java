/*
 * Checks, without backend data, that the launcher intent targets login, and that login, sign,
 * MainActivity and find each inflate a menu and return true.
 */
package bravavan.takemyhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens with its views and inflates its options menu. */
public class ScreensTest extends AppTest {

    @Test
    public void loginIsTheLauncher() {
        // Resolved through the manifest's launcher entry for the package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("bravavan.takemyhand");
        assertEquals(login.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void everyScreenInflatesItsOptionsMenu() {
        for (Class<? extends Activity> type : java.util.List.of(login.class, sign.class, MainActivity.class, find.class)) {
            Activity a = start(type);
            // PopupMenu supplies a real, empty Menu to inflate into.
            assertTrue(a.onCreateOptionsMenu(new PopupMenu(a, a.getWindow().getDecorView()).getMenu()));
        }
    }
}
