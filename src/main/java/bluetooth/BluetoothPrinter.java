/*
 * Manages one Bluetooth serial connection to a printer and reports progress to the given Handler.
 * connect closes any earlier socket and posts the connecting state. A background thread then opens
 * a new RFCOMM socket, publishes it and its stream under the object's lock, and posts connected; a
 * failure posts unable-to-connect instead. write sends bytes only once a stream is set, and on an
 * I/O error it closes the link and posts connection lost. write, stop and the connect thread share
 * the socket and stream through that lock.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A receipt printer on a Bluetooth serial (SPP) link. connect() opens the RFCOMM socket on a
 * thread of its own and reports to the handler: what 1 with arg1 the state (2 connecting,
 * 3 connected), 5 when the connection is lost, 6 when it could not be made.
 */
public class BluetoothPrinter {

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;

    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * The standard Serial Port Profile service UUID, which the socket requests from the remote
     * device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothPrinter(Context context, Handler handler) {
        // Null on a device without Bluetooth, which isAvailable and isBluetoothEnabled test.
        // getDeviceByAddress and connect need a non-null adapter.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothDevice getDeviceByAddress(String address) {
        return adapter.getRemoteDevice(address);
    }

    public void connect(final BluetoothDevice device) {
        // The old socket is closed first, so a write made while the new link is still opening
        // finds no stream and is dropped.
        stop();
        handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTING, -1).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Discovery is cancelled before connecting because a running scan is well
                    // known to slow a Bluetooth connection.
                    adapter.cancelDiscovery();
                    newSocket.connect();
                    // The fields are set under the same lock that write and stop hold, so neither
                    // method ever sees a socket without its stream.
                    synchronized (BluetoothPrinter.this) {
                        socket = newSocket;
                        outputStream = newSocket.getOutputStream();
                    }
                    handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
                } catch (IOException e) {
                    // After a failure the fields stay null as stop left them, so later writes are
                    // ignored.
                    handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
                }
            }
        }).start();
    }

    public synchronized void write(byte[] data) {
        // Without a connection, or with null data, the call does nothing and reports nothing.
        if (outputStream == null || data == null) {
            return;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            // stop runs before the handler is told, so any writes that follow the loss are already
            // dropped.
            stop();
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The fields are cleared even when close throws, so after stop the printer always counts
        // as disconnected.
        socket = null;
        outputStream = null;
    }
}
