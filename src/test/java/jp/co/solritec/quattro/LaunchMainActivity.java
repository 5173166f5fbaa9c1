package jp.co.solritec.quattro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;

import java.util.Arrays;

import jp.co.solritec.QUI.QUIScripts;

/**
 * Starts the app as a user would, from the manifest's launcher intent, and prints what shows:
 * run alone with `mvn -q test -Dtest=LaunchMainActivity` (the default test run skips it).
 */
public class LaunchMainActivity extends AppTestBase {
    @Test
    public void launch() {
        Activity shown = activity;
        WebView page = webView;
        System.out.println("Launcher intent: " + shown.getIntent());
        System.out.println("Started: " + shown.getComponentName().flattenToShortString()
                + " \"" + shown.getPackageManager().getApplicationLabel(shown.getApplicationInfo()) + "\"");
        System.out.println("Page loaded: " + shadowOf(page).getLastLoadedUrl());
        for (String name : Arrays.asList("store", QUIScripts.INTERFACE_NAME)) {
            Object bridge = shadowOf(page).getJavascriptInterface(name);
            System.out.println("Bridge \"" + name + "\": " + (bridge == null ? "missing" : bridge.getClass().getName()));
        }
        System.out.println("store.getversion(): " + store().getversion());
        System.out.println("QUI dbRequestUsers: " + call("dbRequestUsers", "{taskId: 'launch', rolandCloudId: ''}"));
    }
}
