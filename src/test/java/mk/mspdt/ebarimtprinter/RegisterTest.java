/*
 * Drives RegisterActivity under Robolectric against a StubServer that setUp starts and tearDown
 * stops. fill builds a fresh screen and types the form, check taps the TTD check button and waits
 * for the toast it answers with, and saving posts the form, after which the tests read what the
 * stub stored through shop(email). A save is refused both without a check and after a failed one,
 * so the success path always checks before saving. The first test also registers the same email
 * twice to reach the server's refusal.
 */
package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.alertMessage;
import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static mk.mspdt.ebarimtprinter.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Registering a shop against the stand-in server and merchant lookup. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Per-test server; shop(email) returns what it stored for that email, or null when nothing was
     * registered under it.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        // the first start seeds the categories that the spinner lists
        Robolectric.buildActivity(LoginActivity.class).setup();
    }

    @After
    public void tearDown() {
        TestSupport.stopStub(stub);
    }

    /**
     * Each call builds a new activity; the spinner is set to position 2, which the first test
     * expects to reach the server as catcode "002".
     */
    private RegisterActivity fill(String email, String ttd) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.name)).setText("Бат");
        ((EditText) activity.findViewById(R.id.custname)).setText("Талст Сервис");
        ((EditText) activity.findViewById(R.id.ttd)).setText(ttd);
        ((EditText) activity.findViewById(R.id.custphone)).setText("99112233");
        ((Spinner) activity.findViewById(R.id.cat)).setSelection(2);
        return activity;
    }

    private void check(RegisterActivity activity) {
        // The count is taken before the tap so the wait ends on the new toast, not on one left
        // from an earlier step.
        int toasts = ShadowToast.shownToastCount();
        click(activity.findViewById(R.id.buttonttdcheck));
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void checkedShopIsSavedWithItsTaxFlagsAndTheScreenCloses() {
        RegisterActivity activity = fill("talst@example.mn", "6011223");
        check(activity);
        assertEquals(activity.getString(R.string.text_errror_ok), ShadowToast.getTextOfLatestToast());
        // not a VAT payer (free of VAT: checked), pays city tax
        assertTrue(((CheckBox) activity.findViewById(R.id.noatgui)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.iscity_tax)).isChecked());

        // istax and city_tax are expected to mirror the two boxes just asserted, both "1".
        click(activity.findViewById(R.id.savebtncust));
        idleUntil(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.text_register_success), alertMessage());
        StubServer.Shop shop = stub.shop("talst@example.mn");
        assertEquals("1", shop.fields.get("istax"));
        assertEquals("1", shop.fields.get("city_tax"));
        assertEquals("002", shop.fields.get("catcode"));

        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());

        // Same email, other TTD: the expected refusal is the email message, so the repeated email
        // is what blocks this save.
        RegisterActivity again = fill("talst@example.mn", "5098765");
        check(again);
        click(again.findViewById(R.id.savebtncust));
        idleUntil(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.text_register_notsuccessmail), alertMessage());
    }

    @Test
    public void savingNeedsACheckedTtd() {
        RegisterActivity activity = fill("new@example.mn", "7777777");
        // Asserted right after the tap, with no wait, so this refusal comes without any background
        // work.
        click(activity.findViewById(R.id.savebtncust));
        assertEquals(activity.getString(R.string.text_newcust_vatcheck), ShadowToast.getTextOfLatestToast());

        check(activity);
        assertEquals(activity.getString(R.string.text_errror_ttd), ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.savebtncust));
        assertEquals(activity.getString(R.string.text_newcust_vatcheck), ShadowToast.getTextOfLatestToast());
        assertNull(stub.shop("new@example.mn"));
        assertFalse(activity.isFinishing());
    }
}
