/*
 * Exercises accounts against the running backend by driving login and sign through their views,
 * then reading UserData on the server, LocalData and LastData pinned in the device's local
 * datastore, and the toasts, hints and dialogs shown. AppTest's helpers register, log in and poll
 * the main looper until Parse callbacks land. Unique names keep reruns from clashing with users an
 * earlier run left on the server.
 */
package bravavan.takemyhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/** Start, register, log in, lost password, leaving login. */
public class AccountsTest extends AppTest {

    /**
     * Any failure, including getFirst finding no pinned LastData with used "last", yields null, so
     * waitFor keeps polling instead of the test throwing.
     */
    static ParseObject lastData() {
        try {
            return ParseQuery.getQuery("LastData").fromLocalDatastore().whereEqualTo("used", "last").getFirst();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void firstStartPinsLastDataAndLaterStartsPrefillTheLastUser() throws Exception {
        start(login.class);
        waitFor("LastData", () -> lastData() != null);
        assertEquals("", lastData().getString("lastuser"));

        String name = unique("start");
        register(name);
        waitFor("LastData of " + name, () -> name.equals(lastData().getString("lastuser")));
        // A fresh login screen reads lastuser back from the datastore into the username field.
        login again = start(login.class);
        waitFor("prefilled username", () -> name.equals(text(again, R.id.etUsername)));
    }

    @Test
    public void registerClearsBadFieldsThenCreatesTheUserOnce() throws Exception {
        // Each field fails differently: a three-letter name, a confirmation one letter off and an
        // address with no at sign.
        sign s = start(sign.class);
        type(s, R.id.tvUsername, "abc");
        type(s, R.id.etPassword, "abc");
        type(s, R.id.etRePassword, "abd");
        type(s, R.id.etMail, "not-an-email");
        s.registerClick(null);
        // Every rejected field is emptied and its error becomes the hint, so all four must read
        // empty and three hints are checked.
        for (int id : new int[] {R.id.tvUsername, R.id.etPassword, R.id.etRePassword, R.id.etMail}) {
            assertEquals("", text(s, id));
        }
        assertEquals(s.getString(R.string.errRegisterMin), ((EditText) s.findViewById(R.id.tvUsername)).getHint());
        assertEquals(s.getString(R.string.errRegisterInvalidConf), ((EditText) s.findViewById(R.id.etRePassword)).getHint());
        assertEquals(s.getString(R.string.errRegisterInvalidAdd), ((EditText) s.findViewById(R.id.etMail)).getHint());
        assertEquals(s.getString(R.string.errRegisterInvalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        String name = unique("reg");
        register(name);
        ParseObject server = serverUserData(name);
        // A new UserData starts at position "0","0", with an empty message, offline, and a
        // 9-character share code.
        assertEquals("0", server.getString("lat"));
        assertEquals("0", server.getString("lon"));
        assertEquals("", server.getString("statusmessage"));
        assertEquals("offline", server.getString("statususer"));
        assertEquals(9, server.getString("uidcode").length());
        // register already waited for the server record; LocalData is pinned separately, so it
        // gets its own wait.
        waitFor("LocalData", () -> local("LocalData", name) != null);
        ParseObject device = local("LocalData", name);
        assertEquals(server.getString("uidcode"), device.getString("uidlocal"));
        assertEquals("help " + name, device.getString("sosmsg"));
        assertEquals("112", device.getString("icenum"));
        assertEquals("5550123", device.getString("favnum"));

        sign twice = start(sign.class);
        type(twice, R.id.tvUsername, name);
        type(twice, R.id.etPassword, "secret1");
        type(twice, R.id.etRePassword, "secret1");
        // Only the name repeats, with a new address, so the refusal can come only from the name.
        type(twice, R.id.etMail, name + "2@example.com");
        twice.registerClick(null);
        waitFor("errRegister toast", () -> twice.getString(R.string.errRegister).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(twice).getNextStartedActivity());
    }

    @Test
    public void logInCachesEachUsersServerRecordOnAFreshDeviceAndRejectsAWrongPassword() throws Exception {
        String name = unique("log");
        String other = unique("log");
        login l = register(name);
        register(other);
        // Unpinning every LocalData makes the device look fresh, so whatever LocalData appears
        // later must come from the server on login.
        ParseObject.unpinAll(ParseQuery.getQuery("LocalData").fromLocalDatastore().find());

        type(l, R.id.etUsername, name);
        type(l, R.id.etPassword, "wrong-password");
        l.findViewById(R.id.bLogin).performClick();
        waitFor("errLoginFailed toast", () -> l.getString(R.string.errLoginFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(l).getNextStartedActivity());

        logIn(l, name, "secret1");
        assertEquals(name, ((GlobalClass) l.getApplicationContext()).getName());
        waitFor("LocalData from the server", () -> local("LocalData", name) != null);
        waitFor("LastData of " + name, () -> name.equals(lastData().getString("lastuser")));

        // The same login screen logs in a second user; next already consumed the first Home
        // intent, so it waits for a new one.
        logIn(l, other, "secret1");
        waitFor("LocalData of a second user", () -> local("LocalData", other) != null);
        // Caching the second user must leave the first user's record in place and still matching
        // the server.
        assertEquals(serverUserData(name).getString("uidcode"), local("LocalData", name).getString("uidlocal"));
    }

    @Test
    public void lostPasswordMailsARegisteredAddressAndRefusesAnEmptyOne() throws Exception {
        String name = unique("lost");
        // The user is signed up directly, without the sign screen, so only the Parse user and its
        // address exist.
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret1");
        user.setEmail(name + "@example.com");
        user.signUp();
        login l = start(login.class);

        assertEquals(R.string.loginEmailSuccess, reset(l, name + "@example.com"));
        // The backend writes sent mail to this log as JSON, so a matching "to" field shows the
        // reset went to the registered address.
        Path mails = Path.of("stubs/server/mails.log");
        waitFor("the reset mail", () -> {
            try {
                return Files.readString(mails).contains("\"to\":\"" + name + "@example.com\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(R.string.loginEmailFail, reset(l, ""));
    }

    /** Sends the address through forgotPass's dialog, and tells which answer dialog came. */
    static int reset(login l, String mail) {
        l.forgotPass(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(mail);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer comes from a server callback, so the wait is for a dialog object other than
        // the one that asked.
        waitFor("the answer dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        // Only the success title maps to loginEmailSuccess; any other title counts as failure.
        return title.equals(l.getString(R.string.loginEmailSuccess)) ? R.string.loginEmailSuccess : R.string.loginEmailFail;
    }

    @Test
    public void backAsksBeforeExitingAndCancelStays() {
        login l = start(login.class);
        l.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(l.getString(R.string.exitTitleStr), shadowOf(exit).getTitle());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the dialog to close", () -> !exit.isShowing());
        assertFalse(l.isFinishing());
    }
}
