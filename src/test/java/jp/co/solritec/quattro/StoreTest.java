/*
 * Tests the page-facing store object against the local BillingClient. Each test seeds that
 * client's static store, calls a store method, then runs idle() so the answers posted to the main
 * looper arrive. It then reads the scripts sent to the page, the latest toast or the log. Each
 * event is one string of fields split by form feeds, the first two naming the source and the kind,
 * for example store, reply, then the products JSON. Settings such as a response code of ERROR hold
 * for the rest of the test.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The page's "store" object over the Play Billing and payment framework stand-ins.
 */
public class StoreTest extends AppTestBase {
    /**
     * An in-app product with only a one-time price, so its reply leaves the subscription and
     * freetrial fields empty and payupfront false.
     */
    private static final String PRO = "{productId: 'pro', type: 'inapp', title: 'Pro', description: 'All songs',"
            + " oneTimePurchaseOfferDetails: {formattedPrice: '¥600'}}";

    /**
     * A subscription with one offer of three pricing phases: a free week (0 micros), ¥100 per
     * month and ¥500 per year. Its offer token is "offer-" plus the id, which the change-of-plan
     * test expects in the flow.
     */
    private static String subscription(String id) {
        return "{productId: '" + id + "', type: 'subs', title: '" + id + "', description: 'Lessons',"
                + " subscriptionOfferDetails: [{offerIdToken: 'offer-" + id + "', pricingPhases: ["
                + "{formattedPrice: 'Free', priceAmountMicros: 0, billingPeriod: 'P1W'},"
                + "{formattedPrice: '¥100', priceAmountMicros: 100000000, billingPeriod: 'P1M'},"
                + "{formattedPrice: '¥500', priceAmountMicros: 500000000, billingPeriod: 'P1Y'}]}]}";
    }

