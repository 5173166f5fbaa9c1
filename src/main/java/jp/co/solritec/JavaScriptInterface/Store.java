/*
 * Exposes in-app billing to JavaScript in a WebView through @JavascriptInterface methods and sends
 * asynchronous results back to the page as events. Page calls either go to the BillingManager
 * reached through the handler (product queries, purchase flows, acknowledgement, restore) or go
 * straight to static methods of the payment framework class, with booleans turned into
 * "true"/"false" strings. Results go back through postEvent as strings whose fields are separated
 * by form feed characters, starting with the interface name "store". Product and history queries
 * run for one-time products first and for subscriptions second, and post only when both succeed.
 */
package jp.co.solritec.JavaScriptInterface;

import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.solritec.Billing.BillingManager;
import jp.co.solritec.rolandgenericpaymentframework.RolandGenericPaymentFramework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited handler supplies the BillingManager and the main activity; the billing methods
 * here fetch the manager from it on each call instead of keeping a reference.
 */
public class Store extends JavaScriptObject {

    private final String interfaceName;

    public Store(JavaScriptHandler parent){

        super(parent);
        interfaceName = "store";
    }

    @Override
    public void destroy(){

        // Tears down the billing manager held by the handler when this interface is destroyed.
        handler.getBillingManager().destroy();
    }

    /**
     * This name starts every event this class posts, e.g. "store\freply\f[...]".
     */
    @Override
    public String getInterfaceName(){ return "store"; }

    /**
     * Keys in each product map sent in a reply event; the subscription-related ones are set to ""
     * for one-time products so every map has the same keys.
     */
    public final static String SkuDetailsSubscription = "subscription";
    public final static String SkuDetailsFreeTrial = "freetrial";
    public final static String SkuDetailsIntroductory = "introductory";
    public final static String SkuDetailsPayUpFront = "payupfront";
    public final static String SkuDetailsIntroPrice = "introprice";

    /**
     * Basic product keys; "type" and "id" are also the keys launchflow reads from its JSON
     * argument.
     */
    public final static String SkuDetailsType = "type";
    public final static String SkuDetailsId = "id";
    public final static String SkuDetailsTitle = "title";
    public final static String SkuDetailsPrice = "price";
    public final static String SkuDetailsDescription = "desc";

    /**
     * Keys setssotokens requires in its JSON argument.
     */
    public final static String GpfTokenEmail = "email";
    public final static String GpfTokenToken = "token";
    public final static String GpfTokenRefresh = "refresh";

    /**
     * Expects a JSON array string of product IDs, e.g. '["a","b"]'. Malformed JSON or an empty
     * array does nothing. Results arrive later as a reply event, not as a return value.
     */
    @JavascriptInterface
    public void query(String skus){

        try {
            JSONArray skuArray = new JSONArray(skus);
            if (skuArray.length() > 0) {
                final List<String> skuList = new ArrayList<>();
                for  (int i = 0; i < skuArray.length() ; ++i) {
                    skuList.add(skuArray.getString(i));
                }
                querySkuDetailsAsync(skuList);
            }
        } catch (JSONException ex) {
        }

    }

    /**
     * Returns a JSON array string of product IDs from acknowledged purchases that the adapter does
     * not mark as consumable. Only the first product of each purchase is used, the set removes
     * duplicates, and the order is not fixed. A null purchase list gives "[]".
     */
    @JavascriptInterface
    public String purchased(){
        Set<String> productSet = new HashSet<>();
        BillingManager billingManager = handler.getBillingManager();
        List<Purchase> purchaseList = billingManager.queryAllPurchases();
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {

                if (purchase.isAcknowledged() && !billingManager.getAdapter().isConsumable(purchase)) {
                    productSet.add(purchase.getProducts().get(0));
                }
            }
        }
        JSONArray productArray = new JSONArray(new ArrayList<>(productSet));

