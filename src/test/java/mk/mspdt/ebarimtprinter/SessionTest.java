/*
 * Checks the two ways MainActivity ends a login session. setUp stores a logged-in session and
 * turns Bluetooth on with no paired printer. The first test fires the repeating alarm that
 * MainActivity schedules: while the exit time lies ahead the session stays, once it has passed the
 * session is logged out but the login user is kept, and the next resume opens LoginActivity and
 * clears the stored username. The second test needs two back presses to log out.
 */
package mk.mspdt.ebarimtprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.sales.ui.AppPreferences;

/** The session's end by the alarm, and the double back. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the activities, so it reads the session state they write.
     */
    private final AppPreferences session = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestSupport.storeSession(context, "shop@example.mn", "123456", "1", "0");
        // No arguments: Bluetooth is on, nothing is paired and no printer socket is set up.
        TestSupport.pairPrinters();
    }

    @Test
    public void alarmEndsTheSessionPastItsExitTimeAndMainReturnsToLogin() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(30000, alarm.getIntervalMs());

        // within the 8 hours the session stays
        alarm.operation.send();
        // Idling runs the broadcast the alarm delivers before the session is read.
        ShadowLooper.idleMainLooper();
        assertTrue(session.isLoggedIn());

        session.setExitTime(System.currentTimeMillis() - 1000);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertFalse(session.isLoggedIn());
        assertEquals("shop@example.mn", session.getLoginUser());

        controller.pause().resume();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Other started intents, including ones without a component, are skipped until the one for
        // LoginActivity.
        while (next.getComponent() == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            next = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertTrue(controller.get().isFinishing());
        assertEquals("", context.getSharedPreferences("eloginPrefs", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.loginPrefs_username), ""));
    }

    @Test
    public void doubleBackLogsOut() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertTrue(session.isLoggedIn());
        main.onBackPressed();
        assertFalse(session.isLoggedIn());
        assertTrue(main.isFinishing());
    }
}
