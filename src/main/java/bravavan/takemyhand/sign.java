/*
 * Runs the registration screen. registerTask reads the form and calls registerValid, which sets
 * the regValid field and marks each bad field. Only a valid form reaches the Parse sign-up. On
 * success it saves a server UserData record with a fresh 9-character uidcode.
 * localRegistrationTask then pins a LocalData record and sets LastData's lastuser locally, so the
 * login screen prefills the new name. The username field is shared by all of these steps and by
 * their background callbacks.
 */
package bravavan.takemyhand;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.UUID;

public class sign extends AppCompatActivity {


    /**
     * Set from the form by registerTask and read by registerValid and by the sign-up and LastData
     * callbacks.
     */
    String username = "";
    /**
     * Result of the latest registerValid call; registerTask branches on it.
     */
    boolean regValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign, menu);
        return true;
    }

    public void registerClick(View v){
        // Delegates to registerTask, which does all the work.
        registerTask();
    }


    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Starts valid and lets every failing check clear it, so all four checks run and each bad
     * field is cleared with an error hint; e.g. "abcd" (4 chars) fails the minimum and "abcde"
     * passes.
     */
    public void registerValid(String password, String repassword, String mail){
        regValid = true;
        if(username.length() < 5){
            regValid = false;
            final EditText etUsername = (EditText) findViewById(R.id.tvUsername);
            etUsername.setText("");
            etUsername.setHint(getString(R.string.errRegisterMin));

        }
        if(password.length() < 5){
            regValid = false;
            final EditText etPassword = (EditText) findViewById(R.id.etPassword);
            etPassword.setText("");
            etPassword.setHint(getString(R.string.errRegisterMin));
        }

        // A mismatch clears both password boxes but puts the hint only on the confirmation box.
        if(!password.equals(repassword)){
            regValid = false;
            final EditText etPassword = (EditText) findViewById(R.id.etPassword);
            final EditText etRePassword = (EditText) findViewById(R.id.etRePassword);
            etPassword.setText("");
            etRePassword.setText("");
            etRePassword.setHint(getString(R.string.errRegisterInvalidConf));
        }
        if(!isValidEmail(mail)){
            regValid = false;
            final EditText etMail = (EditText) findViewById(R.id.etMail);
            etMail.setText("");
            etMail.setHint(getString(R.string.errRegisterInvalidAdd));
        }
    }



    /**
     * Reads all four fields, validates them, and either shows a toast or signs up with a spinner
     * that is dismissed on both outcomes.
     */
    public void registerTask(){
        final EditText etUsername = (EditText) findViewById(R.id.tvUsername);
        final EditText etPassword = (EditText) findViewById(R.id.etPassword);
        final EditText etRePassword = (EditText) findViewById(R.id.etRePassword);
        final EditText etMail = (EditText) findViewById(R.id.etMail);
        username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        String repassword = etRePassword.getText().toString();
        String mail = etMail.getText().toString();
        registerValid(password, repassword, mail);
        if(!regValid){
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.errRegisterInvalid);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        } else{
            final ProgressDialog dialog = new ProgressDialog(sign.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.loadingStr));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        ParseUser user = new ParseUser();
            user.setUsername(username);
            user.setPassword(password);
            user.setEmail(mail);
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    // Runs only when the Parse account was created; any error shows a toast and
                    // stays on this screen.
                    if (e == null) {
                        ParseObject userData = new ParseObject("UserData");
                        userData.put("lat", "0");
                        userData.put("lon", "0");
                        userData.put("name", username);
                        userData.put("statusmessage", "");
                        userData.put("statususer", "offline");
                        // A UUID without dashes is 32 hex characters, of which the first 9 are
                        // kept; e.g. "123e4567-e89b-..." becomes "123e4567e". Nothing checks that
                        // the code is unused.
                        String codeGen = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 9);
                        userData.put("uidcode", codeGen);
                        // The save is not awaited; local registration and the switch to login
                        // start at once.
                        userData.saveInBackground();
                        localRegistrationTask(codeGen);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Intent intent = new Intent(sign.this, login.class);
                        startActivity(intent);
                    }
                    else {
                        Context context = getApplicationContext();
                        CharSequence text = getString(R.string.errRegister);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Pins a LocalData record built from the SOS, ICE and favourite-number fields plus codeGen. It
     * records the name as lastuser, updating the pinned LastData when the query finds one and
     * pinning newLastData when the query fails.
     */
    public void localRegistrationTask(String codeGen){
        final EditText etSosMsg = (EditText) findViewById(R.id.etSosMsg);
        final EditText etIce = (EditText) findViewById(R.id.etIce);
        final EditText etFavNum = (EditText) findViewById(R.id.etFavNum);
        ParseObject localData = new ParseObject("LocalData");
        localData.put("name", username);
        // Stored as a single space, while takeuidOnline on the login screen copies the server's
        // status message instead.
        localData.put("statusmessage", " ");
        localData.put("sosmsg", etSosMsg.getText().toString());
        localData.put("icenum", etIce.getText().toString());
        localData.put("favnum", etFavNum.getText().toString());
        localData.put("uidlocal", codeGen);

        // used when no stored LastData entry exists yet
        final ParseObject newLastData = new ParseObject("LastData");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LastData");
        query.whereEqualTo("used", "last");
        query.fromLocalDatastore();
        query.getFirstInBackground (new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject lastData, ParseException e) {
                if (e == null) {
                    lastData.put("used", "last");
                    lastData.put("lastuser", username);
                    lastData.pinInBackground();
                }else {
                    newLastData.put("used", "last");
                    newLastData.put("lastuser", username);
                    newLastData.pinInBackground();
                }
            }
        });

        // Starts right after the LastData query is launched, without waiting for it.
        localData.pinInBackground();
    }

    /**
     * No items are handled here; the base class handles every click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }
}
