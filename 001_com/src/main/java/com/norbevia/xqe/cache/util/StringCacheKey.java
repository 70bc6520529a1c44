/*
 * Cache key that wraps a single string: equality, hashing and ordering all come from that string,
 * and the key names CacheableNameValueBasedContent as the class of the objects it keys.
 */
package com.norbevia.xqe.cache.util;

import com.norbevia.xqe.cache.ICacheFaultHandler;
import com.norbevia.xqe.cache.ICacheKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StringCacheKey implements ICacheKey {

    private static final long serialVersionUID = 9094719574007692371L;
    String value = null;

    public StringCacheKey() {
    }
    public StringCacheKey(String uniqueValue) {
        this.value = uniqueValue;
    }

    @Override
    public ICacheKey cloneKey() {
        return new StringCacheKey(value);
    }

    @Override
    public byte[] getBytes() {
        // Encodes the string with the platform default charset.
        return value.getBytes();
    }

    @Override
    public Class<?> getCacheableObjectClass() {
        return CacheableNameValueBasedContent.class;
    }

    @Override
    public ICacheFaultHandler getFaultHandler() {
        return null;
    }

    @Override
    public void readFromStream(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
            value = in.readUTF();
    }

    @Override
    public void writeToStream(ObjectOutputStream out) throws IOException {
        // writeUTF and readUTF use modified UTF-8, and writeUTF fails with UTFDataFormatException
        // when the encoded string exceeds 65535 bytes.
        out.writeUTF(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Against any other type, equality falls back to Object identity.
        if (obj instanceof StringCacheKey) {
            return value.equals(((StringCacheKey)obj).value);
        }
        return super.equals(obj);
    }

    @Override
    public int compareTo(ICacheKey o) {

        // Keys of different classes return -1 whichever side the call is made on; keys of the same
        // class are ordered by their strings.
        if (o.getClass() != this.getClass()) {
            return -1;
        }
        return value.compareTo(((StringCacheKey)o).value);
    }

    @Override
    public long getLong() {
        // There is no numeric form, so this reports -1.
        return -1;
    }

    @Override
    public Object getPartition() {
        // Every StringCacheKey reports this same partition.
        return "one_partition";
    }


}
