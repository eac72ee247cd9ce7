/*
 * Shows the bonded Bluetooth devices as name-and-address rows and returns the tapped row's address
 * as an OK result. Backing out keeps the cancelled result set at start. addresses is filled in
 * step with the labels, so a list position indexes both.
 */
package mk.mspdt.ebarimtprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices; a tap returns the device's address to the caller in
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private final ArrayList<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first, so every exit other than a tap on a device reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        ArrayList<String> labels = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the list shows no devices instead of throwing.
        Set<BluetoothDevice> pairedDevices = adapter == null ? null : adapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                labels.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        if (labels.isEmpty()) {
            // The placeholder row has no address, so its position lies past the end of addresses.
            labels.add(getResources().getString(R.string.text_no_paired_devices));
        }

        ListView pairedList = findViewById(R.id.paired_devices);
        pairedList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        pairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the placeholder row, which is position 0 with addresses empty, is
                // ignored and keeps the cancelled result.
                if (position >= addresses.size()) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }
}
