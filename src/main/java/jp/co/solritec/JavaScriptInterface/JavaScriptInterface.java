/*
 * Builds the page's native side for a MainActivity and its WebView. The constructor makes the
 * BillingManager, with an adapter that reports back through this handler, and then adds the Store
 * object, so the manager exists before any object is added. Objects are kept by interface name for
 * getObject and destroy. postEvent is the one path back to the page.
 */
package jp.co.solritec.JavaScriptInterface;

import android.webkit.WebView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.solritec.Billing.BillingManager;
import jp.co.solritec.quattro.BillingAdapter;
import jp.co.solritec.quattro.MainActivity;

/**
 * Creates the script objects, adds each to the WebView under its interface name, and passes their
 * events to the page's nativeEvent function.
 */
public class JavaScriptInterface implements JavaScriptHandler {
    private final MainActivity mainActivity;
    private final WebView webView;
    private final BillingManager billingManager;
    private final Map<String, JavaScriptObject> objects = new LinkedHashMap<>();

    public JavaScriptInterface(MainActivity mainActivity, WebView webView) {
        this.mainActivity = mainActivity;
        this.webView = webView;
        billingManager = new BillingManager(mainActivity, new BillingAdapter(this));
        add(new Store(this));
    }

    private void add(JavaScriptObject object) {
        // An object with a name already used replaces the earlier entry in the map.
        objects.put(object.getInterfaceName(), object);
        webView.addJavascriptInterface(object, object.getInterfaceName());
    }

    public JavaScriptObject getObject(String name) {
        return objects.get(name);
    }

    public void destroy() {
        for (JavaScriptObject object : objects.values()) {
            object.destroy();
        }
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void postEvent(String event) {
        // JSONObject.quote escapes quotes, backslashes and control characters such as the form
        // feeds between fields, so the event becomes a valid JavaScript string literal.
        final String script = "nativeEvent(" + JSONObject.quote(event) + ")";
        // WebView calls must run on the UI thread, and postEvent may be called from other threads.
        mainActivity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
