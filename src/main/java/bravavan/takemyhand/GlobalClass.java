package bravavan.takemyhand;

import android.app.Application;

import com.parse.Parse;

/**
 * The application: connects Parse, with its local datastore, to the server named in the
 * settings, and keeps the logged-in user's name and the alarm's saved volume for the screens.
 */
public class GlobalClass extends Application {

    private String name;
    private int cvolume;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .enableLocalDataStore()
                .build());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCvolume() {
        return cvolume;
    }

    public void setCvolume(int cvolume) {
        this.cvolume = cvolume;
    }
}
