// Stand-in for Play Billing (not served by any registry here): a record of the purchase history.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    final String productId;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.productId = new JSONObject(originalJson).getString("productId");
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
}
