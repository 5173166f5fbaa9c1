/*
 * Passes billing-library callbacks to the object registered as "store" on the JavaScript
 * interface: purchase-state changes, new purchases, revocations and restore failures.
 * Acknowledgements and persistent functions are only logged, and no purchase is treated as
 * consumable.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.solritec.Billing.BillingManager;
import jp.co.solritec.JavaScriptInterface.JavaScriptInterface;
import jp.co.solritec.JavaScriptInterface.Store;

public class BillingAdapter extends jp.co.solritec.Billing.BillingAdapter {
    private static final String TAG = "BillingAdapter"; //$NON-NLS-1$

    private JavaScriptInterface intf;

    public BillingAdapter(JavaScriptInterface intf) {
        this.intf = intf;
    }

    @Override
    public String getObfuscatedString(@NonNull String base64EncodedPublicKey) {
        // Returns the key's UTF-8 bytes as URL-safe Base64 with no line breaks.
        return Base64.encodeToString(base64EncodedPublicKey.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }


    @Override
    public boolean isConsumable(Purchase purchase) {
        // Always false, so no purchase is treated as consumable.
        return false;
    }
    @Override
    public void onPurchaseStateUpdated(@NonNull String sku, int state) {
        // Fetched from the interface on each call. The cast needs the object registered under
        // "store" to be a Store.
        Store store = (Store)intf.getObject("store");
        store.changed(sku, state);
    }

    @Override
    public void handlePurchase(BillingManager billingManager, Purchase purchase) {
        Store store = (Store) intf.getObject("store");
        store.payment(purchase);
    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase) {
        // Only the first product of the purchase is logged.
        String function = purchase.getProducts().get(0);
        Log.d(TAG, "provide function: " + function);
    }

    @Override
    public void onPurchaseRevoked(List<String> itemsList) {
        Store store = (Store)intf.getObject("store");
        store.revoked(itemsList);
    }

    @Override
    public void providePersistentFunctions(@NonNull List<String> availableFunctions) {
        // Nothing is granted or invalidated here; each available function ID is only logged.
        Log.d(TAG, "invalidate all functions");

        for (String functionId : availableFunctions) {
            Log.d(TAG, "provide persistent function: " + functionId);
        }
    }

    @Override
    public void alertQuerySkuDetailsError(Activity activity, BillingResult billingResult) {
        // TODO: おおまかなエラーを表示するなら以下のみで十分です．詳しいエラーを表示したい場合は，BillingResultのgetResponseCodeの値を見て表示を出し分けしてください．
        Toast.makeText(activity, R.string.query_products, Toast.LENGTH_LONG).show();
    }

    @Override
    public void alertQueryPurchaseHistoryError(Activity activity, BillingResult billingResult) {
        // TODO: おおまかなエラーを表示するなら以下のみで十分です．詳しいエラーを表示したい場合は，BillingResultのgetResponseCodeの値を見て表示を出し分けしてください．
        Toast.makeText(activity, R.string.restore_failed, Toast.LENGTH_LONG).show();
        // Unlike the product-query error, a restore failure also notifies the store after the
        // toast.
        Store store = (Store)intf.getObject("store");
        store.restorefailed();
    }
}
