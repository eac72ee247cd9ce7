/*
 * Registration screen that gathers a merchant's email, names, ttd, phone and category, and sends
 * them to the server only after a lookup of the ttd has succeeded. Categories come from a local
 * SQLite query, with a blank entry placed first. The lookup button sends a GET to a merchant info
 * service. The save button checks every field, then posts a form whose tax values come from that
 * lookup. Both requests run through RegisterTask, and onPostExecute tells them apart by the shape
 * of the body: an integer is a registration result, a JSON object is a lookup answer. They share
 * state through the activity's fields, with vatChecked linking the lookup to the save.
 */
package mk.mspdt.ebarimtprinter;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.sales.ui.DatabaseHelper;
import app.sales.ui.NetworkChecker;

public class RegisterActivity extends Activity {

    /**
     * Input fields bound in onCreate. Their trimmed text is copied into the String fields below,
     * which RegisterTask reads on its background thread.
     */
    private EditText emailInput, nameInput, custNameInput, ttdInput, custPhoneInput;
    TelephonyManager telephonyManager;
    int timeoutMs = 5000;
    Spinner catSpinner;
    String email = "";
    String name = "";
    String custName = "";
    String custPhone = "";
    String ttd = "";
    /**
     * Results of the merchant lookup. Only taxFlag and cityTaxFlag are assigned, from the
     * "vatpayer" and "citypayer" values; doInBackground turns them into the istax and city_tax
     * form values.
     */
    String lookupResultL = "", cityTaxFlag = "", lookupResultN = "", lookupResultO = "", lookupResultP = "", taxFlag = "", lookupResultR = "";
    String placeholderX = "", placeholderY = "", placeholderZ = "";
    String imei = "", placeholderB = "", catCode = "", responseMessage = "";

    /**
     * Parallel arrays of category codes and display names. Index 0 is always the blank entry, so
     * spinner position i selects catCodes[i].
     */
    private String[] catCodes, catNames;
    /**
     * Spinner position of the chosen category; 0 means the blank entry, which the save handler
     * rejects.
     */
    int selectedCatIndex = 0;
    CheckBox cityTaxBox, noAtguiBox;
    /**
     * True only after a lookup found a merchant for the current ttd text. Any edit of the ttd
     * field clears it, and saving requires it.
     */
    boolean vatChecked = false;
    /**
     * Shared by the lookup and the registration so that onPostExecute can dismiss whichever dialog
     * is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Time in elapsedRealtime milliseconds of the last accepted button click, shared by all four
     * buttons to drop repeated taps.
     */
    private long lastClickTime = 0;

    /**
     * Builds the registration URL by joining two string resources. It loads imei from the
     * "eloginPrefs" preferences before starting the task, because doInBackground puts that field
     * into the form. Passing a single argument makes the task POST.
     */
    private void sendRegistration() {
        SharedPreferences prefs = getSharedPreferences("eloginPrefs", MODE_PRIVATE);
        String urlString = getResources().getString(R.string.appinfo_geturl_server) + getResources().getString(R.string.SERVER_URL_register);
        imei = prefs.getString(getResources().getString(R.string.loginPrefs_imei), "");

        RegisterTask task = new RegisterTask();
        task.execute(urlString);
    }

