package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static mk.mspdt.ebarimtprinter.TestSupport.idleUntil;
import static mk.mspdt.ebarimtprinter.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.PipedInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.sales.ui.AppPreferences;
import app.sales.ui.DatabaseHelper;
import stubs.StubServer;

/** Taking a sale, getting its receipt from the stand-in server and printing it. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private PipedInputStream printer;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        String password = TestSupport.registerShop(stub, "shop@example.mn", "5012345", "0", "1");
        // a VAT payer that pays city tax
        TestSupport.storeSession(context, "shop@example.mn", password, "1", "0");
    }

    @After
    public void tearDown() {
        TestSupport.stopStub(stub);
    }

    private MainActivity start(String printerName) throws Exception {
        printer = TestSupport.pairPrinters(printerName, "00:11:22:33:44:55");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.printerOn);
        return activity;
    }

    private void sell(MainActivity activity, String amount) {
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        click(activity.findViewById(R.id.savebtncust));
    }

    private String[] storedSale() {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT dtd, lottery, billtype, amount, citytax, buyername, buyerttd, qrcode"
                + " FROM CustomerOrder", null);
        String[] row = null;
        if (cursor.moveToFirst()) {
            row = new String[8];
            for (int i = 0; i < 8; i++) {
                row[i] = cursor.getString(i);
            }
        }
        cursor.close();
        db.close();
        return row;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void citizenBillIsStoredAndItsReceiptPrinted() throws Exception {
        MainActivity activity = start("RPP02");
        click(activity.findViewById(R.id.cititax));
        sell(activity, "1110");

        idleUntil(() -> storedSale() != null);
        String[] sale = storedSale();
        assertTrue(sale[0].matches("\\d{33}"));
        assertTrue(sale[1].matches("\\S\\S \\d{8}"));
        assertEquals("1", sale[2]);
        assertEquals(1110, Double.parseDouble(sale[3]), 0.001);
        assertEquals(10, Double.parseDouble(sale[4]), 0.001);
        String receipt = printed(printer);
        assertTrue(receipt.contains(sale[0]));
        assertTrue(receipt.contains(sale[1].substring(3)));
        // the QR as a raster image: GS v 0, 29 bytes by 225 dots
        assertTrue(receipt.contains("\u001dv0\u0000\u001d\u0000\u00e1\u0000"));
        assertEquals("", text(activity, R.id.amount));
    }

    @Test
    public void organisationBillCarriesTheCheckedBuyer() throws Exception {
        MainActivity activity = start("BlueTooth Printer");
        click(activity.findViewById(R.id.radio2));
        ((EditText) activity.findViewById(R.id.ttdnumber)).setText("5098765");
        click(activity.findViewById(R.id.buttonttdcheck));
        idleUntil(() -> text(activity, R.id.companyname).equals("Номин Хүнс ХХК"));
        sell(activity, "2,200");

        idleUntil(() -> storedSale() != null);
        String[] sale = storedSale();
        assertEquals("3", sale[2]);
        assertEquals("", sale[1]);
        assertEquals("Номин Хүнс ХХК", sale[5]);
        assertEquals("5098765", sale[6]);
        String receipt = printed(printer);
        assertTrue(receipt.contains("5098765"));
        // the printer's own QR command, then the QR data
        assertTrue(receipt.contains("\u001bZ\u0001\u0001\u0004"));
        assertTrue(receipt.contains(sale[7]));
    }

    @Test
    public void eachRefusedSaleShowsItsMessageAndStoresNothing() throws Exception {
        MainActivity activity = start("RPP02");
        sell(activity, "0");
        assertEquals(activity.getString(R.string.text_errror_amountzero), ShadowToast.getTextOfLatestToast());

        click(activity.findViewById(R.id.radio2));
        ((EditText) activity.findViewById(R.id.ttdnumber)).setText("50987");
        sell(activity, "500");
        assertEquals(activity.getString(R.string.text_tdd_empty), ShadowToast.getTextOfLatestToast());

        // a buyer that the tax office does not know: the server refuses the receipt
        ((EditText) activity.findViewById(R.id.ttdnumber)).setText("7654321");
        sell(activity, "500");
        idleUntil(() -> activity.getString(R.string.text_send_date_error_save).equals(ShadowToast.getTextOfLatestToast()));

        // the server does not answer
        stub.stop();
        ((EditText) activity.findViewById(R.id.ttdnumber)).setText("5098765");
        sell(activity, "500");
        idleUntil(() -> activity.getString(R.string.text_send_internet_error).equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        sell(activity, "500");
        assertEquals(activity.getString(R.string.text_newcust_internet_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, storedSale());
    }

    @Test
    public void totalsFollowTheAccountsTaxFlags() throws Exception {
        MainActivity activity = start("RPP02");
        AppPreferences session = new AppPreferences(context);

        // VAT with city tax: 10/111 and 1/111
        click(activity.findViewById(R.id.cititax));
        ((EditText) activity.findViewById(R.id.amount)).setText("11100");
        assertEquals("11,100", text(activity, R.id.amount));
        assertEquals("Нийт дүн: 11,100", text(activity, R.id.dun));
        assertEquals("НӨАТ: 1,000", text(activity, R.id.noat));
        assertEquals("НХАТ: 100", text(activity, R.id.cititax));
        assertEquals("Дүн: 10,000", text(activity, R.id.noatgui));

        // VAT alone: 10/110
        session.setNxat(false);
        activity.updateTotals();
        assertEquals("НӨАТ: 1,009.09", text(activity, R.id.noat));
        assertEquals("НХАТ:0 ", text(activity, R.id.cititax));

        // city tax alone: 1/101
        session.setVat(false);
        session.setNxat(true);
        ((EditText) activity.findViewById(R.id.amount)).setText("10100");
        assertEquals("НХАТ: 100", text(activity, R.id.cititax));
        assertEquals(10000, activity.cashAmt, 0.001);
        assertEquals(0, activity.vatAmount, 0.001);
    }
}
