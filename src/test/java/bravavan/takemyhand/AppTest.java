package bravavan.takemyhand;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: Parse reset between tests, waiting for the server's callbacks on the
 * main looper, and the screens driven as a person would. The backend (stubs/server) must be up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A name no earlier run used, so reruns against the same server pass. */
    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The controller of the activity that start or next made last, to destroy it. */
    static ActivityController<? extends Activity> last;

    static <T extends Activity> T start(Class<T> type) {
        last = Robolectric.buildActivity(type).setup();
        return type.cast(last.get());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the activity to start another of the given class, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(type.getName());
        });
        last = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        return type.cast(last.get());
    }

    /** Registers through the sign screen, waits for its UserData on the server, and returns login. */
    static login register(String name) throws ParseException {
        sign s = start(sign.class);
        type(s, R.id.tvUsername, name);
        type(s, R.id.etPassword, "secret1");
        type(s, R.id.etRePassword, "secret1");
        type(s, R.id.etMail, name + "@example.com");
        type(s, R.id.etSosMsg, "help " + name);
        type(s, R.id.etIce, "112");
        type(s, R.id.etFavNum, "5550123");
        s.registerClick(null);
        login l = next(s, login.class);
        waitFor("UserData of " + name, () -> serverUserData(name) != null);
        return l;
    }

    /** Logs in through the login screen and returns the home screen that it opens. */
    static HomeActivity logIn(login l, String name, String password) {
        type(l, R.id.etUsername, name);
        type(l, R.id.etPassword, password);
        l.findViewById(R.id.bLogin).performClick();
        return next(l, HomeActivity.class);
    }

    /** The intent that the activity shares through a chooser, or starts itself. */
    static Intent started(Activity a) {
        waitFor("an intent from " + a.getLocalClassName(), () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.hasExtra(Intent.EXTRA_INTENT) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    static ParseObject serverUserData(String name) {
        try {
            return ParseQuery.getQuery("UserData").whereEqualTo("name", name).getFirst();
        } catch (ParseException e) {
            return null;
        }
    }

    static ParseObject local(String type, String name) {
        try {
            return ParseQuery.getQuery(type).fromLocalDatastore().whereEqualTo("name", name).getFirst();
        } catch (ParseException e) {
            return null;
        }
    }
}
