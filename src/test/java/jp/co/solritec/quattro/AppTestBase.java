package jp.co.solritec.quattro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;
import jp.co.solritec.JavaScriptInterface.Store;
import jp.co.solritec.QUI.QUIScripts;

/**
 * Starts MainActivity as the system would, and plays the page's part: it calls the objects
 * registered on the WebView and reads the scripts the app sent back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    /** Keeps every script the app sends to the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected CoreMIDIBLEDriver driver;

    @Before
    public void startApp() {
        BillingClient.reset();
        app = RuntimeEnvironment.getApplication();
        start();
    }

    /** Starts the app from the launcher; the system's part: the driver is bound when asked for. */
    protected void start() {
        Intent intent = new Intent(app, CoreMIDIBLEDriver.class);
        driver = Robolectric.setupService(CoreMIDIBLEDriver.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, CoreMIDIBLEDriver.class), driver.onBind(intent));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
    }

    protected void restart() {
        controller.destroy();
        start();
    }

    @After
    public void stopApp() {
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the app, to see what no page can: the device list, the sound pool. */
    protected static Object field(Object object, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    protected Store store() {
        return (Store) shadowOf(webView).getJavascriptInterface("store");
    }

    protected QUIScripts qui() {
        return (QUIScripts) shadowOf(webView).getJavascriptInterface(QUIScripts.INTERFACE_NAME);
    }

    /** The scripts sent to the page since the last call, the list then emptied. */
    protected List<String> sent() {
        List<String> scripts = ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(webView)).scripts;
        List<String> copy = new ArrayList<>(scripts);
        scripts.clear();
        return copy;
    }

    /** Calls a script method through the QUI bridge and returns the last answer to the page. */
    protected String call(String method, String json) {
        sent();
        qui().call(method, json);
        idle();
        List<String> scripts = sent();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }
}
