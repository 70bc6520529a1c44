/*
 * Stores a string-keyed map compactly as two parallel arrays: idArray holds integer ids for
 * property names, sorted ascending, and valueArray holds the value for the id at the same index.
 * Names become ids through static maps shared by every instance of this class and its subclasses,
 * so a lookup by name is a binary search on idArray. The content serializes to a custom format: a
 * count, then the ids, then one tagged value per id. Both the Java serialization hooks and
 * deflateObject/inflateObject use this format for cache byte buffers. Only ids are stored, so
 * reading the bytes back assumes the reading process maps names to the same ids.
 */
package com.norbevia.xqe.cache.util;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorageKey;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorageMemberKey;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.IExternalizable;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheableNameValueBasedArray
        implements Serializable, ICacheableNameValueBasedContent {

    /**
     * Two-way registry of property names and their ids, shared across instances; idToPropMap lets
     * a sorted id array be turned back into names.
     */
    protected static ConcurrentMap<String, Integer> propToIdMap = new ConcurrentHashMap<String, Integer>();
    protected static ConcurrentMap<Integer, String> idToPropMap = new ConcurrentHashMap<Integer, String>();
    /**
     * Next id to hand out. It starts at 0, so ids follow the order in which names are first
     * registered, and ids lost to a race leave gaps.
     */
    private static AtomicInteger maxPropId = new AtomicInteger(0);

    /**
     * Returns the id for a name, registering the name the first time it is seen. If two threads
     * register the same name at once, both draw a fresh id, but putIfAbsent lets only one win; the
     * loser adopts the winner's id and its own drawn id goes unused. An existing idToPropMap entry
     * for a freshly drawn id would mean two names share one id, so that case throws instead of
     * overwriting.
     */
    protected static Integer nameToId (String name) {
        Integer propId = propToIdMap.get(name);
        if (propId == null) {
            propId = maxPropId.getAndIncrement();
            Integer otherPropId = propToIdMap.putIfAbsent(name, propId);
            if (otherPropId != null) { // we raced
                propId = otherPropId;
            } else {
                String otherName = idToPropMap.put(propId, name);
                if (otherName != null) {
                    throw new XQERuntimeException();
                }
            }
        }
        return propId;
    }

    protected static String idToName (Integer id) {
        return idToPropMap.get(id);
    }


    /**
     * Parallel arrays: idArray is sorted ascending and valueArray[i] is the value for idArray[i].
     * Both are null after the default constructor or clear().
     */
    protected int[] idArray = null;
    protected Object[] valueArray = null;

    /**
     * Not written by writeToStream, so an instance rebuilt from bytes has no key until setKey is
     * called.
     */
    protected ICacheKey cacheKey;

    protected static final long serialVersionUID = 1763751091792259147L;

    /**
     * Type tags written as an int before each value. readObjectFromStream switches on them, so
     * their numbers are part of the stored format.
     */
    private static final int SERIALIZED_OBJECT_ID = 1;
    private static final int STRING_ID = 2;
    private static final int METADATA_CACHE_KEY_ID = 3;
    private static final int LIST_ID = 4;
    private static final int NULL_OBJECT_ID = 5;
    private static final int ICACHEKEY_ARRAY = 6;
    //IExternalizable object :
    //followed by Int indicating the length of the classname,
    //followed by the String representing the classname (to be passed to Class.forName()),
    //followed by a series of bytes representing the object which will passed to the read external.
    private static final int IEXTERNALIZABLE_ID = 7;
    private static final int MEMBER_STORAGE_KEY_ID = 8;
    private static final int MEMBER_STORAGE_MEMBER_KEY_ID = 9;
    private static final int VARCHARVALUE_ID = 10;


    /**
     * Leaves both arrays null; readFromStream or inflateObject can then fill them in.
     */
    public CacheableNameValueBasedArray() {
        super();
        cacheKey = null;
    }

    public CacheableNameValueBasedArray(ICacheKey key,
            Map<String, Object> nameValueContent) {
        cacheKey = key;
        addContent(nameValueContent);
    }

    @Override
    public ICacheKey getCacheKey() {
        return cacheKey;
    }

    /**
     * Java serialization hooks. They replace default field serialization with the custom tagged
     * format, so cacheKey is not written.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException, CacheException {
        writeToStream(out);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException, CacheException {
        readFromStream(in);
    }

    /**
     * Reads the layout writeToStream produces: an int count, that many ids, then that many tagged
     * values. A count of 0, as written for null arrays, reads back as empty arrays rather than
     * null.
     */
    @Override
    public void readFromStream(ObjectInputStream in)
            throws IOException, ClassNotFoundException, CacheException {
        int size = in.readInt();
        idArray = new int[size];
        valueArray = new Object[size];
        for (int i = 0; i < size; i++) {
            idArray[i] = in.readInt();
        }
        for (int i = 0; i < size; i++) {
            valueArray[i] = readObjectFromStream(in);
        }
    }

    private Object readObjectFromStream(ObjectInputStream in)
            throws IOException, ClassNotFoundException, CacheException {
        // Each value starts with its type tag; a tag outside the known set throws
        // CacheException.InternalError.
        int objectType = in.readInt();
        int len = 0;
        ICacheKey key = null;

        switch (objectType) {
        case SERIALIZED_OBJECT_ID:
            return in.readObject();
        // A string is stored as a char count followed by that many 2-byte chars from writeChars,
        // so a 3-char string takes 4 + 6 bytes after the tag.
        case STRING_ID:
            len = in.readInt();
            StringBuilder value = new StringBuilder(len);
            for (int j = 0; j < len; j++) {
                value.append(in.readChar());
            }
            return value.toString();
        // The key classes rebuild themselves from the stream, which must be positioned just after
        // the tag.
        case METADATA_CACHE_KEY_ID:
            key = new MetadataCacheKey();
            key.readFromStream(in);
            return key;
        case MEMBER_STORAGE_KEY_ID:
            key = new MemberStorageKey();
            key.readFromStream(in);
            return key;
        case MEMBER_STORAGE_MEMBER_KEY_ID:
            key = new MemberStorageMemberKey();
            key.readFromStream(in);
            return key;
        // Lists and key arrays are a length followed by tagged elements read recursively, so
        // nesting is allowed. Key array elements are cast to ICacheKey, so they must decode to a
        // key or null.
        case LIST_ID:
            len = in.readInt();
            List<Object> list = new ArrayList<Object>(len);
            for (int i = 0; i < len; i++) {
                list.add(readObjectFromStream(in));
            }
            return list;
        case ICACHEKEY_ARRAY:
            len = in.readInt();
            ICacheKey[] keys = new ICacheKey[len];
            for (int i = 0; i < len; i++) {
                keys[i] = (ICacheKey) readObjectFromStream(in);
            }
            return keys;
        case NULL_OBJECT_ID:
            return null;
        // Reads the class name, instantiates the class through its no-arg constructor and lets the
        // object read its own bytes with deexternalize. A class that cannot be found throws
        // ClassNotFoundException, and one that cannot be instantiated throws
        // ObjectCreationException.
        case IEXTERNALIZABLE_ID:
            len = in.readInt();
            StringBuilder name = new StringBuilder(len);
            for (int j = 0; j < len; j++) {
                name.append(in.readChar());
            }
            Class<?> clazz = Class.forName(name.toString());
            IExternalizable obj;
            try {
                obj = (IExternalizable) clazz.newInstance();
            } catch (IllegalAccessException e) {
                throw new CacheException.ObjectCreationException(e);
            } catch (InstantiationException e) {
                throw new CacheException.ObjectCreationException(e);
            }
            obj.deexternalize(in);
            return obj;
        // Rebuilt as a fresh VarcharValue from the char count and chars written for it.
        case VARCHARVALUE_ID:
            len = in.readInt();
            char[] valueChars = new char[len];
            for (int j = 0; j < len; j++) {
                valueChars[j] = in.readChar();
            }
            VarcharValue varcharValue = DataValueFactory.createVarcharValue();
            varcharValue.set(valueChars);
            return varcharValue;
        default:
            throw new CacheException.InternalError();
        }
    }

    /**
     * Writes a tag and then the value's bytes. The first matching branch decides the tag, so a
     * value that fits several checks, such as a List that is also IExternalizable, is written by
     * the earlier branch. Anything not matched falls back to Java serialization and must then be
     * Serializable.
     */
    private void writeObjectToStream(Object value, ObjectOutputStream out)
            throws IOException {
        // A Value that reports isNull is written as a plain null, so it reads back as null and not
        // as a Value.
        if (value == null || (value instanceof Value)
                && ((Value) value).isNull()) {
            out.writeInt(NULL_OBJECT_ID);
        } else if (value instanceof MetadataCacheKey) {
            out.writeInt(METADATA_CACHE_KEY_ID);
            ((MetadataCacheKey) value).writeToStream(out);
        } else if (value instanceof MemberStorageMemberKey) {
            out.writeInt(MEMBER_STORAGE_MEMBER_KEY_ID);
            ((MemberStorageMemberKey) value).writeToStream(out);
        } else if (value instanceof MemberStorageKey) {
            out.writeInt(MEMBER_STORAGE_KEY_ID);
            ((MemberStorageKey) value).writeToStream(out);
        } else if (value instanceof String) {
            out.writeInt(STRING_ID);
            out.writeInt(((String) value).length());
            out.writeChars((String) value);
        } else if (value instanceof VarcharValue) {
            out.writeInt(VARCHARVALUE_ID);
            // The reader takes this count as the number of chars to read, so getCurrentLength must
            // equal the length of getString.
            out.writeInt(((VarcharValue) value).getCurrentLength());
            out.writeChars(((VarcharValue) value).getString());
        } else if (value instanceof List) {
            out.writeInt(LIST_ID);
            List<?> list = (List<?>) value;
            out.writeInt(list.size());
            for (Object item : list) {
                writeObjectToStream(item, out);
            }
        } else if (value instanceof ICacheKey[]) {
            out.writeInt(ICACHEKEY_ARRAY);
            out.writeInt(((ICacheKey[])value).length);
            for (ICacheKey key :  (ICacheKey[])value){
                writeObjectToStream(key, out);
            }
        } else if (value instanceof IExternalizable) {
            out.writeInt(IEXTERNALIZABLE_ID);
            // The runtime class name is stored so that the reader can load that exact class with
            // Class.forName.
            String className = value.getClass().getName();
            out.writeInt(className.length());
            out.writeChars(className);
            ((IExternalizable) value).externalize(out);
        } else {
            out.writeInt(SERIALIZED_OBJECT_ID);
            out.writeObject(value);
        }
    }

    @Override
    public void writeToStream(ObjectOutputStream out)
            throws IOException {
        // Null arrays are written as a count of 0.
        if (idArray == null) {
            out.writeInt(0);
        } else {
            out.writeInt(idArray.length);
            for (int id : idArray) {
                out.writeInt(id);
            }
            for (Object value : valueArray) {
                writeObjectToStream(value, out);
            }
        }
    }

    /**
     * Reads from the whole backing array of bbf, ignoring its position and limit, and expects the
     * stream header written by ObjectOutputStream in getBytes. IO and class lookup failures become
     * ObjectCreationException.
     */
    @Override
    public void inflateObject(ByteBuffer bbf) throws CacheException {
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bbf.array());
            ObjectInputStream in = new ObjectInputStream(bytesIn);
            readFromStream(in);
        } catch (IOException e) {
            throw new CacheException.ObjectCreationException(e);
        } catch (ClassNotFoundException e) {
            throw new CacheException.ObjectCreationException(e);
        }

    }

    @Override
    public void deflateObject(ByteBuffer bbf) throws CacheException {
        // Writes the serialized bytes at the buffer's current position. The buffer needs getSize()
        // bytes free, or ByteBuffer.put throws BufferOverflowException.
        bbf.put(getBytes());
    }

    @Override
    public ICacheableObject cloneObj() {
        // Returns this same instance rather than a copy, so callers share its arrays.
        return this;
    }

    private byte[] getBytes()
            throws CacheException {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteStream);
            writeToStream(out);
            out.flush();
            return byteStream.toByteArray();
        } catch (IOException e) {
            throw new CacheException.ObjectSerializationException(e);
        }

    }

    @Override
    public int getSize() throws CacheException {
        // Serializes the whole content to count its bytes, stream header included, which is the
        // amount deflateObject writes. The cost grows with the content on every call.
        return getBytes().length;
    }

    @Override
    public Map<String, Object> getContent() {
        // The object itself serves as the map view of its content.
        return this;
    }

    /**
     * Replaces any previous content. Ids are sorted first and values are then fetched by name in
     * id order, which keeps the arrays aligned. For keys "b" (id 5) and "a" (id 2), idArray
     * becomes [2, 5] and valueArray gets the value of "a", then the value of "b".
     */
    @Override
    public void addContent(Map<String, Object> nameValueContent) {
        Set<String> keys = nameValueContent.keySet();
        idArray = new int[keys.size()];
        valueArray = new Object[keys.size()];
        int i = 0;
        for (String key : keys) {
            idArray[i++] = nameToId(key);
        }
        Arrays.sort(idArray);
        for (i = 0; i < idArray.length; i++) {
            valueArray[i] = nameValueContent.get(idToName(idArray[i]));
        }
    }

    @Override
    public void setKey(ICacheKey key) {
        cacheKey = key;
    }

    @Override
    public void clear() {
        idArray = null;
        valueArray = null;
    }

    @Override
    public boolean containsKey(Object key) {
        // Looking up a name that was never registered gives it a new id as a side effect; the
        // search then fails because that id is not in idArray.
        return Arrays.binarySearch(idArray, nameToId((String) key)) > -1;
    }

    @Override
    public boolean containsValue(Object obj) {
        // Null slots are skipped, so containsValue(null) returns false even when a null is stored.
        for (int i = 0; i < valueArray.length; i++) {
            if (valueArray[i] != null && valueArray[i].equals(obj)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(Object key) {
        // A missing name and a stored null both return null.
        int index =
                Arrays.binarySearch(idArray, nameToId((String) key));
        if (index < 0) {
            return null;
        }
        return valueArray[index];
    }

    @Override
    public boolean isEmpty() {
        return ((idArray == null) || (idArray.length == 0));
    }

    @Override
    public Set<String> keySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the value in place when the id is present and returns the old value. Otherwise a
     * non-null value grows both arrays by one. With idArray [2, 5] and a new id 3, the new ids
     * sort to [2, 3, 5], and the merge loop takes the old value for 2, the new value for 3 and the
     * old value for 5. A null value for a missing key stores nothing, and both new-key cases
     * return null.
     */
    @Override
    public Object put(String key, Object value) {
        Integer id = nameToId(key);
        int index = Arrays.binarySearch(idArray, id);
        if (index >= 0) {
            Object oldValue = valueArray[index];
            valueArray[index] = value;
            return oldValue;
        } else {
            if (value != null) {
                int newIdArray[] = new int[idArray.length + 1];
                System.arraycopy(idArray, 0, newIdArray, 0, idArray.length);
                newIdArray[idArray.length] = id;
                Arrays.sort(newIdArray);
                Object[] newValueArray = new Object[idArray.length + 1];
                int oldIndex = 0;
                int newIndex = 0;
                for (int keyId : newIdArray) {
                    if (keyId == id) {
                        newValueArray[newIndex++] = value;
                    } else {
                        newValueArray[newIndex++] = valueArray[oldIndex++];
                    }
                }
                idArray = newIdArray;
                valueArray = newValueArray;
            }
        }
        return null;
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        throw new UnsupportedOperationException();    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        if (idArray == null) {
            return 0;
        }
        return idArray.length;
    }

    @Override
    public Collection<Object> values() {
        throw new UnsupportedOperationException();
    }

    /**
     * Registers names in array order. Running it with the same array before any other name lookup
     * therefore gives the same ids in each process that does so, which keeps the ids in serialized
     * bytes matching.
     */
    public static void initializeIdMap(String[] allPropertyNames) {
        for (String property : allPropertyNames) {
            nameToId(property);
        }
    }

    @Override
    public String toString() {
        // Lists the values in id order, without their names.
        StringBuilder buf = new StringBuilder("Cached Properties: ");
        for (Object value : valueArray) {
            if (value == null) {
                buf.append("null");
            } else {
                buf.append(value.toString());
            }
            buf.append(" ");
        }
        return buf.toString();
    }
}
