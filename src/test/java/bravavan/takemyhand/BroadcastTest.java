/*
 * Tests MainActivity, the broadcast screen, mostly after a real registration and login: broadcast
 * registers this instance's name, opens the screen from Home and waits for the share code. Before
 * each test fine location is granted and the alarm's sound gets media info so ShadowMediaPlayer
 * can play it. GPS fixes go in through the shadow LocationManager, and results are read from the
 * server's UserData, the device's LocalData, toasts, dialogs and started intents.
 */
package bravavan.takemyhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The broadcast screen, opened from Home after a registration and a login. */
public class BroadcastTest extends AppTest {

    /**
     * JUnit builds a new instance per test, so each test registers its own name.
     */
    String name = unique("sos");

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Media info is keyed by the resource URI of the raw sound: 1000 ms long with a
        // preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://bravavan.takemyhand/" + R.raw.sosalarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    MainActivity broadcast() throws Exception {
        HomeActivity home = logIn(register(name), name, "secret1");
        home.findViewById(R.id.bBroadcast).performClick();
        MainActivity m = next(home, MainActivity.class);
        // A 9-character share code on screen means the screen has loaded the UserData record.
        waitFor("the share code", () -> text(m, R.id.tvCode).length() == 9);
        return m;
    }

    /**
     * Delivers one GPS fix, stamped now, to the listeners the screen registered with the location
     * manager.
     */
    static void fix(MainActivity m, double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }

    @Test
    public void sharingWritesEachFixAndOfflineWhenTurnedOff() throws Exception {
        MainActivity m = broadcast();
        ToggleButton toggle = m.findViewById(R.id.bSendPos);
        toggle.setChecked(true);
        assertEquals(m.getString(R.string.srchLat), text(m, R.id.tvLat));
        assertEquals(m.getString(R.string.srchLon), text(m, R.id.tvLon));

        fix(m, 45.5, 9.25);
        // Each fix is written to UserData as strings, so 45.5 is compared as "45.5".
        waitFor("the fix on the server", () -> "45.5".equals(serverUserData(name).getString("lat")));
        ParseObject online = serverUserData(name);
        assertEquals("9.25", online.getString("lon"));
        assertEquals("online", online.getString("statususer"));
        assertEquals(m.getString(R.string.latidStr) + " 45.5", text(m, R.id.tvLat));
        assertEquals(m.getString(R.string.longiStr) + " 9.25", text(m, R.id.tvLon));

        // Turning sharing off puts the record back to offline at "0","0".
        toggle.setChecked(false);
        waitFor("offline on the server", () -> "offline".equals(serverUserData(name).getString("statususer")));
        assertEquals("0", serverUserData(name).getString("lat"));
        assertEquals("0", serverUserData(name).getString("lon"));

        LocationManager lm = (LocationManager) m.getSystemService(Context.LOCATION_SERVICE);
        // Switching the provider off and back on must each raise its own toast, so the screen has
        // to follow provider changes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor("enableGpsStr", () -> m.getString(R.string.enableGpsStr).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor("gpsReadyStr", () -> m.getString(R.string.gpsReadyStr).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAServerRecordSharingAndStatusOnlyToast() {
        ((GlobalClass) RuntimeEnvironment.getApplication()).setName(name);
        // The name is set straight into GlobalClass with no registration, so no UserData exists
        // for it.
        MainActivity m = start(MainActivity.class);
        ((ToggleButton) m.findViewById(R.id.bSendPos)).setChecked(true);
        fix(m, 1, 2);
        // Writing the fix finds no record and only toasts noPos; changing the status then toasts
        // failedStr.
        waitFor("noPos", () -> m.getString(R.string.noPos).equals(ShadowToast.getTextOfLatestToast()));
        m.changeStatusTask(null);
        waitFor("failedStr", () -> m.getString(R.string.failedStr).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareCodeIsShownAndSharedAndStatusIsSavedBothWays() throws Exception {
        MainActivity m = broadcast();
        String code = serverUserData(name).getString("uidcode");
        assertEquals(code, text(m, R.id.tvCode));
        // started unwraps the chooser, so share is the inner ACTION_SEND.
        m.shareTask(null);
        Intent share = started(m);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(code, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(m.getString(R.string.myShareCodeStr), share.getStringExtra(Intent.EXTRA_SUBJECT));

        ((EditText) m.findViewById(R.id.etStatusMessage)).setText("at the lake");
        m.changeStatusTask(null);
        // The success dialog's message is checked first, then the same text on the server and in
        // the pinned LocalData.
        waitFor("the status dialog", () -> m.getString(R.string.statusSuccessChangeStr)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        waitFor("the status on the server", () -> "at the lake".equals(serverUserData(name).getString("statusmessage")));
        waitFor("the status on the device", () -> "at the lake".equals(local("LocalData", name).getString("statusmessage")));
        // A new screen loads the saved message back into the field.
        MainActivity again = start(MainActivity.class);
        waitFor("the stored status", () -> "at the lake".equals(text(again, R.id.etStatusMessage)));
    }

    @Test
    public void sosMessageCoordinatesAndCallsUseTheRegisteredData() throws Exception {
        MainActivity m = broadcast();
        m.shareSosMessage(null);
        assertEquals("help " + name, started(m).getStringExtra(Intent.EXTRA_TEXT));
        m.sharePos(null);
        // The coordinates text joins the label, the longitude line and the latitude line, in that
        // order, with single spaces.
        assertEquals(m.getString(R.string.myCoordinates) + " " + text(m, R.id.tvLon) + " " + text(m, R.id.tvLat),
                started(m).getStringExtra(Intent.EXTRA_TEXT));
        m.callFav(null);
        Intent fav = started(m);
        // Calls open the dialer with a tel: URI; the favourite is 5550123 and the emergency number
        // 112, as register typed them.
        assertEquals(Intent.ACTION_DIAL, fav.getAction());
        assertEquals("tel:5550123", fav.getDataString());
        m.callEm(null);
        assertEquals("tel:112", started(m).getDataString());
    }

    @Test
    public void alarmPlaysAtMaximumVolumeThenStopsAndRestoresIt() {
        // No login here; the alarm needs only the audio service and the raw sound.
        MainActivity m = start(MainActivity.class);
        AudioManager audio = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The first playLoud saves the current volume, 3, in GlobalClass and raises music to its
        // maximum.
        m.playLoud(null);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, ((GlobalClass) m.getApplicationContext()).getCvolume());
        // Kept to show that the second call swaps in a different player.
        MediaPlayer playing = m.mp;
        assertTrue(playing.isPlaying());

        // A second call restores 3 and leaves a new player prepared but not playing.
        m.playLoud(null);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotSame(playing, m.mp);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(m.mp).getState());
    }

    @Test
    public void backConfirmsThenStopsSharingOpensHomeAndLetsGoOfTheGps() throws Exception {
        MainActivity m = broadcast();
        // Saved now because next below replaces last with Home's controller.
        ActivityController<?> screen = last;
        m.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.confbroadcast), shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the dialog to close", () -> !ask.isShowing());
        // Cancel keeps the screen and starts nothing.
        assertEquals(null, shadowOf(m).getNextStartedActivity());

        ((ToggleButton) m.findViewById(R.id.bSendPos)).setChecked(true);
        // With sharing on, confirming must turn following off, open Home and finish.
        m.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(m, HomeActivity.class);
        assertFalse(m.follow);
        assertTrue(m.isFinishing());
        // After destroy the screen must no longer be a location listener.
        screen.destroy();
        assertFalse(shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(m));
    }
}
