package jp.co.solritec.JavaScriptInterface;

import jp.co.solritec.Billing.BillingManager;
import jp.co.solritec.quattro.MainActivity;

/**
 * What the script objects need from their parent.
 */
public interface JavaScriptHandler {
    BillingManager getBillingManager();

    MainActivity getMainActivity();

    /**
     * Hands the event, its fields separated by form feeds, to the page.
     */
    void postEvent(String event);
}
