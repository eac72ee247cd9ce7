/*
 * Starts LoginActivity under Robolectric against the app's real SQLite helper and preferences. The
 * tests check that the first start seeds the category table, that QR codes of earlier days are
 * cleared and that the remembered user is filled in. They also check that a live session goes
 * straight to MainActivity and that a refused permission is not requested again. count opens a
 * fresh readable database for each query, so every assertion sees what the activity has written.
 */
package mk.mspdt.ebarimtprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.sales.ui.AppPreferences;
import app.sales.ui.DatabaseHelper;

/** The app's start through its launcher, LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first column of the first row. Each query passed in is a COUNT(*), which always
     * yields exactly one row.
     */
    private long count(String sql) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        long n = cursor.getLong(0);
        cursor.close();
        db.close();
        return n;
    }

    @Test
    public void firstStartSeedsCategoriesAndShowsLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // 83 category rows exist after the first start, and the second start below must leave the
        // count unchanged.
        assertEquals(83, count("SELECT COUNT(*) FROM bayncode"));
        assertFalse(activity.isFinishing());
        // No user is remembered yet, so the username field starts empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.login_screen_username)).getText().toString());

        // a second start seeds nothing more
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(83, count("SELECT COUNT(*) FROM bayncode"));
    }

    @Test
    public void startClearsYesterdaysQrDataAndFillsTheRememberedUser() {
        // The earlier day's row and today's row differ only in date and code, so the counts below
        // show which day lost its code.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        String today = day.format(calendar.getTime());
        calendar.add(Calendar.DATE, -1);
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        for (String date : new String[]{day.format(calendar.getTime()), today}) {
            ContentValues row = new ContentValues();
            row.put("docnum", "doc" + date);
            row.put("docdate", date);
            row.put("qrcode", "QR" + date);
            db.insert("CustomerOrder", null, row);
        }
        db.close();
        // Stores a logged-out session whose user name the login screen should fill in.
        new AppPreferences(context).setLogin(false, "shop@example.mn");

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Exactly one row still has a QR code, and the next check shows it is today's, so the
        // earlier day's row lost its code.
        assertEquals(1, count("SELECT COUNT(*) FROM CustomerOrder WHERE qrcode <> ''"));
        assertEquals(1, count("SELECT COUNT(*) FROM CustomerOrder WHERE qrcode = 'QR" + today + "'"));
        assertEquals("shop@example.mn",
                ((EditText) activity.findViewById(R.id.login_screen_username)).getText().toString());
    }

    @Test
    public void liveSessionGoesStraightToMain() {
        // A stored session makes the start skip the login form.
        TestSupport.storeSession(context, "shop@example.mn", "123456", "1", "0");

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // the permission requests of onResume come after it
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips started intents that have no component, such as the permission requests, until it
        // reaches the explicit intent. The loop relies on such an intent being there.
        while (next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPermissionIsNotAskedAgainAtEachResume() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Builds a denied result for every permission that was requested and passes it back as the
        // system would.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);

        // the permission prompt pauses and resumes the screen
        controller.pause().resume();
        // assertSame requires the very same request object, so resuming made no new request.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }
}
