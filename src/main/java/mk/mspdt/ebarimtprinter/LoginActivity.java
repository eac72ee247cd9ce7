/*
 * Runs the sign-in screen and the first-run setup of the local SQLite database. On start it seeds
 * a lookup table when it has no rows, deletes QR-code rows dated yesterday, and sends an already
 * logged-in session straight to MainActivity. The login button validates the input, encrypts the
 * credentials with the date and app version, and posts them through LoginTask, whose response
 * fills the shared account fields. checkAndSaveUser then tests the end date and replaces the local
 * user row, and finishLogin saves the fields to preferences and opens MainActivity. onResume
 * requests missing runtime permissions one at a time, and onRequestPermissionsResult handles the
 * replies.
 */
package mk.mspdt.ebarimtprinter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.sales.ui.AppPreferences;
import app.sales.ui.CipherHelper;
import app.sales.ui.DatabaseHelper;
import app.sales.ui.NetworkChecker;

/**
 * Most fields are package-private scratch state shared by the click handler, LoginTask and the
 * save methods. They hold only the latest login attempt and are overwritten on each one.
 */
public class LoginActivity extends Activity {

    /**
     * versionCode starts as "0" and is replaced in onCreate by the installed package's version
     * code. It becomes the fourth comma-separated item of the encrypted login message.
     */
    String appVersionName, versionCode = "0";
    /**
     * Written by LoginTask on its worker thread: the HTTP status code as text, or "400 Time Out."
     * when the call throws.
     */
    String responseStatus = "";
    TelephonyManager telephonyManager;
    /**
     * The private "eloginPrefs" preference file, opened in onCreate. finishLogin, saveDeviceImei
     * and LoginTask all write to it, so it must be set before any of them runs.
     */
    SharedPreferences loginPrefs;
    private AppPreferences session;
    private EditText usernameInput;
    private EditText passwordInput;
    String username,password,companyName,treasurerCode,customerName = "";
    /**
     * These are filled from a successful server response in LoginTask.onPostExecute and read later
     * by checkAndSaveUser and finishLogin. Those two methods therefore make sense only after a
     * response with success equal to 1.
     */
    String ttdNumber = "",phone,customerStatus = "",startDate = "",endDate = "",
            customerStatusUse = "",customerStatusBlock = "",productCategory = "",vatFlag = "",taxNo = "",currentDate = "",productCategoryAlt = "";
    /**
     * passwordHash is computed on the click and stored in the local users row. encryptedData is
     * the payload that LoginTask reads on its worker thread. checkAndSaveUser resets pendingInfo
     * to an empty string before inserting it.
     */
    String passwordHash,encryptedData,pendingInfo = "",displayName = "";
    CipherHelper cipher = new CipherHelper();
    private ProgressDialog progressDialog;
    String posApi;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap. Both buttons share it, so a register
     * tap also blocks a login tap for the next two seconds.
     */
    private long lastClickTime = 0;
    /**
     * Formatted as yyyy-MM-dd once in onCreate. If the screen stays open past midnight, the login
     * message still carries the date of creation.
     */
    String today;
    /**
     * Defaults to 1 and is replaced by the server's msg_type. finishLogin treats 2 as a block that
     * keeps the user on this screen, and any other value lets the login through.
     */
    int messageType = 1;
    private final int basePermissionRequestCode = 1;
    /**
     * Set by requestPermissionWithRationale from its selector. An unknown selector leaves the
     * previous value in place, which starts at the base code 1.
     */
    private int permissionRequestCode = basePermissionRequestCode;
    /**
     * storagePermissions is requested as one batch when write storage access is missing.
     * locationBluetoothPermissions is the same list without the two storage entries and is used
     * once storage is granted.
     */
    private static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_PRIVILEGED"};
    private static String[] locationBluetoothPermissions = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_PRIVILEGED"};
    /**
     * This is kept in a field because the rationale dialog's button reads it after
     * requestPermissionWithRationale has returned.
     */
    private String pendingPermission = "";
    /**
     * This is set when any entry of any permission result is not granted, and it stops onResume
     * from asking again. It is not persisted, so a new instance of the activity starts asking
     * again.
     */
    private boolean permissionDenied = false;
    /**
     * Returns true only when this context currently holds the permission.
     */
    private boolean hasPermission(String perm){
        return ContextCompat.checkSelfPermission(this, perm)== PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Checks write storage first and Bluetooth scan second, and sends at most one batch. Both
     * batches use request code 1, the same code as the single phone-state request.
     */
    private void requestBasePermissions(){
        int storageState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        int scanState = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN");
        if (storageState != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(this, storagePermissions, basePermissionRequestCode);
        else if (scanState != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(this, locationBluetoothPermissions, basePermissionRequestCode);
    }
    /**
     * Returns false for null; otherwise the whole text must match the platform e-mail pattern, so
     * text with trailing extra characters fails.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
        /**
         * This is the last step of a login, called by checkAndSaveUser after the local row is
         * saved. It depends on LoginTask having set the session flag and filled the account
         * fields. It writes them to loginPrefs, greets the user, and then either blocks on message
         * type 2 or opens MainActivity.
         */
        public void finishLogin() {

            // The session is true only when LoginTask set it after a success response. The else
            // branch is the path for a session flag that is not set.
            if (session.isLoggedIn()) {
                // This overwrites the username that checkAndSaveUser put into treasurerCode. The
                // preferences receive "0", while the local database row keeps the username.
                treasurerCode="0";
                //хэрэглэгчийн сэссион эхлэж байна.
                SharedPreferences.Editor editor = loginPrefs.edit();
                editor.putString(getResources().getString(R.string.loginPrefs_username), username);
                editor.putString(getResources().getString(R.string.loginPrefs_treasurer_code), treasurerCode);

                editor.putString(getResources().getString(R.string.loginPrefs_companyname), companyName);
                editor.putString(getResources().getString(R.string.loginPrefs_phone), phone);
                editor.putString(getResources().getString(R.string.loginPrefs_name), customerName);
                editor.putString(getResources().getString(R.string.loginPrefs_ttd), ttdNumber);
                editor.putString(getResources().getString(R.string.loginPrefs_posapi), posApi);
                editor.putString(getResources().getString(R.string.loginPrefs_customerstatus), customerStatus);
                editor.putString(getResources().getString(R.string.loginPrefs_customer_status_use), customerStatusUse);
                editor.putString(getResources().getString(R.string.loginPrefs_customer_status_block), customerStatusBlock);
                editor.putString(getResources().getString(R.string.eloginPrefs_currentdate), currentDate);

                editor.putString(getResources().getString(R.string.loginPrefs_str_date), startDate);
                editor.putString(getResources().getString(R.string.loginPrefs_end_date), endDate);

                editor.putInt(getResources().getString(R.string.loginPrefs_msg_type), messageType);
                editor.putBoolean(getResources().getString(R.string.loginPrefs_msgshow), true);

                // Only the exact text "1" turns this flag on; an empty or any other value turns it
                // off.
                if(vatFlag.equals("1")){
                    session.setNxat(true);
                }else{
                    session.setNxat(false);
                }

                // The mapping is inverted here: "1" calls setVat(false), and every other value,
                // including an empty string, calls setVat(true).
                if(taxNo.equals("1")){
                    session.setVat(false);
                }else{
                    session.setVat(true);
                }
                editor.putString(getResources().getString(R.string.loginPrefs_nxat), vatFlag);
                editor.putString(getResources().getString(R.string.loginPrefs_product_category), productCategory);
                editor.putString(getResources().getString(R.string.loginPrefs_tax_no), taxNo);
                // commit writes synchronously, so every value above is on disk before the next
                // screen is started.
                editor.commit();

                displayName=customerName;
                // The literal "null" appears when the server sends JSON null, because org.json's
                // getString turns it into that text. In that case, or when it is empty, the
                // greeting uses the login e-mail.
                if(displayName.equals("") || (displayName.equals("null"))){
                    displayName=username;
                }
                Toast toast = Toast.makeText(LoginActivity.this, "Сайн байна уу "+displayName, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                // With message type 2 the session is cleared again right after being saved, and
                // the block text is shown. The activity stays open, so the user can only close the
                // dialog and try again.
                if(messageType==2){
                    //1 анхааруулга, 2 блок
                    session.setLogin(false,username);
                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    alertDialog.setTitle(R.string.text_ankhaar);
                    alertDialog.setMessage(customerStatusBlock);
                    alertDialog.setIcon(R.drawable.ic_launcher);
                    alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();

                }else{
                    // finish removes this screen from the back stack, so pressing back in
                    // MainActivity does not return to the login form.
                    Intent in2 = new Intent(this,MainActivity.class);
                    this.startActivity(in2);
                    this.finish();
                }
            }else {

                // Clears only the password field and keeps the username for the next attempt.
                passwordInput.setText("");
                session.setLogin(false,username);
                Toast toast1 = Toast.makeText(getApplicationContext(), "Хэрэглэгчийн нэр, нууц үг буруу байна..", Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast1.show();
            }

        }
    /**
     * Stores a device identifier under the imei preference key. On Android Q and later it uses
     * Settings.Secure.ANDROID_ID and also pushes it into the session. Below Q it needs
     * READ_PHONE_STATE and uses TelephonyManager.getDeviceId, writing an empty string when that is
     * null.
     */
    public void saveDeviceImei() {
        Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = loginPrefs.edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String imeiCode= Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Only this branch also calls session.setImeiCode; the branch below Q writes the
            // preference alone.
            editor.putString(getResources().getString(R.string.loginPrefs_imei), imeiCode);
            editor.commit();
            session.setImeiCode(imeiCode);
        }else {
            android.telephony.TelephonyManager tManager = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Below Android M this check is false, so nothing is written at all. On M and later it
            // returns early without writing while READ_PHONE_STATE is not granted.
            if (isRuntimePermissionSupported()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (tManager.getDeviceId()!=null){
                    editor.putString(getResources().getString(R.string.loginPrefs_imei), tManager.getDeviceId());
                }else{
                    editor.putString(getResources().getString(R.string.loginPrefs_imei), "");
                }
                editor.commit();
            }
        }
    }
        /**
         * Loads the layout and reads the version. It then prepares the database by seeding a table
         * and deleting yesterday's QR rows. It prefills and focuses the form, skips to
         * MainActivity for a live session, and wires both buttons. The database work is
         * synchronous on the main thread before the form is usable.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);


            Date today1 = new Date();
            SimpleDateFormat todayFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            today = todayFormat.format(today1);
            versionCode="0";
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // loginPrefs must be opened here, before any click handler or permission result can
            // reach the methods that write to it.
            loginPrefs = getSharedPreferences("eloginPrefs", MODE_PRIVATE);

            PackageInfo packageInfo = null;
            try
            {
                // The package's own name is always installed, so the lookup succeeds in practice,
                // and the version name and code below are read from it.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }



            // The session wrapper is built before its first use in the footer logic and focus
            // choice below.
            session = new AppPreferences(getApplicationContext());
            appVersionName=packageInfo.versionName;
            TextView versionText = findViewById(R.id.appinfofooter);
           versionText.setText("BarmitPrinter V"+appVersionName+".  Хөгжүүлэгч ExampleSoft @2016");


            usernameInput = (EditText) findViewById(R.id.login_screen_username);

            // The integer version code is turned into text because it is joined into the
            // comma-separated login message.
            versionCode=String.valueOf(packageInfo.versionCode);
            DatabaseHelper checkDocstatus = new DatabaseHelper(LoginActivity.this);

            SQLiteDatabase db0 = checkDocstatus.getWritableDatabase();
            // The query comes from the login_sql_sel_bayncode resource. Only whether it returns
            // zero rows matters here; no column is read.
            Cursor docStatusCursor = db0.rawQuery(getResources().getString(R.string.login_sql_sel_bayncode), null);

            ArrayList<String> sqls = new ArrayList<String>();
            if (docStatusCursor != null) {
                docStatusCursor.moveToFirst();
                // An empty result means a fresh database. The seed rows are then built as 83
                // statements, each joining the shared login_sql_ins_bayncode prefix with one of
                // the login_sql_ins_baraa1 to baraa83 suffixes.
                if(docStatusCursor.getCount()==0){
                    //хоосон бол анхны өгөгдлүүдийг оруулна.
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa1));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa2));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa3));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa4));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa5));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa6));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa7));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa8));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa9));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa10));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa11));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa12));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa13));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa14));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa15));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa16));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa17));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa18));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa19));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa20));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa21));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa22));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa23));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa24));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa25));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa26));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa27));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa28));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa29));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa30));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa31));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa32));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa33));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa34));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa35));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa36));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa37));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa38));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa39));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa40));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa41));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa42));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa43));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa44));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa45));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa46));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa47));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa48));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa49));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa50));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa51));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa52));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa53));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa54));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa55));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa56));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa57));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa58));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa59));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa60));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa61));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa62));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa63));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa64));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa65));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa66));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa67));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa68));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa69));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa70));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa71));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa72));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa73));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa74));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa75));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa76));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa77));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa78));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa79));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa80));

                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode) +getResources().getString(R.string.login_sql_ins_baraa81));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa82));
                    sqls.add(getResources().getString(R.string.login_sql_ins_bayncode)+getResources().getString(R.string.login_sql_ins_baraa83));

                    // All 83 inserts run in one transaction. If any execSQL throws,
                    // setTransactionSuccessful is skipped, endTransaction rolls back every row,
                    // and the exception leaves onCreate. A partly seeded table is therefore never
                    // left behind.
                    db0.beginTransaction();
                    try {

                        for (String s : sqls) {
                            db0.execSQL(s);
                        }
                        db0.setTransactionSuccessful();
                    }finally {
                        db0.endTransaction();
                    }

                }
                // The cursor is closed only inside the non-null check. The database itself stays
                // open for the delete below.
                docStatusCursor.close();

            }
            //QR кодын өгөгдлийг өчигдрийн огноогоор устгана.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Subtracting one day from the current calendar gives yesterday. Formatted as
            // yyyy-MM-dd, it is the same shape as the today field.
            cal.add(Calendar.DATE, -1);
            String yesterdate = simpleDateFormat.format(cal.getTime());

            // The date is wrapped in single quotes and appended to the
            // customer_cust_order_sql_delqrcode resource. The resource must therefore end just
            // where a quoted date literal belongs.
            String delSQL=getResources().getString(R.string.customer_cust_order_sql_delqrcode) +"'"+yesterdate+"'";
            try {
                // A failing delete is only logged, so the login screen still opens when that table
                // or column is absent.
                db0.execSQL(delSQL);
            }catch(SQLException e){
                e.printStackTrace();
            }
            db0.close();


            // The stored login user is shown again, so a returning user only types the password.
            usernameInput.setText(session.getLoginUser());
            passwordInput = (EditText) findViewById(R.id.login_screen_password);
            // Focus and the soft keyboard go to the password field when a user name was
            // remembered, and to the username field otherwise.
            if(session.getLoginUser().length()>0){
                passwordInput.setFocusable(true);
                passwordInput.setFocusableInTouchMode(true);
                passwordInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }else{
                usernameInput.setFocusable(true);
                usernameInput.setFocusableInTouchMode(true);
                usernameInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(usernameInput, InputMethodManager.SHOW_IMPLICIT);
            }
            Button btnLogin = (Button) findViewById(R.id.login_screen_button);
            Button btnReg = (Button) findViewById(R.id.login_screen_regbutton);

            // A session that is still logged in skips the form entirely. MainActivity is started
            // and this activity finishes, although the listeners below are still attached first.
            if(session.isLoggedIn()){
                Intent in2 = new Intent(this,MainActivity.class);
                this.startActivity(in2);
                this.finish();
            }
            btnReg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //бүртгэлийн цонх шууд гаргана.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                    LoginActivity.this.startActivity(i);

                }
            });

            // Builds at most one error dialog in the branches below and shows it at the end. The
            // success path returns before that point, so no dialog appears when the request is
            // actually sent.
            btnLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    NetworkChecker net = new NetworkChecker(getApplicationContext());
                    AlertDialog alertDialog;
                    // With no connection, only the no-internet dialog is prepared. None of the
                    // input is read.
                    if (!(net.isConnected()))
                    {
                        alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.text_nointernet));
                        alertDialog.setMessage(getResources().getString(R.string.login_confignet));
                        alertDialog.setIcon(R.drawable.ic_launcher);
                        alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                    }else {

                        // Both fields are trimmed, so spaces around the e-mail or password are not
                        // part of the hash or the message.
                        username=usernameInput.getText().toString().trim();
                        password=passwordInput.getText().toString().trim();

                        // The username is rejected when it is empty or equals the text_txt_null
                        // resource string.
                        if (username.isEmpty() || (username.equals(""))||(username.equals(getResources().getString(R.string.text_txt_null))) || (username==null)) {
                            alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                            alertDialog.setTitle(getResources().getString(R.string.text_error));
                            alertDialog.setMessage(getResources().getString(R.string.login_setusername));
                            alertDialog.setIcon(R.drawable.ic_launcher);
                            alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }else{
                            // The trimmed username must be a complete e-mail address, as checked
                            // by isValidEmail.
                            if (!isValidEmail(username)) {
                                alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                                alertDialog.setTitle(getResources().getString(R.string.text_error));
                                alertDialog.setMessage(getResources().getString(R.string.text_error_mail));
                                alertDialog.setIcon(R.drawable.ic_launcher);
                                alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                            } else {
                                // The password gets the same empty and text_txt_null checks as the
                                // username.
                                if (password.isEmpty() || (password.equals(""))||(password.equals(getResources().getString(R.string.text_txt_null))) || (password==null)) {
                                    alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                                    alertDialog.setTitle(getResources().getString(R.string.text_error));
                                    alertDialog.setMessage(getResources().getString(R.string.login_setpassword));
                                    alertDialog.setIcon(R.drawable.ic_launcher);
                                    alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                }else{
                                    // The lowercase hex SHA-1 is kept for the local users row
                                    // written in checkAndSaveUser. The server receives the
                                    // password only inside the encrypted message.
                                    passwordHash = hashSha1(password);
                                    encryptedData = "";

                                    DatabaseHelper mDbHelper = new DatabaseHelper(LoginActivity.this);
                                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                                    // The connection is checked a second time. Only while it is
                                    // still up are the progress dialog shown and the request
                                    // started.
                                    if (net.isConnected())
                                    {
                                        db.close();

                                        progressDialog = new ProgressDialog(LoginActivity.this);
                                        progressDialog.setMessage("Та түр хүлээнэ үү...");
                                        progressDialog.setIndeterminate(false);
                                        // The progress dialog cannot be cancelled by back or an
                                        // outside touch. Only LoginTask.onPostExecute dismisses
                                        // it.
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();

                                        //нэвтрэх мэдээллийг шифрлэж сервер рүү илгээнэ.
                                        String myMsg = password+","+username+","+today+","+versionCode;
                                        // The message is password, username, today and versionCode
                                        // joined by commas, so a comma inside the password shifts
                                        // the fields for the receiver. If encryption throws,
                                        // encryptedData stays empty and the request is still sent.
                                        try {
                                            byte[] encrypted = cipher.encrypt(myMsg);
                                            encryptedData = CipherHelper.encodeToString(encrypted);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The endpoint is the server base from
                                        // appinfo_geturl_server followed by the LOGIN_URL path.
                                        String url3=getResources().getString(R.string.appinfo_geturl_server)+getResources().getString(R.string.LOGIN_URL);
                                        // The AsyncTask posts on a worker thread, and the response
                                        // comes back to onPostExecute on the main thread.
                                        new LoginTask().execute(new String[] { url3 });
                                    }
                                    // Returning here skips the alertDialog.show below. That dialog
                                    // is unassigned on this path, and the result is reported by
                                    // LoginTask instead.
                                    return;
                                }
                            }
                        }
                    }
                    // Every branch that reaches this line has assigned one of the error dialogs
                    // above.
                    alertDialog.show();

                }
            });


        }
      /**
       * Posts the encrypted login form and turns the JSON reply into account fields. On success it
       * hands off to checkAndSaveUser; otherwise it shows a toast.
       */
      private class LoginTask extends AsyncTask<String, Void, String> {
            /**
             * This default client is replaced inside doInBackground by one with longer timeouts
             * before any call is made.
             */
            OkHttpClient client = new OkHttpClient();
        @Override
            protected String doInBackground(String... params)
            {
                // The only form field is senddata, read from encryptedData when the task runs.
                FormBody formBody = new FormBody.Builder()
                        .add("senddata", encryptedData)
                        .build();
                // noCache forces a fresh network response instead of any cached reply to this URL.
                Request request = new Request.Builder().url(params[0])
                        .cacheControl(new CacheControl.Builder().noCache().build())
                        .post(formBody).build();
                Response response = null;
                String items="";
                try {

                    // Connect, read and write timeouts are each 5 minutes, so a stalled server can
                    // keep the progress dialog up for that long before the catch below runs.
                    final OkHttpClient.Builder builder3 = new OkHttpClient.Builder();
                    builder3.connectTimeout(5, TimeUnit.MINUTES);
                    builder3.readTimeout(5, TimeUnit.MINUTES);
                    builder3.writeTimeout(5, TimeUnit.MINUTES);
                    client = builder3.build();
                    response = client.newCall(request).execute();
                    // The status code is recorded whatever it is. Non-200 bodies are still
                    // returned and parsed like a success body.
                    responseStatus = String.valueOf(response.code());
                    items = response.body().string();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseStatus = "400 Time Out.";

                }
                return items;
            }//protected String doInBackground

            /**
             * Runs on the main thread. It dismisses the progress dialog, reads success, and either
             * fills the shared fields and saves the user or shows the server's message.
             */
            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                // The full raw reply is written to the debug log under the tag TAG.
                Log.d("TAG", result);
                progressDialog.dismiss();

                JSONObject jsonObject = null;
                try {
                    // An empty or non-JSON result throws JSONException here and goes to the catch
                    // at the end.
                    jsonObject = new JSONObject(result);


                    // Only success equal to 1 is accepted. Any other number takes the message
                    // path, and a missing key throws to the catch.
                    int success=jsonObject.getInt("success");
                    if(success==1){
                        // Each getString throws when its key is missing. A reply without any of
                        // these keys therefore ends in the error toast before the session is
                        // changed.
                        phone=jsonObject.getString("cp");
                        customerName=jsonObject.getString("cn");
                        companyName=jsonObject.getString("tn");
                        ttdNumber=jsonObject.getString("tno");
                        posApi=jsonObject.getString("pi");

                        startDate=jsonObject.getString("ds");
                        endDate=jsonObject.getString("de");
                        customerStatus=jsonObject.getString("cs");
                        customerStatusUse=jsonObject.getString("csu");
                        customerStatusBlock=jsonObject.getString("csb");
                        productCategory=jsonObject.getString("prca");
                        vatFlag=jsonObject.getString("taca");
                        taxNo=jsonObject.getString("tano");
                        messageType=jsonObject.getInt("msg_type");
                        productCategoryAlt=jsonObject.getString("prca");
                        currentDate=jsonObject.getString("currentdate");

                        Date today1 = new Date();

                        // An empty start or end date from the server falls back to today's date as
                        // yyyy-MM-dd. This gives checkAndSaveUser a parseable end date.
                        if(endDate==null) endDate = new SimpleDateFormat("yyyy-MM-dd").format(today1);
                        if(endDate.length()==0) endDate = new SimpleDateFormat("yyyy-MM-dd").format(today1);
                        if(startDate==null) startDate = new SimpleDateFormat("yyyy-MM-dd").format(today1);
                        if(startDate.length()==0) startDate = new SimpleDateFormat("yyyy-MM-dd").format(today1);


                        treasurerCode="";

                        SharedPreferences.Editor editor = loginPrefs.edit();
                        // The server's current date is saved on its own here. finishLogin writes
                        // it again along with the other fields.
                        editor.putString(getResources().getString(R.string.eloginPrefs_currentdate),jsonObject.getString("currentdate"));
                        editor.commit();

                        // The session must be marked logged in before checkAndSaveUser.
                        // finishLogin checks that flag and otherwise takes its wrong-password
                        // path.
                        session.setLogin(true,username);
                        checkAndSaveUser();
                    }else{
                       //серверийн ирүүлсэн мэдэгдлийг харуулна.
                        Toast toast = Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }

                } catch (JSONException e) {
                    // A parse failure, a missing key or an empty body shows the same network error
                    // toast. The session flag is left as it was.
                    e.printStackTrace();
                    Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.text_send_internet_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }// protected void onPostExecute(String result) {

            /**
             * Nothing runs before the request beyond the superclass call; the progress dialog is
             * already shown by the click handler.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

        }

    /**
     * Decides whether the account period is over, using the server's date rather than the device
     * clock. If it has ended, it logs out, shows the block message and sets the block flag.
     * Otherwise it replaces the user's local row and calls finishLogin.
     */
    private void checkAndSaveUser(){
        //эрхийн хугацаа дууссан эсэхийг шалгана
        SimpleDateFormat sdfo = new SimpleDateFormat(
                "yyyy-MM-dd");
        // If a parse below fails, its Date keeps the current instant, including the time of day,
        // and the comparison uses that.
        Date todate1 = new Date();
        Date todate2 = new Date();
        try {
            todate1 = sdfo.parse(currentDate);
            todate2 = sdfo.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Both dates are at midnight after parsing, so an equal current date and end date compare
        // as 0 and still pass. Only a current date one or more days after the end date blocks the
        // login.
        if (todate1.compareTo(todate2) > 0) {
            session.setLogin(false,username);
            AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.text_ankhaar));
            alertDialog.setMessage(customerStatusBlock);
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
            // The session is cleared and the block flag is set, so the user stays on the login
            // screen.
            session.setBlock(true);
        }else{
            session.setBlock(false);

            DatabaseHelper mDbHelper = new DatabaseHelper(LoginActivity.this);
            SQLiteDatabase db2 = mDbHelper.getWritableDatabase();
            String svsql = getResources().getString(R.string.sql_sel_users);
            // Looks up the local users row for this e-mail, using the username as the only bound
            // argument.
            Cursor cursor22 = db2.rawQuery(svsql, new String[]{username});
            cursor22.moveToFirst();

            // An existing row is deleted first, so the insert below acts as a replace with the
            // fresh server data.
            if(cursor22.getCount()>=1) {
                try{
                    db2.execSQL(getResources().getString(R.string.login_sql_del_user)+"?", new Object[]{username});
                }catch(SQLException e){
                    e.printStackTrace();
                }
            }
            cursor22.close();
            pendingInfo ="";
            // In the database row the treasurer code is the username; finishLogin later stores "0"
            // for it in the preferences.
            treasurerCode=username;

            // The insert ends with twelve placeholders. The object array below has twelve values
            // in the same order, so adding a column means changing both.
            String sql=getResources().getString(R.string.login_sql_ins_user)+"?,?,?,?,?,?,?,?,?,?,?,?);";
            try{
                db2.execSQL(sql, new Object[]{username,passwordHash,treasurerCode,companyName,phone,pendingInfo,
                        customerName,ttdNumber,startDate,endDate,posApi,customerStatus});
            }catch(SQLException e){
                e.printStackTrace();
            }
            db2.close();
            // The keyboard is hidden before finishLogin shows its toast and may open MainActivity.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
            finishLogin();
        }
    }//private void checkAndSaveUser(){

    /**
     * Returns the SHA-1 of the text's bytes in the platform default charset, which is UTF-8 on
     * Android, as 40 lowercase hex digits.
     */
    public String hashSha1(String text) {
        MessageDigest digest = null;
        try {
            // Create SHA-1 Hash
            digest = java.security.MessageDigest
                    .getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        byte[] messageDigest = digest.digest(text.getBytes());
        // A SHA-1 digest has 20 bytes, so the format becomes "%040X". BigInteger with sign 1 reads
        // the bytes as a positive number, and zero padding keeps leading zero bytes. A digest
        // starting 0x0A prints as 0A rather than A, always giving 40 digits.
        String hex = String.format("%0"+(messageDigest.length*2)+"X", new BigInteger(1, messageDigest));
        return hex.toLowerCase();
    }
    /**
     * Runtime permission prompts exist from Android M, API 23, onward.
     */
    private boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
            /**
             * Receives the answer to every request made from this activity. A grant shows a toast
             * per request code, and a grant for code 1 also stores the device identifier.
             */
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                /* a refused permission is not asked again at each resume */
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionDenied = true;
                    }
                }
         /* код 1 гэнээр тухайн reqeust дуудсан эсэхжийг шалгана. */
                if (requestCode == 1) {
                    // Only a reply holding exactly one granted entry reaches saveDeviceImei. The
                    // multi-permission batches from requestBasePermissions also arrive with code
                    // 1, but they do not call it.
                    if(grantResults.length == 1
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. цааш системийнхээ imei кодыг авна. */
                        Toast toast0 = Toast.makeText(LoginActivity.this, "IMEI код авах эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast0.setGravity(Gravity.CENTER, 0, 0);
                        toast0.show();
                        saveDeviceImei();
                    }
                }
                // Code 5 comes from selector 2 in requestPermissionWithRationale. Like the codes
                // below, only the first entry of the reply is checked.
                if (requestCode == 5) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast0 = Toast.makeText(LoginActivity.this, "GPS эрхийн тохиргоо хийсэн байна.", Toast.LENGTH_LONG);
                        toast0.setGravity(Gravity.CENTER, 0, 0);
                        toast0.show();
                    }
                }
                // Code 3 is the write storage request from onResume's second step.
                if (requestCode == 3) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast0 = Toast.makeText(LoginActivity.this, "Stroage д бичих эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast0.setGravity(Gravity.CENTER, 0, 0);
                        toast0.show();
                    }
                }
                // Code 4 is the read storage request from onResume's third step.
                if (requestCode == 4) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast0 = Toast.makeText(LoginActivity.this, "Stroage д унших эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast0.setGravity(Gravity.CENTER, 0, 0);
                        toast0.show();
                    }
                }
                // Code 6 comes from selector 5.
                if (requestCode == 6) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast18 = Toast.makeText(LoginActivity.this, "Камер ажилуулах эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast18.setGravity(Gravity.CENTER, 0, 0);
                        toast18.show();
                    }
                }
                // Codes 8, 9, 10 and 11 come from selectors 7, 8, 10 and 11, and all show the same
                // Bluetooth toast.
                if (requestCode == 8) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast18 = Toast.makeText(LoginActivity.this, "BLUETOOTH ажилуулах эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast18.setGravity(Gravity.CENTER, 0, 0);
                        toast18.show();
                    }
                }
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast18 = Toast.makeText(LoginActivity.this, "BLUETOOTH ажилуулах эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast18.setGravity(Gravity.CENTER, 0, 0);
                        toast18.show();

                    }
                }

                if (requestCode == 10) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast18 = Toast.makeText(LoginActivity.this, "BLUETOOTH ажилуулах эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast18.setGravity(Gravity.CENTER, 0, 0);
                        toast18.show();

                    }
                }

                if (requestCode == 11) {
                    if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                        /* энд permission өгсөн бол хийгдэх үйлдлүүд. */
                        Toast toast18 = Toast.makeText(LoginActivity.this, "BLUETOOTH ажилуулах эрхтэй болсон.", Toast.LENGTH_LONG);
                        toast18.setGravity(Gravity.CENTER, 0, 0);
                        toast18.show();

                    }
                }
            }
    /**
     * Maps a selector to a request code and a dialog title, then asks for a single permission.
     * Selectors 1, 3, 4, 10 and 11 keep their own number as the code; 2 maps to 5, 5 to 6, 6 to 7,
     * 7 to 8, and 8 to 9.
     */
    private void requestPermissionWithRationale(String permission,int permSelect) {
        String rationaleTitle = "";
        this.pendingPermission = permission;
        // This storage title stays for selectors 3 and 4, because only those cases set no title of
        // their own.
        rationaleTitle="Утасны Stroage д хандах эрхий тохиргоо хийнэ үү.";
        /* REQUEST_CODE гэж өөрийнхөө нээрэ дуудахдаа ашигласан код, ялгаатай байга хэрэгтэй. */

        switch (permSelect){
            case 1:
                this.permissionRequestCode = 1;
                rationaleTitle="Эрхий тохиргоо хийнэ үү.";

                break;
            case 2:
                this.permissionRequestCode = 5;
                rationaleTitle="GPS ийн эрхий тохиргоо хийнэ үү.";

                break;
            case 3:
                this.permissionRequestCode = 3;
                break;
            case 4:
                this.permissionRequestCode = 4;
                break;
            case 5:
                this.permissionRequestCode = 6;
                rationaleTitle="Камерт хандах эрхий тохиргоо хийнэ үү.";
                break;
            case 6:
                this.permissionRequestCode = 7;
                rationaleTitle="Эрхий тохиргоо хийнэ үү.";
                break;
            case 7:
                this.permissionRequestCode = 8;
                rationaleTitle="Эрхий тохиргоо хийнэ үү.";
                break;
            case 8:
                this.permissionRequestCode = 9;
                rationaleTitle="BLUETOOTH тохиргоо хийнэ үү.";
                break;
            case 10:
                this.permissionRequestCode = 10;
                rationaleTitle="BLUETOOTH тохиргоо хийнэ үү.";
                break;
            case 11:
                this.permissionRequestCode = 11;
                rationaleTitle="BLUETOOTH тохиргоо хийнэ үү.";
                break;
            // An unknown selector clears the title and keeps the previous request code.
            default:
                rationaleTitle="";
                break;
        }

        // The system reports true after an earlier refusal, so an explanation dialog comes first.
        // Its button then makes the actual request with the saved permission and code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(rationaleTitle)
                    .setMessage("Та апп-ын эрхийн тохиргоо хийнэ үү.Гарч ирэх цонхноос ALLOW дарна уу.")
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dtpsa_tiimbig) , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        /* Товч дарахад дахиад requestPermissions функцыг дуудна.*/
                            ActivityCompat.requestPermissions(LoginActivity.this,new String[]{pendingPermission},permissionRequestCode);
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        } else{
            // Without a prior refusal the request is made directly, with no dialog.
            ActivityCompat.requestPermissions(this,new String[]{pendingPermission}, permissionRequestCode);
        }
    }
    /**
     * On API 23 and later, as long as no refusal has happened in this instance, asks for the first
     * missing permission from an ordered chain. The chain runs phone state, then write storage,
     * then read storage, then, on Android S and later, the location and Bluetooth batch. The
     * system dialog pauses this activity, so each return here moves one step further.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isRuntimePermissionSupported() && !permissionDenied) {  /* Android API 23-с дээш бол */
            int permSelect = 1;
            String permitName = "android.permission.READ_PHONE_STATE";
            // Missing phone state uses selector 1, which requests with code 1. A grant then leads
            // to saveDeviceImei.
            if(hasPermission(permitName)==false) {
                permSelect = 1;
            }else{
                permSelect = 3;
                permitName = "android.permission.WRITE_EXTERNAL_STORAGE";
                // The empty branch means write storage is missing. permSelect 3 and the write
                // permission fall through to the request at the end.
                if(hasPermission(permitName)==false) {

                }else{
                    permSelect = 4;
                    permitName = "android.permission.READ_EXTERNAL_STORAGE";
                    // Likewise, a missing read storage permission falls through with selector 4.
                    if(hasPermission(permitName)==false) {

                    }else{
                        // Only when all three earlier permissions are granted, and only on Android
                        // S and later, is the location and Bluetooth batch asked for.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            requestBasePermissions();
                        }

                        // Returning here keeps the single-permission request below from running
                        // once phone and storage access are all held.
                        return;
                    }
                }
            }
            // This asks for exactly one permission, the one left in permitName by the chain above.
            requestPermissionWithRationale(permitName,permSelect);

        }
    }
}//public class LoginActivity extends Activity {
