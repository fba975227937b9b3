/*
 * Java single-method interface, so Kotlin lambdas can be passed wherever Action is expected.
 */
package callback;

/**
 * A callback without arguments or result.
 */
public interface Action {
    void invoke();
}
