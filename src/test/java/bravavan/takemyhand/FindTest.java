/*
 * Tests the find screen: a finder registers, logs in and opens find from Home, then types a
 * buddy's share code and turns the search toggle on. The test edits and saves the buddy's UserData
 * itself, and the screen must pick the changes up with no further input. The map is read from the
 * fragment's map field, which records markers and camera.
 */
package bravavan.takemyhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseObject;

import org.junit.Test;

/** The find screen, opened from Home, follows a buddy registered on the server. */
public class FindTest extends AppTest {

    static find openFind() throws Exception {
        String name = unique("finder");
        HomeActivity home = logIn(register(name), name, "secret1");
        home.findViewById(R.id.bFind).performClick();
        return next(home, find.class);
    }

    /**
     * On this screen bSendPos starts the search with the code typed.
     */
    static void search(find f, String code) {
        type(f, R.id.etNameSearch, code);
        ((ToggleButton) f.findViewById(R.id.bSendPos)).setChecked(true);
    }

    @Test
    public void followsABuddyOnTheMapThenSharesAndGoesBack() throws Exception {
        String buddy = unique("buddy");
        register(buddy);
        ParseObject data = serverUserData(buddy);
        // The buddy is put online at 41.9, 12.5 with a message, all as strings like the app writes
        // them.
        data.put("lat", "41.9");
        data.put("lon", "12.5");
        data.put("statususer", "online");
        data.put("statusmessage", "by the bridge");
        data.save();

        find f = openFind();
        search(f, data.getString("uidcode"));
        // While searching, the field is locked and the status shows a fixed text.
        assertFalse(f.findViewById(R.id.etNameSearch).isEnabled());
        assertEquals("Searching...", text(f, R.id.tvMsgStatus));
        waitFor("the buddy", () -> buddy.equals(text(f, R.id.tvName)));
        // tvLat holds both lines, latitude then longitude, split by a newline.
        String shown = f.getString(R.string.latidStr) + " 41.9\n" + f.getString(R.string.longiStr) + " 12.5";
        assertEquals(shown, text(f, R.id.tvLat));
        assertEquals("by the bridge", text(f, R.id.tvMsgStatus));
        assertTrue(((ToggleButton) f.findViewById(R.id.imgUserStatus)).isChecked());
        GoogleMap map = ((SupportMapFragment) f.getSupportFragmentManager().findFragmentById(R.id.map)).map;
        // One marker at the buddy, and the camera centred on it at zoom 18.
        assertEquals(1, map.markers.size());
        MarkerOptions marker = map.markers.get(0);
        assertEquals(buddy, marker.title);
        assertEquals(f.getString(R.string.plsGiveHand), marker.snippet);
        assertEquals(41.9, marker.position.latitude, 0);
        assertEquals(12.5, marker.position.longitude, 0);
        assertEquals(marker.position, map.camera.target);
        assertEquals(18, map.camera.zoom, 0);

        data.put("lat", "42.1");
        data.save();
        // Only the saved record changes, so the screen must poll; get(0) reading 42.1 shows the
        // old marker was cleared before the new one was added.
        waitFor("the new position", () -> text(f, R.id.tvLat).contains(" 42.1\n"));
        assertEquals(42.1, map.markers.get(0).position.latitude, 0);

        f.sharePos(null);
        Intent share = started(f);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared text is the label and the whole two-line tvLat.
        assertEquals(f.getString(R.string.myCoordinates) + " " + text(f, R.id.tvLat), share.getStringExtra(Intent.EXTRA_TEXT));

        f.onBackPressed();
        // Back stops the polling timer, opens Home and finishes.
        assertNull(f.timer);
        assertEquals(HomeActivity.class.getName(), started(f).getComponent().getClassName());
        assertTrue(f.isFinishing());
    }

    @Test
    public void anUnknownCodeShowsTheRedMessageAndResetsTheSearchAndDestroyStopsIt() throws Exception {
        find f = openFind();
        search(f, "nobody-00");
        waitFor("noFound404", () -> f.getString(R.string.noFound404).equals(text(f, R.id.tvMsgStatus)));
        // An unknown code turns the status red, clears the name, switches the toggle off, unlocks
        // the field and stops the timer.
        assertEquals(Color.RED, ((TextView) f.findViewById(R.id.tvMsgStatus)).getCurrentTextColor());
        assertEquals("", text(f, R.id.tvName));
        assertFalse(((ToggleButton) f.findViewById(R.id.bSendPos)).isChecked());
        assertTrue(f.findViewById(R.id.etNameSearch).isEnabled());
        assertNull(f.timer);

        search(f, "nobody-01");
        // Destroying mid-search must also drop the timer.
        last.destroy();
        assertNull(f.timer);
    }
}
