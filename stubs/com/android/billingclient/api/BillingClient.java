// Stand-in for Play Billing (not served by any registry here; the store is a billing service):
// a plain local store with the members the app calls. It answers unpaid: no products, purchases
// or history, and a purchase flow ends cancelled. Only a test's own call (the static methods
// below) gives it products, completes the next purchase flow, adds history, takes a purchase back
// or makes it answer with an error. Answers arrive on the main thread, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    // The store, shared by every client of the process.
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static boolean completeNextPurchase;
    private static int responseCode = BillingResponseCode.OK;
    /** The last purchase flow started, for a test to read. */
    public static BillingFlowParams lastFlowParams;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    // region the store's side, for tests

    /** Empties the store and makes it answer OK again. */
    public static void reset() {
        products.clear();
        purchases.clear();
        history.clear();
        completeNextPurchase = false;
        responseCode = BillingResponseCode.OK;
        lastFlowParams = null;
    }

    public static void addProduct(String productJson) throws JSONException {
        ProductDetails details = new ProductDetails(productJson);
        products.put(details.getProductId(), details);
    }

    public static void completeNextPurchase() {
        completeNextPurchase = true;
    }

    public static void addHistory(String purchaseJson, String signature) throws JSONException {
        history.add(new PurchaseHistoryRecord(purchaseJson, signature));
    }

    /** A refund: the product's purchase is owned no more. */
    public static void takeBack(String productId) {
        purchases.removeIf(purchase -> purchase.getProducts().contains(productId));
    }

    public static void setResponseCode(int code) {
        responseCode = code;
    }

    // endregion

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = responseCode == BillingResponseCode.OK;
        BillingResult result = result();
        handler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        BillingResult result = result();
        handler.post(() -> detailsListener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (productType.equals(typeOf(purchase.getProducts().get(0)))) {
                found.add(purchase);
            }
        }
        BillingResult result = result();
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(result, found));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (PurchaseHistoryRecord record : history) {
            if (productType.equals(typeOf(record.productId))) {
                found.add(record);
            }
        }
        BillingResult result = result();
        handler.post(() -> historyListener.onPurchaseHistoryResponse(result, found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = result();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    try {
                        String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                        purchases.set(i, new Purchase(json, purchase.getSignature()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * The flow ends cancelled, unless a test completed it: then the first product is bought (the
     * old subscription replaced) and the purchase, not yet acknowledged, goes to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlowParams = params;
        BillingResult result = result();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        if (!completeNextPurchase) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return result;
        }
        completeNextPurchase = false;
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("productId", params.productDetailsParamsList.get(0).productDetails.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("acknowledged", false);
            if (params.obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            }
            if (params.subscriptionUpdateParams != null) {
                purchases.removeIf(p -> p.getPurchaseToken().equals(params.subscriptionUpdateParams.oldPurchaseToken));
            }
            // This store has no signing key: its signatures are empty.
            Purchase purchase = new Purchase(json.toString(), "");
            purchases.add(purchase);
            history.add(new PurchaseHistoryRecord(json.toString(), ""));
            List<Purchase> updated = new ArrayList<>();
            updated.add(purchase);
            handler.post(() -> listener.onPurchasesUpdated(result, updated));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private BillingResult result() {
        return new BillingResult(connected || responseCode != BillingResponseCode.OK ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static String typeOf(String productId) {
        ProductDetails details = products.get(productId);
        return details == null ? null : details.getProductType();
    }
}
