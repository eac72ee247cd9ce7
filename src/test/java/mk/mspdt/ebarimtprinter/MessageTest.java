/*
 * Checks which saved text MessageActivity shows and that its back button finishes it. shownMessage
 * builds a new activity on each call, so a preference changed between calls takes effect.
 */
package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sales.ui.MessageActivity;

/** The account's message. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String shownMessage() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.message)).getText().toString();
        click(activity.findViewById(R.id.messagebackbutton));
        assertTrue(activity.isFinishing());
        return shown;
    }

    @Test
    public void showsTheStatusMessageSavedAtLogin() {
        TestSupport.storeSession(context, "shop@example.mn", "123456", "1", "0");
        // With the session as stored, the customer-status text is shown.
        assertEquals("Төлөв: хэвийн", shownMessage());

        // with the POS API on, the usage message
        context.getSharedPreferences("eloginPrefs", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.loginPrefs_posapi), "1").commit();
        assertEquals("Ашиглаж байна", shownMessage());
    }
}
