package jp.co.solritec.QUI.Scripts;

import org.json.JSONObject;

import jp.co.solritec.QUI.IQUIScriptCallback;

/**
 * The base of the script classes: their public methods taking one JSONObject are what the page
 * calls, and each answers through scriptCallback.
 */
public abstract class ScriptsBase {
    private final IQUIScriptCallback callback;

    public ScriptsBase(IQUIScriptCallback callback) {
        this.callback = callback;
    }

    protected void scriptCallback(String methodName, String taskId, String result) {
        callback.scriptCallback(methodName, taskId, result);
    }

    /**
     * The taskId is read from the call's data.
     */
    protected void scriptCallback(String methodName, JSONObject data, String result) {
        scriptCallback(methodName, data.optString("taskId"), result);
    }

    /**
     * The name of the script method that calls this.
     */
    protected String getMethodName() {
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }
}
