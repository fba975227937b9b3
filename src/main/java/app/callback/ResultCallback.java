/*
 * Java single-method interface, so Kotlin callers can pass a lambda, as the tests do.
 */
package app.callback;

/**
 * Told whether a pending request ended successfully.
 */
public interface ResultCallback {
    void onResult(boolean success);
}
