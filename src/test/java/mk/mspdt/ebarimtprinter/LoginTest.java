/*
 * Drives LoginActivity's form against a StubServer registered with one shop. The tests check the
 * server's wrong-password text, the outcome of the correct password and the local field checks.
 * logIn fills both fields and presses the button, and idleUntil waits for the asynchronous reply
 * before the assertions run.
 */
package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.alertMessage;
import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static mk.mspdt.ebarimtprinter.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.sales.ui.AppPreferences;
import stubs.StubServer;

/** Logging a shop in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer stub;
    private LoginActivity activity;
    private String password;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        // registerShop returns the password that the stub accepts for this shop.
        password = TestSupport.registerShop(stub, "shop@example.mn", "5012345", "0", "1");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopStub(stub);
    }

    private void logIn(String user, String pass) {
        ((EditText) activity.findViewById(R.id.login_screen_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_screen_password)).setText(pass);
        click(activity.findViewById(R.id.login_screen_button));
    }

    /**
     * Drains the started intents, skipping any without a component, and returns the first explicit
     * one, or null when there is none.
     */
    private Intent startedScreen() {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        logIn("shop@example.mn", "wrong");

        // The toast carries the text that the server sends for a wrong password.
        idleUntil(() -> "Нууц үг буруу байна.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new AppPreferences(activity).isLoggedIn());
    }

    @Test
    public void rightPasswordEndsInTheExpiryAlert() {
        logIn("shop@example.mn", password);

        // Even the correct password for this shop ends in the service-period alert, with no
        // session saved and no screen started.
        idleUntil(() -> alertMessage() != null && alertMessage().startsWith("Таны үйлчилгээний хугацаа"));
        assertFalse(new AppPreferences(activity).isLoggedIn());
        assertNull(startedScreen());
    }

    @Test
    public void eachMissingOrWrongFieldShowsItsAlert() {
        // Each call trips exactly one check: empty user, malformed e-mail, empty password and,
        // last, the network. The expected alert shows which check rejected the input.
        logIn("", "x");
        assertEquals(activity.getString(R.string.login_setusername), alertMessage());
        logIn("not-an-email", "x");
        assertEquals(activity.getString(R.string.text_error_mail), alertMessage());
        logIn("shop@example.mn", "");
        assertEquals(activity.getString(R.string.login_setpassword), alertMessage());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the otherwise valid login fail on the connection
        // check.
        shadowOf(manager).setActiveNetworkInfo(null);
        logIn("shop@example.mn", password);
        assertEquals(activity.getString(R.string.login_confignet), alertMessage());
    }
}
