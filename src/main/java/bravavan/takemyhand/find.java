/*
 * While the toggle is on, a timer re-queries the server "UserData" record whose uidcode equals the
 * typed share code every 3 seconds. The result sets the shared Lat, Lng and buddyName fields,
 * fills the name, coordinate and status views, and calls refreshMap, whose onMapReady callback
 * redraws a single marker from those fields. Timer ticks are posted through a main-thread Handler,
 * so the query and all view updates start on the UI thread. A missing record unchecks the toggle,
 * which stops polling through the toggle's own listener.
 */
package bravavan.takemyhand;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Looks up a user by share code and shows the position on a google map, refreshed periodically.
 */

public class find extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Starting position drawn by the first refreshMap in onCreate, before any lookup replaces it.
     */
    double Lat = 29.884359;
    double Lng = -97.671872;

    String username;
    String buddyName = "";

    /**
     * Created during field setup on the main thread, so posted runnables run there and can touch
     * views.
     */
    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find);

        GlobalClass globalVariable = (GlobalClass) getApplicationContext();
        username = globalVariable.getName();

        refreshMap();

        final EditText etNameSearch = (EditText) findViewById(R.id.etNameSearch);
        ToggleButton bSendPos = (ToggleButton) findViewById(R.id.bSendPos);

        bSendPos.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // The search field is locked while polling, so every tick queries the same code.
                if (isChecked) {

                    final TextView tvMsgStatus = (TextView) findViewById(R.id.tvMsgStatus);

                    etNameSearch.setEnabled(false);
                    tvMsgStatus.setTextColor(Color.GRAY);
                    tvMsgStatus.setText("Searching...");

                    startTimer();


                } else {

                    // Turning off clears the views, unlocks the field and cancels the timer.
                    clearText();
                    etNameSearch.setEnabled(true);
                    stoptimertask();

                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clearing first leaves only the latest marker on the map, placed at zoom level 18 on the
        // current Lat and Lng.
        googleMap.clear();

        LatLng buddy= new LatLng(Lat, Lng);
        googleMap.setMyLocationEnabled(true);

        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(buddy, 18);
        googleMap.animateCamera(yourLocation);

        googleMap.addMarker(new MarkerOptions().title(buddyName).snippet(getString(R.string.plsGiveHand)).position(buddy));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_find, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call schedules onMapReady again, and that is how a new position gets drawn.
     */
    public void refreshMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }

    public void RefreshFind() {

        final TextView tvMsgStatus = (TextView) findViewById(R.id.tvMsgStatus);
        final EditText etNameSearch = (EditText) findViewById(R.id.etNameSearch);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserData");
        query.whereEqualTo("uidcode", etNameSearch.getText().toString());

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Unchecking the toggle here fires its listener's off branch, which also unlocks
                // the field and cancels the timer, so a code with no match stops the polling after
                // a single try.
                if (object == null) {

                    clearText();
                    final ToggleButton bSendPos = (ToggleButton) findViewById(R.id.bSendPos);
                    bSendPos.setChecked(false);
                    etNameSearch.setEnabled(true);
                    tvMsgStatus.setTextColor(Color.RED);
                    tvMsgStatus.setText(getString(R.string.noFound404) );
                } else {
                    final ToggleButton imgUserStatus = (ToggleButton) findViewById(R.id.imgUserStatus);
                    TextView tvCoord = (TextView) findViewById(R.id.tvLat);
                    TextView tvName = (TextView) findViewById(R.id.tvName);

                    final  String Lngstr = object.getString("lon");
                    final  String Latstr = object.getString("lat");


                    // Any status other than "offline" shows the indicator as online.
                    if (object.getString("statususer").equals("offline")) {
                        imgUserStatus.setChecked(false);
                    } else {
                        imgUserStatus.setChecked(true);
                    }

                    // The fields are set before refreshMap so that onMapReady draws the new
                    // position; the stored strings must parse as doubles.
                    Lat = Double.parseDouble(Latstr);
                    Lng = Double.parseDouble(Lngstr);
                    buddyName = object.getString("name");

                    refreshMap();

                    tvName.setText(object.getString("name"));
                    // tvLat holds both lines, and sharePos shares that text.
                    tvCoord.setText(getString(R.string.latidStr)+" "+ Latstr +"\n"+getString(R.string.longiStr)+" "+ Lngstr);
                    tvMsgStatus.setText(object.getString("statusmessage"));
                }
            }
        });
    }

    public void sharePos(View view){
        TextView tvLat = ((TextView) findViewById(R.id.tvLat));

        String myposShareMsg = getString(R.string.myCoordinates)+" "+tvLat.getText().toString();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, myposShareMsg);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.myCoordinates));
        startActivity(Intent.createChooser(shareIntent, "Share..."));
    }

    /**
     * A new Timer is made on every start; the first lookup runs after 1000 ms, then every 3000 ms
     * until it is cancelled.
     */
    public void startTimer() {

        timer = new Timer();

        initializeTimerTask();

        timer.schedule(timerTask, 1000, 3000);
    }

    /**
     * Safe to call more than once (toggle off, back, onDestroy): the null check skips an already
     * cancelled timer, and the status indicator is reset each time.
     */
    public void stoptimertask() {

        final ToggleButton imgUserStatus = (ToggleButton) findViewById(R.id.imgUserStatus);
        imgUserStatus.setChecked(false);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            // Runs on the timer's own thread, so the lookup is handed to the main-thread handler.
            public void run() {

                handler.post(new Runnable() {
                    public void run() {

                        RefreshFind();

                    }
                });
            }
        };
    }
    public void clearText(){

        TextView tvName = (TextView) findViewById(R.id.tvName);
        TextView tvMsgStatus = (TextView) findViewById(R.id.tvMsgStatus);
        TextView tvCoord = (TextView) findViewById(R.id.tvLat);

        tvCoord.setText(getString(R.string.latidStr)+"\n"+getString(R.string.longiStr));
        tvName.setText("");
        tvMsgStatus.setText("");
    }

    @Override
    protected void onDestroy() {
        stoptimertask();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Polling stops before HomeActivity is opened and the default back handling finishes this
        // screen.
        stoptimertask();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }
}
