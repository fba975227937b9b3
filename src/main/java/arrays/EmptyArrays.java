/*
 * One shared zero-length array, so callers need not allocate a new one.
 */
package arrays;

/**
 * Shared empty arrays.
 */
public final class EmptyArrays {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
}
