/*
 * Bridges the page to native script classes. The page calls call(methodName, json). call moves to
 * the UI thread, parses the JSON and looks for a public method of that name, taking one
 * JSONObject, in DBScripts, MetronomeScripts and BLEScripts, in that order. It counts the use in
 * QUILog and invokes the first match. The script classes get this object as their callback and
 * answer through scriptCallback, which builds a receiver call and evaluates it in the WebView,
 * again on the UI thread.
 */
package jp.co.solritec.QUI;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.solritec.QUI.Scripts.BLEScripts;
import jp.co.solritec.QUI.Scripts.DBScripts;
import jp.co.solritec.QUI.Scripts.MetronomeScripts;
import jp.co.solritec.QUI.Scripts.ScriptsBase;
import jp.co.solritec.quattro.MainActivity;

/**
 * The QUI bridge: the page calls a script method by name with its JSON argument, and gets the
 * answer through its receiver(methodName, taskId, result) function.
 */
public class QUIScripts implements IQUIScriptCallback {
    private static final String TAG = "QUIScripts"; //$NON-NLS-1$
    public static final String INTERFACE_NAME = "QUI";

    private final MainActivity activity;
    private final WebView webView;
    private final ScriptsBase[] scripts;

    public QUIScripts(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.scripts = new ScriptsBase[]{
                new DBScripts(activity, this),
                new MetronomeScripts(activity, this),
                new BLEScripts(activity, this)
        };
    }

    /**
     * The script method runs on the UI thread; one that throws sends no answer.
     */
    @JavascriptInterface
    public void call(final String methodName, final String json) {
        activity.runOnUiThread(() -> {
            try {
                // Malformed JSON throws here and is logged below; the page gets no answer.
                JSONObject data = new JSONObject(json);
                for (ScriptsBase script : scripts) {
                    Method method;
                    try {
                        // getMethod finds only public methods, inherited ones included. The first
                        // script class that has one wins.
                        method = script.getClass().getMethod(methodName, JSONObject.class);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    // Only calls that found a method are counted.
                    QUILog.getInstance(activity).countUse(methodName);
                    method.invoke(script, data);
                    return;
                }
                // No class has the method; the page gets no answer.
                Log.w(TAG, "No script method " + methodName);
            } catch (JSONException | IllegalAccessException e) {
                Log.w(TAG, methodName, e);
            } catch (InvocationTargetException e) {
                // The script's own exception is logged rather than the reflection wrapper.
                Log.w(TAG, methodName, e.getCause());
            }
        });
    }

    @Override
    public void scriptCallback(String methodName, String taskId, String result) {
        // Example: ("getItem", "7", "item: {...}") becomes receiver("getItem", "7", {item:
        // {...}}), and a null result gives {}. The names are quoted, but the result is inserted as
        // it is, so it must be a valid object-literal body.
        final String script = "receiver(" + JSONObject.quote(methodName) + ", " + JSONObject.quote(taskId)
                + ", {" + (result == null ? "" : result) + "})";
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * The folder of the recordings, made if missing.
     */
    public static File getStorageDir(Context context) {
        File dir = new File(context.getFilesDir(), "recordings");
        // mkdirs returns false when the folder already exists; the result is ignored.
        dir.mkdirs();
        return dir;
    }
}
