/*
 * Drives the Bluetooth LE device-list scripts end to end. Robolectric shadows play the adapter,
 * the scanner, the advertisements and the permission system, and every call goes through the page
 * bridge inherited from AppTestBase. A scan answers nothing until virtual time passes the scan
 * window, so tests call bleScan, idle the main looper, then read the last script sent. Answers are
 * parsed back out of the receiver script text. Private service and driver fields are read by
 * reflection to check connection state.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

/**
 * The Bluetooth LE MIDI device list; the test plays the devices and the system.
 */
public class BLEScriptsTest extends AppTestBase {
    private static final String PIANO = "00:11:22:33:44:01";

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void bluetoothReady() {
        // Enabling the adapter and granting both runtime permissions lets bleScan start scanning
        // at once, with no enable request and no permission dialog.
        adapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** A device advertising the BLE MIDI service and its name. */
    private void advertise(String address, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        // The record size is 20 plus the name length: two structures, each a length byte and a
        // type byte, carrying 16 UUID bytes and the name. A 5-byte name like Piano gives 25 bytes,
        // with length bytes 17 and 6, each counting its own type byte. Little-endian order with
        // the low half first writes the UUID's 16 bytes reversed.
        ByteBuffer record = ByteBuffer.allocate(20 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 17).put((byte) 0x07)
                .putLong(CoreMIDIBLEDriver.CoreMIDI_BLE_SERVICE_UUID.getLeastSignificantBits())
                .putLong(CoreMIDIBLEDriver.CoreMIDI_BLE_SERVICE_UUID.getMostSignificantBits())
                .put((byte) (bytes.length + 1)).put((byte) 0x09).put(bytes);
        // The result is queued on the shadow scanner, so a scan started afterwards still reports
        // it.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), -50, 0));
    }

    /** Starts a scan: nothing is answered before the scan window ends. */
    private String scan() {
        // Null asserts that nothing was answered during the call itself; the list only arrives
        // when the window ends.
        assertNull(call("bleScan", "{taskId: 't'}"));
        return endScanWindow();
    }

    private String endScanWindow() {
        // Advancing the main looper 4.5 s of virtual time lets the delayed end-of-window answer
        // run, and the last script sent is that answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        List<String> scripts = sent();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    private static JSONArray items(String answer) throws Exception {
        // Cuts the object literal out of the receiver script. For receiver("bleScan", "t", {items:
        // [...]}), the substring starts at the brace after ", " and drops the closing parenthesis.
        // org.json accepts the unquoted key.
        return new JSONObject(answer.substring(answer.indexOf(", {") + 2, answer.length() - 1)).getJSONArray("items");
    }

    @Test
    public void scanListsTheAdvertisedDevicesWhenTheWindowEnds() throws Exception {
        bluetoothReady();
        advertise(PIANO, "Piano");
        advertise("00:11:22:33:44:02", "Synth");
        JSONArray devices = items(scan());
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < devices.length(); i++) {
            // Each entry's name and address are joined and collected in a set, since the scan may
            // list the devices in either order.
            names.add(devices.getJSONObject(i).getString("MIDIDeviceNameKey") + " @ " + devices.getJSONObject(i).getString("MIDIEndpointIndexKey"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("Piano @ " + PIANO, "Synth @ 00:11:22:33:44:02")), names);
    }

    @Test
    public void bluetoothOffIsRequestedAndTheScanGoesOnWhenTurnedOn() throws Exception {
        adapter().disable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // With the adapter off, the scan first asks the system to enable Bluetooth, through an
        // activity started for result.
        assertNull(call("bleScan", "{taskId: 't'}"));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        adapter().enable();
        advertise(PIANO, "Piano");
        // The adapter is enabled and the device queued before the result arrives. MainActivity
        // then forwards the result to its registered listener, and the scan carries on.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Piano", items(endScanWindow()).getJSONObject(0).getString("MIDIDeviceNameKey"));
    }

    @Test
    public void refusedPermissionAnswersTheMessage() throws Exception {
        adapter().enable();
        assertNull(call("bleScan", "{taskId: 't'}"));
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, permissions[0]);
        // The denial is delivered through the activity, which forwards it to the registered
        // listener. The answer carries the error message quoted as a JSON string.
        activity.onRequestPermissionsResult(1002, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        String message = "receiver(\"bleScan\", \"t\", {error: " + JSONObject.quote(app.getString(R.string.ble_not_supported)) + "})";
        assertEquals(message, sent().get(0));

        // With no Bluetooth support at all, the same error answer comes back within the call, with
        // no scan window.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("no Bluetooth at all", message, call("bleScan", "{taskId: 't'}"));
    }

    @Test
    public void toggleConnectConnectsAndDisconnectsThroughTheDriver() throws Exception {
        bluetoothReady();
        advertise(PIANO, "Piano");
        // The taskId is added because the answer's task id is read from the call's data. The whole
        // entry, taskId included, goes to toggleConnect.
        JSONObject entry = items(scan()).getJSONObject(0).put("taskId", "t");
        // The service's own device list, read to see each entry's connection state through its
        // toString.
        List<?> devices = (List<?>) field(BLEDeviceListService.getInstance(activity), "deviceList");

        assertEquals("receiver(\"bleToggleConnect\", \"t\", {result: true})", call("bleToggleConnect", entry.toString()));
        assertEquals("Piano (Connecting ...)", devices.get(0).toString());
        // The shadow of the driver's GATT for this address simulates the device accepting the
        // connection.
        shadowOf(((java.util.Map<?, BluetoothGatt>) field(driver, "gatts")).get(PIANO)).notifyConnection(PIANO);
        idle();
        assertEquals("Piano *", devices.get(0).toString());
        assertEquals(PIANO, driver.getCurrentConnections().get(0).getAddress());

        // A second toggle on a connected entry disconnects it, leaving the driver with no
        // connections.
        assertEquals("receiver(\"bleToggleConnect\", \"t\", {result: true})", call("bleToggleConnect", entry.toString()));
        idle();
        assertEquals("Piano", devices.get(0).toString());
        assertTrue(driver.getCurrentConnections().isEmpty());

        // An address that is not in the list answers false.
        entry.put("MIDIEndpointIndexKey", "00:11:22:33:44:99");
        assertEquals("receiver(\"bleToggleConnect\", \"t\", {result: false})", call("bleToggleConnect", entry.toString()));
    }

    @Test
    public void stopEndsTheScan() {
        bluetoothReady();
        assertNull(call("bleScan", "{taskId: 't'}"));
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        // A null result is written to the page as an empty object.
        assertEquals("receiver(\"bleStop\", \"t\", {})", call("bleStop", "{taskId: 't'}"));
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertNull("no list after a stop", endScanWindow());
    }
}
