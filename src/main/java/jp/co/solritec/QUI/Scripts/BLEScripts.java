package jp.co.solritec.QUI.Scripts;

import org.json.JSONObject;

import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.quattro.BLEDeviceListService;
import jp.co.solritec.quattro.MainActivity;

/**
 * The page's way to the Bluetooth LE MIDI device list.
 */
public class BLEScripts extends ScriptsBase {
    private final BLEDeviceListService service;

    public BLEScripts(MainActivity activity, IQUIScriptCallback callback) {
        super(callback);
        service = BLEDeviceListService.getInstance(activity);
    }

    /**
     * The device list is sent when the scan window ends, or the error message when the scan was
     * not permitted.
     */
    public void bleScan(final JSONObject data) {
        final String methodName = getMethodName();
        service.scan(() -> {
            if (service.getRequestLocationPermitted()) {
                scriptCallback(methodName, data, "items: " + service.getDeviceListJSON());
            } else {
                scriptCallback(methodName, data, "error: " + JSONObject.quote(service.getRequestLocationErrorMessage()));
            }
        });
    }

    public void bleStop(JSONObject data) {
        service.stop();
        scriptCallback(getMethodName(), data, null);
    }

    /**
     * data is an entry of the device list.
     */
    public void bleToggleConnect(JSONObject data) {
        scriptCallback(getMethodName(), data, "result: " + service.toggleConnect(data.toString()));
    }
}
