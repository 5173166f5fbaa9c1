package jp.co.solritec.QUI;

/**
 * Receives the result of a script method, to answer the page's call of it.
 */
public interface IQUIScriptCallback {
    /**
     * result is the body of a JavaScript object literal, such as "item: {...}", or null for none.
     */
    void scriptCallback(String methodName, String taskId, String result);
}
