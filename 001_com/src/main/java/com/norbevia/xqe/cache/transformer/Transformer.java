/*
 * Declares conversions that write cache keys and values to Java object streams and read them back.
 */
package com.norbevia.xqe.cache.transformer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface Transformer<K,V> {
	K      inflateKey(ObjectInputStream stream);
	void   serializeKey(K key,ObjectOutputStream stream);
	V      inflateValue(ObjectInputStream stream);
	void   serializeValue(V value,ObjectOutputStream stream);
}
