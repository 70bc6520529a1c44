/*
 * Checked exception with no fields, signalling that no value is stored for a key.
 */
package com.norbevia.xqe.cache.storage.primitive;

public class CacheValueNotFound extends Exception {
 private static final long serialVersionUID = 1265778284019989871L;
}
