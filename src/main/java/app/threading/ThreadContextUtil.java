package app.threading;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Thread-context helpers, handed on to kotlinx.coroutines.
 */
public final class ThreadContextUtil {
    // Returns the count or the single element that updateThreadContext takes
    public static Object threadContextElements(CoroutineContext context) {
        return ThreadContextKt.threadContextElements(context);
    }
}
