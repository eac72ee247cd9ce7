/*
 * Exercises MainActivity's printer handling under Robolectric's Bluetooth shadows. The tests pick
 * a device through DeviceListActivity and save it, reconnect a saved printer on start, and close
 * the sale screen when enabling Bluetooth is refused. pairPrinters takes name and address pairs.
 */
package mk.mspdt.ebarimtprinter;

import static mk.mspdt.ebarimtprinter.TestSupport.click;
import static mk.mspdt.ebarimtprinter.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.sales.ui.AppPreferences;

/** Choosing the Bluetooth printer and connecting to it. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.storeSession(context, "shop@example.mn", "123456", "1", "0");
    }

    private void pairTwoPrinters() throws Exception {
        // Two printers given as name then address; the first test picks the second one.
        TestSupport.pairPrinters("RPP02", "00:11:22:33:44:55", "BlueTooth Printer", "66:77:88:99:AA:BB");
    }

    @Test
    public void chosenPairedDeviceIsSavedAndConnected() throws Exception {
        // Bluetooth on, nothing paired yet: no printer to connect on start
        TestSupport.pairPrinters();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The printers are paired only after MainActivity starts, so the device list is the only
        // way the chosen printer reaches it.
        pairTwoPrinters();
        click(main.findViewById(R.id.btnSearch));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals(2, devices.getAdapter().getCount());
        // The order of the bonded set is not fixed, so the chosen row is found by its address
        // suffix.
        int chosen = devices.getAdapter().getItem(0).toString().endsWith("66:77:88:99:AA:BB") ? 0 : 1;
        shadowOf(devices).performItemClick(chosen);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("66:77:88:99:AA:BB", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // Passing the list's result back to MainActivity should save the name and address and
        // start the connection.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        AppPreferences session = new AppPreferences(context);
        assertEquals("66:77:88:99:AA:BB", session.getPrinterEmacAddress());
        assertEquals("BlueTooth Printer", session.getPrinterName());
        // con_dev is the device that MainActivity connects to.
        assertEquals("66:77:88:99:AA:BB", main.con_dev.getAddress());
        // the printer's own report that it is connected
        idleUntil(() -> "Принтер холбогдсон байна.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedPrinterIsConnectedOnStart() throws Exception {
        pairTwoPrinters();
        // The first printer is saved before start, with no device list involved.
        new AppPreferences(context).setPrinter("RPP02", "00:11:22:33:44:55");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("00:11:22:33:44:55", main.con_dev.getAddress());
        // Waits until the connection's report sets printerOn.
        idleUntil(() -> main.printerOn);
    }

    @Test
    public void bluetoothOffIsAskedOnAndRefusingClosesTheSaleScreen() throws Exception {
        TestSupport.pairPrinters();
        // With the shadow adapter turned off, MainActivity asks the system to enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing the enable request finishes MainActivity.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }
}
