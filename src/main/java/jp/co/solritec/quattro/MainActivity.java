/*
 * Hosts the app's single WebView page and relays activity callbacks to it. onCreate enables
 * JavaScript, registers both bridge objects and then loads the start page. onDestroy releases the
 * bridge and the shared device-list service. Activity results and permission results are each
 * passed to at most one listener, which other code registers beforehand.
 */
package jp.co.solritec.quattro;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import io.realm.Realm;

import jp.co.solritec.ConfirmDialog;
import jp.co.solritec.JavaScriptInterface.JavaScriptInterface;
import jp.co.solritec.QUI.QUIScripts;

/**
 * The app: a WebView showing the start page, whose script reaches the native side through the
 * "store" and "QUI" objects.
 */
public class MainActivity extends FragmentActivity {
    public static final String START_PAGE = "file:///android_asset/index.html";

    public interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * One slot per callback kind, so a second set call replaces the first listener. With no
     * listener set, results are dropped after super has run.
     */
    private OnActivityResultCallback onActivityResultListener;
    private ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultListener;
    private JavaScriptInterface javaScriptInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm must be initialized before any Realm is opened, so this runs before the bridges
        // are built.
        Realm.init(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Both bridges are added before loadUrl because a WebView only exposes injected objects to
        // pages loaded after they were added.
        javaScriptInterface = new JavaScriptInterface(this, webView);
        webView.addJavascriptInterface(new QUIScripts(this, webView), QUIScripts.INTERFACE_NAME);
        webView.loadUrl(START_PAGE);
    }

    @Override
    protected void onDestroy() {
        javaScriptInterface.destroy();
        BLEDeviceListService.destroy();
        super.onDestroy();
    }

    /**
     * The back key asks before quitting.
     */
    @Override
    public void onBackPressed() {
        new ConfirmDialog().show(getSupportFragmentManager(), "confirm");
    }

    public void setOnActivityResultListener(OnActivityResultCallback listener) {
        onActivityResultListener = listener;
    }

    public void setOnRequestPermissionsResultListener(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        onRequestPermissionsResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive while no listener is registered, so the null check is needed.
        if (onActivityResultListener != null) {
            onActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (onRequestPermissionsResultListener != null) {
            onRequestPermissionsResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
