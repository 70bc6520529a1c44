/*
 * Cache key that wraps one string. Equality, hash and ordering all come from that string, so keys
 * with the same text find the same indexer entry. Both Java serialization and the ICacheKey stream
 * methods write just the string with writeUTF.
 */
package com.norbevia.xqe.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StringKeyIndexerKey implements Serializable,
		ICacheKey {

	private static final long serialVersionUID = 9094719574007692371L;
	String value = null;

	/**
	 * Leaves value null until readFromStream fills it; hashCode, equals and getBytes throw
	 * NullPointerException before then.
	 */
	public StringKeyIndexerKey() {
		super();
	}

	public StringKeyIndexerKey(String uniqueValue) {
		super();
		this.value = uniqueValue;
	}

	@Override
	public ICacheKey cloneKey() {
		return new StringKeyIndexerKey(this.value);
	}

	@Override
	public byte[] getBytes() {
		// Encodes with the platform default charset.
		return value.getBytes();
	}

    public String getStringValue(){
        return value;
    }

	@Override
	public Class<?> getCacheableObjectClass() {
		// The value cached under this key is a long index.
		return Long.class;
	}

	@Override
	public ICacheFaultHandler getFaultHandler() {
		return null;
	}

	@Override
	public void readFromStream(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Reads the modified UTF-8 string written by writeToStream.
		this.value = in.readUTF();
	}

	@Override
	public void writeToStream(ObjectOutputStream out) throws IOException {
		// writeUTF throws UTFDataFormatException if the encoded string is longer than 65535 bytes.
		out.writeUTF(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof StringKeyIndexerKey) {
			return value.equals(((StringKeyIndexerKey) o).value);
		}
		// o is not a StringKeyIndexerKey, so Object.equals compares identity and returns false.
		return super.equals(o);
	}

	@Override
	public int compareTo(ICacheKey o) {
		// A key of any other class compares as -1; only keys of this class are ordered by their
		// strings.
		if (o.getClass() != this.getClass()) {
			return -1;
		}

		return value.compareTo(((StringKeyIndexerKey) o).value);
	}

	@Override
	public long getLong() {
		// -1 is returned because this key has no long form.
		return -1;
	}

	@Override
	public Object getPartition() {
		return "";
	}

	/**
	 * Replaces default field serialization with the single writeUTF string, and readObject below
	 * reads it back the same way.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException,
			CacheException {
		writeToStream(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException, CacheException {
		readFromStream(in);
	}

}
