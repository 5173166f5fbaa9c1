// Stand-in for the payment framework, a payment and sign-in service that can't be had here: a
// plain local replacement with the static members the app calls. It keeps what is set and gives
// it back; it signs nobody in, has no entitlements or subscriptions, and no purchase succeeds.
package jp.co.solritec.rolandgenericpaymentframework;

public final class RolandGenericPaymentFramework {
    /** The code of a refused sign-in: there is no service to sign in with. */
    public static final int AUTHENTICATION_REFUSED = 1;

    private static String environment = "";
    private static String clientId = "";
    private static int rolandCloudClientId;
    private static String ssoEmail = "";
    private static String ssoToken = "";
    private static String ssoRefresh = "";

    private RolandGenericPaymentFramework() {
    }

    /** The version names the stand-in and what it was set to. */
    public static String GPFGetVersion() {
        return "stand-in 1.0 (environment: " + environment + ", client: " + clientId
                + ", cloud client: " + rolandCloudClientId + ")";
    }

    public static void GPFSetEnvironment(String environmentType) {
        environment = environmentType;
    }

    public static void GPFSetClientID(String id) {
        clientId = id;
    }

    public static void GPFSetRolandCloudClientID(int id) {
        rolandCloudClientId = id;
    }

    public static int GPFAuthenticateUser(String userId, String password) {
        return AUTHENTICATION_REFUSED;
    }

    public static void GPFSetSSOTokens(String email, String token, String refresh) {
        ssoEmail = email;
        ssoToken = token;
        ssoRefresh = refresh;
    }

    public static String GPFGetSSOToken() {
        return ssoToken;
    }

    public static String GPFGetSSOEmail() {
        return ssoEmail;
    }

    /** The subject is known only to the sign-in service. */
    public static String GPFGetSSOSub() {
        return "";
    }

    public static boolean GPFGetSSOEmailVerified() {
        return false;
    }

    public static String GPFGetUserEntitlements(boolean returnAll) {
        return "[]";
    }

    public static String GPFGetUserSubscriptions(boolean returnAll) {
        return "[]";
    }

    public static boolean GPFPurchaseItem(String productId, boolean isTrial) {
        return false;
    }

    public static boolean GPFProcessingPurchase() {
        return false;
    }

    public static boolean GPFGetPurchaseSuccess() {
        return false;
    }

    public static String GPFGetOrderId() {
        return "";
    }

    public static String GPFGetProductId() {
        return "";
    }

    public static String GPFGetApplicationBundleName() {
        return "";
    }

    public static String GPFGetPurchaseTime() {
        return "";
    }

    public static String GPFGetPurchaseToken() {
        return "";
    }

    public static String GPFGetPurchaseReceipt() {
        return "";
    }
}
