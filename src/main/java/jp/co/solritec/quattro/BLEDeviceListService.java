/*
 * Keeps one shared list of BLE MIDI devices for the activity and serves it as JSON: devices
 * already connected through the bound CoreMIDIBLEDriver, plus new ones found by a filtered scan.
 * scan checks that Bluetooth is on and permissions are granted. When one is missing it hands off
 * to the activity, and the activity-result and permission callbacks call scan again with the same
 * finish runnable. toggleConnect maps a JSON entry back to a list item by address and asks the
 * driver to connect or disconnect. Driver broadcasts on the local broadcast manager then move
 * items to connected or disconnected. One instance is created through getInstance and torn down by
 * destroy.
 */
package jp.co.solritec.quattro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers this object on the activity for both callbacks, so enable-Bluetooth
 * results and permission results come back here.
 */
public class BLEDeviceListService implements MainActivity.OnActivityResultCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int REQUEST_ENABLE_BT = 1001;
    /**
     * Used for the fine-location request before Android 12 and for the scan/connect request from
     * Android 12 on.
     */
    private static final int REQUEST_LOCATION = 1002;

    /**
     * Set true once scan passes every permission check. Set false when the pre-Android 12 location
     * request is made or when a permission request is denied.
     */
    private boolean isRequestLocationPermitted = false;

    /**
     * Aliases of the BluetoothProfile connection states, used as each DeviceItem's state.
     */
    private static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    private static final int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    private static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

    /**
     * Name and address are fixed. State starts disconnected and is changed by connect() and by the
     * driver broadcasts.
     */
    public static class DeviceItem {
        private final String name;
        private final String address;
        private int state = STATE_DISCONNECTED;

        DeviceItem(String name, String address) {
            this.name = name;
            this.address = address;
        }

        /**
         * Shows the state as a suffix: a connected "Piano" prints "Piano *", and a disconnected
         * one prints the bare name.
         */
        @Override public String toString() {
            switch(state) {
                case STATE_CONNECTED:
                    return name + " *";
                case STATE_CONNECTING:
                    return name + " (Connecting ...)";
            }
            return name;
        }

        public String getName() { return name; }
        public String getAddress() { return address; }

        public int getState() { return state; }
        public void setState(int state) { this.state = state; }
    }

    private final MainActivity mainActivity;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Cleared at the start of each scan that passes its checks, then refilled from the driver's
     * connections and from scan results. The JSON list and toggleConnect both read it.
     */
    private final List<DeviceItem> deviceList;

    /**
     * Finish callback of the current scan, kept so the result callbacks can resume with it and
     * stop() can cancel its delayed run.
     */
    private Runnable mOnScanFinished;
    /**
     * The no-argument Handler binds to the Looper of the creating thread, so the delayed finish
     * callback runs on that thread.
     */
    private final Handler mScanWaitHandler = new Handler();

    /**
     * Scanner state, separate from each DeviceItem's connection state.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SCANNING = 1;
    private int state = STATE_IDLE;

    /**
     * Null until onServiceConnected fires, because bindService connects asynchronously. connect
     * and disconnect expect it to be set.
     */
    private CoreMIDIBLEDriver service = null;
    private BleScanner bleScanner = null;

    private static BLEDeviceListService instance;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((CoreMIDIBLEDriver.LocalBinder)binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public boolean getRequestLocationPermitted() {
        return isRequestLocationPermitted;
    }

    /**
     * Returns the same string resource the constructor shows when no adapter exists.
     */
    public String getRequestLocationErrorMessage() {
        return mainActivity.getString(R.string.ble_not_supported);
    }

    /**
     * Registers for results, starts listening for driver broadcasts, binds the driver and fetches
     * the adapter. A missing adapter only shows a toast; the object is still built.
     */
    private BLEDeviceListService(MainActivity activity) {
        mainActivity = activity;
        mainActivity.setOnActivityResultListener(this);
        mainActivity.setOnRequestPermissionsResultListener(this);
        deviceList = new ArrayList<>();

        registerReceiver();
        Intent intent = new Intent(activity, CoreMIDIBLEDriver.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first call's activity is used. Later calls return the existing object until
     * destroy() clears it.
     */
    public static BLEDeviceListService getInstance(MainActivity activity) {
        if(instance == null) {
            instance = new BLEDeviceListService(activity);
        }
        return instance;
    }

    /**
     * Expects an existing instance. Afterwards the next getInstance builds a fresh one.
     */
    public static void destroy() {
        instance.onDestroy();
        instance = null;
    }

    /**
     * Undoes the service binding and the receiver registration made by the constructor.
     */
    public void onDestroy() {
        mainActivity.unbindService(serviceConnection);
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(serviceReceiver);
    }

    /**
     * Parses the entry and compares its MIDIEndpointIndexKey with each item's address, the value
     * getDeviceListJSON wrote there. Returns true for any match, even a pending connect where
     * nothing is done. Returns false for no match or malformed JSON.
     */
    public boolean toggleConnect(String deviceIdentifier) {
        try {
            HashMap<String, Object> device = map(deviceIdentifier);
            Log.d("toggleConnect", "Device count: " + deviceList.size());
            for(int i = 0; i < deviceList.size(); i++) {
                DeviceItem item = deviceList.get(i);
                if(item.address.equals(device.get("MIDIEndpointIndexKey"))) {
                    // Address is matched
                    switch(item.state) {
                        case STATE_DISCONNECTED:
                            connect(i);
                            return true;
                        // A second toggle during a pending connect is ignored.
                        case STATE_CONNECTING:
                            return true;
                        case STATE_CONNECTED:
                            disconnect(i);
                            return true;
                    }
                }
            }
            Log.w("toggleConnect", "Device not found. " + deviceIdentifier);
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Start connecting to the device at the given index of the list.
     */
    private void connect(int deviceIndex) {
        // The item is marked connecting at once. A later driver broadcast sets it connected, or
        // disconnected on failure.
        service.connect(deviceList.get(deviceIndex).getAddress());
        deviceList.get(deviceIndex).setState(STATE_CONNECTING);
    }

    /**
     * The item's state is left unchanged here. It becomes disconnected only when the driver's
     * disconnected broadcast arrives.
     */
    private void disconnect(int deviceIndex) {
        service.disconnect(deviceList.get(deviceIndex).getAddress());
    }

    /**
     * Each missing precondition (Bluetooth off, permission not granted) starts a request and
     * returns; without a Bluetooth adapter the runnable runs at once. The result callbacks re-enter
     * scan with the same runnable. The runnable runs after 4500 ms, or at once if no scanner
     * exists. Scanning itself continues until stop().
     */
    public void scan(Runnable runnable) {
        // Cancels any earlier scan and its pending callback, so only the newest runnable can fire.
        // The argument is held as a parameter, so passing mOnScanFinished itself survives stop()
        // clearing the field.
        stop();
        mOnScanFinished = runnable;

        if (!isBluetoothEnabled()) {
            if (bluetoothAdapter == null) {
                // This device has no Bluetooth, so the caller hears it at once.
                mOnScanFinished.run();
                return;
            }
            // Turn on Bluetooth
            Log.d("scan", "Bluetooth is off. Try to request permission."); //$NON-NLS-1$
            // The answer comes back in onActivityResult with REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mainActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        // BLE scan permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, scanning needs BLUETOOTH_SCAN. CONNECT is requested with it, but
            // the result handler checks only the first grant.
            if (mainActivity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                mainActivity.requestPermissions(
                        new String[]{
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT
                        },
                        REQUEST_LOCATION);
                return;
            }
        } else {
            // Before Android 12, BLE scan results need fine location.
            if (mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("scan", "ACCESS_FINE_LOCATION is not granted. Try to request permission."); //$NON-NLS-1$
                isRequestLocationPermitted = false;
                mainActivity.requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION);
                return;
            }
        }

        isRequestLocationPermitted = true;
        // Devices already connected through the driver are listed first, marked connected. The
        // scan callback skips their addresses, so they are not added twice.
        deviceList.clear();
        if(service != null) {
            List<CoreMIDIBLEDriver.BluetoothGattConnection> connectedDevices =
                    service.getCurrentConnections();
            for (CoreMIDIBLEDriver.BluetoothGattConnection device : connectedDevices) {
                DeviceItem newItem = new DeviceItem(
                        device.getName(),
                        device.getAddress());
                newItem.setState(STATE_CONNECTED);
                deviceList.add(newItem);
            }
        }

        // The adapter check runs only when the scanner object is first created. With no scanner,
        // the finish callback runs at once and state stays idle.
        if(bleScanner == null) {
            bleScanner = new BleScanner();
            if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
                Log.w("scan", "bluetoothAdapter or scanner is null.");
                mOnScanFinished.run();
                return;
            }
        }

        bleScanner.start();
        state = STATE_SCANNING;

        Log.d("scan", "Start scan.");
        // Prepare to stop scanning later.
        mScanWaitHandler.postDelayed(mOnScanFinished, 4500);
    }

    /**
     * With no pending callback and no running scan, this only resets the state to idle.
     */
    public void stop() {
        if(mOnScanFinished != null) {
            mScanWaitHandler.removeCallbacks(mOnScanFinished);
            mOnScanFinished = null;
        }

        if (state == STATE_SCANNING) {
            if(bleScanner != null) {
                bleScanner.stop();
            }
        }
        state = STATE_IDLE;
    }

    /**
     * Name becomes the device name, name plus " (Bluetooth)" the entity name, and the address both
     * UID and index key. For example, "Piano" gets entity "Piano (Bluetooth)". An empty list gives
     * "[]".
     */
    public String getDeviceListJSON() {
        List<HashMap<String, Object>> items = new ArrayList<>();
        for(DeviceItem item: deviceList) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("MIDIDeviceNameKey", item.name);
            hm.put("MIDIEntityNameKey", item.name + " (Bluetooth)");
            hm.put("MIDIEndpointUIDKey", item.address);
            hm.put("MIDIEndpointIndexKey", item.address);
            items.add(hm);
        }

        return new JSONArray(items).toString();
    }

    /**
     * Fetches the adapter's LE scanner again on each start and stop.
     */
    private class BleScanner {
        void start() {
            List<ScanFilter> filters = new ArrayList<>();
            ParcelUuid midiUUID = new ParcelUuid(CoreMIDIBLEDriver.CoreMIDI_BLE_SERVICE_UUID);
            // Only advertisements carrying the BLE MIDI service UUID are reported.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(midiUUID).build();
            filters.add(filter);

            // All-matches and aggressive matching report repeated advertisements, so the same
            // device arrives many times and the callback must skip known addresses.
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

            ScanSettings settings = builder.build();

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                // Without BLUETOOTH_SCAN on Android 12+, the scan is not started and only a
                // warning is logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        mainActivity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    Log.w("scan", "bluetoothLeScanner permission invalid.");
                } else {
                    bluetoothLeScanner.startScan(filters, settings, scanCallback);
                }
            } else {
                Log.w("scan", "bluetoothLeScanner is null.");
            }
        }

        void stop() {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        mainActivity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    Log.w("scan", "bluetoothLeScanner permission invalid.");
                } else {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            } else {
                Log.w("scan", "bluetoothLeScanner is null.");
            }
        }

        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Skips addresses already listed, whether found earlier or taken from the driver's
                // connections.
                for(DeviceItem item: deviceList) {
                    if(item.getAddress().equals(result.getDevice().getAddress())) {
                        return;
                    }
                }
                // Results without a scan record are dropped; the name is taken from the advertised
                // record.
                if(result.getScanRecord() != null) {
                    DeviceItem newItem = new DeviceItem(
                            result.getScanRecord().getDeviceName(),
                            result.getDevice().getAddress());
                    deviceList.add(newItem);
                }
            }
        };
    }

    /**
     * Also refreshes the bluetoothAdapter field as a side effect, and BleScanner uses that field.
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (!isBluetoothEnabled()) {
                // Failed to turn on BT
                Log.w("onRequestPermissionsResult", "Bluetooth is off."); //$NON-NLS-1$
                mOnScanFinished.run();
                return;
            } else {
                // Bluetooth is on now, so retry the scan.
                Log.d("onRequestPermissionsResult", "Bluetooth turned on."); //$NON-NLS-1$
                // Passing the field works because scan keeps it as a parameter before stop()
                // clears it.
                scan(mOnScanFinished);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // An empty result means the request was interrupted, and the finish callback is not
            // run.
            if (grantResults.length <= 0) {
                return;
            }
            // Only the first result is checked: fine location before Android 12, BLUETOOTH_SCAN
            // from Android 12.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted.
                Log.w("onRequestPermissionsResult", "REQUEST_LOCATION is not granted."); //$NON-NLS-1$
                isRequestLocationPermitted = false;
                mOnScanFinished.run();
                return;
            }
            // get permission, resume scan.
            Log.d("onRequestPermissionsResult", "REQUEST_LOCATION is granted.");
            scan(mOnScanFinished);
            return;
        }
    }

    /**
     * Looks up the broadcast's address in the list and ignores addresses not listed, for example
     * after a new scan cleared the list. Connect failure and disconnect both return the item to
     * disconnected.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra("address");
            DeviceItem targetDevice = null;
            for(DeviceItem device: deviceList) {
                if(device.getAddress().equals(address)) {
                    targetDevice = device;
                    break;
                }
            }
            if(targetDevice != null) {
                switch (action) {
                    case CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED:
                    case CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED:
                        targetDevice.setState(STATE_DISCONNECTED);
                        break;
                    case CoreMIDIBLEDriver.ACTION_GATT_CONNECTED:
                        targetDevice.setState(STATE_CONNECTED);
                        break;
                }
            }
        }
    };

    /**
     * Registered on the app-local LocalBroadcastManager, so only broadcasts sent through it within
     * this app arrive.
     */
    private void registerReceiver() {
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECTED);
        bleFilter.addAction(CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED);
        bleFilter.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED);

        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(serviceReceiver, bleFilter);
    }

    /**
     * Requires all four keys as strings. A missing key throws JSONException, which toggleConnect
     * turns into false.
     */
    static HashMap<String, Object> map(String jsonBle) throws JSONException {
        HashMap<String, Object> hm = new HashMap<>();
        JSONObject json = new JSONObject(jsonBle);
        hm.put("MIDIDeviceNameKey",
                json.getString("MIDIDeviceNameKey"));
        hm.put("MIDIEntityNameKey",
                json.getString("MIDIEntityNameKey"));
        hm.put("MIDIEndpointUIDKey",
                json.getString("MIDIEndpointUIDKey"));
        hm.put("MIDIEndpointIndexKey",
                json.getString("MIDIEndpointIndexKey"));

        return hm;
    }
}
