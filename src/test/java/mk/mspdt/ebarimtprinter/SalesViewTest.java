package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static mk.mspdt.ebarimtprinter.TestSupport.idleUntil;
import static mk.mspdt.ebarimtprinter.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PipedInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.sales.ui.DatabaseHelper;
import app.sales.ui.SaleItem;

/** The sales list by day and by month, and reprinting a sale. */
@RunWith(RobolectricTestRunner.class)
public class SalesViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PipedInputStream printer;

    @Before
    public void setUp() throws Exception {
        TestSupport.storeSession(context, "shop@example.mn", "123456", "1", "0");
        printer = TestSupport.pairPrinters("RPP02", "00:11:22:33:44:55");
        store("2026-11-03", 1, "1100.0", "0.0", "shop@example.mn", "1");
        store("2026-11-03", 2, "2220.0", "20.0", "shop@example.mn", "3");
        store("2026-11-15", 1, "550.0", "0.0", "shop@example.mn", "1");
        store("2026-11-03", 1, "9990.0", "0.0", "other@example.mn", "1");
    }

    /** A sale stored as MainActivity.saveToDatabase stores it. */
    private void store(String date, int billNo, String amount, String cityTax, String user, String billType) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL(context.getString(R.string.sql_ins_CustomerOrder), new Object[]{"doc" + date + user + billNo, date,
                Integer.toString(billNo), amount, date + " 10:00:00", billType.equals("3") ? "Номин Хүнс ХХК" : "",
                billType.equals("3") ? "5098765" : "", user, billType.equals("1") ? "АБ 12345678" : "",
                "20261103000000000000000000000000" + billNo, "QR" + billNo, billType, cityTax});
        db.close();
    }

    private SalesViewActivity open(String date) {
        Intent intent = new Intent(context, SalesViewActivity.class);
        intent.putExtra("viewtype", 1);
        intent.putExtra("viewdate", date);
        return Robolectric.buildActivity(SalesViewActivity.class, intent).setup().get();
    }

    private String text(SalesViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(SalesViewActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void dayViewListsTheUsersSalesWithTotals() {
        SalesViewActivity activity = open("2026-11-03");

        ListView list = activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("0002", ((SaleItem) list.getAdapter().getItem(1)).getBillNo());
        assertEquals("Тоо: 2", text(activity, R.id.summarytoo));
        assertEquals("Нийт дүн: 3,320", text(activity, R.id.summary));
        assertEquals("НӨАТ: 301.82", text(activity, R.id.vatsummary));
        assertEquals("НӨАТгүй: 3,018.18", text(activity, R.id.novatsummary));
        assertEquals("НХАТ: 20", text(activity, R.id.nvatsummary));
        TextView second = row(activity, 1).findViewById(R.id.population);
        assertEquals("ДДТД: 202611030000000000000000000000002", second.getText().toString());
    }

    @Test
    public void monthViewGroupsByDayAndOpensADay() {
        SalesViewActivity activity = open("2026-11-03");
        click(activity.findViewById(R.id.viewsaraar));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 10, 20);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        ListView list = activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        SaleItem firstDay = (SaleItem) list.getAdapter().getItem(0);
        assertEquals("2026-11-03", firstDay.getDate());
        assertEquals(3320, Double.parseDouble(firstDay.getAmount()), 0.001);
        assertEquals("Тоо: 2", text(activity, R.id.summarytoo));
        assertEquals("Нийт дүн: 3,870", text(activity, R.id.summary));

        row(activity, 1).performClick();
        Intent day = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(1, day.getIntExtra("viewtype", 0));
        assertEquals("2026-11-15", day.getStringExtra("viewdate"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingASaleReprintsItsReceipt() throws Exception {
        SalesViewActivity activity = open("2026-11-03");
        idleUntil(() -> activity.printerConnected);

        row(activity, 1).performClick();

        String receipt = printed(printer);
        assertTrue(receipt.contains("202611030000000000000000000000002"));
        assertTrue(receipt.contains("5098765"));
        assertTrue(receipt.contains("\u001dv0\u0000"));
    }
}
