/*
 * Shows a main menu screen filled from the private "eloginPrefs" preferences: the account name,
 * the company, two tax flags, a product category and the customer status. Each button either
 * closes the screen, opens the message screen, logs out, or opens today's sales view, and every
 * path ends by finishing this activity. The back and close buttons share one lastClickTime field
 * to drop repeated taps.
 */
package mk.mspdt.ebarimtprinter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.sales.ui.MessageActivity;
import app.sales.ui.AppPreferences;

public class MainMenuActivity extends Activity {
    String username,displayName;
    private SharedPreferences preferences;
    /**
     * Both the back and close listeners read and write this field. Starting at 0 means the first
     * tap is measured against time since boot.
     */
    private long lastClickTime=0;
    @Override
    public void onBackPressed() {
        // The hardware back key finishes at once, without the one-second tap guard the on-screen
        // buttons use.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        Button backbtn=findViewById(R.id.mainmenubackbutton);
        Button closebtn=findViewById(R.id.mainmenuclosebutton);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: a tap accepted at 5000 ms followed by one at 5600 ms gives 600 < 1000,
                // so the second is ignored. A tap at 6200 ms gives 1200 and passes. Because the
                // field is shared, a close tap right after a back tap is also dropped.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                finish();
            }
        });
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                finish();
            }
        });
        final TextView userinfoview = findViewById(R.id.mainmenuaccountinfo);
        final TextView userbranchview = findViewById(R.id.mainmenuaccountinfobranch);
        final TextView vatView = findViewById(R.id.noatgui);
        final TextView istaxCity = findViewById(R.id.iscity_tax);
        final TextView categoryname = findViewById(R.id.catname);
        final TextView customerstatus = findViewById(R.id.information);
        // Every value shown below comes from this file. Missing keys fall back to the defaults
        // passed to each getString call.
        preferences = getSharedPreferences("eloginPrefs", MODE_PRIVATE);
        username = preferences.getString(getResources().getString(R.string.loginPrefs_username),"");
        displayName = preferences.getString( getResources().getString(R.string.loginPrefs_name), "");
        // An empty display name shows only the username. Otherwise a name "A" and a user "u1" show
        // as "A(u1)".
        if(displayName.equals("")) {
            userinfoview.setText(username);
        }
        else {
            userinfoview.setText(displayName + "(" + username + ")");
        }
        // A missing key defaults to "1", so the first label is shown. Any stored value other than
        // exactly "1" picks the second label.
        String istaxcity = preferences.getString(getResources().getString(R.string.loginPrefs_nxat),"1");
        if(istaxcity.equals("1"))
        {
            istaxCity.setText("Нийслэл хотын албан татвар төлөгч эсэх ТИЙМ");
        }
        else
        {
            istaxCity.setText("Нийслэл хотын албан татвар төлөгч эсэх ҮГҮЙ");
        }
        // This follows the same rule as above: the default "1" selects the first label, and
        // anything else selects the second.
        String taxNo = preferences.getString(getResources().getString(R.string.loginPrefs_tax_no),"1");
        if(taxNo.equals("1"))
        {
            vatView.setText("Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ТИЙМ");
        }
        else
        {
            vatView.setText("Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ҮГҮЙ");
        }
        // Empty defaults leave these fields blank, but the category line still gets its prefix.
        customerstatus.setText(preferences.getString(getResources().getString(R.string.loginPrefs_customerstatus),""));
        categoryname.setText("Ангилал: " + preferences.getString(getResources().getString(R.string.loginPrefs_product_category),""));
        userbranchview.setText(preferences.getString( getResources().getString(R.string.loginPrefs_companyname), ""));
        RelativeLayout mainmenumsg=findViewById(R.id.mainmenumsg);
        RelativeLayout mainmenulogout=findViewById(R.id.mainmenulogout);
        mainmenumsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent messageIntent = new Intent(MainMenuActivity.this, MessageActivity.class);
                messageIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(messageIntent);
                // Finishing here keeps the menu off the back stack once the message screen opens.
                finish();
            }
        });
        mainmenulogout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the exit flag is saved before the login state is
                // cleared and the screen closes.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getResources().getString(R.string.loginPrefs_exit),true);
                editor.commit();
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                // The current login user is kept while the login state is set to false.
                appPreferences.setLogin(false, appPreferences.getLoginUser());
                finish();

            }
        });
        RelativeLayout salesViewButton=findViewById(R.id.mainmenusale);
        salesViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The MainActivity held in its static instance field is closed before the sales
                // view opens.
                MainActivity.instance.finish();
                Date dt = new Date();
                // Today's date is formatted as yyyy-MM-dd in the device's default locale and time
                // zone. It is sent as "viewdate" along with a "viewtype" of 1.
                SimpleDateFormat dat= new SimpleDateFormat("yyyy-MM-dd");
                String date = dat.format(dt);
                Intent salesViewIntent = new Intent(MainMenuActivity.this, SalesViewActivity.class);
                salesViewIntent.putExtra("viewtype",1);
                salesViewIntent.putExtra("viewdate",date);
                salesViewIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(salesViewIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item counts as handled, and no action is taken.
        return true;
    }

}
