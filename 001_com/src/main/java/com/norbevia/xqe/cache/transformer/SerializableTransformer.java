/*
 * Reads and writes keys and values with Java's built-in object serialization and turns every
 * failure into an XQERuntimeException.
 */
package com.norbevia.xqe.cache.transformer;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableTransformer<K extends Serializable, V extends Serializable>
implements Transformer<K,V> { 

	public K inflateKey(ObjectInputStream stream){
		K answer = null;
		try {
			// The cast is unchecked under erasure, so a stream holding another type fails only
			// where the caller uses the result, not here.
			answer = (K)stream.readObject();
		} catch (Exception e) {
			// Catching Exception also covers ClassNotFoundException when the stream names a class
			// that is not on the classpath.
			throw XQERuntimeException.wrap(e);
		}
		return answer;
	}

	public V inflateValue(ObjectInputStream stream){
		V answer = null;
		try {
			answer = (V)stream.readObject();
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		}
		return answer;
	}


	public void serializeKey(K key, ObjectOutputStream stream){
		try {
			stream.writeObject(key);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}


	public void serializeValue(V value, ObjectOutputStream stream){
		try {
			stream.writeObject(value);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}
}
