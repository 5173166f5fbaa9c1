/*
 * Wraps a BillingClient and keeps the last known INAPP and SUBS purchases in a cache. The
 * constructor starts the connection, and a successful setup triggers refreshPurchases.
 * refreshPurchases queries both product types and, only when both succeed, swaps the cache and
 * runs onPurchasesRefreshed. onPurchasesRefreshed tells the adapter which acknowledged
 * non-consumables are available and which products vanished since the previous refresh. Purchase
 * updates are reported per product; unacknowledged purchases go to adapter.handlePurchase, which
 * can call acknowledgePurchase, and every update or acknowledgement triggers another refresh.
 * destroy ends the connection.
 */
package jp.co.solritec.Billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Talks to the store through BillingClient and reports to the adapter. It connects at creation;
 * on connecting and after each purchase update or acknowledgement it refreshes the purchases that
 * queryAllPurchases and queryPurchases return.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager"; //$NON-NLS-1$

    private final Activity activity;
    private final BillingAdapter adapter;
    private final BillingClient billingClient;

    /** The purchases of the last refresh, by product type. */
    private final Map<String, List<Purchase>> purchases = new HashMap<>();
    /**
     * Starts empty, so the first refresh never reports a revocation.
     */
    private Set<String> ownedProducts = new LinkedHashSet<>();

    public BillingManager(Activity activity, BillingAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
        // setListener(this) routes every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    refreshPurchases();
                } else {
                    Log.w(TAG, "billing setup failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; the manager does not reconnect here, and later calls go to the
                // disconnected client.
                Log.w(TAG, "billing service disconnected");
            }
        });
    }

    public BillingAdapter getAdapter() {
        return adapter;
    }

    public List<Purchase> queryAllPurchases() {
        // INAPP purchases come first, then SUBS; queryPurchases returns a fresh list, so adding to
        // it leaves the cache untouched.
        List<Purchase> all = queryPurchases(BillingClient.ProductType.INAPP);
        all.addAll(queryPurchases(BillingClient.ProductType.SUBS));
        return all;
    }

    public List<Purchase> queryPurchases(String productType) {
        List<Purchase> list = purchases.get(productType);
        // A copy, so callers can't change the cache; before the first successful refresh the list
        // is empty.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void refreshPurchases() {
        // The queries are nested so that both lists replace the cache together. If either fails,
        // the old cache stays and the adapter hears nothing.
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, (inappResult, inapp) -> {
            if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (subsResult, subs) -> {
                    if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchases.put(BillingClient.ProductType.INAPP, inapp);
                        purchases.put(BillingClient.ProductType.SUBS, subs);
                        onPurchasesRefreshed();
                    }
                });
            }
        });
    }

    /**
     * Example: if the last refresh owned {a, b} and now only a is PURCHASED, acknowledged and not
     * consumable, the adapter gets available [a] and revoked [b]. Purchases in any other state,
     * such as pending, count as neither.
     */
    private void onPurchasesRefreshed() {
        Set<String> owned = new LinkedHashSet<>();
        List<String> available = new ArrayList<>();
        for (Purchase purchase : queryAllPurchases()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                owned.addAll(purchase.getProducts());
                // A consumable or not-yet-acknowledged purchase counts as owned but not as
                // available.
                if (purchase.isAcknowledged() && !adapter.isConsumable(purchase)) {
                    available.addAll(purchase.getProducts());
                }
            }
        }
        List<String> revoked = new ArrayList<>(ownedProducts);
        revoked.removeAll(owned);
        ownedProducts = owned;
        // Called on every refresh, even with an empty list.
        adapter.providePersistentFunctions(available);
        if (!revoked.isEmpty()) {
            adapter.onPurchaseRevoked(revoked);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        // A failure or cancellation, or a null list, is only logged, but the refresh below still
        // runs.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                for (String product : purchase.getProducts()) {
                    adapter.onPurchaseStateUpdated(product, purchase.getPurchaseState());
                }
                // A pending purchase gets only the state update above; handlePurchase is called
                // once it is PURCHASED and not yet acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    adapter.handlePurchase(this, purchase);
                }
            }
        } else {
            Log.d(TAG, "purchases not updated: " + billingResult.getResponseCode());
        }
        refreshPurchases();
    }

    public void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The refresh runs whether or not the acknowledgement succeeded; only success reaches
        // onPurchaseAcknowledged.
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                adapter.onPurchaseAcknowledged(purchase);
            }
            refreshPurchases();
        });
    }

    public void querySkuDetailsAsync(String productType, List<String> skuList, ProductDetailsResponseListener listener) {
        // Builds one product entry per id, all of the given type. The result goes straight to the
        // listener, with no alert on failure; alertQuerySkuDetailsError is there for the caller to
        // use.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build());
        }
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the launch result is logged here; the purchase outcome arrives later through
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "billing flow: " + billingResult.getResponseCode());
    }

    public void alertQuerySkuDetailsError(BillingResult billingResult) {
        adapter.alertQuerySkuDetailsError(activity, billingResult);
    }

    /**
     * A failing answer is alerted before it reaches the listener.
     */
    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        billingClient.queryPurchaseHistoryAsync(productType, (billingResult, records) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                adapter.alertQueryPurchaseHistoryError(activity, billingResult);
            }
            // The listener is called in every case, after any alert.
            listener.onPurchaseHistoryResponse(billingResult, records);
        });
    }

    public void destroy() {
        billingClient.endConnection();
    }
}