        return productArray.toString(); // json
    }

    @JavascriptInterface
    public String getpurchasemessage() {
        // Fixed reply; this interface has no purchase message to return.
        return "not supported.";
    }

    /**
     * Reads JSON such as {"type":"subs","id":"b","account":"u1","old":"a","proration":2}. "type"
     * and "id" are required; if either is missing the exception is swallowed and no flow starts.
     * "account", "old" and "proration" are optional.
     */
    @JavascriptInterface
    public void launchflow(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.getString(SkuDetailsType);
            String sku = jsonObject.getString(SkuDetailsId);
            BillingManager billingManager = handler.getBillingManager();

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            if (!(jsonObject.isNull("account") || jsonObject.getString("account").isEmpty())) {
                builder.setObfuscatedAccountId(billingManager.getAdapter().getObfuscatedString(jsonObject.getString("account")));
            }
            // A non-empty "old" turns the purchase into a replacement of an owned product. The
            // purchase token is looked up among the current purchases of the same type.
            if (!(jsonObject.isNull("old") || jsonObject.getString("old").isEmpty())) {
                String oldProductId = jsonObject.getString("old");
                String purchaseToken = null;
                List<Purchase> purchases = billingManager.queryPurchases(type);
                for(Purchase purchase: purchases) {
                    // Matches only on the first product of each purchase. If no purchase matches,
                    // no update parameters are set and the flow runs as a plain purchase.
                    if(purchase.getProducts().get(0).equals(oldProductId)){
                        purchaseToken = purchase.getPurchaseToken();
                        break;
                    }
                }
                if (purchaseToken != null) {
                    // Used as the replacement mode when "proration" is absent or JSON null; any
                    // integer given in "proration" is passed on unchanged.
                    int replacementMode = 1;
                    if (!jsonObject.isNull("proration")) {
                        replacementMode = jsonObject.getInt("proration");
                    }
                    builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchaseToken).setSubscriptionReplacementMode(replacementMode).build());
                }
            }

            // The builder already holds the account and replacement settings; startPurchaseFlow
            // adds the product details when its asynchronous query returns.
            startPurchaseFlow(type, sku, builder);
        } catch (JSONException ex) {
        }
    }

    /**
     * Expects {"orderId":"..."} and acknowledges the first current purchase with that order ID. No
     * match, a null list or malformed JSON does nothing.
     */
    @JavascriptInterface
    public void accept(String parameter) {
        try {
            JSONObject jsonObject = new JSONObject(parameter);
            String orderId = jsonObject.getString("orderId");
            BillingManager billingManager = handler.getBillingManager();
            List<Purchase> purchases = billingManager.queryAllPurchases();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getOrderId().equals(orderId)) {
                        billingManager.acknowledgePurchase(purchase);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    @JavascriptInterface
    public void restore() {

        // Results arrive as one restored event per history record, followed by a restored event
        // with an empty payload.
        queryPurchaseHistoryAsync();
    }

    // Roland In App Method Calls
    @JavascriptInterface
    public String getversion() {
        // The methods from here to setssotokens pass straight through to the payment framework,
        // with string arguments and results adapted for JavaScript.
        return RolandGenericPaymentFramework.GPFGetVersion();
    }

    @JavascriptInterface
    public void setenvironment(String environmentType) {
        RolandGenericPaymentFramework.GPFSetEnvironment(environmentType);
    }

    @JavascriptInterface
    public void setclientid(String clientId) {
        RolandGenericPaymentFramework.GPFSetClientID(clientId);
    }

    @JavascriptInterface
    public void setrolandcloudclientid(String rolandCloudClientId) {
        // Integer.parseInt throws NumberFormatException for non-numeric input, and it is not
        // caught here.
        RolandGenericPaymentFramework.GPFSetRolandCloudClientID(Integer.parseInt(rolandCloudClientId));
    }

    @JavascriptInterface
    public String authenticate(String userid, String password) {
        // A result of 0 counts as success, and only then are the single sign-on details and the
        // entitlement and subscription lists written to the debug log. The result code always goes
        // back as a decimal string, e.g. "0".
        int authResult = RolandGenericPaymentFramework.GPFAuthenticateUser(userid, password);
        if (authResult == 0) {
            String ssoSub = RolandGenericPaymentFramework.GPFGetSSOSub();
            String ssoEmail = RolandGenericPaymentFramework.GPFGetSSOEmail();
            if (RolandGenericPaymentFramework.GPFGetSSOEmailVerified()) {
                Log.d("GPF Test App", "SSO Email Verified");
            } else {
                Log.d("GPF Test App", "SSO Email NOT Verified");
            }

            Log.d("GPF Test App", ssoSub);
            Log.d("GPF Test App", ssoEmail);
            Log.d("GPF Test App", RolandGenericPaymentFramework.GPFGetUserEntitlements(false));
            Log.d("GPF Test App", RolandGenericPaymentFramework.GPFGetUserSubscriptions(false));
        }

        return Integer.toString(authResult);
    }

    @JavascriptInterface
    public String gettoken() {
        return RolandGenericPaymentFramework.GPFGetSSOToken();
    }

    @JavascriptInterface
    public String getentitlements(String returnAll) {
        // Only the exact string "true" selects returnAll; "TRUE", "1" or "" all count as false.
        // getsubscription and purchaseitem parse their flags the same way.
        return RolandGenericPaymentFramework.GPFGetUserEntitlements(returnAll.contentEquals("true"));
    }

    @JavascriptInterface
    public String getsubscription(String returnAll) {
        return RolandGenericPaymentFramework.GPFGetUserSubscriptions(returnAll.contentEquals("true"));
    }

    @JavascriptInterface
    public String getssosub() {
        return RolandGenericPaymentFramework.GPFGetSSOSub();
    }

    @JavascriptInterface
    public String getssoemail() {
        return RolandGenericPaymentFramework.GPFGetSSOEmail();
    }

    @JavascriptInterface
    public String getssoemailverified() {
        // JavaScript receives the boolean as the string "true" or "false"; the next three methods
        // convert results the same way.
        if (RolandGenericPaymentFramework.GPFGetSSOEmailVerified()) {
            return "true";
        } else {
            return "false";
        }
    }

    @JavascriptInterface
    public String purchaseitem(String productId, String isTrial) {
        if (RolandGenericPaymentFramework.GPFPurchaseItem(productId, isTrial.contentEquals("true"))) {
            return "true";
        } else {
            return "false";
        }
    }

    @JavascriptInterface
    public String processingpurchase() {
        if (RolandGenericPaymentFramework.GPFProcessingPurchase()) {
            return "true";
        } else {
            return "false";
        }
    }

    @JavascriptInterface
    public String getpurchasesuccess() {
        if (RolandGenericPaymentFramework.GPFGetPurchaseSuccess()) {
            return "true";
        } else {
            return "false";
        }
    }

    @JavascriptInterface
    public String getorderid() {
        return RolandGenericPaymentFramework.GPFGetOrderId();
    }

    @JavascriptInterface
    public String getproductid() {
        return RolandGenericPaymentFramework.GPFGetProductId();
    }

    @JavascriptInterface
    public String getbundlename() {
        return RolandGenericPaymentFramework.GPFGetApplicationBundleName();
    }

    @JavascriptInterface
    public String getpurchasetime() {
        return RolandGenericPaymentFramework.GPFGetPurchaseTime();
    }

    @JavascriptInterface
    public String getpurchasetoken() {
        return RolandGenericPaymentFramework.GPFGetPurchaseToken();
    }

    @JavascriptInterface
    public String getpurchasereceipt() {
        return RolandGenericPaymentFramework.GPFGetPurchaseReceipt();
    }

    @JavascriptInterface
    public void setssotokens(String values) {
        try {
            JSONObject jsonObject = new JSONObject(values);
            // All three keys must be present. If any is missing, the exception is swallowed and
            // the tokens are not set.
            RolandGenericPaymentFramework.GPFSetSSOTokens(jsonObject.getString(GpfTokenEmail), jsonObject.getString(GpfTokenToken), jsonObject.getString(GpfTokenRefresh));
        } catch (JSONException ex) {
        }
    }

    /**
     * Example: changed("sku1", 1) posts "store\fchanged\fsku1\f1".
     */
    public void changed(String product, int purchaseState) {
        postEvent(getInterfaceName() + "\fchanged\f" + product + "\f" + purchaseState);
    }

    /**
     * Sends the purchase's original JSON and its signature as separate fields.
     */
    public void payment(Purchase purchase) {
        postEvent(getInterfaceName() + "\fpayment\f" + purchase.getOriginalJson() + "\f" + purchase.getSignature());
    }

    /**
     * Carries no payload after the event name.
     */
    public void restorefailed() {
        postEvent(getInterfaceName() + "\frestorefailed");
    }

    public void revoked(List<String> products) {
        // The product IDs go as a JSON array, e.g. "store\frevoked\f[\"a\",\"b\"]".
        JSONArray productArray = new JSONArray(products);
        postEvent(getInterfaceName() + "\frevoked\f" + productArray.toString()); // json
    }

    /**
     * Asks for the same IDs as one-time products and then, from inside the first callback, as
     * subscriptions, so the two queries never overlap. If either response is not OK, no reply
     * event is posted. An ID that matches neither type just does not appear in the reply.
     */
    private void querySkuDetailsAsync(final List<String> skuList) {

        final BillingManager billingManager = handler.getBillingManager();
        billingManager.querySkuDetailsAsync(BillingClient.ProductType.INAPP, skuList, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingManager.querySkuDetailsAsync(BillingClient.ProductType.SUBS, skuList, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             List<ProductDetails> productDetailsListSubs) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Appends the subscription results to the one-time list, so one
                                // reply holds both kinds, one-time products first.
                                productDetailsList.addAll(productDetailsListSubs);
                                JSONArray skuArray = new JSONArray(getSkuDetailsList(productDetailsList));
                                postEvent(getInterfaceName() + "\freply\f" + skuArray.toString()); // json
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns each ProductDetails into a map keyed by the constants above, ready to become a JSON
     * array. A null list gives an empty list.
     */
    private ArrayList<HashMap<String, Object>> getSkuDetailsList(List<ProductDetails> productDetails) {
        ArrayList<HashMap<String, Object>> productList = new ArrayList<>();
        if (productDetails != null) {
            for (ProductDetails detail : productDetails) {
                HashMap<String, Object> product = new HashMap<>();
                product.put(SkuDetailsType, detail.getProductType());
                product.put(SkuDetailsId, detail.getProductId());
                product.put(SkuDetailsTitle, detail.getTitle());
                product.put(SkuDetailsDescription, detail.getDescription());

                // Uses only the first subscription offer. The last pricing phase is the recurring
                // price and period. Each earlier phase priced at 0 micros sets the free trial
                // period; any other earlier phase sets the introductory period and price, and a
                // later phase of the same kind overwrites an earlier one. Example: phases [P1W
                // free, P1M $0.99, P1Y $9.99] give price $9.99, subscription P1Y, freetrial P1W,
                // introductory P1M, introprice $0.99.
                if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    // subscription product_details

                    List<ProductDetails.PricingPhase> pricingPhases = detail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                    int totalPhases = pricingPhases.size();
                    product.put(SkuDetailsPrice, pricingPhases.get(totalPhases-1).getFormattedPrice());
                    product.put(SkuDetailsSubscription, pricingPhases.get(totalPhases-1).getBillingPeriod());
                    // Defaults for a plan with a single phase, where the loop below does not run.
                    product.put(SkuDetailsFreeTrial, "");
                    product.put(SkuDetailsIntroductory, "");
                    product.put(SkuDetailsIntroPrice, "");

                    for(int count = 0; count < totalPhases-1; count++) {
                        if(pricingPhases.get(count).getPriceAmountMicros() == 0) {
                            product.put(SkuDetailsFreeTrial, pricingPhases.get(count).getBillingPeriod());
                        } else {
                            product.put(SkuDetailsIntroductory, pricingPhases.get(count).getBillingPeriod());
                            product.put(SkuDetailsIntroPrice, pricingPhases.get(count).getFormattedPrice());
                        }
                    }
                } else {
                    // One-time products use the formatted price of their one-time offer and leave
                    // all subscription fields empty.
                    product.put(SkuDetailsPrice, detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    product.put(SkuDetailsSubscription, "");
                    product.put(SkuDetailsFreeTrial, "");
                    product.put(SkuDetailsIntroductory, "");
                    product.put(SkuDetailsIntroPrice, "");
                }
                // payupfront is always false for both product types.
                product.put(SkuDetailsPayUpFront, false);
                productList.add(product);
            }
        }
        return productList;
    }

    /**
     * Queries the details of the one product under the given type, then completes the builder and
     * launches billing on the main activity. A non-OK response does nothing. An OK response with
     * no details raises the manager's error alert instead.
     */
    private void startPurchaseFlow(String type, String sku, BillingFlowParams.Builder builder) throws JSONException {

        handler.getBillingManager().querySkuDetailsAsync(type, Arrays.asList(sku), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 List<ProductDetails> productDetails) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BillingManager billingManager = handler.getBillingManager();
                    if (productDetails != null && !productDetails.isEmpty()) {

                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                        for(ProductDetails result : productDetails) {
                            // Builds one entry per returned detail; a subscription also needs an
                            // offer token, taken from its first offer.
                            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(result);
                            if (result.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                //subscription product_details
                                String offerToken = result.getSubscriptionOfferDetails().get(0).getOfferToken();
                                productDetailsParamsBuilder.setOfferToken(offerToken);
                            }
                            productDetailsParamsList.add(productDetailsParamsBuilder.build());
                        }

                        builder.setProductDetailsParamsList(productDetailsParamsList);
                        BillingFlowParams flowParams = builder.build();

                        billingManager.launchBillingFlow(handler.getMainActivity(), flowParams);
                    } else {
                        billingManager.alertQuerySkuDetailsError(billingResult);
                    }
                }
            }
        });
    }

    /**
     * Restores purchase history in the same two-step order as querySkuDetailsAsync: one-time
     * products first, then subscriptions from inside the first callback. Nothing is posted if
     * either response is not OK.
     */
    private void queryPurchaseHistoryAsync() {

        final BillingManager billingManager = handler.getBillingManager();
        billingManager.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                  List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingManager.queryPurchaseHistoryAsync(BillingClient.ProductType.SUBS, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                              List<PurchaseHistoryRecord> purchaseHistoryRecordListSubs) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Merges both histories so restored events list one-time records
                                // before subscription records.
                                purchaseHistoryRecordList.addAll(purchaseHistoryRecordListSubs);
                                for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                                    postEvent(getInterfaceName() + "\frestored\f" + record.getOriginalJson() + "\f" + record.getSignature());
                                }
                                // The empty last field marks the end of the restore. It is posted
                                // even when there are no records, so the page can tell the restore
                                // finished with nothing to restore.
                                postEvent(getInterfaceName() + "\frestored\f");
                            }
                        }
                    });
                }
            }
        });
    }
}
