package com.norbevia.pogo.pdk;

/**
 * Marks a value that may be stored as a property of a message context.
 */
public interface MessageContextValue {
}
