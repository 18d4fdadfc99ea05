/*
 * Runs the login screen: it signs the user in with Parse and keeps two kinds of record in the
 * device's local datastore. On the very first launch it pins one LastData object (used="last")
 * with an empty lastuser, and every start prefills the username box from that object. After a
 * successful login, takeUid makes sure a LocalData record for the name exists, pulling it from the
 * server's UserData through takeuidOnline if not. refreshLastUserTask writes the name back into
 * LastData. The background callbacks all read the usernameu field when they fire, not when they
 * were started. Back-press confirmation and a password-reset dialog complete the screen.
 */
package bravavan.takemyhand;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * A login screen that offers login via username/password.
 */
public class login extends AppCompatActivity {
    /**
     * Filled and pinned only on first launch in onCreate; the callbacks in lastUserTask and
     * refreshLastUserTask receive their own LastData from the query and do not use this field.
     */
    ParseObject lastData = new ParseObject("LastData");
    /**
     * Filled and pinned by takeuidOnline when the device has no LocalData record for the user. A
     * new instance is made each time, so an earlier user's record stays pinned.
     */
    ParseObject localData;

    /**
     * Overwritten on each login click and read later by the asynchronous callbacks in takeUid,
     * takeuidOnline and refreshLastUserTask.
     */
    String usernameu;
    String passwordu;
    /**
     * Empty value stored as lastuser on first launch, so the username box starts blank.
     */
    String vuoto = "";
    String emailstr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The cast requires the application object to be a GlobalClass; any other type throws
        // ClassCastException here.
        final GlobalClass globalVariable = (GlobalClass) getApplicationContext();
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // A missing key reads as true, so only a run with no saved flag creates the LastData
        // record; commit writes the flag synchronously before continuing.
        if(settings.getBoolean("my_first_time", true)){
            //the app is being launched for first time
            lastData.put("used", "last");
            lastData.put("lastuser", vuoto);
            // Pinning puts the object in the local datastore, where the fromLocalDatastore queries
            // below look for it.
            lastData.pinInBackground();
            // record the fact that the app has been started at least once
            settings.edit().putBoolean("my_first_time", false).commit();
        }
        ImageButton bLogin = (ImageButton) findViewById(R.id.bLogin);
        // Prefills the username from the stored LastData, if one is found.
        lastUserTask();
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etUsername = (EditText) findViewById(R.id.etUsername);
                EditText etPassword = (EditText) findViewById(R.id.etPassword);
                usernameu = etUsername.getText().toString();
                passwordu = etPassword.getText().toString();
                final ProgressDialog dialog = new ProgressDialog(login.this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(R.string.loadingStr));
                dialog.setIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                ParseUser.logInInBackground(usernameu, passwordu, new LogInCallback() {
                    public void done(ParseUser user, ParseException e) {
                        // A non-null user means the login succeeded; the spinner is dismissed in
                        // both branches so it never stays on screen.
                        if (user != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Both tasks only start their queries here and finish after
                            // HomeActivity has been launched.
                            takeUid();
                            refreshLastUserTask();
                            globalVariable.setName(usernameu);
                            Intent intent = new Intent(login.this, HomeActivity.class);
                            startActivity(intent);
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Context context = getApplicationContext();
                            CharSequence text = getString(R.string.errLoginFailed);
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    }
                });

            }
        });
    }



    /**
     * Looks up the LastData record locally; getFirst reports an error when nothing matches, and
     * then the username box is left as it is.
     */
    public void lastUserTask(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LastData");
        query.whereEqualTo("used", "last");
        query.fromLocalDatastore();
        query.getFirstInBackground (new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject lastData, ParseException e) {
                if (e == null) {
                    EditText etUsername = (EditText) findViewById(R.id.etUsername);
                    etUsername.setText(lastData.getString("lastuser"));
                }
            }
        });
    }
    /**
     * Checks the local datastore for a LocalData record with the logged-in name and goes to the
     * server only when none is returned.
     */
    public void takeUid(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LocalData");
        query.whereEqualTo("name", usernameu);
        query.fromLocalDatastore();
        query.getFirstInBackground (new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject localData, ParseException e) {
                // Tests the result rather than e, so a query error that yields no record also
                // leads to the online fetch.
                if (localData == null) {
                    takeuidOnline();
                }
            }
        });
    }



    /**
     * Reads the server's UserData for the name and copies its statusmessage and uidcode into a new
     * pinned LocalData with blank sosmsg, icenum and favnum; if no UserData is returned, nothing
     * is pinned.
     */
    public void takeuidOnline(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserData");
        query.whereEqualTo("name", usernameu);
        query.getFirstInBackground (new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject userData, ParseException e) {
                if (userData != null) {
                    String statmsg = userData.getString("statusmessage");
                    String code = userData.getString("uidcode");
                    localData = new ParseObject("LocalData");
                    localData.put("name", usernameu);
                    localData.put("uidlocal", code);
                    localData.put("statusmessage", statmsg);
                    String vuoto = "";
                    localData.put("sosmsg", vuoto);
                    localData.put("icenum", vuoto);
                    localData.put("favnum", vuoto);
                    localData.pinInBackground();
                }
            }
        });
    }

    /**
     * Asks before leaving; setCancelable(false) means only the two buttons close the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.exitTitleStr));
        alertDialogBuilder
                .setMessage(getString(R.string.exitBodyStr))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okSTr),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Sends the task to the background, then ends the process; Cancel just
                        // closes the dialog.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                })
                .setNegativeButton(getString(R.string.cancelNoStr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Records the logged-in name as lastuser so the next lastUserTask prefills it; if no LastData
     * is pinned, nothing is written.
     */
    public void refreshLastUserTask(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LastData");
        query.whereEqualTo("used", "last");
        query.fromLocalDatastore();
        query.getFirstInBackground (new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject lastData, ParseException e) {
                if (e == null) {
                    lastData.put("lastuser", usernameu);
                    lastData.pinInBackground();
                }
            }
        });
    }

    /**
     * Opens the registration screen.
     */
    public void onClickR(View v) {
        Intent intent = new Intent(login.this, sign.class);
        startActivity(intent);
    }

    /**
     * Shows a dialog with an email field; Reset asks Parse to send a reset mail and then shows a
     * success or failure dialog whose button only closes it.
     */
    public void forgotPass(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        alert.setMessage(getString(R.string.loginEmailReset));
        alert.setTitle(getString(R.string.loginLostpw));

        alert.setView(edittext);

        alert.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The address is read when Reset is pressed and is passed on unchecked; any
                // rejection shows up as a non-null e below.
                emailstr = edittext.getText().toString();
                ParseUser.requestPasswordResetInBackground(emailstr,
                        new RequestPasswordResetCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    new AlertDialog.Builder(login.this)
                                            .setTitle(getString(R.string.loginEmailSuccess))
                                            .setMessage(getString(R.string.loginEmailBody))
                                            .setPositiveButton(getString(R.string.okSTr), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                } else {
                                    new AlertDialog.Builder(login.this)
                                            .setTitle(getString(R.string.loginEmailFail))
                                            .setMessage(getString(R.string.loginEmailBodyFail))
                                            .setPositiveButton(getString(R.string.cancelNoStr), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                }
                            }
                        });
            }
        });

        alert.setNegativeButton(getString(R.string.cancelNoStr),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true shows the inflated menu.
        return true;
    }

}
