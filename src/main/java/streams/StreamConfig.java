package streams;

/**
 * Settings handed to a stream on creation.
 */
public final class StreamConfig {
}
