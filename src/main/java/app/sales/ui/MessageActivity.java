/*
 * Shows one of two status strings saved in the "eloginPrefs" preferences and closes when its back
 * button is pressed. The saved posapi value picks the string.
 */
package app.sales.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mk.mspdt.ebarimtprinter.R;

/**
 * Shows the account's status message that the login saved, chosen as MainActivity's start alert
 * chooses it, and returns to the screen below.
 */
public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        SharedPreferences preferences = getSharedPreferences("eloginPrefs", MODE_PRIVATE);
        TextView messageView = findViewById(R.id.message);
        // A posapi of "0", or none saved, shows the customer status text; any other value shows
        // the status-use text. A text that was never saved shows as empty.
        if (preferences.getString(getResources().getString(R.string.loginPrefs_posapi), "0").equals("0"))
            messageView.setText(preferences.getString(getResources().getString(R.string.loginPrefs_customerstatus), ""));
        else
            messageView.setText(preferences.getString(getResources().getString(R.string.loginPrefs_customer_status_use), ""));

        Button backButton = findViewById(R.id.messagebackbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing pops this screen, so the screen that started it shows again.
                finish();
            }
        });
    }
}
