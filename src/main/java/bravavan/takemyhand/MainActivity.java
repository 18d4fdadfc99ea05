/*
 * Main screen for the signed-in user, whose name comes from GlobalClass and is used as the lookup
 * key for every Parse query here. While the toggle is on, each GPS fix is shown on screen and
 * written to the user's server "UserData" record, which is marked online; turning it off or
 * confirming back writes zero coordinates and marks it offline. The locally pinned "LocalData"
 * record supplies the share code, status message, SOS text and phone numbers. An alarm can be
 * played at full music volume, and the earlier volume is put back when it is stopped.
 */
package bravavan.takemyhand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class MainActivity extends AppCompatActivity  implements LocationListener {

    boolean playstatus = false;
    boolean follow = false;
    MediaPlayer mp;
    String uidshare;
    String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Prepared alarm player, replaced in playLoud after each stop and released in onDestroy.
        mp=MediaPlayer.create(this,R.raw.sosalarm);

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Updates arrive at most every 3000 ms and after at least 3 m of movement, from the start
        // of the activity; onLocationChanged drops them until follow is set.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, this);

        GlobalClass globalVariable = (GlobalClass) getApplicationContext();
        // Must be read before showUid and any other query, since all of them match on this name.
        username = globalVariable.getName();

        final ToggleButton bSendPos = (ToggleButton)findViewById(R.id.bSendPos);
        showUid();

        bSendPos.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // Setting follow lets the next fix upload; until that fix arrives, the labels show
                // the searching placeholder strings.
                if (isChecked) {
                    follow = true;

                    TextView tvLon = ((TextView) findViewById(R.id.tvLon));
                    TextView tvLat = ((TextView) findViewById(R.id.tvLat));
                    tvLat.setText(getString(R.string.srchLat));
                    tvLon.setText(getString(R.string.srchLon));

                } else {
                    // Clears follow and writes zero coordinates and offline status to the server
                    // record.
                    stopFollowTask();

                }
            }
        });

    }

    public void shareSosMessage(View view){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LocalData");
        query.whereEqualTo("name",username);
        query.fromLocalDatastore();

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // An exception is not checked separately: any missing record, from no match or an
                // error, only shows the failure toast.
                if (object == null) {
                    showToast(getString(R.string.failedStr));
                } else {

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, object.getString("sosmsg"));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.sosMessageStr));
                    startActivity(Intent.createChooser(shareIntent, "Share..."));
                }
            }
        });
    }

    public void sharePos(View view){
        TextView tvLon = ((TextView) findViewById(R.id.tvLon));
        TextView tvLat = ((TextView) findViewById(R.id.tvLat));

        // Built from the label text, so it carries the label prefixes and puts longitude before
        // latitude; before any fix it shares the placeholder strings.
        String myposShareMsg = getString(R.string.myCoordinates)+" "+tvLon.getText().toString()+" "+tvLat.getText().toString();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, myposShareMsg);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.myCoordinates));
        startActivity(Intent.createChooser(shareIntent, "Share..."));
    }

    public void callFav(View view){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LocalData");
        query.whereEqualTo("name",username);
        query.fromLocalDatastore();

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object == null) {
                    showToast(getString(R.string.failedStr));
                } else {

                    // ACTION_DIAL opens the dialer with the stored favourite number filled in; the
                    // user still has to place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:"+object.getString("favnum")));
                    startActivity(callIntent);

                }
            }
        });
    }

    public void callEm(View view){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LocalData");
        query.whereEqualTo("name",username);
        query.fromLocalDatastore();

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object == null) {
                    showToast(getString(R.string.failedStr));
                } else {

                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:"+object.getString("icenum")));
                    startActivity(callIntent);

                }
            }
        });
    }

    public void playLoud(View v){

        GlobalClass globalVariable = (GlobalClass) getApplicationContext();
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // playstatus flips on each press: the first press stores the current music volume in
        // GlobalClass, raises it to the maximum and starts the alarm; the second press stops it
        // and restores that stored volume.
        if(!playstatus) {

            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            globalVariable.setCvolume(currentVolume);

            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            mp.start();
            playstatus=true;

        }else{
            // A stopped player cannot be started again without being prepared, so it is released
            // and a fresh prepared one is created for the next press.
            mp.stop();
            mp.reset();
            mp.release();

            mp=MediaPlayer.create(this,R.raw.sosalarm);

            int savedVolume = globalVariable.getCvolume();
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,savedVolume,0);

            playstatus=false;
        }
    }

    @Override
    public void onLocationChanged(Location loc) {

        // Coordinates are captured as final strings so the background callback can both display
        // and upload the values of this fix.
        if(follow) {
            final String latStr = loc.getLatitude() + "";
            final String lonStr = loc.getLongitude() + "";

            // Unlike the LocalData lookups, this query goes to the server, so a failed lookup only
            // shows the no-position toast and the fix is lost.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("UserData");
            query.whereEqualTo("name", username);

            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {

                    if (object == null) {
                        showToast(getString(R.string.noPos));
                    } else {
                        TextView tvLon = ((TextView) findViewById(R.id.tvLon));
                        TextView tvLat = ((TextView) findViewById(R.id.tvLat));
                        tvLat.setText(getString(R.string.latidStr) + " " + latStr);
                        tvLon.setText(getString(R.string.longiStr) + " " + lonStr);

                        object.put("lat", latStr);
                        object.put("lon", lonStr);
                        // Each uploaded fix also marks the user online, which the other screen
                        // reads as the online indicator.
                        object.put("statususer", "online");
                        object.saveInBackground();
                    }
                }
            });
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        showToast(getString(R.string.enableGpsStr));
    }

    @Override
    public void onProviderEnabled(String provider) {
        showToast(getString(R.string.gpsReadyStr));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
	//not use
    }

    public void showToast(String textTs){
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context,textTs,duration);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the share code and status fields from LocalData; uidshare stays null until this
     * callback runs, so shareTask shares nothing before then. With no record, the screen is left
     * unchanged.
     */
    public void showUid(){
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("LocalData");
        query.whereEqualTo("name",username);
        query.fromLocalDatastore();

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object == null) {

                } else {
                    EditText tvCode = (EditText) findViewById(R.id.tvCode);
                    TextView etStatusMessage = (TextView) findViewById(R.id.etStatusMessage);
                    tvCode.setText(object.getString("uidlocal"));
                    // Copied from the field so that shareTask sends the same code the user sees.
                    uidshare = tvCode.getText().toString();

                    etStatusMessage.setText(object.getString("statusmessage"));
                }
            }
        });


    }

    public void shareTask(View view){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,uidshare);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.myShareCodeStr));
        startActivity(Intent.createChooser(shareIntent, "Share..."));

    }

    @Override
    public void onBackPressed() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // The dialog is not cancelable, so only its two buttons dismiss it; OK stops following,
        // opens HomeActivity and finishes this screen.
        alertDialogBuilder.setTitle(getString(R.string.confbroadcast));
        alertDialogBuilder
                .setMessage(getString(R.string.backbroadcast))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okSTr),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        stopFollowTask();

                        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancelNoStr),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }

    @Override
    protected void onDestroy() {
        ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // Releases whichever player playLoud last created.
        mp.release();
        super.onDestroy();
    }

    //resets the shared position on parse and marks the user offline
    public void stopFollowTask(){
        // Cleared before the query so that fixes arriving from now on are no longer uploaded.
        follow = false;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserData");
        query.whereEqualTo("name", username);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                if (object == null) {
                    showToast(getString(R.string.noPos));
                } else {
                    TextView tvLon = ((TextView) findViewById(R.id.tvLon));
                    TextView tvLat = ((TextView) findViewById(R.id.tvLat));
                    String latStr = "0";
                    String lonStr = "0";
                    // The labels show the same "0" values that are written to the server.
                    tvLat.setText(getString(R.string.latidStr) + " " + latStr);
                    tvLon.setText(getString(R.string.longiStr) + " " + lonStr);

                    object.put("lat", latStr);
                    object.put("lon", lonStr);
                    object.put("statususer", "offline"); //change user status

                    object.saveInBackground();
                }
            }
        });
    }

    /**
     * Writes the typed status message to the server record, then mirrors it into LocalData through
     * saveStatusoffline so that showUid shows it on the next start. The confirmation dialog's OK
     * button only dismisses it.
     */
    public void changeStatusTask(View view){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserData");
        query.whereEqualTo("name", username);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {

                if (object == null) {
                    showToast(getString(R.string.failedStr));
                } else {
                     //change user status message
                    object.put("statusmessage", ((EditText) findViewById(R.id.etStatusMessage)).getText().toString());

                    object.saveInBackground();
                    saveStatusoffline(); //save to local device

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle("Status");
                    builder.setMessage(getString(R.string.statusSuccessChangeStr));

                    builder.setPositiveButton(getString(R.string.okSTr),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {


                        }

                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Acts only when the query reports no exception; pinInBackground keeps the updated object in
     * the local datastore that the other LocalData lookups read.
     */
    public void saveStatusoffline(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LocalData");
        query.whereEqualTo("name",username);
        query.fromLocalDatastore();

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("statusmessage",((EditText) findViewById(R.id.etStatusMessage)).getText().toString()); //user status save offline
                    object.pinInBackground();
                } else {

                }
            }
        });

    }
}
