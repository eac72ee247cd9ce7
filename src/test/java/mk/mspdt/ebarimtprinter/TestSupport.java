package mk.mspdt.ebarimtprinter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.sales.ui.AppPreferences;
import app.sales.ui.DatabaseHelper;
import stubs.StubServer;

/** What many tests need: the stand-in server, idling the main looper, a stored session. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in server on a free port and routes the app's HTTP through it as a proxy:
     * the server setting (a fixed loopback port) and the lookup's fixed host both reach it.
     */
    static StubServer startStub() throws IOException {
        StubServer stub = new StubServer(0, Paths.get("stubs", "merchants.csv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        System.setProperty("http.nonProxyHosts", "");
        return stub;
    }

    static void stopStub(StubServer stub) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        stub.stop();
    }

    /** Idles the main looper until the condition holds (AsyncTask results arrive through it). */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap as a person makes it: past the screens' double-tap guards (up to 2 s). */
    static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert dialog on show (not a progress dialog), or null. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /**
     * Bluetooth on with the app's permissions and these devices paired (name, address, ...);
     * returns what reads the bytes written to the printer's socket (one socket for all devices).
     */
    static PipedInputStream pairPrinters(String... namesAndAddresses) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        PipedInputStream sink = new PipedInputStream(1 << 20);
        if (!devices.isEmpty()) {
            BluetoothSocket socket = devices.iterator().next()
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
        }
        return sink;
    }

    /** What the printer has received so far, as ISO-8859-1 text (the printer's bytes one by one). */
    static String printed(PipedInputStream sink) throws IOException {
        byte[] bytes = new byte[sink.available()];
        int n = bytes.length == 0 ? 0 : sink.read(bytes);
        return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
    }

    /** Registers a shop with the stub as the register screen would; returns its password. */
    static String registerShop(StubServer stub, String email, String ttd, String istax, String cityTax) {
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("name", "Бат");
        form.put("custname", "Тест Дэлгүүр");
        form.put("ttd", ttd);
        form.put("custphone", "99112233");
        form.put("catcode", "001");
        form.put("imei", "");
        form.put("istax", istax);
        form.put("city_tax", cityTax);
        stub.register(form);
        return stub.shop(email).password;
    }

    /**
     * Stores what an accepted login stores (LoginActivity.checkAndSaveUser and finishLogin): the
     * users row with the password hash, the eloginPrefs values and the live session.
     * taca "1" = pays city tax; tano "1" = free of VAT.
     */
    static void storeSession(Context context, String user, String password, String taca, String tano) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL(context.getString(R.string.login_sql_ins_user) + "?,?,?,?,?,?,?,?,?,?,?,?);",
                new Object[]{user, StubServer.sha1(password), user, "Тест Дэлгүүр", "99112233", "", "Бат",
                        "5012345", "2026-01-01", "2099-12-31", "0", "Төлөв: хэвийн"});
        db.close();
        SharedPreferences.Editor editor = context.getSharedPreferences("eloginPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.loginPrefs_username), user);
        editor.putString(context.getString(R.string.loginPrefs_treasurer_code), "0");
        editor.putString(context.getString(R.string.loginPrefs_companyname), "Тест Дэлгүүр");
        editor.putString(context.getString(R.string.loginPrefs_phone), "99112233");
        editor.putString(context.getString(R.string.loginPrefs_name), "Бат");
        editor.putString(context.getString(R.string.loginPrefs_ttd), "5012345");
        editor.putString(context.getString(R.string.loginPrefs_posapi), "0");
        editor.putString(context.getString(R.string.loginPrefs_customerstatus), "Төлөв: хэвийн");
        editor.putString(context.getString(R.string.loginPrefs_customer_status_use), "Ашиглаж байна");
        editor.putString(context.getString(R.string.loginPrefs_customer_status_block), "Хаагдсан");
        editor.putString(context.getString(R.string.eloginPrefs_currentdate), "2026-01-02");
        editor.putString(context.getString(R.string.loginPrefs_str_date), "2026-01-01");
        editor.putString(context.getString(R.string.loginPrefs_end_date), "2099-12-31");
        editor.putInt(context.getString(R.string.loginPrefs_msg_type), 1);
        editor.putBoolean(context.getString(R.string.loginPrefs_msgshow), true);
        editor.putString(context.getString(R.string.loginPrefs_nxat), taca);
        editor.putString(context.getString(R.string.loginPrefs_product_category), "001");
        editor.putString(context.getString(R.string.loginPrefs_tax_no), tano);
        editor.commit();
        AppPreferences session = new AppPreferences(context);
        session.setNxat(taca.equals("1"));
        session.setVat(!tano.equals("1"));
        session.setLogin(true, user);
    }
}
