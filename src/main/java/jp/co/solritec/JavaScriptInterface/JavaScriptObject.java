package jp.co.solritec.JavaScriptInterface;

/**
 * An object the page reaches under its interface name; it sends events back through its handler.
 */
public abstract class JavaScriptObject {
    protected final JavaScriptHandler handler;

    protected JavaScriptObject(JavaScriptHandler handler) {
        this.handler = handler;
    }

    public abstract void destroy();

    public abstract String getInterfaceName();

    protected void postEvent(String event) {
        handler.postEvent(event);
    }
}
