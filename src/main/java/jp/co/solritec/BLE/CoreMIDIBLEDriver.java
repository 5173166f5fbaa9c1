/*
 * A bound service: a client binds, gets the instance through LocalBinder, and calls connect with a
 * device address. connect opens an LE GATT client and records it in gatts. gattCallback then adds
 * the address to connected when the link comes up; on disconnection it removes the address from
 * both collections, closes the GATT and broadcasts whether a link dropped or an attempt failed.
 * disconnect only asks the GATT to disconnect, so that cleanup happens in the callback.
 * getCurrentConnections reads both collections, and onDestroy closes every GATT still held.
 */
package jp.co.solritec.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Connects to BLE MIDI devices over GATT and broadcasts each connection change locally, with the
 * device's address in the extra "address".
 */
public class CoreMIDIBLEDriver extends Service {
    private static final String TAG = "CoreMIDIBLEDriver"; //$NON-NLS-1$

    public static final UUID CoreMIDI_BLE_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    public static final String ACTION_GATT_CONNECTED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED";
    /**
     * Sent both when connectGatt returns null and when a link goes down without ever having
     * reached the connected state.
     */
    public static final String ACTION_GATT_CONNECT_FAILED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED";

    public class LocalBinder extends Binder {
        public CoreMIDIBLEDriver getService() {
            return CoreMIDIBLEDriver.this;
        }
    }

    public static class BluetoothGattConnection {
        private final String name;
        private final String address;

        BluetoothGattConnection(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() { return name; }
        public String getAddress() { return address; }
    }

    private final IBinder binder = new LocalBinder();

    /** The GATT of each device connecting or connected, by address. */
    private final Map<String, BluetoothGatt> gatts = new LinkedHashMap<>();
    /**
     * Addresses whose link has come up. getCurrentConnections relies on each one still having its
     * GATT in gatts, and the callback removes an address from both together.
     */
    private final Set<String> connected = new LinkedHashSet<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // A connected state reported with a failing status takes neither branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected.add(address);
                broadcast(ACTION_GATT_CONNECTED, address);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatts.remove(address);
                // Closing frees the GATT client; a later connect for this address opens a new one.
                gatt.close();
                // remove returns true only for an address that had come up, which tells a dropped
                // link apart from an attempt that never connected.
                broadcast(connected.remove(address) ? ACTION_GATT_DISCONNECTED : ACTION_GATT_CONNECT_FAILED, address);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
        connected.clear();
        super.onDestroy();
    }

    /**
     * The result arrives as a broadcast.
     */
    public void connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt rather than waiting for the device to appear,
        // and TRANSPORT_LE forces LE on dual-mode devices.
        BluetoothGatt gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // With a null GATT no callback will follow, so the failure is broadcast here.
        if (gatt == null) {
            Log.w(TAG, "connectGatt failed: " + address);
            broadcast(ACTION_GATT_CONNECT_FAILED, address);
            return;
        }
        gatts.put(address, gatt);
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            // The outcome arrives through gattCallback as STATE_DISCONNECTED. An address with no
            // GATT is ignored.
            gatt.disconnect();
        }
    }

    public List<BluetoothGattConnection> getCurrentConnections() {
        List<BluetoothGattConnection> connections = new ArrayList<>();
        for (String address : connected) {
            // getName can return null when the device's name isn't known.
            connections.add(new BluetoothGattConnection(gatts.get(address).getDevice().getName(), address));
        }
        return connections;
    }

    private void broadcast(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
