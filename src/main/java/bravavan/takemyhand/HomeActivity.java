/*
 * Inflates the home layout and, from two click handlers, starts either MainActivity or find with
 * an explicit intent; it keeps no state of its own.
 */
package bravavan.takemyhand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The hub after login: opens the broadcast screen or the find screen.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    /**
     * onCreate sets no listeners, so these handlers are reached through the layout by name and
     * need a public View parameter.
     */
    public void onClickBroadcast(View v) {
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        startActivity(intent);
    }

    public void onClickFind(View v) {
        Intent intent = new Intent(HomeActivity.this, find.class);
        startActivity(intent);
    }
}
