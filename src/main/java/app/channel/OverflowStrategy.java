package app.channel;

/**
 * What a full buffer does with a new value, named as in kotlinx's BufferOverflow.
 */
public enum OverflowStrategy {
    SUSPEND, DROP_OLDEST, DROP_LATEST
}