    /**
     * Tells a registration result from other bodies. For example "1" gives true, while "{...}" and
     * the empty string returned after a failed request both throw NumberFormatException and give
     * false.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null gives false. Otherwise the whole sequence must match Android's EMAIL_ADDRESS pattern; a
     * partial match is not enough.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Shows a dialog that cannot be cancelled, then queries the merchant service with the ttd
     * already normalized by the click handler. The extra "GET" argument makes RegisterTask send no
     * body, and onPostExecute dismisses the dialog.
     */
    public void lookupMerchant() {

        String urlString;
        progressDialog = new ProgressDialog(RegisterActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.text_tdd_check));
        progressDialog.setIndeterminate(false);

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        urlString = "http://info.ebarimt.mn/rest/merchant/info?regno=" + ttd;
        RegisterTask task = new RegisterTask();
        task.execute(urlString, "GET");
    }

    /**
     * Connectivity is checked again here because time may pass after the save handler's own check.
     * The dialog is stored in the shared field so that the task's result handler can close it.
     */
    public void submitRegistration() {
        NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
        if (networkChecker.isConnected()) {
            progressDialog = ProgressDialog.show(RegisterActivity.this, "", getResources().getString(R.string.text_send_data_wait), false);
            // the task runs on its own thread and dismisses the dialog when the answer comes
            sendRegistration();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_newcust_internet_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Clears any lookup flags so that a new screen never sends tax values left over from an
        // earlier lookup.
        lookupResultL = "";
        cityTaxFlag = "";
        lookupResultN = "";
        lookupResultO = "";
        lookupResultP = "";
        taxFlag = "";
        lookupResultR = "";
        vatChecked = false;

        emailInput = (EditText) findViewById(R.id.email);
        nameInput = (EditText) findViewById(R.id.name);
        custNameInput = (EditText) findViewById(R.id.custname);
        ttdInput = (EditText) findViewById(R.id.ttd);
        // Every edit clears vatChecked, so changing the ttd forces a new lookup before saving.
        // Lowercase input is uppercased in place. The setText call runs this watcher again, but
        // the text then equals its uppercase form, so the recursion stops after one pass. The
        // selection is moved to the end because setText resets the cursor.
        ttdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String fullText = s.toString();
                vatChecked = false;
                if (!fullText.equals(fullText.toUpperCase())) {
                    fullText = fullText.toUpperCase();
                    ttdInput.setText(fullText);
                    ttdInput.setSelection(fullText.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        custPhoneInput = (EditText) findViewById(R.id.custphone);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        catSpinner = (Spinner) findViewById(R.id.cat);
        cityTaxBox = (CheckBox) findViewById(R.id.iscity_tax);
        noAtguiBox = (CheckBox) findViewById(R.id.noatgui);

        // Loads the category list. The SQL text is built from two string resources joined by a
        // space.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        Cursor cursor;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(getResources().getString(R.string.login_sql_sel_bayncode) + " " + getResources().getString(R.string.login_sql_sel_bayncode_wherereg), null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Arrays get one slot more than the row count to make room for the blank entry.
                // For example, 3 rows give length 4, with rows stored at indices 1 to 3.
                catCodes = new String[cursor.getCount() + 1];
                catNames = new String[cursor.getCount() + 1];

                catCodes[0] = "";
                catNames[0] = "";

                int index = 1;

                while (!cursor.isAfterLast()) {
                    catCodes[index] = cursor.getString(0).toString();
                    catNames[index] = cursor.getString(1).toString();

                    index = index + 1;

                    cursor.moveToNext();
                }
            } else {
                // With no rows, the spinner offers only the blank entry, so the save handler's
                // category check can never pass.
                catCodes = new String[1];
                catNames = new String[1];

                catCodes[0] = "";
                catNames[0] = "";
            }
            cursor.close();
        }
        db.close();

        // The adapter shows catNames in array order, so a spinner position is also a valid index
        // into catCodes.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, catNames);

        catSpinner.setAdapter(adapter);
        catSpinner.setSelection(0);

        catSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                 @Override
                                                 public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                                                     // Records the position so the save handler can look
                                                     // up the matching code later.
                                                     selectedCatIndex = catSpinner.getSelectedItemPosition();
                                                 }

                                                 @Override
                                                 public void onNothingSelected(AdapterView<?> arg0) {
                                                     selectedCatIndex = 0;
                                                 }
                                             }

        );

        Button buttonCheck = (Button) findViewById(R.id.buttonttdcheck);
        Button saveBtn = (Button) findViewById(R.id.savebtncust);
        Button newcustbackbutton = (Button) findViewById(R.id.newcustbackbutton);
        Button newcustclosebutton = (Button) findViewById(R.id.newcustclosebutton);

        email = "";
        name = "";
        custName = "";
        custPhone = "";
        ttd = "";

        // Switches the label between its checked and unchecked texts. Only the label changes; the
        // form sends taxFlag and cityTaxFlag, not the checkbox state.
        cityTaxBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    cityTaxBox.setText("Нийслэл хотын албан татвар төлөгч эсэх ТИЙМ");
                } else {
                    cityTaxBox.setText("Нийслэл хотын албан татвар төлөгч эсэх ҮГҮЙ");
                }
            }
        });

        noAtguiBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    noAtguiBox.setText("Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ТИЙМ");
                } else {
                    noAtguiBox.setText("Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ҮГҮЙ");
                }
            }
        });

        newcustclosebutton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Drops clicks that come within 1000 ms of the last accepted one. For example,
                // with the last click at 5000 ms, a click at 5600 ms gives 600 < 1000 and is
                // ignored.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                finish();
            }
        });

        newcustbackbutton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                finish();
            }
        });

        buttonCheck.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }

                // Normalizes the ttd by trimming, removing all inner whitespace and uppercasing
                // with the default locale. For example " ab 12 345 " becomes "AB12345", which has
                // length 7 and passes the check below.
                ttd = ttdInput.getText().toString().trim().replaceAll("\\s+", "").toUpperCase(Locale.getDefault());

                // Clears the previous lookup's flags before a new lookup starts.
                lookupResultL = "";
                cityTaxFlag = "";
                taxFlag = "";
                lookupResultN = "";
                lookupResultO = "";
                lookupResultP = "";
                taxFlag = "";
                lookupResultR = "";

                // Values shorter than 7 characters are rejected. lastClickTime is not updated in
                // this case, so the user can correct the value and retry at once.
                if (ttd.equals("") || (ttd.length() < 7)) {
                    Toast toast = Toast.makeText(RegisterActivity.this, getResources().getString(R.string.text_tdd_empty), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    return;
                } else {
                    lastClickTime = SystemClock.elapsedRealtime();
                    vatChecked = false;

                    NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
                    if (networkChecker.isConnected()) {
                        lookupMerchant();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_newcust_internet_error), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }
                }

            }
        });

        saveBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Fields are read again at save time, so the request carries what is on screen
                // now, not what was there at lookup time.
                email = emailInput.getText().toString().trim();
                name = nameInput.getText().toString().trim();
                custName = custNameInput.getText().toString().trim();
                ttd = ttdInput.getText().toString().trim().replaceAll("\\s+", "").toUpperCase(Locale.getDefault());
                custPhone = custPhoneInput.getText().toString().trim();
                // Position 0 gives the blank code; the category check below stops that case before
                // sending.
                catCode = catCodes[selectedCatIndex];
                int min = 5, max = 2000;

                Random rand = new Random();
                int randomNumber = rand.nextInt((max - min) + 1) + min;
                String mydate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String randomString = Integer.toString(randomNumber);

                // True only when all five text fields are non-empty, since matches("") succeeds
                // only on the empty string. The length rule for ttd is applied early only in that
                // case. Otherwise the per-field checks below report the first empty field.
                boolean isValid = !email.matches("") && !name.matches("") && !custName.matches("") && !ttd.matches("") && !custPhone.matches("") ? true : false;

                if (isValid) {
                    if (ttd.length() < 7) {
                        ttdInput.setError("Татавар төлөгчийн дугаар буруу байна.");
                        return;
                    }
                }

                // Checks run in screen order. The first failing field gets an error and the
                // handler returns, so only one problem is shown per tap.
                if (email.matches("")) {
                    emailInput.setError("И-Мэйл хаягаа оруулана уу.");
                    return;
                }

                if (!RegisterActivity.isValidEmail(email)) {
                    emailInput.setError("И-Мэйл хаяг буруу байна.Та  И-Мэйл хаягаа шалгана уу.");
                    return;
                }

                if (name.matches("")) {
                    nameInput.setError("Нэрээ оруулана уу.");
                    return;
                }

                if (custName.matches("")) {
                    custNameInput.setError("Татавар төлөгчийн нэрээ оруулана уу.");
                    return;
                }

                if (ttd.matches("")) {
                    ttdInput.setError("Татавар төлөгчийн дугаараа оруулана уу.");
                    return;
                }

                if (custPhone.matches("")) {
                    custPhoneInput.setError("Утасны дугаараа оруулана уу.");
                    return;
                }

                // Rejects the blank first entry of the category list.
                if (selectedCatIndex == 0) {
                    catSpinner.setFocusable(true);
                    Toast toast = Toast.makeText(getApplicationContext(), "Ангилалаа сонгоно уу.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    return;
                }

                if (!new NetworkChecker(getApplicationContext()).isConnected()) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_newcust_internet_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    return;
                }

                // Saving requires a successful lookup of the current ttd. Without it the tax flags
                // would still be empty and both would be sent as "0".
                if (vatChecked == false) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_newcust_vatcheck), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    return;
                }

                submitRegistration();
            }
        });
    }

    /**
     * Runs both the lookup GET and the registration POST. It reads the activity's fields on the
     * background thread and writes results back on the UI thread.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {
        OkHttpClient httpClient = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... address) {

            // Maps the lookup's text flags to form values. taxFlag "false" gives istax "1", and
            // cityTaxFlag "true" gives city_tax "1". Any other value, including an empty one,
            // gives "0".
            String isTaxValue = (taxFlag.equals(("false")) ? "1" : "0");
            String cityTaxValue = (cityTaxFlag.equals(("true")) ? "1" : "0");

            // The form is built for every call but is attached only to the POST below.
            FormBody formBody = new FormBody.Builder()
                    .add("email", email)
                    .add("name", name)
                    .add("custname", custName)
                    .add("ttd", ttd)
                    .add("custphone", custPhone)
                    .add("catcode", catCode)
                    .add("imei", imei)
                    .add("istax", isTaxValue)
                    .add("city_tax", cityTaxValue)
                    .build();
            Log.d("TAG", "catcode " + catCode);
            Log.d("TAG", "istax " + isTaxValue);
            Log.d("TAG", "city_tax " + cityTaxValue);

            // the merchant lookup is a GET; only the registration posts its form
            boolean isLookup = address.length > 1 && address[1].equals("GET");
            // Adds a no-cache header so that a repeated lookup or submission always reaches the
            // server. A GET gets a null body, as OkHttp requires for that method.
            Request request = new Request.Builder().url(address[0]).cacheControl(new CacheControl.Builder().noCache().build()).method(isLookup ? "GET" : "POST", isLookup ? null : formBody).build();

            // Execute the request
            try {

                // Replaces the field's client with one that waits up to five minutes to connect,
                // read and write.
                httpClient = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.MINUTES)
                        .readTimeout(5, TimeUnit.MINUTES)
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .build();

                Response response = httpClient.newCall(request).execute();
                // Keeps the status code as text. The body is returned whatever the status, so
                // onPostExecute decides by content alone.
                responseMessage = String.valueOf(response.code());

                return response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                // The empty string returned below reaches the final else branch of onPostExecute,
                // which shows the send-error toast.
                responseMessage = "400 Time Out.";
            }

            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            String mss = "";
            String mssTitle = "";
            String mss1 = "";
            String btnCaption = "";

            // Closes whichever dialog the lookup or the registration opened, before any result is
            // shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Log.d("TAG", result);
            if (isInteger(result)) {
                // Codes 1, 0, 2 and 3 each pick a message. Any other integer leaves mss empty, so
                // the dialog shows only its title.
                if (result.equals("1"))
                    mss = getResources().getString(R.string.text_register_success);
                if (result.equals("0"))
                    mss = getResources().getString(R.string.text_register_notsuccess);
                if (result.equals("2"))
                    mss = getResources().getString(R.string.text_register_notsuccessmail);
                if (result.equals("3"))
                    mss = getResources().getString(R.string.text_register_notsuccessttd);

                mssTitle = getResources().getString(R.string.text_info);
                btnCaption = getResources().getString(R.string.btnClose);

                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                alertDialog.setTitle(mssTitle);
                alertDialog.setMessage(mss + mss1);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setIcon(R.drawable.ic_launcher);
                alertDialog.setButton(btnCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a successful registration, "1", closes the screen. Other codes keep
                        // the form open for correction.
                        if (result.equals("1"))
                            finish();
                    }
                });
                alertDialog.show();
            } else if (result.trim().startsWith("{")) {
                // the merchant lookup's answer
                try {
                    // A merchant counts as found when "name" is non-empty. Only then are the flags
                    // and checkboxes updated and vatChecked set. If "name", "vatpayer" or
                    // "citypayer" is missing, a JSONException skips the toast and leaves
                    // vatChecked false.
                    JSONObject merchant = new JSONObject(result);
                    boolean found = !merchant.getString("name").equals("");
                    if (found) {
                        taxFlag = merchant.getString("vatpayer");
                        cityTaxFlag = merchant.getString("citypayer");
                        noAtguiBox.setChecked(taxFlag.equals("false"));
                        noAtguiBox.setText(noAtguiBox.isChecked() ? "Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ТИЙМ" : "Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ҮГҮЙ");
                        cityTaxBox.setChecked(cityTaxFlag.equals("true"));
                        cityTaxBox.setText(cityTaxBox.isChecked() ? "Нийслэл хотын албан татвар төлөгч эсэх ТИЙМ" : "Нийслэл хотын албан татвар төлөгч эсэх ҮГҮЙ");
                        vatChecked = true;
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(found ? R.string.text_errror_ok : R.string.text_errror_ttd), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached for bodies that are neither an integer nor a JSON object, including the
                // empty string returned after a failed request.
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_send_internet_error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }
    }
}
