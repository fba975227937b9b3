/*
 * The tests show WriteOperation printing MOVE as its operationType without being given one.
 */
package app.platform;

/**
 * The kind of a write operation.
 */
public enum OperationType {
    MOVE
}
