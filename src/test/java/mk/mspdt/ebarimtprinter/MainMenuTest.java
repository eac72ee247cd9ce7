/*
 * Opens MainMenuActivity over a stored session with printer pairing set up. It checks the account
 * and tax texts and the message and log-out buttons. It also checks that the sale button opens
 * today's sales list and closes the open MainActivity.
 */
package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sales.ui.AppPreferences;
import app.sales.ui.MessageActivity;

/** The account menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The menu reads its account and tax texts from this stored session.
        TestSupport.storeSession(context, "shop@example.mn", "123456", "1", "0");
        TestSupport.pairPrinters();
    }

    @Test
    public void showsTheAccountAndLogsOut() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The expected name, branch and tax texts come from the session that storeSession saves.
        assertEquals("Бат(shop@example.mn)", ((TextView) menu.findViewById(R.id.mainmenuaccountinfo)).getText().toString());
        assertEquals("Тест Дэлгүүр", ((TextView) menu.findViewById(R.id.mainmenuaccountinfobranch)).getText().toString());
        assertEquals("Нийслэл хотын албан татвар төлөгч эсэх ТИЙМ",
                ((TextView) menu.findViewById(R.id.iscity_tax)).getText().toString());
        assertEquals("Хуулийн дагуу НӨАТ-аас чөлөөлөгдсөн эсэх ҮГҮЙ",
                ((TextView) menu.findViewById(R.id.noatgui)).getText().toString());

        click(menu.findViewById(R.id.mainmenumsg));
        assertEquals(MessageActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        click(menu.findViewById(R.id.mainmenulogout));
        // Logging out clears the session, sets the exit flag in eloginPrefs and finishes the menu.
        assertFalse(new AppPreferences(context).isLoggedIn());
        assertTrue(context.getSharedPreferences("eloginPrefs", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.loginPrefs_exit), false));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void salesOpensTodaysList() {
        // A MainActivity is built first, so the test can see the sale button finish it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        click(menu.findViewById(R.id.mainmenusale));

        Intent sales = shadowOf(menu).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), sales.getComponent().getClassName());
        // The intent asks for view type 1 and today's date as yyyy-MM-dd.
        assertEquals(1, sales.getIntExtra("viewtype", 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), sales.getStringExtra("viewdate"));
        assertTrue(main.isFinishing());
    }
}
