package jp.co.solritec.Billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * What the app does with the billing events that BillingManager reports.
 */
public abstract class BillingAdapter {
    public abstract String getObfuscatedString(@NonNull String base64EncodedPublicKey);

    public abstract boolean isConsumable(Purchase purchase);

    public abstract void onPurchaseStateUpdated(@NonNull String sku, int state);

    /**
     * A purchase that is still to be acknowledged.
     */
    public abstract void handlePurchase(BillingManager billingManager, Purchase purchase);

    public abstract void onPurchaseAcknowledged(Purchase purchase);

    /**
     * The products owned at the last refresh and gone at this one.
     */
    public abstract void onPurchaseRevoked(List<String> itemsList);

    /**
     * The acknowledged non-consumable products, at each refresh.
     */
    public abstract void providePersistentFunctions(@NonNull List<String> availableFunctions);

    public abstract void alertQuerySkuDetailsError(Activity activity, BillingResult billingResult);

    public abstract void alertQueryPurchaseHistoryError(Activity activity, BillingResult billingResult);
}