    /** The events the app sent to the page's nativeEvent since the last call. */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String script : sent()) {
            // Every script sent must be a nativeEvent call; any other script fails the test and is
            // shown as the message.
            assertTrue(script, script.startsWith("nativeEvent("));
            // "nativeEvent(" is 12 characters, so the substring drops it and the closing
            // parenthesis. Wrapping the rest in brackets lets JSONArray parse the arguments, and
            // getString(0) takes the first one.
            events.add(new JSONArray("[" + script.substring(12, script.length() - 1) + "]").getString(0));
        }
        return events;
    }

    @Test
    public void queryRepliesWithInappAndSubscriptionDetails() throws Exception {
        BillingClient.addProduct(PRO);
        BillingClient.addProduct(subscription("monthly"));
        // A request that is not a JSON array must produce no event at all.
        store().query("not json");
        idle();
        assertEquals(Collections.emptyList(), events());

        // "unknown" is in no store and is left out, so exactly two products come back.
        store().query("[\"pro\", \"monthly\", \"unknown\"]");
        idle();
        String[] reply = events().get(0).split("\f");
        assertEquals(Arrays.asList("store", "reply"), Arrays.asList(reply[0], reply[1]));
        JSONArray products = new JSONArray(reply[2]);
        assertEquals(2, products.length());
        JSONObject pro = products.getJSONObject(0);
        assertEquals(Arrays.asList("inapp", "pro", "Pro", "All songs", "¥600", "", "", false),
                Arrays.asList(pro.get("type"), pro.get("id"), pro.get("title"), pro.get("desc"), pro.get("price"),
                        pro.get("subscription"), pro.get("freetrial"), pro.get("payupfront")));
        JSONObject monthly = products.getJSONObject(1);
        // Of the three phases, the last (¥500, P1Y) gives price and subscription period. The
        // zero-price P1W phase becomes the free trial, and the middle phase becomes the
        // introductory P1M at ¥100.
        assertEquals(Arrays.asList("subs", "¥500", "P1Y", "P1W", "P1M", "¥100"),
                Arrays.asList(monthly.get("type"), monthly.get("price"), monthly.get("subscription"),
                        monthly.get("freetrial"), monthly.get("introductory"), monthly.get("introprice")));
    }

    @Test
    public void purchaseIsAnnouncedAcceptedListedAndRevoked() throws Exception {
        BillingClient.addProduct(PRO);
        assertEquals("[]", store().purchased());
        store().launchflow("{type: 'inapp', id: 'pro'}");
        idle();
        // Without completeNextPurchase the client answers the flow with USER_CANCELED and no
        // purchases, and the page gets nothing.
        assertEquals("the flow ends cancelled", Collections.emptyList(), events());

        BillingClient.completeNextPurchase();
        store().launchflow("{type: 'inapp', id: 'pro', account: 'user-1'}");
        idle();
        List<String> events = events();
        // The purchase arrives as two events: a changed event for pro with 1, then a payment event
        // carrying the purchase JSON.
        assertEquals("store\fchanged\fpro\f1", events.get(0));
        String[] payment = events.get(1).split("\f");
        assertEquals("payment", payment[1]);
        JSONObject purchase = new JSONObject(payment[2]);
        // The account given to the flow is the URL-safe, unwrapped Base64 of the page's account,
        // here of "user-1".
        assertEquals(Base64.encodeToString("user-1".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP),
                purchase.getString("obfuscatedAccountId"));
        // The new purchase is stored with acknowledged false, and purchased() stays empty until
        // accept runs.
        assertEquals("not acknowledged yet", "[]", store().purchased());

        // accept is given the orderId from the payment event. Once the acknowledgement marks the
        // stored purchase, pro is listed and the persistent-function log line appears.
        store().accept("{orderId: '" + purchase.getString("orderId") + "'}");
        idle();
        assertEquals("[\"pro\"]", store().purchased());
        assertTrue(ShadowLog.getLogsForTag("BillingAdapter").stream()
                .anyMatch(log -> log.msg.equals("provide persistent function: pro")));

        // takeBack removes the purchase from the store but leaves its history record.
        BillingClient.takeBack("pro");
        store().launchflow("{type: 'inapp', id: 'pro'}");
        idle();
        // The cancelled flow adds no event of its own. The only event is revoked, carrying the
        // products no longer owned.
        assertEquals(Collections.singletonList("store\frevoked\f[\"pro\"]"), events());
        assertEquals("[]", store().purchased());
    }

    @Test
    public void launchflowChangesASubscriptionAndRejectsAnUnknownProduct() throws Exception {
        BillingClient.addProduct(subscription("monthly"));
        BillingClient.addProduct(subscription("yearly"));
        store().launchflow("{type: 'subs', id: 'weekly'}");
        idle();
        // weekly was never added, so no details are found and the query_products toast is shown.
        assertEquals(app.getString(R.string.query_products), ShadowToast.getTextOfLatestToast());

        BillingClient.completeNextPurchase();
        store().launchflow("{type: 'subs', id: 'monthly'}");
        idle();
        // Element 1 is the payment event; its purchase token is the one the change of plan must
        // name as the old purchase.
        String token = new JSONObject(events().get(1).split("\f")[2]).getString("purchaseToken");
        // The monthly flow used up completeNextPurchase, so this flow ends cancelled.
        // lastFlowParams is set before that, and the assertions read it.
        store().launchflow("{type: 'subs', id: 'yearly', old: 'monthly', proration: 2}");
        idle();
        BillingFlowParams flow = BillingClient.lastFlowParams;
        assertEquals(token, flow.subscriptionUpdateParams.oldPurchaseToken);
        assertEquals(2, flow.subscriptionUpdateParams.replacementMode);
        assertEquals("offer-yearly", flow.productDetailsParamsList.get(0).offerToken);
    }

    @Test
    public void restoreSendsTheHistoryAndAFailureToasts() throws Exception {
        BillingClient.addProduct(PRO);
        BillingClient.addProduct(subscription("monthly"));
        // History records are sorted into in-app or subscription by their productId, so both
        // products must be added first.
        BillingClient.addHistory("{\"productId\":\"pro\"}", "sig-1");
        BillingClient.addHistory("{\"productId\":\"monthly\"}", "sig-2");
        store().restore();
        idle();
        // There is one restored event per record with its JSON and signature, here the in-app one
        // first. A final restored event with an empty payload closes the list.
        assertEquals(Arrays.asList("store\frestored\f{\"productId\":\"pro\"}\fsig-1",
                "store\frestored\f{\"productId\":\"monthly\"}\fsig-2", "store\frestored\f"), events());

        // From here on every answer of the client carries ERROR, even while connected.
        BillingClient.setResponseCode(BillingClient.BillingResponseCode.ERROR);
        store().restore();
        idle();
        // The failure yields one restorefailed event in place of the whole list.
        assertEquals(Collections.singletonList("store\frestorefailed"), events());
        assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseMessageIsNotSupported() {
        assertEquals("not supported.", store().getpurchasemessage());
    }

    @Test
    public void paymentFrameworkKeepsSettingsAndTokens() {
        // All three settings are kept and echoed in getversion's text.
        store().setenvironment("staging");
        store().setclientid("client-1");
        store().setrolandcloudclientid("42");
        assertEquals("stand-in 1.0 (environment: staging, client: client-1, cloud client: 42)", store().getversion());

        store().setssotokens("{email: 'a@example.com', token: 'token-1', refresh: 'refresh-1'}");
        // Text that is not JSON is ignored, so the earlier token and email remain.
        store().setssotokens("not json");
        assertEquals("token-1", store().gettoken());
        assertEquals("a@example.com", store().getssoemail());
        // Keys missing from the tokens JSON read back as an empty string, or "false" for the
        // verified flag.
        assertEquals("", store().getssosub());
        assertEquals("false", store().getssoemailverified());
    }

    @Test
    public void paymentFrameworkSignsNobodyInAndSellsNothing() {
        // Each answer is text: "1" for authenticate, empty JSON arrays for the lists, "false" for
        // purchaseitem, and "false" or "" for the purchase getters.
        assertEquals("1", store().authenticate("user", "password"));
        assertEquals("[]", store().getentitlements("true"));
        assertEquals("[]", store().getsubscription("false"));
        assertEquals("false", store().purchaseitem("pro", "false"));
        assertEquals(Arrays.asList("false", "false", "", "", "", "", "", ""),
                Arrays.asList(store().processingpurchase(), store().getpurchasesuccess(), store().getorderid(),
                        store().getproductid(), store().getbundlename(), store().getpurchasetime(),
                        store().getpurchasetoken(), store().getpurchasereceipt()));
    }
}
