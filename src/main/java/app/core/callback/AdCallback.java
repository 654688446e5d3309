/*
 * A one-method callback with no arguments and no result.
 */
package app.core.callback;

public interface AdCallback {
    void onComplete();
}
